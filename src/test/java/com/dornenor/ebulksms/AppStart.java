package com.dornenor.ebulksms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.SmsWebService;

/**
 * Starts the program (README: mvn -q test -Dtest=AppStart): the web service stand-in with the
 * accounts of stubs/standin.txt, and the launcher LoginActivity under Robolectric, pointed at the
 * stand-in through the address setting. Prints what the login screen shows, signs in as the demo
 * account and prints the profile screen that follows. Not part of the test run.
 */
public class AppStart extends StandInTest {

    private static void show(String title, Activity screen) {
        System.out.println("---- " + title + " ----");
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof EditText)
            System.out.println("[" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]");
        else if (view instanceof Button)
            System.out.println("(" + ((Button) view).getText() + ")");
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }

    @Test
    public void start() throws Exception {
        standIn.stop();
        standIn = new SmsWebService(0, Files.readAllLines(Paths.get("stubs/standin.txt")), System.out);
        baseUrl = "http://127.0.0.1:" + standIn.port() + "/";
        app.getSharedPreferences("settings", android.content.Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.pref_key_api_url), baseUrl).commit();
        System.out.println("Stand-in at " + baseUrl);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        show("LoginActivity", login);
        ((EditText) login.findViewById(R.id.text_username)).setText("demo@quicktext.example");
        ((EditText) login.findViewById(R.id.text_password)).setText("demo1234");
        login.findViewById(R.id.action_login).performClick();
        runServices();
        Intent next = shadowOf(app).getNextStartedActivity();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, next).setup().get();
        TextView balance = profile.findViewById(R.id.profile_balance);
        waitFor(() -> !AppUtils.getBalance(app).equals("0.00") && balance.getText().toString().contains(AppUtils.getBalance(app)));
        show("ProfileActivity", profile);
    }
}
