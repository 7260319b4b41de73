package com.dornenor.ebulksms;

public class ViewcontactsActivity extends NavDrawerActivity {
}
