/*
 * Shows the account's scheduled SMS messages in a filterable, multi-select list, from which the
 * user can open one message or delete a selection. refreshList asks SmsService for a fresh list.
 * When a GET_SCHEDULED_SMS broadcast with status SUCCESS arrives, loadMessages rebuilds the
 * adapter from the list stored through AppUtils. Selection is held in three places that the
 * listeners keep in step: the ListView's checked positions, the adapter's checked flags and each
 * row's checkbox. Receivers are registered before the first fetch and unregistered in onDestroy.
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

public class ScheduledsmsActivity extends NavDrawerActivity {
    /**
     * Kept in fields so onDestroy can unregister the same instances that registerReceivers
     * created.
     */
    private BroadcastReceiver receiver, deleteReceiver;
    /**
     * Null until the first successful loadMessages, and replaced by a new adapter on every load,
     * so its checked flags start over each time.
     */
    public SentSmsAdapter adapter;
    private ListView messageList;
    private EditText filterText;
    private CheckBox masterCheckBox;
    private Toolbar toolbar;

    /**
     * Collects the "id" of every row whose checked flag is true and sends them in one DELETESMS
     * request with the stored username and API key. Example: checked positions {1:true, 3:false,
     * 4:true} send the ids of rows 1 and 4.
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
                // getCheckedItemPositions can keep entries for rows that were unchecked, with the
                // value false, so only true entries are added.
                if (checkedPositions.valueAt(i))
                    ids.add(obj.getString("id"));
            } catch (JSONException e) {
                e.printStackTrace();
                // A row without an "id" stops the loop, so later checked rows are not sent, but
                // the ids collected before it still are.
                break;
            }
        }
        // With no ids, no request is made and a hint is shown instead.
        if (!ids.isEmpty()) {
            service.putStringArrayListExtra("message_ids", ids);
            getBaseContext().startService(service);
            // A fetch is requested right away, and the delete receiver requests another one when
            // DELETE_SMS_ACTION is broadcast.
            refreshList();
        }
        else
            Toast.makeText(getApplicationContext(), "Select one or more scheduled items first by touching it down for up to 3 seconds", Toast.LENGTH_SHORT).show();
    }

    private void registerReceivers() {
        IntentFilter scheduledSmsFilter = new IntentFilter("com.dornenor.ebulksms.GET_SCHEDULED_SMS");
        /* Get scheduled SMS receiver*/
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.dornenor.ebulksms.GET_SCHEDULED_SMS".equals(intent.getAction())) {
                    String status = intent.getStringExtra("com.dornenor.ebulksms.STATUS");
                    if (status != null) {
                        if (status.equals("SUCCESS")) {
                            loadMessages();
                        } else
                            Toast.makeText(getApplicationContext(), intent.getStringExtra("com.dornenor.ebulksms.STATUS_TEXT"), Toast.LENGTH_SHORT).show();
                    }
                    else
                        Toast.makeText(getApplicationContext(), "Could not fetch scheduled messages at this time.", Toast.LENGTH_SHORT).show();
                }
            }
        }, scheduledSmsFilter);
        /* Delete SMS receiver */
        IntentFilter deleteFilter = new IntentFilter("com.dornenor.ebulksms.DELETE_SMS_ACTION");
        // Reacts to every DELETE_SMS_ACTION broadcast, whichever screen started the delete, by
        // requesting the list again.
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
                // The decision runs 500 ms after the tap and reads the checked count and checkbox
                // state as they are at that moment.
                messageList.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CheckBox checkbox = view.findViewById(R.id.checkbox);
                        // With more than one row selected, a tap toggles this row. The checkbox is
                        // flipped last, so the two calls before it still see the old state and all
                        // three places end up with the same value.
                        if (messageList.getCheckedItemCount() > 1) {
                            adapter.setItemChecked(position, !checkbox.isChecked());
                            messageList.setItemChecked(position, !checkbox.isChecked());
                            checkbox.setChecked(!checkbox.isChecked());
                            // The title shows checked rows over rows currently in the list, e.g.
                            // "Scheduled SMS ( 2 / 10)".
                            setTitle("Scheduled SMS ( " + messageList.getCheckedItemCount() + " / " + messageList.getCount() + ")");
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
                                intent.putExtra("com.dornenor.ebulksms.POSITION", 5);
                                startActivity(intent);
                            } catch (JSONException e) {
                                startActivity(intent);
                                e.printStackTrace();
                            }
                        } else {
                            adapter.setItemChecked(position, Boolean.FALSE);
                            messageList.setItemChecked(position, false);
                            checkbox.setChecked(false);
                            setTitle("Scheduled SMS ( " + messageList.getCheckedItemCount() + " / " + messageList.getCount() + ")");
                        }
                    }
                }, 500);
            }
        });
        messageList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() { // Selects current item for deleting
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                // Returning true consumes the long press, so onItemClick does not also run for it.
                CheckBox cb = view.findViewById(R.id.checkbox);
                // The row is marked checked, and the checkbox and the adapter copy that state.
                messageList.setItemChecked(position, true);
                cb.setChecked(messageList.isItemChecked(position));
                adapter.setItemChecked(position, messageList.isItemChecked(position));
                setTitle("Scheduled SMS ( " + messageList.getCheckedItemCount() + " / " + messageList.getCount() + ")");
                return true;
            }
        });
        masterCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter is null until the first load, so the master checkbox does nothing
                // before then.
                if (messageList.getAdapter() != null) {
                    for (int i = 0; i < messageList.getAdapter().getCount(); i++)
                        messageList.setItemChecked(i, masterCheckBox.isChecked());
                    adapter.setAllChecked(masterCheckBox.isChecked());
                    adapter.notifyDataSetChanged();
                    setTitle("Scheduled SMS ( " + messageList.getCheckedItemCount() + " / " + messageList.getCount() + ")");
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
                // Selection is dropped on every edit because positions refer to rows of the
                // current filtered view and would point at other messages after filtering.
                messageList.clearChoices();
                if (adapter != null) {
                    adapter.setAllChecked(Boolean.FALSE);
                    adapter.getFilter().filter(s);
                    adapter.notifyDataSetChanged();
                    // Filter.filter completes asynchronously, so the count for the title is read
                    // 1200 ms later, once the filtered rows are usually in place.
                    filterText.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setTitle("Scheduled SMS ( " + messageList.getCheckedItemCount() + " / " + messageList.getCount() + ")");
                        }
                    }, 1200);
                }
            }
        });
    }

    private void loadMessages() {
        // Reads the scheduled list last stored through AppUtils. A null string leaves the current
        // list unchanged, and unparsable JSON is logged while the previous adapter stays.
        String s = AppUtils.getScheduledSms(getApplicationContext());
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

    /* Request scheduled sms list */
    private void refreshList() {
        // Only starts the fetch; the list changes when the receiver gets SUCCESS. Choices and the
        // title count are reset because positions may not match the incoming data.
        String[] creds = AppUtils.getCredentials(this);
        Intent service = new Intent(this, SmsService.class);
        service.setAction("com.dornenor.ebulksms.action.GETSCHEDULEDSMS");
        service.putExtra("username", creds[0]);
        service.putExtra("apikey", creds[1]);
        getBaseContext().startService(service);
        messageList.clearChoices();
        setTitle("Scheduled SMS");
    }

    @Override
    public void onBackPressed() {
        // Back first clears a filter, then a selection, and leaves the screen only when neither is
        // present. Clearing the text also clears choices through the text watcher.
        if (filterText.getText().length() > 0)
            filterText.setText("");
        else if (messageList.getCheckedItemCount() > 0) {
            // Setting the master box in code does not run its click listener, so the rows are
            // unchecked here as well.
            masterCheckBox.setChecked(false);
            messageList.clearChoices();
            int count = messageList.getAdapter().getCount();
            for (int i = 0; i < count; i++)
                messageList.setItemChecked(i, false);
            adapter.setAllChecked(Boolean.FALSE);
            adapter.notifyDataSetChanged();
            setTitle("Scheduled SMS ( " + messageList.getCheckedItemCount() + " / " + messageList.getCount() + ")");
        } else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are looked up before the receivers are registered, and the receivers are
        // registered before refreshList starts the fetch, so its reply has a listener.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scheduledsms);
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
        // Shows any stored list at once, while the fetch started above is still pending.
        loadMessages();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Shares its menu with the sent messages screen; the delete item runs deleteSelected.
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
        // After a resume, focus goes to the list rather than the filter field.
        messageList.requestFocus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both receivers are removed so broadcasts no longer reach this finished activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(deleteReceiver);
    }
}
