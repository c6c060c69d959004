/*
 * Shows the user's books in a drag-sortable list, with a navigation menu sliding in from the left
 * and the chosen book's notes sliding in from the right. onCreate wires views, cursors, content
 * observers and the sliding menu, and onResume asks the sync machine for fresh book and note
 * lists. Content observers requery the cursors whenever the book or note tables change. Static
 * methods let other classes open a book's notes or refresh the lists by posting to handlers; those
 * handlers exist only after setListener has run in an instance. Sync status callbacks switch both
 * panels between an upload animation, a progress bar and a network-abnormal icon.
 */
package com.zendavel.qnote.bookview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.mobeta.android.dslv.DragSortListView;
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
import com.zendavel.qnote.utility.Authority;
import com.zendavel.qnote.utility.ReloginUtility;
import com.zendavel.qnote.utility.ServerParameter;

public class BookActivity extends QSlidingFragmentActivity {

	/**
	 * Window width in pixels, set in onCreate and read through getWindowWidth; it stays 0 until
	 * the first onCreate has run.
	 */
	private static int mWidth = 0;
	private static boolean bBookDeleteShow = false;

	/**
	 * Static handlers let static callers reach the current instance's UI thread; each onCreate
	 * replaces them with handlers bound to the new instance.
	 */
	private static Handler showNoteHandler = null;
	private static Handler noteModifyHandler = null;
	private static Handler slideDefaultSettingHandler = null;
			
	private GlobalSettingsApplication loginInfo = null;
	private SlideMenuView slideMenuView = null;
	private View slideMenuLayout = null;
	private LinearLayout slide_btn = null;
	private Context m_context = this;
	private ImageButton addBookBtn = null;
	private DragSortListView  bookListView = null;
	private BookAdapter mBookAdapter = null;
	/**
	 * Owned by this activity and closed in onDestroy; BookObserver requeries it in place.
	 */
	private Cursor mBookCur = null;
	private BookObserver mBookObserver = null;
	
	//--- secondary menu
	private RelativeLayout noteLayout = null;
	private DragSortListView noteListView = null;
	private Button addNoteBtn = null;
	private Button backBookBtn = null;
	
	private ImageView uploadImg = null;
	private ImageButton networkAbnormalImg = null;
	private ProgressBar progress = null;
	private TextView bookSyncText = null;
	private TextView bookTitle =  null;
	private TextView bookName = null;
	
	private TextView noteSyncText = null;
	private ImageView noteUploadImg = null;
	private ImageButton noteNetworkAbnormalImg = null;
	private ProgressBar noteProgress = null;
	/**
	 * Replaced on every setNote call, which closes the previous cursor first.
	 */
	private Cursor mNoteCur = null;
	private NoteAdapter mNoteAdapter = null;
	private NoteObserver mNoteObserver = null;
	private DisplayMetrics metrics = null;

	@Override
	protected void onDestroy() {
		
		// Observers are unregistered before the cursors are closed, so no change notification can
		// start a refresh while the cursors are shutting down.
		if(mBookObserver != null){
			getContentResolver().unregisterContentObserver(mBookObserver);
		}
		
		if(mNoteObserver != null){
			getContentResolver().unregisterContentObserver(mNoteObserver);
		}
		
		if(mBookCur != null){
			mBookCur.close();
		}
		
		if(mNoteCur != null){
			mNoteCur.close();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Pairs with registerSyncReceiver in onResume, so the receiver is attached only while the
		// activity is in the foreground.
		if(slideMenuView!=null){
			slideMenuView.cleanRecentView();
			slideMenuView.unregisterSyncReceiver();
		}		
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(mNoteAdapter != null){
			mNoteAdapter.notifyDataSetChanged();
		}
		
		if(slideMenuView!=null){
			slideMenuView.registerSyncReceiver();
			slideMenuView.handleDefaultSettings();
			slideMenuView.setLanguage();
		}		
		//Check intent action
		Bundle bundle = this.getIntent().getBundleExtra("bookListBundle");
		if(bundle != null){
			int bookID = bundle.getInt("bookID", -1);
			// The secondary-menu check matters because showNoteHandler hides the note panel when
			// it is already open; without it, resuming with the bundle would close a panel the
			// user had open.
			if(bookID >= 0 && !getSlidingMenu().isSecondaryMenuShowing()){
				BookActivity.showNote(bookID);
			}
		}
		
		//request sync
		QNoteSyncMachine2.addSyncAction(m_context, "-1", "-1", SyncParameter.SYNC_ACTION_GET_BOOK_LIST, -1, -1);
		// The book-list request above and this note-list request both pass -1 for every id.
		// showNoteHandler instead passes one book's sb_id and cb_id.
		QNoteSyncMachine2.addSyncAction(m_context, "-1", "-1", SyncParameter.SYNC_ACTION_GET_NOTE_LIST, -1, -1);
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		loginInfo = (GlobalSettingsApplication)getApplication();
		setContentView(R.layout.book_activity);
		// setView must run before init, which attaches the adapter to bookListView, and before
		// setSecondaryMenu, which needs noteLayout.
		setView();
		init();
		//get window width
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The width is captured once per onCreate and shared statically, so every caller of
		// getWindowWidth sees the most recently created instance's value.
		mWidth = metrics.widthPixels;
		
		slideMenuView = new SlideMenuView(m_context);
		slideMenuLayout = slideMenuView.getView();
		setBehindContentView(slideMenuLayout);
		
		// customize the SlidingMenu
        SlidingMenu sm = getSlidingMenu();
        sm.setShadowWidthRes(R.dimen.shadow_width);
        sm.setShadowDrawable(R.drawable.shadow);
        sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        sm.setFadeDegree(0.35f);
        sm.setTouchModeAbove(2);
        // LEFT_RIGHT enables both sides: slideMenuLayout sits behind the left edge and noteLayout
        // is attached as the right-hand secondary menu.
        sm.setMode(SlidingMenu.LEFT_RIGHT);
        sm.setSecondaryMenu(noteLayout);
        sm.setSecondaryShadowDrawable(R.drawable.shadow_right);
        
		setListener();
		
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){			
			// The alert appears only when the launching intent carries true under the key held in
			// the show_ver_alert string resource.
			if(bundle.getBoolean(m_context.getString(R.string.show_ver_alert))){
				showVersionAlert(m_context);
			}
		}
				
	}
	
	public void showVersionAlert(Context m_context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
		builder.setTitle(m_context.getString(R.string.login_notestation_ver_alert_tittle));
		builder.setMessage(m_context.getString(R.string.login_notestation_ver_alert_content));
		builder.setNeutralButton(m_context.getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//do nothing
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	@Override
	public void syncStatusChanged(){
		// Every indicator in both panels is first stopped and hidden, then exactly one state is
		// shown. Upload wins over syncing or relogin, which wins over the idle state.
		super.syncStatusChanged();

		//book set
		AnimationDrawable animation = (AnimationDrawable) uploadImg.getBackground();
		animation.stop();
		
		uploadImg.setVisibility(View.GONE);
		networkAbnormalImg.setVisibility(View.GONE);
		progress.setVisibility(View.GONE);
		bookSyncText.setVisibility(View.GONE);
		
		//note set
		AnimationDrawable noteAnimation = (AnimationDrawable) noteUploadImg.getBackground();
		noteAnimation.stop();
		noteUploadImg.setVisibility(View.GONE);
		noteNetworkAbnormalImg.setVisibility(View.GONE);
		noteProgress.setVisibility(View.GONE);
		noteSyncText.setVisibility(View.GONE);
		
		if (SyncService2.isUpload()) {
			uploadImg.setVisibility(View.VISIBLE);
			if (!animation.isRunning()) {
				animation.start();
			}
			
			// Line breaks are stripped so the status fits on the single header line that replaces
			// bookTitle.
			bookSyncText.setText(SyncService2.getSyncStatus().replace("\n", ""));
			bookSyncText.setVisibility(View.VISIBLE);
			bookTitle.setVisibility(View.GONE);
			
			noteUploadImg.setVisibility(View.VISIBLE);
			if (!noteAnimation.isRunning()) {
				noteAnimation.start();
			}
			noteSyncText.setText(SyncService2.getSyncStatus().replace("\n", ""));
			noteSyncText.setVisibility(View.VISIBLE);
			bookName.setVisibility(View.GONE);
			
		}else if (SyncService2.isSyncing() || SyncService2.isRelogin()) {
			progress.setVisibility(View.VISIBLE);
			bookSyncText.setText(SyncService2.getSyncStatus().replace("\n", ""));
			bookSyncText.setVisibility(View.VISIBLE);
			bookTitle.setVisibility(View.GONE);
			
			noteProgress.setVisibility(View.VISIBLE);
			noteSyncText.setText(SyncService2.getSyncStatus().replace("\n", ""));
			noteSyncText.setVisibility(View.VISIBLE);
			bookName.setVisibility(View.GONE);
		}else{
			// When idle, titles come back only if both the device and the sync service report a
			// network. Otherwise the abnormal icons are shown, and tapping the book-side icon
			// triggers a relogin.
			if(Connectivity.isConnected(m_context) && SyncService2.isNetworkAvailable() == true ){
				bookTitle.setVisibility(View.VISIBLE);
				bookName.setVisibility(View.VISIBLE);
			}else{
				bookTitle.setVisibility(View.GONE);
				bookName.setVisibility(View.GONE);
				networkAbnormalImg.setVisibility(View.VISIBLE);
				noteNetworkAbnormalImg.setVisibility(View.VISIBLE);
			}		
		}
		
	}
	
	private void setView(){
		bookListView = (DragSortListView)findViewById(R.id.booklistview);
		slide_btn = (LinearLayout)findViewById(R.id.book_slide_btn);
		addBookBtn = (ImageButton)findViewById(R.id.add_book_button);
		uploadImg = (ImageView) findViewById(R.id.book_upload);
		uploadImg.setBackgroundResource(R.anim.upload);
		networkAbnormalImg = (ImageButton) findViewById(R.id.book_network_abnormal);
		progress = (ProgressBar) findViewById(R.id.book_progress);
		bookSyncText = (TextView) findViewById(R.id.book_sync_text);		
		bookTitle = (TextView) findViewById(R.id.nas_book_title);
		
		// Inflated with no parent because the layout is handed to the sliding menu as its
		// secondary view rather than added to this activity's content.
		noteLayout = (RelativeLayout)LayoutInflater.from(m_context).inflate(R.layout.note_list, null, false);
		noteListView = (DragSortListView)noteLayout.findViewById(R.id.notelistview);
		addNoteBtn = (Button)noteLayout.findViewById(R.id.add_note_btn);
		backBookBtn = (Button)noteLayout.findViewById(R.id.note_back);
		bookName = (TextView) noteLayout.findViewById(R.id.book_name);
		
		noteSyncText = (TextView) noteLayout.findViewById(R.id.note_sync_text);
		noteUploadImg = (ImageView) noteLayout.findViewById(R.id.note_upload);
		noteUploadImg.setBackgroundResource(R.anim.upload);
		noteNetworkAbnormalImg = (ImageButton) noteLayout.findViewById(R.id.note_network_abnormal);
		noteProgress = (ProgressBar) noteLayout.findViewById(R.id.note_progress);
	}		
	
	private void init(){
		
		// Rows are limited to the logged-in settings ID, so loginInfo must be set before init
		// runs.
		mBookCur = DBUtilityAP.queryAllBooksCursor(m_context, loginInfo.getSettingID());
		String[] cols = { "book_name"};
		int[] ids = { R.id.bk_name};
		mBookAdapter = new BookAdapter(m_context, 
									   R.layout.book_list_item,
									   mBookCur,
									   cols,
									   ids,
									   0);
		bookListView.setAdapter(mBookAdapter);
		
		mBookObserver = new BookObserver();
		// Passing true for notifyForDescendants makes changes to any URI below the table URI
		// trigger the observer as well.
		getContentResolver().registerContentObserver(
				QNoteProvider.uriBookTable,
				true, 
				mBookObserver);
		
		mNoteObserver = new NoteObserver();
		getContentResolver().registerContentObserver(
				QNoteProvider.uriNoteTable,
				true, 
				mNoteObserver);
	}
	
	private void setListener(){
				
		slide_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				toggle();
				slideMenuView.updateBookCount();
			}
		});
		
		addBookBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {		
				BookUtility.addBook(m_context);
			}
		});
		
		networkAbnormalImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				ReloginUtility.tryRelogin(m_context);
			}
		});
		
		bookListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// The book id is read from the BookViewHolder tag on the row's first child; a row
				// with no children is ignored.
				if (((ViewGroup)view).getChildCount() > 0 ){
					View v = ((ViewGroup)view).getChildAt(0);
					showNote(((BookViewHolder)v.getTag()).bookID);
				}
			}
		});
		
		showNoteHandler = new Handler(){
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// The message's what field carries the book id posted by showNote.
				int bookID = msg.what;
								
				SlidingMenu sm = getSlidingMenu();
				// When the note panel is already open this closes it, so showNote acts as a
				// toggle.
				if(sm.isSecondaryMenuShowing()==true){
					sm.showContent(true);
				}else{//show note by book
					Cursor cur = DBUtilityAP.queryBookByBookCID(m_context, bookID);
					
					// A positive sb_id means the book is known to the server, so a note-list sync
					// is queued for it. For example, sb_id 12 and cb_id 3 queue ("12", "3",
					// GET_NOTE_LIST). Otherwise only observers of uriSyncMeta are notified.
					if (DBUtilityAP.getFieldID(cur, "sb_id") > 0) {
						int sid = DBUtilityAP.getFieldID(cur, "sb_id");
						int cid = DBUtilityAP.getFieldID(cur, "cb_id");
						
						QNoteSyncMachine2.addSyncAction(m_context, String.valueOf(sid), String.valueOf(cid), 
								SyncParameter.SYNC_ACTION_GET_NOTE_LIST, -1, -1);
					}else {
						m_context.getContentResolver().notifyChange(QNoteProvider.uriSyncMeta, null);
					}					
					cur.close();
					
                    // The note panel is filled before it slides in, so it never shows the previous
                    // book's notes.
                    setNote(bookID);                    
					sm.showSecondaryMenu();				
				}		
			}			
		};
		
		noteModifyHandler = new Handler(){
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Only redraws the book list from its current cursor; no query is run.
				mBookAdapter.notifyDataSetChanged();
			}	
		};
		
		slideDefaultSettingHandler = new Handler(){
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				slideMenuView.handleDefaultSettings();
			}	
		};
	}
	
	private void setNote(final int bookID){
		// A negative bookID leaves the panel unchanged.
		if(bookID >= 0){
			Cursor bkCur = DBUtilityAP.queryBookByBookCID(m_context, bookID);
			int bookType = DBUtilityAP.getFieldID(bkCur, "book_type");
			int auth =  DBUtilityAP.getFieldID(bkCur, "book_authority");
			Authority.AuthSetting setting = Authority.getAuthSetting(auth);
			// A system book shows a fixed name and can be neither reordered nor given new notes,
			// whatever its authority value says.
			if(bookType == ServerParameter.BOOK_TYPE_SYSTEM){
				bookName.setText(R.string.system_book);
				noteListView.setDragEnabled(false);
				addNoteBtn.setEnabled(false);
			}else{
				// For other books the authority's bEdit flag decides both adding and dragging,
				// while the stored book name is shown in both cases.
				if(setting.bEdit){
					addNoteBtn.setEnabled(true);
					bookName.setText(DBUtilityAP.getFieldText(bkCur, "book_name"));
					noteListView.setDragEnabled(true);
				}else{
					addNoteBtn.setEnabled(false);
					bookName.setText(DBUtilityAP.getFieldText(bkCur, "book_name"));
					noteListView.setDragEnabled(false);
				}				
			}
			bkCur.close();
			
			// The listeners are replaced on each call so their captured bookID always matches the
			// book now shown.
			noteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					View child = ((ViewGroup)view).getChildAt(0);				    
					// Note rows keep an Integer note id as the tag on their first child.
					int noteID = (Integer)(child.getTag());
					Intent intent = new Intent(m_context,PageListActivity.class);
					Bundle bundle = new Bundle();		
					// NEW_TASK is added before the page list for this note and book is started,
					// with pageListIndex set to 1.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					bundle.putInt("pageListIndex", 1);
					bundle.putInt("noteID", noteID);
					bundle.putInt("bookID", bookID);
					intent.putExtra("pageListBundle", bundle);			
					((Activity)m_context).startActivity(intent);
				}
			});
			
			this.addNoteBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {		
					NoteUtility.addNote(m_context, bookID);
				}
			});
					
			this.backBookBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {				
					toggle();
				}
			});
			
			// The old note cursor is closed before being replaced because the adapter is switched
			// to the new one below.
			if (mNoteCur != null) {
				mNoteCur.close();
			}
			mNoteCur = DBUtilityAP.queryNotesCursorByBookID(m_context, bookID);
			// The adapter is built once. Later books swap in their cursor through changeCursor,
			// which also receives the new bookID.
			if(mNoteAdapter == null){
				String[] cols = { "note_name"};
				int[] ids = { R.id.note_name};
				mNoteAdapter = new NoteAdapter(m_context, 
											   R.layout.note_list_item, 
											   mNoteCur, 
											   cols, 
											   ids, 
											   0, 
											   bookID);
				noteListView.setAdapter(mNoteAdapter);
			}else{
				mNoteAdapter.changeCursor(mNoteCur, bookID);
			}				
		}
	}
	
	public static int getWindowWidth(){
		return mWidth;
	}
	
	public static boolean isBookDeleteShow(){
		return bBookDeleteShow;
	}
	
	/**
	 * A new Message is posted rather than handled inline, so the note panel is updated on the
	 * handler's thread even when called from elsewhere.
	 */
	public static void showNote(int bookID){
		Message msg = new Message();
		msg.what = bookID;
		showNoteHandler.sendMessage(msg);
	}
	
	/**
	 * Posts an empty message; noteModifyHandler refreshes the book list.
	 */
	public static void noteModify(){
		noteModifyHandler.sendEmptyMessage(0);
	}
	
	/**
	 * Defers handleDefaultSettings on slideMenuView to the handler created in setListener.
	 */
	public static void handleSlideDefaultSetting(){
		slideDefaultSettingHandler.sendEmptyMessage(0);
	}
	
	private class BookObserver extends ContentObserver{
		public BookObserver() {
			// The handler is created in init on the UI thread, so onChange and the adapter reset
			// run there too.
			super(new Handler());
		}
		
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			this.refresh();
		}
		
		private void refresh(){
			// Notifications that arrive after the cursor has been closed are ignored.
			if((mBookCur != null)&&(!mBookCur.isClosed())){
				// The cursor is reloaded with its original query, then the adapter is reset to
				// redraw from the new rows.
				mBookCur.requery();
				mBookAdapter.reset();
				
				Log.d("BookObserver", "refresh");
			}		
		}		
	}
	
	private class NoteObserver extends ContentObserver{
		public NoteObserver() {
			super(new Handler());
		}
		
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			this.refresh();
		}
		
		private void refresh(){
			// Until setNote has opened a note cursor, note table changes do nothing here,
			// including the book refresh below.
			if((mNoteCur != null)&&(!mNoteCur.isClosed())){
				mNoteCur.requery();
				mNoteAdapter.reset();
				
				if(mBookObserver != null){
					// After a note change is applied, the book list is requeried as well, not only
					// the note list.
					mBookObserver.refresh();
				}
				
				Log.d("NoteObserver", "refresh");
			}		
		}
	}
	
}
