// Stand-in for the SlidingMenu library's view: content above a menu behind it (left) and an optional secondary menu (right).
// Showing a menu moves the content aside (no animation) so the menu is visible and clickable; shadow, fade and touch modes are only stored.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int LEFT_RIGHT = 2;

	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	private static final int SHOWING_CONTENT = 0;
	private static final int SHOWING_MENU = 1;
	private static final int SHOWING_SECONDARY = 2;

	// Child order: content first, so findViewById prefers content views; drawn last (on top).
	private final FrameLayout mContentFrame;
	private final FrameLayout mBehindFrame;
	private final FrameLayout mSecondaryFrame;

	private int mMode = LEFT;
	private int mShowing = SHOWING_CONTENT;
	private int mBehindOffset = 0;
	private int mShadowWidth = 0;
	private int mShadowDrawableRes = 0;
	private int mSecondaryShadowDrawableRes = 0;
	private float mFadeDegree = 0f;
	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	private boolean mClosingFromTouch = false;

	public SlidingMenu(Context context) {
		this(context, null);
	}

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContentFrame = new FrameLayout(context);
		mBehindFrame = new FrameLayout(context);
		mSecondaryFrame = new FrameLayout(context);
		addView(mContentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mBehindFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mSecondaryFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setChildrenDrawingOrderEnabled(true);
		updateMenuFrames();
	}

	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		if (childCount == 3) {
			// behind, secondary, then content on top
			return i == 2 ? 0 : i + 1;
		}
		return i;
	}

	/** Frame that holds the activity's content view. */
	public FrameLayout getContentFrame() {
		return mContentFrame;
	}

	public void setContent(View view) {
		setFrameChild(mContentFrame, view);
	}

	public View getContent() {
		return mContentFrame.getChildCount() > 0 ? mContentFrame.getChildAt(0) : null;
	}

	public void setMenu(View view) {
		setFrameChild(mBehindFrame, view);
	}

	public View getMenu() {
		return mBehindFrame.getChildCount() > 0 ? mBehindFrame.getChildAt(0) : null;
	}

	public void setSecondaryMenu(View view) {
		setFrameChild(mSecondaryFrame, view);
	}

	public View getSecondaryMenu() {
		return mSecondaryFrame.getChildCount() > 0 ? mSecondaryFrame.getChildAt(0) : null;
	}

	private static void setFrameChild(FrameLayout frame, View view) {
		frame.removeAllViews();
		if (view == null) {
			return;
		}
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (lp == null) {
			lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}
		frame.addView(view, lp);
	}

	public void setMode(int mode) {
		mMode = mode;
		updateMenuFrames();
	}

	public void setBehindOffset(int offsetPx) {
		mBehindOffset = offsetPx;
		updateMenuFrames();
	}

	public void setBehindOffsetRes(int resId) {
		setBehindOffset((int) getContext().getResources().getDimension(resId));
	}

	public void setShadowWidth(int px) {
		mShadowWidth = px;
	}

	public void setShadowWidthRes(int resId) {
		setShadowWidth((int) getContext().getResources().getDimension(resId));
	}

	public void setShadowDrawable(int resId) {
		mShadowDrawableRes = resId;
	}

	public void setSecondaryShadowDrawable(int resId) {
		mSecondaryShadowDrawableRes = resId;
	}

	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
	}

	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	public boolean isMenuShowing() {
		return mShowing != SHOWING_CONTENT;
	}

	public boolean isSecondaryMenuShowing() {
		return mShowing == SHOWING_SECONDARY;
	}

	public void showMenu() {
		showMenu(true);
	}

	public void showMenu(boolean animate) {
		if (getMenu() != null) {
			setShowing(SHOWING_MENU);
		}
	}

	public void showSecondaryMenu() {
		showSecondaryMenu(true);
	}

	public void showSecondaryMenu(boolean animate) {
		if (mMode == LEFT_RIGHT && getSecondaryMenu() != null) {
			setShowing(SHOWING_SECONDARY);
		} else {
			showMenu(animate);
		}
	}

	public void showContent() {
		showContent(true);
	}

	public void showContent(boolean animate) {
		setShowing(SHOWING_CONTENT);
	}

	public void toggle() {
		toggle(true);
	}

	public void toggle(boolean animate) {
		if (isMenuShowing()) {
			showContent(animate);
		} else {
			showMenu(animate);
		}
	}

	private void setShowing(int showing) {
		mShowing = showing;
		updateMenuFrames();
	}

	/** Width of a menu: the whole view less the part of the content left in sight. */
	private int getMenuWidth() {
		return Math.max(0, getWidth() - mBehindOffset);
	}

	// Places the menus (menu on the left, on the right in RIGHT mode; secondary on the right),
	// shows only the one asked for, and moves the content aside to uncover it.
	private void updateMenuFrames() {
		boolean menuOnRight = mMode == RIGHT;
		placeFrame(mBehindFrame, menuOnRight);
		placeFrame(mSecondaryFrame, true);
		mBehindFrame.setVisibility(mShowing == SHOWING_MENU ? VISIBLE : INVISIBLE);
		mSecondaryFrame.setVisibility(mShowing == SHOWING_SECONDARY ? VISIBLE : INVISIBLE);
		float dx = 0f;
		if (mShowing == SHOWING_MENU) {
			dx = menuOnRight ? -getMenuWidth() : getMenuWidth();
		} else if (mShowing == SHOWING_SECONDARY) {
			dx = -getMenuWidth();
		}
		mContentFrame.setTranslationX(dx);
	}

	private void placeFrame(FrameLayout frame, boolean onRight) {
		LayoutParams lp = (LayoutParams) frame.getLayoutParams();
		int gravity = onRight ? Gravity.RIGHT : Gravity.LEFT;
		int left = onRight ? mBehindOffset : 0;
		int right = onRight ? 0 : mBehindOffset;
		if (lp.gravity != gravity || lp.leftMargin != left || lp.rightMargin != right) {
			lp.gravity = gravity;
			lp.leftMargin = left;
			lp.rightMargin = right;
			frame.setLayoutParams(lp);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// the content offset depends on the width, known only now
		updateMenuFrames();
	}

	// A touch on the part of the content left in sight while a menu shows closes the menu.
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (isMenuShowing() && ev.getActionMasked() == MotionEvent.ACTION_DOWN && isOnContent(ev.getX())) {
			mClosingFromTouch = true;
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mClosingFromTouch) {
			int action = ev.getActionMasked();
			if (action == MotionEvent.ACTION_UP) {
				mClosingFromTouch = false;
				showContent();
			} else if (action == MotionEvent.ACTION_CANCEL) {
				mClosingFromTouch = false;
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}

	private boolean isOnContent(float x) {
		float contentLeft = mContentFrame.getLeft() + mContentFrame.getTranslationX();
		return x >= contentLeft && x < contentLeft + mContentFrame.getWidth();
	}
}
