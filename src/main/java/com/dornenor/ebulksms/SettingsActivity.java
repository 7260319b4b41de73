package com.dornenor.ebulksms;
public class SettingsActivity extends android.preference.PreferenceActivity {}
