/*
 * Exercises the credit screens under Robolectric: the price list and its link to the payment form,
 * the payment form's checks and submission, free credit by mobile verification, and the chat
 * screen's address. Most tests sign in, press the screen's buttons and read the resulting alerts
 * and toasts. They then confirm through the base class's call helper what the service recorded.
 */
package com.dornenor.ebulksms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class CreditTest extends StandInTest {

    /** Picks the day that is daysFromNow away in the payment date picker. */
    private void pickDate(AddpaymentActivity screen, int daysFromNow) {
        screen.findViewById(R.id.text_payment_date).performClick();
        idle();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysFromNow);
        ((AddpaymentActivity.DatePickerFragment) screen.getFragmentManager().findFragmentByTag("datePicker"))
                .onDateSet(null, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void buyCreditShowsPricesAndOpensThePaymentRecord() {
        signIn();
        PayonlineActivity screen = Robolectric.buildActivity(PayonlineActivity.class).setup().get();
        runServices();
        // Both bands show a dollar sign here, so the symbol comes from the service's price data
        // rather than from the screen.
        assertEquals("1 to 9999 units:  $2.00 per unit\n10000 to 99999 units:  $1.80 per unit\n",
                ((TextView) screen.findViewById(R.id.price_list)).getText().toString());
        screen.findViewById(R.id.action_addpayment).performClick();
        assertEquals(AddpaymentActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void paymentRecordIsCheckedInOrderThenSent() throws Exception {
        signIn();
        AddpaymentActivity screen = Robolectric.buildActivity(AddpaymentActivity.class).setup().get();
        Spinner bank = screen.findViewById(R.id.text_payment_bank);
        EditText amount = screen.findViewById(R.id.text_payment_amount);
        TextView date = screen.findViewById(R.id.text_payment_date);

        // The checks run in a fixed order with one alert per press: bank, date, future date,
        // amount, branch, depositor. Each step fills in only the field just reported.
        screen.findViewById(R.id.action_sendpayment).performClick();
        assertEquals("Please select which one of our bank accounts you paid into.", alertText());
        // Position 0 counts as no choice, so position 2 is the account later reported as "bank
        // account 2".
        bank.setSelection(2);
        screen.findViewById(R.id.action_sendpayment).performClick();
        assertEquals("Please select the date you paid.", alertText());
        pickDate(screen, 2);
        screen.findViewById(R.id.action_sendpayment).performClick();
        assertEquals("Your date of payment cannot be in the future.", alertText());
        pickDate(screen, -1);
        // Both "0.5" and a lone "." are refused with the same amount alert.
        amount.setText("0.5");
        screen.findViewById(R.id.action_sendpayment).performClick();
        assertEquals("Please enter the amount you paid.", alertText());
        amount.setText(".");
        screen.findViewById(R.id.action_sendpayment).performClick();
        assertEquals("Please enter the amount you paid.", alertText());
        amount.setText("5000");
        screen.findViewById(R.id.action_sendpayment).performClick();
        assertTrue(alertText().startsWith("Please enter the branch"));
        ((EditText) screen.findViewById(R.id.text_payment_location)).setText("Ikeja");
        screen.findViewById(R.id.action_sendpayment).performClick();
        assertTrue(alertText().startsWith("Please enter the depositor name"));
        // None of the refused presses started a service.
        assertNull(shadowOf(app).getNextStartedService());

        ((EditText) screen.findViewById(R.id.text_payment_depositor)).setText("Ada Obi");
        ((EditText) screen.findViewById(R.id.text_payment_tellerno)).setText("12345");
        // The date label holds the picked day as text, and it is read before a successful send
        // clears the form.
        String paidOn = date.getText().toString();
        screen.findViewById(R.id.action_sendpayment).performClick();
        runServices();
        assertEquals("SUCCESS: Your payment details have been submitted.", ShadowToast.getTextOfLatestToast());
        // After success the form resets: amount empty, date label back to its placeholder string,
        // bank back to position 0.
        assertEquals("", amount.getText().toString());
        assertEquals(screen.getString(R.string.label_payment_date), date.getText().toString());
        assertEquals(0, bank.getSelectedItemPosition());
        // The service turns the payment into a notification with the amount to two decimals and
        // the branch, depositor and teller number.
        assertTrue(call("notifications?" + auth(), null).contains(
                "5000.00 into bank account 2 on " + paidOn + " (Ikeja, depositor Ada Obi, teller 12345)"));
    }

    @Test
    public void freeCreditByMobileVerification() throws Exception {
        signIn();
        VerifymobileActivity screen = Robolectric.buildActivity(VerifymobileActivity.class).setup().get();
        EditText mobile = screen.findViewById(R.id.text_mobile);
        EditText code = screen.findViewById(R.id.text_code);
        mobile.setText("0803");
        // A four-digit number is refused with an alert and no toast appears.
        screen.findViewById(R.id.action_request_code).performClick();
        assertEquals("Please enter your mobile number.", alertText());
        assertNull(ShadowToast.getLatestToast());

        mobile.setText("08031234567");
        screen.findViewById(R.id.action_request_code).performClick();
        waitFor(() -> "A verification code has been sent to 08031234567".equals(ShadowToast.getTextOfLatestToast()));
        // The code is read from the text the service writes to standInOutput, where the message to
        // the number is printed.
        Matcher sent = Pattern.compile("code is (\\d+)").matcher(standInOutput.toString());
        assertTrue(sent.find());

        // A wrong code gives the generic error toast and leaves the balance and the saved mobile
        // number unchanged.
        code.setText("0000");
        screen.findViewById(R.id.action_verify).performClick();
        waitFor(() -> "Unhandled error. Try again later".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("100.00", AppUtils.getBalance(app));
        assertEquals("", AppUtils.getProfileDetails(app).get(app.getString(R.string.pref_key_mobile_number)));

        code.setText(sent.group(1));
        screen.findViewById(R.id.action_verify).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Your mobile number is verified"));
        // The profile opened from drawer row 0 shows the verified number and a balance raised from
        // 100.00 to 110.00 units.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, drawerRow(screen, 0)).setup().get();
        assertEquals("Mobile: 08031234567", ((TextView) profile.findViewById(R.id.profile_mobile)).getText().toString());
        assertEquals("Mobile verified", ((TextView) profile.findViewById(R.id.profile_verified)).getText().toString());
        assertEquals("Balance: 110.00 units", ((TextView) profile.findViewById(R.id.profile_balance)).getText().toString());
    }

    @Test
    public void chatLoadsTheSettingsAddress() {
        WebviewChatActivity screen = Robolectric.buildActivity(WebviewChatActivity.class).setup().get();
        // The chat screen needs no sign-in; it loads baseUrl with "chat" appended.
        assertEquals(baseUrl + "chat", shadowOf((WebView) screen.findViewById(R.id.chat_webview)).getLastLoadedUrl());
    }
}
