/*
 * Supplies a list view with notification rows from a JSON array, each showing a sender display
 * name, message text rendered from HTML and a relative dispatch time. The constructor stores the
 * array as both the full and the visible list. The filter from getFilter scans the full list, and
 * publishResults replaces the visible list before asking the view to refresh. getCount, getItem
 * and getView all index the visible list, so positions always refer to the latest filter result.
 */
package com.dornenor.ebulksms;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationAdapter extends BaseAdapter implements Filterable {

    /**
     * Static, so all instances share one inflater, and each new adapter replaces it with one built
     * from its own context.
     */
    private static LayoutInflater inflater;

    /**
     * allItems is set only in the constructor and is what each filter scans; visibleItems begins
     * as the same array and tracks the last published result.
     */
    private JSONArray allItems, visibleItems;

    public NotificationAdapter(Context context,
                          JSONArray notificationItems) {
        inflater = LayoutInflater.from(context);
        this.allItems = notificationItems;
        this.visibleItems = notificationItems;
    }

    @Override
    public int getCount() {

        return visibleItems.length();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            // Matches case-insensitively against displayname or messagetext. messagetext is
            // compared as raw stored text, so markup inside it can match too. An item whose
            // display name matches is still dropped if it lacks messagetext.
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Holds the results of a filtering operation in values
                FilterResults fResults = new FilterResults();
                if ((constraint != null) && (constraint.length() != 0)) {
                    JSONArray filteredResults = new JSONArray();
                    final String filterText = constraint.toString().toLowerCase();
                    JSONObject item;
                    int nCount = allItems.length();
                    for (int i = 0; i < nCount; i++) {
                        item = new JSONObject();
                        try {
                            // Get sender
                            item = allItems.getJSONObject(i);
                            String senderName= item.getString("displayname").toLowerCase();
                            String messageText = item.getString("messagetext").toLowerCase();
                            if (senderName.contains(filterText) || messageText.contains(filterText)) {
                                filteredResults.put(item);
                            }
                        } catch (JSONException e) {
                            // Entries that cannot be read never match
                        }
                    }
                    fResults.values = filteredResults;
                    fResults.count = filteredResults.length();

                } else {
                    // The full list is handed back as the same object, so the visible array again
                    // becomes allItems itself.
                    fResults.values = allItems;
                    fResults.count = allItems.length();
                }
                return fResults;
            }

            @Override
            protected void publishResults(CharSequence constraint,
                                          FilterResults results) {
                // The swap must come before notifyDataSetChanged so that getCount and getView
                // already see the new array when the list rebinds.
                visibleItems = (JSONArray) results.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Returns the JSONObject at the visible position, or null after logging when nothing is stored
     * there.
     */
    public Object getItem(int i) {

        try {
            return visibleItems.get(i);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public long getItemId(int i) {
        return i;
    }

    /**
     * Binds the visible row at position, caching the three text views in a NotificationHolder on
     * the view's tag so recycled views skip findViewById.
     */
    public View getView(final int position, View view, ViewGroup viewGroup) {
        NotificationHolder notificationHolder = null;

        if (view == null) {
            view = inflater.inflate(R.layout.notification_row, viewGroup, false);

            notificationHolder = new NotificationHolder();

            notificationHolder.senderName = view.findViewById(R.id.sender_name);
            notificationHolder.messageText = view.findViewById(R.id.message_text);
            notificationHolder.dispatchTime = view.findViewById(R.id.dispatch_time);
            view.setTag(notificationHolder);

        } else {
            notificationHolder = (NotificationHolder) view.getTag();
        }

        // Setting all values
        int nCount = visibleItems.length();
        try {
            String strDate;
            if (nCount > 0) {
                notificationHolder.senderName.setText(visibleItems.getJSONObject(position).getString("displayname"));
                // The one-argument fromHtml always runs first; on API 24 (N) and later its result
                // is replaced straight away by the FROM_HTML_MODE_COMPACT rendering, so older
                // versions keep the legacy form.
                notificationHolder.messageText.setText(Html.fromHtml(visibleItems.getJSONObject(position).getString("messagetext")));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    notificationHolder.messageText.setText(Html.fromHtml(visibleItems.getJSONObject(position).getString("messagetext"),
                            Html.FROM_HTML_MODE_COMPACT));
                }
                strDate = visibleItems.getJSONObject(position).getString("dispatchtime");
                notificationHolder.dispatchTime.setText(AppUtils.formatRelativeDate(strDate));
            } else {
                notificationHolder.senderName.setText(allItems.getJSONObject(position).getString("displayname"));
                notificationHolder.messageText.setText(Html.fromHtml((allItems.getJSONObject(position).getString("messagetext"))));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    notificationHolder.messageText.setText(Html.fromHtml(allItems.getJSONObject(position).getString("messagetext"),
                            Html.FROM_HTML_MODE_COMPACT));
                }
                strDate = allItems.getJSONObject(position).getString("dispatchtime");
                notificationHolder.dispatchTime.setText(AppUtils.formatRelativeDate(strDate));
            }
        } catch (JSONException e) {
            // All three fields are blanked so a recycled view never keeps another notification's
            // text when a key is missing.
            notificationHolder.senderName.setText("");
            notificationHolder.messageText.setText("");
            notificationHolder.dispatchTime.setText("");
            e.printStackTrace();
        }

        return view;
    }

    private static class NotificationHolder {

        public TextView senderName;
        public TextView messageText;
        public TextView dispatchTime;
    }

}
