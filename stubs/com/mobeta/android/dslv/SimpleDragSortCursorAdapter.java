// Stand-in for the drag-sort list library's cursor adapter: a CursorAdapter whose rows can be moved
// (drop) or hidden (remove) in the list without touching the cursor, until reset() or a new cursor.
package com.mobeta.android.dslv;

import java.util.ArrayList;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SimpleDragSortCursorAdapter extends CursorAdapter implements DragSortListView.DragSortListener {

	private final int mLayout;
	private final String[] mFrom;
	private final int[] mTo;

	// List position -> cursor position; null while the list shows the cursor's own order.
	private ArrayList<Integer> mListMapping = null;

	public SimpleDragSortCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(context, c, flags);
		mLayout = layout;
		mFrom = from;
		mTo = to;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(mLayout, parent, false);
	}

	/** Puts each "from" column's text into the TextView of the matching "to" id. */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		if (mFrom == null || mTo == null) {
			return;
		}
		for (int i = 0; i < mFrom.length && i < mTo.length; i++) {
			View v = view.findViewById(mTo[i]);
			int column = cursor.getColumnIndex(mFrom[i]);
			if (v instanceof TextView && column >= 0) {
				String text = cursor.getString(column);
				((TextView) v).setText(text == null ? "" : text);
			}
		}
	}

	/** Cursor position shown at a list position. */
	public int getCursorPosition(int position) {
		if (mListMapping == null || position < 0 || position >= mListMapping.size()) {
			return position;
		}
		return mListMapping.get(position);
	}

	private void ensureMapping() {
		if (mListMapping == null) {
			mListMapping = new ArrayList<Integer>();
			int count = super.getCount();
			for (int i = 0; i < count; i++) {
				mListMapping.add(i);
			}
		}
	}

	@Override
	public int getCount() {
		if (mListMapping == null) {
			return super.getCount();
		}
		return Math.min(mListMapping.size(), super.getCount());
	}

	@Override
	public Object getItem(int position) {
		return super.getItem(getCursorPosition(position));
	}

	@Override
	public long getItemId(int position) {
		return super.getItemId(getCursorPosition(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return super.getView(getCursorPosition(position), convertView, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return super.getDropDownView(getCursorPosition(position), convertView, parent);
	}

	@Override
	public Cursor swapCursor(Cursor newCursor) {
		mListMapping = null;
		return super.swapCursor(newCursor);
	}

	/** Back to the cursor's own order with every removed row shown again. */
	public void reset() {
		mListMapping = null;
		notifyDataSetChanged();
	}

	@Override
	public void drag(int from, int to) {
		// the row is only moved on drop
	}

	@Override
	public void drop(int from, int to) {
		if (from == to) {
			return;
		}
		ensureMapping();
		if (from < 0 || from >= mListMapping.size() || to < 0 || to >= mListMapping.size()) {
			return;
		}
		Integer cursorPosition = mListMapping.remove(from);
		mListMapping.add(to, cursorPosition);
		notifyDataSetChanged();
	}

	@Override
	public void remove(int which) {
		ensureMapping();
		if (which < 0 || which >= mListMapping.size()) {
			return;
		}
		mListMapping.remove(which);
		notifyDataSetChanged();
	}
}
