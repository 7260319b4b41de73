/*
 * Buy-credit screen. It shows the price list formatted from storage at once, asks SmsService for a
 * GETPRICELIST refresh, and redraws from storage when SUCCESS arrives, since SmsService saves the
 * new prices before broadcasting. Failures only show a toast and keep the text already shown. A
 * button opens AddpaymentActivity.
 */
package com.dornenor.ebulksms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Buy credit: shows the price list that GETPRICELIST refreshes and leads to the bank payment
 * record.
 */
public class PayonlineActivity extends NavDrawerActivity {
    private BroadcastReceiver receiver;
    private TextView priceText;

    private void refreshPriceList() {
        String[] credentials = AppUtils.getCredentials(this);
        Intent service = new Intent(this, SmsService.class);
        service.setAction("com.dornenor.ebulksms.action.GETPRICELIST");
        service.putExtra("username", credentials[0]);
        service.putExtra("apikey", credentials[1]);
        getBaseContext().startService(service);
    }

    private void registerReceivers() {
        // On SUCCESS the text is rebuilt from the stored list, not from STATUS_TEXT, although
        // SmsService puts the same data in both.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.dornenor.ebulksms.STATUS");
                // No STATUS means SmsService could not reach or read the service.
                if (status == null)
                    Toast.makeText(getApplicationContext(), "Could not fetch the price list at this time.", Toast.LENGTH_SHORT).show();
                else if (status.equals("SUCCESS"))
                    priceText.setText(AppUtils.formatPriceList(AppUtils.getPriceList(getApplicationContext())));
                else
                    Toast.makeText(getApplicationContext(), intent.getStringExtra("com.dornenor.ebulksms.STATUS_TEXT"), Toast.LENGTH_SHORT).show();
            }
        }, new IntentFilter("com.dornenor.ebulksms.GET_PRICE_LIST_ACTION"));
    }

    public void gotoAddpaymentActivity(View view) {
        Intent intent = new Intent(getApplicationContext(), AddpaymentActivity.class);
        intent.putExtra("com.dornenor.ebulksms.POSITION", 2);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payonline);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        super.setupViews();
        priceText = findViewById(R.id.price_list);
        // Shown before the refresh so the screen is filled while the request runs.
        priceText.setText(AppUtils.formatPriceList(AppUtils.getPriceList(this)));
        // Registered before the refresh starts, so its reply cannot arrive before the receiver
        // exists.
        registerReceivers();
        refreshPriceList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }
}
