package com.dornenor.ebulksms;

public class VerifymobileActivity extends NavDrawerActivity {
}
