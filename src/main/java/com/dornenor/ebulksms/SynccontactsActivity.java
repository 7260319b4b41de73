package com.dornenor.ebulksms;

public class SynccontactsActivity extends NavDrawerActivity {
}
