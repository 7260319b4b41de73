/*
 * Covers signing in and out, how screens react to the stored account, the address setting, and
 * SmsService's broadcasts when a call fails, all against the local SmsWebService. Sign-in goes
 * through the real login screen. Each request stays in the application's started-service queue
 * until runServices carries it out. The tests then read the next started activity, the shown
 * alerts or toasts, and what AppUtils stored.
 */
package com.dornenor.ebulksms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.EditTextPreference;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.SmsWebService;

public class SignInTest extends StandInTest {

    private LoginActivity typeLogin(String username, String password) {
        return typeLogin(null, username, password).get();
    }

    /** Opens the login screen with the given intent (null: as the launcher does) and signs in. */
    private ActivityController<LoginActivity> typeLogin(Intent intent, String username, String password) {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, intent).setup();
        LoginActivity login = controller.get();
        ((EditText) login.findViewById(R.id.text_username)).setText(username);
        ((EditText) login.findViewById(R.id.text_password)).setText(password);
        // When the fields pass the screen's checks, the click starts SmsService, which waits in
        // the queue until the caller runs runServices.
        login.findViewById(R.id.action_login).performClick();
        return controller;
    }

    /**
     * Signs in on the login screen, logs out from the profile's drawer, and destroys both closed
     * screens as Android does. Returns the intent of the new login screen.
     */
    private Intent signInAndLogOut() {
        ActivityController<LoginActivity> login = typeLogin(null, USER, PASSWORD);
        runServices();
        // The finished login screen is destroyed before the next one is built, so only the later
        // screen is alive when the second login answers.
        login.pause().stop().destroy();
        // The profile screen is built from the very intent the login started.
        ActivityController<ProfileActivity> profile = Robolectric.buildActivity(ProfileActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        Intent next = drawerRow(profile.get(), 13);
        profile.pause().stop().destroy();
        return next;
    }

    @Test
    public void afterLogOutAWrongPasswordShowsOneAlertOnTheNewLoginScreen() {
        LoginActivity login = typeLogin(signInAndLogOut(), USER, "wrong-password").get();
        runServices();
        List<Dialog> alerts = new ArrayList<>();
        // Every shown alert with the failure message is counted, not just the latest, so a second
        // alert from an earlier screen would be caught.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog && "Incorrect username or password".equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage())))
                alerts.add(dialog);
        assertEquals(1, alerts.size());
        // The alert's context wraps the new login screen, so the message appears on the live
        // screen.
        assertSame(login, ((ContextWrapper) alerts.get(0).getContext()).getBaseContext());
    }

    @Test
    public void logOutKeepsTheAddressSettingAndSignsInAgain() {
        typeLogin(signInAndLogOut(), USER, PASSWORD);
        runServices();
        // Logging out clears the account but leaves the address setting pointing at the local
        // service.
        assertEquals(baseUrl, AppUtils.getApiUrl(app));
        assertEquals(ProfileActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(USER, AppUtils.getCredentials(app)[0]);
    }

    @Test
    public void unreachableServiceShowsUrlGetTaskMessageOnly() throws Exception {
        signIn();
        standIn.stop();
        Robolectric.buildActivity(ProfileActivity.class).setup();
        // The profile screen requests the balance by itself, without runServices, and its failure
        // shows one toast.
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        idle();
        assertEquals("Null error in request: null", ShadowToast.getTextOfLatestToast());
        // The failed request leaves the 100.00 stored at sign-in.
        assertEquals("100.00", AppUtils.getBalance(app));

        VerifymobileActivity verify = Robolectric.buildActivity(VerifymobileActivity.class).setup().get();
        ((EditText) verify.findViewById(R.id.text_mobile)).setText("08031234567");
        verify.findViewById(R.id.action_request_code).performClick();
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        idle();
        // After a further idle the count is still two: one toast for the failed code request and
        // nothing more.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void rightPasswordStoresTheAccountAndOpensProfile() {
        LoginActivity login = typeLogin(USER, PASSWORD);
        runServices();
        assertTrue(login.isFinishing());
        assertEquals(ProfileActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(USER, AppUtils.getCredentials(app)[0]);
        assertFalse(AppUtils.getCredentials(app)[1].isEmpty());
        // The second credential is the API key from the login reply, not the typed password.
        assertFalse(PASSWORD.equals(AppUtils.getCredentials(app)[1]));
        assertEquals("Ada", AppUtils.getProfileDetails(app).get(app.getString(R.string.pref_key_firstname)));
        assertEquals("ADAOBI", AppUtils.getProfileDetails(app).get(app.getString(R.string.pref_key_sendername)));
    }

    @Test
    public void wrongPasswordShowsTheServiceMessageAndStoresNothing() {
        typeLogin(USER, "wrong-password");
        runServices();
        assertEquals("Incorrect username or password", alertText());
        assertEquals("", AppUtils.getCredentials(app)[0]);
    }

    @Test
    public void malformedEmailIsRefusedBeforeAnyRequest() {
        typeLogin("not-an-email", PASSWORD);
        // No service was started, so the address is refused on the screen before any request.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("Please enter the email address of your account.", alertText());
        typeLogin(USER, "short");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void signedInStartGoesStraightToProfile() {
        signIn();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(login.isFinishing());
        assertEquals(ProfileActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signedOutScreensMoveToLogin() {
        for (Class<?> screen : new Class<?>[]{ProfileActivity.class, SendsmsActivity.class}) {
            // Nothing is stored here, so each screen must finish and start the login screen.
            // getNextStartedActivity consumes each intent, so the second pass reads the second
            // screen's start.
            NavDrawerActivity activity = (NavDrawerActivity) Robolectric.buildActivity(screen.asSubclass(NavDrawerActivity.class)).setup().get();
            assertTrue(activity.isFinishing());
            assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void profileShowsStoredDetailsAndTheServiceBalance() throws Exception {
        signIn();
        // A lower balance is saved first, so showing 100.00 proves the value came from the
        // service.
        AppUtils.saveBalance(app, "1.00");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        TextView balance = profile.findViewById(R.id.profile_balance);
        assertEquals("Ada Obi", ((TextView) profile.findViewById(R.id.profile_fullname)).getText().toString());
        assertEquals(USER, ((TextView) profile.findViewById(R.id.profile_username)).getText().toString());
        waitFor(() -> balance.getText().toString().contains("100.00"));
        assertEquals("100.00", AppUtils.getBalance(app));
    }

    @Test
    public void addressTypedInSettingsIsWhereTheNextRequestGoes() throws Exception {
        // A second service on a free port knows the account only with another password and other
        // names. A login that succeeds with that password therefore proves where the request went.
        SmsWebService other = new SmsWebService(0, Collections.singletonList(
                "account|" + USER + "|other-pass|Bo|Eze|BOEZE||5.00"), System.out);
        try {
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            EditTextPreference address = (EditTextPreference) settings.findPreference(app.getString(R.string.pref_key_api_url));
            assertEquals(baseUrl, address.getText());
            address.setText("http://127.0.0.1:" + other.port() + "/");
            typeLogin(USER, "other-pass");
            runServices();
            assertEquals("Bo", AppUtils.getProfileDetails(app).get(app.getString(R.string.pref_key_firstname)));
        } finally {
            // Stops the second server even when an assertion fails.
            other.stop();
        }
    }

    @Test
    public void serviceFailurePaths() {
        // A one-element array lets the anonymous receiver hand back the last broadcast it
        // received.
        Intent[] replies = new Intent[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies[0] = intent;
            }
        }, new IntentFilter("com.dornenor.ebulksms.GET_SENT_SMS"));
        Intent request = new Intent(app, SmsService.class).setAction("com.dornenor.ebulksms.action.GETSENTSMS")
                .putExtra("username", USER).putExtra("apikey", "wrong-key");
        app.startService(request);
        runServices();
        assertEquals("AUTH_FAILURE", replies[0].getStringExtra("com.dornenor.ebulksms.STATUS"));
        standIn.stop();
        app.startService(request);
        runServices();
        // The second broadcast replaces replies[0]. Had none come, the slot would still hold the
        // first reply's status, and this check would fail.
        assertFalse(replies[0].hasExtra("com.dornenor.ebulksms.STATUS"));
    }
}
