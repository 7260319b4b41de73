/*
 * Backs a checkable contact list whose rows come from a JSON array of contact objects with id,
 * title, firstname, lastname and mobilenumber fields. The original array is kept aside while a
 * Filter builds a narrowed array on its worker thread. publishResults swaps that array in and
 * rebuilds the check flags on the UI thread. getView and getItem index the current array, so
 * positions follow the latest filter result.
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

public class JsonContactAdapter extends BaseAdapter implements Filterable{
    /**
     * allContacts is the array given to the constructor. contacts is what the list shows: either
     * that same array or a filtered one.
     */
    private JSONArray allContacts, contacts;
    private boolean[] checkedItems;
    private boolean allChecked;
    /**
     * Static, so each new adapter replaces the inflater that every instance uses.
     */
    private static LayoutInflater inflater = null;

    public JsonContactAdapter(Context context, JSONArray contacts) {
        inflater = LayoutInflater.from(context);

        allChecked = false;
        this.allContacts = contacts;
        this.contacts = contacts;
        this.checkedItems = new boolean[contacts.length()];
    }

    public void setAllChecked(Boolean checked) {
        allChecked = checked;
        // Clears every per-row flag, with the new array sized from the full array rather than the
        // filtered one.
        checkedItems = new boolean[this.allContacts.length()];
    }

    public void setItemChecked(int pos, Boolean checked) {
        // pos must be below the flag array length, or this throws ArrayIndexOutOfBoundsException.
        checkedItems[pos] = checked;
    }

    public int getCount() {
        return contacts.length();
    }

    public Filter getFilter() {
        return new Filter() {
            protected FilterResults performFiltering(CharSequence searchText) {
                final FilterResults results = new FilterResults();

                if (searchText != null && searchText.length() != 0) {
                    JSONArray currentContacts = new JSONArray();

                    // Lowercased so that matching ignores case against the lowercased title, first
                    // name and last name. The phone number is not searched. For example "mr" keeps
                    // a contact whose title is "Mr".
                    searchText = searchText.toString().toLowerCase();

                    int length = allContacts.length();

                    for (int i = 0; i < length; i++) {
                        JSONObject contact = new JSONObject();
                        String title = "", firstname = "", lastname = "";

                        try {
                            contact = allContacts.getJSONObject(i);
                            title = contact.getString("title").toLowerCase();
                            firstname = contact.getString("firstname").toLowerCase();
                            lastname = contact.getString("lastname").toLowerCase();
                        } catch (JSONException ignored) {
                            title = "";
                            firstname = "";
                        }

                        if (title.contains(searchText) || firstname.contains(searchText) || lastname.contains(searchText))
                            currentContacts.put(contact);
                    }

                    results.values = currentContacts;
                    results.count = currentContacts.length();
                } else {
                    // A null or empty search restores the original array itself, with its full
                    // length as the count.
                    results.values = allContacts;
                    results.count = allContacts.length();
                }

                return results;
            }

            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Both branches of performFiltering store a JSONArray, so this cast holds.
                contacts = (JSONArray) results.values;
                // A new result array moves positions, so the per-row check flags are reset here,
                // on the UI thread.
                checkedItems = new boolean[results.count];
                notifyDataSetChanged();
            }
        };
    }

    public Object getItem(int position) {
        Object object = null;
        try {
            // Returns the contact object at the position, or null when get throws JSONException;
            // the stack trace is printed in that case.
            object = contacts.get(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }


    public long getItemId(int position) {
        return position;
    }

    private static class ViewHolder {
        public TextView idText;
        public TextView nameText;
        public TextView numberText;
        public CheckBox checkBox;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.dialog_contact_row, parent, false);
            holder = new ViewHolder();
            holder.checkBox = convertView.findViewById(R.id.checkbox);
            holder.idText = convertView.findViewById(R.id.contact_id);
            holder.nameText = convertView.findViewById(R.id.contact_name);
            holder.numberText = convertView.findViewById(R.id.contact_number);
            convertView.setTag(holder);
        }
        else
            holder = (ViewHolder) convertView.getTag();

        // Looks up the platform's holo light check box drawable by name in the "android" package,
        // on every bind.
        int resourceId = convertView.getResources().getIdentifier("btn_check_holo_light", "drawable", "android");
        holder.checkBox.setButtonDrawable(resourceId);

        // Starts from the select-all state, and a true per-row flag forces the box on. A false
        // flag cannot uncheck the box while allChecked is true. Positions past the end of the
        // array are skipped.
        holder.checkBox.setChecked(allChecked);
        if (position < checkedItems.length && checkedItems[position])
            holder.checkBox.setChecked(checkedItems[position]);

        if (contacts.length() > 0) {
            try {
                holder.idText.setText(contacts.getJSONObject(position).getString("id"));
                // Joins title, first name and last name with spaces and trims only the ends. So an
                // empty title with "Sam" and "Lee" gives "Sam Lee", but an empty middle field
                // still leaves two spaces inside.
                String contactFullname = contacts.getJSONObject(position).getString("title") + " " +
                        contacts.getJSONObject(position).getString("firstname") + " " +
                        contacts.getJSONObject(position).getString("lastname");

                holder.nameText.setText(contactFullname.trim());
                holder.numberText.setText(contacts.getJSONObject(position).getString("mobilenumber"));
            } catch (JSONException e) {
                holder.nameText.setText("");
                holder.numberText.setText("");
                e.printStackTrace();
            }
        } else {
            try {
                // Reads the same fields from the original array when the current array is empty.
                holder.idText.setText(allContacts.getJSONObject(position).getString("id"));
                String contactFullname = allContacts.getJSONObject(position).getString("title") + " " +
                        allContacts.getJSONObject(position).getString("firstname") + " " +
                        allContacts.getJSONObject(position).getString("lastname");

                holder.nameText.setText(contactFullname.trim());
                holder.numberText.setText(allContacts.getJSONObject(position).getString("mobilenumber"));
            } catch (JSONException e) {
                holder.idText.setText("");
                holder.nameText.setText("");
                holder.numberText.setText("");
                e.printStackTrace();
            }
        }

        return convertView;
    }
}
