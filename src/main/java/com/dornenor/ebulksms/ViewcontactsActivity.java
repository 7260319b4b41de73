/*
 * Shows one contact group taken from the launching intent's extras. It lists the saved contacts
 * first, then asks SmsService to fetch them again. A single receiver handles three replies. On a
 * fetch SUCCESS it reloads the list and shows the adapter's count. An add shows a toast and
 * refreshes the list, and a group delete closes the screen on SUCCESS. onNewIntent swaps in the
 * new intent and reruns showGroup, so groupId and every later request follow the most recent
 * intent.
 */
package com.dornenor.ebulksms;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One contact group, from the extras of the screen that opened it (also through onNewIntent when
 * it is brought back to the front): its contacts, adding a contact and deleting the group.
 */
public class ViewcontactsActivity extends NavDrawerActivity {
    private BroadcastReceiver receiver;
    public JsonContactAdapter adapter;
    private ListView contactList;
    private EditText filterText;
    /**
     * Set only by showGroup; loadContacts, refreshContacts, addContact and deleteGroup all send or
     * read this id.
     */
    private String groupId;

    private void showGroup() {
        Intent intent = getIntent();
        // Must be assigned before loadContacts and refreshContacts, which both depend on it.
        groupId = intent.getStringExtra("com.dornenor.ebulksms.CONTACTGROUP_ID");
        ((TextView) findViewById(R.id.group_title)).setText(intent.getStringExtra("com.dornenor.ebulksms.TITLE"));
        ((TextView) findViewById(R.id.group_description)).setText(intent.getStringExtra("com.dornenor.ebulksms.DESCRIPTION"));
        ((TextView) findViewById(R.id.group_count)).setText(intent.getStringExtra("com.dornenor.ebulksms.CONTACT_COUNT") + " contacts");
        // Saved contacts show at once; refreshContacts asks for a fresh copy, which arrives later
        // on GET_CONTACTS_ACTION.
        loadContacts();
        refreshContacts();
    }

    private void loadContacts() {
        try {
            // If the saved data fails to parse, the previous adapter stays in place, or stays null
            // on first load, which is why the filter checks for null.
            adapter = new JsonContactAdapter(getApplicationContext(), new JSONArray(AppUtils.getContactsInGroup(getApplicationContext(), groupId)));
            contactList.setAdapter(adapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the group id with the credentials; the reply is handled in registerReceivers under
     * GET_CONTACTS_ACTION.
     */
    private void refreshContacts() {
        String[] credentials = AppUtils.getCredentials(this);
        Intent service = new Intent(this, SmsService.class);
        service.setAction("com.dornenor.ebulksms.action.GETCONTACTS");
        service.putExtra("username", credentials[0]);
        service.putExtra("apikey", credentials[1]);
        service.putExtra("id", groupId);
        getBaseContext().startService(service);
    }

    private void registerReceivers() {
        IntentFilter filter = new IntentFilter("com.dornenor.ebulksms.GET_CONTACTS_ACTION");
        filter.addAction("com.dornenor.ebulksms.DELETE_CONTACT_GROUP_ACTION");
        filter.addAction("ViewcontactsActivity.ADD");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.dornenor.ebulksms.STATUS");
                String statusText = intent.getStringExtra("com.dornenor.ebulksms.STATUS_TEXT");
                // The add reply is tested first, because its status values (COMPLETE/ERROR) differ
                // from the service's SUCCESS.
                if ("ViewcontactsActivity.ADD".equals(intent.getAction())) {
                    // UrlGetTask's reply: COMPLETE, or ERROR with its text
                    if ("COMPLETE".equals(status)) {
                        Toast.makeText(getApplicationContext(), "Contact added.", Toast.LENGTH_SHORT).show();
                        // Refetches so the new contact appears once the service replies.
                        refreshContacts();
                    } else if (statusText != null)
                        Toast.makeText(getApplicationContext(), statusText, Toast.LENGTH_SHORT).show();
                } else if ("com.dornenor.ebulksms.DELETE_CONTACT_GROUP_ACTION".equals(intent.getAction())) {
                    // The groups screen reports the outcome; a deleted group's screen closes
                    if ("SUCCESS".equals(status))
                        finish();
                } else if (status == null)
                    Toast.makeText(getApplicationContext(), "Could not fetch contacts at this time.", Toast.LENGTH_SHORT).show();
                else if (status.equals("SUCCESS")) {
                    // The list is re-read through AppUtils.getContactsInGroup rather than from the
                    // broadcast, and the count then comes from the adapter, replacing the value
                    // taken from the extra.
                    loadContacts();
                    ((TextView) findViewById(R.id.group_count)).setText(adapter.getCount() + " contacts");
                } else
                    Toast.makeText(getApplicationContext(), statusText, Toast.LENGTH_SHORT).show();
            }
        }, filter);
    }

    public void showAddContactDialog(View view) {
        // A null root suits a view that is handed to the dialog with setView.
        final View addContactView = LayoutInflater.from(this).inflate(R.layout.dialog_addcontact, null);
        new AlertDialog.Builder(this)
                .setTitle("New contact")
                .setView(addContactView)
                .setNegativeButton(R.string.action_cancel, null)
                .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // All four fields are trimmed here. Title and last name may stay empty;
                        // addContact validates only the first name and the mobile number.
                        addContact(((EditText) addContactView.findViewById(R.id.text_title)).getText().toString().trim(),
                                ((EditText) addContactView.findViewById(R.id.text_firstname)).getText().toString().trim(),
                                ((EditText) addContactView.findViewById(R.id.text_lastname)).getText().toString().trim(),
                                ((EditText) addContactView.findViewById(R.id.text_mobile)).getText().toString().trim());
                    }
                })
                .show();
    }

    /**
     * Each failed check alerts and returns before any request is built, so an invalid contact
     * never reaches the server.
     */
    private void addContact(String title, String firstname, String lastname, String mobile) {
        if (!AppUtils.isNotEmpty(firstname)) {
            AppUtils.showAlertDialog(this, "Error", "Please enter the contact's first name.");
            return;
        }
        if (!AppUtils.isValidPhoneNumber(mobile)) {
            AppUtils.showAlertDialog(this, "Error", "Please enter a valid mobile number.");
            return;
        }
        String[] credentials = AppUtils.getCredentials(this);
        String url = Uri.parse(AppUtils.getApiUrl(this) + "contacts/add").buildUpon()
                .appendQueryParameter("username", credentials[0])
                .appendQueryParameter("apikey", credentials[1])
                .appendQueryParameter("group", groupId)
                .appendQueryParameter("title", title)
                .appendQueryParameter("firstname", firstname)
                .appendQueryParameter("lastname", lastname)
                .appendQueryParameter("mobilenumber", mobile).build().toString();
        // The ".ADD" tag pairs with the "ViewcontactsActivity.ADD" action, whose COMPLETE reply
        // triggers a refresh.
        new UrlGetTask(this).execute(url, "", ".ADD");
    }

    /**
     * The outcome arrives as DELETE_CONTACT_GROUP_ACTION, and the receiver closes this screen only
     * when its status is SUCCESS.
     */
    public void deleteGroup(View view) {
        String[] credentials = AppUtils.getCredentials(this);
        Intent service = new Intent(this, SmsService.class);
        service.setAction("com.dornenor.ebulksms.action.DELETECONTACTGROUP");
        service.putExtra("username", credentials[0]);
        service.putExtra("apikey", credentials[1]);
        service.putExtra("id", groupId);
        getBaseContext().startService(service);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewcontacts);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        super.setupViews();
        contactList = findViewById(R.id.contact_list);
        filterText = findViewById(R.id.text_filter);
        filterText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The adapter can be null if the saved contacts failed to parse.
                if (adapter != null)
                    adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Registered before showGroup starts the first fetch, so that reply is not missed.
        registerReceivers();
        showGroup();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, showGroup's getIntent would still return the old extras and the old
        // group id.
        setIntent(intent);
        showGroup();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }
}
