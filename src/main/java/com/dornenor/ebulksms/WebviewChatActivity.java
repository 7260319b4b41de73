package com.dornenor.ebulksms;

public class WebviewChatActivity extends NavDrawerActivity {
}
