/*
 * Runs AppUtils.syncContacts with the context given at construction on a background thread and
 * always reports true; onPostExecute adds nothing beyond the base class.
 */
package com.dornenor.ebulksms;

import android.content.Context;
import android.os.AsyncTask;

public class BackgroundLoadTask extends AsyncTask<String, Void, Boolean> {

    private Context context;

    public BackgroundLoadTask(Context context) {

        this.context = context;
    }

    @Override
    protected Boolean doInBackground(String... string) {

        AppUtils.syncContacts(this.context);

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
    }
}
