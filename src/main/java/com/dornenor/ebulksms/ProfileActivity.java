/*
 * Shows the signed-in account from stored details and refreshes the balance. onCreate sends a
 * signed-out user to the login screen and finishes. Otherwise showDetails fills the views from
 * storage and refreshBalance fetches the balance with UrlGetTask. A COMPLETE broadcast stores the
 * new balance and redraws every detail.
 */
package com.dornenor.ebulksms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Map;

/**
 * Shows the stored account details and refreshes the balance from the web service.
 */
public class ProfileActivity extends NavDrawerActivity {
    private BroadcastReceiver receiver;
    private TextView balanceText;

    private void showDetails() {
        Map<String, String> profile = AppUtils.getProfileDetails(this);
        ((TextView) findViewById(R.id.profile_fullname)).setText(profile.get(getString(R.string.pref_key_firstname)) + " " + profile.get(getString(R.string.pref_key_lastname)));
        ((TextView) findViewById(R.id.profile_username)).setText(AppUtils.getCredentials(this)[0]);
        ((TextView) findViewById(R.id.profile_sendername)).setText("Sender name: " + profile.get(getString(R.string.pref_key_sendername)));
        ((TextView) findViewById(R.id.profile_mobile)).setText("Mobile: " + profile.get(getString(R.string.pref_key_mobile_number)));
        ((TextView) findViewById(R.id.profile_verified)).setText("1".equals(profile.get(getString(R.string.pref_key_mobile_verified))) ? "Mobile verified" : "Mobile not verified");
        // Read back from storage, so after saveBalance this shows the fresh value.
        balanceText.setText("Balance: " + AppUtils.getBalance(this) + " units");
    }

    private void refreshBalance() {
        // The receiver is registered before the task starts so the reply cannot be missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.dornenor.ebulksms.STATUS");
                // On COMPLETE, STATUS_TEXT holds the balance; it is saved first so that
                // showDetails reads it back. Broadcasts with neither COMPLETE nor STATUS_TEXT are
                // ignored.
                if ("COMPLETE".equals(status)) {
                    AppUtils.saveBalance(getApplicationContext(), intent.getStringExtra("com.dornenor.ebulksms.STATUS_TEXT"));
                    showDetails();
                } else if (intent.getStringExtra("com.dornenor.ebulksms.STATUS_TEXT") != null)
                    Toast.makeText(getApplicationContext(), intent.getStringExtra("com.dornenor.ebulksms.STATUS_TEXT"), Toast.LENGTH_SHORT).show();
            }
        }, new IntentFilter("ProfileActivity.BALANCE"));
        String[] credentials = AppUtils.getCredentials(this);
        // With username u and apikey k this gives the API address followed by
        // balance?username=u&apikey=k, with the values encoded by Uri.Builder.
        String url = Uri.parse(AppUtils.getApiUrl(this) + "balance").buildUpon()
                .appendQueryParameter("username", credentials[0])
                .appendQueryParameter("apikey", credentials[1]).build().toString();
        // UrlGetTask gets the URL, an empty second argument and the ".BALANCE" suffix, while the
        // receiver above listens on ProfileActivity.BALANCE.
        new UrlGetTask(this).execute(url, "", ".BALANCE");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        super.setupViews();
        // Signed out: checkLoginAndRedirect has started the login screen
        if (!AppUtils.checkLoginAndRedirect(this, getIntent())) {
            finish();
            return;
        }
        // Looked up only after the login check, since a finished screen never shows details.
        balanceText = findViewById(R.id.profile_balance);
        showDetails();
        refreshBalance();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }
}
