/*
 * Creates one ImageFragment2 per URL in the given list, passing the shared width and height and
 * that position's URL as arguments.
 */
package com.zendavel.qnote.utility;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public class PageImageAdapter extends FragmentStatePagerAdapter{
	private int width = 0;
    private int height = 0;
    private ArrayList<String> urlList = null;

	public PageImageAdapter(FragmentManager fm) {
		super(fm);
	}

	public PageImageAdapter(FragmentManager fm, Context context, int width, int height, ArrayList<String> urls) {
		super(fm);
		this.width = width;
		this.height = height;
		this.urlList = urls;
	}
	@Override
	public Fragment getItem(int position) {
		ImageFragment2 f = new ImageFragment2();
		Bundle args = new Bundle();
        args.putInt("image_widht", width);
        args.putInt("image_height", height);
        args.putString("image_url", urlList.get(position));
        f.setArguments(args);
		return f;
	}

	@Override
	public int getCount() {
		return urlList.size();
	}
	
	@Override
	public int getItemPosition(Object object) {
	    return POSITION_NONE;
	}

	
}
