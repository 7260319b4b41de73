/*
 * Checks the navigation drawer on AboutActivity: its header, the screen each row opens, back-press
 * handling, the share row, logging out and the page title. Each test starts from account details
 * saved straight through AppUtils, with no sign-in request. It then builds the screen through its
 * full setup. Row taps go through the list's item-click path, and the started intent is read back
 * from the application's shadow.
 */
package com.dornenor.ebulksms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NavDrawerTest {
    private Application app;
    private AboutActivity screen;
    private ListView drawerList;

    @Before
    public void openScreen() {
        app = RuntimeEnvironment.getApplication();
        AppUtils.saveAccountDetails(app, "ada@quicktext.example", "key", "5.00", "Ada", "Obi", "ADAOBI", "", "0");
        // setup() runs create, start and resume, so the drawer list and its header are filled
        // before any test reads them.
        screen = Robolectric.buildActivity(AboutActivity.class).setup().get();
        drawerList = screen.findViewById(R.id.left_drawer);
    }

    /**
     * Taps a row with no row view and returns the next intent the application started, or null if
     * none. Each call consumes that intent, so taps and checks must alternate.
     */
    private Intent tapRow(int position) {
        drawerList.performItemClick(null, position, position);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void headerShowsTheStoredNamesAndUsername() {
        assertEquals("Ada Obi", ((TextView) screen.findViewById(R.id.drawer_header_fullname)).getText().toString());
        assertEquals("ada@quicktext.example", ((TextView) screen.findViewById(R.id.drawer_header_email)).getText().toString());
        // Fourteen rows: positions 0 to 12 are the thirteen entries checked below, and position 13
        // is log out.
        assertEquals(14, drawerList.getAdapter().getCount());
    }

    @Test
    public void eachRowStartsItsScreenWithItsPosition() {
        Class<?>[] screens = {ProfileActivity.class, SendsmsActivity.class, PayonlineActivity.class, SynccontactsActivity.class,
                SentsmsActivity.class, ScheduledsmsActivity.class, DraftsActivity.class, ContactgroupsActivity.class,
                BulknumbersActivity.class, null, VerifymobileActivity.class, WebviewChatActivity.class, AboutActivity.class};
        for (int row = 0; row < screens.length; row++) {
            // Row 9 opens a chooser rather than a named screen, so shareRowOpensTheChooser checks
            // it.
            if (screens[row] == null)
                continue;
            Intent intent = tapRow(row);
            assertEquals(screens[row].getName(), intent.getComponent().getClassName());
            assertEquals(row, intent.getIntExtra("com.dornenor.ebulksms.POSITION", -1));
        }
    }

    @Test
    public void backWithTheDrawerOpenClosesIt() {
        DrawerLayout drawer = screen.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        screen.onBackPressed();
        // The closing slide advances on drawing frames, which the host draws
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        // The back press went to closing the drawer, so the screen must not be finishing.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void shareRowOpensTheChooser() {
        Intent chooser = tapRow(9);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("QuickText"));
    }

    @Test
    public void logOutClearsTheAccountAndStartsLoginInANewTask() {
        Intent login = tapRow(13);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The whole flag set is compared, so any extra flag on the login intent fails.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        assertTrue(screen.isFinishing());
        assertEquals("", AppUtils.getCredentials(app)[0]);
        assertTrue(AppUtils.getProfileDetails(app).get(app.getString(R.string.pref_key_firstname)).isEmpty());
    }

    @Test
    public void aboutTitleCarriesTheVersion() {
        assertEquals("About QuickText v3.8", ((TextView) screen.findViewById(R.id.page_title)).getText().toString());
    }
}
