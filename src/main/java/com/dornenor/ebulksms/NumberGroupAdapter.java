/*
 * Backs a list view of number groups, each row showing a checkbox, a one-based serial number, a
 * title and a contact count read from a JSON array. The full array stays unchanged while the
 * filter from getFilter matches titles and publishes a narrower visible array. getCount, getItem
 * and getView index only that visible array. A row is checked when the shared allChecked flag is
 * set or its own flag is true, and both setAllChecked and each published filter replace the
 * per-row flags with a fresh all-false array.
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

public class NumberGroupAdapter extends BaseAdapter implements Filterable {

    /**
     * Static and shared across instances; each constructor replaces it with an inflater for its
     * own context.
     */
    private static LayoutInflater inflater;

    private JSONArray allItems, visibleItems;

    /**
     * One flag per visible position; a true flag adds a check on top of allChecked but cannot
     * remove one.
     */
    private boolean[] checkedStates;
    private boolean allChecked;


    public NumberGroupAdapter(Context context,
                          JSONArray numberGroupItems) {
        inflater = LayoutInflater.from(context);
        this.allChecked = false;
        this.allItems = numberGroupItems;
        this.visibleItems = numberGroupItems;
        this.checkedStates = new boolean[numberGroupItems.length()];
    }

    /**
     * Applies one baseline to every row and drops all individual flags, sizing the new array from
     * the full list; a later setItemChecked is needed to mark single rows again.
     */
    public void setAllChecked(Boolean allChecked){
        this.allChecked = allChecked;
        this.checkedStates = new boolean[allItems.length()];
    }

    /**
     * pos must be a visible position within the flags array, and checked must not be null; the
     * change appears on the next getView for that row.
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
            // Only the title is tested, case-insensitively: "staff" keeps a group titled "Field
            // Staff" and drops one titled "Managers".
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
                            // Get number group
                            item = allItems.getJSONObject(i);
                            String title= item.getString("title").toLowerCase();
                            if (title.contains(filterText)) {
                                filteredResults.put(item);
                            }
                        } catch (JSONException e) {
                            // Entries that cannot be read never match
                        }
                    }

                    // Filtering shifts row positions, so publishResults resets the flags that
                    // would otherwise mark different groups.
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

    public Object getItem(int i) {

        try {
            return visibleItems.get(i);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the visible position, so an item's id changes whenever a filter moves it.
     */
    public long getItemId(int i) {
        return i;
    }

    /**
     * Binds the visible row at position, reusing the NumberGroupHolder stored on a recycled view's
     * tag instead of repeating findViewById.
     */
    public View getView(final int position, View view, ViewGroup viewGroup) {
        NumberGroupHolder numberGroupHolder = null;

        if (view == null) {
            view = inflater.inflate(R.layout.dialog_numbergroup_row, viewGroup, false);

            numberGroupHolder = new NumberGroupHolder();

            numberGroupHolder.checkBox = view.findViewById(R.id.checkbox);
            numberGroupHolder.serialNo = view.findViewById(R.id.serial_no);
            numberGroupHolder.title = view.findViewById(R.id.title);
            numberGroupHolder.contactCount = view.findViewById(R.id.contact_count);
            view.setTag(numberGroupHolder);

        } else {
            numberGroupHolder = (NumberGroupHolder) view.getTag();
        }

        // Set the checkbox appearance
        int id = view.getResources().getIdentifier("btn_check_holo_light", "drawable", "android");
        numberGroupHolder.checkBox.setButtonDrawable(id);

        // Setting all values in listview;
        int nCount = visibleItems.length();
        try {
            if (nCount > 0) {
                // The serial follows the visible position, so position 0 shows "1. " and numbering
                // restarts at 1 after each filter.
                numberGroupHolder.serialNo.setText((position+1) + ". ");
                numberGroupHolder.title.setText(visibleItems.getJSONObject(position).getString("title"));
                numberGroupHolder.contactCount.setText(visibleItems.getJSONObject(position).getString("contact_count"));
            } else {
                numberGroupHolder.serialNo.setText((position+1) + ". ");
                numberGroupHolder.title.setText((allItems.getJSONObject(position).getString("title")));
                numberGroupHolder.contactCount.setText(allItems.getJSONObject(position).getString("contact_count"));
            }
        } catch (JSONException e) {
            // Blanking all three fields stops a recycled view from showing another group's serial
            // or text when a key is missing.
            numberGroupHolder.serialNo.setText("");
            numberGroupHolder.title.setText("");
            numberGroupHolder.contactCount.setText("");
            e.printStackTrace();
        }

        // Set on every bind, after the text, so a reused view never keeps the earlier row's mark;
        // with allChecked true, a false row flag still leaves the box checked.
        numberGroupHolder.checkBox.setChecked(allChecked);
        if (position < checkedStates.length && checkedStates[position]) {
            numberGroupHolder.checkBox.setChecked(checkedStates[position]);
        }

        return view;
    }

    private static class NumberGroupHolder {

        public TextView serialNo;
        public TextView title;
        public TextView contactCount;
        public CheckBox checkBox;
    }

}
