/*
 * Compose screen for one message to many numbers. The schedule text, message and recipients come
 * back from the stored draft on create and are saved on every pause, and BulknumbersActivity
 * writes recipients into the same draft. submit validates the fields, builds the SMS JSON and
 * posts it with JsonPostTask; the receiver turns a COMPLETE broadcast into a toast and clears the
 * form. A time confirmed in DateTimeDialogFragment is submitted at once, and pickContacts appends
 * checked phone contacts to the recipients.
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
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Composes a message and sends it now, at a scheduled time or as a draft through JsonPostTask.
 * What is typed is kept with saveDraft when the screen pauses and comes back on create.
 */
public class SendsmsActivity extends NavDrawerActivity implements DateTimeDialogFragment.DateTimeDialogListener {
    private BroadcastReceiver receiver;
    private EditText senderField, recipientsField, messageField;
    private TextView counterText, scheduleText;

    private void updateCounter() {
        // Recomputed from the whole text on every edit.
        int count = AppUtils.countSmsCharacters(messageField.getText().toString());
        // If count is 200 and getSmsPartCount gives 2, the counter reads "200 characters, 2 SMS".
        int parts = AppUtils.getSmsPartCount(count);
        // Zero parts means past the 918 characters of six parts
        counterText.setText(parts > 0 ? count + " characters, " + parts + " SMS" : count + " characters: too long");
    }

    private void registerReceivers() {
        // One receiver serves immediate sends, scheduled sends and drafts.
        IntentFilter filter = new IntentFilter("SendsmsActivity.SEND");
        filter.addAction("SendsmsActivity.DRAFT");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Progress broadcasts carry no STATUS, and JsonPostTask shows errors itself
                if (!"COMPLETE".equals(intent.getStringExtra("com.dornenor.ebulksms.STATUS")))
                    return;
                // For sends, STATUS_TEXT is shown as the number of recipients reached.
                if ("SendsmsActivity.SEND".equals(intent.getAction()))
                    Toast.makeText(getApplicationContext(), "Message sent to " + intent.getStringExtra("com.dornenor.ebulksms.STATUS_TEXT") + " numbers.", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(getApplicationContext(), "Your message has been saved as a draft.", Toast.LENGTH_SHORT).show();
                // Clearing the form also empties the schedule text, so the next pause stores an
                // empty draft; the sender is kept.
                recipientsField.setText("");
                messageField.setText("");
                scheduleText.setText("");
            }
        }, filter);
    }

    /**
     * Checks the recipients and the message, then posts them. An empty dispatchTime sends now.
     */
    private void submit(String type, String dispatchTime) {
        // Recipients are parsed from free text; an empty result means no number in the field was
        // accepted.
        ArrayList<String> numbers = AppUtils.extractPhoneNumbers(recipientsField.getText().toString());
        String message = messageField.getText().toString();
        if (numbers.isEmpty()) {
            AppUtils.showAlertDialog(this, "Error", "No valid numbers");
            return;
        }
        // Checks run in order, numbers, then a blank message, then length, and the first failure
        // stops the submit.
        if (message.trim().isEmpty()) {
            AppUtils.showAlertDialog(this, "Error", "Please type your message.");
            return;
        }
        // Uses the counter's rule, so a message the counter marks too long is refused here too.
        if (AppUtils.getSmsPartCount(AppUtils.countSmsCharacters(message)) == 0) {
            AppUtils.showAlertDialog(this, "Error", "Your message is too long. Up to 918 characters (6 SMS) can be sent at once.");
            return;
        }
        String[] credentials = AppUtils.getCredentials(this);
        try {
            // The posted body is
            // {"SMS":{"auth":{username,apikey},"message":{sender,messagetext,dispatchtime,type},"recipients":[...]}}.
            JSONObject sms = new JSONObject()
                    .put("auth", new JSONObject().put("username", credentials[0]).put("apikey", credentials[1]))
                    .put("message", new JSONObject().put("sender", senderField.getText().toString().trim())
                            .put("messagetext", message).put("dispatchtime", dispatchTime).put("type", type))
                    .put("recipients", new JSONArray(numbers));
            // The third argument picks ".DRAFT" or ".SEND", parallel to the two actions the
            // receiver is registered for.
            new JsonPostTask(this).execute(AppUtils.getApiUrl(this) + "sms/send",
                    new JSONObject().put("SMS", sms).toString(), type.equals("draft") ? ".DRAFT" : ".SEND");
        } catch (JSONException e) {
            // A JSON build error posts nothing and shows nothing.
            e.printStackTrace();
        }
    }

    public void sendSms(View view) {
        // An empty dispatch time sends at once.
        submit("send", "");
    }

    public void saveDraftSms(View view) {
        // Drafts go to the same sms/send path and are told apart by type "draft".
        submit("draft", "");
    }

    public void showScheduleDialog(View view) {
        // The suggested time is one hour ahead; splitting at spaces expects a date and a time
        // separated by one space.
        String[] dateTime = AppUtils.addDurationToNow("1 hour").split(" ");
        DateTimeDialogFragment dialog = new DateTimeDialogFragment();
        dialog.setTitle("Schedule message");
        dialog.setDateTime(dateTime[0], dateTime[1]);
        dialog.show(getFragmentManager(), "schedule");
    }

    @Override
    public void onDateTimeConfirmed(DateTimeDialogFragment dialog) {
        String dateTime = dialog.getDateTime();
        // A time not in the future is refused, and nothing is submitted.
        if (!AppUtils.isDateTimeInFuture(dateTime)) {
            AppUtils.showAlertDialog(this, "Error", "Please pick a time in the future.");
            return;
        }
        // The chosen time is shown and submitted as a normal send with that dispatch time.
        scheduleText.setText(dateTime);
        submit("send", dateTime);
    }

    @Override
    public void onDateTimeCancelled(DateTimeDialogFragment dialog) {
    }

    /**
     * Lists the phone contacts synced into the app; the checked numbers are added to the recipients.
     */
    public void pickContacts(View view) {
        // The synced contacts come as two parallel lists under "names" and "numbers".
        Map<String, List<String>> contacts = AppUtils.getSavedContacts(this);
        View pickerView = LayoutInflater.from(this).inflate(R.layout.dialog_contacts, null);
        final ListView contactList = pickerView.findViewById(R.id.contact_list);
        final ContactListAdapter adapter = new ContactListAdapter(this, (ArrayList<String>) contacts.get("names"), (ArrayList<String>) contacts.get("numbers"));
        contactList.setAdapter(adapter);
        contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                // Mirrors the list's check state into the adapter and the row checkbox, as the
                // bulk numbers screen does.
                adapter.setItemChecked(position, contactList.isItemChecked(position));
                ((CheckBox) row.findViewById(R.id.checkbox)).setChecked(contactList.isItemChecked(position));
            }
        });
        ((EditText) pickerView.findViewById(R.id.text_filter)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Positions change with the filter, so checks are dropped
                contactList.clearChoices();
                // Filters only this dialog's own adapter, after the stale checks are cleared.
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        new AlertDialog.Builder(this)
                .setTitle("Phone contacts")
                .setView(pickerView)
                .setNegativeButton(R.string.action_cancel, null)
                .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ArrayList<String> numbers = new ArrayList<>();
                        // Only entries still true are taken, since rows unchecked again stay in
                        // the array as false.
                        SparseBooleanArray checked = contactList.getCheckedItemPositions();
                        for (int i = 0; i < checked.size(); i++)
                            if (checked.valueAt(i))
                                numbers.add((String) adapter.getItem(checked.keyAt(i)));
                        // Picked numbers are appended: "0801" plus picks "0802" and "0803" gives
                        // "0801, 0802, 0803", and an empty field gets no leading comma.
                        String recipients = recipientsField.getText().toString().trim();
                        // Pressing OK with nothing checked leaves the field untouched.
                        if (!numbers.isEmpty())
                            recipientsField.setText(recipients + (recipients.isEmpty() ? "" : ", ") + TextUtils.join(", ", numbers));
                    }
                })
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sendsms);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        super.setupViews();

        senderField = findViewById(R.id.text_sender);
        recipientsField = findViewById(R.id.text_recipients);
        messageField = findViewById(R.id.text_message);
        counterText = findViewById(R.id.text_counter);
        scheduleText = findViewById(R.id.text_schedule);

        // The sender starts as the profile's sender name and is not part of the draft.
        senderField.setText(AppUtils.getProfileDetails(this).get(getString(R.string.pref_key_sendername)));
        // The draft holds the schedule time, the message and the recipients, each null until saved
        String[] draft = AppUtils.getDraft(this);
        scheduleText.setText(draft[0]);
        messageField.setText(draft[1]);
        recipientsField.setText(draft[2]);
        // Added after the draft is restored, so restoring does not fire the watcher; the explicit
        // updateCounter below covers the restored text.
        messageField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateCounter();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        updateCounter();
        // Registered before the login check; a signed-out launch finishes right after.
        registerReceivers();
        // Signed out: checkLoginAndRedirect has started the login screen
        if (!AppUtils.checkLoginAndRedirect(this, getIntent()))
            finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, so leaving the screen keeps what was typed and the next onCreate
        // restores it.
        AppUtils.saveDraft(this, scheduleText.getText().toString(), messageField.getText().toString(), recipientsField.getText().toString());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }
}
