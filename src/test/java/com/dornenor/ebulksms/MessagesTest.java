/*
 * Covers the message screens under Robolectric: the sent, scheduled and draft lists with
 * filtering, multi-select and deletion, per-recipient delivery reports, and a detail screen reused
 * through a new intent. It also covers payment notifications and error replies. Messages are
 * created at the service with sendAtStandIn before each screen is built. List contents are then
 * compared as plain message texts.
 */
package com.dornenor.ebulksms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class MessagesTest extends StandInTest {

    /**
     * Collects each adapter item's messagetext, reading every item as a JSON object. A list
     * without an adapter gives an empty list.
     */
    private static List<String> texts(ListView list) {
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            texts.add(((JSONObject) adapter.getItem(i)).optString("messagetext"));
        return texts;
    }

    @Test
    public void sentMessagesListFilterDeleteAndOpen() throws Exception {
        signIn();
        sendAtStandIn("Hello choir", "", "send", "2348031111111");
        sendAtStandIn("Meeting at noon", "", "send", "2348031111111");
        sendAtStandIn("Hello parents", "", "send", "2347061111111");
        SentsmsActivity screen = Robolectric.buildActivity(SentsmsActivity.class).setup().get();
        runServices();
        ListView list = screen.findViewById(R.id.message_list);
        assertEquals(3, list.getAdapter().getCount());

        ((EditText) screen.findViewById(R.id.text_filter)).setText("hello");
        waitFor(() -> list.getAdapter().getCount() == 2);
        ((EditText) screen.findViewById(R.id.text_filter)).setText("");
        waitFor(() -> list.getAdapter().getCount() == 3);

        // Rows 0 and 2 are the two Hello messages. A long click toggles the row's checkbox, and
        // the same row view is passed in so the check can be read back.
        for (int position : new int[]{0, 2}) {
            View row = list.getAdapter().getView(position, null, list);
            list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
            assertTrue(((CheckBox) row.findViewById(R.id.checkbox)).isChecked());
        }
        shadowOf(screen).clickMenuItem(R.id.action_delete);
        runServices();
        // Only the two checked messages are deleted at the service, leaving the unchecked one.
        assertEquals(List.of("Meeting at noon"), texts(list));

        Intent detail = tap(list, 0);
        assertEquals(ViewsmsActivity.class.getName(), detail.getComponent().getClassName());
        // The detail intent carries the account's sender name along with the message text.
        assertEquals("ADAOBI", detail.getStringExtra("com.dornenor.ebulksms.SENDER_NAME"));
        assertEquals("Meeting at noon", detail.getStringExtra("com.dornenor.ebulksms.MESSAGE_TEXT"));
    }

    @Test
    public void scheduledAndDraftListsHoldTheirType() throws Exception {
        signIn();
        // A send time one day ahead makes the second message scheduled rather than sent.
        String tomorrow = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(System.currentTimeMillis() + 86400000L));
        sendAtStandIn("Sent now", "", "send", "2348031111111");
        sendAtStandIn("Later on", tomorrow, "send", "2348031111111");
        sendAtStandIn("Not yet", "", "draft", "2348031111111");
        ScheduledsmsActivity scheduled = Robolectric.buildActivity(ScheduledsmsActivity.class).setup().get();
        runServices();
        ListView scheduledList = scheduled.findViewById(R.id.message_list);
        // Each list holds only its own kind: the immediate send and the draft stay out of the
        // scheduled list.
        assertEquals(List.of("Later on"), texts(scheduledList));
        View row = scheduledList.getAdapter().getView(0, null, scheduledList);
        scheduledList.getOnItemLongClickListener().onItemLongClick(scheduledList, row, 0, 0);
        assertTrue(((CheckBox) row.findViewById(R.id.checkbox)).isChecked());
        DraftsActivity drafts = Robolectric.buildActivity(DraftsActivity.class).setup().get();
        runServices();
        assertEquals(List.of("Not yet"), texts(drafts.findViewById(R.id.message_list)));

        // The master checkbox selects every draft, so the delete empties the list.
        drafts.findViewById(R.id.mastercheckbox).performClick();
        shadowOf(drafts).clickMenuItem(R.id.action_delete);
        runServices();
        assertEquals(List.of(), texts(drafts.findViewById(R.id.message_list)));
    }

    @Test
    public void sentMessageDetailShowsOneReportPerRecipient() throws Exception {
        signIn();
        sendAtStandIn("Two of you", "", "send", "2348031111111", "2347061111111");
        SentsmsActivity screen = Robolectric.buildActivity(SentsmsActivity.class).setup().get();
        runServices();
        Intent open = tap(screen.findViewById(R.id.message_list), 0);
        ViewsmsActivity detail = Robolectric.buildActivity(ViewsmsActivity.class, open).setup().get();
        runServices();
        assertEquals("Two of you", ((TextView) detail.findViewById(R.id.message_text)).getText().toString());
        // Volume counts recipients: two numbers give "Volume: 2" and two delivery reports.
        assertEquals("Volume: 2", ((TextView) detail.findViewById(R.id.sms_volume)).getText().toString());
        ListView reports = detail.findViewById(R.id.dlr_list);
        assertEquals(2, reports.getAdapter().getCount());
        assertEquals("2347061111111", ((JSONObject) reports.getAdapter().getItem(1)).getString("mobilenumber"));
        ((EditText) detail.findViewById(R.id.text_filter)).setText("706");
        waitFor(() -> reports.getAdapter().getCount() == 1);
    }

    @Test
    public void detailBroughtBackShowsTheNewMessage() throws Exception {
        signIn();
        sendAtStandIn("Just one", "", "send", "2348031111111");
        sendAtStandIn("Two of you", "", "send", "2348031111111", "2347061111111");
        ListView list = Robolectric.buildActivity(SentsmsActivity.class).setup().get().findViewById(R.id.message_list);
        runServices();
        // Row 1 is the older single-recipient message. The same activity is then handed row 0's
        // intent, and every field must switch to the two-recipient message.
        ActivityController<ViewsmsActivity> controller = Robolectric.buildActivity(ViewsmsActivity.class, tap(list, 1)).setup();
        runServices();
        controller.newIntent(tap(list, 0));
        runServices();
        ViewsmsActivity detail = controller.get();
        assertEquals("ADAOBI", ((TextView) detail.findViewById(R.id.sender_name)).getText().toString());
        assertEquals("Two of you", ((TextView) detail.findViewById(R.id.message_text)).getText().toString());
        assertEquals("Volume: 2", ((TextView) detail.findViewById(R.id.sms_volume)).getText().toString());
        assertEquals(2, ((ListView) detail.findViewById(R.id.dlr_list)).getAdapter().getCount());
    }

    @Test
    public void paymentRecordedAtTheServiceShowsAsNotification() throws Exception {
        signIn();
        // Records a payment directly at the service, without the form, so only its arrival as a
        // notification is tested.
        call("payments/add?" + auth() + "&amountpaid=5000&bankname=1&location=Ikeja&date=2026-12-01&depositor=Ada&tellernumber=77", null);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The notifications screen is reached from the About screen's button.
        about.findViewById(R.id.action_notifications).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        NotificationsActivity screen = Robolectric.buildActivity(NotificationsActivity.class, open).setup().get();
        runServices();
        ListView list = screen.findViewById(R.id.notification_list);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(((JSONObject) list.getAdapter().getItem(0)).getString("messagetext").contains("5000.00"));
    }

    @Test
    public void errorRepliesAreShown() {
        signIn();
        // Saves a key the service rejects, so the next list request fails and the service's own
        // error text is toasted.
        AppUtils.saveAccountDetails(app, USER, "stale-key", "0", "Ada", "Obi", "ADAOBI", "", "0");
        Robolectric.buildActivity(SentsmsActivity.class).setup();
        runServices();
        assertEquals("Incorrect username or API key", ShadowToast.getTextOfLatestToast());
        // With the service stopped no reply arrives, and the screen shows its own fallback message
        // instead.
        standIn.stop();
        Robolectric.buildActivity(ScheduledsmsActivity.class).setup();
        runServices();
        assertEquals("Could not fetch scheduled messages at this time.", ShadowToast.getTextOfLatestToast());
    }
}
