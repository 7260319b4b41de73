/*
 * Shows the contacts saved on the device, refreshes them from the phone's address book, and
 * uploads the checked ones to a contact group chosen in a dialog. onCreate wires the list, the
 * filter and the master checkbox, then registers the receiver, shows the saved list and asks
 * SmsService for contact groups. Only after that does it either sync at once or ask for
 * READ_CONTACTS; onRequestPermissionsResult then syncs on a grant. Each sync stamps the time and
 * rebuilds the adapter through loadContacts. uploadContacts posts through JsonPostTask, and the
 * receiver toasts the uploaded count until onDestroy unregisters it.
 */
package com.dornenor.ebulksms;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Upload contacts: reads the phone's contacts into the app (BackgroundLoadTask), lists them, and
 * uploads the checked ones to one of the account's contact groups.
 */
public class SynccontactsActivity extends NavDrawerActivity {
    /**
     * Kept in a field so onDestroy can unregister the same instance registerReceivers created.
     */
    private BroadcastReceiver receiver;
    /**
     * Replaced with a new instance on every loadContacts call, so anything holding the old one
     * sees stale data.
     */
    public ContactListAdapter adapter;
    private ListView contactList;
    private EditText filterText;
    private CheckBox masterCheckBox;
    private TextView lastSyncText;

    /**
     * Rebuilds the list from the saved "names" and "numbers" lists. It unticks the master checkbox
     * so it matches the fresh adapter. The sync line reads as "Last sync: " followed by the
     * yyyy-MM-dd date and the HH:mm time that syncContacts stored.
     */
    private void loadContacts() {
        Map<String, List<String>> contacts = AppUtils.getSavedContacts(getApplicationContext());
        // The casts rely on the stored lists being ArrayList instances; any other List type throws
        // ClassCastException here.
        adapter = new ContactListAdapter(getApplicationContext(), (ArrayList<String>) contacts.get("names"), (ArrayList<String>) contacts.get("numbers"));
        contactList.setAdapter(adapter);
        masterCheckBox.setChecked(false);
        String[] lastSync = AppUtils.getLastContactSync(getApplicationContext());
        // A null date means no sync was ever recorded.
        lastSyncText.setText(lastSync[0] == null ? "Contacts not synced yet" : "Last sync: " + lastSync[0] + " " + lastSync[1]);
    }

    /**
     * Runs BackgroundLoadTask and hooks its completion. The sync time is stamped and the list
     * reloaded whatever Boolean result the task returns.
     */
    private void syncContacts() {
        new BackgroundLoadTask(this) {
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                Date now = new Date();
                // Date and time are formatted separately in the device's default time zone, and
                // loadContacts reads them back as lastSync[0] and lastSync[1].
                AppUtils.saveLastContactSync(getApplicationContext(), new SimpleDateFormat("yyyy-MM-dd").format(now), new SimpleDateFormat("HH:mm").format(now));
                loadContacts();
            }
        }.execute();
    }

    /**
     * Asks SmsService to fetch the account's contact groups. This screen has no receiver for that
     * reply; uploadContacts later reads the groups through AppUtils.getContactGroups.
     */
    private void refreshContactGroups() {
        String[] credentials = AppUtils.getCredentials(this);
        Intent service = new Intent(this, SmsService.class);
        service.setAction("com.dornenor.ebulksms.action.GETCONTACTGROUPS");
        service.putExtra("username", credentials[0]);
        service.putExtra("apikey", credentials[1]);
        getBaseContext().startService(service);
    }

    private void registerReceivers() {
        // Only the "SynccontactsActivity.UPLOAD" action is heard. On COMPLETE, STATUS_TEXT holds
        // the uploaded count that the toast prefixes.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Progress broadcasts carry no STATUS, and JsonPostTask shows errors itself
                if ("COMPLETE".equals(intent.getStringExtra("com.dornenor.ebulksms.STATUS")))
                    Toast.makeText(getApplicationContext(), intent.getStringExtra("com.dornenor.ebulksms.STATUS_TEXT") + " contacts uploaded.", Toast.LENGTH_SHORT).show();
            }
        }, new IntentFilter("SynccontactsActivity.UPLOAD"));
    }

    /**
     * Asks which contact group receives the checked contacts, then uploads them.
     */
    public void uploadContacts(View view) {
        // Collects one {"firstname", "mobilenumber"} object per checked row, using the adapter's
        // [name, number] pair for that list position.
        final JSONArray contacts = new JSONArray();
        // The array can hold false entries for rows that were unticked, hence the valueAt test.
        // For example, {0:true, 3:false, 5:true} yields two contacts, from positions 0 and 5.
        SparseBooleanArray checked = contactList.getCheckedItemPositions();
        try {
            for (int i = 0; i < checked.size(); i++) {
                if (checked.valueAt(i)) {
                    String[] contact = adapter.getContact(checked.keyAt(i));
                    contacts.put(new JSONObject().put("firstname", contact[0]).put("mobilenumber", contact[1]));
                }
            }
        } catch (JSONException e) {
            // On a JSON error the contacts added so far are kept and the method carries on with
            // them.
            e.printStackTrace();
        }
        // An empty selection stops here, before the groups are read or a dialog is shown.
        if (contacts.length() == 0) {
            Toast.makeText(getApplicationContext(), "Select one or more contacts first.", Toast.LENGTH_SHORT).show();
            return;
        }
        final JSONArray groups;
        final String[] titles;
        try {
            // Each cached group must carry "title" and "id". Malformed JSON, a missing title or an
            // empty list all end in the same "Create a contact group first." toast.
            groups = new JSONArray(AppUtils.getContactGroups(this));
            titles = new String[groups.length()];
            for (int i = 0; i < groups.length(); i++)
                titles[i] = groups.getJSONObject(i).getString("title");
            // Throwing sends the empty case through the shared catch.
            if (titles.length == 0)
                throw new JSONException("no contact groups");
        } catch (JSONException e) {
            Toast.makeText(getApplicationContext(), "Create a contact group first.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The titles were built in the groups' order, so the dialog's `which` index picks the
        // matching group id.
        new AlertDialog.Builder(this)
                .setTitle("Upload to contact group")
                .setItems(titles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String[] credentials = AppUtils.getCredentials(SynccontactsActivity.this);
                        try {
                            // The posted body is {"contacts": {"auth": {username, apikey},
                            // "group": id, "contact": [...]}}.
                            JSONObject upload = new JSONObject()
                                    .put("auth", new JSONObject().put("username", credentials[0]).put("apikey", credentials[1]))
                                    .put("group", groups.getJSONObject(which).getString("id"))
                                    .put("contact", contacts);
                            // The ".UPLOAD" tag ends the same way as the action the receiver
                            // filters on, so the two must change together.
                            new JsonPostTask(SynccontactsActivity.this).execute(AppUtils.getApiUrl(SynccontactsActivity.this) + "contacts/upload",
                                    new JSONObject().put("contacts", upload).toString(), ".UPLOAD");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only one permission is requested, so only the first result is checked and requestCode is
        // not compared.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            syncContacts();
        else
            Toast.makeText(getApplicationContext(), "Reading your contacts is needed to upload them.", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_synccontacts);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        super.setupViews();
        contactList = findViewById(R.id.contact_list);
        filterText = findViewById(R.id.text_filter);
        masterCheckBox = findViewById(R.id.mastercheckbox);
        lastSyncText = findViewById(R.id.text_last_sync);

        // The ListView's choice state is the one read for upload. Each click copies it into the
        // adapter and onto the row's own checkbox, so the tapped row updates without a rebind.
        contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                adapter.setItemChecked(position, contactList.isItemChecked(position));
                ((CheckBox) row.findViewById(R.id.checkbox)).setChecked(contactList.isItemChecked(position));
            }
        });
        masterCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the rows the filter shows are set
                for (int i = 0; i < adapter.getCount(); i++)
                    contactList.setItemChecked(i, masterCheckBox.isChecked());
                // The adapter is updated and notified so that rows drawn later, or redrawn, show
                // the new state.
                adapter.setAllChecked(masterCheckBox.isChecked());
                adapter.notifyDataSetChanged();
            }
        });
        filterText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Positions change with the filter, so checks are dropped
                contactList.clearChoices();
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The receiver is registered before any request starts. The saved list shows at once, and
        // a sync replaces it when it finishes.
        registerReceivers();
        loadContacts();
        refreshContactGroups();
        // Without the permission nothing is read from the phone until onRequestPermissionsResult
        // gets a grant.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
            syncContacts();
        else
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the instance registered in onCreate; the receiver field is never reassigned
        // elsewhere.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }
}
