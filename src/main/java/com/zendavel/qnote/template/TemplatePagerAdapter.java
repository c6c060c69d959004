package com.zendavel.qnote.template;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * One page per template view. The views are built by the caller and only added to and removed
 * from the pager here, so the text typed into a form survives leaving its page.
 */
public class TemplatePagerAdapter extends PagerAdapter {
	
	private List<Template> mListViews = null;
	
	public TemplatePagerAdapter(List<Template> list) {
		mListViews = list;
	}
	
	@Override
	public int getCount() {
		return mListViews.size();
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Template v = mListViews.get(position);
		container.addView(v, 0);
		return v;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
