/*
 * Keeps the app's account, contact, draft and SMS-history state as strings in the default
 * SharedPreferences, and adds the helpers that the activities share. Each getter reads the key
 * that the matching save method writes and falls back to a resource default when nothing is
 * stored. The array and list values go through ObjectSerializer on save and ObjectDeserializer on
 * load. The API URL is kept in a separate "settings" file. The other static helpers do
 * phone-number extraction, SMS length and part counting, date checks and formatting, and
 * navigation between activities, plus progress and alert dialogs held in static fields, so they
 * belong to the whole process rather than to one screen.
 */
package com.dornenor.ebulksms;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

public class AppUtils extends Application {
    /**
     * Matches any run of ten or more digits; extractPhoneNumbers uses it only after punctuation,
     * and sometimes spaces, have been removed.
     */
    private static Pattern longNumberPattern = Pattern.compile("\\d{10,}", Pattern.MULTILINE);
    /**
     * Added to the GSM alphabet in countSmsCharacters, so a line break counts as one character.
     */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
    /**
     * Hold only the most recently shown dialog; each new show overwrites the reference.
     */
    private static AlertDialog alertDialog = null;
    private static ProgressDialog progressDialog = null;

    /**
     * Returns a two-element array: index 0 is the username and index 1 is the password, read from
     * the same keys that saveAccountDetails writes and clearAccountData empties.
     */
    public static String[] getCredentials(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String username = sharedPrefs.getString(context.getString(R.string.pref_key_username), context.getString(R.string.pref_default_username));
        String password = sharedPrefs.getString(context.getString(R.string.pref_key_password), context.getString(R.string.pref_default_password));
        return new String[]{username, password};
    }

    // A setting of this machine, not account data: kept apart, so clearAccountData leaves it
    public static String getApiUrl(Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        return sharedPrefs.getString(context.getString(R.string.pref_key_api_url), context.getString(R.string.api_url));
    }

    /**
     * Stored as text, so the server's own formatting is kept; "0.00" is returned before any
     * balance has been saved.
     */
    public static String getBalance(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getString(context.getString(R.string.pref_key_balance), "0.00");
    }


    public static String getBulkNumbers(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getString(context.getString(R.string.pref_key_bulk_numbers), context.getString(R.string.pref_default_bulk_numbers));
    }

    public static String getContactGroups(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getString(context.getString(R.string.pref_key_contact_groups), context.getString(R.string.pref_default_contact_groups));
    }

    /**
     * Returns a map with "names" and "numbers" as parallel lists, deserialized from the strings
     * that saveContacts wrote. The entry at index i of one list belongs to the entry at index i of
     * the other.
     */
    public static Map<String, List<String>> getSavedContacts(Context context) {
        Map<String, List<String>> contacts = new HashMap<>();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String cNames = sharedPrefs.getString(context.getString(R.string.pref_key_contact_names), context.getString(R.string.pref_default_contact_names));
        String cNumbers = sharedPrefs.getString(context.getString(R.string.pref_key_contact_numbers), context.getString(R.string.pref_default_contact_numbers));
        ArrayList names, numbers;
        // An empty names string means no sync has been stored. In that case an "error" key is
        // added that shares the same one-item placeholder list as "names", and "numbers" gets a
        // matching dummy entry, so callers still see equal-length lists.
        if (!cNames.isEmpty()) {
            names = (ArrayList) ObjectDeserializer.deserialize(cNames);
            numbers = (ArrayList) ObjectDeserializer.deserialize(cNumbers);
        } else {
            names = new ArrayList();
            names.add("Failed to load contacts");
            contacts.put("error", names);
            numbers = new ArrayList();
            numbers.add("00000000000");
        }
        contacts.put("names", names);
        contacts.put("numbers", numbers);
        return contacts;
    }

    /**
     * Each group has its own entry: the group name is appended to a fixed key prefix, exactly as
     * saveContactsInGroup builds it.
     */
    public static String getContactsInGroup(Context context, String group) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getString(context.getString(R.string.pref_key_contacts_in_group) + group, context.getString(R.string.pref_default_contacts_in_group));
    }

    public static String getDraftSms(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getString(context.getString(R.string.pref_key_draft_sms), context.getString(R.string.pref_default_draft_sms));
    }

    /**
     * Returns [date, time] as saved by saveLastContactSync. When nothing is stored, the result is
     * a two-element array of nulls rather than null.
     */
    public static String[] getLastContactSync(Context context) {
        String[] dateTimeArray = new String[2];
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String datetime = sharedPrefs.getString(context.getString(R.string.pref_key_last_contact_sync), context.getString(R.string.pref_default_last_contact_sync));
        if (datetime != null && !"".equals(datetime)) {
            dateTimeArray = (String[]) ObjectDeserializer.deserialize(datetime);
        }
        return dateTimeArray;
    }

    public static String getNotifications(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getString(context.getString(R.string.pref_key_notifications), context.getString(R.string.pref_default_sent_sms));
    }

    public static String getPriceList(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getString(context.getString(R.string.pref_key_price_list), context.getString(R.string.pref_default_price_list));
    }

    public static String getScheduledSms(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getString(context.getString(R.string.pref_key_scheduled_sms), context.getString(R.string.pref_default_scheduled_sms));
    }

    public static String getSentSms(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getString(context.getString(R.string.pref_key_sent_sms), context.getString(R.string.pref_default_sent_sms));
    }

    /**
     * Returns [datetime, smsText, toField] in the order saveDraft stored them. With no draft, the
     * result is three nulls.
     */
    public static String[] getDraft(Context context) {
        String[] draft = new String[3];
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String draftStr = sharedPrefs.getString(context.getString(R.string.pref_key_draft), context.getString(R.string.pref_default_draft));
        if (draftStr != null && !"".equals(draftStr)) {
            draft = (String[]) ObjectDeserializer.deserialize(draftStr);
        }
        return draft;
    }

    /**
     * The map is keyed by the preference key strings themselves, so callers look values up with
     * the same R.string keys. A missing value comes back as "", and the verified flag is text, not
     * a boolean.
     */
    public static Map<String, String> getProfileDetails(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        Map<String, String> profileMap = new HashMap<>();
        profileMap.put(context.getString(R.string.pref_key_firstname), sharedPrefs.getString(context.getString(R.string.pref_key_firstname), ""));
        profileMap.put(context.getString(R.string.pref_key_lastname), sharedPrefs.getString(context.getString(R.string.pref_key_lastname), ""));
        profileMap.put(context.getString(R.string.pref_key_sendername), sharedPrefs.getString(context.getString(R.string.pref_key_sendername), ""));
        profileMap.put(context.getString(R.string.pref_key_mobile_number), sharedPrefs.getString(context.getString(R.string.pref_key_mobile_number), ""));
        profileMap.put(context.getString(R.string.pref_key_mobile_verified), sharedPrefs.getString(context.getString(R.string.pref_key_mobile_verified), ""));
        return profileMap;
    }

    /**
     * Builds a new array in reverse order and leaves the input untouched. For example, [a, b, c]
     * gives [c, b, a], and an empty array gives an empty array.
     */
    public static JSONArray reverseJsonArray(JSONArray array) {
        JSONArray flipped = new JSONArray();
        try {
            for (int i = array.length() - 1; i >= 0; i--)
                flipped.put(array.get(i));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return flipped;
    }

    /**
     * All eight values go through one editor and a single commit, so they are written together.
     * The returned boolean is commit's success result.
     */
    public static boolean saveAccountDetails(Context context, String username, String password, String balance, String firstname, String lastname, String sendername, String mobile, String verified) {
        SharedPreferences.Editor accountValues = PreferenceManager.getDefaultSharedPreferences(context).edit();
        accountValues.putString(context.getString(R.string.pref_key_username), username);
        accountValues.putString(context.getString(R.string.pref_key_password), password);
        accountValues.putString(context.getString(R.string.pref_key_balance), balance);
        accountValues.putString(context.getString(R.string.pref_key_firstname), firstname);
        accountValues.putString(context.getString(R.string.pref_key_lastname), lastname);
        accountValues.putString(context.getString(R.string.pref_key_sendername), sendername);
        accountValues.putString(context.getString(R.string.pref_key_mobile_number), mobile);
        accountValues.putString(context.getString(R.string.pref_key_mobile_verified), verified);
        return accountValues.commit();
    }

    public static boolean saveMobileNumber(Context context, String mobile) {
        SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefEditor.putString(context.getString(R.string.pref_key_mobile_number), mobile);
        return prefEditor.commit();
    }

    /**
     * Replaces the static reference each time. Only the latest dialog can be closed through
     * dismissProgressDialog, so every show should be paired with a dismiss before the next show.
     */
    public static void showProgressDialog(Context context, String title, String message, boolean cancellable) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(cancellable);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }

    public static void showAlertDialog(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        // Html.fromHtml treats plain newlines as spaces, so they are turned into <br> first to
        // keep the line breaks; any HTML in the message is rendered too.
        Spanned spanned = Html.fromHtml(message.replace("\n", "<br>"));
        builder.setMessage(spanned);
        builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The OK button only closes the dialog; no other action follows.
                dialog.cancel();
            }
        });
        alertDialog = builder.create();
        alertDialog.show();
    }

    public static void saveBalance(Context context, String balance) {
        SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefEditor.putString(context.getString(R.string.pref_key_balance), balance);
        // commit writes synchronously on the calling thread; the void save methods ignore its
        // result.
        prefEditor.commit();
    }

    public static void saveBulkNumbers(Context context, String bulkNumbers) {
        SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefEditor.putString(context.getString(R.string.pref_key_bulk_numbers), bulkNumbers);
        prefEditor.commit();
    }

    public static void saveContactGroups(Context context, String contactGroups) {
        SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefEditor.putString(context.getString(R.string.pref_key_contact_groups), contactGroups);
        prefEditor.commit();
    }

    /**
     * The key is the group-contacts prefix plus the group name, so renaming a group leaves its
     * contacts under the old key.
     */
    public static void saveContactsInGroup(Context context, String contacts, String groupName) {
        SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefEditor.putString(context.getString(R.string.pref_key_contacts_in_group) + groupName, contacts);
        prefEditor.commit();
    }

    /**
     * The two lists must be parallel, with names.get(i) belonging to numbers.get(i), because
     * getSavedContacts hands them back as such.
     */
    public static void saveContacts(Context context, ArrayList<String> cNames, ArrayList<String> cNumbers) {
        SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefEditor.putString(context.getString(R.string.pref_key_contact_names), ObjectSerializer.serialize(cNames));
        prefEditor.putString(context.getString(R.string.pref_key_contact_numbers), ObjectSerializer.serialize(cNumbers));
        prefEditor.commit();
    }

    public static void saveDraftSms(Context context, String draft) {
        SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefEditor.putString(context.getString(R.string.pref_key_draft_sms), draft);
        prefEditor.commit();
    }

    /**
     * Stored as one serialized two-string array, so date and time are always saved and restored
     * together.
     */
    public static void saveLastContactSync(Context context, String date, String time) {
        SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        String[] dateTime = new String[]{date, time};
        prefEditor.putString(context.getString(R.string.pref_key_last_contact_sync), ObjectSerializer.serialize(dateTime));
        prefEditor.commit();
    }

    /**
     * Upper-cases the first letter after the start of the string or after any whitespace, and
     * leaves other characters as they are. For example, "lg electronics" becomes "Lg Electronics".
     */
    private static String capitalizeWords(String str) {
        // For a non-empty string the loop runs; an empty string is returned unchanged.
        if (str == null || str.length() != 0) {
            char[] arr = str.toCharArray();
            String capStr = "";
            boolean capitalizeNext = true;
            for (char c : arr) {
                if (capitalizeNext && Character.isLetter(c)) {
                    capStr += Character.toUpperCase(c);
                    capitalizeNext = false;
                } else {
                    // Whitespace re-arms capitalization, and non-letters such as digits do not use
                    // it up. So in "a 1b", the "b" is upper-cased.
                    if (Character.isWhitespace(c))
                        capitalizeNext = true;
                    capStr += c;
                }
            }
            return capStr;
        }
        return str;
    }

    public static void saveNotifications(Context context, String notifications) {
        SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefEditor.putString(context.getString(R.string.pref_key_notifications), notifications);
        prefEditor.commit();
    }

    public static void savePriceList(Context context, String priceList) {
        SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefEditor.putString(context.getString(R.string.pref_key_price_list), priceList);
        prefEditor.commit();
    }

    /**
     * Counts exact matches of one character. For example, ("0803 123 4567", ' ') gives 2, and an
     * empty string gives 0.
     */
    public static int countChar(String str, char c) {
        int length = str.length();
        int count = 0;
        for (int i = 0; i < length; i++)
            if (str.charAt(i) == c)
                count++;
        return count;
    }

    public static void saveScheduledSms(Context context, String scheduledSms) {
        SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefEditor.putString(context.getString(R.string.pref_key_scheduled_sms), scheduledSms);
        prefEditor.commit();
    }

    /**
     * Returns false when no username is stored and true otherwise. It also routes the user: to
     * login when logged out, or to ProfileActivity when logged in and on any screen other than
     * SendsmsActivity or ProfileActivity.
     */
    public static boolean checkLoginAndRedirect(Context context, Intent intent) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String username = sharedPrefs.getString(context.getString(R.string.pref_key_username), context.getString(R.string.pref_default_username));
        // The check compares the runtime class of the context, so it only recognises the current
        // screen when an Activity is passed in; an application context never matches and always
        // triggers a redirect.
        String currActivity = context.getClass().getName();
        if (username.isEmpty()) {
            // No redirect happens while already on login or signup, which avoids launching the
            // login screen over itself.
            if (!(currActivity.equals("com.dornenor.ebulksms.LoginActivity") || currActivity.equals("com.dornenor.ebulksms.SignupActivity"))) {
                Intent logInIntent = new Intent(context.getApplicationContext(), LoginActivity.class);
                // NO_HISTORY keeps the login screen out of the back stack after it is left. The
                // caller's extras are copied so that any data the app was opened with is still
                // there after login.
                logInIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
                if (intent != null)
                    logInIntent.putExtras(intent);
                context.startActivity(logInIntent);
            }
            return false;
        } else if (!(currActivity.equals("com.dornenor.ebulksms.SendsmsActivity") || currActivity.equals("com.dornenor.ebulksms.ProfileActivity"))) {
            Intent sms = new Intent(context.getApplicationContext(), ProfileActivity.class);
            sms.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            // POSITION tells the target which page to open: 1 here and in goToSendSms, 0 in
            // startActivityIfNotCurrent.
            sms.putExtra("com.dornenor.ebulksms.POSITION", 1);
            if (intent != null) {
                sms.setAction(intent.getAction());
                sms.putExtras(intent);
            }
            context.startActivity(sms);
        }
        return true;
    }

    public static void saveSentSms(Context context, String sentSms) {
        SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefEditor.putString(context.getString(R.string.pref_key_sent_sms), sentSms);
        prefEditor.commit();
    }

    /**
     * Editor.clear() is applied at commit before the individual removals, so the whole default
     * preferences file ends up empty. That includes bulk numbers, groups, SMS lists and the
     * Firebase flag, not just the keys listed.
     */
    public static boolean clearAccountData(Context context) {
        SharedPreferences.Editor accountValues = PreferenceManager.getDefaultSharedPreferences(context).edit();
        accountValues.remove(context.getString(R.string.pref_key_username));
        accountValues.remove(context.getString(R.string.pref_key_password));
        accountValues.remove(context.getString(R.string.pref_key_firstname));
        accountValues.remove(context.getString(R.string.pref_key_lastname));
        accountValues.remove(context.getString(R.string.pref_key_sendername));
        accountValues.remove(context.getString(R.string.pref_key_balance));
        accountValues.remove(context.getString(R.string.pref_key_contact_numbers));
        accountValues.remove(context.getString(R.string.pref_key_contact_names));
        accountValues.remove(context.getString(R.string.pref_key_last_contact_sync));
        accountValues.remove(context.getString(R.string.pref_key_draft));
        accountValues.clear();
        return accountValues.commit();
    }

    /**
     * The three values are serialized as one array, in the order datetime, text, recipients, which
     * getDraft relies on.
     */
    public static void saveDraft(Context context, String datetime, String smsText, String toField) {
        SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        String[] draftValues = new String[]{datetime, smsText, toField};
        prefEditor.putString(context.getString(R.string.pref_key_draft), ObjectSerializer.serialize(draftValues));
        prefEditor.commit();
    }

    /**
     * Reads every device contact flagged as having a phone number, then queries that contact's
     * numbers. Each number is reduced to digits and kept when it has at least ten. The contact's
     * name is added once per kept number, so the two lists stay index-aligned for saveContacts.
     */
    public static void syncContacts(Context context) {
        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> numbers = new ArrayList<>();
        String[] contactFields = {
                ContactsContract.Contacts.HAS_PHONE_NUMBER,
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME
        };

        ContentResolver cr = context.getContentResolver();
        // The outer contacts query goes through this provider client, while the per-contact phone
        // queries use the resolver directly. Any exception, including a missing contacts
        // permission, lands in the catch blocks below.
        ContentProviderClient client = cr.acquireContentProviderClient(ContactsContract.Contacts.CONTENT_URI);
        try {
            Cursor cursor = client.query(ContactsContract.Contacts.CONTENT_URI, contactFields, null, null, null);
            if (null != cursor && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String has_number = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                    // HAS_PHONE_NUMBER comes back as "0" or "1"; only "0" skips the contact, so a
                    // null also proceeds to the phone query.
                    if (!"0".equals(has_number)) {
                        String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                        String name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
                        String selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?";
                        // The contact's _ID is passed as a bound argument to Phone.CONTACT_ID, so
                        // only that contact's numbers are returned.
                        Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, selection, new String[]{id}, null);
                        if (phones != null && phones.getCount() > 0) {
                            while (phones.moveToNext()) {
                                String phone = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                String nPhone = digitsOnly(phone);
                                // Keeps numbers with ten or more digits. A contact with two such
                                // numbers appears twice in names, once for each number.
                                if (nPhone.length() > 9) {
                                    names.add(name);
                                    numbers.add(nPhone);
                                }
                            }
                        }
                        if (phones != null) phones.close();
                    }
                }
            }
            cursor.close();
            client.release();
            // Saved only when the whole list was read, so a failed sync keeps the last list
            AppUtils.saveContacts(context, names, numbers);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stored as a boolean under its own key, unlike the string values elsewhere;
     * clearAccountData's clear() resets it as well.
     */
    public static void saveFirebaseTokenSent(Context context, boolean sent) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(context.getString(R.string.pref_key_firebase_token_sent), sent);
        editor.commit();
    }

    /**
     * Removes every non-digit. For example, "+234 (803) 555-0100" becomes "2348035550100".
     */
    public static String digitsOnly(String str) {
        str = str.replaceAll("\\D+", "");
        // After stripping, the string is either all digits or empty. An empty string fails the
        // pattern, which needs at least one digit, so an input with no digits returns "".
        return str.matches("[-+]?\\d*\\.?\\d+") ? str : "";
    }

    // Extracts numbers of 10+ digits and normalizes local numbers to the 234 country prefix
    public static ArrayList<String> extractPhoneNumbers(String str) {
        Matcher matcher;
        ArrayList<String> allNumbers = new ArrayList<>();
        // Separators common in written numbers are removed first, so "0803-123-4567" becomes one
        // run of digits.
        str = str.replace("-", "").replace("+", "").replace(".", "").replace("(", "").replace(")", "");
        // Spaces are removed only when there are at least one per eleven characters, which is
        // typical of a list of spaced-out numbers. Integer division makes the threshold 0 for
        // strings shorter than eleven characters, so they always lose their spaces. In a
        // 110-character text with 5 spaces, the threshold is 10, the spaces stay, and numbers
        // written with spaces will not match.
        boolean withWhiteSpaces = AppUtils.countChar(str, ' ') >= str.length() / 11;
        if (withWhiteSpaces)
            str = str.replaceAll("\\s", "");
        matcher = longNumberPattern.matcher(str);
        while (matcher.find()) {
            String aNumber = AppUtils.digitsOnly(matcher.group());
            // A leading 0 becomes the 234 prefix. For example, "08031234567" becomes
            // "2348031234567".
            if (aNumber.startsWith("0"))
                aNumber = "234" + aNumber.substring(1);
            // A bare ten-digit number starting with 70, 80, 81, 90 or 91 gets 234 in front. For
            // example, "8031234567" becomes "2348031234567".
            if (aNumber.length() == 10 && (aNumber.startsWith("70") || aNumber.startsWith("80") || aNumber.startsWith("81") || aNumber.startsWith("90") || aNumber.startsWith("91")))
                aNumber = "234" + aNumber;
            if (aNumber.startsWith("234")) {
                // Removes a trunk 0 written after the country code. For example, "23408031234567"
                // becomes "2348031234567".
                if (aNumber.startsWith("2340"))
                    aNumber = "234" + aNumber.substring(4);
                // Numbers with the 234 prefix are kept only when exactly 13 digits long; other
                // numbers are kept at any length of ten or more. In both cases, duplicates are
                // skipped and first-seen order is preserved.
                if (aNumber.length() != 13 || allNumbers.contains(aNumber)) continue;
            } else if (allNumbers.contains(aNumber)) continue;
            allNumbers.add(aNumber);
        }
        return allNumbers;
    }

    /**
     * Takes "<count> <unit>" separated by a single space, with units such as minute, hours or
     * WEEKS in any case. It returns now plus that span, formatted as "yyyy-MM-dd HH:mm" in the
     * default time zone.
     */
    public static String addDurationToNow(String duration) {
        long time = 0;
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String[] tokens = duration.split(" ");
        // A missing second token throws an array index exception, and a non-integer count throws
        // NumberFormatException. An unrecognised unit leaves time at 0, which returns the current
        // minute.
        String unit = tokens[1].toUpperCase();
        switch (unit) {
            case "MINUTES":
            case "MINUTE":
                // The int count is multiplied by a long constant, so the product is a long. For
                // example, "3 days" gives 3 × 86,400,000 = 259,200,000 ms.
                time = Integer.parseInt(tokens[0]) * DateUtils.MINUTE_IN_MILLIS;
                break;
            case "HOURS":
            case "HOUR":
                time = Integer.parseInt(tokens[0]) * DateUtils.HOUR_IN_MILLIS;
                break;
            case "DAYS":
            case "DAY":
                time = Integer.parseInt(tokens[0]) * DateUtils.DAY_IN_MILLIS;
                break;
            case "WEEKS":
            case "WEEK":
                time = Integer.parseInt(tokens[0]) * DateUtils.WEEK_IN_MILLIS;
                break;
            case "YEARS":
            case "YEAR":
                time = Integer.parseInt(tokens[0]) * DateUtils.YEAR_IN_MILLIS;
                break;
        }
        Date later = new Date();
        later.setTime(later.getTime() + time);
        return dateFormat.format(later);
    }

    /**
     * Builds a readable device label from the build properties. For example, manufacturer "Google"
     * with model "Pixel 7" gives "Google Pixel 7".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix test is case-sensitive. A model that already includes the manufacturer is
        // returned alone, capitalised, so the brand does not appear twice.
        if (model.startsWith(manufacturer))
            return capitalizeWords(model);
        // HTC is returned in its usual upper case rather than being passed through
        // capitalizeWords.
        if (manufacturer.equalsIgnoreCase("HTC"))
            return "HTC " + model;
        return capitalizeWords(manufacturer) + " " + model;
    }

    // GSM 7-bit characters count once, extension characters twice, anything else eight times
    public static int countSmsCharacters(String message) {
        int count = 0;
        String gsmCharacters = "@£$¥èéùìòÇØøÅåΔ_ΦΓΛΩΠΨΣΘΞ`ÆæßÉ !\"#¤%&'()*+=,-./0123456789:;<=>?¡ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ`¿abcdefghijklmnopqrstuvwxyzäöñüà";
        // Each UTF-16 char is looked up separately. For example, "Hi €" counts H, i and space as 1
        // each and € as 2, giving 5; a character outside both sets, such as an emoji made of two
        // chars, adds 16.
        String gsmCharactersAndNewline = gsmCharacters + AppUtils.LINE_SEPARATOR;
        for (int i = 0, len = message.length(); i < len; i++)
            if (gsmCharactersAndNewline.indexOf(message.charAt(i)) > -1)
                count++;
            else if ("^{}\\[~]|€".indexOf(message.charAt(i)) > -1)
                count += 2;
            else
                count += 8;
        return count;
    }

    /**
     * Maps a weighted length from countSmsCharacters to a number of parts. One part holds up to
     * 160, and each further part adds 153 (306, 459 and so on). For example, 400 gives 3.
     */
    public static int getSmsPartCount(int charCount) {
        int totalParts;
        // Zero and negative counts give 1. Anything above 918 gives 0, so callers must treat 0 as
        // "over the six-part limit", not as an empty message.
        if (charCount <= 160)
            totalParts = 1;
        else if (charCount > 160 && charCount <= 306)
            totalParts = 2;
        else if (charCount > 306 && charCount <= 459)
            totalParts = 3;
        else if (charCount > 459 && charCount <= 612)
            totalParts = 4;
        else if (charCount > 612 && charCount <= 765)
            totalParts = 5;
        else if (charCount > 765 && charCount <= 918)
            totalParts = 6;
        else
            totalParts = 0;
        return totalParts;
    }

    /**
     * Combines the device label, a fixed app name and version text, and the Android release,
     * separated by " - " and " on Android build ".
     */
    public static String getUserAgent() {
        return AppUtils.getDeviceName() + " - EbulkSMS Android App version 3.8 on Android build " + Build.VERSION.RELEASE;
    }

    /**
     * Launches the given activity with POSITION 0 unless the context is already an instance of
     * that exact class. As in checkLoginAndRedirect, this only works when an Activity is passed as
     * the context.
     */
    public static void startActivityIfNotCurrent(Context context, Class activityClass) {
        String currActivity = context.getClass().getName();
        if (!currActivity.equals(activityClass.getName())) {
            Intent sms = new Intent(context.getApplicationContext(), activityClass);
            // CLEAR_TOP brings an existing instance forward and closes the screens above it,
            // instead of stacking a second copy.
            sms.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            sms.putExtra("com.dornenor.ebulksms.POSITION", 0);
            context.startActivity(sms);
        }
    }

    /**
     * Opens SendsmsActivity on page 1 unless it is already the current screen.
     */
    public static void goToSendSms(Context context) {
        String currActivity = context.getClass().getName();
        if (!currActivity.equals("com.dornenor.ebulksms.SendsmsActivity")) {
            Intent sendSmsIntent = new Intent(context.getApplicationContext(), SendsmsActivity.class);
            // CLEAR_TASK removes every activity in the task, so Send SMS becomes the only screen
            // and Back leaves the app.
            sendSmsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            sendSmsIntent.putExtra("com.dornenor.ebulksms.POSITION", 1);
            context.startActivity(sendSmsIntent);
        }
    }

    /**
     * Closes only the dialog referenced last by showProgressDialog; it does nothing if none has
     * been shown.
     */
    public static void dismissProgressDialog() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * True only if the date, taken as midnight local time, is more than ten minutes after now.
     * Today's date is therefore never in the future. Tomorrow's date fails too when called after
     * 23:50, because the limit then passes midnight.
     */
    public static boolean isDateInFuture(String date) {
        Date limit = new Date();
        // The ten-minute margin gives the app time to submit the message before the moment passes.
        limit.setTime(limit.getTime() + 10 * DateUtils.MINUTE_IN_MILLIS);
        long limitTime = 0;
        long dateTime = 0;
        try {
            limitTime = limit.getTime();
            // An unparseable string leaves dateTime at 0, which is never greater than the limit,
            // so the method returns false instead of throwing.
            dateTime = new SimpleDateFormat("yyyy-MM-dd").parse(date).getTime();
        } catch (ParseException e) {
        }
        return dateTime > limitTime;
    }

    /**
     * Same rule as isDateInFuture, but the string must include "HH:mm". For example, a time five
     * minutes from now returns false and one fifteen minutes away returns true.
     */
    public static boolean isDateTimeInFuture(String date) {
        Date limit = new Date();
        limit.setTime(limit.getTime() + 10 * DateUtils.MINUTE_IN_MILLIS);
        long limitTime = 0;
        long dateTime = 0;
        try {
            limitTime = limit.getTime();
            dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(date).getTime();
        } catch (ParseException e) {
        }
        return dateTime > limitTime;
    }

    /**
     * Allows an optional sign, an optional single decimal point and at least one digit. "-12",
     * "3.5" and ".5" pass; "", "+" and "1." fail.
     */
    public static boolean isNumeric(String str) {
        return str.matches("[-+]?\\d*\\.?\\d+");
    }

    /**
     * Checks the "yyyy-MM-dd" shape after trimming the ends.
     */
    public static boolean isValidDate(String datestring) {
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Strict parsing rejects out-of-range fields, such as month 13 or day 32, instead of
        // rolling them into the next month or year.
        sdf.setLenient(false);
        try {
            // DateFormat.parse(String) reads a date from the start of the text and ignores
            // anything after it, so only the leading date is validated.
            sdf.parse(datestring.trim());
        } catch (ParseException pe) {
            return false;
        }
        return true;
    }

    public static boolean isValidEmail(String strEmail) {
        String strPattern = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";
        Pattern pattern = Pattern.compile(strPattern);
        return pattern.matcher(strEmail).matches();
    }

    /**
     * Any character counts, so a string of only spaces is not empty.
     */
    public static boolean isNotEmpty(String value) {
        return !(value.length() < 1);
    }

    /**
     * Checks length only: six or more characters passes, whatever they are.
     */
    public static boolean isValidPassword(String password) {
        return !(password.length() < 6);
    }

    /**
     * At least ten characters that pass isNumeric. A leading sign or one decimal point is allowed,
     * so "+2348031234567" passes and "080312345" fails on length.
     */
    public static boolean isValidPhoneNumber(String mobile) {
        return !(mobile.length() < 10 || !isNumeric(mobile));
    }

    /**
     * Expects a JSON array of objects with minunits, maxunits, symbol and price, and writes one
     * line per tier, such as "1 to 500 units:  <symbol>1.50 per unit".
     */
    public static String formatPriceList(String jsonString) {
        StringBuilder priceStr = new StringBuilder();
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            for (int i = 0; i < jsonArray.length(); i++) {
                priceStr.append(jsonArray.getJSONObject(i).getString("minunits"));
                priceStr.append(" to ");
                priceStr.append(jsonArray.getJSONObject(i).getString("maxunits"));
                priceStr.append(" units:  ");
                // The currency symbol may be sent as an HTML entity, so it is decoded before being
                // appended.
                priceStr.append(Html.fromHtml(jsonArray.getJSONObject(i).getString("symbol")));
                priceStr.append(jsonArray.getJSONObject(i).getString("price"));
                priceStr.append(" per unit");
                priceStr.append("\n");
            }
        } catch (JSONException je) {
            je.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On a parse error, the lines built before the failure are still returned, and malformed
        // input as a whole gives "".
        return priceStr.toString();
    }

    /**
     * Accepts "yyyy-MM-dd HH:mm:ss" or, failing that, "yyyy-MM-dd HH:mm", and returns something
     * like "5 March 2021, 2:05pm" in the device locale. Text matching neither format is returned
     * unchanged.
     */
    public static String formatDateTime(String datetime) {
        String formatedDateTime = datetime;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        SimpleDateFormat outputFormat = new SimpleDateFormat("d MMMM yyyy, h:mma", Locale.getDefault());
        Date date = null;
        try {
            date = dateFormat.parse(datetime);
        } catch (ParseException pex) {
            // The fallback covers values that have no seconds, such as scheduled times built by
            // addDurationToNow.
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            try {
                date = dateFormat.parse(datetime);
            } catch (ParseException ex) {
                return formatedDateTime;
            }
        }
        formatedDateTime = outputFormat.format(date);
        // Only the English "AM"/"PM" markers are lower-cased; other locales' markers pass through
        // as they are.
        formatedDateTime = formatedDateTime.replace("AM", "am").replace("PM", "pm");

        return formatedDateTime;
    }

    /**
     * Gives a short label for a timestamp: the time (for example "2:05PM") for today, "d MMM" for
     * another day this year, and "d MMM yyyy" for an earlier or later year. Input it cannot parse
     * gives "".
     */
    public static String formatRelativeDate(String datetime) {
        String formatedDate = "";
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        SimpleDateFormat sdfTime = new SimpleDateFormat("h:mma");
        SimpleDateFormat sdfSDate = new SimpleDateFormat("d MMM");
        SimpleDateFormat sdfLDate = new SimpleDateFormat("d MMM yyyy");
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        SimpleDateFormat sdfDate2 = new SimpleDateFormat("dd MMMM yyyy");
        // "Today" is decided by comparing full day strings, so the day, month and year must all
        // match.
        String currentDate = sdfDate2.format(new Date());

        SimpleDateFormat sdfYear = new SimpleDateFormat("yyyy");
        String currentYear = sdfYear.format(new Date());
        String dateYear = "";
        try {
            date = dateFormat.parse(datetime);
            formatedDate = sdfDate2.format(date);
            dateYear = sdfYear.format(date);
        } catch (ParseException pe) {
            try {
                // Retries without seconds, which matches the format used for scheduled messages.
                date = sdfDate.parse(datetime);
                formatedDate = sdfDate2.format(date);
                dateYear = sdfYear.format(date);
            } catch (ParseException ex) {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        // The checks run in order, so a timestamp from today always shows its time and never the
        // short date.
        if (formatedDate.equals(currentDate)) {
            formatedDate = sdfTime.format(date);
        } else if (dateYear.equals(currentYear)) {
            formatedDate = sdfSDate.format(date);
        } else {
            formatedDate = sdfLDate.format(date);
        }
        return formatedDate;
    }
}
