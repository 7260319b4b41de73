/*
 * Supplies a list view with sent message rows from a JSON array, each showing a checkbox, sender
 * display name, message text, volume and relative dispatch time. The constructor stores the array
 * as both the full and the visible list. The filter from getFilter scans the full list, and
 * publishResults installs the result as the visible list. getCount, getItem and getView read only
 * the visible list. A row's checkbox shows the shared allChecked flag or its own per-row flag, and
 * setAllChecked and each published filter both replace the per-row flags with a fresh all-false
 * array.
 */
package com.dornenor.ebulksms;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SentSmsAdapter extends BaseAdapter implements Filterable {

    /**
     * Static, so all instances share one inflater, and each new adapter replaces it with one built
     * from its own context.
     */
    private static LayoutInflater inflater;

    /**
     * allItems is set only in the constructor and is what each filter scans; visibleItems begins
     * as the same array and holds the last published result.
     */
    private JSONArray allItems, visibleItems;

    /**
     * Flags indexed by visible position; true adds a check, while false leaves whatever allChecked
     * gives.
     */
    private boolean[] checkedStates;
    private boolean allChecked;


    public SentSmsAdapter(Context context,
                          JSONArray sentSmsItems) {
        inflater = LayoutInflater.from(context);
        this.allChecked = false;
        this.allItems = sentSmsItems;
        this.visibleItems = sentSmsItems;
        this.checkedStates = new boolean[sentSmsItems.length()];
    }

    /**
     * Changes the baseline for every row and discards all individual marks by allocating a new
     * array sized from the full list, so any selection made through setItemChecked must be
     * reapplied afterwards.
     */
    public void setAllChecked(Boolean allChecked){
        this.allChecked = allChecked;
        this.checkedStates = new boolean[allItems.length()];
    }

    /**
     * pos must lie within the flags array and checked must be non-null, or this throws; nothing
     * refreshes here, so the box changes on the row's next bind.
     */
    public void setItemChecked(int pos, Boolean checked){
        checkedStates[pos] = checked;
    }

    @Override
    public int getCount() {

        return visibleItems.length();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            // Case-insensitive match on displayname or messagetext: "hello" keeps a message whose
            // text is "Hello team". Both keys are read before the test, so a matching sender is
            // dropped when messagetext is missing.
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
                            // Get message sender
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

                    // Filtering shifts row positions, so publishResults resets the flags that
                    // would otherwise mark different messages.
                    fResults.values = filteredResults;
                    fResults.count = filteredResults.length();

                } else {
                    // A null or empty constraint restores the full list.
                    fResults.values = allItems;
                    fResults.count = allItems.length();
                }
                return fResults;
            }

            @Override
            protected void publishResults(CharSequence constraint,
                                          FilterResults results) {
                // Runs on the UI thread. The array is swapped and the checked states reset, one
                // for each of its rows, before notifying, so getCount and getView agree with the
                // refresh.
                visibleItems = (JSONArray) results.values;
                checkedStates = new boolean[results.count];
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

    /**
     * The id is the visible position, so it changes when a filter moves a message.
     */
    public long getItemId(int i) {
        return i;
    }

    /**
     * Binds the visible row at position, reusing the SentSmsHolder stored on a recycled view's tag
     * instead of repeating findViewById.
     */
    public View getView(final int position, View view, ViewGroup viewGroup) {
        SentSmsHolder sentSmsHolder = null;

        if (view == null) {
            view = inflater.inflate(R.layout.sentsms_row, viewGroup, false);

            sentSmsHolder = new SentSmsHolder();

            sentSmsHolder.checkBox = view.findViewById(R.id.checkbox);
            sentSmsHolder.senderName = view.findViewById(R.id.sender_name);
            sentSmsHolder.messageText = view.findViewById(R.id.message_text);
            sentSmsHolder.dispatchTime = view.findViewById(R.id.dispatch_time);
            sentSmsHolder.volume = view.findViewById(R.id.sms_volume);
            view.setTag(sentSmsHolder);

        } else {
            sentSmsHolder = (SentSmsHolder) view.getTag();
        }

        // Set the checkbox appearance
        int id = view.getResources().getIdentifier("btn_check_holo_light", "drawable", "android");
        sentSmsHolder.checkBox.setButtonDrawable(id);


        // Reset on every bind so a recycled view never carries the previous message's mark; the
        // bounds test keeps an out-of-range position from throwing.
        sentSmsHolder.checkBox.setChecked(allChecked);
        if (position < checkedStates.length && checkedStates[position]) {
            sentSmsHolder.checkBox.setChecked(checkedStates[position]);
        }


        // Setting all values in listview;
        int nCount = visibleItems.length();
        try {
            if (nCount > 0) {
                sentSmsHolder.senderName.setText(visibleItems.getJSONObject(position).getString("displayname"));
                sentSmsHolder.messageText.setText((visibleItems.getJSONObject(position).getString("messagetext")));
                // getString turns a numeric volume into its text form, so the JSON value need not
                // be a string.
                sentSmsHolder.volume.setText(visibleItems.getJSONObject(position).getString("volume"));
                String strDate = visibleItems.getJSONObject(position).getString("dispatchtime");
                sentSmsHolder.dispatchTime.setText(AppUtils.formatRelativeDate(strDate));
            } else {
                sentSmsHolder.senderName.setText((allItems.getJSONObject(position).getString("displayname")));
                sentSmsHolder.messageText.setText((allItems.getJSONObject(position).getString("messagetext")));
                sentSmsHolder.volume.setText(allItems.getJSONObject(position).getString("volume"));
                String strDate = allItems.getJSONObject(position).getString("dispatchtime");
                sentSmsHolder.dispatchTime.setText(AppUtils.formatRelativeDate(strDate));
            }
        } catch (JSONException e) {
            // All four fields are blanked so a recycled view never keeps another message's text
            // when a key is missing.
            sentSmsHolder.senderName.setText("");
            sentSmsHolder.messageText.setText("");
            sentSmsHolder.volume.setText("");
            sentSmsHolder.dispatchTime.setText("");
            e.printStackTrace();
        }

        return view;
    }

    private static class SentSmsHolder {

        public TextView senderName;
        public TextView messageText;
        public TextView dispatchTime;
        public TextView volume;
        public CheckBox checkBox;
    }

}
