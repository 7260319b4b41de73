/*
 * Feeds a list view with contact group rows from a JSON array, each showing a checkbox, title,
 * description, contact count and relative creation date. The constructor stores the array as both
 * the full and the visible list. The filter from getFilter builds a narrower array from the full
 * list, and publishResults makes it the visible one. getCount, getItem and getView read only the
 * visible array, so every row position refers to it. A checkbox shows the shared allChecked flag
 * or its row's own flag, and setAllChecked and each published filter both discard the per-row
 * flags.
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

public class ContactGroupAdapter extends BaseAdapter implements Filterable {

    public final String tag = ContactGroupAdapter.class.getSimpleName();
    /**
     * Static, so all instances share one inflater, and each new adapter replaces it with one built
     * from its own context.
     */
    private static LayoutInflater inflater;

    /**
     * allItems is set only in the constructor and is the source every filter scans; visibleItems
     * starts as the same array and later holds the last published result.
     */
    private JSONArray allItems, visibleItems;

    /**
     * Indexed by visible position; a true flag can only add a check, never clear one.
     */
    private boolean[] checkedStates;
    private boolean allChecked;


    public ContactGroupAdapter(Context context,
                          JSONArray contactGroupItems) {
        inflater = LayoutInflater.from(context);
        this.allChecked = false;
        this.allItems = contactGroupItems;
        this.visibleItems = contactGroupItems;
        this.checkedStates = new boolean[contactGroupItems.length()];
    }

    /**
     * Sets the baseline for all rows and swaps in a fresh all-false flags array sized from the
     * full list, so earlier setItemChecked calls are lost; after setAllChecked(false) no row is
     * checked until setItemChecked is called again.
     */
    public void setAllChecked(Boolean allChecked){
        this.allChecked = allChecked;
        this.checkedStates = new boolean[allItems.length()];
    }

    /**
     * pos must be a visible-row position below the flags length or the array access throws, and a
     * null Boolean throws on unboxing; the new state shows only when getView next binds that row.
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
            // Both title and description are read before the test, so a group whose title matches
            // is still dropped if it lacks a description. For example "Sales" becomes "sales" and
            // keeps a group titled "Q3 Sales Team".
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
                            // Get contact group
                            item = allItems.getJSONObject(i);
                            String title= item.getString("title").toLowerCase();
                            String description = item.getString("description").toLowerCase();
                            if (title.contains(filterText) || description.contains(filterText)) {
                                filteredResults.put(item);
                            }
                        } catch (JSONException e) {
                            // Entries that cannot be read never match
                        }
                    }

                    // Filtering shifts row positions, so publishResults resets the flags that
                    // would otherwise land on different groups.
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
                // Runs on the UI thread after performFiltering. The array is swapped and the
                // checked states reset, one for each of its rows, before notifying, so getCount
                // and getView agree with the refresh.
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
     * The visible position doubles as the id, so a group's id changes whenever a filter moves it.
     */
    public long getItemId(int i) {
        return i;
    }

    /**
     * Binds the visible row at position; a ContactGroupHolder kept as the view's tag spares
     * repeating findViewById when the list view hands back a recycled view.
     */
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ContactGroupHolder contactGroupHolder = null;

        if (view == null) {
            view = inflater.inflate(R.layout.contactgroup_row, viewGroup, false);

            contactGroupHolder = new ContactGroupHolder();

            contactGroupHolder.checkBox = view.findViewById(R.id.checkbox);
            contactGroupHolder.title = view.findViewById(R.id.title);
            contactGroupHolder.description = view.findViewById(R.id.description);
            contactGroupHolder.created = view.findViewById(R.id.created);
            contactGroupHolder.contactCount = view.findViewById(R.id.contacts_count);
            view.setTag(contactGroupHolder);

        } else {
            contactGroupHolder = (ContactGroupHolder) view.getTag();
        }

        // Set the checkbox appearance
        int id = view.getResources().getIdentifier("btn_check_holo_light", "drawable", "android");
        contactGroupHolder.checkBox.setButtonDrawable(id);


        // The checkbox is set on every bind because a recycled view would otherwise keep the
        // previous row's mark; the bounds test stops an out-of-range position from throwing.
        contactGroupHolder.checkBox.setChecked(allChecked);
        if (position < checkedStates.length && checkedStates[position]) {
            contactGroupHolder.checkBox.setChecked(checkedStates[position]);
        }


        // Setting all values in listview;
        int nCount = visibleItems.length();
        try {
            String strDate;
            if (nCount > 0) {
                contactGroupHolder.title.setText(visibleItems.getJSONObject(position).getString("title"));
                contactGroupHolder.description.setText((visibleItems.getJSONObject(position).getString("description")));
                contactGroupHolder.contactCount.setText(visibleItems.getJSONObject(position).getString("contact_count"));
                strDate = visibleItems.getJSONObject(position).getString("created");
                contactGroupHolder.created.setText(AppUtils.formatRelativeDate(strDate));
            } else {
                contactGroupHolder.title.setText((allItems.getJSONObject(position).getString("title")));
                contactGroupHolder.description.setText((allItems.getJSONObject(position).getString("description")));
                contactGroupHolder.contactCount.setText(allItems.getJSONObject(position).getString("contact_count"));
                strDate = allItems.getJSONObject(position).getString("created");
                contactGroupHolder.created.setText(AppUtils.formatRelativeDate(strDate));
            }
        } catch (JSONException e) {
            // Every field is blanked, even ones already filled before the failing read, so a
            // recycled view never shows another group's text when a key is missing.
            contactGroupHolder.title.setText("");
            contactGroupHolder.description.setText("");
            contactGroupHolder.contactCount.setText("");
            contactGroupHolder.created.setText("");
            e.printStackTrace();
        }

        return view;
    }

    private static class ContactGroupHolder {

        public TextView title;
        public TextView description;
        public TextView contactCount;
        public TextView created;
        public CheckBox checkBox;
    }

}
