package com.dornenor.ebulksms;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Edits the address of the SMS web service (AppUtils.getApiUrl).
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPreferenceManager().setSharedPreferencesName("settings");
        addPreferencesFromResource(R.xml.preferences);
    }
}
