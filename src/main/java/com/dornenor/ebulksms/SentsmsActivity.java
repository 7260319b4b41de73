/*
 * Shows the account's sent SMS messages in a filterable, multi-select list, from which the user
 * can open one message or delete a selection. refreshList asks SmsService for the list. When a
 * GET_SENT_SMS broadcast with SUCCESS arrives, loadMessages rebuilds the adapter from the sent
 * list stored through AppUtils. The ListView's checked positions, the adapter's flags and each
 * row's checkbox must agree, and each listener updates all three. Deleting does not refetch
 * directly; the list reloads when a DELETE_SMS_ACTION broadcast arrives.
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
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SentsmsActivity extends NavDrawerActivity {
    /**
     * Held so onDestroy unregisters exactly the receivers registered in registerReceivers.
     */
    private BroadcastReceiver receiver, deleteReceiver;
    /**
     * Null until a stored list parses, and a new instance is created on each load, so earlier
     * checked flags are lost.
     */
    public SentSmsAdapter adapter;
    private ListView messageList;
    private EditText filterText;
    private CheckBox masterCheckBox;
    private Toolbar toolbar;

    /**
     * Turns the checked rows into one DELETESMS request carrying their "id" values plus the stored
     * credentials. Example: with {0:true, 2:true, 5:false}, the ids of rows 0 and 2 are sent.
     */
    private void deleteSelected() {
        String[] creds = AppUtils.getCredentials(this);
        Intent service = new Intent(this, SmsService.class);
        service.setAction("com.dornenor.ebulksms.action.DELETESMS");
        service.putExtra("username", creds[0]);
        service.putExtra("apikey", creds[1]);
        SparseBooleanArray checkedPositions = messageList.getCheckedItemPositions();
        ArrayList<String> ids = new ArrayList<>();
        for (int i = 0; i < checkedPositions.size(); i++) {
            try {
                JSONObject obj = (JSONObject) adapter.getItem(checkedPositions.keyAt(i));
                // Rows unchecked after being checked remain in the array with false, so the value
                // is tested as well as the key.
                if (checkedPositions.valueAt(i))
                    ids.add(obj.getString("id"));
            } catch (JSONException e) {
                e.printStackTrace();
                // A JSONException ends the loop; ids gathered before the failing row are still
                // sent.
                break;
            }
        }
        // No request is made when nothing is selected; the toast explains how to select rows.
        if (!ids.isEmpty()) {
            service.putStringArrayListExtra("message_ids", ids);
            // No refresh is requested here; the delete receiver calls refreshList when the service
            // broadcasts DELETE_SMS_ACTION.
            getBaseContext().startService(service);
        }
        else
            Toast.makeText(getApplicationContext(), "Select one or more sent items first by touching it down for up to 3 seconds", Toast.LENGTH_SHORT).show();
    }

    private void registerReceivers() {
        IntentFilter sentSmsFilter = new IntentFilter("com.dornenor.ebulksms.GET_SENT_SMS");
        /* Get sent SMS receiver*/
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.dornenor.ebulksms.GET_SENT_SMS".equals(intent.getAction())) {
                    String status = intent.getStringExtra("com.dornenor.ebulksms.STATUS");
                    if (status != null) {
                        if (status.equals("SUCCESS")) {
                            loadMessages();
                        } else
                            Toast.makeText(getApplicationContext(), intent.getStringExtra("com.dornenor.ebulksms.STATUS_TEXT"), Toast.LENGTH_SHORT).show();
                    }
                    else
                        Toast.makeText(getApplicationContext(), "Could not fetch sent messages at this time.", Toast.LENGTH_SHORT).show();
                }
            }
        }, sentSmsFilter);
        /* Delete SMS receiver */
        IntentFilter deleteFilter = new IntentFilter("com.dornenor.ebulksms.DELETE_SMS_ACTION");
        // Any DELETE_SMS_ACTION broadcast triggers a refetch, including one for a delete started
        // from another screen.
        LocalBroadcastManager.getInstance(this).registerReceiver(deleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.dornenor.ebulksms.DELETE_SMS_ACTION".equals(intent.getAction())) {
                    Toast.makeText(getApplicationContext(), "Message deleted successfully.", Toast.LENGTH_SHORT).show();
                    refreshList();
                }
            }
        }, deleteFilter);
    }

    private void setListeners() {
        messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {
                // Runs 500 ms after the tap, so the checked count and checkbox are read at that
                // later time.
                messageList.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CheckBox checkbox = view.findViewById(R.id.checkbox);
                        // In multi-select mode a tap toggles the row. Each of the first two calls
                        // reads the checkbox before it is flipped, so list, adapter and checkbox
                        // all receive the same new value.
                        if (messageList.getCheckedItemCount() > 1) {
                            adapter.setItemChecked(position, !checkbox.isChecked());
                            messageList.setItemChecked(position, !checkbox.isChecked());
                            checkbox.setChecked(!checkbox.isChecked());
                            // Example title: three of twelve rows checked gives "Sent SMS ( 3 /
                            // 12)".
                            setTitle("Sent SMS ( " + messageList.getCheckedItemCount() + " / " + messageList.getCount() + ")");
                        } else if (!checkbox.isChecked()) {
                            adapter.setItemChecked(position, Boolean.FALSE);
                            messageList.setItemChecked(position, false);
                            Intent intent = new Intent(getApplicationContext(), ViewsmsActivity.class);
                            try {
                                JSONObject obj = (JSONObject) adapter.getItem(position);
                                intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                intent.putExtra("com.dornenor.ebulksms.SENDER_NAME", obj.getString("displayname"));
                                intent.putExtra("com.dornenor.ebulksms.MESSAGE_TEXT", obj.getString("messagetext"));
                                intent.putExtra("com.dornenor.ebulksms.SMS_VOLUME", obj.getString("volume"));
                                intent.putExtra("com.dornenor.ebulksms.DISPATCH_TIME", obj.getString("dispatchtime"));
                                intent.putExtra("com.dornenor.ebulksms.MESSAGE_ID", obj.getString("id"));
                                intent.putExtra("com.dornenor.ebulksms.MESSAGE_TYPE_ID", obj.getString("messagetype_id"));
                                intent.putExtra("com.dornenor.ebulksms.POSITION", 4);
                                startActivity(intent);
                            } catch (JSONException e) {
                                startActivity(intent);
                                e.printStackTrace();
                            }
                        } else {
                            adapter.setItemChecked(position, Boolean.FALSE);
                            messageList.setItemChecked(position, false);
                            checkbox.setChecked(false);
                            setTitle("Sent SMS ( " + messageList.getCheckedItemCount() + " / " + messageList.getCount() + ")");
                        }
                    }
                }, 500);
            }
        });
        messageList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() { // Selects current item for deleting
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                CheckBox cb = view.findViewById(R.id.checkbox);
                // The row is forced to checked, and the checkbox takes that state.
                messageList.setItemChecked(position, true);
                cb.setChecked(messageList.isItemChecked(position));
                // The adapter gets the same flag as the list so the row's stored state matches the
                // checkbox.
                adapter.setItemChecked(position, messageList.isItemChecked(position));
                setTitle("Sent SMS ( " + messageList.getCheckedItemCount() + " / " + messageList.getCount() + ")");
                // Consumes the long press so the click listener does not run as well.
                return true;
            }
        });
        masterCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the first successful load there is no adapter, and the master checkbox is
                // ignored.
                if (messageList.getAdapter() != null) {
                    for (int i = 0; i < messageList.getAdapter().getCount(); i++)
                        messageList.setItemChecked(i, masterCheckBox.isChecked());
                    adapter.setAllChecked(masterCheckBox.isChecked());
                    adapter.notifyDataSetChanged();
                    setTitle("Sent SMS ( " + messageList.getCheckedItemCount() + " / " + messageList.getCount() + ")");
                }
            }
        });
        filterText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Every edit clears selection, since positions are indexes into the filtered rows
                // and would select different messages once the filter changes them.
                messageList.clearChoices();
                if (adapter != null) {
                    adapter.setAllChecked(Boolean.FALSE);
                    adapter.getFilter().filter(s);
                    adapter.notifyDataSetChanged();
                    // The filter runs asynchronously, so the title waits 1200 ms before reading
                    // the new row count.
                    filterText.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setTitle("Sent SMS ( " + messageList.getCheckedItemCount() + " / " + messageList.getCount() + ")");
                        }
                    }, 1200);
                }
            }
        });
    }

    private void loadMessages() {
        // Uses the sent list last stored through AppUtils. Null keeps the current list, and a
        // parse failure is logged and keeps the old adapter.
        String s = AppUtils.getSentSms(getApplicationContext());
        if (s != null) {
            try {
                JSONArray data = new JSONArray(s);
                adapter = new SentSmsAdapter(getApplicationContext(), data);
                messageList.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the service for the sent list; the data arrives later through the GET_SENT_SMS
     * receiver. Choices and the counted title are reset because positions may change.
     */
    private void refreshList() {
        String[] creds = AppUtils.getCredentials(this);
        Intent service = new Intent(this, SmsService.class);
        service.setAction("com.dornenor.ebulksms.action.GETSENTSMS");
        service.putExtra("username", creds[0]);
        service.putExtra("apikey", creds[1]);
        getBaseContext().startService(service);
        messageList.clearChoices();
        setTitle("Sent SMS");
    }

    @Override
    public void onBackPressed() {
        // Back clears, in order, a filter and then a selection, and only then closes the screen.
        // Emptying the filter also clears choices through the text watcher.
        if (filterText.getText().length() > 0)
            filterText.setText("");
        else if (messageList.getCheckedItemCount() > 0) {
            // Changing the master box from code skips its click listener, so the loop below
            // unchecks each row itself.
            masterCheckBox.setChecked(false);
            messageList.clearChoices();
            int count = messageList.getAdapter().getCount();
            for (int i = 0; i < count; i++)
                messageList.setItemChecked(i, false);
            adapter.setAllChecked(Boolean.FALSE);
            adapter.notifyDataSetChanged();
            setTitle("Sent SMS ( " + messageList.getCheckedItemCount() + " / " + messageList.getCount() + ")");
        } else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Receivers are registered before refreshList so the reply to the first fetch is received;
        // listeners are set before loadMessages fills the list.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sentsms);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        super.setupViews();
        messageList = findViewById(R.id.message_list);
        filterText = findViewById(R.id.text_filter);
        masterCheckBox = findViewById(R.id.mastercheckbox);
        /* Setup receivers */
        registerReceivers();
        /* Refresh and setup views */
        refreshList();
        setListeners();
        // Displays any stored list immediately, before the new fetch completes.
        loadMessages();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Delete in this menu calls deleteSelected.
        getMenuInflater().inflate(R.menu.menu_sentsms, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        } else if (id == R.id.action_delete) {
            deleteSelected();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Focus returns to the list, not the filter field, after each resume.
        messageList.requestFocus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters both receivers so no broadcast reaches this destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(deleteReceiver);
    }
}
