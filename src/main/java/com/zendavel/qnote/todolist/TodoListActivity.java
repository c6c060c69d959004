/*
 * Shows the signed-in user's to-do items in an expandable list, with one group per page id and
 * that page's items as children. groupIdList and childMap are the adapter's backing data, handed
 * over once in onCreate; every reload clears and refills them in place and then calls
 * notifyDataSetChanged. filterIdx and filterID remember the chosen book, note or page filter, and
 * bOnlyShowNotComplete remembers the completion filter, so that later reloads apply them again.
 * Reloads come from search text changes, the content observer, onResume and the filter popup. The
 * activity also shows sync progress or network state in a status strip and hosts a sliding side
 * menu.
 */
package com.zendavel.qnote.todolist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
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
import com.zendavel.qnote.bookview.PageActivity;
import com.zendavel.qnote.slidemenu.SlideMenuView;
import com.zendavel.qnote.syncservice.Connectivity;
import com.zendavel.qnote.syncservice.SyncService2;
import com.zendavel.qnote.todolist.DialogListViewAdapter.DialogViewTag;
import com.zendavel.qnote.utility.ReloginUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class TodoListActivity extends QSlidingFragmentActivity{
	
	private Context m_context = this;
	
	/**
	 * Type keys passed to showChoseDialog and DialogListener; they select which id list is shown
	 * and which query runs.
	 */
	public final static String ALL = "all";
	public final static String BOOK = "book";
	public final static String NOTE = "note";
	public final static String PAGE = "page";
	
	private LinearLayout slide_btn = null;
	private ImageButton filterBtn = null;
	private ImageButton searchBtn = null;
	private ImageButton addTaskBtn = null;
	private ExpandableListView expListView = null;
	private ExpandableListAdapter listAdapter = null;
	private ArrayList<Integer> groupIdList = null;
	private HashMap<Integer,ArrayList<TodoItem>> childMap = null;
	private MyTodoListObserver myTodoListObserver = null;
	private AlertDialog dialog = null;
	
	private PopupWindow mFilterPopupWindow = null;
	private EditText searchBar = null;
	private boolean bOnlyShowNotComplete = false;
	/**
	 * 0 means no filter, and 1, 2 and 3 mean book, note and page; refreshExpanListView passes this
	 * on to the keyword query.
	 */
	private int filterIdx = 0;
	/**
	 * Id of the selected book, note or page; -1 while filterIdx is 0.
	 */
	private int filterID = -1;
	private Handler settingHandler = null;
	private View curShowSettingView = null;
	private View preShowSettingView = null;
	
	/**
	 * Loaded once in onCreate; adding a task is allowed only when this is positive.
	 */
	private int defaultTaskServerPageID = -1; 
	
	private GlobalSettingsApplication loginInfo = null;
	
    private SlideMenuView slideMenuView = null;
    private View slideMenuLayout = null;
    
    private TextView todoSyncText = null;
    private ImageView uploadImg = null;
    private ProgressBar progress = null;
    private ImageButton networkAbnormalImg = null;

	
	/**
	 * Builds a new popup on every click: a checkbox that toggles the completed-item filter, and a
	 * list with all/book/note/page choices.
	 */
	public OnClickListener filterBtnListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			ArrayList<String> mList = new ArrayList<String>();
			mList.add(m_context.getResources().getString(R.string.chose_all)); 
			mList.add(m_context.getResources().getString(R.string.chose_book));
			mList.add(m_context.getResources().getString(R.string.chose_note));
			mList.add(m_context.getResources().getString(R.string.chose_page));
			LayoutInflater layoutInflater = (LayoutInflater)m_context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);  
			View view = layoutInflater.inflate(R.layout.todo_filter_dialog, null);
			
			CheckBox showNotCompleteCheckBox = (CheckBox)view.findViewById(R.id.not_complete_checkbox);
			showNotCompleteCheckBox.setChecked(bOnlyShowNotComplete);
			showNotCompleteCheckBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() 
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
				{
					// The new completion state takes effect at once, reloaded through the current
					// filter and search text.
					bOnlyShowNotComplete = isChecked;
					refreshExpanListView();
				}
			});
				
			final ListView mFilterPopupListView = (ListView)view.findViewById(R.id.filter_listview);			
			final PopupWindowAdapter mPopupWindowAdapter = new PopupWindowAdapter(m_context,mList);
			mPopupWindowAdapter.setIdx(filterIdx);
			mFilterPopupListView.setAdapter(mPopupWindowAdapter);
			mFilterPopupListView.setOnItemClickListener(new OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,
						int position, long id) {
					Log.v("mFilterPopupListView",""+position);
					mFilterPopupWindow.dismiss();
					// Clearing the search text fires textWatcher, so the list reloads under the
					// old filter before the choice below is applied.
					searchBar.setText("");
					switch(position){
					// Position 0 drops the filter: it reloads everything for the setting and then
					// resets filterID and filterIdx so later refreshes stay unfiltered.
					case 0:
						groupIdList.clear();
						childMap.clear();					
						getListDataFromDB();
						listAdapter.notifyDataSetChanged();
						filterID = -1;
						filterIdx = 0;
						break;
					// Positions 1 to 3 only open a picker; filterIdx changes later, in
					// DialogListener, once an entry is picked.
					case 1:
						showChoseDialog(view,DBUtilityAP.getAllBookId(m_context,loginInfo.getSettingID()),BOOK);
						break;
					case 2:
						showChoseDialog(view,DBUtilityAP.getAllNoteId(m_context, loginInfo.getSettingID()),NOTE);
						break;
					case 3:
						showChoseDialog(view,DBUtilityAP.getAllPageId(m_context, loginInfo.getSettingID()),PAGE);
						break;
					}
				}
			});

			DisplayMetrics metrics = new DisplayMetrics();   
			getWindowManager().getDefaultDisplay().getMetrics(metrics);  
			// The popup takes 60% of the screen width, so 1080 pixels give 648, and it wraps its
			// content height.
			mFilterPopupWindow = new PopupWindow(view,(int)(metrics.widthPixels*0.6), LayoutParams.WRAP_CONTENT);
			mFilterPopupWindow.setFocusable(true);       
			mFilterPopupWindow.setOutsideTouchable(true);  
			// A background drawable is set together with outside-touchable so that touches outside
			// the popup dismiss it.
			mFilterPopupWindow.setBackgroundDrawable(new BitmapDrawable());  
			mFilterPopupWindow.showAsDropDown(v);
		}		
	};
	
	public OnClickListener searchBtnListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			Log.v("searchBar","::"+searchBar.getText().toString());
			refreshExpanListView();
		}
	};
	
	public OnClickListener addTaskBtnListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			if(defaultTaskServerPageID > 0){
				TodoUtility.addTask(m_context);			
			}
		};
	};
	
	/**
	 * Reloads after each edit, so the list follows the search text as the user types.
	 */
	public TextWatcher textWatcher = new TextWatcher(){
		@Override
		public void afterTextChanged(Editable s) {
			refreshExpanListView();
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
	};
	
	/**
	 * Returns false so the list still scrolls and handles clicks after the keyboard is hidden.
	 */
	public OnTouchListener expListOnTouchListener = new OnTouchListener(){
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			hidenKeyBoard();
			return false;
		}  	
    };
	
    public ExpandableListView.OnChildClickListener expListChildClickListener = new ExpandableListView.OnChildClickListener() {
	@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			// Only the group's page id is used, so every child of one group opens the same page.
			final int pageId = groupIdList.get(groupPosition);
			String bookId = DBUtilityAP.getBookIdByPageId(String.valueOf(pageId), m_context);
			String noteId = DBUtilityAP.getNoteIdByPageId(String.valueOf(pageId), m_context);
			// If the page has no book or note id, no prompt is shown.
			if(bookId==null||noteId==null)
				return false;
			AlertDialog.Builder dialog = new AlertDialog.Builder(m_context).setMessage(m_context.getResources().getString(R.string.todolist_open_page));
			dialog.setPositiveButton(m_context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(m_context, PageActivity.class);
					// REORDER_TO_FRONT brings an existing PageActivity instance forward instead of
					// stacking a new one.
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					Bundle bundle = new Bundle();
					bundle.putInt("pageID", pageId);
					// The note and book ids come from the page row itself, and the cursor is
					// closed once both are read.
					Cursor cur = DBUtilityAP.queryPageByPageCID(m_context, pageId);
					bundle.putInt("noteID",DBUtilityAP.getFieldID(cur, "p_noteid"));
					bundle.putInt("bookID",DBUtilityAP.getFieldID(cur, "p_bookid"));
					cur.close();
					intent.putExtra("pageViewerBundle", bundle);
					m_context.startActivity(intent);
				}
			});
			dialog.setNegativeButton(m_context.getResources().getString(R.string.cancel), null);
			dialog.create().show();
			return false;
		}
	};
	
 
 
    /**
     * The Handler is created in onCreate on the main thread, so onChange runs there and can
     * rebuild the list directly.
     */
    public class MyTodoListObserver extends ContentObserver {
		public MyTodoListObserver() {
			super(new Handler());
		}
		
		public void onChange(boolean selfChange) {  
			Log.v("MyTodoListObserver","onChange");
			super.onChange(selfChange); 
			refreshExpanListView();
		  }
	}
    
    @Override
    protected void onDestroy() {
    	// Undoes the registration made in onCreate.
    	if(myTodoListObserver!=null)
    		getContentResolver().unregisterContentObserver(myTodoListObserver);
    	super.onDestroy();
    }
    
	@Override
	protected void onPause() {
	    super.onPause();
	    // Pairs with registerSyncReceiver in onResume, so the receiver is registered only while
	    // the activity is in the foreground.
	    if(slideMenuView!=null){
	        slideMenuView.cleanRecentView();
	        slideMenuView.unregisterSyncReceiver();
	    }
	}
	
   
    @SuppressLint("UseSparseArrays")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.todolist_view);
        
        loginInfo = (GlobalSettingsApplication)this.getApplication();
        
		slide_btn = (LinearLayout)findViewById(R.id.todolist_slide_btn);
        filterBtn = (ImageButton)findViewById(R.id.search_filter);
        searchBar = (EditText)findViewById(R.id.searchItem);
        searchBtn = (ImageButton)findViewById(R.id.searchButton);
        addTaskBtn = (ImageButton)findViewById(R.id.add_task);
        expListView = (ExpandableListView)findViewById(R.id.explistview);
        
        uploadImg = (ImageView)findViewById(R.id.todo_upload);
        uploadImg.setBackgroundResource(R.anim.upload);
        networkAbnormalImg = (ImageButton)findViewById(R.id.todo_network_abnormal);
        progress = (ProgressBar)findViewById(R.id.todo_progress);
        
        todoSyncText = (TextView)findViewById(R.id.todo_sync_text);
        
        // In the trial version the add button is hidden, and the filter button is pinned to the
        // parent's right edge to take its place.
        if(loginInfo.getIsTrialVersion()){
        	addTaskBtn.setVisibility(View.GONE);
        	RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) filterBtn.getLayoutParams();
        	params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        	filterBtn.setLayoutParams(params);
        }
        
        defaultTaskServerPageID = DBUtilityAP.getDefaultTaskServerPageID(m_context, loginInfo.getSettingID());
        
        groupIdList = new ArrayList<Integer>();
        childMap = new HashMap<Integer,ArrayList<TodoItem>>();
        // Hides the settings view that is open in the list and clears the adapter's shown ids with
        // (-1,-1), keeping the hidden view as the previous one.
        settingHandler = new Handler(){
    		public void handleMessage(Message msg) {
    			curShowSettingView.setVisibility(View.GONE);
    			listAdapter.setShowSettingID(-1,-1);
    			preShowSettingView = curShowSettingView;
    			curShowSettingView = null;
    		};
    	};
        // The adapter shares groupIdList and childMap by reference, which is why reloads change
        // them in place and never replace them.
        listAdapter = new ExpandableListAdapter(this,groupIdList,childMap,settingHandler);
        expListView.setAdapter(listAdapter);
        
        myTodoListObserver = new MyTodoListObserver();
		// Passing true also delivers changes to URIs below uriTodoList.
		m_context.getContentResolver().registerContentObserver(QNoteProvider.uriTodoList, true, myTodoListObserver);
        this.filterIdx = 0;
        
        //MenuView
        slideMenuView = new SlideMenuView(this);   
        slideMenuLayout = slideMenuView.getView();       
        setBehindContentView(slideMenuLayout);
        
        SlidingMenu sm = this.getSlidingMenu();
        sm.setShadowWidthRes(R.dimen.shadow_width);
        sm.setShadowDrawable(R.drawable.shadow);
        sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        sm.setFadeDegree(0.35f);
        // TOUCHMODE_NONE disables swiping on the main content, so the menu opens only through
        // slide_btn.
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
      
        setListener();
    }
    
    
    @Override
    protected void onResume() {
        super.onResume();
        if(slideMenuView!=null){
            slideMenuView.registerSyncReceiver();
            
            slideMenuView.handleDefaultSettings();        
            slideMenuView.setLanguage();
        }       
        // Reloads on every return to the foreground, using whatever filter and search text are
        // current.
        refreshExpanListView();
    }

	@Override
	public void syncStatusChanged() {
		super.syncStatusChanged();
		
		// Every indicator is stopped and hidden first, and then at most one state is shown:
		// uploading, then syncing or relogin, then no network.
		AnimationDrawable animation = (AnimationDrawable) uploadImg.getBackground();
		animation.stop();
		uploadImg.setVisibility(View.GONE);
		networkAbnormalImg.setVisibility(View.GONE);
		progress.setVisibility(View.GONE);
		todoSyncText.setVisibility(View.GONE);
		
		if (SyncService2.isUpload()) {
			uploadImg.setVisibility(View.VISIBLE);
			if (!animation.isRunning()) {
				animation.start();
			}
			// Newlines are removed so the status shows on a single line.
			todoSyncText.setText(SyncService2.getSyncStatus().replace("\n", ""));
			todoSyncText.setVisibility(View.VISIBLE);
		}
		else if (SyncService2.isSyncing() || SyncService2.isRelogin()) {
			progress.setVisibility(View.VISIBLE);
			todoSyncText.setText(SyncService2.getSyncStatus().replace("\n", ""));
			todoSyncText.setVisibility(View.VISIBLE);
		}
		else if (!(Connectivity.isConnected(m_context) && SyncService2.isNetworkAvailable())) {
			networkAbnormalImg.setVisibility(View.VISIBLE);
		}
	}
    
    public void setListener(){
    	slide_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				hidenKeyBoard();
				toggle();
			}	
		});
    	
    	networkAbnormalImg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the network warning starts a relogin attempt.
				ReloginUtility.tryRelogin(m_context);
			}
		});
    	
    	filterBtn.setOnClickListener(filterBtnListener);
    	
    	searchBtn.setOnClickListener(searchBtnListener);
    	
    	searchBar.addTextChangedListener(textWatcher);
    	
    	addTaskBtn.setOnClickListener(addTaskBtnListener);
    	
    	expListView.setOnTouchListener(expListOnTouchListener);
		
		expListView.setOnChildClickListener(expListChildClickListener);
    	
    	// Returning false keeps the default expand and collapse on group taps.
    	expListView.setOnGroupClickListener(new OnGroupClickListener(){
 			@Override
 			public boolean onGroupClick(ExpandableListView parent, View v,
 					int groupPosition, long id) {
 				return false;
 			}
         });
    }
 
    /**
     * Uses the search bar's window token because the search bar is the only text input on this
     * screen.
     */
    public void hidenKeyBoard(){
    	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);   
		imm.hideSoftInputFromWindow(searchBar.getWindowToken(), 0);
    }
 
    private void getListDataFromDB(){
    	int currentID = -1;
    	ArrayList<TodoItem> todoList = null;
		if(loginInfo!=null){
	    	Cursor cur = DBUtilityAP.queryAllToDoList(m_context,loginInfo.getSettingID(),this.bOnlyShowNotComplete);
	    	if(cur.getCount()>0){
	    		for(cur.moveToFirst();!cur.isAfterLast();cur.moveToNext()) { 
	    			int cpid = cur.getInt(cur.getColumnIndex("todo_page_id"));		
	    			if(cpid!=currentID){
	    				groupIdList.add(cpid);
	    				// The finished group is stored only when the id changes; the first row has
	    				// no earlier group to store.
	    				if(todoList!=null)
	    					childMap.put(currentID, todoList);
	    				currentID = cpid;
	    				todoList = new ArrayList<TodoItem>();
	    			}
	    			
	    			TodoItem todoItem = new TodoItem(cur.getInt(cur.getColumnIndex("todo_id")),cur.getInt(cur.getColumnIndex("todo_page_id")),
	    					cur.getString(cur.getColumnIndex("todo_description")),cur.getString(cur.getColumnIndex("todo_is_complete")),
	    					cur.getLong(cur.getColumnIndex("todo_start_time")),cur.getLong(cur.getColumnIndex("todo_end_time")),cur.getString(cur.getColumnIndex("todo_task_id")));
	    			todoList.add(todoItem);
	    		} 
	    		// The last group is never followed by a change of id, so it is stored after the
	    		// loop.
	    		if(currentID>0&&todoList!=null&&todoList.size()>0)
    				childMap.put(currentID, todoList);
	    	} 
	    	cur.close();
		}
    }
    
    public void insetDataToDB(){
		ContentValues cValues=new ContentValues();
		cValues.put("todo_page_id", 16);
		cValues.put("todo_description", "3333333");
		cValues.put("todo_is_complete", 0);
		cValues.put("todo_start_time", "10/10 12:30");
		cValues.put("todo_end_time", "10/11 12:30");
		m_context.getContentResolver().insert(QNoteProvider.uriTodoList, cValues);
    }
    
    /**
     * Asks for every item matching the search text, filter and completion flag, then groups the
     * items by page in the order each page first appears. For items on pages 7,5,7, groupIdList
     * becomes [7,5] and page 7 holds the first and third items. Each new page scans the whole list
     * again, so the work grows with the square of the item count.
     */
    private void refreshExpanListView(){
		groupIdList.clear();
		childMap.clear();
    	switch(filterIdx){
    	case 0:
    	case 1:
    	case 2:
    	case 3:
    		ArrayList<TodoItem> allList = DBUtilityAP.getTodoListBykeyWord(searchBar.getText().toString(), m_context, filterIdx, filterID,loginInfo.getSettingID(),this.bOnlyShowNotComplete);
    		for(int i=0;i<allList.size();i++){
    			int pageId = allList.get(i).getPageId();
				if(!groupIdList.contains(pageId)){
					groupIdList.add(pageId);
					ArrayList<TodoItem> list = new ArrayList<TodoItem>();
					for(int j=0;j<allList.size();j++){
						if(allList.get(j).getPageId()==pageId){
							list.add(allList.get(j));
						}
					}
					childMap.put(pageId, list);
				}
    		}
    		break;
    	// Index 4 loads nothing, so the list is left empty.
    	case 4:
    		break;
    	}
		listAdapter.notifyDataSetChanged();
    }
    
    /**
     * The dialog is kept in a field so DialogListener can dismiss it after a pick.
     */
    public void showChoseDialog(View parent,ArrayList<Integer> list,String type){
		LayoutInflater layoutInflater = (LayoutInflater)m_context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);  
		LinearLayout linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.todo_listview_dialog, null);  
		final ListView mDialogListView = (ListView)linearLayout.findViewById(R.id.dialog_listview);
		DialogListener listener = new DialogListener(type);
		mDialogListView.setOnItemClickListener(listener);
    	DialogListViewAdapter choseAdapter = new DialogListViewAdapter(m_context,list,type);
    	mDialogListView.setAdapter(choseAdapter);
    	dialog = new AlertDialog.Builder(m_context).setView(linearLayout).create();
    	dialog.show();
    } 
    
    /**
     * Applies a book, note or page picked from the picker dialog: it records filterIdx and
     * filterID, rebuilds the groups the same way as refreshExpanListView, and closes the dialog.
     */
    public class DialogListener implements OnItemClickListener{
    	private String  mType = "";
    	
    	public DialogListener(String type){
    		mType = type;
    	}
    	
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			DialogViewTag viewTag = (DialogViewTag)(view.getTag());
			ArrayList<TodoItem> allList = new ArrayList<TodoItem>();
			// A row without a tag changes nothing and leaves the dialog open.
			if(viewTag!=null){
				groupIdList.clear();
				childMap.clear();
				filterID = viewTag.id;
				if(mType.equals(BOOK)){
					// These queries take only the id and the completion flag; the search text was
					// already cleared when the popup choice was made.
					allList = DBUtilityAP.getTodoListByBookId(viewTag.id, m_context,bOnlyShowNotComplete);
					filterIdx = 1;
				}
				else if(mType.equals(NOTE)){
					allList = DBUtilityAP.getTodoListByNoteId(viewTag.id, m_context,bOnlyShowNotComplete);
					filterIdx = 2;
				}
				else if(mType.equals(PAGE)){
					allList = DBUtilityAP.getTodoListByPageId(viewTag.id, m_context,bOnlyShowNotComplete);
					filterIdx = 3;
				}
	    		for(int i=0;i<allList.size();i++){
	    			int pageId = allList.get(i).getPageId();
	    			if(!groupIdList.contains(pageId)){
	    				groupIdList.add(pageId);
	    				ArrayList<TodoItem> list = new ArrayList<TodoItem>();
	    				for(int j=0;j<allList.size();j++){
	    					if(allList.get(j).getPageId()==pageId){
	    						list.add(allList.get(j));
	    					}
	    				}
	    				childMap.put(pageId, list);
	    			}
	    		}
	    		listAdapter.notifyDataSetChanged();
	    		dialog.dismiss();
			}
		}
    }
}
