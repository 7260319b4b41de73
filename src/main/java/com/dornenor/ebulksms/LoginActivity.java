/*
 * Signs the user in. onCreate sends an already signed-in user on and finishes; otherwise doLogin
 * checks the fields, opens a progress dialog and starts SmsService with LOGIN. SmsService saves
 * the account details before broadcasting LOGIN_ACTION, so on SUCCESS checkLoginAndRedirect finds
 * the stored account and moves on.
 */
package com.dornenor.ebulksms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The launcher. A signed-in user moves straight on to the profile; otherwise the username and
 * password are checked here and sent to SmsService, whose LOGIN_ACTION reply stores the account.
 */
public class LoginActivity extends AppCompatActivity {
    private BroadcastReceiver receiver;
    private EditText usernameField, passwordField;

    private void registerLoginReceiver() {
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every reply, success or failure, closes the dialog that doLogin opened.
                AppUtils.dismissProgressDialog();
                String status = intent.getStringExtra("com.dornenor.ebulksms.STATUS");
                // No STATUS means SmsService could not reach or read the service; any other
                // non-SUCCESS status carries the service's own message in STATUS_TEXT.
                if (status == null)
                    AppUtils.showAlertDialog(LoginActivity.this, "Error", "Could not sign in at this time. Please check your connection.");
                else if (!status.equals("SUCCESS"))
                    AppUtils.showAlertDialog(LoginActivity.this, "Error", intent.getStringExtra("com.dornenor.ebulksms.STATUS_TEXT"));
                else if (AppUtils.checkLoginAndRedirect(LoginActivity.this, getIntent()))
                    finish();
            }
        }, new IntentFilter("com.dornenor.ebulksms.LOGIN_ACTION"));
    }

    public void doLogin(View view) {
        // The email is trimmed, but the password is sent exactly as typed.
        String username = usernameField.getText().toString().trim();
        String password = passwordField.getText().toString();
        // Each failed check focuses its field and returns before the progress dialog opens, so no
        // dialog is left waiting for a reply.
        if (!AppUtils.isValidEmail(username)) {
            usernameField.requestFocus();
            AppUtils.showAlertDialog(this, "Error", "Please enter the email address of your account.");
            return;
        }
        if (!AppUtils.isValidPassword(password)) {
            passwordField.requestFocus();
            AppUtils.showAlertDialog(this, "Error", "Your password has at least 6 characters.");
            return;
        }
        AppUtils.showProgressDialog(this, "Signing in", "Please wait...", false);
        Intent service = new Intent(this, SmsService.class);
        service.setAction("com.dornenor.ebulksms.action.LOGIN");
        // SmsService turns these extras into username and password query parameters on the login
        // path.
        service.putExtra("username", username);
        service.putExtra("password", password);
        getBaseContext().startService(service);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Signed in: checkLoginAndRedirect has started the profile screen
        if (AppUtils.checkLoginAndRedirect(this, getIntent())) {
            finish();
            return;
        }
        usernameField = findViewById(R.id.text_username);
        passwordField = findViewById(R.id.text_password);
        // Registered only when the form is shown; a redirected launch has already finished before
        // this point.
        registerLoginReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }
}
