package com.dornenor.ebulksms;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Runs the screens' requests to the SMS web service, one intent at a time. The intent's action
 * names the request and its extras are sent as query parameters. What the screens read back is
 * stored through AppUtils, then a local broadcast carries STATUS (the service's status) and
 * STATUS_TEXT. A service that cannot be reached or answers unreadably gives no STATUS.
 */
public class SmsService extends IntentService {

    public SmsService() {
        super("SmsService");
    }

    // Path of the web service call and the broadcast that answers it, for each request
    private static String[] route(String request) {
        switch (request) {
            case "LOGIN":
                return new String[]{"login", "LOGIN_ACTION"};
            case "GETCONTACTGROUPS":
                return new String[]{"contactgroups", "GET_CONTACT_GROUPS_ACTION"};
            case "CREATECONTACTGROUP":
                return new String[]{"contactgroups/create", "CREATE_CONTACT_GROUP_ACTION"};
            case "DELETECONTACTGROUP":
                return new String[]{"contactgroups/delete", "DELETE_CONTACT_GROUP_ACTION"};
            case "GETCONTACTS":
                return new String[]{"contacts", "GET_CONTACTS_ACTION"};
            case "GETBULKNUMBERS":
                return new String[]{"bulknumbers", "GET_BULK_NUMBERS_ACTION"};
            case "GETSENTSMS":
                return new String[]{"messages?type=sent", "GET_SENT_SMS"};
            case "GETSCHEDULEDSMS":
                return new String[]{"messages?type=scheduled", "GET_SCHEDULED_SMS"};
            case "GETDRAFTSMS":
                return new String[]{"messages?type=draft", "GET_DRAFT_SMS"};
            case "DELETESMS":
                return new String[]{"messages/delete", "DELETE_SMS_ACTION"};
            case "GETDLR":
                return new String[]{"messages/dlr", "GET_DLR_ACTION"};
            case "GETNOTIFICATIONS":
                return new String[]{"notifications", "GET_NOTIFICATIONS_ACTION"};
            case "GETPRICELIST":
                return new String[]{"prices", "GET_PRICE_LIST_ACTION"};
            case "ADDPAYMENT":
                return new String[]{"payments/add", "ADD_PAYMENT"};
            default:
                return null;
        }
    }

    // Extras become query parameters under the last part of their name, so
    // "com.dornenor.ebulksms.action.amountpaid" is sent as "amountpaid", and message_ids as ids=a,b
    private String buildUrl(String path, Bundle extras) {
        Uri.Builder builder = Uri.parse(AppUtils.getApiUrl(this) + path).buildUpon();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value instanceof ArrayList)
                    builder.appendQueryParameter("ids", TextUtils.join(",", (ArrayList) value));
                else if (value instanceof String)
                    builder.appendQueryParameter(key.substring(key.lastIndexOf('.') + 1), (String) value);
            }
        }
        return builder.build().toString();
    }

    // The "response" object of the reply, or null when there is none to read
    private JSONObject fetch(String address) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(address).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestProperty("User-Agent", AppUtils.getUserAgent());
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            String line;
            while ((line = br.readLine()) != null)
                sb.append(line);
            br.close();
            return new JSONObject(sb.toString()).getJSONObject("response");
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    // Stores what the screens read back and returns the reply's data as text
    private String store(String request, Intent intent, JSONObject response) throws JSONException {
        String data = response.has("data") ? response.get("data").toString() : "";
        switch (request) {
            case "LOGIN":
                // The API key stands in the password slot, where getCredentials reads it
                AppUtils.saveAccountDetails(this, intent.getStringExtra("username"), response.getString("apikey"),
                        response.getString("balance"), response.getString("firstname"), response.getString("lastname"),
                        response.getString("sendername"), response.getString("mobile"), response.getString("verified"));
                break;
            case "GETCONTACTGROUPS":
                AppUtils.saveContactGroups(this, data);
                break;
            case "GETCONTACTS":
                AppUtils.saveContactsInGroup(this, data, intent.getStringExtra("id"));
                break;
            case "GETBULKNUMBERS":
                AppUtils.saveBulkNumbers(this, data);
                break;
            case "GETSENTSMS":
                AppUtils.saveSentSms(this, data);
                break;
            case "GETSCHEDULEDSMS":
                AppUtils.saveScheduledSms(this, data);
                break;
            case "GETDRAFTSMS":
                AppUtils.saveDraftSms(this, data);
                break;
            case "GETNOTIFICATIONS":
                AppUtils.saveNotifications(this, data);
                break;
            case "GETPRICELIST":
                AppUtils.savePriceList(this, data);
                break;
        }
        return data;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || intent.getAction() == null)
            return;
        String request = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
        String[] route = route(request);
        if (route == null)
            return;

        Intent reply = new Intent("com.dornenor.ebulksms." + route[1]);
        JSONObject response = fetch(buildUrl(route[0], intent.getExtras()));
        try {
            if (response != null) {
                String status = response.getString("status");
                String statusText = status.equals("SUCCESS") ? store(request, intent, response) : response.optString("message");
                reply.putExtra("com.dornenor.ebulksms.STATUS", status);
                reply.putExtra("com.dornenor.ebulksms.STATUS_TEXT", statusText);
            }
        } catch (JSONException e) {
            // An unreadable reply is sent on without STATUS, like an unreachable service
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
