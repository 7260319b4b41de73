/*
 * Collects details of a bank payment in a form, checks them, and sends them to SmsService with the
 * ADDPAYMENT action. The result comes back as a local ADD_PAYMENT broadcast. That broadcast makes
 * the send button clickable again and then either clears the form or shows the returned status
 * text. dateView and paymentDateLabel are static so the nested DatePickerFragment can read and
 * write the date field. onCreate must set them before the picker or the receiver uses them. The
 * receiver registered in onCreate is unregistered in onDestroy.
 */
package com.dornenor.ebulksms;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Calendar;

public class AddpaymentActivity extends NavDrawerActivity {
	private BroadcastReceiver receiver;
	private EditText amountField, depositorField, locationField, tellerNumberField;
	/**
	 * Each onCreate overwrites this, so it refers to the date view of the most recently created
	 * instance of this activity.
	 */
	private static TextView dateView;
	private Spinner bankSpinner;
	private Button sendButton;
	/**
	 * The placeholder text that the date field is reset to after a successful submission.
	 */
	private static String paymentDateLabel;


	/**
	 * Waits 1000 ms, then hides the soft keyboard only if the input method is currently active for
	 * this field.
	 */
	private void hideKeyboardAfterDelay(final EditText editText) {
		editText.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (mgr.isActive(editText)) {
					mgr.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				}
			}
		}, 1000);
	}

	private void registerPaymentReceiver() {
		// register broadcast receiver
		IntentFilter filter = new IntentFilter("com.dornenor.ebulksms.ADD_PAYMENT");

		// The receiver is stored in the field as it is registered, so onDestroy can unregister the
		// same instance.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				// Re-enabled on every broadcast, success or failure, undoing the
				// setClickable(false) in doAddPayment.
				sendButton.setClickable(true);

				String action = intent.getAction();

				if ("com.dornenor.ebulksms.ADD_PAYMENT".equals(action)) {
					String status = intent.getStringExtra("com.dornenor.ebulksms.STATUS");
					String status_text = intent.getStringExtra("com.dornenor.ebulksms.STATUS_TEXT");

					// Only the exact string "SUCCESS" clears the form. A null or any other status
					// shows STATUS_TEXT instead.
					if (status != null && status.equals("SUCCESS")) {
						Toast.makeText(getApplicationContext(), status + ": Your payment details have been submitted.", Toast.LENGTH_SHORT).show();
						// reset view back to defaults.
						amountField.setText("");
						depositorField.setText("");
						locationField.setText("");
						tellerNumberField.setText("");
						dateView.setText(paymentDateLabel);
						// Position 0 is the entry that the bank < 1 check in doAddPayment rejects,
						// so the form goes back to "no bank chosen".
						bankSpinner.setSelection(0);
					} else {
						Toast.makeText(getApplicationContext(), status_text, Toast.LENGTH_SHORT).show();
					}
				}

			}
		}, filter);
	}


	/**
	 * Click handler for the send button. Checks run in this order: bank, date format, date not in
	 * the future, amount, location, depositor. The first check that fails shows an alert and
	 * returns. The teller number is never checked, so it may be empty.
	 */
	public void doAddPayment(View view) {

		// Index 0 is sent as the username and index 1 as the apikey.
		String[] credentials = AppUtils.getCredentials(this);
		// The spinner position is sent, not the bank name.
		int bank = bankSpinner.getSelectedItemPosition();
		double amount;
		// An empty field, or text that is no number such as ".", becomes 0, which the amount < 1
		// check below rejects.
		if (amountField.getText().toString().equals("")) {
			amount = 0;
		} else {
			try {
				amount = Double.parseDouble(amountField.getText().toString());
			} catch (NumberFormatException e) {
				amount = 0;
			}
		}
		String location = locationField.getText().toString().trim();
		String paymentDate = dateView.getText().toString().trim();
		String depositor = depositorField.getText().toString().trim();
		String tellerno = tellerNumberField.getText().toString().trim();

		// Position 0 counts as no selection, so the dropdown is opened for the user.
		if (bank < 1) {
			bankSpinner.performClick();
			AppUtils.showAlertDialog(this, "Error", "Please select which one of our bank accounts you paid into.");
			return;
		}
		if (!AppUtils.isValidDate(paymentDate)) {
			AppUtils.showAlertDialog(this, "Error", "Please select the date you paid.");
			dateView.requestFocusFromTouch();
			return;
		}
		if (AppUtils.isDateInFuture(paymentDate)) {
			AppUtils.showAlertDialog(this, "Error", "Your date of payment cannot be in the future.");
			dateView.requestFocusFromTouch();
			return;
		}
		// This also rejects fractions below one, such as 0.5.
		if (amount < 1) {
			amountField.requestFocus();
			AppUtils.showAlertDialog(this, "Error", "Please enter the amount you paid.");
			return;
		}
		if (location == null || location.equals("")) {
			locationField.requestFocus();
			AppUtils.showAlertDialog(this, "Error", "Please enter the branch, or ATM location. For transfers type \"Online transfer\".");
			return;
		}
		if (depositor == null || depositor.equals("")) {
			depositorField.requestFocus();
			AppUtils.showAlertDialog(this, "Error", "Please enter the depositor name if you paid at the bank.\n If you made a transfer enter the remark / description you typed.");
			return;
		}

		hideKeyboardAfterDelay(amountField);
		hideKeyboardAfterDelay(locationField);
		hideKeyboardAfterDelay(depositorField);
		hideKeyboardAfterDelay(tellerNumberField);
		// Blocks repeat submissions until the result broadcast arrives.
		sendButton.setClickable(false);

		Toast.makeText(getApplicationContext(), "Sending payment details...", Toast.LENGTH_SHORT).show();

		Intent intent = new Intent(getApplicationContext(), SmsService.class);
		intent.setAction("com.dornenor.ebulksms.action.ADDPAYMENT");
		intent.putExtra("username", credentials[0]);
		intent.putExtra("apikey", credentials[1]);
		// Values are sent as strings through concatenation. For example, an amount of 2500 becomes
		// "2500.0" and bank position 3 becomes "3".
		intent.putExtra("com.dornenor.ebulksms.action.amountpaid", "" + amount);
		intent.putExtra("com.dornenor.ebulksms.action.bankname", "" + bank);
		intent.putExtra("com.dornenor.ebulksms.action.location", location);
		intent.putExtra("com.dornenor.ebulksms.action.date", paymentDate);
		intent.putExtra("com.dornenor.ebulksms.action.depositor", depositor);
		intent.putExtra("com.dornenor.ebulksms.action.tellernumber", tellerno);

		getApplicationContext().startService(intent);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addpayment);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		try {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(true);
		} catch (NullPointerException e) {
			Toast.makeText(getApplicationContext(), "Unable to setup action bar.", Toast.LENGTH_SHORT).show();
		}

		super.setupViews();

		// Must be set before any broadcast arrives, because the success branch resets dateView to
		// it.
		paymentDateLabel = getString(R.string.label_payment_date);

		amountField = findViewById(R.id.text_payment_amount);
		locationField = findViewById(R.id.text_payment_location);
		dateView = findViewById(R.id.text_payment_date);
		depositorField = findViewById(R.id.text_payment_depositor);
		tellerNumberField = findViewById(R.id.text_payment_tellerno);
		sendButton = findViewById(R.id.action_sendpayment);

		bankSpinner = findViewById(R.id.text_payment_bank);
		// Create an ArrayAdapter using the string array and a default spinner layout
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
				R.array.banks_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		bankSpinner.setAdapter(adapter);

		registerPaymentReceiver();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_sharecredit, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void showDatePickerDialog(View v) {
		DialogFragment newFragment = new DatePickerFragment();
		newFragment.show(getFragmentManager(), "datePicker");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the same receiver instance that registerPaymentReceiver registered.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
	}

	/**
	 * Being static, this class has no reference to the activity, so it goes through the static
	 * dateView.
	 */
	public static class DatePickerFragment extends DialogFragment
			implements DatePickerDialog.OnDateSetListener {

		private String selectedDate;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			int year;
			int month;
			int day;

			// pre-populate date selector from the payment date field, if it holds a date
			LayoutInflater inflater = getActivity().getLayoutInflater();
			final View dialoglayout = inflater.inflate(R.layout.dialog_datetime, null);
			TextView dateText = dialoglayout.findViewById(R.id.schedule_date);
			dateText.setText(dateView.getText());
			String scheduleTimeText = dateText.getText().toString();
			// A yyyy-mm-dd value splits into three parts. Any text without exactly three
			// hyphen-separated parts, such as the placeholder label, falls back to today's date.
			String[] dateSplit = scheduleTimeText.split("-");
			if (dateSplit.length != 3) {
				// Use the current date as the default date in the picker
				final Calendar c = Calendar.getInstance();
				year = c.get(Calendar.YEAR);
				month = c.get(Calendar.MONTH);
				day = c.get(Calendar.DAY_OF_MONTH);
			} else {
				year = Integer.parseInt(dateSplit[0]);
				// The picker uses 0-based months, like Calendar.MONTH, so a stored "07" becomes 6.
				month = Integer.parseInt(dateSplit[1]) - 1;
				day = Integer.parseInt(dateSplit[2]);
			}

			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// format date to yyyy-mm-dd pattern.
			selectedDate = String.format(year + "-%02d-%02d", month + 1, day);
			dateView.setText(selectedDate);
		}
	}
}
