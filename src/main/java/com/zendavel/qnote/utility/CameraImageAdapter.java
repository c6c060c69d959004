/*
 * Supplies a pager with one ImageFragment2 per URL, handing each page its size, URL and rotation
 * through fragment arguments.
 */
package com.zendavel.qnote.utility;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public class CameraImageAdapter extends FragmentStatePagerAdapter {

	private Context context;
	private int width = 0;
	private int height = 0;
	private ArrayList<String> urlList = null;
	private ArrayList<Integer> angleList = null;
	
	public CameraImageAdapter(FragmentManager fm) {
		super(fm);
	}

	public CameraImageAdapter(FragmentManager fm, Context context, int width, int height, ArrayList<String> url, ArrayList<Integer> rotationAngle) {
		super(fm);
		this.context = context;
		this.width = width;
		this.height = height;
		urlList = url;
		angleList = rotationAngle;
	}

	@Override
	public Fragment getItem(int position) {
		ImageFragment2 fragment = new ImageFragment2();

        Bundle bundle = new Bundle();
        // The keys are used as spelled, including image_widht.
        bundle.putInt("image_widht", width);
        bundle.putInt("image_height", height);
        bundle.putString("image_url", urlList.get(position));
        // angleList needs an entry at every index of urlList, because the page count comes from
        // urlList alone.
        bundle.putInt("image_rotation", angleList.get(position));
        
        fragment.setArguments(bundle);
		
		return fragment;
	}

	@Override
	public int getCount() {
		return urlList.size();
	}

	@Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged instead of
        // keeping existing fragments.
        return POSITION_NONE;
    }
}
