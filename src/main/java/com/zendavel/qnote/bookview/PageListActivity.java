/*
 * Shows the pages of one note, or of every page with one tag, as a drag-sortable list backed by a
 * database cursor. onCreate reads the launching bundle to choose the mode, then init binds that
 * cursor to a PageAdapter and registers a PageObserver that requeries it whenever the page table
 * changes. setListener runs last, because the add, back and drag rules it sets depend on NoteID,
 * BookID, tagString and bookName filled in earlier. Opening an encrypted page goes through
 * showDialogHandler, showTypePasswordDialog and ReadEncryptedPageMachine, which either asks again
 * on a wrong password or launches PageActivity. Static density, width and handler fields let other
 * classes reach values from the live instance.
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
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.mobeta.android.dslv.DragSortListView;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.DataBase.QNoteProvider;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.QSlidingFragmentActivity;
import com.zendavel.qnote.R;
import com.zendavel.qnote.api.PageApi;
import com.zendavel.qnote.api.model.ReadPageOutput;
import com.zendavel.qnote.api.model.ReturnMessage;
import com.zendavel.qnote.editor.QNoteEditorActivity;
import com.zendavel.qnote.slidemenu.SlideMenuView;
import com.zendavel.qnote.sync.QNoteSyncMachine2;
import com.zendavel.qnote.sync.SyncParameter;
import com.zendavel.qnote.syncservice.Connectivity;
import com.zendavel.qnote.syncservice.SyncService2;
import com.zendavel.qnote.utility.Authority;
import com.zendavel.qnote.utility.MD5Enc;
import com.zendavel.qnote.utility.PageInfoData;
import com.zendavel.qnote.utility.Parameter;
import com.zendavel.qnote.utility.ReloginUtility;
import com.zendavel.qnote.utility.ServerParameter;
import com.zendavel.qnote.utility.VersionUtility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PageListActivity extends QSlidingFragmentActivity{
	/**
	 * Set from the display density in init; getThumbPixel scales a 90 dp thumbnail by it, so a
	 * density of 2.0 gives 180 px.
	 */
	private static float density = -1; //for dp to px conversion
	/**
	 * Static so that the static handleSlideDefaultSetting can reach whichever instance created it
	 * last; mSlideDefaultSettingHandler keeps this instance's own copy so onDestroy can tell
	 * whether the static one is still its own.
	 */
	private static Handler slideDefaultSettingHandler = null;
	private Handler mSlideDefaultSettingHandler = null;
	/**
	 * Screen width in pixels, written in onCreate and read through getWindowWidth; the new-page
	 * popup takes 60% of it.
	 */
	private static int mWidth=0;

	private GlobalSettingsApplication loginInfo = null;
	private SlideMenuView slideMenuView = null;
	private View slideMenuLayout = null;
	private LinearLayout slide_btn= null;
	/**
	 * Every database call, intent and dialog in this class and its inner classes uses this as the
	 * Context.
	 */
	private Context m_context = this;
	private ImageButton addPageBtn = null;
	private ImageButton back_btn = null;
	private ImageView uploadImg = null;
	private ImageButton networkAbnormalImg = null;
	private ProgressBar progress = null;
	private TextView listTitle = null;
	private TextView listSyncText = null;
	private DragSortListView pageListView = null;

	private PageAdapter mPageAdapter = null;
	/**
	 * Page rows for the current note or tag, chosen in onCreate and handed to PageAdapter.
	 * PageObserver requeries it and onDestroy closes it. It stays null when the bundle has no
	 * recognised pageListIndex.
	 */
	private Cursor mPageCur = null;
	private PageObserver mPageObserver = null;

	/**
	 * Stays -1 when the activity is opened by tag, so the non-negative checks elsewhere skip
	 * note-specific work in that mode.
	 */
	int NoteID = -1; //由上一頁傳來，用來開啟對應的筆記
	int BookID = -1; //由上一頁傳來，用來開啟對應的筆記本
	/**
	 * A non-null value marks tag mode. onResume, setListener and PageObserver each branch on it.
	 */
	String tagString = null;
	private String bookName = null;
	private String noteName = null;
	private PopupMenu popup = null;
	/**
	 * Back-button popup, created on the first back press and reused after that.
	 */
	private PopupWindow pw = null;
	/**
	 * List view for the two back-menu entries that pw displays.
	 */
	private ListView menu = null;
	private DisplayMetrics metrics = null;
	@SuppressWarnings("unused")
	private int mHeight=0;

	//---- start of new page menu ----
	private PopupWindow newPagePW=null;
	/**
	 * Stays -2 unless getNoteStationVer runs. The add button opens the editor directly unless the
	 * value is 1, 0 or 3.
	 */
	int verCompare=-2;
	//---- end of new page menu ----

	public Handler showDialogHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			showTypePasswordDialog(msg);
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		// Undoes the receiver registration made in onResume, so the sync receiver is only live
		// while this screen is in front.
		if(slideMenuView != null){	
			slideMenuView.cleanRecentView();
			slideMenuView.unregisterSyncReceiver();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(slideMenuView != null){
			slideMenuView.registerSyncReceiver();
			slideMenuView.handleDefaultSettings();
			slideMenuView.setLanguage();
		}
		// Rebinds visible rows when the user returns, for example after editing a page.
		if(pageListView!=null && mPageAdapter!=null)
			mPageAdapter.notifyDataSetChanged();
		// In note mode, queues a request for this note's page list from the server, keyed by the
		// note's server id sn_id. Notes without a positive sn_id are skipped.
		if(tagString==null && NoteID>0 )
		{
			Cursor cur = DBUtilityAP.queryNoteByNoteCID(m_context, NoteID);
			int snid = DBUtilityAP.getFieldID(cur, "sn_id");
			if( snid > 0 ) QNoteSyncMachine2.addSyncAction(m_context, String.valueOf(snid),"-1", SyncParameter.SYNC_ACTION_GET_PAGE_LIST, -1, -1);			
			cur.close();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the cursor and the observer registered in init.
		if(mPageCur!=null)
			mPageCur.close();
		if(mPageObserver!=null)
			getContentResolver().unregisterContentObserver(mPageObserver);
		// Clears the static handler only if no newer instance has replaced it, so a later
		// instance's handler survives this one's destruction.
		if(slideDefaultSettingHandler == mSlideDefaultSettingHandler)
			slideDefaultSettingHandler = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// setView must come before the bundle handling, which writes listTitle and back_btn.
		setContentView(R.layout.page_list_activity);
		setView();
		loginInfo = (GlobalSettingsApplication)getApplication();

		//----get window size
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		mWidth = metrics.widthPixels;
		mHeight = metrics.heightPixels;
		//------


		Bundle bundle = getIntent().getBundleExtra("pageListBundle");
		// pageListIndex 1 opens by note id and 2 opens by tag. Any other value leaves mPageCur
		// null, although init still runs.
		if(bundle != null){
			switch(bundle.getInt("pageListIndex")){

			case 1: //open note list by note id
			{	
				NoteID = bundle.getInt("noteID");
				BookID = bundle.getInt("bookID");
				mPageCur = DBUtilityAP.queryPageCursorByNoteID(m_context, NoteID);
				Cursor bkCur = DBUtilityAP.queryBookByBookCID(m_context, BookID);
				Cursor ntCur = DBUtilityAP.queryNoteByNoteCID(m_context, NoteID);
				bookName = DBUtilityAP.getFieldText(bkCur, "book_name");
				noteName = DBUtilityAP.getFieldText(ntCur, "note_name");
				int noteType = DBUtilityAP.getFieldID(ntCur, "note_type");
				// Trash and conflict notes belong to no user book, so the system book name
				// replaces bookName. setListener later shows it as the second back-menu entry.
				if(noteType == ServerParameter.NOTE_TYPE_TRASH) // trash note
				{
					bookName = getResources().getString(R.string.system_book);
					listTitle.setText(R.string.trash_note);
				}
				else if(noteType == ServerParameter.NOTE_TYPE_COLLISION) // conflicted note
				{
					bookName = getResources().getString(R.string.system_book);
					listTitle.setText(R.string.conflicted_note);
				}
				else
				{
					listTitle.setText(noteName);
				}
				bkCur.close();
				ntCur.close();
				break;
			}
			case 2: // open note list by tag name
			{
				tagString = bundle.getString("tagString");
				int tagID = bundle.getInt("tagCID");
				mPageCur = DBUtilityAP.queryPageCursorByTagID(m_context, tagID);
				
				// Tag mode hides the back button, which makes the book popup unreachable there.
				back_btn.setVisibility(View.GONE);
				listTitle.setText(getResources().getString(R.string.tag_title) + " <"+tagString+">");
				
				break;
			}
			default:
				break;
			}
			// Must follow the switch because init hands mPageCur to the adapter.
			init();	
			getNoteStationVer(m_context);
			
		}

		slideMenuView = new SlideMenuView(m_context);
		slideMenuLayout = slideMenuView.getView();
		setBehindContentView(slideMenuLayout);
		SlidingMenu sm = getSlidingMenu();
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setFadeDegree(0.35f);
		// With touch disabled above, the sliding menu opens only through toggle on slide_btn.
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		setListener();			
	}

	@Override
	public void syncStatusChanged() {
		super.syncStatusChanged();

		AnimationDrawable animation = (AnimationDrawable)uploadImg.getBackground();
		animation.stop();
		uploadImg.setVisibility(View.GONE);
		networkAbnormalImg.setVisibility(View.GONE);
		progress.setVisibility(View.GONE);
		listSyncText.setVisibility(View.GONE);
		if(SyncService2.isUpload()){			
			uploadImg.setVisibility(View.VISIBLE);
			if(!animation.isRunning())
				animation.start();
			listSyncText.setText(SyncService2.getSyncStatus().replace("\n", ""));
			listSyncText.setVisibility(View.VISIBLE);
			listTitle.setVisibility(View.GONE);
		}
		else if(SyncService2.isSyncing() || SyncService2.isRelogin()){
			progress.setVisibility(View.VISIBLE);
			listSyncText.setText(SyncService2.getSyncStatus().replace("\n", ""));
			listSyncText.setVisibility(View.VISIBLE);
			listTitle.setVisibility(View.GONE);
		}
		else{
			if(Connectivity.isConnected(m_context) && SyncService2.isNetworkAvailable())
				listTitle.setVisibility(View.VISIBLE);
			else{
				listTitle.setVisibility(View.GONE);
				networkAbnormalImg.setVisibility(View.VISIBLE);
			}
		}
	}

	private void setView()
	{
		pageListView = (DragSortListView)findViewById(R.id.pagelistview);
		slide_btn = (LinearLayout)findViewById(R.id.page_list_slide_btn);
		addPageBtn = (ImageButton)findViewById(R.id.add_page_button);
		back_btn = (ImageButton)findViewById(R.id.page_list_back_button);
		uploadImg = (ImageView)findViewById(R.id.page_list_upload);
		// Sets the animation as the background so syncStatusChanged can cast it to
		// AnimationDrawable and start or stop it.
		uploadImg.setBackgroundResource(R.anim.upload);
		networkAbnormalImg = (ImageButton)findViewById(R.id.page_list_network_abnormal);
		progress = (ProgressBar)findViewById(R.id.page_list_progress);
		listTitle = (TextView)findViewById(R.id.nas_page_list_title);
		listSyncText = (TextView)findViewById(R.id.page_list_sync_text);
		popup = new PopupMenu(m_context, back_btn);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.page_list_back_select, popup.getMenu());
	}

	/**
	 * Gets the application from an Activity, or from a Service if the cast fails. It then reads
	 * Settings_NoteStation_Ver from the current settings row and compares it with "2.0.0" into
	 * verCompare. If loginInfo is null, the version passed is null.
	 */
	private void getNoteStationVer(Context context)	{

		GlobalSettingsApplication loginInfo = null;
		String noteStationVer=null;
		try{
			loginInfo = (GlobalSettingsApplication)((Activity)context).getApplication();
		}catch(java.lang.ClassCastException e){
			loginInfo = (GlobalSettingsApplication)((Service)context).getApplication();
		}
		if(loginInfo != null)
		{
			int settingID = loginInfo.getSettingID();
			Cursor settingCur = DBUtilityAP.querySettingsCursor(context,settingID);
			noteStationVer = DBUtilityAP.getFieldText(settingCur, "Settings_NoteStation_Ver");
			settingCur.close();
		}

		verCompare= VersionUtility.versionCompare(noteStationVer,"2.0.0");
	}

	public void setListener()
	{

		slide_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d("slide_btn", "slide_btn");
				toggle();
			}
		});

		networkAbnormalImg.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				ReloginUtility.tryRelogin(m_context);		
			}

		});

		addPageBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Trial users, and servers whose verCompare is not 1, 0 or 3, go straight to the
				// editor. Otherwise a popup offers a plain page or an encrypted page.
				if(loginInfo.getIsTrialVersion() 
						|| (verCompare != 1 && verCompare != 0 && verCompare != 3)){	

					Intent intent = new Intent(m_context, QNoteEditorActivity.class);

					Bundle bundle = new Bundle();
					intent.putExtra("pageEditorBundle", bundle);
					// Ids are added only when both are non-negative. In tag mode the editor
					// therefore receives no target note.
					if(NoteID >= 0 && BookID >= 0)
					{
						bundle.putInt("noteID", NoteID);
						bundle.putInt("bookID", BookID );
					}
					intent.putExtras(bundle);

					m_context.startActivity(intent);
					return;
				}

				// NoteStation 2.0.0 or above: offer plain and encrypted pages
				ListView menu = (ListView)LayoutInflater.from(m_context).inflate(R.layout.custom_menu, null);
				List<Integer> list = new ArrayList<Integer>();
				list.add(R.string.add_page);
				list.add(R.string.encrypt_page);

				MenuAdapter adapter = new MenuAdapter(m_context, R.layout.custom_menu_item, R.id.item_text, list);
				menu.setAdapter(adapter);
				menu.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener(){

					@Override
					public void onItemClick(AdapterView<?> arg0, View view,
							int position, long arg3) {

						// The clicked row's tag is read as an Integer and matched against the two
						// string ids put in the list above.
						int action = (Integer)view.getTag();
						switch(action){
						case R.string.add_page:{ // add a plain page
							newPagePW.dismiss();
							Intent intent = new Intent(m_context, QNoteEditorActivity.class);

							Bundle bundle = new Bundle();
							intent.putExtra("pageEditorBundle", bundle);
							if(NoteID >= 0 && BookID >= 0)
							{
								bundle.putInt("noteID", NoteID);
								bundle.putInt("bookID", BookID );
							}
							intent.putExtras(bundle);

							m_context.startActivity(intent);
							break;}

						case R.string.encrypt_page:{ // ask for a password, then add an encrypted page
							newPagePW.dismiss();

							View dialoglayout = getLayoutInflater().inflate(R.layout.add_encrypt_page_dialog, null);
							final EditText pwd_editText = (EditText)dialoglayout.findViewById(R.id.add_encrypt_page_pwd);						
							final EditText pwd_editText_confirm = (EditText)dialoglayout.findViewById(R.id.add_encrypt_page_pwd_confirm);
							final CheckBox remember_password_checkBox = (CheckBox)dialoglayout.findViewById(R.id.remember_password_checkBox);
							AlertDialog.Builder builder=new AlertDialog.Builder(m_context);
							builder.setTitle(m_context.getResources().getString(R.string.encrypt_page));
							builder.setView(dialoglayout);
							builder.setPositiveButton(m_context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener()
							{								
								public void onClick(DialogInterface dialog, int which) {
									String pwd_str = pwd_editText.getText().toString();
									String pwd_str_confirm = pwd_editText_confirm.getText().toString();
									// Mismatch is checked first. Two empty fields match, so "" and
									// "" pass this test and are caught by the empty check below.
									if(!pwd_str.equals(pwd_str_confirm)) {
										Toast.makeText(m_context, m_context.getResources().getString(R.string.pwd_not_equal_msg), Toast.LENGTH_LONG).show();
									}else if(pwd_str.equals("")||pwd_str_confirm.equals("")){
										Toast.makeText(m_context, m_context.getResources().getString(R.string.noPassword), Toast.LENGTH_LONG).show();
									}else{

										boolean rememberPassword=false;
										if(remember_password_checkBox.isChecked())
											rememberPassword=true;


										Intent intent = new Intent(m_context, QNoteEditorActivity.class);

										Bundle bundle = new Bundle();
										intent.putExtra("pageEditorBundle", bundle);

										// The code and the remember flag travel only when note and
										// book ids exist. The flag is put only when the box is
										// checked.
										if(NoteID >= 0 && BookID >= 0)
										{
											bundle.putInt("noteID", NoteID);
											bundle.putInt("bookID", BookID );
											bundle.putString("encrypt_code", pwd_str);
											if(rememberPassword)
												bundle.putBoolean("add_page_remember_code", true);
										}
										intent.putExtras(bundle);

										m_context.startActivity(intent);
									}

								}}
							);
							builder.setNegativeButton(m_context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int which) {
								}
							});
							AlertDialog dialog=builder.create();
							dialog.show();
							break;}
						}
					}});

				// Focusable with a background drawable and outside touch enabled, so tapping
				// elsewhere dismisses the popup.
				newPagePW = new PopupWindow(menu, (int)(getWindowWidth()*0.6), android.view.ViewGroup.LayoutParams.WRAP_CONTENT, true);
				newPagePW.setBackgroundDrawable(new ColorDrawable()); 
				newPagePW.setOutsideTouchable(true);
				newPagePW.setOnDismissListener(new PopupWindow.OnDismissListener(){
					@Override
					public void onDismiss() {				
					}});
				newPagePW.showAsDropDown(addPageBtn);

			}
		});

		if(tagString != null)
		{
			// note list opened by tag name has no book id or note id, therefore we cannot add a new page
			addPageBtn.setVisibility(View.INVISIBLE);
			pageListView.setDragEnabled(false);
		}

		else if(NoteID >= 0 && BookID >= 0)
		{
			Cursor bkCur = DBUtilityAP.queryBookByBookCID(m_context, BookID);
			int auth = DBUtilityAP.getFieldID(bkCur, "book_authority");
			Authority.AuthSetting setting = Authority.getAuthSetting(auth);
			// Do not allow adding pages without edit authority or for book type 60001
			if (setting.bEdit == false || DBUtilityAP.getFieldID(bkCur, "book_type") == ServerParameter.BOOK_TYPE_SYSTEM) {
				addPageBtn.setEnabled(false);
				if (setting.bEdit == false) {
					pageListView.setDragEnabled(false);
				}
			}
			bkCur.close();

		}

		pageListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {

				// The row's first child carries the PageListViewHolder as its tag. Its temporary
				// code is cleared so a password typed earlier is not passed along on a plain tap.
				View view= ( (ViewGroup) v).getChildAt(0);
				PageListViewHolder pageViewHolder = (PageListViewHolder)view.getTag();
				pageViewHolder.encrypt_code_tmp = null;

				startPageActivity(pageViewHolder);
			}
		});		

		// One handler goes into both fields. handleSlideDefaultSetting posts to the static field,
		// and onDestroy compares the two.
		mSlideDefaultSettingHandler = slideDefaultSettingHandler = new Handler(){
			public void handleMessage(Message msg){
				super.handleMessage(msg);
				slideMenuView.handleDefaultSettings();
			}
		};
		

		//setting the page list menu
		menu = (ListView)LayoutInflater.from(m_context).inflate(R.layout.custom_menu, null);
		// Position 0 returns to the book list with CLEAR_TOP. Position 1 reopens BookActivity on
		// BookID and shows the name in bookName.
		List<String> list = new ArrayList<String>();
		list.add(getResources().getString(R.string.book_list_title));
		list.add(bookName);
		BackButtonAdapter adapter = new BackButtonAdapter(m_context, R.layout.back_item, R.id.back_text, list);
		menu.setAdapter(adapter);
		menu.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				pw.dismiss();
				switch(position)
				{
				case 0:
					Intent intent = new Intent(m_context, BookActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					m_context.startActivity(intent);
					break;
				case 1:
					intent = new Intent(m_context, BookActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("bookID", BookID);
					intent.putExtra("bookListBundle", bundle);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					m_context.startActivity(intent);
					break;
				default:
					break;
				}				
			}});

		back_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(pw==null)
				{
					// Width is 80% of BookActivity's stored window width, not this activity's.
					pw = new PopupWindow(menu, (int)(BookActivity.getWindowWidth()*0.8),
							ViewGroup.LayoutParams.WRAP_CONTENT, true);
					pw.setBackgroundDrawable(new BitmapDrawable()); 
					pw.setOutsideTouchable(true);
				}

				pw.showAsDropDown(back_btn);

			}
		});


	}
	/**
	 * Reads the page row's p_encrypt and sp_id. For a page that is not yet encrypted, it clears
	 * the stored code and shows a change message. On OK with a non-empty code, a remembered code
	 * is written to the database. Otherwise the code is kept only in the holder and the stored one
	 * is cleared. Both writes happen before ReadEncryptedPageMachine starts, because that task
	 * reads p_encrypt_code from the database first.
	 */
	private void showTypePasswordDialog(Message msg)
	{
		final PageListViewHolder pageViewHolder = (PageListViewHolder)msg.obj;
		final int pageID = pageViewHolder.pageID;

		View dialoglayout = getLayoutInflater().inflate(R.layout.encrypt_page_dialog, null);
		final EditText pwd_editText = (EditText)dialoglayout.findViewById(R.id.encrypted_page_pwd);
		pwd_editText.setTypeface(Typeface.DEFAULT);
		pwd_editText.setInputType(InputType.TYPE_CLASS_TEXT| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		pwd_editText.setTransformationMethod(new PasswordTransformationMethod());
		TextView msgText = (TextView)dialoglayout.findViewById(R.id.encrypted_page_msg);
		Cursor cursor = DBUtilityAP.queryPageByPageCID(m_context,pageID);
		cursor.moveToFirst();
		int pageType = cursor.getInt(cursor.getColumnIndex("p_encrypt"));
		final int spid = cursor.getInt(cursor.getColumnIndex("sp_id"));
		cursor.close();
		
		if(pageType == Parameter.TYPE_NOT_ENCRYPTED_PAGE ){
			msgText.setText(m_context.getResources().getString(R.string.change_encrypted_page_msg));
			DBUtilityAP.updateEncryptPageByServerPageId(m_context, spid, "");			
		}
			
		final CheckBox remember_password_checkBox = (CheckBox)dialoglayout.findViewById(R.id.remember_password_checkBox);
		AlertDialog.Builder builder=new AlertDialog.Builder(m_context);
		builder.setTitle(m_context.getResources().getString(R.string.encrypt_page));
		builder.setView(dialoglayout);
		builder.setPositiveButton(m_context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener()
		{
			
			public void onClick(DialogInterface dialog, int which) {
				String encrypt_code = pwd_editText.getText().toString();
				if(!encrypt_code.equals(""))
				{
					if(remember_password_checkBox.isChecked())
					{
						DBUtilityAP.updateEncryptPageByServerPageId(m_context, spid, encrypt_code);
					}
					else
					{
						pageViewHolder.encrypt_code_tmp = encrypt_code;
						DBUtilityAP.updateEncryptPageByServerPageId(m_context, spid, "");						
					}
					new ReadEncryptedPageMachine(
							m_context, 
							pageViewHolder, 
							showDialogHandler
						).execute();
				}
				else
					Toast.makeText(m_context, m_context.getResources().getString(R.string.noPassword), Toast.LENGTH_LONG).show();				
			}}
		);
		builder.setNegativeButton(m_context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener(){

			@Override
			public void onCancel(DialogInterface dialog) {
			}});
		AlertDialog dialog=builder.create();
		dialog.show();
	}

	/**
	 * Checks the password locally by comparing its MD5 digest with encrypt_code_MD5, with no
	 * server call. A match opens the page. The remember box is hidden because nothing is stored
	 * here.
	 */
	private void showEnterPasswordDialog(final String encrypt_code_MD5, final PageListViewHolder pageViewHolder)
	{
		View dialoglayout = getLayoutInflater().inflate(R.layout.encrypt_page_dialog, null);
		final EditText pwd_editText = (EditText)dialoglayout.findViewById(R.id.encrypted_page_pwd);
		pwd_editText.setTypeface(Typeface.DEFAULT);
		pwd_editText.setInputType(InputType.TYPE_CLASS_TEXT| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		pwd_editText.setTransformationMethod(new PasswordTransformationMethod());
		Cursor cursor = DBUtilityAP.queryPageByPageCID(m_context,pageViewHolder.pageID);
		cursor.moveToFirst();
		cursor.close();
		CheckBox remember_password_checkBox = (CheckBox)dialoglayout.findViewById(R.id.remember_password_checkBox);
		remember_password_checkBox.setVisibility(View.GONE);
		AlertDialog.Builder builder=new AlertDialog.Builder(m_context);
		builder.setTitle(m_context.getResources().getString(R.string.encrypt_page));
		builder.setView(dialoglayout);
		builder.setPositiveButton(m_context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener()
		{
			
			public void onClick(DialogInterface dialog, int which){
				String encrypt_code = pwd_editText.getText().toString();
				if(!encrypt_code.equals(""))
				{
					if(MD5Enc.getMD5Digest(encrypt_code).equals(encrypt_code_MD5))
						startPageActivity(pageViewHolder);
					else
						Toast.makeText(m_context, m_context.getResources().getString(R.string.error_pwd), Toast.LENGTH_LONG).show();
					
				}
				else
					Toast.makeText(m_context, m_context.getResources().getString(R.string.noPassword), Toast.LENGTH_LONG).show();
			}}
		);
		builder.setNegativeButton(m_context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener(){
			
			public void onClick(DialogInterface dialog, int which){
			}
		});
		AlertDialog dialog=builder.create();
		dialog.show();
	}

	/**
	 * Builds a raw SQL query for every column of the PageTable row with this cp_id and sends it
	 * through the provider's raw-query URI. The caller must close the returned cursor.
	 */
	public Cursor getPageInfoData(int cpId)
	{	
		String sql = "SELECT *       from PageTable where cp_id="+cpId;

		Log.d("getPageInfoData", ""+sql);

		Uri url = Uri.parse(QNoteProvider.uriRawQuery +sql);
		Cursor cur = m_context.getContentResolver().query(url, null, null, null, null);

		Log.d("getPageInfoData", "cur size " + cur.getCount());
		return cur;
	}

	/**
	 * Stamps the page's last read time with the current epoch milliseconds, then opens
	 * PageActivity with REORDER_TO_FRONT. The intent carries the page, note and book ids read from
	 * the page row, plus any temporary code, which may be null.
	 */
	private void startPageActivity(PageListViewHolder pageViewHolder)
	{
			
			//get page info and set LastReadTime
			Cursor initCur = getPageInfoData(pageViewHolder.pageID);
			if(initCur != null && initCur.getCount() != 0) {
				PageInfoData pgInfo = new PageInfoData(initCur);
				pgInfo.setLastReadTime(""+(new Date()).getTime());
				DBUtilityAP.updatePageByCID(m_context, pgInfo, false);
			}
			if(initCur != null)
				initCur.close();

			int pageID = pageViewHolder.pageID;

			Intent intent = new Intent(m_context, PageActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			Bundle bundle = new Bundle();
			bundle.putInt("pageID", pageID);
			Cursor cur = DBUtilityAP.queryPageByPageCID(m_context, pageID);
			bundle.putInt("noteID", DBUtilityAP.getFieldID(cur, "p_noteid"));
			bundle.putInt("bookID", DBUtilityAP.getFieldID(cur, "p_bookid"));
			bundle.putString("encrypt_code_tmp", pageViewHolder.encrypt_code_tmp);
			cur.close();

			
			intent.putExtra("pageViewerBundle", bundle);
			m_context.startActivity(intent);
	}	

	
	/**
	 * Static nested task, so it holds its own context, holder and handler instead of reaching the
	 * activity. onPreExecute shows a spinner that cannot be dismissed. doInBackground asks the
	 * server to read the page with a code. onPostExecute either reports failure, sends the holder
	 * back to showDialogHandler for another try, or opens the page.
	 */
	private static class ReadEncryptedPageMachine extends AsyncTask<Object, Object, Object>{
			
		Context m_context=null;
		PageListViewHolder pageViewHolder;
		Handler showDialogHandler;
		ProgressDialog mDialog=null;
		public ReadEncryptedPageMachine(Context context, PageListViewHolder pageViewHolder, Handler showDialogHandler)
		{
			m_context=context;
			this.pageViewHolder=pageViewHolder;
			this.showDialogHandler=showDialogHandler;
		}
		@Override
		protected Object doInBackground(Object... params) {

			// Stays -100 when the page has no server id. onPostExecute's default branch then does
			// nothing.
			int retVal=-100;
			GlobalSettingsApplication loginInfo = null;
			try{
				loginInfo = (GlobalSettingsApplication)((Activity)m_context).getApplication();
			}catch(java.lang.ClassCastException e){
				loginInfo = (GlobalSettingsApplication)((Service)m_context).getApplication();
			}
			if(loginInfo!=null && loginInfo.getUser_2()!=null)
			{

				int cpid = pageViewHolder.pageID;
				Cursor cur = DBUtilityAP.queryPageByPageCID(m_context, cpid);
				int pageSID = DBUtilityAP.getFieldID(cur, "sp_id");
				String encrypt_code  = DBUtilityAP.getFieldText(cur, 
						"p_encrypt_code");

				String sid = loginInfo.getUser_2().getSid();
				PageApi pageApi = new PageApi(loginInfo.getHost());
				if(pageSID>=0)
				{				
					ReturnMessage<ReadPageOutput> pageMsg ;
					// The stored code takes precedence over the typed temporary code. An empty
					// code is sent when neither exists.
					if (encrypt_code != null && !encrypt_code.equals("")) {
						pageMsg = pageApi.readWithEncryptCode(sid, pageSID, encrypt_code);						
					} else if (pageViewHolder.encrypt_code_tmp != null) {
						pageMsg = pageApi.readWithEncryptCode(sid, pageSID, pageViewHolder.encrypt_code_tmp);
					} else {
						pageMsg = pageApi.readWithEncryptCode(sid, pageSID, "");
					}
					retVal = pageMsg.getStatus();
				}
				cur.close();
			}
			else {
				retVal = -2; // not logged in to the NAS
			}
			return retVal;
		}

		@Override
		protected void onPostExecute(Object result) {

			mDialog.dismiss();
			switch((Integer)result)
			{
			case -2:
				Toast.makeText(m_context, m_context.getResources().getString(R.string.connect_nas_fail), Toast.LENGTH_LONG).show();
				break;
			// Sending the holder back reopens showTypePasswordDialog, so the user is asked
			// repeatedly until the code is right or the dialog is cancelled.
			case ServerParameter.STATUS_PWD_ERROR: // wrong password, ask again
				Toast.makeText(m_context, m_context.getResources().getString(R.string.error_pwd), Toast.LENGTH_LONG).show();
				Message msg = new Message();
				msg.obj=pageViewHolder;
				showDialogHandler.sendMessage(msg);
				break;

			// Repeats startPageActivity's steps here, since this static class cannot call that
			// instance method.
			case ServerParameter.STATUS_OK: 
			{
				//get page info and set LastReadTime
				int pageID = pageViewHolder.pageID;
				Cursor initCur = DBUtilityAP.queryPageByPageCID(m_context, pageID);
				if(initCur != null && initCur.getCount() != 0) {
					PageInfoData pgInfo = new PageInfoData(initCur);
					pgInfo.setLastReadTime(""+(new Date()).getTime());
					DBUtilityAP.updatePageByCID(m_context, pgInfo, false);
				}
				if(initCur != null)
					initCur.close();

				Intent intent = new Intent(m_context, PageActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				Bundle bundle = new Bundle();
				bundle.putInt("pageID", pageID);
				Cursor cur = DBUtilityAP.queryPageByPageCID(m_context, pageID);
				bundle.putInt("noteID", DBUtilityAP.getFieldID(cur, "p_noteid"));
				bundle.putInt("bookID", DBUtilityAP.getFieldID(cur, "p_bookid"));
				bundle.putString("encrypt_code_tmp", pageViewHolder.encrypt_code_tmp);
				cur.close();
				intent.putExtra("pageViewerBundle", bundle);
				m_context.startActivity(intent);
				break;
			}

			default:
				break;
			}
		}

		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(m_context);
			mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
			mDialog.setCancelable(false);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.show();

		}	
	}


	/**
	 * Builds PageAdapter mapping the page_name column to the page_title view, passing BookID and
	 * NoteID. The observer watches uriPageTable and its descendant URIs (the true flag).
	 */
	private void init() {

		density = m_context.getResources().getDisplayMetrics().density;
		String[] cols = { "page_name"};
		int[] ids = { R.id.page_title};
		mPageAdapter = new PageAdapter(
				m_context, 
				R.layout.page_list_item2, 
				mPageCur, 
				cols, 
				ids, 
				0,
				BookID,
				NoteID
				);

		pageListView.setAdapter(mPageAdapter);
		mPageObserver = new PageObserver();
		getContentResolver().registerContentObserver(QNoteProvider.uriPageTable, true, mPageObserver);

	}
	public static int getThumbPixel()
	{
		return (int)(90*density);
	}
	public static int getWindowWidth()
	{
		return mWidth;
	}

	/**
	 * Does nothing while no instance has set the static handler.
	 */
	public static void handleSlideDefaultSetting()
	{
		if(slideDefaultSettingHandler!=null)
			slideDefaultSettingHandler.sendEmptyMessage(0);
	}

	/**
	 * Built with a Handler created on the main thread, so onChange runs there and can touch views.
	 */
	public class PageObserver extends ContentObserver
	{
		public PageObserver() {
			super(new Handler());
		}

		@Override 
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// A page change can follow deletion of the note itself. In note mode, a missing note
			// row closes the screen. In tag mode, tagString is set, so it always refreshes.
			Cursor cur = DBUtilityAP.queryNoteByNoteCID(m_context, NoteID);
			int count = cur.getCount();
			cur.close();
			if(tagString == null && count <= 0)
				finish();
			else
				refresh();
		}

		private void refresh()
		{
			// Skips the refresh if the cursor was never created or is already closed by onDestroy.
			if(mPageCur!=null && !mPageCur.isClosed())
			{
				mPageCur.requery();//reflect the data from db
				mPageAdapter.reset();
				Log.d("PageObserver", "refresh");
			}
		}
	}	
}
