/*
 * Shows one message from the launching intent's extras. For a sent message, marked by type "1", it
 * also fetches delivery reports through SmsService's GETDLR action. The receiver parses a SUCCESS
 * reply's text as a JSON array into a new DlrListAdapter, and the filter box filters that adapter
 * once it exists. onNewIntent reruns showMessage, which clears the previous message's reports
 * before any new fetch.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One message, from the extras of the list that opened it. A sent message ("1") also lists its
 * delivery reports, fetched through GETDLR.
 */
public class ViewsmsActivity extends NavDrawerActivity {
    private BroadcastReceiver receiver;
    public DlrListAdapter adapter;
    private ListView dlrList;
    private EditText filterText;

    private void registerReceivers() {
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.dornenor.ebulksms.STATUS");
                String statusText = intent.getStringExtra("com.dornenor.ebulksms.STATUS_TEXT");
                // A reply with no status gets a generic toast. Any status other than SUCCESS shows
                // the reply's text, and SUCCESS carries the reports as JSON text.
                if (status == null)
                    Toast.makeText(getApplicationContext(), "Could not fetch delivery reports at this time.", Toast.LENGTH_SHORT).show();
                else if (!status.equals("SUCCESS"))
                    Toast.makeText(getApplicationContext(), statusText, Toast.LENGTH_SHORT).show();
                else {
                    try {
                        // If parsing fails, the adapter stays null, so the filter does nothing and
                        // the list stays empty.
                        adapter = new DlrListAdapter(getApplicationContext(), new JSONArray(statusText));
                        dlrList.setAdapter(adapter);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new IntentFilter("com.dornenor.ebulksms.GET_DLR_ACTION"));
    }

    /**
     * Sends the message id with the credentials; the reply comes back as GET_DLR_ACTION.
     */
    private void refreshReports(String messageId) {
        String[] credentials = AppUtils.getCredentials(this);
        Intent service = new Intent(this, SmsService.class);
        service.setAction("com.dornenor.ebulksms.action.GETDLR");
        service.putExtra("username", credentials[0]);
        service.putExtra("apikey", credentials[1]);
        service.putExtra("id", messageId);
        getBaseContext().startService(service);
    }

    private void showMessage() {
        Intent intent = getIntent();
        String dispatchTime = intent.getStringExtra("com.dornenor.ebulksms.DISPATCH_TIME");
        ((TextView) findViewById(R.id.sender_name)).setText(intent.getStringExtra("com.dornenor.ebulksms.SENDER_NAME"));
        ((TextView) findViewById(R.id.message_text)).setText(intent.getStringExtra("com.dornenor.ebulksms.MESSAGE_TEXT"));
        ((TextView) findViewById(R.id.sms_volume)).setText("Volume: " + intent.getStringExtra("com.dornenor.ebulksms.SMS_VOLUME"));
        ((TextView) findViewById(R.id.dispatch_time)).setText(AppUtils.formatDateTime(dispatchTime == null ? "" : dispatchTime));
        // Another message's reports are not kept
        adapter = null;
        // Clearing both the list and the field keeps the filter from acting on another message's
        // reports.
        dlrList.setAdapter(null);
        // Only sent messages have delivery reports
        if ("1".equals(intent.getStringExtra("com.dornenor.ebulksms.MESSAGE_TYPE_ID")))
            refreshReports(intent.getStringExtra("com.dornenor.ebulksms.MESSAGE_ID"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewsms);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        super.setupViews();

        dlrList = findViewById(R.id.dlr_list);
        filterText = findViewById(R.id.text_filter);
        filterText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text typed before any reports arrive is ignored, because the adapter is still
                // null.
                if (adapter != null)
                    adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Registered before showMessage can start the GETDLR request, so the reply is not missed.
        registerReceivers();
        showMessage();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes showMessage read the new message's extras rather than those of the first
        // launch.
        setIntent(intent);
        showMessage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }
}
