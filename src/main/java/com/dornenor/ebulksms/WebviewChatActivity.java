/*
 * Shows the configured web service's chat page in a WebView, below the toolbar and navigation
 * drawer that NavDrawerActivity sets up.
 */
package com.dornenor.ebulksms;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

/**
 * Chat with us: the web service's chat page in a WebView.
 */
public class WebviewChatActivity extends NavDrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webviewchat);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        super.setupViews();
        WebView chatView = findViewById(R.id.chat_webview);
        // The address is read from settings each time the screen is created, and "chat" is
        // appended without a slash, so the base address has to end in one, as the tests' base
        // address does.
        chatView.loadUrl(AppUtils.getApiUrl(this) + "chat");
    }
}
