package com.zendavel.qnote.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.R;
import com.zendavel.qnote.slidemenu.RecentMeta;
import com.zendavel.qnote.slidemenu.RecentUtility;
import com.zendavel.qnote.utility.GetImageMachine;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Supplies the rows of the widget's recent-pages list. onCreate loads the recent pages for the
 * current setting, onDataSetChanged reloads them and fetches one cover bitmap per page into
 * mBitmapList, and getViewAt builds each row from both lists by position. mBitmapList is kept
 * index-aligned with mList and holds null where a cover could not be fetched. A setting ID of -1
 * leaves the list empty.
 */
class ListRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory{
	
	public List<RecentMeta> mList = new ArrayList<RecentMeta>();
	public List<Bitmap> mBitmapList = new ArrayList<Bitmap>();
	private Context mContext;
	private int mAppWidgetId;
	private final String LOG_TAG = "ListWidgetService";
	/**
	 * Cover target size in pixels, 90dp on each side; at density 2.0 that is 180 by 180.
	 */
	private float size[];

	public ListRemoteViewsFactory(Context context, Intent intent) {
		mContext = context;
		mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
		float density = mContext.getResources().getDisplayMetrics().density;
		int w = (int) (90 * density);
		int h = (int) (90 * density);
		size = new float[2];
		size[0] = w;
		size[1] = h;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public long getItemId(int position) {
		return mList.get(position).getPageID();
	}

	@Override
	public RemoteViews getLoadingView() {
		return null;
	}

	@Override
	public RemoteViews getViewAt(int position) {

		RemoteViews remoteView = new RemoteViews(mContext.getPackageName(),
				R.layout.widget_listview_item);
		RecentMeta listItem = mList.get(position);
		remoteView.setTextViewText(R.id.page_title, listItem.getPageTitle());
		// The stored update time is parsed as a long and used as epoch milliseconds.
		Date date = new Date(Long.valueOf(listItem.getPageUpdateTime()));
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd  HH:mm:ss");
		String pgTime = format.format(date);
		remoteView.setTextViewText(R.id.page_time, pgTime);
		remoteView.setTextViewText(R.id.page_content,listItem.getPageSummary());
		
		float density = mContext.getResources().getDisplayMetrics().density;
		int w = (int) (90 * density);
		int h = (int) (90 * density);
		float[] fs = {w,h};
		String coverUrl = mList.get(position).getpageCoverUrl();
		// Only covers that look like an http URL or an absolute path get the image slot; a cover
		// whose bitmap is null is shown as gray instead.
		if(coverUrl!= null && (coverUrl.startsWith("http") || coverUrl.startsWith("/"))){

	 		Bitmap bitmap = mBitmapList.get(position);
	 		
	 		if(bitmap == null){
	 			remoteView.setInt(R.id.widget_image, "setBackgroundColor", Color.GRAY);
	 		}else{
	 			remoteView.setImageViewBitmap(R.id.widget_image, bitmap);
	 		}
	 		remoteView.setViewVisibility(R.id.widget_image, View.VISIBLE);

		}else{
			remoteView.setViewVisibility(R.id.widget_image, View.GONE);
		}

		// The fill-in intent adds only the page ID; it is merged into the click template the
		// provider sets on the list, which broadcasts QNOTE_WIDGET_RECENT back to the provider.
		Bundle extras = new Bundle();
		extras.putInt(WidgetUtility.QNOTE_WIDGET_RECENT_ITEM,
				mList.get(position).getPageID());
		Intent fillInIntent = new Intent();
		fillInIntent.putExtras(extras);

		remoteView.setOnClickFillInIntent(R.id.widget_listview_item,fillInIntent);

		return remoteView;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public void onCreate() {
		int currentSettingID = DBUtilityAP.getCurrentSettingID(mContext);
		if (currentSettingID != -1)
			mList = RecentUtility.getRecentPageList(mContext, currentSettingID);
	}

	@Override
	public void onDataSetChanged() {
		Log.v(LOG_TAG, "onDataSetChanged");
		// The loading runs on a separate thread, but join blocks this call until it finishes, so
		// the new lists are in place when onDataSetChanged returns.
		Thread thread = new Thread() {
			@Override
			public void run() {
				int currentSettingID = DBUtilityAP.getCurrentSettingID(mContext);
				
				if (currentSettingID != -1) {
					mList = RecentUtility.getRecentPageList(mContext,currentSettingID);
					// Cleared and refilled in mList order so that index i in both lists refers to
					// the same page.
					mBitmapList.clear();
					for (int i = 0; i < mList.size(); i++){
						GetImageMachine gim = new GetImageMachine();
						Bitmap bitmap = null;
						try {
							bitmap = gim.getBitmap(mContext,mList.get(i).getpageCoverUrl(),size,null);
						} catch (Exception e) {
							// A failed fetch is logged and stored as null, which keeps the two
							// lists aligned.
							e.printStackTrace();
						}
						mBitmapList.add(bitmap);
					}
				}else{
					mList.clear();
				}
			}
		};

		thread.start();
		try {
			thread.join();
		} catch (InterruptedException e) {
		}

	}

	@Override
	public void onDestroy() {
		mList.clear();
	}

}
