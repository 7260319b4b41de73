/*
 * Drives the compose screen end to end against the local SmsWebService that StandInTest starts. It
 * covers the counter text, sending now, scheduling, drafts, contact picking and refusals. Most
 * checks then read back what the service stored, either through another screen's list after
 * runServices or by calling its messages endpoint directly. Requests answer on other threads, so
 * results are awaited with waitFor on the latest toast, not checked straight after a click.
 */
package com.dornenor.ebulksms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SendSmsTest extends StandInTest {
    private ActivityController<SendsmsActivity> controller;
    private SendsmsActivity screen;

    @Before
    public void openCompose() {
        signIn();
        controller = Robolectric.buildActivity(SendsmsActivity.class).setup();
        screen = controller.get();
    }

    private void type(String recipients, String message) {
        ((EditText) screen.findViewById(R.id.text_recipients)).setText(recipients);
        ((EditText) screen.findViewById(R.id.text_message)).setText(message);
    }

    private String field(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The service maps sent, scheduled and draft to message types 1, 2 and 3 and lists only
     * messages of the asked type.
     */
    private JSONArray listAtStandIn(String type) throws Exception {
        return new JSONObject(call("messages?" + auth() + "&type=" + type, null)).getJSONObject("response").getJSONArray("data");
    }

    /** Opens the schedule dialog, picks the day that is daysFromNow away, and confirms it. */
    private void schedule(int daysFromNow) {
        screen.findViewById(R.id.action_schedule).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) screen.getFragmentManager().findFragmentByTag("schedule")).getDialog();
        dialog.findViewById(R.id.schedule_date).performClick();
        idle();
        // onDateSet is called on the fragment with no picker view. Calendar months start at 0, the
        // base the date callback also uses, so the values pass through unchanged.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysFromNow);
        ((DateTimeDialogFragment.DatePickerFragment) screen.getFragmentManager().findFragmentByTag("datePicker"))
                .onDateSet(null, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void sendNowToLocalNumbers() throws Exception {
        type("08031234567, 07061234567", "Hello from the app");
        // Eighteen characters fit in one part, which holds up to 160.
        assertEquals("18 characters, 1 SMS", field(R.id.text_counter));
        screen.findViewById(R.id.action_send).performClick();
        waitFor(() -> "Message sent to 2 numbers.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", field(R.id.text_message));

        // The fresh list screen loads through a service request, which runServices carries out
        // before row 0 is read. The service puts each new message first.
        SentsmsActivity sent = Robolectric.buildActivity(SentsmsActivity.class).setup().get();
        runServices();
        JSONObject message = (JSONObject) ((ListView) sent.findViewById(R.id.message_list)).getAdapter().getItem(0);
        assertEquals("Hello from the app", message.getString("messagetext"));
        // Volume is parts times recipients: 1 × 2.
        assertEquals("2", message.getString("volume"));
        String reports = call("messages/dlr?" + auth() + "&id=" + message.getString("id"), null);
        // The service keeps only numbers in 234 form, so the report listing both this way shows
        // the app replaced the leading 0 before sending.
        assertTrue(reports.contains("\"2348031234567\"") && reports.contains("\"2347061234567\""));
    }

    @Test
    public void extensionCharactersArePaidAsTheCounterShows() throws Exception {
        // 155 letters count 1 each, and the three euro signs must count 2 each to reach the 161
        // shown.
        type("08031234567, 07061234567", String.join("", Collections.nCopies(155, "a")) + "€€€");
        // Past 160, parts hold 153 each: (161 + 152) / 153 = 2 parts.
        assertEquals("161 characters, 2 SMS", field(R.id.text_counter));
        screen.findViewById(R.id.action_send).performClick();
        waitFor(() -> "Message sent to 2 numbers.".equals(ShadowToast.getTextOfLatestToast()));
        // Two parts to two recipients make a volume of 4, taking the balance from 100.00 to 96.00.
        assertEquals("4", listAtStandIn("sent").getJSONObject(0).getString("volume"));
        assertEquals("SUCCESS|96.00", call("balance?" + auth(), null));
    }

    @Test
    public void scheduleForAPickedTime() throws Exception {
        type("08031234567", "See you tomorrow");
        // The past day is refused with an alert. Nothing is stored, as the single scheduled
        // message found later shows.
        schedule(-1);
        assertEquals("Please pick a time in the future.", alertText());
        schedule(1);
        waitFor(() -> "Message sent to 1 numbers.".equals(ShadowToast.getTextOfLatestToast()));
        JSONArray scheduled = listAtStandIn("scheduled");
        assertEquals(1, scheduled.length());
        assertEquals("See you tomorrow", scheduled.getJSONObject(0).getString("messagetext"));
        // A future dispatch time makes the service store the message as type 2, so the sent list
        // stays empty.
        assertEquals(0, listAtStandIn("sent").length());
    }

    @Test
    public void scheduleDialogKeepsItsValuesWhenRotated() throws Exception {
        type("08031234567", "Turned around");
        screen.findViewById(R.id.action_schedule).performClick();
        idle();
        // Date and time are typed into the dialog's fields as the text before and after the first
        // space. The later check joins them back with one space.
        String tomorrow = AppUtils.addDurationToNow("1 day");
        Dialog before = ((DialogFragment) screen.getFragmentManager().findFragmentByTag("schedule")).getDialog();
        ((TextView) before.findViewById(R.id.schedule_date)).setText(tomorrow.split(" ")[0]);
        ((TextView) before.findViewById(R.id.schedule_time)).setText(tomorrow.split(" ")[1]);
        // recreate() rebuilds the activity with its saved state, as a rotation does. The dialog
        // fragment must come back holding the typed values.
        screen = controller.recreate().get();
        idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) screen.getFragmentManager().findFragmentByTag("schedule")).getDialog();
        assertEquals("Schedule message", shadowOf(dialog).getTitle().toString());
        assertEquals(tomorrow, ((TextView) dialog.findViewById(R.id.schedule_date)).getText() + " "
                + ((TextView) dialog.findViewById(R.id.schedule_time)).getText());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Message sent to 1 numbers.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Turned around", listAtStandIn("scheduled").getJSONObject(0).getString("messagetext"));
    }

    @Test
    public void saveDraftAndKeepTypedFields() throws Exception {
        type("08031234567", "Draft text");
        screen.findViewById(R.id.action_save_draft).performClick();
        waitFor(() -> "Your message has been saved as a draft.".equals(ShadowToast.getTextOfLatestToast()));
        DraftsActivity drafts = Robolectric.buildActivity(DraftsActivity.class).setup().get();
        runServices();
        // Drafts are stored as type 3, and the service takes no balance for them.
        assertEquals("Draft text", ((JSONObject) ((ListView) drafts.findViewById(R.id.message_list)).getAdapter().getItem(0)).getString("messagetext"));

        type("07061234567", "Not finished");
        // The screen is destroyed, not recreated, so no saved state reaches the new one. The typed
        // fields must come back from storage outside the activity.
        controller.pause().stop().destroy();
        screen = Robolectric.buildActivity(SendsmsActivity.class).setup().get();
        assertEquals("07061234567", field(R.id.text_recipients));
        assertEquals("Not finished", field(R.id.text_message));
        assertEquals("ADAOBI", field(R.id.text_sender));
    }

    @Test
    public void pickNumbersFromPhoneContacts() throws Exception {
        AppUtils.saveContacts(app, new ArrayList<>(Arrays.asList("Ada Obi", "Bola Ade", "Chidi Eze")),
                new ArrayList<>(Arrays.asList("2348031111111", "2347061111111", "2349091111111")));
        type("08030000000", "");
        screen.findViewById(R.id.action_pick_contacts).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = picker.findViewById(R.id.contact_list);
        assertEquals(3, list.getAdapter().getCount());
        EditText filter = picker.findViewById(R.id.text_filter);
        // Only one of the three names contains these letters when case is ignored, so the filter
        // must ignore case.
        filter.setText("ade");
        waitFor(() -> list.getAdapter().getCount() == 1);
        filter.setText("");
        waitFor(() -> list.getAdapter().getCount() == 3);
        for (int position : new int[]{0, 2})
            list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Picked numbers are added after the number already typed, in list order, joined by a
        // comma and a space.
        assertEquals("08030000000, 2348031111111, 2349091111111", field(R.id.text_recipients));
    }

    @Test
    public void refusals() throws Exception {
        type("12345", "Hello");
        screen.findViewById(R.id.action_send).performClick();
        assertEquals("No valid numbers", alertText());
        type("08031234567", " ");
        screen.findViewById(R.id.action_send).performClick();
        assertEquals("Please type your message.", alertText());
        type("08031234567", String.join("", Collections.nCopies(919, "a")));
        assertEquals("919 characters: too long", field(R.id.text_counter));
        screen.findViewById(R.id.action_send).performClick();
        assertTrue(alertText().startsWith("Your message is too long."));
        // None of the three refusals above showed a toast: each was an alert from the screen
        // itself.
        assertNull(ShadowToast.getLatestToast());

        // A number the service cannot reach: its MISSING_NUMBERS comes back as JsonPostTask's text
        type("12345678901", "Hello");
        screen.findViewById(R.id.action_send).performClick();
        waitFor(() -> "No valid numbers".equals(ShadowToast.getTextOfLatestToast()));
        // When no recipient is left, the service returns before storing anything, so the sent list
        // stays empty.
        assertEquals(0, listAtStandIn("sent").length());
    }
}
