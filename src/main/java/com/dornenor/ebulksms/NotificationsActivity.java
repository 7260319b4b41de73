/*
 * Lists the account's notifications from the stored copy, with a text filter. onCreate registers
 * the receiver, starts a GETNOTIFICATIONS refresh through SmsService and lists what is already
 * stored. SmsService saves the new data before broadcasting, so a SUCCESS reply makes
 * loadNotifications build a fresh adapter from storage. Failures only show a toast and leave the
 * current list.
 */
package com.dornenor.ebulksms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lists the account's notifications, newest first, from the stored copy that GETNOTIFICATIONS
 * refreshes.
 */
public class NotificationsActivity extends NavDrawerActivity {
    private BroadcastReceiver receiver;
    /**
     * Null until stored notifications parse, so the filter watcher checks it before use.
     */
    public NotificationAdapter adapter;
    private ListView notificationList;
    private EditText filterText;

    private void loadNotifications() {
        try {
            JSONArray data = new JSONArray(AppUtils.getNotifications(getApplicationContext()));
            // The stored array is reversed before display, so its last entry is listed first.
            adapter = new NotificationAdapter(getApplicationContext(), AppUtils.reverseJsonArray(data));
            notificationList.setAdapter(adapter);
        } catch (JSONException e) {
            // Absent or unparseable stored text leaves the list as it was.
            e.printStackTrace();
        }
    }

    private void refreshNotifications() {
        String[] credentials = AppUtils.getCredentials(this);
        Intent service = new Intent(this, SmsService.class);
        // SmsService calls the notifications path with username and apikey as query parameters and
        // replies with GET_NOTIFICATIONS_ACTION.
        service.setAction("com.dornenor.ebulksms.action.GETNOTIFICATIONS");
        service.putExtra("username", credentials[0]);
        service.putExtra("apikey", credentials[1]);
        getBaseContext().startService(service);
    }

    private void registerReceivers() {
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.dornenor.ebulksms.STATUS");
                // A missing STATUS is how SmsService reports an unreachable service or an
                // unreadable reply.
                if (status == null)
                    Toast.makeText(getApplicationContext(), "Could not fetch notifications at this time.", Toast.LENGTH_SHORT).show();
                else if (status.equals("SUCCESS"))
                    loadNotifications();
                else
                    Toast.makeText(getApplicationContext(), intent.getStringExtra("com.dornenor.ebulksms.STATUS_TEXT"), Toast.LENGTH_SHORT).show();
            }
        }, new IntentFilter("com.dornenor.ebulksms.GET_NOTIFICATIONS_ACTION"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        super.setupViews();
        notificationList = findViewById(R.id.notification_list);
        filterText = findViewById(R.id.text_filter);
        filterText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing before any list has loaded does nothing; rows here carry no checks, so
                // nothing needs clearing first.
                if (adapter != null)
                    adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Registering before the refresh means its reply cannot be missed; the stored copy is
        // shown in the meantime.
        registerReceivers();
        refreshNotifications();
        loadNotifications();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }
}
