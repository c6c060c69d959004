/*
 * Shows recently read note pages in a ViewPager, one inflated card per RecentMeta with title,
 * summary and cover image. The constructor copies the list, so later changes to the caller's list
 * never reach the pager. instantiateItem builds each card, starts a cover download when a size and
 * usable URL exist, and wires a click that closes the sliding menu and opens PageActivity. A
 * static weak reference keeps the last built cover so setImgClear can reset it.
 */
package com.zendavel.qnote.slidemenu;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.R;
import com.zendavel.qnote.bookview.PageActivity;
import com.zendavel.qnote.utility.ImageDownloader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RecentPagerAdapter extends PagerAdapter {
	
	List<RecentMeta> mList = null;
	Context		m_context = null;
	/**
	 * Target cover size for the downloader; a value of zero or less turns downloads off and leaves
	 * the placeholder.
	 */
	int			w = -1;
	int			h = -1;
	/**
	 * Each instantiateItem overwrites this, so it holds only the newest card's image view.
	 */
	static WeakReference<ImageView> mImg=null;
	
	public RecentPagerAdapter(Context context, List<RecentMeta> list, int width, int height) {
		
		mList = new ArrayList<RecentMeta>(list);
		m_context = context;
		w = width;
		h = height;
	}
	

	@Override
	public int getCount() {
	
		return mList.size();
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
			
		return arg0 == arg1;
	}

	@Override
	public int getItemPosition(Object object) {
	
		View v = (View) object;
		// Returns the position stored as the tag in instantiateItem, i.e. the card's index in
		// mList.
		int index = (Integer) v.getTag(); 
		return index;
				
	}
	

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
	
		LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View view = inflater.inflate(R.layout.recent_view, null);
		
		TextView title = (TextView)view.findViewById(R.id.recent_title);
		TextView summary = (TextView)view.findViewById(R.id.recent_content);
	    ImageView img = (ImageView)view.findViewById(R.id.recent_img);
	    mImg=new WeakReference<ImageView>(img);
	    title.setText(mList.get(position).pageTitle);
        summary.setText(mList.get(position).pageSummary);
        
        img.setImageResource(R.drawable.default_img);
                
        container.addView(view);
		view.setTag(position);
		
		// Downloads only with a positive size and a URL starting with "http" or "/";
		// "/x/cover.png" qualifies, while a null or "file:..." URL keeps the placeholder.
		if(w>0 && h>0
				&& null != mList.get(position).pageCoverUrl 
				&& (mList.get(position).pageCoverUrl.startsWith("http") ||
						mList.get(position).pageCoverUrl.startsWith("/") )){

			float[] size = new float[2];
			size[0] = w;
			size[1] = h;
			ImageDownloader imgDownloader = new ImageDownloader();
			
			imgDownloader.download(m_context, mList.get(position).pageCoverUrl, img, size,R.drawable.default_img);
		}
				
		view.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(GlobalSettingsApplication.getGaTracker()!=null){
					
					GlobalSettingsApplication.getGaTracker().send(MapBuilder
						    .createEvent("Slide_Menu", // Event category (required)
						    		"Button_Click",  // Event action (required)
						    		"Slide_Recent_View",   // Event label
						    		 null)            // Event value
						    .build());
				}
				//toggle the appearance of slide menu
				((SlidingFragmentActivity) m_context).toggle();
							
				// The context must be the SlidingFragmentActivity cast above; reorder-to-front
				// brings an existing PageActivity forward instead of stacking a new one.
				Intent i = new Intent(m_context, PageActivity.class);
			
				i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				
				
				int page_id = mList.get(position).pageID;
				
				Bundle bundle = new Bundle();
				bundle.putInt("pageID", page_id);
				
				// Note and book IDs are looked up by page ID at click time, not kept in
				// RecentMeta.
				Cursor c = DBUtilityAP.queryPageByPageCID(m_context, page_id);
				bundle.putInt("noteID", DBUtilityAP.getFieldID(c, "p_noteid"));
				bundle.putInt("bookID", DBUtilityAP.getFieldID(c, "p_bookid"));
				c.close();
			
				i.putExtra("pageViewerBundle", bundle);
			
				m_context.startActivity(i);
			}
		});
		
		
				
		return view;
				
	}
	

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
	
		((ViewPager) container).removeView((View) object);
		
	}
	/**
	 * Does nothing if no card has been built yet or the referenced view has been collected.
	 */
	public static void setImgClear(){
		
		ImageView img = mImg != null ? mImg.get() : null;
		if(img!=null){
			img.setImageResource(R.drawable.default_img);
			
		}
			
		
		
	}
}
