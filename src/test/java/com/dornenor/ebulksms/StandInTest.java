package com.dornenor.ebulksms;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.SmsWebService;

/**
 * Runs the app against the web service stand-in on 127.0.0.1, pointed at it through the address
 * setting. The host's part is done here: services that screens start are run, and the main looper
 * is idled while tasks answer.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
    static final String USER = "demo@quicktext.example";
    static final String PASSWORD = "demo1234";

    protected Application app;
    protected SmsWebService standIn;
    protected String baseUrl;
    /** What the stand-in prints: its SMS network. */
    protected final ByteArrayOutputStream standInOutput = new ByteArrayOutputStream();

    @Before
    public void startStandIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new process for each test: the receivers of an earlier test's screens go with it
        Field broadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcastManager.setAccessible(true);
        broadcastManager.set(null, null);
        standIn = new SmsWebService(0, Arrays.asList(
                "account|" + USER + "|" + PASSWORD + "|Ada|Obi|ADAOBI||100.00",
                "numbers|" + USER + "|Choir|2348031111111,2348032222222",
                "numbers|" + USER + "|Parents|2347061111111",
                "price|1|9999|$|2.00",
                "price|10000|99999|$|1.80"), new PrintStream(standInOutput, true));
        baseUrl = "http://127.0.0.1:" + standIn.port() + "/";
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.pref_key_api_url), baseUrl).commit();
    }

    @After
    public void stopStandIn() {
        standIn.stop();
    }

    /** Runs, in order, every service that was started, and delivers the broadcasts they send. */
    protected void runServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildIntentService(SmsService.class, intent).create().handleIntent();
            idle();
        }
    }

    /** A tap on a list row, as the list delivers it, with the 500 ms the screens wait before answering. */
    protected Intent tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return shadowOf(app).getNextStartedActivity();
    }

    /** A tap on a row of the screen's navigation drawer; returns the screen that it starts. */
    protected Intent drawerRow(Activity screen, int row) {
        ((ListView) screen.findViewById(R.id.left_drawer)).performItemClick(null, row, row);
        return shadowOf(app).getNextStartedActivity();
    }

    /** The message of the alert dialog shown last, or null when none was shown. */
    protected String alertText() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return alert == null ? null : shadowOf(alert).getMessage().toString();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for tasks that answer from other threads. */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
        }
    }

    /** Signs in through SmsService's LOGIN, as LoginActivity does. */
    protected void signIn() {
        Intent login = new Intent(app, SmsService.class).setAction("com.dornenor.ebulksms.action.LOGIN")
                .putExtra("username", USER).putExtra("password", PASSWORD);
        app.startService(login);
        runServices();
    }

    /** Calls the stand-in directly (a GET, or a POST with a body), as another client of the service would. */
    protected String call(String path, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        if (body != null) {
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    protected String auth() {
        return "username=" + USER.replace("@", "%40") + "&apikey=" + AppUtils.getCredentials(app)[1];
    }

    /** Sends a message through the stand-in's own send call. */
    protected void sendAtStandIn(String text, String dispatchTime, String type, String... numbers) throws IOException {
        StringBuilder recipients = new StringBuilder();
        for (String n : numbers)
            recipients.append(recipients.length() == 0 ? "" : ",").append('"').append(n).append('"');
        call("sms/send", "{\"SMS\": {\"auth\": {\"username\": \"" + USER + "\", \"apikey\": \"" + AppUtils.getCredentials(app)[1]
                + "\"}, \"message\": {\"sender\": \"ADAOBI\", \"messagetext\": \"" + text + "\", \"dispatchtime\": \""
                + dispatchTime + "\", \"type\": \"" + type + "\"}, \"recipients\": [" + recipients + "]}}");
    }
}
