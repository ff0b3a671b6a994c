/*
 * Stand-in for the zeroneframework section list adapter, which no registry serves: a BaseAdapter
 * over sections and rows that maps a list position to its section and row, and is also the list's
 * item-click listener.
 */
package com.zeroneframework.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

public abstract class SectionListAdapter extends BaseAdapter implements
		AdapterView.OnItemClickListener {

	public abstract int getSectionCount();

	public abstract int getRowCount(int section);

	public abstract Object getItem(int section, int row);

	public abstract boolean isEnabled(int section, int row);

	public abstract View getView(int section, int row, View convertView, ViewGroup parent);

	public void onItemClick(AdapterView<?> parent, View view, int section, int row, long id) {
	}

	public boolean onItemLongClick(AdapterView<?> parent, View view, int section, int row,
			long id) {
		return false;
	}

	/** Section and row of a list position. */
	private int[] locate(int position) {
		int section = 0;
		while (position >= getRowCount(section)) {
			position -= getRowCount(section);
			section++;
		}
		return new int[] { section, position };
	}

	@Override
	public int getCount() {
		int count = 0;
		for (int section = 0; section < getSectionCount(); section++)
			count += getRowCount(section);
		return count;
	}

	/** The item of a plain list position is that position. */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		int[] at = locate(position);
		return isEnabled(at[0], at[1]);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int[] at = locate(position);
		return getView(at[0], at[1], convertView, parent);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int[] at = locate(position);
		onItemClick(parent, view, at[0], at[1], id);
	}
}
