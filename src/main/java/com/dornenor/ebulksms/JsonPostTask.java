package com.dornenor.ebulksms;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * fields[0] is the URL, fields[1] the JSON body and fields[2] the action suffix. Progress
 * broadcasts carry the characters read so far, then 100.
 */
public class JsonPostTask extends AsyncTask<String, Integer, String> {
	private Context context;
	// Fire specific simple class name broadcasts from onPostExecute
	private String action;
	// Use progress for characters read so far
	private int progress = 0;

	public JsonPostTask(Context c) {
		context = c;
	}

	// Helper to parse JSON response
	private String[] parseJsonResponse(String httpResp) throws JSONException {
		String[] resp;

		// Make sure response status is sent back
		String status;

		JSONObject json_response = new JSONObject(httpResp).getJSONObject(
				"response");

		status = json_response.getString("status");
		if (!status.equals("SUCCESS")) {
			// Include short error description below status, if it exists...
			switch (status) {
			case "AUTHORIZATION_ERROR":
				status = "App not allowed";
				break;
			case "MISSING_NUMBERS":
				status = "No valid numbers";
				break;
			case "MISSING_FIRSTNAME":
				status = "Contact name is missing";
				break;
			case "MISSING_PHONENUMBER":
				status = "Invalid phone number in phone book";
				break;
			case "INVALID_CONTACT":
				status = "Invalid phone number";
				break;
			case "MISSING_GROUP":
				status = "No valid group selected";
				break;
			case "INVALID_BULKNUMBER":
				status = "Invalid bulknumber";
				break;
			case "AUTH_FAILURE":
				status = "Incorrect username or password";
				break;
			case "ACCOUNT_SUSPENDED":
				status = "Account is suspended";
				break;
			default:
				// Fall back to ambiguous error
				status = "Unhandled error. Try again later";
				break;
			}

			// Prepare error response
			resp = new String[] { "ERROR", status };
		} else {
			// Add totalsent from response if available
			String totalsent = "0";
			// An absent count is reported as "0".
			if (json_response.has("totalsent")) {
				totalsent = json_response.getString("totalsent");
			}

			resp = new String[] { "SUCCESS", totalsent };
		}

		return resp;
	}

	protected String doInBackground(String... fields) {
		HttpURLConnection conn = null;
		URL url;
		OutputStreamWriter osw = null;
		InputStream inputStream = null;
		BufferedReader br = null;
		StringBuilder sb = null;
		String line = "", returnedString = null;

		// Send as a POST request
		try {
			// Separate out url from the list of request fields
			String addr = fields[0];
			url = new URL(addr);
			String content = fields[1];

			// Pull out which activity to announce back on
			action = context.getClass().getSimpleName() + fields[2];

			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");

			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);

			conn.setRequestProperty("Content-Type",
					"application/json; charset=UTF-8");

			conn.setRequestProperty("User-Agent", AppUtils.getUserAgent());

			// Prepare to write POST parameters
			conn.setDoOutput(true);
			// OutputStreamWriter uses the platform default charset, which on Android is UTF-8,
			// matching the header.
			osw = new OutputStreamWriter(conn.getOutputStream());

			osw.write(content);
			osw.flush();

			inputStream = conn.getInputStream();

			sb = new StringBuilder();

			if (inputStream == null) {
				// Nothing to do
				return null;
			}

			br = new BufferedReader(new InputStreamReader(inputStream));

			while ((line = br.readLine()) != null) {
				// The newline is re-added so the body keeps its lines, but progress counts only
				// line characters. Lines of 10 and 5 characters publish 10, then 15.
				sb.append(line + "\n");
				progress += line.length();
				publishProgress(progress);
			}

			if (sb.length() == 0) {
				return null;
			}

			returnedString = sb.toString();

			// Append total progress to let the requesting activity know
			// that the request is complete
			publishProgress(100);
		} catch (ArrayIndexOutOfBoundsException oobe) {
			return null;
		} catch (IOException ioe) {
			return null;
		} catch (Exception e) {
			e.printStackTrace();

			return null;
		} finally {
			// Runs on every exit, including the early null returns.
			if (conn != null) {
				conn.disconnect();
			}

			if (br != null) {
				try {
					br.close();
					osw.close();
				} catch (IOException ioe) {
				}
			}
		}

		return returnedString;
	}

	protected void onProgressUpdate(Integer... progress) {
		// Progress intents carry STATUS_TEXT as an Integer and no STATUS extra, unlike the final
		// result.
		Intent intent = new Intent(action);
		intent.putExtra("com.dornenor.ebulksms.STATUS_TEXT", progress[0]);

		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	@Override
	protected void onPostExecute(String result) {
		String[] resp;

		// Make sure request got a valid response
		if (result != null && !result.isEmpty()) {
			// Parse the JSON response
			try {
				resp = parseJsonResponse(result);
			} catch (JSONException e) {
				resp = new String[] { "ERROR", "Network connection failed" };
			}
		} else {
			resp = new String[] { "ERROR", "Network connection failed" };
		}

		try {
			if (resp[0].equals("SUCCESS")) {
				// A SUCCESS response always has two elements.
				if (resp.length > 1) {
					Intent intent = new Intent(action);
					intent.putExtra("com.dornenor.ebulksms.STATUS", "COMPLETE");
					intent.putExtra("com.dornenor.ebulksms.STATUS_TEXT", resp[1]);

					LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				}
			} else {
				// Errors are only shown as a toast, and no broadcast is sent.
				Toast.makeText(context, resp[1], Toast.LENGTH_SHORT).show();
			}
		} catch (WindowManager.BadTokenException bte) {
			Toast.makeText(context, "Upload status: " + resp[1],
					Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
