/*
 * Verifies the user's mobile number in two steps over GET requests sent by UrlGetTask. requestCode
 * asks for a code, and verifyCode sends the code back. The two requests are tagged ".CODE" and
 * ".VERIFY", and one receiver listens for both actions. A COMPLETE verify reply saves the number,
 * marks it verified and stores the returned balance; any other reply with text is shown as a
 * toast.
 */
package com.dornenor.ebulksms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Get free credit: a code is sent to the user's mobile number, and entering it verifies the
 * number and credits the account.
 */
public class VerifymobileActivity extends NavDrawerActivity {
    private BroadcastReceiver receiver;
    private EditText mobileField, codeField;

    /**
     * One receiver serves both the code request and the verification reply; the action tells them
     * apart.
     */
    private void registerReceivers() {
        IntentFilter filter = new IntentFilter("VerifymobileActivity.CODE");
        filter.addAction("VerifymobileActivity.VERIFY");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String statusText = intent.getStringExtra("com.dornenor.ebulksms.STATUS_TEXT");
                if ("COMPLETE".equals(intent.getStringExtra("com.dornenor.ebulksms.STATUS"))
                        && "VerifymobileActivity.VERIFY".equals(intent.getAction())) {
                    // The reply's text is the new balance
                    AppUtils.saveMobileNumber(getApplicationContext(), mobileField.getText().toString().trim());
                    // commit writes the "1" flag synchronously before the toast is shown.
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                            .putString(getString(R.string.pref_key_mobile_verified), "1").commit();
                    AppUtils.saveBalance(getApplicationContext(), statusText);
                    Toast.makeText(getApplicationContext(), "Your mobile number is verified. Your balance is now " + statusText + " units.", Toast.LENGTH_LONG).show();
                } else if (statusText != null)
                    Toast.makeText(getApplicationContext(), statusText, Toast.LENGTH_SHORT).show();
            }
        }, filter);
    }

    /**
     * Shared by both steps, so verifying rechecks the number, focuses the field and shows an alert
     * on failure.
     */
    private boolean checkMobile(String mobile) {
        if (!AppUtils.isValidPhoneNumber(mobile)) {
            mobileField.requestFocus();
            AppUtils.showAlertDialog(this, "Error", "Please enter your mobile number.");
            return false;
        }
        return true;
    }

    public void requestCode(View view) {
        String mobile = mobileField.getText().toString().trim();
        if (!checkMobile(mobile))
            return;
        String[] credentials = AppUtils.getCredentials(this);
        // Uri.Builder encodes each query value, so the number and credentials need no manual
        // escaping.
        String url = Uri.parse(AppUtils.getApiUrl(this) + "mobile/code").buildUpon()
                .appendQueryParameter("username", credentials[0])
                .appendQueryParameter("apikey", credentials[1])
                .appendQueryParameter("mobile", mobile).build().toString();
        new UrlGetTask(this).execute(url, "", ".CODE");
    }

    public void verifyCode(View view) {
        String mobile = mobileField.getText().toString().trim();
        String code = codeField.getText().toString().trim();
        if (!checkMobile(mobile))
            return;
        // The code only has to be non-empty; the server decides whether it matches.
        if (!AppUtils.isNotEmpty(code)) {
            codeField.requestFocus();
            AppUtils.showAlertDialog(this, "Error", "Please enter the code sent to your mobile number.");
            return;
        }
        String[] credentials = AppUtils.getCredentials(this);
        String url = Uri.parse(AppUtils.getApiUrl(this) + "mobile/verify").buildUpon()
                .appendQueryParameter("username", credentials[0])
                .appendQueryParameter("apikey", credentials[1])
                .appendQueryParameter("mobile", mobile)
                .appendQueryParameter("code", code).build().toString();
        // The reply arrives as a "VerifymobileActivity.VERIFY" broadcast, the only action that can
        // update the balance.
        new UrlGetTask(this).execute(url, "", ".VERIFY");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verifymobile);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        super.setupViews();
        mobileField = findViewById(R.id.text_mobile);
        codeField = findViewById(R.id.text_code);
        // The receiver lives from here until onDestroy, so replies are handled while the activity
        // exists, even behind another screen.
        registerReceivers();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }
}
