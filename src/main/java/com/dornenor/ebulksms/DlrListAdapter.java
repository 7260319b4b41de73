/*
 * Backs a list of delivery report rows held as a JSON array. Each row shows a serial number, the
 * mobile number and status, and a checkbox, and is tinted by its delivery status id. The full
 * array stays in allItems, while visibleItems holds what the list currently shows. The Filter
 * swaps visibleItems for a case-insensitive match on number or status and then refreshes the list.
 * Check state is a global allChecked flag plus a per-position array. Both setAllChecked and each
 * filter result recreate that array empty, so flags set by setChecked last only until the next
 * reset.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DlrListAdapter extends BaseAdapter implements Filterable {
	private static LayoutInflater inflater;

	/**
	 * allItems is never replaced after construction. visibleItems starts as the same array and is
	 * reassigned by publishResults, so every position the list passes in refers to visibleItems.
	 */
	private JSONArray allItems, visibleItems;

	/**
	 * Indexed by visible position, not by entry, and sized to the row count when created; a true
	 * flag only adds a check on top of allChecked.
	 */
	private boolean[] checkedItems;

	private boolean allChecked;

	public DlrListAdapter(Context context, JSONArray data) {
		inflater = LayoutInflater.from(context);

		allChecked = false;

		allItems = data;

		// Start with all items displayed
		visibleItems = data;

		checkedItems = new boolean[data.length()];
	}

	/**
	 * Changing the global state also drops all individual flags, e.g. setChecked(2, true) followed
	 * by setAllChecked(false) leaves row 2 unchecked. Neither this nor setChecked calls
	 * notifyDataSetChanged.
	 */
	public void setAllChecked(Boolean state) {
		allChecked = state;

		// Reset or initialize check state array
		checkedItems = new boolean[allItems.length()];
	}

	/**
	 * Position must be below the current flag array length, which after filtering is the filtered
	 * row count.
	 */
	public void setChecked(int position, Boolean state) {
		checkedItems[position] = state;
	}

	// Lookup row color according to delivery status
	public int colorForStatus(int dlrstatus_id) {
		// Returns a color resource id, not a color, and getView resolves it with getColor.
		// Example: dlrstatus_id 1 gives lightgreen_A100, while 3 or any other unlisted id falls to
		// grey_100.
		switch (dlrstatus_id) {
		case 1:
			return R.color.lightgreen_A100;
		case 2:
			return R.color.blue_50;
		default:
			return R.color.grey_100;
		}
	}

	public int getCount() {
		return visibleItems.length();
	}

	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();

				// An empty term restores the original array itself, so visibleItems becomes
				// allItems again.
				if (constraint == null || constraint.length() == 0) {
					// When no search term has been entered, display all items
					filterResults.values = allItems;
					filterResults.count = allItems.length();
				} else {
					JSONArray filteredItems = new JSONArray();

					// Lower-casing both the term and the fields makes the match case-insensitive,
					// e.g. "DEL" matches a status of "Delivered".
					String searchStr = constraint.toString().toLowerCase();

					JSONObject itemObj;

					String mobileNumber, mobileStatus;

					// Compare search term against each contact list entry
					for (int i = 0, l = allItems.length(); i < l; i++) {
						itemObj = new JSONObject();
						try {
							itemObj = allItems.getJSONObject(i);

							mobileNumber = itemObj.getString("mobilenumber")
									.toLowerCase();
							mobileStatus = itemObj.getString("status")
									.toLowerCase();
						} catch (JSONException e) {
							// Both fields are cleared even if only one key was missing, and empty
							// strings never contain the non-empty term, so such an entry is left
							// out of the results.
							mobileNumber = "";
							mobileStatus = "";
						}

						// Substring match on either field, e.g. "080" keeps every number
						// containing 080 anywhere, not only at the start.
						if (mobileNumber.contains(searchStr)
								|| mobileStatus.contains(searchStr)) {
							// Add all items to new array which include the
							// search
							// term
							filteredItems.put(itemObj);
						}
					}

					filterResults.values = filteredItems;
					filterResults.count = filteredItems.length();
				}

				return filterResults;
			}

			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// Display filtered results (or all results when no search item
				// has
				// been entered)
				visibleItems = (JSONArray) results.values;

				// Positions have moved, so the check flags start over, one for each row shown
				checkedItems = new boolean[results.count];

				// Refresh the list with new content
				notifyDataSetChanged();
			}

		};
	}

	public Object getItem(int position) {
		try {
			return visibleItems.get(position);
		} catch (JSONException e) {
			e.printStackTrace();

			return null;
		}
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		RowHolder holder;

		// Recycled rows already carry their RowHolder in the tag, so the view lookups run only
		// when a row is first inflated.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.dialog_dlr_row, parent,
					false);

			holder = new RowHolder();

			holder.checkBox = convertView
					.findViewById(R.id.checkbox);
			holder.serialNumber = convertView
					.findViewById(R.id.serial_no);
			holder.contactNumber = convertView
					.findViewById(R.id.contact_number);
			holder.contactStatus = convertView
					.findViewById(R.id.contact_status);
			holder.rowContainer = convertView
					.findViewById(R.id.row_container);

			convertView.setTag(holder);
		} else {
			holder = (RowHolder) convertView.getTag();
		}

		// Use the platform's holo light checkbox drawable
		int id = convertView.getResources().getIdentifier(
				"btn_check_holo_light", "drawable", "android");
		// The drawable id is looked up by name in the platform package on every bind.
		holder.checkBox.setButtonDrawable(id);

		int items = visibleItems.length();
		try {
			if (items > 0) {
				// Serial numbers count from 1 by visible position, so they renumber after
				// filtering, e.g. position 0 shows "1. ".
				holder.serialNumber.setText(position + 1 + ". ");
				holder.contactNumber.setText(visibleItems.getJSONObject(
						position).getString("mobilenumber"));
				holder.contactStatus.setText(visibleItems.getJSONObject(
						position).getString("status"));
				holder.rowContainer.setBackgroundColor(convertView
						.getResources().getColor(
								colorForStatus(visibleItems.getJSONObject(
										position).getInt("dlrstatus_id"))));
			} else {
				holder.serialNumber.setText(position + 1 + ". ");
				holder.contactNumber.setText(allItems.getJSONObject(position)
						.getString("mobilenumber"));
				holder.contactStatus.setText(allItems.getJSONObject(position)
						.getString("status"));
				holder.rowContainer.setBackgroundColor(convertView
						.getResources().getColor(
								colorForStatus(allItems.getJSONObject(position)
										.getInt("dlrstatus_id"))));
			}
		} catch (JSONException e) {
			// Text fields are cleared so a recycled row does not keep the previous entry's values;
			// the checkbox is still set below.
			holder.serialNumber.setText("");
			holder.contactNumber.setText("");
			holder.contactStatus.setText("");

			e.printStackTrace();
		}

		// Apply the overall check state by default
		holder.checkBox.setChecked(allChecked);

		// But if this item has been checked individually, override
		if (position < checkedItems.length && checkedItems[position]) {
			// Only a true flag is applied, so an individual flag can add a check when allChecked
			// is false but never clear one when it is true. The length test guards positions
			// beyond the flag array.
			holder.checkBox.setChecked(checkedItems[position]);
		}

		return convertView;
	}

	/**
	 * Caches one row's child views so getView can rebind a recycled row without searching the
	 * layout again.
	 */
	private static class RowHolder {
		public LinearLayout rowContainer;
		public CheckBox checkBox;
		public TextView serialNumber;
		public TextView contactNumber;
		public TextView contactStatus;
	}
}
