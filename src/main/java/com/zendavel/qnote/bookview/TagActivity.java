/*
 * Shows the user's tags in an expandable list, grouped by the upper-cased first letter of each
 * tag's displayed name, with each row showing how many pages carry the tag. init() reads all tags
 * from the database, drops tags that have no pages, sorts the rest ignoring case, builds the
 * parallel group and child lists and attaches a new adapter. A content observer on the tag URI
 * reruns init() whenever tag data changes. Tapping a tag opens PageListActivity for that tag, and
 * a row's setting button opens a popup whose single rename entry starts a background task. That
 * task either renames the tag in place or merges it into an existing tag with the same name, then
 * queues a sync action; the title bar meanwhile switches between title, upload animation, progress
 * bar and network warning as sync state changes.
 */
package com.zendavel.qnote.bookview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.DataBase.QNoteProvider;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.QSlidingFragmentActivity;
import com.zendavel.qnote.R;
import com.zendavel.qnote.slidemenu.SlideMenuView;
import com.zendavel.qnote.sync.QNoteSyncMachine2;
import com.zendavel.qnote.sync.SyncParameter;
import com.zendavel.qnote.syncservice.Connectivity;
import com.zendavel.qnote.syncservice.SyncService2;
import com.zendavel.qnote.utility.ReloginUtility;
import com.zendavel.qnote.utility.TagInfoData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TagActivity extends QSlidingFragmentActivity
{
	//////////////////////  Variables & Objects  ////////////////////
		private SlideMenuView slideMenuView = null;
		private View slideMenuLayout = null;
		private LinearLayout slide_btn = null;  
		private ImageView uploadImg = null;
		private ImageButton networkAbnormalImg = null;
		private ProgressBar progress = null;
		/**
		 * The activity itself serves as the context; later code casts it back to Activity to start
		 * activities and to inflate the rename dialog.
		 */
		private Context m_context = this;
		private GlobalSettingsApplication loginInfo = null;
		private TagsContentObserver mTagsContentObserver = null;
		private ExpandableListView tagList = null;
		/**
		 * One map per letter group, holding the letter under the key "group"; childData.get(g)
		 * holds the rows of groupData.get(g), and each row is a map with the key "child". init()
		 * replaces both lists on every call.
		 */
		List<Map<String, String>> groupData = null;
		List<List<Map<String, ChildTagItem>>> childData = null;
		private TextView tagTitle = null;
	
		private TextView tagSyncText = null;
		
		/**
		 * The popup currently showing the rename menu; the menu's item click handler dismisses it
		 * through this field.
		 */
		private PopupWindow pw = null;

		
	///////////////////////  Override Methods  ///////////////////////
		@Override
		protected void onDestroy(){
			// The observer is registered in setView during onCreate, so it is unregistered here,
			// and refreshes stop reaching the destroyed activity.
			if(mTagsContentObserver != null){
				getContentResolver().unregisterContentObserver(mTagsContentObserver);
			}
			
			super.onDestroy();	
		}
		
		@Override
		protected void onPause() {
			super.onPause();
			
			// Paired with registerSyncReceiver in onResume, so the sync receiver is only
			// registered while the activity is in the foreground.
			if(slideMenuView != null){
				slideMenuView.cleanRecentView();
				slideMenuView.unregisterSyncReceiver();    // unregister notepad sync receiver here //
			}
		}
		
		@Override
		protected void onResume() {
			super.onResume();
			
			if(slideMenuView != null){
				slideMenuView.registerSyncReceiver();    // set sync receiver here // 
				slideMenuView.handleDefaultSettings(); // integrate sync button // 
				slideMenuView.setLanguage();
			}
			
			Log.d("TEST_SAVE", "[TagActivity] - inside onResume before calling addSyncAction");
			// Queues a request to fetch the tag list every time the activity returns to the
			// foreground, not only on first creation.
			QNoteSyncMachine2.addSyncAction(m_context, "-1", "-1", SyncParameter.SYNC_ACTION_GET_TAG_LIST, -1, -1);
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			
			setContentView(R.layout.tag_list_activity);  

			// Must be set before init(), which reads the setting id and the trial flag from it;
			// setView() must also run first, because init() fills tagList.
			loginInfo = (GlobalSettingsApplication)getApplication();
			setView();
			init();
			
			slideMenuView = new SlideMenuView(m_context);
			slideMenuLayout = slideMenuView.getView();
			setBehindContentView(slideMenuLayout);
				
			SlidingMenu sm = getSlidingMenu();
			sm.setShadowWidthRes(R.dimen.shadow_width);
			sm.setShadowDrawable(R.drawable.shadow);
			sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
			sm.setFadeDegree(0.35f);
			sm.setTouchModeAbove(2);

			// Runs after setView() because the listeners attach to views that setView() looks up.
			setListener();
		}

			
		// Updates the title bar to reflect the current sync state
		@Override
		public void syncStatusChanged()
		{
			super.syncStatusChanged();
			
			// The cast holds because setView() set R.anim.upload as this view's background; all
			// four indicators are hidden first so that exactly one state below turns its own
			// indicator back on.
			AnimationDrawable animation = (AnimationDrawable)uploadImg.getBackground();
			animation.stop();
			uploadImg.setVisibility(View.GONE);
			networkAbnormalImg.setVisibility(View.GONE);
			progress.setVisibility(View.GONE);
			tagSyncText.setVisibility(View.GONE);

			// Upload takes precedence over syncing or relogin, and both take precedence over the
			// idle state; in each busy state the status text replaces the title.
			if(SyncService2.isUpload()){
				uploadImg.setVisibility(View.VISIBLE);
				if(!animation.isRunning())
					animation.start();
				// Line breaks are stripped so the status text fits the single title line.
				tagSyncText.setText(SyncService2.getSyncStatus().replace("\n", ""));
				tagSyncText.setVisibility(View.VISIBLE);
				tagTitle.setVisibility(View.GONE);
			}else if(SyncService2.isSyncing() || SyncService2.isRelogin()){
				progress.setVisibility(View.VISIBLE);
				tagSyncText.setText(SyncService2.getSyncStatus().replace("\n", ""));
				tagSyncText.setVisibility(View.VISIBLE);
				tagTitle.setVisibility(View.GONE);
			}else{
				// The title shows only when the device is connected and SyncService2 also reports
				// the network as available; otherwise the warning button appears, and tapping it
				// tries to log in again.
				if(Connectivity.isConnected(m_context) && SyncService2.isNetworkAvailable()){	
					tagTitle.setVisibility(View.VISIBLE);
				}else{// network unstable
					tagTitle.setVisibility(View.GONE);
					networkAbnormalImg.setVisibility(View.VISIBLE);
				}
			}		
		}
	
	//////////////////////  Custom Methods  ////////////////////////
		private void setView(){
			slide_btn = (LinearLayout)findViewById(R.id.tag_slide_btn);
			tagList = (ExpandableListView)findViewById(R.id.tag_expandable_lsit);
			

			mTagsContentObserver = new TagsContentObserver();
			
			uploadImg = (ImageView)findViewById(R.id.tag_upload);
			uploadImg.setBackgroundResource(R.anim.upload);

			networkAbnormalImg = (ImageButton)findViewById(R.id.tag_network_abnormal);
			progress = (ProgressBar)findViewById(R.id.tag_progress);

			// Passing true also delivers changes made to URIs beneath the tag URI, so each of them
			// triggers a full rebuild of the list.
			getContentResolver().registerContentObserver(QNoteProvider.uriTag, true, mTagsContentObserver);

			tagTitle = (TextView)findViewById(R.id.tag_list_title);

			tagSyncText = (TextView)findViewById(R.id.tag_sync_text);
		}
		
		public void setListener(){
			
			slide_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggle();
				}
			});
			
			networkAbnormalImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ReloginUtility.tryRelogin(m_context);
				}
			});
			
		}
		
		private void init(){

			// Fresh lists on every call mean a refresh rebuilds the groups from scratch instead of
			// appending to the old ones.
			groupData = new ArrayList<Map<String, String>>();
			childData = new ArrayList<List<Map<String, ChildTagItem>>>();
			Map<String, String> group = null;
			List<Map<String, ChildTagItem>> childList = null;
			Map<String, ChildTagItem> child =null;
			Log.d("TEST_SAVE", "[TagActivity] - before calling query all tags");
			Cursor allTagCur = DBUtilityAP.queryAllTags(m_context, loginInfo.getSettingID());			
			String lastTagFirstWord = "";
			List<ChildTagItem> tempList = new ArrayList<ChildTagItem>();
			allTagCur.moveToFirst();
			// Counts each tag's pages with a separate page query on its ct_id; tags with zero
			// pages never reach tempList and so are not shown.
			for(int i = 0; i < allTagCur.getCount(); i++){
				ChildTagItem tempItem = new ChildTagItem();
				Log.d("TEST_BASE64_TAG", "[TagActivity] - tag "+i+": "+allTagCur.getString(allTagCur.getColumnIndex("tag_name")));
				tempItem.tagName = allTagCur.getString(allTagCur.getColumnIndex("tag_name"));
				tempItem.ctid = allTagCur.getInt(allTagCur.getColumnIndex("ct_id"));
				Cursor pageCur = DBUtilityAP.queryPageCursorByTagID(m_context, tempItem.ctid);
				tempItem.tagCount = pageCur.getCount();
				pageCur.close();
				if(tempItem.tagCount!=0)
					tempList.add(tempItem);
				allTagCur.moveToNext();
			}
			allTagCur.close();
			
			// Sorting must come before grouping, because a new group starts only when a first
			// letter differs from the previous tag's. Example: "apple", "Banana", "avocado" sort
			// to apple, avocado, Banana, which gives groups A (apple, avocado) and B (Banana).
			Comparator<ChildTagItem> comparator = new IgnoreCaseComparator();  
			Collections.sort(tempList,comparator);
			List<ChildTagItem> finalList = tempList; 
			// Group the sorted tags by their first (upper-cased) letter
			for(int i = 0; i < finalList.size(); i++){
				String beShownTag = "";
				
				// Display rule, shared with getChildView and the comparator so that sorting,
				// grouping and rendering agree: trial users and names containing "<" get the raw
				// name; others get the HTML-decoded text, e.g. "Tom &amp; Jerry" becomes "Tom &
				// Jerry", falling back to the raw name if decoding yields nothing.
				if(loginInfo.getIsTrialVersion() || finalList.get(i).tagName.contains("<") || finalList.get(i).tagName.contains("</")){
					beShownTag = finalList.get(i).tagName;
				}else{
					beShownTag = Html.fromHtml(finalList.get(i).tagName).toString();
	    			if(TextUtils.isEmpty(beShownTag))
	    				beShownTag = finalList.get(i).tagName;
				}
				
				String firstWord = beShownTag.substring(0, 1).toUpperCase();
				// lastTagFirstWord starts empty, so the first tag always opens a group, and
				// childList is created before it is first used.
				if(!lastTagFirstWord.equals(firstWord)){
					group = new HashMap<String, String>();
					groupData.add(group);
					group.put("group", firstWord);
					childList = new ArrayList<Map<String,ChildTagItem>>();
					childData.add(childList);
					lastTagFirstWord = firstWord;
				}
				child = new HashMap<String, ChildTagItem>();
				child.put("child", finalList.get(i));
				childList.add(child);
			}
			ExpandableAdapter adapter = new ExpandableAdapter(groupData, childData);
			tagList.setAdapter(adapter);
			// Every group is expanded so that all tags are visible without tapping the letters.
			for(int i = 0; i < adapter.getGroupCount(); i++){
				tagList.expandGroup(i);
			}
			tagList.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
			{
				@Override
				public boolean onChildClick(ExpandableListView parent,
						View v, int groupPosition, int childPosition, long id) {
	    			
					String tagName = "";
					if (childData.size() > 0)
					{
						// The name passed on is raw for trial users and HTML-decoded for all
						// others, without the "<" check that the display rule uses.
						if(loginInfo.getIsTrialVersion()){
		    				tagName = childData.get(groupPosition).get(childPosition).get("child").tagName;
		    			}else{
		    				tagName = Html.fromHtml(childData.get(groupPosition).get(childPosition).get("child").tagName).toString();	    		
		    			}

						Intent intent = new Intent(m_context,PageListActivity.class) ;	
						Bundle bundle = new Bundle();
						// The bundle carries the tag's decoded name and its ct_id under
						// "pageListBundle" for PageListActivity.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						bundle.putInt("pageListIndex", 2);
						bundle.putString("tagString", tagName);
						bundle.putInt("tagCID", childData.get(groupPosition).get(childPosition).get("child").ctid);
						intent.putExtra("pageListBundle", bundle);
						((Activity) m_context).startActivity(intent);
					}
	    			
					// Returning false reports the click as unhandled, which leaves the list's
					// default handling in place.
					return false;
				}
			});
	}
		
		///////////////////////  Tag List Adapter  ///////////////////////
		class ExpandableAdapter extends BaseExpandableListAdapter{

			/**
			 * Holds the lists passed in by init(); every position lookup in the methods below
			 * indexes into them.
			 */
			List<Map<String, String>> groups;
			List<List<Map<String, ChildTagItem>>> childs;
			
			public ExpandableAdapter(List<Map<String, String>> groups, List<List<Map<String, ChildTagItem>>> childs) {
				this.groups = groups;
				this.childs = childs;
			}

			@Override
			public Object getChild(int groupPosition, int childPosition) {
				return childs.get(groupPosition).get(childPosition);
			}

			@Override
			public long getChildId(int groupPosition, int childPosition) {
				// Ids are just positions, which matches hasStableIds returning false.
				return childPosition;
			}

			@Override
			public View getChildView(int groupPosition, int childPosition,
					boolean isLastChild, View convertView, ViewGroup parent) {
				
				// Every child entry is a map that init() filled under the key "child", so this
				// cast and lookup find the tag.
				ChildTagItem item = ((Map<String,ChildTagItem>)getChild(groupPosition, childPosition)).get("child");
				View view;
				final ChildTagItemViewHolder viewHolder;
				if(convertView == null){
					view = LayoutInflater.from(m_context).inflate(R.layout.tag_expandable_list_item, parent, false);
					viewHolder = new ChildTagItemViewHolder();
					viewHolder.tagText = (TextView)view.findViewById(R.id.tag_expandable_item);
					viewHolder.tagCount = (TextView)view.findViewById(R.id.tag_item_count);
					viewHolder.divider = (TextView)view.findViewById(R.id.tag_list_item_divider);
					viewHolder.tagItem = (RelativeLayout) view.findViewById(R.id.text_block);
					viewHolder.tagSetting = (Button) view.findViewById(R.id.btn_tag_setting);
					viewHolder.tagSettingLayout = (RelativeLayout) view.findViewById(R.id.tag_setting_layout); 
				}else{
					view = convertView;
					viewHolder = (ChildTagItemViewHolder)view.getTag();
				}
				
				// The divider is hidden under the last row of each letter group.
				if(isLastChild){
					viewHolder.divider.setVisibility(View.INVISIBLE);
				}else{
					viewHolder.divider.setVisibility(View.VISIBLE);
				}
				
				// Trial version shows the raw tag name; otherwise the HTML is decoded
				String tagName = "";
				if(loginInfo.getIsTrialVersion() || item.tagName.contains("<") || item.tagName.contains("</")){
					viewHolder.tagText.setText(item.tagName);	
				}else{
					tagName = Html.fromHtml(item.tagName).toString();
					if(TextUtils.isEmpty(tagName))
						tagName=item.tagName;
					viewHolder.tagText.setText(tagName);
				}
				viewHolder.tagCount.setText(String.valueOf(item.tagCount));
				// The id and positions are written into the holder on every bind; because a
				// recycled row shares its holder, the rename handler reads these at click time and
				// so gets the row's current tag.
				viewHolder.tagID = item.ctid;
				viewHolder.groupPosition = groupPosition;
				viewHolder.childPosition = childPosition;
				
				final View rowView = view;
				// One listener is shared by the setting button and the layout around it, so either
				// one opens the same popup.
				View.OnClickListener tagSettingClickListener = new View.OnClickListener(){
					@Override
					public void onClick(View btn) {
						// Builds a menu with a single rename entry; the item handler below casts
						// each item view's tag to Integer and compares it with R.string.rename.
						ListView popupWindowList = (ListView) LayoutInflater.from(m_context).inflate(R.layout.custom_menu, null);
						List<Integer> list = new ArrayList<Integer>();
						
						list.add(R.string.rename);
						MenuAdapter menuAdapter = 
								new MenuAdapter(m_context, R.layout.custom_menu_item, R.id.item_text, list);
						popupWindowList.setAdapter(menuAdapter);
						popupWindowList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> arg0, View view,
									int position, long id) {
								// Dismissing first also runs the dismiss listener, which clears
								// the row highlight.
								pw.dismiss();
								int integervalue = (Integer)view.getTag();
								
								switch (integervalue) {
						        case R.string.rename:
						        	
						        	
						        	int groupPosition = viewHolder.groupPosition;
									int childPosition = viewHolder.childPosition;
									if(childData.size()>0){
										final String originalTagName;
										// This is the text the dialog starts with and the value
										// the typed name is compared against: raw for trial users,
										// decoded for others.
										if(loginInfo.getIsTrialVersion()){
											originalTagName = childData.get(groupPosition).get(childPosition).get("child").tagName;			
										}else{
											originalTagName = Html.fromHtml(childData.get(groupPosition).get(childPosition).get("child").tagName).toString();	    		
										}
										// The tag id comes from the row's current holder, not from
										// the item bound when the listener was created.
										final ChildTagItemViewHolder holder = (ChildTagItemViewHolder) rowView.getTag();
										final int tagID = holder.tagID;
		    	    				
		    	    				AlertDialog.Builder renameBookDialog = new AlertDialog.Builder(m_context);									
		    						final View dialoglayout = ((Activity) m_context).getLayoutInflater().inflate(R.layout.rename_dialog_layout, null);
		    						final EditText edittext = (EditText)dialoglayout.findViewById(R.id.rename_edittext);
		    						edittext.setText(originalTagName);
		    						edittext.setHint(R.string.edit_tag_message);
		    						
		    						TextView message = (TextView)dialoglayout.findViewById(R.id.rename_message);
		    						message.setText(m_context.getResources().getString(R.string.edit_tag_message));
		    						
		    						renameBookDialog.setTitle(m_context.getResources().getString(R.string.rename));
		    						renameBookDialog.setView(dialoglayout); 							
		    						renameBookDialog.setPositiveButton(m_context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {											
		    							public void onClick(DialogInterface dialog, int whichButton) {

		    								// The input is trimmed, and empty or unchanged names
		    								// are ignored. Non-trial names are HTML-encoded to
		    								// match the stored form, e.g. "R&D" becomes "R&amp;D".
		    								String newTitle = edittext.getText().toString().trim();
		    								if(!newTitle.equals("") && !newTitle.equals(originalTagName)) {
		    									if(!loginInfo.getIsTrialVersion()){
		    										newTitle = TextUtils.htmlEncode(newTitle);
			    								}
		    									
		    									new RenameTagTask(m_context, originalTagName, newTitle, tagID).execute();
		    								}
		    							}																	
		    						}).setNegativeButton(m_context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {									
		    							public void onClick(DialogInterface dialog, int whichButton) {
		    								
		    							}
		    						});
		    						
		    						renameBookDialog.show();
		    						edittext.requestFocus();
										
									}	
									
									
						        	
						        	return;
						        
						        
						        default:
						            break;
								}
								
								
							}
						});
						
						
						// The popup is 60% of the screen width, e.g. 648 px on a 1080 px wide
						// screen, and it is focusable. The background drawable together with
						// setOutsideTouchable lets a touch outside the popup dismiss it.
						DisplayMetrics metric = new DisplayMetrics();
						getWindowManager().getDefaultDisplay().getMetrics(metric);
						pw = new PopupWindow(popupWindowList, (int)(metric.widthPixels*0.6), WindowManager.LayoutParams.WRAP_CONTENT, true);
						pw.setBackgroundDrawable(new BitmapDrawable());
						pw.setOutsideTouchable(true);
						pw.setOnDismissListener(new PopupWindow.OnDismissListener(){
							@Override
							public void onDismiss() {
								rowView.setBackgroundResource(0);
							}
						});
						// The row stays highlighted while the popup is open; onDismiss resets its
						// background.
						rowView.setBackgroundResource(R.color.listview_select);
						pw.showAsDropDown(viewHolder.tagSetting);						
						
						return ;		
					}
				};
				
				viewHolder.tagSetting.setOnClickListener(tagSettingClickListener);
				
				viewHolder.tagSettingLayout.setOnClickListener(tagSettingClickListener);
								
				// The holder is stored on both paths, so a view that gets recycled later always
				// carries one.
				view.setTag(viewHolder);
				
				
				return view;
			}

			@Override
			public int getChildrenCount(int groupPosition) {
				return childs.get(groupPosition).size();
			}

			@Override
			public Object getGroup(int groupPosition) {
				return groups.get(groupPosition);
			}

			@Override
			public int getGroupCount() {
				return groups.size();
			}

			@Override
			public long getGroupId(int groupPosition) {
				return groupPosition;
			}

			@Override
			public View getGroupView(int groupPosition, boolean isExpanded,
					View convertView, ViewGroup parent) {
				
				View view;
				if(convertView == null){
					// Group rows only show the letter stored under "group".
					view = LayoutInflater.from(m_context).inflate(R.layout.tag_expandable_list_group, parent, false);
				}else{
					view = convertView;
				}
				
				TextView prefixText = (TextView) view.findViewById(R.id.tag_expandable_group);
				String text = groups.get(groupPosition).get("group");
				prefixText.setText(text);
				return view;
			}

			@Override
			public boolean hasStableIds() {
				return false;
			}

			@Override
			public boolean isChildSelectable(int groupPosition, int childPosition) {
				return true;
			}
		}
		/**
		 * Caches a row's views together with the tag id and positions it was last bound to, which
		 * the rename flow reads back.
		 */
		class ChildTagItemViewHolder{
			TextView tagText;
			TextView tagCount;
			int tagID;
			int groupPosition;
			int childPosition;
			Button tagSetting;
			RelativeLayout tagSettingLayout;
			RelativeLayout tagItem;
			TextView divider;
		}
		
		///////////////////////  Tag List Item Data Object  ///////////////////////
		class ChildTagItem{
			/**
			 * The stored name, which may be HTML-encoded; tagCount is the number of pages carrying
			 * the tag and ctid is the local tag id used in every query.
			 */
			String tagName;
			int tagCount;
			int ctid;
		}
		
		///////////////////////  Tag Rename AsyncTask  ///////////////////////
		private static class RenameTagTask extends AsyncTask<Object, Object, Object>
		{
			
			/**
			 * The spinner is created in onPreExecute on the UI thread before doInBackground runs,
			 * so onPostExecute always finds it set.
			 */
			ProgressDialog mDialog = null;
			Context m_context;
			String tagName = null;
			String newTagName = null;
			int tagCID;
			
			public RenameTagTask(Context context, String oldTagName, String newTagName, int tagCID)
			{
				m_context = context;
				tagName = oldTagName;
				this.newTagName = newTagName;
				this.tagCID = tagCID;
			}

			@Override
			protected Object doInBackground(Object... params)
			{
				// The Application is reached through the context as an Activity, falling back to a
				// Service cast when the context is not an Activity.
				GlobalSettingsApplication loginInfo;
				try{
					loginInfo = (GlobalSettingsApplication)((Activity) m_context).getApplication();
				}catch(ClassCastException e){
					loginInfo = (GlobalSettingsApplication)((Service) m_context).getApplication();
				}
				
				// The tag's record is loaded before anything changes, so the server-id check below
				// describes the tag being renamed.
				Cursor tagCursor = DBUtilityAP.queryTagByTagCID(m_context, tagCID);	
				TagInfoData tagInfo = new TagInfoData(tagCursor);
				
				// look for an existing tag that already has the new name
				Log.d("TEST_SAVE", "[TagActivity][RenameTagTask] - before calling query all tags");
				// Looks for a tag whose stored name matches the new name exactly and with case,
				// the new name already being encoded for non-trial users; if several tags match,
				// the last match wins.
				Cursor allTagCur = DBUtilityAP.queryAllTags(m_context, loginInfo.getSettingID());	
				allTagCur.moveToFirst();
				int oldtagCID=-1;
				boolean settagCID=false;
				for(int i = 0; i < allTagCur.getCount(); i++){
					String tmpTagName = allTagCur.getString(allTagCur.getColumnIndex("tag_name"));
					
					if(newTagName.equals(tmpTagName)){
						settagCID=true;
						oldtagCID=allTagCur.getInt(allTagCur.getColumnIndex("ct_id"));
						Log.d("msg", "tagName: " + tmpTagName);
					}						
					allTagCur.moveToNext();
				}
				allTagCur.close();

				
				// Merge case: each page of the renamed tag is linked to the existing tag unless
				// that link already exists. Example: renamed tag on pages {1,2}, existing tag on
				// {2,3} gives one insert (page 1) and {1,2,3}. The renamed tag and its links are
				// then deleted.
				if(settagCID)
				{
					// merge the renamed tag's pages into the existing tag
					Cursor tagCur = DBUtilityAP.queryPageMapCursorByCTagIDFromTagMap(m_context, tagCID);	
					tagCur.moveToFirst();
					Log.d("msg", "count:"+tagCur.getCount());
					for(int i = 0; i < tagCur.getCount(); i++)
					{
						int tmppageID=tagCur.getInt(tagCur.getColumnIndex("page_id"));
						Cursor chkOldPageCur = DBUtilityAP.queryPageMapCursorByCTagIDFromTagMapBycTagIdAndMapPageId(m_context, oldtagCID, tmppageID);	
						chkOldPageCur.moveToFirst();
						if(chkOldPageCur.getCount()<=0){
							DBUtilityAP.insertTagMap(m_context, oldtagCID, tmppageID);
						}
						chkOldPageCur.close();
						tagCur.moveToNext();
					}
					tagCur.close();
					
					DBUtilityAP.deleteTagByTagCID(m_context, tagCID);
					DBUtilityAP.deleteTagMapByTagCID(m_context, tagCID);
				
					// Sync is queued only when the renamed tag has a positive server id. The
					// action points at the surviving tag's local id and carries the old name.
					if(tagInfo.getTagSID() > 0)
					{
						Log.d("TEST_SAVE", "[TagActivity][RenameTagTask] - inside onResume before calling addSyncAction");
						QNoteSyncMachine2.addSyncAction(m_context, "-1", "-1", SyncParameter.SYNC_ACTION_EDIT_TAG, oldtagCID, -1, tagName);
						
					}
				}else{
					// No name clash: the tag is renamed in place, and the same server-id check
					// decides whether to queue an edit for tagCID.
					tagInfo.setTagName(newTagName);
					DBUtilityAP.updateTagByCID(m_context, tagInfo, true);
					if(tagInfo.getTagSID() > 0)
					{
						Log.d("TEST_SAVE", "[TagActivity][RenameTagTask] - inside onResume before calling addSyncAction 2");
						QNoteSyncMachine2.addSyncAction(m_context, "-1", "-1", SyncParameter.SYNC_ACTION_EDIT_TAG, tagCID, -1, tagName);
						
					}
				}
				
				return null;
			}

			@Override
			protected void onPostExecute(Object result)
			{
				// The list itself is not touched here; the database changes reach the screen
				// through TagsContentObserver.
				mDialog.dismiss();
			}

			@Override
			protected void onPreExecute()
			{
				mDialog = new ProgressDialog(m_context);
				mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
				mDialog.setCancelable(false);
				mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mDialog.show();
			}
		}

	    ///////////////////////  Tag List Comparator  ///////////////////////
		class IgnoreCaseComparator implements Comparator<ChildTagItem>  
	    {  

			/**
			 * Tags are ordered by their displayed text, ignoring case, so "beta" and "Beta"
			 * compare equal.
			 */
			@Override
			public int compare(ChildTagItem tag1, ChildTagItem tag2)
			{
				String s1 = getActualTag(tag1.tagName);
				String s2 = getActualTag(tag2.tagName);
				return s1.compareToIgnoreCase(s2);
			}

			/**
			 * Uses the same raw-or-decoded rule as init() so that the sort order matches the
			 * letter groups.
			 */
			private String getActualTag(String tagName){
				String tagString = tagName;
				
				if(loginInfo.getIsTrialVersion() || tagName.contains("<") || tagName.contains("</")){
					tagString = tagName;	
				}else{
					tagString = Html.fromHtml(tagName).toString();
					if(TextUtils.isEmpty(tagString))
						tagString=tagName;
				}
								
				return tagString;
			}
	    }  
	
	/**
	 * Rebuilds the tag list whenever data under the tag URI changes.
	 */
	public class TagsContentObserver extends ContentObserver{

		public TagsContentObserver() {
			// The Handler binds to the thread that constructs the observer, which is the UI thread
			// in setView, so onChange can safely rebuild views.
			super(new Handler());
		}
		
		@Override
		public void onChange(boolean selfChange)
		{
			super.onChange(selfChange);
			// A refresh reruns all of init(): it re-queries, re-sorts, sets a new adapter and
			// expands every group again.
			refresh();
		}
		
		private void refresh() {
			init();
		}
	}
}
