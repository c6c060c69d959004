/*
 * Feeds a ViewPager one fragment per attachment, picking ImageFragment2, AudioFragment,
 * TxtFragment or AttachFragment from the item's type and passing its name, path and, where used,
 * size data as arguments. Each fragment created is kept in a SparseArray by position so
 * getFragment can hand the live page to callers. destroyItem drops it from that map and removes it
 * from the FragmentManager. startPosition marks the audio page that is created with attach_prepare
 * set.
 */
package com.zendavel.qnote.utility;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.util.ArrayList;

public class PageAttachAdapter extends FragmentPagerAdapter{
	
	private Context context;
    private int width = 0;
    private int height = 0;
    private ArrayList<AttachViewPagerFragment.AttachItem> attachList = null;
    /**
     * Maps position to fragment for pages created and not yet destroyed; getFragment returns null
     * for any other position.
     */
    private SparseArray<Fragment> map = new SparseArray<Fragment>();
    /**
     * -1 means no pending start page; it is reset to -1 after its first use.
     */
    private int startPosition = -1; 
    private FragmentManager fm;

	public PageAttachAdapter(FragmentManager fm) {
		super(fm);
	}

	public PageAttachAdapter(FragmentManager fm, Context context, int width, int height, ArrayList<AttachViewPagerFragment.AttachItem> items, int startPosition) {
		super(fm);
		this.context = context;
		this.width = width;
		this.height = height;
		this.attachList = items;
		this.startPosition = startPosition;
		this.fm = fm;
	}
	@Override
	public Fragment getItem(int position) {
		Fragment f = null;
		if(attachList.get(position).type == Parameter.ATTACH_TYPE_IMG) {
			f = new ImageFragment2();
			
			Bundle args = new Bundle();
	        args.putInt("image_widht", width);
	        args.putInt("image_height", height);
	        args.putString("attach_name", attachList.get(position).filename);
	        args.putString("image_url", attachList.get(position).path);
	        f.setArguments(args);
	        
	        map.put(position, f);
		} else if(attachList.get(position).type == Parameter.ATTACH_TYPE_AUDIO) {
			f = new AudioFragment();
			Bundle args = new Bundle();
	        args.putString("attach_name", attachList.get(position).filename);
	        args.putString("attach_url", attachList.get(position).path);
	        // Only the first creation of the start page gets attach_prepare; resetting
	        // startPosition keeps a later re-creation of the same page, e.g. after it is swiped
	        // away and back, from preparing again.
	        if(startPosition == position) {
	        	args.putBoolean("attach_prepare", true);
	        	startPosition = -1;
	        }
	        f.setArguments(args);
	        
	        map.put(position, f);
		} else if(attachList.get(position).type == Parameter.ATTACH_TYPE_TXT) {
			f = new TxtFragment();
			
			Bundle args = new Bundle();
	        args.putString("attach_name", attachList.get(position).filename);
	        args.putString("attach_url", attachList.get(position).path);
	        args.putString("attach_ext", attachList.get(position).ext);
	        args.putInt("attach_size", attachList.get(position).size);
	        f.setArguments(args);
	        
	        map.put(position, f);
		} else {
			f = new AttachFragment();
			
			Bundle args = new Bundle();
	        args.putString("attach_name", attachList.get(position).filename);
	        args.putString("attach_url", attachList.get(position).path);
	        args.putString("attach_ext", attachList.get(position).ext);
	        args.putInt("attach_size", attachList.get(position).size);
	        f.setArguments(args);
	        
	        map.put(position, f);
        }
		return f;
	}

	@Override
	public int getCount() {
		return attachList.size();
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// After the default handling, the fragment is also removed in its own transaction, so
		// returning to that position calls getItem again and builds it with fresh arguments.
		super.destroyItem(container, position, object);
		map.remove(position);
		FragmentTransaction fragmentTranation = fm.beginTransaction();
        fragmentTranation.remove((Fragment)object);     //移除旧的Fragment    
        fragmentTranation.commit(); 
	}

	public Fragment getFragment(int position) {
		return map.get(position);
	}
	
	/**
	 * Gives the attachment type at a position, read straight from the list without creating a
	 * fragment.
	 */
	public int getAttachType(int position) {
		return attachList.get(position).type;
	}

}
