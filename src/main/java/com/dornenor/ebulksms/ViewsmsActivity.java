package com.dornenor.ebulksms;

public class ViewsmsActivity extends NavDrawerActivity {
}
