package com.dornenor.ebulksms;
public class LoginActivity extends androidx.appcompat.app.AppCompatActivity {}
