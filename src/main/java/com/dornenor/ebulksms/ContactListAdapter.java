/*
 * Backs a checkable contact list that shows names and phone numbers from two parallel lists, where
 * the same index in each list is one contact. The full lists are kept aside while a Filter builds
 * narrowed copies on its worker thread. publishResults then swaps those copies in and rebuilds the
 * check flags. getItem and getContact index the narrowed lists, so a row position always refers to
 * the current filtered view, not to the full lists.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ContactListAdapter extends BaseAdapter implements Filterable{
    private ArrayList<String> allNames, filteredNames;
    private ArrayList<String> allNumbers, filteredNumbers;
    /**
     * One flag per visible row, indexed by filtered position. It is replaced whenever the filter
     * publishes or setAllChecked runs, so earlier per-row choices are dropped.
     */
    private boolean[] checkedItems;
    private boolean allChecked;
    /**
     * Static, so every new adapter overwrites the inflater that all instances use with one built
     * from its own context.
     */
    private static LayoutInflater inflater = null;

    public ContactListAdapter(Context context, ArrayList<String>names, ArrayList<String>numbers)
    {
        inflater = LayoutInflater.from(context);

        allChecked = false;
        allNames = names;
        filteredNames = names;
        allNumbers = numbers;
        filteredNumbers = numbers;
        // The given lists are kept as they are, so names and numbers must be the same length. Both
        // also serve as the filtered lists until a filter runs.
        checkedItems = new boolean[numbers.size()];
    }

    public void setAllChecked(Boolean checked)
    {
        allChecked = checked;
        // Clears every per-row flag, with the new array sized from the full list rather than the
        // filtered one.
        checkedItems = new boolean[allNames.size()];
    }

    public void setItemChecked(int pos, Boolean checked)
    {
        // pos is a filtered row position and must be below the flag array length, or this throws
        // ArrayIndexOutOfBoundsException.
        checkedItems[pos] = checked;
    }

    public int getCount() {
        return this.filteredNames.size();
    }

    public Filter getFilter()
    {
        return new Filter() {
            protected FilterResults performFiltering(CharSequence searchText) {
                final FilterResults results = new FilterResults();
                // The two lists travel to publishResults in this map under the keys "names" and
                // "numbers", so both methods must use the same keys.
                Map<String, ArrayList<String>> arrayMap = new HashMap<>();

                arrayMap.put("names", allNames);
                arrayMap.put("numbers", allNumbers);


                if (searchText != null && searchText.length() != 0) {
                    ArrayList<String> namesList =  new ArrayList<>();
                    ArrayList<String> numbersList = new ArrayList<>();
                    searchText = searchText.toString().toLowerCase();
                    // Numeric text is matched against numbers as typed. Any other text is matched
                    // against names without regard to case, because the names are lowercased
                    // before contains. For example "ad" keeps "Brad" and "Adam" but not "Ben".
                    Boolean isNumeric = AppUtils.isNumeric(searchText.toString());

                    if (isNumeric) {
                        for (int i = 0; i < allNumbers.size(); i++) {
                            String number = allNumbers.get(i);
                            if (number.contains(searchText)) {
                                namesList.add(allNames.get(i));
                                // Adding the name and number together keeps the two result lists
                                // aligned by index.
                                numbersList.add(number);
                            }
                        }
                    } else {
                        for (int i = 0; i < allNames.size(); i++) {
                            String name = allNames.get(i);
                            if (name.toLowerCase().contains(searchText)) {
                                namesList.add(name);
                                numbersList.add(allNumbers.get(i));
                            }
                        }
                    }

                    // Drops the full-list entries put earlier; they are used only by the
                    // empty-search branch.
                    arrayMap.clear();
                    arrayMap.put("names", namesList);
                    arrayMap.put("numbers", numbersList);
                    results.values = arrayMap;
                    results.count = namesList.size();
                } else {
                    // A null or empty search hands back the full lists themselves, with the full
                    // count.
                    results.values = arrayMap;
                    results.count = allNames.size();
                }
                return results;
            }

            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                Map<String, ArrayList<String>> arrayMap;
                arrayMap = (HashMap<String, ArrayList<String>>) results.values;
                filteredNames = arrayMap.get("names");
                filteredNumbers = arrayMap.get("numbers");
                // A new result list moves positions, so the per-row check flags are reset here,
                // on the UI thread, with a flag for each row.
                checkedItems = new boolean[results.count];
                notifyDataSetChanged();
            }
        };
    }

    public Object getItem(int position) {
        return this.filteredNumbers.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    private static class ViewHolder {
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
            holder.nameText = convertView.findViewById(R.id.contact_name);
            holder.numberText = convertView.findViewById(R.id.contact_number);
            convertView.setTag(holder);
        }
        else
            holder = (ViewHolder) convertView.getTag();

        // Starts from the select-all state, and a true per-row flag then forces the box on. A
        // false flag cannot uncheck the box while allChecked is true. The length guard skips
        // positions past the end of the array instead of throwing.
        holder.checkBox.setChecked(allChecked);
        if (position < checkedItems.length && checkedItems[position])
            holder.checkBox.setChecked(checkedItems[position]);

        if (this.filteredNames.size() > 0) {
            holder.nameText.setText(filteredNames.get(position));
            holder.numberText.setText(filteredNumbers.get(position));
        } else {
            holder.nameText.setText(allNames.get(position));
            holder.numberText.setText(allNumbers.get(position));
        }

        return convertView;
    }

    public String[] getContact(int position)
    {
        // Returns the name and the number at a filtered position as a two-element array, name
        // first.
        return new String[] { filteredNames.get(position), filteredNumbers.get(position)};
    }
}
