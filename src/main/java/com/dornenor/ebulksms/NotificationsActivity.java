package com.dornenor.ebulksms;

public class NotificationsActivity extends NavDrawerActivity {
}
