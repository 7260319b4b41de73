/*
 * Drives the contact screens under Robolectric against the web service run by the base class. It
 * covers group listing, filtering, creation and opening, contacts inside one group, uploading the
 * phone's contacts to a group, and bulk number groups. Each test signs in first, seeds data
 * through the base class's call helper where needed, builds the activity and calls runServices
 * before asserting on what the lists show. Phone contacts come from PhoneContacts, which is
 * registered under the system contacts authority.
 */
package com.dornenor.ebulksms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ContactsTest extends StandInTest {

    /** The phone's contacts: two with numbers, one without. */
    public static class PhoneContacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The cursor follows the caller's projection. For the contact list the values are
            // taken as has-number flag, id and name. Any other query is the number lookup for the
            // contact id passed as the first selection argument.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                cursor.addRow(new Object[]{"1", "1", "Ada Obi"});
                cursor.addRow(new Object[]{"1", "2", "Bola Ade"});
                // This contact's has-number flag is "0", so the sync screen lists only the first
                // two.
                cursor.addRow(new Object[]{"0", "3", "No Number"});
            } else {
                // Contact 1 gets a local number with spaces and contact 2 an international one.
                // The sync screen shows the first as 08031111111 and uploads the second as
                // 2347061111111.
                cursor.addRow(new Object[]{args[0].equals("1") ? "0803 111 1111" : "+234 706 111 1111"});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * The screens under test only read contacts, so writes return null or 0 and change
         * nothing.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Creates a group directly at the service and returns response.data.id. Title and description
     * go into the query unencoded, so callers write spaces as %20.
     */
    private String createGroupAtStandIn(String title, String description) throws Exception {
        return new JSONObject(call("contactgroups/create?" + auth() + "&title=" + title + "&description=" + description, null))
                .getJSONObject("response").getJSONObject("data").getString("id");
    }

    /**
     * Returns the response.data array of contacts the service holds for the given group id.
     */
    private JSONArray contactsAtStandIn(String groupId) throws Exception {
        return new JSONObject(call("contacts?" + auth() + "&id=" + groupId, null)).getJSONObject("response").getJSONArray("data");
    }

    @Test
    public void contactGroupsListFilterCreateAndOpen() throws Exception {
        signIn();
        createGroupAtStandIn("Family", "Relatives%20at%20home");
        createGroupAtStandIn("Church", "Sunday%20choir");
        ContactgroupsActivity screen = Robolectric.buildActivity(ContactgroupsActivity.class).setup().get();
        runServices();
        ListView list = screen.findViewById(R.id.contactgroup_list);
        assertEquals(2, list.getAdapter().getCount());
        ((EditText) screen.findViewById(R.id.text_filter)).setText("choir");
        // The filter also matches descriptions: "choir" appears only in Church's description, so
        // one row remains.
        waitFor(() -> list.getAdapter().getCount() == 1);
        Intent open = tap(list, 0);
        assertEquals(ViewcontactsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Church", open.getStringExtra("com.dornenor.ebulksms.TITLE"));
        // The POSITION extra is 7, not the tapped row index 0.
        assertEquals(7, open.getIntExtra("com.dornenor.ebulksms.POSITION", -1));

        shadowOf(screen).clickMenuItem(R.id.action_add);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With the title empty, the positive button only shows a toast and starts no service, and
        // the same dialog is reused for the next try.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Please type the group name and description first.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
        ((EditText) dialog.findViewById(R.id.text_title)).setText("Youth");
        // Only the title is filled in, yet creation goes ahead without a description and opens the
        // new group with a contact count of "0".
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runServices();
        Intent created = shadowOf(app).getNextStartedActivity();
        assertEquals("Youth", created.getStringExtra("com.dornenor.ebulksms.TITLE"));
        assertEquals("0", created.getStringExtra("com.dornenor.ebulksms.CONTACT_COUNT"));
        // The dialog closes only once creation has succeeded.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void reopenedContactGroupsCreatesAGroupOnce() throws Exception {
        signIn();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        ActivityController<ContactgroupsActivity> closed = Robolectric.buildActivity(ContactgroupsActivity.class,
                drawerRow(profile, 7)).setup();
        runServices();
        closed.get().onBackPressed();
        closed.pause().stop().destroy();
        ContactgroupsActivity screen = Robolectric.buildActivity(ContactgroupsActivity.class, drawerRow(profile, 7)).setup().get();
        runServices();
        shadowOf(screen).clickMenuItem(R.id.action_add);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.text_title)).setText("Youth");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runServices();
        ViewcontactsActivity group = Robolectric.buildActivity(ViewcontactsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("Youth", ((TextView) group.findViewById(R.id.group_title)).getText().toString());
        // A second started activity here would mean the destroyed first screen also acted on the
        // creation reply.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void groupContactsAddRefuseAndDelete() throws Exception {
        signIn();
        String group = createGroupAtStandIn("Family", "Relatives");
        call("contacts/add?" + auth() + "&group=" + group + "&firstname=Ada&mobilenumber=2348031111111", null);
        ContactgroupsActivity groups = Robolectric.buildActivity(ContactgroupsActivity.class).setup().get();
        runServices();
        ViewcontactsActivity screen = Robolectric.buildActivity(ViewcontactsActivity.class,
                tap(groups.findViewById(R.id.contactgroup_list), 0)).setup().get();
        runServices();
        assertEquals("Family", ((TextView) screen.findViewById(R.id.group_title)).getText().toString());
        ListView list = screen.findViewById(R.id.contact_list);
        assertEquals(1, list.getAdapter().getCount());

        // Each entry trips one check in turn: empty first name, too-short number, and a 17-digit
        // number. That number passes the screen's check but comes back from the service as an
        // "Invalid phone number" toast. The last entry is valid.
        String[][] entries = {{"", "07061111111"}, {"Bola", "0706"}, {"Bola", "12345678901234567"}, {"Bola", "07061111111"}};
        for (String[] entry : entries) {
            screen.findViewById(R.id.action_add_contact).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) dialog.findViewById(R.id.text_firstname)).setText(entry[0]);
            ((EditText) dialog.findViewById(R.id.text_mobile)).setText(entry[1]);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            // The identity comparison picks each entry's expected outcome. The valid last entry
            // falls through and is checked after the loop.
            if (entry == entries[0])
                assertEquals("Please enter the contact's first name.", alertText());
            else if (entry == entries[1])
                assertEquals("Please enter a valid mobile number.", alertText());
            else if (entry == entries[2])
                waitFor(() -> "Invalid phone number".equals(ShadowToast.getTextOfLatestToast()));
        }
        waitFor(() -> "Contact added.".equals(ShadowToast.getTextOfLatestToast()));
        runServices();
        // After the add, the list and the count label refresh to two, and the service holds both
        // contacts.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("2 contacts", ((TextView) screen.findViewById(R.id.group_count)).getText().toString());
        assertEquals(2, contactsAtStandIn(group).length());

        // Deleting the group finishes this screen, and the group list built earlier is refreshed
        // to empty.
        screen.findViewById(R.id.action_delete_group).performClick();
        runServices();
        assertTrue(screen.isFinishing());
        assertEquals(0, ((ListView) groups.findViewById(R.id.contactgroup_list)).getAdapter().getCount());
    }

    @Test
    public void uploadPhoneContactsToAGroup() throws Exception {
        signIn();
        String group = createGroupAtStandIn("Family", "Relatives");
        // The provider registration and the granted permission let the sync screen read the three
        // fake rows without a permission prompt.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        SynccontactsActivity screen = Robolectric.buildActivity(SynccontactsActivity.class).setup().get();
        runServices();
        ListView list = screen.findViewById(R.id.contact_list);
        // Only the two contacts with numbers are listed, in provider order, with spaces stripped.
        waitFor(() -> list.getAdapter().getCount() == 2 && list.getAdapter().getItem(0).equals("08031111111"));
        // Reading the phone's contacts records a sync time, so the label starts with today's date.
        assertTrue(((TextView) screen.findViewById(R.id.text_last_sync)).getText().toString()
                .startsWith("Last sync: " + new SimpleDateFormat("yyyy-MM-dd").format(new Date())));

        // The master checkbox selects every listed number. The first item of the upload chooser is
        // the one group created above.
        screen.findViewById(R.id.mastercheckbox).performClick();
        screen.findViewById(R.id.action_upload).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> "2 contacts uploaded.".equals(ShadowToast.getTextOfLatestToast()));
        JSONArray contacts = contactsAtStandIn(group);
        assertEquals(2, contacts.length());
        // The display name is stored whole as the first name, and the number in 234 form.
        assertEquals("Bola Ade", contacts.getJSONObject(1).getString("firstname"));
        assertEquals("2347061111111", contacts.getJSONObject(1).getString("mobilenumber"));
    }

    @Test
    public void bulkNumbersToCompose() throws Exception {
        signIn();
        BulknumbersActivity screen = Robolectric.buildActivity(BulknumbersActivity.class).setup().get();
        runServices();
        ListView list = screen.findViewById(R.id.numbergroup_list);
        // Two number groups are listed although this test seeds none.
        assertEquals(2, list.getAdapter().getCount());
        EditText filter = screen.findViewById(R.id.text_filter);
        filter.setText("par");
        waitFor(() -> list.getAdapter().getCount() == 1);
        filter.setText("");
        waitFor(() -> list.getAdapter().getCount() == 2);
        // Selecting row 1 and sending opens the compose screen with that group's number already in
        // the recipients field.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        screen.findViewById(R.id.action_send_selected).performClick();
        Intent compose = shadowOf(app).getNextStartedActivity();
        assertEquals(SendsmsActivity.class.getName(), compose.getComponent().getClassName());
        SendsmsActivity send = Robolectric.buildActivity(SendsmsActivity.class, compose).setup().get();
        assertEquals("2347061111111", ((TextView) send.findViewById(R.id.text_recipients)).getText().toString());
    }
}
