/*
 * Shows the account's bulk number groups as a checkable list and passes the checked groups'
 * numbers to the compose screen. onCreate registers the reply receiver, asks SmsService for a
 * GETBULKNUMBERS refresh and at once lists the copy already stored. SmsService stores the new data
 * before it broadcasts, so when SUCCESS arrives, loadNumberGroups rebuilds the adapter from
 * storage. The ListView's checked positions are the selection, mirrored into the adapter and each
 * row's checkbox; refreshing and filtering both clear them because row positions change.
 * sendToSelected writes the chosen numbers into the draft that SendsmsActivity restores.
 */
package com.dornenor.ebulksms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the account's bulk number groups. The numbers of the checked groups become the recipients
 * of the compose screen.
 */
public class BulknumbersActivity extends NavDrawerActivity {
    private BroadcastReceiver receiver;
    /**
     * Null until a stored list parses, which is why the filter watcher checks it before use.
     */
    public NumberGroupAdapter adapter;
    private ListView numberGroupList;
    private EditText filterText;

    private void loadNumberGroups() {
        try {
            // Builds a fresh adapter from the stored JSON text on each call, so every call
            // replaces the list shown; text that fails to parse leaves the previous adapter, or
            // none, in place.
            adapter = new NumberGroupAdapter(getApplicationContext(), new JSONArray(AppUtils.getBulkNumbers(getApplicationContext())));
            numberGroupList.setAdapter(adapter);
        } catch (JSONException e) {
            // Nothing stored yet
            e.printStackTrace();
        }
    }

    private void refreshNumberGroups() {
        String[] credentials = AppUtils.getCredentials(this);
        Intent service = new Intent(this, SmsService.class);
        // SmsService keeps the part after the last dot, GETBULKNUMBERS, calls the bulknumbers path
        // with username and apikey as query parameters, stores the data and broadcasts
        // GET_BULK_NUMBERS_ACTION.
        service.setAction("com.dornenor.ebulksms.action.GETBULKNUMBERS");
        service.putExtra("username", credentials[0]);
        service.putExtra("apikey", credentials[1]);
        getBaseContext().startService(service);
        // The list is rebuilt when the reply comes, so old check positions would land on other
        // rows.
        numberGroupList.clearChoices();
    }

    private void registerReceivers() {
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.dornenor.ebulksms.STATUS");
                // SmsService sends no STATUS when the service could not be reached or its reply
                // could not be read.
                if (status == null)
                    Toast.makeText(getApplicationContext(), "Could not fetch bulk numbers at this time.", Toast.LENGTH_SHORT).show();
                else if (status.equals("SUCCESS"))
                    loadNumberGroups();
                else
                    Toast.makeText(getApplicationContext(), intent.getStringExtra("com.dornenor.ebulksms.STATUS_TEXT"), Toast.LENGTH_SHORT).show();
            }
        }, new IntentFilter("com.dornenor.ebulksms.GET_BULK_NUMBERS_ACTION"));
    }

    /**
     * Puts the checked groups' numbers into the compose draft, keeping its message, and opens it.
     */
    public void sendToSelected(View view) {
        ArrayList<String> numbers = new ArrayList<>();
        // Has an entry for every position toggled, with false for rows checked and then unchecked,
        // hence the valueAt test.
        SparseBooleanArray checked = numberGroupList.getCheckedItemPositions();
        // A group without a numbers string ends the loop, but the groups read before it are still
        // used.
        try {
            for (int i = 0; i < checked.size(); i++)
                if (checked.valueAt(i))
                    numbers.add(((JSONObject) adapter.getItem(checked.keyAt(i))).getString("numbers"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (numbers.isEmpty()) {
            Toast.makeText(getApplicationContext(), "Select one or more number groups first.", Toast.LENGTH_SHORT).show();
            return;
        }
        String[] draft = AppUtils.getDraft(this);
        // Keeps the draft's schedule time and message and replaces its recipients; two groups
        // holding "0801, 0802" and "0803" give "0801, 0802, 0803".
        AppUtils.saveDraft(this, draft[0], draft[1], TextUtils.join(", ", numbers));
        AppUtils.goToSendSms(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bulknumbers);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        super.setupViews();
        numberGroupList = findViewById(R.id.numbergroup_list);
        filterText = findViewById(R.id.text_filter);
        numberGroupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                // Copies the ListView's new check state into the adapter and the tapped row's
                // checkbox.
                adapter.setItemChecked(position, numberGroupList.isItemChecked(position));
                ((CheckBox) row.findViewById(R.id.checkbox)).setChecked(numberGroupList.isItemChecked(position));
            }
        });
        filterText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Positions change with the filter, so checks are dropped
                numberGroupList.clearChoices();
                if (adapter != null)
                    adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The receiver is registered before the refresh starts so its reply cannot arrive unheard;
        // loading afterwards shows the stored copy until then.
        registerReceivers();
        refreshNumberGroups();
        loadNumberGroups();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }
}
