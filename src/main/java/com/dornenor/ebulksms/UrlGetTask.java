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
import java.net.HttpURLConnection;
import java.net.URL;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * fields[0] is the URL and fields[2] is the action suffix. With fewer than three fields the result
 * is null.
 */
public class UrlGetTask extends AsyncTask<String, Integer, String> {
	private Context context;
	// Fire specific simple class name broadcasts from onPostExecute
	private String action;
	private int progress = 0;

	public UrlGetTask(Context c) {
		context = c;
	}

	// Helper to parse HTTP response
	private String[] parseStatus(String urlStatus) {
		String[] urlStatuses;
		String status, statusText;

		try {
			// Initially split along pipe character
			urlStatuses = urlStatus.split("\\|", 2);

			// Pick out text to display
			statusText = urlStatuses[1];

			// Override status output with error text for errors
			if (statusText.equals("ERROR")) {
				// Default to an unknown error
				status = "ERROR";
				// Codes not listed below keep this text.
				statusText = "Unhandled error. Try again later";

				// Insert error message
				switch (urlStatuses[0]) {
				case "AUTHORIZATION_ERROR":
					statusText = "App not allowed";
					break;
				case "MISSING_NUMBERS":
					statusText = "No valid numbers";
					break;
				case "MISSING_FIRSTNAME":
					statusText = "Contact name is missing";
					break;
				case "MISSING_PHONENUMBER":
					statusText = "Invalid phone number in phone book";
					break;
				case "INVALID_CONTACT":
					statusText = "Invalid phone number";
					break;
				case "MISSING_GROUP":
					statusText = "No valid group selected";
					break;
				case "INVALID_BULKNUMBER":
					statusText = "Invalid bulknumber";
					break;
				case "AUTH_FAILURE":
					statusText = "Incorrect username or password";
					break;
				case "ACCOUNT_SUSPENDED":
					statusText = "Account is suspended";
					break;
				}
			} else {
				// Display short description
				status = "COMPLETE";
			}
		} catch (ArrayIndexOutOfBoundsException oobe) {
			// A response with no pipe fails at index 1, and a null response (any failed request)
			// fails on split. Both return {"ERROR", raw input} after a toast.
			Toast.makeText(context,
					"Index error in request: " + urlStatus, Toast.LENGTH_SHORT)
					.show();
			status = "ERROR";
			statusText = urlStatus;
		} catch (NullPointerException npe) {
			Toast.makeText(context,
					"Null error in request: " + urlStatus, Toast.LENGTH_SHORT)
					.show();
			status = "ERROR";
			statusText = urlStatus;
		} catch (Exception e) {
			Toast.makeText(context,
					"Unknown error in request: " + urlStatus, Toast.LENGTH_SHORT)
					.show();
			status = "ERROR";
			statusText = urlStatus;
		}
		return new String[] { status, statusText };
	}

	protected String doInBackground(String... fields) {
		HttpURLConnection conn;
		URL url;
		InputStream inputStream = null;
		BufferedReader br = null;
		StringBuilder sb = null;
		String line = "", returnedString = null;

		// Initially as a GET request
		try {
			// Separate out url from the list of request fields
			String addr = fields[0];
			url = new URL(addr);

			// Pull out which activity to announce back on
			action = context.getClass().getSimpleName() + fields[2];

			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");

			// Each timeout is 5 seconds. Expiry throws IOException, which yields a null result.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);

			conn.setRequestProperty("Content-Type",
					"text/plain; charset=UTF-8");

			conn.setRequestProperty("User-Agent", AppUtils.getUserAgent());

			conn.connect();
			// HttpURLConnection throws IOException here for HTTP error statuses, so those also
			// yield null.
			inputStream = conn.getInputStream();

			sb = new StringBuilder();

			if (inputStream == null) {
				// Nothing to do
				return null;
			}

			try {
				br = new BufferedReader(new InputStreamReader(inputStream));

				while ((line = br.readLine()) != null) {
					// readLine drops line breaks, so a multi-line body is joined without
					// separators before trimming.
					sb.append(line);
				}

				if (sb.length() == 0) {
					return null;
				}

				returnedString = sb.toString().trim();
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException ioe) {
					}
				}
			}
		} catch (ArrayIndexOutOfBoundsException oobe) {
			return null;
		} catch (IOException ioe) {
			return null;
		} catch (Exception e) {
			e.printStackTrace();

			return null;
		}

		return returnedString;
	}

	protected void onProgressUpdate(Integer... progress) {
		// No progress bar yet...
	}

	@Override
	protected void onPostExecute(String result) {
		try {
			String[] status = parseStatus(result);

			// Make sure there is detailed message structure before broadcast
			if (status.length > 1) {
				Intent intent = new Intent(action);
				// Shared status
				intent.putExtra("com.dornenor.ebulksms.STATUS", status[0]);
				// Detailed status text
				intent.putExtra("com.dornenor.ebulksms.STATUS_TEXT", status[1]);

				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			} else {
				// Basic message only
				Toast.makeText(context, status[1], Toast.LENGTH_SHORT).show();
			}
		} catch (WindowManager.BadTokenException bte) {
			// Window is no longer available for the result
			String[] status = { "ERROR", "Network connection failed" };

			Toast.makeText(context, "Upload status: " + status[1],
					Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
