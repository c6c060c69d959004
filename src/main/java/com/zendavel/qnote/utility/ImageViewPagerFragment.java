/*
 * Shows a page's images in a swipeable pager and lets the user switch the quality of the image on
 * screen. onCreateView reads the URL list, size and start position from the arguments and builds a
 * PageImageAdapter over urlList. It shows a settings button unless the note is a trial or the
 * stored server version compares outside the accepted results. Picking a quality in the popup
 * rewrites the current URL's type query, hands the list to a DownloadThread, rewrites matching img
 * src attributes in the page's stored content, and rebuilds the pager. A configuration change
 * rebuilds the pager the same way at the new screen size.
 */
package com.zendavel.qnote.utility;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.R;
import com.zendavel.qnote.bookview.BookActivity;
import com.zendavel.qnote.bookview.ImgQualityAdapter;
import com.zendavel.qnote.bookview.PageActivity;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ImageViewPagerFragment extends Fragment {
	private ViewPager viewPager = null;
	Context context = null;
	PageImageAdapter adapter = null;
	View view = null;
	
	int pageID;
	LayoutInflater inflater;
	ViewGroup container;
	/**
	 * URL list given to each PageImageAdapter and DownloadThread built here; replaceImageQuality
	 * edits its entries in place.
	 */
	ArrayList<String> urlList;
	/**
	 * Quality popup from the latest click; the item handler dismisses it before replacing the
	 * image.
	 */
	PopupWindow pw = null;
	/**
	 * Download thread reused across quality changes: a live one is handed the edited list through
	 * resetList instead of a second thread being started.
	 */
	DownloadThread thread = null;
	String bodyXmlString;
	Button settingBtn;
	int currentPos;
	/**
	 * Result of comparing the stored server version with "2.0.0"; it stays -2 until
	 * getNoteStationVer sets it in onCreateView.
	 */
	int verCompare = -2;
	GlobalSettingsApplication loginInfo = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		// image_array holds the URLs, image_widht and image_height the page size, image_pos the
		// start page (a negative value keeps the first) and pageID the page row rewritten on a
		// quality change.
		ArrayList<String> urlList = bundle.getStringArrayList("image_array");
		int width = bundle.getInt("image_widht", 0);
		int height = bundle.getInt("image_height", 0);
		int pos = bundle.getInt("image_pos", -1);
		pageID = bundle.getInt("pageID", -1);
		
		this.inflater = inflater;
		this.container = container;
		this.urlList = urlList;
		
		view = inflater.inflate(R.layout.image_viewpager_fragment, container, false);
		viewPager = (ViewPager) view.findViewById(R.id.image_viewpager);
		adapter = new PageImageAdapter(getChildFragmentManager(), context, width, height, urlList);
		viewPager.setAdapter(adapter);
		viewPager.setClipChildren(false);
		// Keeps up to three pages on each side of the current one alive.
		viewPager.setOffscreenPageLimit(3);
		if(pos >= 0)
			viewPager.setCurrentItem(pos);
		
		context = getActivity();
		// The application object is reached through an Activity cast; if the context is not an
		// Activity, a Service cast is tried instead.
		try {
			loginInfo = (GlobalSettingsApplication)((Activity)context).getApplication();
		} catch (ClassCastException e) {
			loginInfo = (GlobalSettingsApplication)((Service)context).getApplication();
		}
		
		getNoteStationVer(context);
		
		int settingID = loginInfo.getSettingID();
    	Cursor settingCur = DBUtilityAP.querySettingsCursor(context, settingID);
    	// A Settings_TrialVersion value above zero marks the trial version.
    	int trialver = DBUtilityAP.getFieldID(settingCur, "Settings_TrialVersion");
    	boolean isTrial = false;
    	if(trialver > 0)
    		isTrial = true;
    	
		settingBtn = (Button)view.findViewById(R.id.img_setting_btn);
		// quality menu is hidden for trial versions and unsupported server versions
		if(isTrial || (verCompare != 1 && verCompare != 0 && verCompare != 3)) {
			settingBtn.setVisibility(View.GONE);
		}
		
		settingBtn.setOnClickListener(getMenuClickListener());
		
		return view;
	}
	
	/**
	 * get server version 
	 */
	private void getNoteStationVer(Context context) {
		// ver stays null when loginInfo is missing, and that null is passed on to versionCompare;
		// the cursor is closed once the text is read.
		String ver = null;
		if(loginInfo != null){
			int settingID = loginInfo.getSettingID();
			Cursor settingCur = DBUtilityAP.querySettingsCursor(context, settingID);
			ver = DBUtilityAP.getFieldText(settingCur, "Settings_NoteStation_Ver");
			settingCur.close();
		}
		verCompare = VersionUtility.versionCompare(ver, "2.0.0");
	}
	
	private View.OnClickListener getMenuClickListener() {
		View.OnClickListener ocl = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Each click builds a new menu and popup; the five entries are a heading followed
				// by original, high, middle and low, so list positions 1 to 4 line up with the
				// numbers getImgUrlQuality returns for the current URL.
				ListView menu = (ListView)LayoutInflater.from(context).inflate(R.layout.quality_custom_menu, null);
				List<Integer> list = new ArrayList<Integer>();
				list.add(R.string.img_quality);
				list.add(R.string.img_original);
				list.add(R.string.img_high);
				list.add(R.string.img_middle);
				list.add(R.string.img_low);
				
				final String url = urlList.get(viewPager.getCurrentItem());
				int currentQuality = getImgUrlQuality(url);	
				ImgQualityAdapter adapter = new ImgQualityAdapter(context, R.layout.quality_custom_menu_item, R.id.item_text, list, currentQuality);
				menu.setAdapter(adapter);
				// The popup height is the sum of each row's natural height, since measure(0, 0)
				// measures without limits; e.g. five 96px rows give 480.
				int listViewHeight = 0;
				for(int i = 0; i < list.size(); i++) {
					View childView = adapter.getView(i, null, menu);
					childView.measure(0, 0);
					listViewHeight += childView.getMeasuredHeight();
				}
				menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Drawable bg = view.getBackground();
						int c = Color.parseColor("#C0C0C0");
						// Rows whose background is the gray #C0C0C0 do nothing when clicked; any
						// other row switches on its tag, matched against the menu's string ids.
						if(((ColorDrawable)bg).getColor() != c) {
							int action = (Integer)view.getTag();
							switch(action) {
								case R.string.img_original:
									pw.dismiss();
									replaceImageQuality(url, "origin");
									break;
								case R.string.img_high:
									pw.dismiss();
									replaceImageQuality(url, "large");
									break;
								case R.string.img_middle:
									pw.dismiss();
									replaceImageQuality(url, "middle");
									break;
								case R.string.img_low:
									pw.dismiss();
									replaceImageQuality(url, "small");
									break;
								// The heading entry and any other tag land here and leave the
								// popup open.
								default:
									
									break;
							}
						}
					}
				});
				
				Resources res = context.getResources();
				float d = res.getDisplayMetrics().density;
				// Width is 60% of BookActivity's window width; height adds 5dp to the measured
				// rows, e.g. 480px at density 2 becomes 490px.
				pw = new PopupWindow(menu, (int)(BookActivity.getWindowWidth()*0.6), (int)(listViewHeight+5*d), true); 
				// The popup gets a background so touches outside it can dismiss it.
				pw.setBackgroundDrawable(new BitmapDrawable());
				pw.setOutsideTouchable(true);
				pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						
					}                    
			    });  
				// The popup opens just below the settings button.
				pw.showAsDropDown(settingBtn);
			} 
			
		};
		return ocl;
	}

	/**
	 * Maps a URL to the menu position of its quality by substring: large gives 2, middle 3, small
	 * 4, anything else 1 (original); the checks run in that order, so a URL containing both large
	 * and small gives 2.
	 */
	private int getImgUrlQuality(String url) {
		int qulity = 1;
		if(url.contains("large"))
			qulity = 2;
		else if(url.contains("middle"))
			qulity = 3;
		else if(url.contains("small"))
			qulity = 4;
		return qulity;
	}

	private void replaceImageQuality(String url, String imgquality) {
		((PageActivity)context).setChangeQuality(true);
		// Everything from the first '?' on is replaced, e.g. a.jpg?type=small with "large" becomes
		// a.jpg?type=large; a URL without '?' just gets ?type= appended.
		String[] urlPart = url.split("\\?");
		String newUrl = urlPart[0] + "?type=" + imgquality;
		int pos = viewPager.getCurrentItem();
		String oldUrl = urlList.get(pos);
		urlList.set(pos, newUrl);
		// A new thread is started only when none exists or the last one has finished; a running
		// one receives the edited list.
		if(thread == null || !thread.isAlive()) {
			thread = new DownloadThread(context, urlList, pageID, null);
			thread.start();
		} else {
			thread.resetList(urlList);
		}
		
		// The page's stored content is rewritten so each img whose src equals the old URL points
		// at the new one; content that does not parse is saved back unchanged.
		Cursor cur = DBUtilityAP.queryPageByPageCID(context, pageID);
		boolean hasRow = cur.moveToFirst();
		String str0 = hasRow ? cur.getString(cur.getColumnIndex("p_content")) : null;
		if (cur != null && cur.getCount() != 0)
		{
			String pageContent = cur.getString(cur.getColumnIndex("p_content"));
    		if (pageContent != null)
    		{
		    	DomBuilder builder = new DomBuilder();
		    	Document doc = builder.domBuildFromContent(pageContent);
		    	if (doc != null)
		    	{
		    		
		    		NodeList nList = doc.getElementsByTagName("img");
		    		for(int j = 0; j < nList.getLength(); j++)
		    		{
		    			Node itemNode = nList.item(j);
		    			NamedNodeMap attrMap = itemNode.getAttributes();
		    			if (attrMap != null)
		    			{
		    				Node attrNode = attrMap.getNamedItem("src");
		    				if (attrNode != null)
		    				{
		    					String attrValue = attrNode.getNodeValue();
		    					if(oldUrl.equals(attrValue)) {
		    						attrNode.setNodeValue(newUrl);
		    					}
		    				}
		    			}
		    		}
		    		str0 = builder.domtoString(doc);
		    	}
    		}
		}
		// The row is written back only when the query found one, with its other fields taken from
		// the cursor through PageInfoData.
		if (hasRow) {
			PageInfoData pgInfo = new PageInfoData(cur);
			pgInfo.setPageContent(str0);
			DBUtilityAP.updatePageByCID(context, pgInfo, true);
		}
		cur.close();
		
		// The pager is rebuilt at full screen size and returned to the same position, so the
		// changed URL is loaded by a fresh ImageFragment2.
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		viewPager.removeAllViews();
		viewPager = (ViewPager) view.findViewById(R.id.image_viewpager);
		adapter = new PageImageAdapter(getChildFragmentManager(), context, dm.widthPixels, dm.heightPixels, urlList);
		viewPager.setPageMargin(0);
		viewPager.setAdapter(adapter);
		viewPager.setClipChildren(false);
		viewPager.setOffscreenPageLimit(3);
		viewPager.setCurrentItem(pos);
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);    
        // The current position is read before the pager is rebuilt, so the same image stays on
        // screen at the new screen size.
        int current = viewPager.getCurrentItem();
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		viewPager.removeAllViews();
		viewPager = (ViewPager) view.findViewById(R.id.image_viewpager);
		adapter = new PageImageAdapter(getChildFragmentManager(), context, dm.widthPixels, dm.heightPixels, urlList);
		viewPager.setPageMargin(0);
		viewPager.setAdapter(adapter);
		viewPager.setClipChildren(false);
		viewPager.setOffscreenPageLimit(3);
		viewPager.setCurrentItem(current);
    }
}
