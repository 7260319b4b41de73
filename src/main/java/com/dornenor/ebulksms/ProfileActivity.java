package com.dornenor.ebulksms;

public class ProfileActivity extends NavDrawerActivity {
}
