/*
 * Lists draft SMS messages with search, multi-select by long press or a select-all box, and
 * deletion of the selected drafts. Requests go to SmsService with credentials from AppUtils. Two
 * receivers are registered in onCreate and unregistered in onDestroy; they react to fetch and
 * delete broadcasts by reloading the list from AppUtils or starting another fetch. Selection is
 * tracked both in the ListView's checked positions and in the adapter's own checked flags, and the
 * handlers that change selection update both along with the "Saved SMS ( checked / total)" title.
 */
package com.dornenor.ebulksms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DraftsActivity extends NavDrawerActivity {
    /**
     * receiver handles draft fetch results and deleteReceiver handles delete results; both are
     * kept so onDestroy can unregister each one.
     */
    private BroadcastReceiver receiver, deleteReceiver;

    private ListView draftList;
    /**
     * Null until loadDrafts first parses data, which is why the filter watcher checks it.
     */
    public SentSmsAdapter draftAdapter;
    private EditText filterText;
    /**
     * Select-all control; its own checked state drives the select-all handler, and the back key
     * unchecks it when clearing a selection.
     */
    private CheckBox masterCheckBox;

    /**
     * Collects the ids of the checked drafts, sends them to SmsService in one DELETESMS request,
     * and then at once starts a fresh drafts fetch.
     */
    private void deleteSelectedDrafts()
    {
        // Get the auth credentials
        String[] credentials = AppUtils.getCredentials(this);

        // Delete selected sms message(s) from the server

        Intent DeleteMessage = new Intent(this, SmsService.class);
        DeleteMessage.setAction("com.dornenor.ebulksms.action.DELETESMS");
        DeleteMessage.putExtra("username", credentials[0]);
        DeleteMessage.putExtra("apikey", credentials[1]);

        // Get the id of the selected message
        ArrayList<String> idstrings = new ArrayList<>();
        // The checked-positions array can keep entries whose value is false for rows that were
        // checked and later unchecked, so each value is tested; for example, {0:true, 3:false,
        // 5:true} yields the ids of rows 0 and 5.
        SparseBooleanArray checked = draftList.getCheckedItemPositions();
        int size = checked.size();
        // A draft without an id ends the loop; ids collected before it are still sent.
        try {
            for (int i = 0; i < size; i++) {
                final int key = checked.keyAt(i);
                JSONObject message = (JSONObject) draftAdapter.getItem(key);
                if (checked.valueAt(i)) idstrings.add(message.getString("id"));
            }
        } catch (org.json.JSONException je) {je.printStackTrace();}

        // With nothing checked, or only false entries, no request is sent and the user is prompted
        // to select.
        if (!idstrings.isEmpty()) {

            DeleteMessage.putStringArrayListExtra("message_ids", idstrings);
            getBaseContext().startService(DeleteMessage);

            // Refresh the drafts list
            refreshDrafts();

        } else
        {
            // Notify user of the need to select one or more item
            Toast.makeText(getApplicationContext(), "Select one or more draft items first by touching it down for up to 3 seconds", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each receiver gets a filter for a single action, so each onReceive sees only its own
     * broadcast; the action check inside is an extra guard.
     */
    private void registerBroadcastReceivers()
    {
        // Register Broadcast Receivers
        IntentFilter draftsFilter = new IntentFilter("com.dornenor.ebulksms.GET_DRAFT_SMS");

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                if ("com.dornenor.ebulksms.GET_DRAFT_SMS".equals(intent.getAction())) {

                    String status = intent.getStringExtra("com.dornenor.ebulksms.STATUS");

                    if (status != null) {
                        switch (status) {

                            case "SUCCESS":

                                // Load the stored drafts
                                loadDrafts();

                                break;

                            default:

                                // Any non-null status other than SUCCESS is reported as no drafts
                                // found, and the list is left as it was.
                                Toast.makeText(getApplicationContext(), "No recent draft messages found at this time.", Toast.LENGTH_SHORT).show();
                                break;

                        }
                    } else {

                        Toast.makeText(getApplicationContext(), "Could not fetch draft messages at this time.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }, draftsFilter);

        IntentFilter deleteFilter = new IntentFilter("com.dornenor.ebulksms.DELETE_SMS_ACTION");

        LocalBroadcastManager.getInstance(this).registerReceiver(deleteReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // STATUS is not read here; every DELETE_SMS_ACTION broadcast shows the success
                // toast and starts another fetch, whose own broadcast then reloads the list.
                if ("com.dornenor.ebulksms.DELETE_SMS_ACTION".equals(intent.getAction())) {


                    Toast.makeText(getApplicationContext(), "Message deleted successfully.", Toast.LENGTH_SHORT).show();

                    // Refresh the drafts folder
                    refreshDrafts();
                }
            }
        }, deleteFilter);
    }

    /**
     * Wires taps, long presses, the select-all box and the search filter; onCreate finds
     * draftList, filterText and masterCheckBox before calling this.
     */
    private void setupListeners()
    {
        // Register a callback to be invoked when an Sms item is touched down
        draftList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View itemView, final int position, long id) {

                // The tap is handled 500 ms later, using the captured row view and position.
                draftList.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        CheckBox checkBox = itemView.findViewById(R.id.checkbox);
                        // With two or more rows already checked, a tap toggles this row instead of
                        // opening it. All three updates negate the checkbox's state before the
                        // checkbox itself is flipped, so list, adapter and box agree; for example,
                        // with rows 1 and 4 checked, tapping row 6 gives 3 checked and tapping row
                        // 4 gives 1.
                        if(draftList.getCheckedItemCount() > 1)
                        {
                            draftAdapter.setItemChecked(position, !checkBox.isChecked());
                            draftList.setItemChecked(position, !checkBox.isChecked());
                            checkBox.setChecked(!checkBox.isChecked());
                            setTitle("Saved SMS ( " + draftList.getCheckedItemCount() + " / " + draftList.getCount() + ")");
                        } else
                        {
                            // With zero or one row checked, tapping a checked row unchecks it and
                            // stays on the list; tapping the single checked row leaves 0 checked.
                            if(checkBox.isChecked()) {
                                draftAdapter.setItemChecked(position, false);
                                draftList.setItemChecked(position, false);
                                checkBox.setChecked(false);
                                setTitle("Saved SMS ( " + draftList.getCheckedItemCount() + " / " + draftList.getCount() + ")");
                                return;
                            }

                            // Otherwise the draft is opened after clearing this row's check in
                            // list and adapter. A different single checked row stays checked; for
                            // example, with row 2 checked, tapping row 5 opens draft 5 and row 2
                            // stays selected.
                            draftAdapter.setItemChecked(position, false);
                            draftList.setItemChecked(position, false);

                            Intent goToMessageDetail = new Intent(getApplicationContext(), ViewsmsActivity.class);

                            try {
                                JSONObject message = (JSONObject) draftAdapter.getItem(position);

                                goToMessageDetail.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                                goToMessageDetail.putExtra("com.dornenor.ebulksms.SENDER_NAME", message.getString("displayname"));
                                goToMessageDetail.putExtra("com.dornenor.ebulksms.MESSAGE_TEXT", message.getString("messagetext"));
                                goToMessageDetail.putExtra("com.dornenor.ebulksms.SMS_VOLUME", message.getString("volume"));
                                goToMessageDetail.putExtra("com.dornenor.ebulksms.DISPATCH_TIME", message.getString("dispatchtime"));
                                goToMessageDetail.putExtra("com.dornenor.ebulksms.MESSAGE_ID", message.getString("id"));
                                goToMessageDetail.putExtra("com.dornenor.ebulksms.MESSAGE_TYPE_ID", message.getString("messagetype_id"));
                                // ViewsmsActivity always receives the fixed POSITION value 6 from
                                // this screen.
                                goToMessageDetail.putExtra("com.dornenor.ebulksms.POSITION", 6);
                                startActivity(goToMessageDetail);

                            } catch (org.json.JSONException je) {
                                // On a missing key the screen still opens, carrying only the
                                // extras put before the exception.
                                startActivity(goToMessageDetail);
                                je.printStackTrace();
                            }
                        }

                    }
                }, 500);
            }
        });

        // Register a callback to be invoked when an Sms item is touched down for some time
        draftList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View itemView, final int position, long id) {

                // A long press always marks the position checked in the list and the adapter. The
                // row's checkbox is set from the list's state after that change.
                CheckBox checkBox = itemView.findViewById(R.id.checkbox);
                draftList.setItemChecked(position, true);
                checkBox.setChecked(draftList.isItemChecked(position));
                draftAdapter.setItemChecked(position, draftList.isItemChecked(position));
                setTitle("Saved SMS ( " + draftList.getCheckedItemCount() + " / " + draftList.getCount() + ")");

                // Returning true consumes the long press, so onItemClick is not also fired for it.
                return true;
            }
        });

        // Register a callback to be when the state of select all check box has changed
        masterCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(draftList.getAdapter() != null) {

                    // Every position of the current adapter is set to the master box's state, then
                    // the adapter's flags are set to match in one call.
                    for (int x = 0; x < draftList.getAdapter().getCount(); x++) {
                        draftList.setItemChecked(x, masterCheckBox.isChecked());
                    }

                    draftAdapter.setAllChecked(masterCheckBox.isChecked());
                    draftAdapter.notifyDataSetChanged();
                    setTitle("Saved SMS ( " + draftList.getCheckedItemCount() + " / " + draftList.getCount() + ")");
                }
            }
        });

        // Register a callback to be when the search text box contents are changing
        filterText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Positions shift when filtering, so the ListView's and the adapter's checks are
                // cleared.
                draftList.clearChoices();

                if(DraftsActivity.this.draftAdapter != null)
                {
                    DraftsActivity.this.draftAdapter.setAllChecked(false);
                    // Filtering runs asynchronously, so the redraw right after it may still show
                    // the unfiltered rows.
                    DraftsActivity.this.draftAdapter.getFilter().filter(s);
                    DraftsActivity.this.draftAdapter.notifyDataSetChanged();

                    // The title is updated 1200 ms later so the counts reflect the filtered list;
                    // for example, a filter leaving 4 drafts shows "Saved SMS ( 0 / 4)".
                    filterText.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            setTitle("Saved SMS ( " + draftList.getCheckedItemCount() + " / " + draftList.getCount() + ")");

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
     * Rebuilds the adapter from the JSON array string that AppUtils.getDraftSms returns; a null
     * string leaves the list as it is.
     */
    private void loadDrafts()
    {
        String drafts = AppUtils.getDraftSms(getApplicationContext());

        if(drafts != null) {
            try {
                JSONArray arDrafts = new JSONArray(drafts);
                draftAdapter = new SentSmsAdapter(getApplicationContext(), arDrafts);
                draftList.setAdapter(draftAdapter);
                draftAdapter.notifyDataSetChanged();
            } catch (org.json.JSONException je) {
                // Malformed stored drafts leave the list unchanged
            }
        }
    }

    /**
     * Starts the fetch and resets selection and title right away; the fresh list arrives through
     * the GET_DRAFT_SMS broadcast.
     */
    private void refreshDrafts() {
        // Get the auth credentials
        String[] credentials = AppUtils.getCredentials(this);

        // Start a service to refresh messages from the server
        Intent GetDrafts = new Intent(this, SmsService.class);
        GetDrafts.setAction("com.dornenor.ebulksms.action.GETDRAFTSMS");
        GetDrafts.putExtra("username", credentials[0]);
        GetDrafts.putExtra("apikey", credentials[1]);
        getBaseContext().startService(GetDrafts);

        // clearChoices resets only the ListView's checks; the adapter's checked flags are not
        // touched here.
        draftList.clearChoices();
        setTitle(getString(R.string.title_activity_drafts));
    }

    /**
     * Back works in three stages: clear a typed filter, otherwise clear the selection, otherwise
     * leave the screen.
     */
    @Override
    public void onBackPressed() {
        // Check if a filter has been typed and...
        if(filterText.getText().length() > 0) {
            // Clear the filter first
            filterText.setText("");
        }
        else
        {
            if(draftList.getCheckedItemCount() > 0)
            {
                masterCheckBox.setChecked(false);
                draftList.clearChoices();
                // After clearChoices each position is also unchecked explicitly, then the
                // adapter's flags are cleared and the list redrawn, so the title reads "Saved SMS
                // ( 0 / n)".
                final ListAdapter items = draftList.getAdapter();
                int size = items.getCount();
                for(int x = 0; x < size; x++)
                {
                    draftList.setItemChecked(x, false);
                }
                draftAdapter.setAllChecked(false);
                draftAdapter.notifyDataSetChanged();
                setTitle("Saved SMS ( " + draftList.getCheckedItemCount() + " / " + draftList.getCount() + ")");
            } else
            {
                // Call default behavior
                super.onBackPressed();
            }
        }
    }

    /**
     * Receivers are registered before refreshDrafts starts the service, so a receiver is waiting
     * for the fetch result; loadDrafts at the end shows what AppUtils already holds without
     * waiting for the server. Drafts are fetched here once per creation, not on each return to the
     * screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drafts);

        // Set up the action toolbar
        Toolbar actionBar = findViewById(R.id.toolbar);
        setSupportActionBar(actionBar);

        // Configure the action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        // Setup the navigation drawer and action toolbar
        super.setupViews();

        draftList = findViewById(R.id.message_list);
        filterText = findViewById(R.id.text_filter);
        masterCheckBox = findViewById(R.id.mastercheckbox);

        // Register Broadcast Receiver
        registerBroadcastReceivers();

        // Get draft sms from the server
        refreshDrafts();

        // Setup Listeners
        setupListeners();

        loadDrafts();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate menu resource file.
        getMenuInflater().inflate(R.menu.menu_drafts, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Handle action bar item clicks here.
        if (id == R.id.action_settings) {

            // Open the Settings Activity
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        } else if(id == R.id.action_delete){

            // Deletes whatever is checked now; with nothing checked, only a toast appears.
            deleteSelectedDrafts();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostResume() {

        super.onPostResume();

        // Give the list focus
        draftList.requestFocus();

    }

    @Override
    protected void onDestroy() {
        // Each of the two receivers registered in onCreate is unregistered separately.
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(deleteReceiver);
    }
}
