package com.dornenor.ebulksms;

public class BulknumbersActivity extends NavDrawerActivity {
}
