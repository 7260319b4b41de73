package com.dornenor.ebulksms;

public class PayonlineActivity extends NavDrawerActivity {
}
