// Stand-in for the drag-sort list library's ListView: rows move by dragging their "drag_handle" view
// and are removed by a sideways fling; the adapter hears drag(from,to), drop(from,to) and remove(which).
package com.mobeta.android.dslv;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class DragSortListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface DragListener {
		void drag(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	public interface DragSortListener extends DropListener, DragListener, RemoveListener {
	}

	private DropListener mDropListener;
	private DragListener mDragListener;
	private RemoveListener mRemoveListener;

	private boolean mDragEnabled = true;
	private boolean mRemoveEnabled = true;
	private int mDragHandleId;

	private final int mTouchSlop;
	private final int mMinFlingVelocity;

	private int mDownPosition = INVALID_POSITION;
	private float mDownX;
	private float mDownY;
	private boolean mDragging = false;
	private boolean mSwiping = false;
	private int mDragFrom = INVALID_POSITION;
	private int mDragTo = INVALID_POSITION;
	private View mMovingView;
	private VelocityTracker mVelocityTracker;

	public DragSortListView(Context context) {
		this(context, null);
	}

	public DragSortListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public DragSortListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		ViewConfiguration vc = ViewConfiguration.get(context);
		mTouchSlop = vc.getScaledTouchSlop();
		mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
		// The handle is the row view with id "drag_handle", looked up by name in the app's resources.
		mDragHandleId = context.getResources().getIdentifier("drag_handle", "id", context.getPackageName());
		readAttributes(attrs);
	}

	// Optional layout attributes, read by name whatever their namespace.
	private void readAttributes(AttributeSet attrs) {
		if (attrs == null) {
			return;
		}
		// Attributes are matched by name in any namespace here; the library reads them as its own
		// declared styleable attributes.
		for (int i = 0; i < attrs.getAttributeCount(); i++) {
			String name = attrs.getAttributeName(i);
			if ("drag_enabled".equals(name)) {
				mDragEnabled = attrs.getAttributeBooleanValue(i, mDragEnabled);
			} else if ("remove_enabled".equals(name)) {
				mRemoveEnabled = attrs.getAttributeBooleanValue(i, mRemoveEnabled);
			} else if ("drag_handle_id".equals(name)) {
				int id = attrs.getAttributeResourceValue(i, 0);
				if (id != 0) {
					mDragHandleId = id;
				}
			}
		}
	}

	/** Wraps the adapter so each row sits in its own ViewGroup, and takes it as drag/drop/remove listener. */
	@Override
	public void setAdapter(ListAdapter adapter) {
		mDropListener = adapter instanceof DropListener ? (DropListener) adapter : null;
		mDragListener = adapter instanceof DragListener ? (DragListener) adapter : null;
		mRemoveListener = adapter instanceof RemoveListener ? (RemoveListener) adapter : null;
		super.setAdapter(adapter == null ? null : new AdapterWrapper(adapter));
	}

	public void setDragEnabled(boolean enabled) {
		mDragEnabled = enabled;
	}

	public boolean isDragEnabled() {
		return mDragEnabled;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mDragging || mSwiping) {
			trackVelocity(ev);
			if (mDragging) {
				continueDrag(ev);
			} else {
				continueSwipe(ev);
			}
			return true;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownPosition = INVALID_POSITION;
			if (mDragEnabled) {
				int position = pointToPosition((int) ev.getX(), (int) ev.getY());
				if (position != INVALID_POSITION) {
					mDownPosition = position;
					mDownX = ev.getX();
					mDownY = ev.getY();
					clearVelocity();
					trackVelocity(ev);
					if (isOnDragHandle(position, ev.getX(), ev.getY())) {
						startDrag(position);
						return true;
					}
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mDownPosition != INVALID_POSITION) {
				trackVelocity(ev);
				float dx = ev.getX() - mDownX;
				float dy = ev.getY() - mDownY;
				if (Math.abs(dy) > mTouchSlop && Math.abs(dy) >= Math.abs(dx)) {
					mDownPosition = INVALID_POSITION; // a scroll, not a swipe
				} else if (mRemoveEnabled && mRemoveListener != null
						&& Math.abs(dx) > mTouchSlop && Math.abs(dx) > 2 * Math.abs(dy)) {
					startSwipe(ev);
					return true;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDownPosition = INVALID_POSITION;
			clearVelocity();
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	private boolean isOnDragHandle(int position, float x, float y) {
		if (mDragHandleId == 0) {
			return false;
		}
		View row = getChildAt(position - getFirstVisiblePosition());
		if (row == null) {
			return false;
		}
		View handle = row.findViewById(mDragHandleId);
		if (handle == null || handle.getVisibility() != VISIBLE) {
			return false;
		}
		Rect rect = new Rect();
		handle.getDrawingRect(rect);
		offsetDescendantRectToMyCoords(handle, rect);
		return rect.contains((int) x, (int) y);
	}

	private void startDrag(int position) {
		mDragging = true;
		mDragFrom = position;
		mDragTo = position;
		mMovingView = getChildAt(position - getFirstVisiblePosition());
	}

	private void continueDrag(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			if (mMovingView != null) {
				mMovingView.setTranslationY(0f); // the moved row, drawn under the finger, must not hide the row it is over
			}
			int position = pointToPosition(getWidth() / 2, (int) ev.getY());
			if (mMovingView != null) {
				// Here the row view itself slides and the other rows stay in place, whereas the
				// library drags a floating image of the row and shifts the rows it passes to open
				// a gap.
				mMovingView.setTranslationY(ev.getY() - mDownY);
			}
			if (position == INVALID_POSITION && getCount() > 0) {
				position = ev.getY() < 0 ? getFirstVisiblePosition() : getLastVisiblePosition();
			}
			if (position != INVALID_POSITION && position != mDragTo) {
				mDragTo = position;
				if (mDragListener != null) {
					mDragListener.drag(mDragFrom, mDragTo);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int from = mDragFrom;
			int to = ev.getActionMasked() == MotionEvent.ACTION_UP ? mDragTo : mDragFrom;
			endGesture();
			if (mDropListener != null) {
				mDropListener.drop(from, to);
			}
			break;
		}
	}

	private void startSwipe(MotionEvent ev) {
		// the list and its rows stop handling this gesture (no click, no scroll)
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.dispatchTouchEvent(cancel);
		cancel.recycle();
		mSwiping = true;
		mMovingView = getChildAt(mDownPosition - getFirstVisiblePosition());
		continueSwipe(ev);
	}

	private void continueSwipe(MotionEvent ev) {
		float dx = ev.getX() - mDownX;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			if (mMovingView != null) {
				mMovingView.setTranslationX(dx);
			}
			break;
		case MotionEvent.ACTION_UP:
			float vx = 0f;
			if (mVelocityTracker != null) {
				mVelocityTracker.computeCurrentVelocity(1000);
				vx = mVelocityTracker.getXVelocity();
			}
			boolean fling = Math.abs(vx) > mMinFlingVelocity && Math.signum(vx) == Math.signum(dx);
			boolean far = Math.abs(dx) > getWidth() / 3f;
			int which = mDownPosition;
			endGesture();
			if ((fling || far) && mRemoveListener != null) {
				// The row snaps back and the listener is told at once, while the library animates
				// the row out of the list before calling remove.
				mRemoveListener.remove(which);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			endGesture();
			break;
		}
	}

	private void endGesture() {
		if (mMovingView != null) {
			mMovingView.setTranslationX(0f);
			mMovingView.setTranslationY(0f);
		}
		mMovingView = null;
		mDragging = false;
		mSwiping = false;
		mDownPosition = INVALID_POSITION;
		mDragFrom = INVALID_POSITION;
		mDragTo = INVALID_POSITION;
		clearVelocity();
	}

	private void trackVelocity(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
	}

	private void clearVelocity() {
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	/** Holds one adapter row, so that getChildAt(0) of a list row is the adapter's own view. */
	private static class ItemView extends FrameLayout {
		ItemView(Context context) {
			super(context);
		}
	}

	private class AdapterWrapper extends BaseAdapter {

		private final ListAdapter mAdapter;

		AdapterWrapper(ListAdapter adapter) {
			mAdapter = adapter;
			mAdapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					notifyDataSetChanged();
				}

				@Override
				public void onInvalidated() {
					notifyDataSetInvalidated();
				}
			});
		}

		@Override
		public int getCount() {
			return mAdapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return mAdapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return mAdapter.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return mAdapter.hasStableIds();
		}

		@Override
		public int getItemViewType(int position) {
			return mAdapter.getItemViewType(position);
		}

		@Override
		public int getViewTypeCount() {
			return mAdapter.getViewTypeCount();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return mAdapter.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return mAdapter.isEnabled(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemView item;
			View oldChild = null;
			if (convertView instanceof ItemView) {
				item = (ItemView) convertView;
				oldChild = item.getChildCount() > 0 ? item.getChildAt(0) : null;
			} else {
				item = new ItemView(getContext());
			}
			item.setTranslationX(0f);
			item.setTranslationY(0f);
			View child = mAdapter.getView(position, oldChild, DragSortListView.this);
			if (child != oldChild) {
				item.removeAllViews();
				if (child.getParent() instanceof ViewGroup) {
					((ViewGroup) child.getParent()).removeView(child);
				}
				ViewGroup.LayoutParams lp = child.getLayoutParams();
				item.addView(child, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						lp != null ? lp.height : ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			return item;
		}
	}
}
