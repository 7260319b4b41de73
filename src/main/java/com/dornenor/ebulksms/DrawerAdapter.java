/*
 * Supplies navigation drawer rows from two parallel arrays, pairing the label and icon resource at
 * the same index in each row. The row count comes from labels alone, so icons needs at least as
 * many entries. Recycled rows reuse their cached ItemHolder to skip view lookups.
 */
package com.dornenor.ebulksms;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class DrawerAdapter extends BaseAdapter {
	private static LayoutInflater inflater;

	private String[] labels;
	private int[] icons;

	public DrawerAdapter(Context contx, String[] lbls, int[] icns) {
		inflater = LayoutInflater.from(contx);

		labels = lbls;
		icons = icns;
	}

	public int getCount() {
		return labels.length;
	}

	/**
	 * Returns the position itself rather than a label, so callers get an Integer equal to the
	 * index.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.drawer_item_row, parent,
					false);

			holder = new ItemHolder();

			holder.label = convertView
					.findViewById(R.id.drawer_row_text);
			holder.icon = convertView
					.findViewById(R.id.drawer_row_icon);

			convertView.setTag(holder);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}

		holder.label.setText(labels[position]);
		holder.icon.setImageResource(icons[position]);

		return convertView;
	}

	private static class ItemHolder {
		public TextView label;
		public ImageView icon;
	}
}
