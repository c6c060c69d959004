// Stand-in for the SlidingMenu library's FragmentActivity base: the window content is a SlidingMenu
// holding the activity's content and its behind (menu) view, so findViewById reaches both.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {

	private SlidingMenu mSlidingMenu;
	private boolean mAttached = false;

	public SlidingMenu getSlidingMenu() {
		if (mSlidingMenu == null) {
			mSlidingMenu = new SlidingMenu(this);
		}
		return mSlidingMenu;
	}

	// The sliding menu goes into the window once, below any action bar like any content view.
	private void attachSlidingMenu() {
		if (!mAttached) {
			mAttached = true;
			super.setContentView(getSlidingMenu(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		attachSlidingMenu();
		ViewGroup frame = getSlidingMenu().getContentFrame();
		frame.removeAllViews();
		getLayoutInflater().inflate(layoutResID, frame, true);
	}

	@Override
	public void setContentView(View view) {
		setContentView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setContentView(View view, LayoutParams params) {
		attachSlidingMenu();
		view.setLayoutParams(params);
		getSlidingMenu().setContent(view);
	}

	public void setBehindContentView(View view) {
		setBehindContentView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setBehindContentView(View view, LayoutParams params) {
		attachSlidingMenu();
		view.setLayoutParams(params);
		getSlidingMenu().setMenu(view);
	}

	public void toggle() {
		getSlidingMenu().toggle();
	}
}
