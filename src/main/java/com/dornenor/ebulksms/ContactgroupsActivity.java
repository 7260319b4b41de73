/*
 * Shows the user's contact groups in a filterable list, lets the user create a group through a
 * dialog, and opens a group's contacts when a row is tapped. Server work goes to SmsService
 * through intents carrying the username and API key from AppUtils. Results come back as local
 * broadcasts, and the single receiver registered in onCreate turns them into list reloads, toasts
 * or navigation. The list is rebuilt from the JSON array string that AppUtils.getContactGroups
 * returns, right away in onStart and again when a fetch or delete reports SUCCESS. The receiver is
 * unregistered in onDestroy.
 */
package com.dornenor.ebulksms;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactgroupsActivity extends NavDrawerActivity {
    /**
     * Holds the one receiver registered in onCreate, so onDestroy can unregister that same
     * instance.
     */
    private BroadcastReceiver receiver;

    private ListView contactGroupList;
    /**
     * Replaced by a new adapter each time loadContactGroups parses data, and null until the first
     * successful parse, which is why the filter watcher checks it before use.
     */
    public ContactGroupAdapter contactGroupAdapter;
    private EditText filterText;
    /**
     * Reassigned on every call to showCreateGroupDialog; the receiver dismisses this dialog when
     * creation succeeds, so it must refer to the dialog that sent the request.
     */
    private AlertDialog createGroupDialog;

    /**
     * Registers one receiver for three actions and branches on the intent action inside onReceive.
     * In each branch a missing STATUS extra gives a different message from a non-null status other
     * than SUCCESS.
     */
    private void registerBroadcastReceivers()
    {
        // Registering Local Broadcast Receivers
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dornenor.ebulksms.GET_CONTACT_GROUPS_ACTION");
        filter.addAction("com.dornenor.ebulksms.CREATE_CONTACT_GROUP_ACTION");
        filter.addAction("com.dornenor.ebulksms.DELETE_CONTACT_GROUP_ACTION");

        // The anonymous receiver is assigned to the field in the same expression, so the field and
        // the registered object are the same instance.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Toast toast;

                if ("com.dornenor.ebulksms.GET_CONTACT_GROUPS_ACTION".equals(intent.getAction())) {

                    String status = intent.getStringExtra("com.dornenor.ebulksms.STATUS");

                    if (status != null) {
                        switch (status) {

                            case "SUCCESS":

                                // Only the status is read from this broadcast; the groups
                                // themselves are re-read from AppUtils and the adapter is rebuilt.
                                loadContactGroups();
                                break;

                            default:
                                // Unsuccessful responses are ignored
                                break;

                        }
                    } else {

                        // Request failed immediately
                        toast = Toast.makeText(getApplicationContext(),
                                "Could not fetch contact groups at this time. Please check your connection.",
                                Toast.LENGTH_SHORT);

                        toast.show();

                    }

                } else if ("com.dornenor.ebulksms.CREATE_CONTACT_GROUP_ACTION".equals(intent.getAction())) {

                    String status = intent.getStringExtra("com.dornenor.ebulksms.STATUS");
                    // On SUCCESS, STATUS_TEXT is parsed as a JSON object for the new group with
                    // title, description, contact_count and id keys.
                    String statustext = intent.getStringExtra("com.dornenor.ebulksms.STATUS_TEXT");

                    if (status != null) {
                        switch (status) {

                            case "SUCCESS":

                                // Close the dialog
                                createGroupDialog.dismiss();

                                // Let the user know the contact group was created successfully
                                Toast.makeText(getApplicationContext(), "Success! Your contact group has been created. Now you can add contacts to this group.", Toast.LENGTH_SHORT)
                                        .show();

                                // Open the Add new contact screen for the user
                                Intent goToAddNewContactScreen = new Intent(getApplicationContext(), ViewcontactsActivity.class);

                                // The break sits inside the try, so it is reached only when
                                // parsing and all four getString calls succeed and the screen has
                                // been started. If STATUS_TEXT is not valid JSON or lacks a key,
                                // control leaves the catch blocks and reaches the failure toast
                                // below, after the dialog was already dismissed and the success
                                // toast shown.
                                try {

                                    JSONObject contactgroup = new JSONObject(statustext);

                                    // EXCLUDE_FROM_RECENTS keeps the contacts screen out of the
                                    // recent-apps list; REORDER_TO_FRONT brings an already running
                                    // ViewcontactsActivity forward instead of stacking a new one.
                                    goToAddNewContactScreen.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                                    goToAddNewContactScreen.putExtra("com.dornenor.ebulksms.TITLE", contactgroup.getString("title"));
                                    goToAddNewContactScreen.putExtra("com.dornenor.ebulksms.DESCRIPTION", contactgroup.getString("description"));
                                    // getString also returns a numeric JSON value as text, so
                                    // contact_count is passed as a string either way.
                                    goToAddNewContactScreen.putExtra("com.dornenor.ebulksms.CONTACT_COUNT", contactgroup.getString("contact_count"));
                                    goToAddNewContactScreen.putExtra("com.dornenor.ebulksms.CONTACTGROUP_ID", contactgroup.getString("id"));
                                    // The row-tap path in setupListeners sends the same fixed
                                    // POSITION value, so both routes open ViewcontactsActivity
                                    // with the same set of extras.
                                    goToAddNewContactScreen.putExtra("com.dornenor.ebulksms.POSITION", 7);

                                    startActivity(goToAddNewContactScreen);

                                    break;
                                } catch (org.json.JSONException je) {
                                    je.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Failed to retrieve contact
                                toast = Toast.makeText(getApplicationContext(),
                                        "Failed to fetch contact group at this time. Please try again later",
                                        Toast.LENGTH_SHORT);

                                toast.show();
                                break;

                            // Every non-null status other than SUCCESS lands here and gets the
                            // same message about choosing a different name, whatever the server's
                            // reason was.
                            default:
                                // Failed to create contact group
                                toast = Toast.makeText(getApplicationContext(),
                                        "Error saving contact group. Please choose a different name.",
                                        Toast.LENGTH_SHORT);

                                toast.show();
                                break;

                        }
                    } else {
                        // Request failed immediately
                        toast = Toast.makeText(getApplicationContext(),
                                "Could not complete request at this time. Please try again later",
                                Toast.LENGTH_SHORT);

                        toast.show();
                    }

                } else if ("com.dornenor.ebulksms.DELETE_CONTACT_GROUP_ACTION".equals(intent.getAction())) {

                    String status = intent.getStringExtra("com.dornenor.ebulksms.STATUS");

                    if (status != null) {
                        switch (status) {
                            case "SUCCESS":

                                Toast.makeText(getApplicationContext(), "Contact group deleted successfully.", Toast.LENGTH_SHORT)
                                        .show();

                                // Refresh contact groups list
                                refreshContactGroups();
                                // refreshContactGroups only starts a new fetch. This call redraws
                                // from what AppUtils holds now, and the fetch's own SUCCESS
                                // broadcast reloads the list again later.
                                loadContactGroups();
                                break;

                            default:
                                // Failed to delete the contact group
                                toast = Toast.makeText(getApplicationContext(),
                                        "Unable to delete this contact group. Please try again later.",
                                        Toast.LENGTH_SHORT);

                                toast.show();
                                break;

                        }
                    } else {
                        // Request failed immediately
                        toast = Toast.makeText(getApplicationContext(),
                                "Connection failed. Please check your internet connection.",
                                Toast.LENGTH_SHORT);

                        toast.show();
                    }
                }
            }
        }, filter);
    }

    /**
     * Wires row-tap navigation and the live search filter; contactGroupList and filterText are
     * used immediately, so onCreate must find them before calling this.
     */
    private void setupListeners()
    {
        // Register a callback to be invoked when a contact group is touched down
        contactGroupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View itemView, final int position, long id) {

                // The tap is handled 500 ms later, using the captured position.
                contactGroupList.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        Intent goToGroupContacts = new Intent(getApplicationContext(), ViewcontactsActivity.class);

                        try {
                            // A failed cast or a null item throws before the flags are set, and
                            // the generic catch below then starts the screen with neither flags
                            // nor extras.
                            JSONObject contactgroup = (JSONObject) contactGroupAdapter.getItem(position);

                            goToGroupContacts.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            goToGroupContacts.putExtra("com.dornenor.ebulksms.TITLE", contactgroup.getString("title"));
                            goToGroupContacts.putExtra("com.dornenor.ebulksms.DESCRIPTION", contactgroup.getString("description"));
                            goToGroupContacts.putExtra("com.dornenor.ebulksms.CONTACT_COUNT", contactgroup.getString("contact_count"));
                            goToGroupContacts.putExtra("com.dornenor.ebulksms.CONTACTGROUP_ID", contactgroup.getString("id"));
                            goToGroupContacts.putExtra("com.dornenor.ebulksms.POSITION", 7);
                            startActivity(goToGroupContacts);

                        } catch (org.json.JSONException je) {
                            // On a missing key the screen still opens, carrying only the extras
                            // put before the exception; for example, a group without a description
                            // arrives with TITLE set but no DESCRIPTION, CONTACT_COUNT,
                            // CONTACTGROUP_ID or POSITION.
                            startActivity(goToGroupContacts);
                            je.printStackTrace();
                        } catch (Exception e) {
                            startActivity(goToGroupContacts);
                            e.printStackTrace();
                        }
                    }
                }, 500);
            }
        });

        // Register a callback to be when the search text box contents are changing
        filterText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Positions change under a new filter, so any checked rows are cleared before
                // filtering.
                contactGroupList.clearChoices();

                if(ContactgroupsActivity.this.contactGroupAdapter != null)
                {
                    // Filter.filter runs asynchronously, so the adapter may not yet hold the
                    // filtered rows when notifyDataSetChanged is called here.
                    ContactgroupsActivity.this.contactGroupAdapter.getFilter().filter(s);
                    ContactgroupsActivity.this.contactGroupAdapter.notifyDataSetChanged();

                    // The title is updated 1200 ms later so the counts are read after filtering
                    // has had time to finish. One runnable is posted per keystroke, so fast typing
                    // queues several updates, and each reads the state at the time it runs.
                    filterText.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            if(filterText.getText().length() > 0)
                            {
                                // Checked count over the rows the filtered list now shows; for
                                // example, 3 matching groups with nothing checked gives "Contact
                                // Groups (0 / 3)".
                                String checkedcount = String.valueOf(contactGroupList.getCheckedItemCount());
                                String totalcount = String.valueOf(contactGroupList.getCount());
                                setTitle("Contact Groups (" + checkedcount + " / " + totalcount + ")");
                            } else
                            {
                                // Once the filter box is empty, the plain title is restored.
                                setTitle("Contact Groups");
                            }

                        }
                    }, 1200);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Parses the JSON array string from AppUtils and installs a fresh adapter. A null string
     * leaves the current adapter in place, and a parse failure is only logged, so the list keeps
     * its previous contents.
     */
    private void loadContactGroups()
    {
        String groups = AppUtils.getContactGroups(getApplicationContext());

        if(groups != null) {
            try {
                JSONArray arGroups = new JSONArray(groups);
                contactGroupAdapter = new ContactGroupAdapter(getApplicationContext(), arGroups);
                contactGroupList.setAdapter(contactGroupAdapter);
                contactGroupAdapter.notifyDataSetChanged();
            } catch (org.json.JSONException je) {
                je.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds and shows a fresh dialog each time. The positive button is created with no listener
     * and gets its own click handler in onShow, because AlertDialog's built-in button handling
     * dismisses the dialog after a click. This way the dialog stays open until the CREATE
     * broadcast reports SUCCESS, so an empty title or a server error leaves the typed text in
     * place.
     */
    private void showCreateGroupDialog()
    {
        // Display the create new group dialog
        LayoutInflater li = LayoutInflater.from(this);
        View addGroupView = li.inflate(R.layout.dialog_addgroup, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setView(addGroupView);
        builder.setTitle("New Contact Group");
        builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(getString(R.string.action_ok).toUpperCase(), null);
        createGroupDialog = builder.create();

        createGroupDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                // getButton returns the button only once the dialog has been shown, so the
                // listener is attached here rather than right after create().
                Button button = createGroupDialog.getButton(AlertDialog.BUTTON_POSITIVE);

                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        // The views are looked up at click time, so each press reads the current
                        // text.
                        EditText txtTitle = createGroupDialog.findViewById(R.id.text_title);
                        EditText txtDesc = createGroupDialog.findViewById(R.id.text_description);

                        // credentials[0] is sent as the username and credentials[1] as the API
                        // key, as in the other requests this class sends.
                        String[] credentials = AppUtils.getCredentials(ContactgroupsActivity.this.getApplicationContext());

                        String title = txtTitle.getText().toString().trim();
                        String desc = txtDesc.getText().toString().trim();

                        Intent intent;

                        // Only the title is checked. The description may be empty and is sent
                        // trimmed, for example "  Family " becomes "Family".
                        if(!title.isEmpty())
                        {
                            intent = new Intent(ContactgroupsActivity.this.getApplicationContext(), SmsService.class);
                            intent.setAction("com.dornenor.ebulksms.action.CREATECONTACTGROUP");
                            intent.putExtra("username", credentials[0]);
                            intent.putExtra("apikey", credentials[1]);
                            intent.putExtra("title", title);
                            intent.putExtra("description", desc);
                            // The result arrives later as CREATE_CONTACT_GROUP_ACTION in the
                            // receiver; tapping again before then sends another request.
                            ContactgroupsActivity.this.getBaseContext().startService(intent);
                        }
                        else
                        {
                        Toast.makeText(ContactgroupsActivity.this.getApplicationContext(),
                                "Please type the group name and description first.",
                                Toast.LENGTH_SHORT)
                                .show();
                        }
                    }});
            }
        });
        // Touches outside the dialog are ignored so typed text is not lost, while Cancel and the
        // back key still close it.
        createGroupDialog.setCanceledOnTouchOutside(false);
        createGroupDialog.show();
    }

    /**
     * Starts an asynchronous fetch and resets selection and title immediately. The refreshed list
     * appears only when the GET_CONTACT_GROUPS_ACTION broadcast arrives and loadContactGroups
     * runs.
     */
    private void refreshContactGroups() {
        // Get the auth credentials
        String[] credentials = AppUtils.getCredentials(this);

        // Fetch the updated list of contact groups from the server
        Intent GetContactGroups = new Intent(this, SmsService.class);
        GetContactGroups.setAction("com.dornenor.ebulksms.action.GETCONTACTGROUPS");
        GetContactGroups.putExtra("username", credentials[0]);
        GetContactGroups.putExtra("apikey", credentials[1]);
        getBaseContext().startService(GetContactGroups);

        contactGroupList.clearChoices();
        setTitle("Contact Groups");
    }

    /**
     * Clearing the filter goes through the text watcher, which reapplies an empty filter and
     * restores the plain title; the screen is left only when the filter is already empty.
     */
    @Override
    public void onBackPressed() {
        // Check if a filter has been typed and...
        if (filterText.getText().length() > 0) {
            // Clear the filter first
            filterText.setText("");
        } else {
            // Call default behavior
            super.onBackPressed();
        }
    }

    /**
     * Views are found before registerBroadcastReceivers and setupListeners run, because both refer
     * to contactGroupList and filterText.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contactgroups);

        // Set up the action toolbar
        Toolbar actionBar = findViewById(R.id.toolbar);
        setSupportActionBar(actionBar);

        // Configure the action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        // Set up the navigation drawer
        super.setupViews();

        contactGroupList = findViewById(R.id.contactgroup_list);
        filterText = findViewById(R.id.text_filter);

        // Register Broadcast Receiver
        registerBroadcastReceivers();

        // Setup Listeners
        setupListeners();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate menu resource file.
        getMenuInflater().inflate(R.menu.menu_contactgroups, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Both menu ids open the same create dialog.
        if (id == R.id.action_add || id == R.id.action_add2) {
            showCreateGroupDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostResume() {

        super.onPostResume();

        // Give the list focus
        contactGroupList.requestFocus();
    }

    /**
     * Runs on every return to the screen, so each visit requests fresh groups from the server and
     * also draws at once whatever AppUtils already holds.
     */
    @Override
    protected void onStart() {

        super.onStart();

        refreshContactGroups();
        loadContactGroups();
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate; without it, LocalBroadcastManager would keep
        // referencing the receiver, and through it this activity, after destruction.
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }
}
