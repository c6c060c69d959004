/*
 * Supplies the rows of the recent-pages stack for one widget. onDataSetChanged loads the recent
 * page list for the current setting and one cover bitmap per page into two parallel lists.
 * getViewAt reads both lists by position to build each item with its title, summary, image and a
 * fill-in intent carrying the page ID. onCreate loads only the page list.
 */
package com.zendavel.qnote.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.R;
import com.zendavel.qnote.slidemenu.RecentMeta;
import com.zendavel.qnote.slidemenu.RecentUtility;
import com.zendavel.qnote.utility.GetImageMachine;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class StackRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory { 
    public static int count = 0; 
    private Context mContext; 
    private int mAppWidgetId; 
    File filePath; 
    /**
     * Target cover size passed to getBitmap, as width and then height.
     */
    private float [] size; 
    /**
     * Parallel to mBitmapList: index i in both lists refers to the same page.
     */
    public List<RecentMeta> mList = new ArrayList<RecentMeta>(); 
    public List<Bitmap> mBitmapList = new ArrayList<Bitmap>();
      
    public StackRemoteViewsFactory(Context context, Intent intent) { 
        mContext = context; 
        mAppWidgetId = intent.getIntExtra( 
        AppWidgetManager.EXTRA_APPWIDGET_ID, 0); 
        // Only the height is scaled by screen density and the width stays 180; for example, at
        // density 2.0 the size becomes {180, 260}.
        int width = 180;
        int height = 130;

        float density = mContext.getResources().getDisplayMetrics().density;
        height = (int)(height*density);
        size = new float [] {width, height}; 
    }

    @Override 
    public void onCreate() {
    	Log.v("StackRemoteViewsFactory","onCreate");
        int settingID = DBUtilityAP.getCurrentSettingID(mContext);
        if (settingID != -1) {
            mList = RecentUtility.getRecentPageList(mContext, settingID);
        }
    } 
    
    @Override 
    public void onDestroy() { 
    	mList.clear();
    } 

    @Override 
    public int getCount() { 
    	return mList.size();
    } 
    
    @Override 
    public long getItemId( int position) { 
        return position; 
    } 

    @Override 
    public RemoteViews getViewAt( int position) {
        RemoteViews rv = null;
        // With no pages there is no row to build, so null is returned.
        if (getCount() == 0)
            return null;

        rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_recent_view);
        rv.setTextViewText(R.id.recent_title, mList.get(position).getPageTitle());
        rv.setTextViewText(R.id.recent_content, mList.get(position).getPageSummary());
        
        rv.setImageViewResource(R.id.recent_img, R.drawable.default_img);
        // Relies on mBitmapList holding one entry per mList entry, which onDataSetChanged builds;
        // a null entry leaves the default image.
        Bitmap bitmap = mBitmapList.get(position);
        
        if (bitmap == null) {
            rv.setImageViewResource(R.id.recent_img, R.drawable.default_img);
        } else {
            rv.setImageViewBitmap(R.id.recent_img, bitmap);
        }

        Bundle extras = new Bundle();
        extras.putInt(WidgetUtility.QNOTE_WIDGET_RECENT_ITEM, mList.get(position).getPageID());

        Intent fillInIntent = new Intent();
        fillInIntent.putExtras(extras);

        // Only the image is clickable; these extras are merged into the provider's template, and
        // onReceive reads the page ID back from them.
        rv.setOnClickFillInIntent(R.id.recent_img, fillInIntent);

        return rv;
    } 

    @Override 
    public RemoteViews getLoadingView() { 
        RemoteViews view = new RemoteViews(mContext.getPackageName(), R.layout.widget_loading_view);
        return  view; 
    } 

    @Override 
    public int getViewTypeCount() { 
        // Every row uses the single widget_recent_view layout.
        return 1; 
    } 

    @Override 
    public boolean hasStableIds() { 
        return true ; 
    } 

    @Override 
    public void onDataSetChanged() { 
        
    	Thread thread = new Thread(){
			@Override  
			public void run()
			{
				Log.v("StackRemoteViewsFactory","StackWidgetService:onDataSetChanged");
				int settingID = DBUtilityAP.getCurrentSettingID(mContext);
				if (settingID != -1) {
				    mList = RecentUtility.getRecentPageList(mContext, settingID);

					// The bitmap list is rebuilt from scratch each time mList is replaced.
					mBitmapList.clear();
					for (int i = 0 ; i < mList.size() ; i++){
						GetImageMachine gim = new GetImageMachine();
						Bitmap bitmap = null;
						try {
							bitmap = gim.getBitmap(mContext,mList.get(i).getpageCoverUrl(), size, null);
						} catch(Exception ex){}
						
						// A failed cover load still adds null, so the bitmap list stays
						// index-aligned with mList.
						mBitmapList.add(bitmap);
					}
				} else {
		            // Without a current setting the list is emptied, so getCount returns 0 and the
		            // provider's empty view appears.
		            mList.clear();
				}
			}
		};

		// loading runs on a worker thread, but the caller waits for it to finish
		thread.start();
		try	{
			thread.join();
		} catch(InterruptedException ex) {}
    } 
}
