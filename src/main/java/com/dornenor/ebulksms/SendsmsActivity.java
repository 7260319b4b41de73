package com.dornenor.ebulksms;

public class SendsmsActivity extends NavDrawerActivity {
}
