/*
 * Shows one note page in a WebView inside a sliding-menu activity, and keeps it in step with the
 * local content provider and the sync service. onResume reads the page row named in the intent
 * bundle and queues a read-page sync. It then rewrites the page XML so images show a loading
 * placeholder while DownloadThread fetches them; imgDowloadHandler swaps the cached files back in
 * and reloads the WebView. Content observers, showDialogHandler and syncStatusChanged react to
 * later database and sync changes, including password prompts for encrypted pages. onCreate must
 * run setView before setListener, because the listeners attach to views that setView finds.
 */
package com.zendavel.qnote.bookview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.DataBase.QNoteProvider;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.QSlidingFragmentActivity;
import com.zendavel.qnote.R;
import com.zendavel.qnote.editor.QNoteEditorActivity;
import com.zendavel.qnote.editor.QNoteEditorPartialEditorActivity;
import com.zendavel.qnote.settings.SettingsUtility;
import com.zendavel.qnote.slidemenu.SlideMenuView;
import com.zendavel.qnote.sync.QNoteSyncMachine2;
import com.zendavel.qnote.sync.SyncParameter;
import com.zendavel.qnote.syncservice.Connectivity;
import com.zendavel.qnote.syncservice.SyncService2;
import com.zendavel.qnote.utility.AttachViewPagerFragment;
import com.zendavel.qnote.utility.Authority;
import com.zendavel.qnote.utility.DomBuilder;
import com.zendavel.qnote.utility.DownloadThread;
import com.zendavel.qnote.utility.GetAttachFileMachine;
import com.zendavel.qnote.utility.ImageFragment;
import com.zendavel.qnote.utility.ImageViewPagerFragment;
import com.zendavel.qnote.utility.MD5Enc;
import com.zendavel.qnote.utility.PageInfoData;
import com.zendavel.qnote.utility.Parameter;
import com.zendavel.qnote.utility.ReloginUtility;
import com.zendavel.qnote.utility.ServerParameter;
import com.zendavel.qnote.utility.VersionUtility;
import com.zendavel.qnote.utility.VideoEnabledWebView;
import com.zendavel.qnote.xmltransformer.XMLValidCheckMachine;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Most fields are read and rewritten by lifecycle callbacks, Handler messages and WebView
 * callbacks, all of which run on the main thread. StartEditorAsyncTask is the exception: it reads
 * bodyXmlString on a worker thread.
 */
public class PageActivity extends QSlidingFragmentActivity{

	private static final String TAG = "PageActivity";
	private GlobalSettingsApplication loginInfo = null;
	private SlideMenuView slideMenuView = null;
	/**
	 * Public static handle to the instance that last ran onResume.
	 */
	public static Activity mActivity = null;
	private View slideMenuLayout = null;
	private LinearLayout slide_btn = null;
	public static boolean savePassword = true;
	private ImageButton edit_btn = null;
	private ImageButton back_btn = null;
	RelativeLayout page_main;
    private ImageView uploadImg = null;
    private ImageButton networkAbnormalImg = null;
    private ProgressBar progress = null;
	private ToggleButton attachButton = null;
	private WebView webview = null;
	private Context m_context = this;
	private HorizontalScrollView attachScroll  = null;
	private LinearLayout attachLayout = null;
	private Handler attachHandler = null;
	private ImageFragment imageFragment = null;
	private PageContentObserver  mPageContentObserver = null;
	private AttachContentObserver mAttachContentObserver = null;
	/**
	 * Attachment thumbnail edge in pixels, set in onCreate to one twelfth of the screen height; a
	 * 1920-pixel-high screen gives 160, and 1280 gives 106 after integer division.
	 */
	private int THUMB_IMAGE_HEIGHT;
	/**
	 * Screen size in pixels, read in onCreate and passed to the image and attachment viewer
	 * fragments.
	 */
	int mHeight;
	int mWidth;
	ImageViewPagerFragment fragment;

	private TextView pageName =null ;
	private TextView pageSyncText =null ;
	private RelativeLayout progressLayout = null;
	private RelativeLayout nullContentLayout = null;
	private TextView imgLoadingText = null;
	/**
	 * Client page id of the shown page. It is -1 until onResume reads it from the pageViewerBundle
	 * extra; onResume resets it to -1 first, so a missing bundle does not leave an older id in
	 * place.
	 */
	private int pageID =-1;//cpid
	private int noteID =-1;

	private int bookID =-1;
	/**
	 * Version of the content last rendered; getPageContent reloads only when the row's p_ver
	 * differs from it or the row's update flag is set.
	 */
	private int pageVer =-1;
	/**
	 * Current page XML. Null means no content is available yet, which keeps editing disabled and
	 * lets syncStatusChanged show the empty-content layout. Several steps rewrite it in place:
	 * placeholder images, cached image paths and body extraction.
	 */
	private String  bodyXmlString=null;
	/**
	 * Complete HTML built from the asset template around the body. When it is null, the bare
	 * template page is loaded instead and onPageFinished pushes the body in through JavaScript.
	 */
	private String  fullXmlString=null;

	private String  noteName=null;
	private String  bookName=null;
	/**
	 * Edit rights derived from the book's authority column; it stays null when the page row is
	 * missing, which is why onPageFinished checks for null.
	 */
	private Authority.AuthSetting setting=null;
	private int bookType = -1;
	private int noteType =-1;
	private PopupWindow pw = null;
	private ListView menu = null;
	boolean isSetCookie = true;
	/**
	 * True while the latest handleAttachment run was a network refresh; attachHandler then drops
	 * items produced by a local pass (from == 1).
	 */
	boolean isAttachFromNetworkUpdate = false;
	/**
	 * Chooses the image path in onResume. True means show placeholders and start DownloadThread;
	 * false means swap cached files in directly. onCreate, onNewIntent and the editor launch set
	 * it; imgDowloadHandler and the offline branches clear it.
	 */
	boolean doItOnce = false;
	RelativeLayout header, block,grayLayout;
	DownloadThread thread = null;
	Handler imgDowloadHandler = null;
	/**
	 * Filled in step by replaceTempImage, so index i matches across both lists. imgUrlList holds
	 * the absolute URL of the i-th img element that has a src, and tempNodeList holds a shallow
	 * copy of that element.
	 */
	ArrayList<String> imgUrlList = null;
	ArrayList<Node> tempNodeList = null;
    private Handler imageShowHandler = null;
	/**
	 * WebView scale recorded when a page finishes loading; the touch listener divides the live
	 * scale by it to undo later zoom. A value of 0 means no page has finished yet, and then no
	 * scaling is applied.
	 */
	private float initWebViewScale = 0;
	/**
	 * Set from outside through setChangeQuality. After popping the viewer fragments, onBackPressed
	 * checks it and, when true, re-downloads the images and queues an edit-page sync.
	 */
	boolean changeQuality = false;
	ImageButton quality_btn = null;
	PopupWindow quality_pw = null;
	ListView quality_menu = null;
	/**
	 * True while a custom fullscreen video view is shown; onBackPressed then leaves fullscreen
	 * instead of going back.
	 */
	boolean fullscreen = false;
	private MyWebChromeClient webChromeClient;
	/**
	 * The custom view added by onShowCustomView, or null when none is shown; onResume and
	 * onHideCustomView use it to decide whether fullscreen must be undone.
	 */
	private View myView = null;
	private ViewGroup parent = null;
	ViewGroup blackLayout;
	private WebChromeClient.CustomViewCallback myCallback = null;
	/**
	 * Result of comparing the stored Settings_NoteStation_Ver string with 2.0.0, set by
	 * getNoteStationVer. The quality button stays visible only for results 0, 1 or 3, so the -2
	 * default hides it.
	 */
	int verCompare = -2;
    /**
     * p_encrypt value of the page read in onResume; TYPE_ENCRYPTED_PAGE keeps the attachment
     * button disabled.
     */
    int encrypt_type ;
    String audioPath = null;
    /**
     * Password typed with "remember" unticked, kept only in memory. It is sent with read-page sync
     * actions ahead of any stored code and passed to the editor. onNewIntent clears it when
     * another page is opened.
     */
    String tmpPageEncryptCode = null;
	public void setChangeQuality(boolean change){
		changeQuality = change;
	}
	/**
	 * Set true when imageShowHandler opens an image viewer fragment; reset only through
	 * setImgShowing.
	 */
	protected boolean imgShowing = false;
	public void setImgShowing(boolean change){
		imgShowing = change;
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig){

		super.onConfigurationChanged(newConfig);
	}
	@Override
	protected void onPause(){
		super.onPause();
		if (webview != null){
	        webview.onPause();
	    }
		// The sync receiver is registered again in onResume, so these two calls stay paired.
		if (slideMenuView != null){
			slideMenuView.cleanRecentView();
			slideMenuView.unregisterSyncReceiver();
		}
		// Both observers are re-registered in onResume, so a paused page receives no database
		// change callbacks.
		if(mPageContentObserver!=null){
			getContentResolver().unregisterContentObserver(mPageContentObserver);
		}
		if(mAttachContentObserver!=null){
			m_context.getContentResolver().unregisterContentObserver(mAttachContentObserver);
		}
        // Stops the image download thread by interrupting it and then joining. The main thread
        // waits here until the thread has ended; an interrupted join is only logged.
        if(thread != null && thread.isAlive()){
        	thread.interrupt();
        	try {
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
	}

	@Override
	public void syncStatusChanged(){
		// Every indicator is cleared first, then at most one state is shown: the upload animation,
		// the progress spinner during sync or relogin, or the network-error icon when offline.
		super.syncStatusChanged();
		// setView set the upload animation as this view's background, so the cast to
		// AnimationDrawable holds.
		AnimationDrawable animation = (AnimationDrawable) uploadImg.getBackground();
		animation.stop();
		uploadImg.setVisibility(View.GONE);
        networkAbnormalImg.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        pageSyncText.setVisibility(View.GONE);
        // With content present the empty-content layout is hidden; it comes back only in the
        // offline branch below, and only when there is no content.
        if(bodyXmlString!=null){
        	nullContentLayout.setVisibility(View.GONE);
        }
        if(SyncService2.isUpload()){
        	uploadImg.setVisibility(View.VISIBLE);
        	if(!animation.isRunning()){
        		animation.start();
        	}
        	pageSyncText.setText(SyncService2.getSyncStatus().replace("\n", ""));
        	pageSyncText.setVisibility(View.VISIBLE);
        }else if(SyncService2.isSyncing() || SyncService2.isRelogin()){
            progress.setVisibility(View.VISIBLE);
            pageSyncText.setText(SyncService2.getSyncStatus().replace("\n", ""));
            pageSyncText.setVisibility(View.VISIBLE);
        }else if(!Connectivity.isConnected(m_context) || !SyncService2.isNetworkAvailable()){
        	networkAbnormalImg.setVisibility(View.VISIBLE);
        	progressLayout.setVisibility(View.GONE);
        	// Clearing doItOnce makes the next onResume swap cached images in directly instead of
        	// starting a download while offline.
        	doItOnce = false;
        	if(bodyXmlString==null){
        		nullContentLayout.setVisibility(View.VISIBLE);
        	}
        }
	}
	private void getNoteStationVer(Context context) {	
		GlobalSettingsApplication loginInfo;
		// The context may be an Activity or a Service; if the Activity cast fails, the Service
		// cast is used to reach the application object.
		try {
			loginInfo = (GlobalSettingsApplication)((Activity) context).getApplication();
		} catch (ClassCastException e) {
			loginInfo = (GlobalSettingsApplication)((Service) context).getApplication();
		}					
		String noteStationVer = null;
		if(loginInfo != null){

			int settingID = loginInfo.getSettingID();
			Cursor settingCur = DBUtilityAP.querySettingsCursor(context, settingID);
			noteStationVer = DBUtilityAP.getFieldText(settingCur, "Settings_NoteStation_Ver");
			settingCur.close();
		}
		// This runs even when loginInfo is null, in which case a null version string is compared.
		// setView reads the result, which is why onCreate calls this method first.
		verCompare= VersionUtility.versionCompare(noteStationVer, "2.0.0"); 
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate  ");
		setContentView(R.layout.page_activity_layout);
		loginInfo = (GlobalSettingsApplication)getApplication();
		// Must come before setView, which reads verCompare to decide whether the image quality
		// button is shown; loginInfo has to be set before both.
		getNoteStationVer(m_context);
		setView();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mHeight = dm.heightPixels;
		mWidth=dm.widthPixels;
		THUMB_IMAGE_HEIGHT = mHeight / 12;

		mPageContentObserver = new PageContentObserver();
		mAttachContentObserver = new AttachContentObserver();
		tempNodeList = new ArrayList<Node>();
		imgUrlList = new ArrayList<String>();
		
		//sliding menu UI init
		slideMenuView = new SlideMenuView(this);
		slideMenuLayout = slideMenuView.getView();
		setBehindContentView(slideMenuLayout);
		SlidingMenu sm = getSlidingMenu();
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setFadeDegree(0.35f);
		// TOUCHMODE_NONE stops swipes over the page from opening the menu, so the WebView keeps
		// its gestures; the menu opens only through slide_btn, which calls toggle().
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		// setListener uses the views that setView found, and it also builds the back-menu list
		// that onResume fills.
		setListener();
		// Because of this, the first onResume shows loading placeholders and starts the image
		// download.
		doItOnce = true;
	}

	@Override
	protected void onResume(){
		Log.d(TAG, "onResume");
		super.onResume();
		mActivity=this;
	    if (webview != null){
	    	webview.onResume();
	    }

		isAttachFromNetworkUpdate = false;
		if(mPageContentObserver!=null){
			getContentResolver().registerContentObserver(QNoteProvider.uriPageTable, true, mPageContentObserver);
		}
		// Returning to the activity while a video is fullscreen leaves fullscreen first.
		if(myView != null){
			webChromeClient.onHideCustomView();
			}

		if(mAttachContentObserver!=null){
			m_context.getContentResolver().registerContentObserver(QNoteProvider.uriPageAttached, true, mAttachContentObserver);
		}

		// Routes password and connection prompts from the sync service to this activity until
		// onDestroy clears the registration.
		SyncService2.setShowEnterPasswordHandler(showDialogHandler);
		if ( loginInfo != null && loginInfo.getUser_2() != null )
		{
			// Rebuilds the WebView cookie store for the host. Every cookie is removed, then the
			// session cookie (if any) and a QNSID cookie carrying the session id are set and
			// synced, so requests made by the WebView carry the current session.
			CookieSyncManager.createInstance(this);
			Cookie sessionCookie = loginInfo.getUser_2().getCookie();
	        CookieManager cookieManager = CookieManager.getInstance();
	        cookieManager.removeAllCookie();
	        if (sessionCookie != null)
	        {
	        	Log.d("cookieString1", "session ================================");
	            String cookieString = sessionCookie.getName() + "=" + sessionCookie.getValue();       
	            cookieManager.setCookie(loginInfo.getHost(), cookieString);
	        }
	        Log.d("cookieString1","getCookie set:"+(cookieManager.getCookie(loginInfo.getHost()) != null));
	        
	        String QNSIDstr = "QNSID="+loginInfo.getUser_2().getSid();
	        cookieManager.setCookie(loginInfo.getHost(), QNSIDstr);
	        CookieSyncManager.getInstance().sync();
		}
        pageID = -1;
		Bundle bundleEditor = getIntent().getBundleExtra("pageViewerBundle");
		if(bundleEditor!=null){
		 	pageID =bundleEditor.getInt("pageID");
		 	noteID =bundleEditor.getInt("noteID");
		 	bookID =bundleEditor.getInt("bookID");
		 	// A code typed earlier in this activity takes priority over the one in the bundle;
		 	// onNewIntent clears it when the page changes.
		 	if(tmpPageEncryptCode==null){
		 		tmpPageEncryptCode = bundleEditor.getString("encrypt_code_tmp",null);
		 	}
			Log.d("initCur",""+pageID);
		// Raw query on PageTable by cp_id. An empty cursor skips all page setup and leaves
		// bodyXmlString as it was.
		Cursor		initCur = getPageInfoData(pageID); //get Page Content
			if(initCur!=null && initCur.getCount()!=0){
			PageInfoData pgInfo = new PageInfoData(initCur);
	        // Records the read time in milliseconds, and notifies the widget URI so that anything
	        // observing it learns of the change.
	        pgInfo.setLastReadTime(""+(new Date().getTime()));
	        DBUtilityAP.updatePageByCID(m_context, pgInfo, false);
            getContentResolver().notifyChange(QNoteProvider.uriPageTableForWidget, null);
            int spid = DBUtilityAP.getFieldID(initCur, "sp_id");
            String encrypt_code = DBUtilityAP.getFieldText(initCur, "p_encrypt_code");
            // Only pages with a positive server id are queued for a read-page sync. The password
            // sent is picked in order: the in-memory code, then p_encrypt_code from the row, then
            // an empty string.
            if(spid>0){
            	if(tmpPageEncryptCode!=null){
            		QNoteSyncMachine2.addSyncAction(m_context,
            				String.valueOf(spid),
            				"-1",
            				SyncParameter.SYNC_ACTION_READ_PAGE,
            				-1,
            				-1,
            				tmpPageEncryptCode);
            	}else if(encrypt_code!=null){
            		QNoteSyncMachine2.addSyncAction(m_context,
            				String.valueOf(spid),
            				"-1",
            				SyncParameter.SYNC_ACTION_READ_PAGE,
            				-1,
            				-1,
            				encrypt_code);
            	}else{
                QNoteSyncMachine2.addSyncAction(m_context,
                		String.valueOf(spid),
                		"-1",
                		SyncParameter.SYNC_ACTION_READ_PAGE,
                		-1,
                		-1,
                		"");
            	}
            }
		 	initCur.moveToFirst();
		 	encrypt_type = initCur.getInt(initCur.getColumnIndex("p_encrypt"));
		 	String content =initCur.getString(initCur.getColumnIndex("p_content"));
			noteID =initCur.getInt(initCur.getColumnIndex("p_noteid"));
			bookID =initCur.getInt(initCur.getColumnIndex("p_bookid"));
		 	// The book and note rows supply the names for the back menu, the types that select
		 	// system names or block editing of system books, and the book_authority value that is
		 	// mapped to edit rights.
		 	Cursor bkCur = DBUtilityAP.queryBookByBookCID(m_context, bookID);
		 	Cursor ntCur = DBUtilityAP.queryNoteByNoteCID(m_context, noteID);
		 	bookName = DBUtilityAP.getFieldText(bkCur, "book_name");
		 	noteName = DBUtilityAP.getFieldText(ntCur, "note_name");
		 	bookType = DBUtilityAP.getFieldID(bkCur, "book_type");
		 	noteType = DBUtilityAP.getFieldID(ntCur, "note_type");
		 	// conflict and trash notes are shown under fixed system names
			 if(noteType == ServerParameter.NOTE_TYPE_COLLISION){
				 bookName = getResources().getString(R.string.system_book);       
				 noteName = getResources().getString(R.string.conflicted_note);
			 }else if(noteType == ServerParameter.NOTE_TYPE_TRASH){
				 bookName = getResources().getString(R.string.system_book);       
				 noteName = getResources().getString(R.string.trash_note);
			 }
		 	setting = Authority.getAuthSetting(DBUtilityAP.getFieldID(bkCur, "book_authority"));
		 	bkCur.close();
		 	ntCur.close();	
		 	// The three entries match the positions handled by the menu click in setListener: 0
		 	// opens the book list, 1 opens this book, 2 opens this note's page list.
		 	List<String> list = new ArrayList<String>();
			list.add(getResources().getString(R.string.book_list_title));
			list.add(bookName);
			list.add(noteName);
			BackButtonAdapter adapter = new BackButtonAdapter(m_context, R.layout.back_item, R.id.back_text, list);
			menu.setAdapter(adapter);

			pageVer = initCur.getInt(initCur.getColumnIndex("p_ver"));
			pageName.setText(initCur.getString(initCur.getColumnIndex("page_name")));
			Log.d("initCur",""+content);
			bodyXmlString = content;
			}
			// Thumbnails come from local data here (fromNetwork is false). handleAttachment
			// enables the attachment button only when rows exist, and the encrypted check below
			// can disable it again.
			handleAttachment(false);
			// Both buttons stay off unless content was loaded, the book grants edit rights and the
			// book is not a system book. An encrypted page keeps them off and is covered by the
			// gray overlay until it is unlocked.
			edit_btn.setEnabled(false);
			quality_btn.setEnabled(false);
			if(encrypt_type == Parameter.TYPE_ENCRYPTED_PAGE){
				attachButton.setEnabled(false);
			}
		 	if(bodyXmlString != null && setting.bEdit && bookType!= ServerParameter.BOOK_TYPE_SYSTEM  ){
		 		edit_btn.setEnabled(true);
				quality_btn.setEnabled(true);
                if(encrypt_type == Parameter.TYPE_ENCRYPTED_PAGE){
                	edit_btn.setEnabled(false);          	
    				quality_btn.setEnabled(false);
    				attachButton.setEnabled(false);
    				grayLayout.setVisibility(View.VISIBLE);
    				grayLayout.bringToFront();	
    				// When offline no sync reply will come, so a CONNECT_ERROR message carrying
    				// the server page id makes showDialogHandler check the password against the
    				// stored MD5 locally.
    				if(!Connectivity.isConnected(m_context) || !SyncService2.isNetworkAvailable()){
    					if(showDialogHandler != null){
    						Message message = new Message();
    						message.what = Parameter.SYNC_STATUS_CONNECT_ERROR;
    						int spid = initCur.getInt(initCur.getColumnIndex("sp_id"));
    						message.arg1 = spid;
    						showDialogHandler.sendMessage(message);	
    	               	 }
    				}
                }

		 	}
		 	
			initCur.close();
		
		}else{
			// Without a pageViewerBundle, a fixed built-in body string is rendered.
			bodyXmlString = "<body><h1> Test for QNote. XML from java Bridge   </h1><p id=\"demo\">demo</p><p>My first paragraph.</p><p>My first paragraph.</p><p>My first paragraph.</p><p>My first paragraph.</p><p>My first paragraph.</p><p>My first paragraph.</p><p>My first paragraph.</p><p>My first paragraph.</p></body>";
		}
		if (slideMenuView != null){
			slideMenuView.registerSyncReceiver();
			slideMenuView.handleDefaultSettings();
			slideMenuView.setLanguage();
		}
		Log.d("getPageContent123", "onresume bodyXmlString "+bodyXmlString);
		if(bodyXmlString!=null){
			Log.d("getPageContent123", "doItOnce"+doItOnce);
			// First pass: images become loading placeholders, imgUrlList receives their URLs, and
			// DownloadThread fetches them. A thread that is still running is handed the new list
			// instead of a second thread being started. imgDowloadHandler later restores the real
			// images.
			if(doItOnce){
				bodyXmlString = replaceTempImage(m_context, bodyXmlString, tempNodeList, imgUrlList, true);
				Log.d("getPageContent123", "onresume replaceTempImage "+bodyXmlString);	
				if(thread != null && thread.isAlive()){
					thread.resetList(imgUrlList);
				}else{
					thread = new DownloadThread(m_context, imgUrlList, pageID, imgDowloadHandler);
					if(imgUrlList.size() > 0){
					    imgLoadingText.setVisibility(View.VISIBLE);
					}
					thread.start();
				}
			}else{
				// Later passes: replaceTempImage only refills the URL lists without placeholders,
				// then imgReplace points each src at a cached local file when one exists.
				Log.d("getPageContent123", "before replaceTempImage"+bodyXmlString);
		    	bodyXmlString = replaceTempImage(m_context, bodyXmlString, tempNodeList, imgUrlList, false);
				Log.d("getPageContent123", "replaceTempImage"+bodyXmlString);
				bodyXmlString = imgReplace(m_context, bodyXmlString);
		    	Log.d("getPageContent123", "after image replace "+bodyXmlString);
			}
	    	// Writes the rewritten body to a file under the app files directory before rendering.
	    	generateNoteOnSD("notetesty.xml", bodyXmlString);
			handleXmlandLoadXmlData();
		}else{
			// Without content, the loading layout is hidden only when syncStatusChanged has shown
			// the network-error icon; otherwise it stays up.
			if(networkAbnormalImg.getVisibility()!=View.GONE){
				progressLayout.setVisibility(View.GONE);
			}
			doItOnce = false;
		}
	}

	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		// setIntent makes the following onResume read the new bundle.
		setIntent(intent);
		Bundle newBundle = intent.getBundleExtra("pageViewerBundle");
		// A temporary password belongs to one page, so it is dropped unless the same page id comes
		// back.
		if(newBundle == null || newBundle.getInt("pageID") != pageID){
			tmpPageEncryptCode = null;
		}
		// Blanks the WebView so the old page is not shown while the new one loads; doItOnce
		// restarts the placeholder-and-download path.
		webview.loadUrl("about:blank");
    	webview.clearHistory();
		doItOnce = true;
		Log.d(TAG,"onNewIntent");
	}
	public String getBodyXmlString(){
		return bodyXmlString;
	}
	public void setBodyXmlString(String content){
		bodyXmlString = content;
	}
	public Handler getImgDowloadHandler(){
		return imgDowloadHandler;
	}
	public void setImgDowloadHandler(Handler imgDowloadHandler){
		this.imgDowloadHandler = imgDowloadHandler;
	}
	
    /**
     * Static lock shared by all instances; each dialog message is handled while holding it.
     */
    private static Object mutex = new Object();
    /**
     * Receives sync outcomes for encrypted pages. They are posted by the sync service, which gets
     * this handler in onResume, and by onResume itself when offline.
     */
    private  Handler showDialogHandler = new  Handler() {
        public void handleMessage(Message msg)
        {

         synchronized (mutex) {
        		
        		switch (msg.what)
                {
                
                // Sync finished: attachments are reloaded as a network pass, the overlay is
                // lifted, and editing is re-enabled when the book allows it.
                case Parameter.SYNC_STATUS_DONE:
                	
                	handleAttachment(true);
            		grayLayout.setVisibility(View.GONE);
            		if(setting.bEdit && bookType != ServerParameter.BOOK_TYPE_SYSTEM){
    			 		edit_btn.setEnabled(true);
    			 		quality_btn.setEnabled(true);
    				}
                	break;
                // Wrong password. The toast is skipped on the first error after opening
                // (readfirst). The dialog is shown only when the message's server page id maps to
                // the page on screen.
                case Parameter.SYNC_STATUS_PWD_ERROR:
            		if(!readfirst){
            			Toast.makeText(m_context, m_context.getResources().getString(R.string.error_pwd), 1).show();
            		}
            		 readfirst = false;
            		int spid = msg.arg1;
            		Cursor cursor = DBUtilityAP.queryPageByPageSID(m_context, spid);
            		cursor.moveToFirst();
            		int cpid = cursor.getInt(cursor.getColumnIndex("cp_id"));           		
            		Log.d("PageDebug", "cpid:"+cpid+",pageID:"+pageID);
            		cursor.close();
            		if(cpid == pageID){
            			showTypePasswordDialog();
            		}
            		
                	break;
                // default sits before the last case label; in Java it still applies only to values
                // that match no case.
                default:
                	break;
                // Offline check for an encrypted page. Empty content cannot be shown, so the
                // activity closes. Otherwise a stored code whose MD5 matches the stored digest
                // unlocks the page at once. A mismatching or missing code, with a digest present,
                // makes the user type the password, which is compared locally. With no digest
                // nothing happens.
                case Parameter.SYNC_STATUS_CONNECT_ERROR:
                		int m_spid = msg.arg1;
                		Cursor m_cursor = DBUtilityAP.queryPageByPageSID(m_context, m_spid);
    					if(m_cursor!= null && m_cursor.getCount()>0){
    						m_cursor.moveToFirst();
    						int m_cpid = m_cursor.getInt(m_cursor.getColumnIndex("cp_id"));
    						int encrypt_type = m_cursor.getInt(m_cursor.getColumnIndex("p_encrypt"));
    						if(encrypt_type ==Parameter.TYPE_ENCRYPTED_PAGE){
    							String content = m_cursor.getString(m_cursor.getColumnIndex("p_content"));
    							if(content == null || content.equals("")){ 
    								Toast.makeText(m_context,  m_context.getResources().getString(R.string.null_content), 1).show();
    								finish();
    	    					}
    							else{
                                    String encrypt_code = m_cursor.getString(m_cursor.getColumnIndex("p_encrypt_code"));
                                    String encrypt_code_MD5 = m_cursor.getString(m_cursor.getColumnIndex("p_encrypt_code_md5"));
                                    
                                    if(encrypt_code_MD5 != null && encrypt_code !=null){
                                    	if(encrypt_code != null && MD5Enc.getMD5Digest(encrypt_code).equals(encrypt_code_MD5)){
        									edit_btn.setEnabled(true);
        											
        									quality_btn.setEnabled(true);
        									
        									handleAttachment(true);
        		                    		grayLayout.setVisibility(View.GONE);
        									
        								}else{
        									showCompareMD5Dialog(encrypt_code_MD5, m_cpid);
        								}
                                    }else if(encrypt_code_MD5 != null){
                                    	
                                    	showCompareMD5Dialog( encrypt_code_MD5, m_cpid);										
                                    }
    							}							
    						}
    					}
    					if(m_cursor != null){
    						m_cursor.close();
    					}
            		
        	}
        }
   }
};


/**
 * Opens an attachment by type. An image opens in an ImageFragment laid over the page without a
 * back-stack entry; onBackPressed removes that fragment first. Audio plays in the playAudio
 * dialog. Any other type gets only a not-supported dialog.
 */
public void viewAttach(final Parameter.AttachTag from, final RelativeLayout attachItemLayout)
{
    switch(from.type){
    case Parameter.ATTACH_TYPE_IMG:
        // Hides the soft keyboard before the fragment covers the page.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);imm.hideSoftInputFromWindow(attachItemLayout.getWindowToken(), 0); 
       FragmentManager fragmentManager = ((FragmentActivity)m_context).getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        imageFragment = new ImageFragment(m_context, from.path, mWidth, mHeight );
        fragmentTransaction.add(R.id.page_activity, imageFragment);
        fragmentTransaction.commit();
        break;	    			
    case Parameter.ATTACH_TYPE_AUDIO:
    	playAudio(from.path);
    	break;
    	default:
    		AlertDialog.Builder infoDialog = new AlertDialog.Builder(m_context); 
    		infoDialog.setTitle(m_context.getResources().getString(R.string.file_not_support_title));
    		infoDialog.setMessage(m_context.getResources().getString(R.string.file_not_support_msg));
    		infoDialog.setPositiveButton(m_context.getResources().getString(R.string.str_ok), 
    				 new DialogInterface.OnClickListener(){
		    public void onClick( DialogInterface dialog, int which) { 	              	  
		    }  
    		});   
    		infoDialog.show(); 
    	break;
    }
}

	
protected void onDestroy(){
    super.onDestroy();
    // Clears the handler registration so the sync service stops posting to this finished activity.
    SyncService2.setShowEnterPasswordHandler(null);
    if (myView != null){
        myView = null;
    }
    if (webview != null){
        webview.destroy();
    }
}

	/**
	 * Runs a raw SELECT through the provider's raw-query URI. cpId is an int, so only a number is
	 * concatenated into the SQL. The caller must close the returned cursor.
	 */
	public Cursor getPageInfoData(int cpId){
		String sql = "SELECT *       from PageTable where cp_id="+cpId;
		Log.d("getPageInfoData", ""+sql);
		Uri url = Uri.parse(QNoteProvider.uriRawQuery + sql);
		Cursor cur = m_context.getContentResolver().query(url, null, null, null, null);
		Log.d("getPageInfoData", "cur size "+cur.getCount());
		return cur;
	}

	/**
	 * Queues a read-page sync for the current page with an empty password; nothing is queued when
	 * sp_id is 0 or less.
	 */
	public void requestContentUpdate(){
		Cursor cur = DBUtilityAP.queryPageByPageCID(m_context, pageID);
		int spid = DBUtilityAP.getFieldID(cur, "sp_id");
		if(spid>0){
			QNoteSyncMachine2.addSyncAction(m_context,
					String.valueOf(spid),
					"-1",
					SyncParameter.SYNC_ACTION_READ_PAGE,
					-1,
					-1,
					"");
		}
		cur.close();
	}

	/**
	 * Local password check used when offline. The typed text is hashed with MD5Enc and compared
	 * with the stored digest. A match unlocks the page and reloads the thumbnails. A mismatch or
	 * an empty entry shows a toast and opens a fresh dialog, so the buttons only unlock the page
	 * or close the activity.
	 */
	private void showCompareMD5Dialog(final String encrypt_code_MD5, final int cpid) {

		View dialoglayout = getLayoutInflater().inflate(R.layout.encrypt_page_dialog, null);
		final EditText pwd_editText = (EditText) dialoglayout.findViewById(R.id.encrypted_page_pwd);
		pwd_editText.setTypeface(Typeface.DEFAULT);
		pwd_editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		pwd_editText.setTransformationMethod(new PasswordTransformationMethod());
		
		Cursor cursor = DBUtilityAP.queryPageByPageCID(m_context, cpid);
		cursor.moveToFirst();
		cursor.close();

		CheckBox remember_password_checkBox = (CheckBox) dialoglayout.findViewById(R.id.remember_password_checkBox);
		// The remember checkbox is hidden because this path stores no code.
		remember_password_checkBox.setVisibility(View.GONE);
		final AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
		builder.setTitle(m_context.getResources().getString(R.string.encrypt_page));
		builder.setView(dialoglayout);
		builder.setPositiveButton(m_context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String encrypt_code = pwd_editText.getText().toString();

				Log.d("PageDebug", "encrypt_code_MD5 present:"+(encrypt_code_MD5 != null));
				if(!encrypt_code.equals("")){

					if(MD5Enc.getMD5Digest(encrypt_code).equals(encrypt_code_MD5)){

						edit_btn.setEnabled(true);
						quality_btn.setEnabled(true);
				    	handleAttachment(false);
                		grayLayout.setVisibility(View.GONE);						
					}else{
						Toast.makeText(m_context, m_context.getResources().getString(R.string.error_pwd), 1).show();
						showCompareMD5Dialog(encrypt_code_MD5, cpid);
					}
				}
				else{			
					Toast.makeText(m_context, m_context.getResources().getString(R.string.noPassword), 1).show();
					showCompareMD5Dialog(encrypt_code_MD5, cpid);
				}
			}
		});
		builder.setNegativeButton(m_context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Online password prompt. It locks the page with the overlay and disabled buttons. On OK it
	 * either stores the code in the database (remember ticked) or keeps it only in
	 * tmpPageEncryptCode and clears the stored code. It then queues a read-page sync carrying the
	 * code, whose reply showDialogHandler handles.
	 */
	private void showTypePasswordDialog() {
		grayLayout.setVisibility(View.VISIBLE);
		grayLayout.bringToFront();
		edit_btn.setEnabled(false);
		quality_btn.setEnabled(false);
		attachButton.setEnabled(false);
		View dialoglayout = getLayoutInflater().inflate(R.layout.encrypt_page_dialog, null);
		final EditText pwd_editText = (EditText) dialoglayout.findViewById(R.id.encrypted_page_pwd);
		pwd_editText.setTypeface(Typeface.DEFAULT);
		pwd_editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		pwd_editText.setTransformationMethod(new PasswordTransformationMethod());
		TextView msgText = (TextView) dialoglayout.findViewById(R.id.encrypted_page_msg);
		Cursor cursor = DBUtilityAP.queryPageByPageCID(m_context, pageID);
		cursor.moveToFirst();
		final int pageType = cursor.getInt(cursor.getColumnIndex("p_encrypt"));
		final int spid = cursor.getInt(cursor.getColumnIndex("sp_id"));
		cursor.close();
        // If the row now says the page is not encrypted, the message changes and the stored code
        // is cleared.
        if(pageType ==Parameter.TYPE_NOT_ENCRYPTED_PAGE){
        	msgText.setText(m_context.getResources().getString(R.string.change_encrypted_page_msg));
        	DBUtilityAP.updateEncryptPageByServerPageId(m_context, spid, "");
        }
		final CheckBox remember_password_checkBox = (CheckBox) dialoglayout.findViewById(R.id.remember_password_checkBox);
		final AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
		builder.setTitle(m_context.getResources().getString(R.string.encrypt_page));
		builder.setView(dialoglayout);
		builder.setPositiveButton(m_context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String encrypt_code = pwd_editText.getText().toString();
				if(!encrypt_code.equals("")){
					if(remember_password_checkBox.isChecked()){
						DBUtilityAP.updateEncryptPageByServerPageId(m_context, spid, encrypt_code);
					}else{
					    tmpPageEncryptCode = encrypt_code;
						DBUtilityAP.updateEncryptPageByServerPageId(m_context, spid, "");
					}

					// Marks the page read and queues the read-page sync with the typed code; sp_id
					// must be positive for anything to be queued.
					Cursor initCur = getPageInfoData(pageID); //get Page Content&wait
					if(initCur!=null && initCur.getCount()!=0){
				 		PageInfoData pgInfo = new PageInfoData(initCur);					
				 		pgInfo.setLastReadTime(""+(new Date().getTime()));
				 		DBUtilityAP.updatePageByCID(m_context, pgInfo, false);

				 		int spid = DBUtilityAP.getFieldID(initCur, "sp_id");
				 		initCur.close();
		            	if(spid>0){			 		
				 		    QNoteSyncMachine2.addSyncAction(m_context,
				 		    		String.valueOf(spid),
				 		    		"-1",
				 		    		SyncParameter.SYNC_ACTION_READ_PAGE,
				 		    		-1,
				 		    		-1,
				 		    		encrypt_code);
		            	}
					}					
				}
				else{			
					// Empty input reopens the prompt; the current dialog is dismissed below in
					// either case.
					showTypePasswordDialog();
					Toast.makeText(m_context, m_context.getResources().getString(R.string.noPassword), 1).show();
				}
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(m_context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
				}
		});
		// Cancelling with the back key closes the activity, just as the Cancel button does.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private String replaceQuotation(String originalXml){
		return originalXml.replace("'", "\\'");
	}
	/**
	 * Writes sBody as bytes in the platform default charset to qnote/<sFileName> under the app's
	 * private files directory, replacing any earlier file. Write errors are ignored.
	 */
	public void generateNoteOnSD(String sFileName, String sBody){		
			 String filename = sFileName;
			 File sdCard = m_context.getFilesDir();
			 Log.d("sdcard","sdCard.toString():"+sdCard.toString());
			 Log.d("sdcard","Environment getExternalStoragePublicDirectory: "+Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString());
			    File dir = new File (sdCard.getPath() + "/qnote");
			    Log.d("sdcard","sdCard.getPath() /qnote  "+ sdCard.getPath() + "/qnote");
			    if(!dir.isDirectory()){	    	
			    	dir.mkdirs();
			    }
			    File file = new File(dir, filename);

		        byte[] data = new String(sBody).getBytes();

		        try {
		            FileOutputStream fos = new FileOutputStream(file);
		            fos.write(data);
		            fos.flush();
		            fos.close();
		        } catch (FileNotFoundException e) {
		        } catch (IOException e) {
		        }
	}
	

	@Override
	public void onBackPressed(){
		FragmentManager fragmentManager = ( (SlidingFragmentActivity)m_context ).getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		if(imageFragment!=null && imageFragment.isAdded()){
			fragmentTransaction.remove(imageFragment);
		    fragmentTransaction.commit();
		}else if (fragmentManager.getBackStackEntryCount() > 0) {
		    // Popping inclusively from the first entry clears the whole back stack at once.
		    fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		     Cursor initCur = getPageInfoData(pageID); //get Page Content
				if(initCur!=null && initCur.getCount()!=0){
				 	initCur.moveToFirst();
				 	bodyXmlString = initCur.getString(initCur.getColumnIndex("p_content"));
				}
				if(initCur!=null){
					initCur.close();
				}
				// A viewer changed the image quality through setChangeQuality, so the download
				// pipeline restarts, the page is re-rendered, and an edit-page sync is queued.
				if(changeQuality){
					changeQuality = false;
					bodyXmlString = replaceTempImage(m_context, bodyXmlString, tempNodeList, imgUrlList, true);
					if(thread != null && thread.isAlive()){
						thread.resetList(imgUrlList);
					}else{
						thread = new DownloadThread(m_context, imgUrlList, pageID, imgDowloadHandler);
						if(imgUrlList.size() > 0){
						    imgLoadingText.setVisibility(View.VISIBLE);
						}
						thread.start();
					}
			    	generateNoteOnSD("notetesty.xml", bodyXmlString);
					handleXmlandLoadXmlData();
				    int serverPageId = DBUtilityAP.queryServerPageId(m_context, pageID);
				    QNoteSyncMachine2.addSyncAction(m_context,
							String.valueOf(serverPageId),
							String.valueOf(pageID),
							SyncParameter.SYNC_ACTION_EDIT_PAGE,
							-1,
							-1);
				}
		}else if(fullscreen){
			webChromeClient.onHideCustomView();
		}else{
			// The count is read before super.onBackPressed. With nothing stacked the activity
			// finishes, so the WebView is blanked.
			int count = fragmentManager.getBackStackEntryCount();
			super.onBackPressed();
			if(count <= 0){
		        webview.loadUrl("about:blank");
		        webview.clearHistory();
			}
		}
	}


	 private void setView(){
	        page_main = (RelativeLayout) findViewById(R.id.page_activity);
	        slide_btn = (LinearLayout)findViewById(R.id.page_slide_btn);
	        edit_btn = (ImageButton)findViewById(R.id.edit_button);
	        edit_btn.setOnLongClickListener(new View.OnLongClickListener(){
                @Override
                public boolean onLongClick(View arg0){
                	return false;
                }
            });
	        back_btn = (ImageButton)findViewById(R.id.page_back_button);
	        uploadImg = (ImageView)findViewById(R.id.page_upload);
	    	uploadImg.setBackgroundResource(R.anim.upload);
	        networkAbnormalImg = (ImageButton)findViewById(R.id.page_network_abnormal);
	        progress = (ProgressBar)findViewById(R.id.page_progress);
			attachButton = (ToggleButton)findViewById(R.id.attachButton);
			attachLayout = (LinearLayout)findViewById(R.id.attach_layout);		
			attachScroll = (HorizontalScrollView)findViewById(R.id.attach_scroll);
			progressLayout = (RelativeLayout)findViewById(R.id.webview_loading); 
			nullContentLayout = (RelativeLayout)findViewById(R.id.webview_null); 
			imgLoadingText = (TextView)findViewById(R.id.webview_img_loading); 
			header = (RelativeLayout)findViewById(R.id.frameLayout_Header);
			block = (RelativeLayout)findViewById(R.id.page_name_block);
			grayLayout = (RelativeLayout)findViewById(R.id.grayLayout);
			grayLayout.setBackgroundColor(Color.GRAY);
			 pageName = (TextView)findViewById(R.id.page_view_page_name);
			 pageName.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
				        Log.d("pageName","logout");
					}				
				});
			 pageSyncText = (TextView)findViewById(R.id.page_sync_text);
			 quality_btn = (ImageButton)findViewById(R.id.page_img_quality);
            // The quality button is hidden for trial installs and unless verCompare is 0, 1 or 3;
            // loginInfo must already be set.
            int settingID = loginInfo.getSettingID();
	        Cursor settingCur = DBUtilityAP.querySettingsCursor(m_context, settingID);
	        int isTrial = DBUtilityAP.getFieldID(settingCur, "Settings_TrialVersion");
        	boolean bTrial = isTrial>0? true : false; 
            if(bTrial || !(verCompare == 0 || verCompare == 1 || verCompare == 3)){
            	quality_btn.setVisibility(View.GONE);
            }
			 quality_btn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
				        // A fresh popup is built on each click. The first entry is the title row
				        // and the others map to quality tokens. Row heights are measured one by
				        // one to size the popup, which is 60% of the window wide and as high as
				        // the summed row heights plus 5 dp.
				        ListView menu = (ListView) LayoutInflater.from(m_context).inflate(R.layout.quality_custom_menu, null); 
				        List<Integer> list = new ArrayList<Integer>();			
						list.add(R.string.img_quality);
						list.add(R.string.img_original);
						list.add(R.string.img_high);
						list.add(R.string.img_middle);
						list.add(R.string.img_low);
						ImgQualityAdapter adapter = new ImgQualityAdapter(m_context, R.layout.quality_custom_menu_item, R.id.item_text, list, -1);			
						menu.setAdapter(adapter);
						int listViewHeight=0;
						for(int i=0;i<list.size();i++){
							View childView =adapter.getView(i, null, menu);
							childView.measure(0, 0);
							listViewHeight +=childView.getMeasuredHeight();
						}				
						menu.setOnItemClickListener(new AdapterView.OnItemClickListener(){
							@Override
						public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
								// Rows whose background is the gray #C0C0C0 ignore clicks. Every
								// other row carries its string resource id as tag, and that id
								// selects the token passed to replaceImageQuality.
								if(((ColorDrawable)view.getBackground()).getColor()!=Color.parseColor("#C0C0C0")){
								   Cursor initCur = DBUtilityAP.queryPageByPageCID(m_context, pageID);
								   initCur.moveToFirst();
								   String p_content = initCur.getString(initCur.getColumnIndex("p_content"));		   				
									int  action =((Integer) view.getTag()).intValue();	
									switch (action) {
									case R.string.img_original:
										quality_pw.dismiss();
								    	replaceImageQuality(p_content, "origin");								    	
										break;
									case R.string.img_high:
										quality_pw.dismiss();
								    	replaceImageQuality(p_content, "large");										
										break;	
									case R.string.img_middle:
										quality_pw.dismiss();
								    	replaceImageQuality(p_content, "middle");
										break;
										
									case R.string.img_low:
										quality_pw.dismiss();
								    	replaceImageQuality(p_content, "small");
									break;
									}
									initCur.close();
							    }

						    }				
						});
					    float d = m_context.getResources().getDisplayMetrics().density;
						quality_pw = new PopupWindow(menu, (int) (BookActivity.getWindowWidth() * 0.60), (int)(listViewHeight+5*d), true);
						quality_pw.getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
						quality_pw.getHeight();
						quality_pw.setBackgroundDrawable(new BitmapDrawable());
						quality_pw.setOutsideTouchable(true);
						quality_pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
							@Override
							public void onDismiss() {
							}
						});
						quality_pw.showAsDropDown(quality_btn);
						
				}
			
			});
			 
			getLayoutInflater().inflate(R.layout.view_loading_video, null);
			findViewById(R.id.nonVideoLayout);
		    blackLayout = (ViewGroup) findViewById(R.id.videoLayout);
			webview = (VideoEnabledWebView)findViewById(R.id.page_webview);
			webChromeClient = new MyWebChromeClient();
			webview.setWebChromeClient(webChromeClient);
			// Starts at 100 percent; onPageFinished saves the scale after load for mapping taps.
			webview.setInitialScale(100);
			webview.getSettings().setAppCacheMaxSize( 5 * 1024 * 1024 ); // 5MB
			webview.getSettings().setAppCachePath( getApplicationContext().getCacheDir().getAbsolutePath() );
			webview.getSettings().setAllowFileAccess( true );
			webview.getSettings().setAppCacheEnabled( true );
			webview.getSettings().setJavaScriptEnabled( true );
			webview.getSettings().setDomStorageEnabled(true);
			// Exposes this activity to page scripts as window.android.
			webview.addJavascriptInterface(this, "android");
			webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT );
			webview.getSettings().setUseWideViewPort(true);
			webview.getSettings().setSupportZoom(true);
			webview.getSettings().setBuiltInZoomControls(true);
			webview.getSettings().setDisplayZoomControls(false);
			// With no active network, cached resources are used even when they have expired.
			if( !isNetworkAvailable() )
			{
				webview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			}
			webview.setWebViewClient(new WebViewClient(){
				@Override
				public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) { // handle SSL/TLS certificate error
					new AlertDialog.Builder(PageActivity.this)
					.setTitle(getString(R.string.certificate_error_title))
					.setMessage(R.string.certificate_error_message)

					.setPositiveButton(R.string.certificate_error_positive_button, new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog,int which){
									handler.proceed();
								}

					}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog,int which){
									handler.cancel();
								}
							}).show();
				}
	            @Override
	            public void onLoadResource(WebView view, String url) {
	                super.onLoadResource(view, url);
	                Log.d("WebViewClient", "onLoadResource: " + url);
	            }
	            @Override
	            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	                super.onReceivedError(view, errorCode, description, failingUrl);
	                Log.d("WebViewClient", "onReceivedError:description:" + description);
	                Log.d("WebViewClient", "onReceivedError:failingUrl:" + failingUrl);
	                Log.d("WebViewClient", "onReceivedError:errorCode:" + errorCode);
	                Log.d("WebViewClient", "onReceivedError:view:" + view);
	            }

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, final String url) {
					Log.d("shouldOverrideUrlLoading", "url:"+url);
					if(url !=null && (url.startsWith("http://") || url.startsWith("https://"))){
						AlertDialog alertDialog = getAlertDialog(m_context.getResources().getString(R.string.page_click_hyperlink_title),m_context.getResources().getString(R.string.page_click_hyperlink_content), url, m_context);
						alertDialog.show();
					}
					return true;
				}
				private AlertDialog getAlertDialog(String title, String message, final String url, final Context m_context) {
					
					AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
				    builder.setTitle(title);
				    builder.setMessage(message);
				    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {

						Uri uri = Uri.parse(url);
						 m_context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
				        }
				    });
				    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
				        }
				    });

				    return builder.create();
				}
				@Override
				public void onPageFinished( WebView view, final String url )
	            {
	                super.onPageFinished( view, url );
	                initWebViewScale = webview.getScale();
	                progressLayout.setVisibility(View.GONE);
	                if(bodyXmlString != null && setting!= null && setting.bEdit && bookType != ServerParameter.BOOK_TYPE_SYSTEM){
	                	edit_btn.setEnabled(true);
				    }
	                Log.d("WebViewClient", "onPageFinished:" + url);
					// Posting runs the injection after this callback has returned.
					Handler handler = new Handler();
					Runnable task = new Runnable() {
						@Override
						public void run() {
							Log.d("domer", "url:" + url);

							if (url
									.equalsIgnoreCase("file:///android_asset/XHTML_BASE.html")) {

								DomBuilder domer = new DomBuilder();
								Document doc = domer
										.domBuildFromContent(bodyXmlString);
								if (doc != null) {
									String str = domer
											.domtoString(doc.getElementsByTagName("body").item(0));
									if (str != null) {
										bodyXmlString = str;
									}
								}
								bodyXmlString = bodyXmlString.replace(
										"<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
										"");
								// Line breaks are removed because the body is spliced into a
								// single-quoted JavaScript literal in the URL below, where a raw
								// line break would break the script.
								bodyXmlString = bodyXmlString.replace("\n", "");
								bodyXmlString = bodyXmlString.replace("\r", "");
								generateNoteOnSD("onpageContent.xml", bodyXmlString);
								webview.loadUrl("javascript:loadXML('"+ bodyXmlString + "')");
							} else {
								Log.d("WebViewClient", "return:" + url);
							}
						}
					};
					handler.post(task);
					webview.setVisibility(View.INVISIBLE);
					webview.setVisibility(View.VISIBLE);
				}
				@Override
				public void onPageStarted( WebView view, String url, Bitmap favicon )
	            {
	                super.onPageStarted( view, url, favicon );
	                // Editing is off while a load runs and comes back in onPageFinished when
	                // allowed.
	                edit_btn.setEnabled(false);
				}
				
			});
			// Detects taps. Positions are converted from pixels to dp, and a touch counts as a tap
			// when the finger moved less than 10/density dp on both axes, which is under 10
			// pixels. Returning false lets the WebView handle the event too.
			webview.setOnTouchListener(new View.OnTouchListener(){
				float x, y;
				@Override	        	
	        	public boolean onTouch(View v, MotionEvent event){
					float density = getResources().getDisplayMetrics().density;
					float touchX = event.getX()/density;
					float touchY = event.getY()/density;
	        		if (event.getAction() == MotionEvent.ACTION_DOWN){
	        			x = touchX;
	        			y = touchY;
	        		}
					if (event.getAction() == MotionEvent.ACTION_UP){
						float deltaX = Math.abs( touchX - x );
						float deltaY = Math.abs( touchY - y );
						 if ( deltaX < 10/density && deltaY < 10/density )
	                     {
							 	// map the tap back to the unzoomed page coordinates
							 	float scale = 1;
								if(initWebViewScale>0){
										// For example, a page loaded at scale 1.0 and zoomed to
										// 2.0 gives a scale of 2, so a tap at (200, 80) is looked
										// up at (100, 40).
										scale = webview.getScale()/initWebViewScale;
									
								}				 
							    clickImage( touchX/scale, touchY/scale );
	                     }
					}
					return false;
	        	}

			});	
			// Registers JsInterface as window.imageClick, the name that clickImage's script calls.
			webview.addJavascriptInterface(new JsInterface(this), "imageClick");
			Log.d("initCur","loadUrl ="+bodyXmlString);
	 }
		/**
		 * Runs a script that finds the element at the tap point and, if that element has a src,
		 * passes it to window.imageClick.click.
		 */
		private void clickImage( float x, float y ){
			String js;
	        js = "javascript:(function(){var  obj=document.elementFromPoint("+x+","+ y+ 
	        ");if(obj.src!=null){"+
	         	" window.imageClick.click(obj.src);}})()"; 
	        webview.loadUrl( js ); 
		}
		/**
		 * Bridge object for page scripts. Its click method is invoked on the WebView's JavaScript
		 * thread, so it only posts a Message to imageShowHandler, which runs on the main thread.
		 */
		class JsInterface {
	        Context context;
	        public JsInterface(Context context) {
	                this.context = context;
	        }
	        @JavascriptInterface
	        public void click(String url) {
	        	if(!url.startsWith("file:///android_asset") && !url.trim().equals("")){
	        	    if ( url.startsWith("file://") ){
	        	    	url = url.substring(7);
	        	    }
					Log.d("page test", "click:"+url);
	        	    Message msg = new Message();
	        	    msg.obj = url;
	        		imageShowHandler.sendMessage(msg);
	        	}
	        }
		}
		private void replaceImageQuality(String p_content, String imgQuality) {
			String content =p_content;
			boolean hasImg = false;
			if(content!=null){
				DomBuilder domBuilder = new DomBuilder();
			    Document doc =  domBuilder.domBuildFromContent(content);
			    if(doc!=null){
			    	NodeList imgNodeList = doc.getElementsByTagName("img");
			    	for(int i=0;i<imgNodeList.getLength();i++){
			    		Node imgNode = imgNodeList.item(i);
			    		NamedNodeMap attr = imgNode.getAttributes();
			    		if(attr!=null){
			    			Node srcNode = attr.getNamedItem("src");
			    			if(srcNode!=null){
			    				String imgUrl = srcNode.getNodeValue();
			    				String pureImgUrl[] = imgUrl.split("\\?");
			    				imgUrl = pureImgUrl[0] + "?type="+imgQuality;
			    				srcNode.setNodeValue(imgUrl);
			    				hasImg = true;
			    			}
			    		}
			    	}
			    }
			    content = domBuilder.domtoString(doc);
			}
			if(hasImg){
			   Cursor initCur = DBUtilityAP.queryPageByPageCID(m_context, pageID);
			   initCur.moveToFirst();
			   PageInfoData pgInfo = new PageInfoData(initCur);
			   pgInfo.setPageContent(content);
			   DBUtilityAP.updatePageByCID(m_context, pgInfo, true);
			   initCur.close();
			   bodyXmlString = content;
			   bodyXmlString = replaceTempImage(m_context, bodyXmlString, tempNodeList, imgUrlList, true);
				if(thread != null && thread.isAlive()){
					thread.resetList(imgUrlList);
				}else{
					thread = new DownloadThread(m_context, imgUrlList, pageID, imgDowloadHandler);
					if(imgUrlList.size() > 0){
					    imgLoadingText.setVisibility(View.VISIBLE);
					}
					thread.start();
				}
		    	generateNoteOnSD("notetesty.xml", bodyXmlString);
				handleXmlandLoadXmlData();
			    int serverPageId = DBUtilityAP.queryServerPageId(m_context, pageID);
			    QNoteSyncMachine2.addSyncAction(m_context,
						String.valueOf(serverPageId),
						String.valueOf(pageID),
						SyncParameter.SYNC_ACTION_EDIT_PAGE,
						-1,
						-1);
			}	
		}
		
		/**
		 * Only checks that an active network exists; it does not ask whether that network is
		 * connected.
		 */
		private boolean isNetworkAvailable(){
			ConnectivityManager  connectivityManager = (ConnectivityManager) getSystemService(
			  Context.CONNECTIVITY_SERVICE ); 
			  NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			  return activeNetworkInfo != null; }

			 private void setListener(){
				 
				  slide_btn.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
					        Log.d("slide_btn","slide_btn");
					        toggle();
						}
					  }); 
				  networkAbnormalImg.setOnClickListener(new View.OnClickListener(){
					  @Override
					  public void onClick(View v){
						  ReloginUtility.tryRelogin(m_context);
					  }
				  });
				  
				  edit_btn.setOnLongClickListener(new View.OnLongClickListener(){
		                @Override
		                public boolean onLongClick(View arg0){
		                	return false;
		                }
		            });
				  // Opens the editor through StartEditorAsyncTask whenever pageID is set; the
				  // button itself is enabled only when editing is allowed.
				  edit_btn.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
					        Log.d("edit","bodyXmlString:"+bodyXmlString);
					        if(bodyXmlString==null){
					        	 AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
					        	 dialog.setTitle("操作錯誤");
					        	 dialog.setMessage("你尚無法編輯此文章");
					        }
					        if(pageID >= 0){
					            new StartEditorAsyncTask().execute();
					        }
						}
					  });
				  back_btn.setOnLongClickListener(new View.OnLongClickListener(){
		                @Override
		                public boolean onLongClick(View arg0){
		                	return false;
		                }
		            });
					// Back-menu list shown in a popup that the back button creates on first use;
					// onResume fills it with the book list title, the book name and the note name.
					menu = (ListView) LayoutInflater.from(m_context).inflate(R.layout.custom_menu, null); 
					menu.setOnItemClickListener(new AdapterView.OnItemClickListener()  
			        {  
			            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)   
			            {  
			            	pw.dismiss();
			            	switch(position)
							{
							case 0:
								Intent intent = new Intent(m_context, BookActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								m_context.startActivity(intent);
								break;
							case 1:
								Intent intent1 = new Intent(m_context, BookActivity.class);
								Bundle bundle = new Bundle();	
								bundle.putInt("bookID", bookID);
								intent1.putExtra("bookListBundle", bundle);
								intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								// CLEAR_TOP returns to an existing BookActivity lower in the stack
								// instead of stacking another one.
								intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
								m_context.startActivity(intent1);
								break;
							case 2:
								Intent intent2 = new Intent(m_context, PageListActivity.class);
								Bundle pageListBundle = new Bundle();
								pageListBundle.putInt("pageListIndex", 1);
								pageListBundle.putInt("noteID", noteID);
								pageListBundle.putInt("bookID", bookID);
								intent2.putExtra("pageListBundle", pageListBundle);
								intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								m_context.startActivity(intent2);
								break;
							 }
						 }
					 }); 
			
				  back_btn.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
					       // The popup is created once, 80% of the window wide, and shown again on
					       // later clicks.
					       if(pw ==null){			            		           	    
							pw = new PopupWindow(menu, (int) (BookActivity.getWindowWidth() * 0.80), ViewGroup.LayoutParams.WRAP_CONTENT, true);
				            pw.setBackgroundDrawable(new BitmapDrawable()); 
				            pw.setOutsideTouchable(true); 
					       }
			             pw.showAsDropDown(back_btn); 
						}
					  }); 
				  
				  attachButton.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
						  // Checked slides the attachment strip in from the right; unchecked hides
						  // it.
						  if(attachButton.isChecked()){
						      Animation am = AnimationUtils.loadAnimation(m_context, R.anim.in_from_right); 
						      attachLayout.setAnimation(am);
						      attachLayout.setVisibility(View.VISIBLE);
						      attachScroll.setVisibility(View.VISIBLE);
						      am.startNow();
						  }
						  else{
						      attachLayout.setVisibility(View.GONE);
						      attachScroll.setVisibility(View.GONE);
						  }
					  }
					  }); 
				  attachButton.setOnLongClickListener(new View.OnLongClickListener(){
					    @Override
		                public boolean onLongClick(View arg0){
					    	// Long press calls DBUtilityAP.seeDB and returns false, so the long
					    	// press is not consumed.
					    	DBUtilityAP.seeDB(m_context);
		                	return false;
		                }
				  });
				  // Receives each attachment item layout from GetAttachFileMachine, with its
				  // AttachTag attached. Items from a local pass (from == 1) are dropped while a
				  // network refresh is current. The rest get the attached marker and a click that
				  // opens AttachViewPagerFragment on the back stack, which onBackPressed pops.
				  attachHandler = new Handler(){
						@Override
						public void handleMessage(Message msg){
							RelativeLayout attachItemLayout = (RelativeLayout)msg.obj;
							Parameter.AttachTag tag = (Parameter.AttachTag) attachItemLayout.getTag();
							  if(!isAttachFromNetworkUpdate || tag.from!=1){
				    			 ImageView attachImg = (ImageView)attachItemLayout.findViewById(R.id.ic_attachment);
				    			 attachImg.setVisibility( tag.bAttached? View.VISIBLE: View.GONE);
	                             attachLayout.addView(attachItemLayout);
	    				         attachItemLayout.setOnClickListener(new View.OnClickListener(){
	     							@Override
	     							public void onClick(View v) {
	     			  				   Parameter.AttachTag tag = (Parameter.AttachTag)v.getTag();
	     		  				       FragmentManager fragmentManager = ((FragmentActivity)m_context).getSupportFragmentManager();
	     		  				       FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	     		  				       AttachViewPagerFragment fragment = new AttachViewPagerFragment();
	     		  					   Bundle bundle = new Bundle();
		                               bundle.putInt("image_widht", PageActivity.this.mWidth);
		                               bundle.putInt("image_height", PageActivity.this.mHeight);
	     		  					   bundle.putInt("pageID", PageActivity.this.pageID);
	     		  					   bundle.putString("attach_url", tag.path);
	     		  					   fragment.setArguments(bundle);
	     						       fragmentTransaction.add(R.id.page_activity, fragment);
	     						       fragmentTransaction.addToBackStack(null);
	     						       fragmentTransaction.commit();
	     							}
	     				         });
							  }
						}
				  };
					// Given to DownloadThread. When it receives a message, the placeholders in
					// bodyXmlString are replaced by the saved original img elements, which now
					// point at cached files where present, and the page is reloaded. Clearing
					// doItOnce makes the next onResume use cached files directly.
					imgDowloadHandler = new Handler(){
					@Override
					public void handleMessage(Message msg){
						if(bodyXmlString!=null){
							generateNoteOnSD("notetesty.xml", bodyXmlString);
							bodyXmlString = imgReplace(m_context, bodyXmlString, tempNodeList);
							handleXmlandLoadXmlData();
						}
						imgLoadingText.setVisibility(View.GONE);
						doItOnce = false;
					    }
					};
					// Opens the image pager at the tapped image. Taps are ignored while the gray
					// overlay is up. A local path is mapped back to its remote URL through the
					// image cache table, so that it can be found in imgUrlList.
					imageShowHandler = new Handler(){
						@Override
						public void handleMessage(Message msg){
							if( grayLayout.getVisibility()!=View.VISIBLE){
							String url = (String)msg.obj;
							String mappingUrl = url;
							if(url.startsWith("/")){
								Cursor cur = DBUtilityAP.queryImgCacheByFile(m_context, url);
				    			Log.d("page test", "mappingUrl mappingUrl  :"+url);
				    			Log.d("page test", "mappingUrl cur.getCount()  :"+cur.getCount());
								if(cur.getCount()>0){
								   	mappingUrl = DBUtilityAP.getFieldText(cur, "img_cache_url");
								}
								cur.close();
							}	    			
		 		  				       FragmentManager fragmentManager = ((FragmentActivity)m_context).getSupportFragmentManager();
		 		  				       FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		 		  				       ImageViewPagerFragment fragment = new ImageViewPagerFragment();
		 		  				       Bundle bundle = new Bundle();
		 		  				       bundle.putInt("image_widht", mWidth);
		 		  				       bundle.putInt("image_height", mHeight);
		 		  				       bundle.putInt("pageID", pageID);
		 		    				   // Entries are normalised in place. Any URL that contains
		 		    				   // qnote but lacks type gets ?type=<current quality
		 		    				   // setting>, the same suffix imgReplace adds before cache
		 		    				   // lookups.
		 		    				   for(int i = 0;i<imgUrlList.size();i++){
		 		    					   String imgUrl = imgUrlList.get(i);
		 		    					   if(!imgUrl.contains("type") && imgUrl.contains("qnote")){
		 		        					   String quality = SettingsUtility.getImageSettingQuality(m_context);
		 		        					   imgUrl += "?type="+quality;
		 		        					   imgUrlList.set(i, imgUrl);
		 		        				   }
		 	    					   }
				    			   bundle.putStringArrayList("image_array", imgUrlList);
				    			Log.d("msgg", bodyXmlString);
				    			Log.d("page test", "imgUrlList.size():"+imgUrlList.size());
				    			Log.d("page test", "mappingUrl():"+mappingUrl);
				    			for(int i = 0;i<imgUrlList.size();i++){
				    				String imgUrl = imgUrlList.get(i);
				    				Log.d("page test", "imgUrl:"+imgUrl);
				    				if(imgUrl.equals(mappingUrl)){
				    					bundle.putInt("image_pos", i);
				    					break;
				    				}
				    			}
				    			
				    			// An image not found in the list opens nothing.
				    			if(bundle.getInt("image_pos",-1) == -1){
				    				Log.d("page test", "IMAGE_POS:-1");
				    				return;
				    			}
		    				   fragment.setArguments(bundle);
		 		  				   fragmentTransaction.add(R.id.page_activity, fragment);
		 		  				   fragmentTransaction.addToBackStack(null);
		 		  				   fragmentTransaction.commit();
		 		  				   imgShowing = true;
							}
							}
					    	};
			 }
			 /**
			  * Reloads the page when the row's p_ver differs from pageVer or its update flag is
			  * set; otherwise only the cookies change.
			  */
			 private void getPageContent() throws InterruptedException
				{
					// Same cookie rebuild as in onResume, so WebView requests made during the
					// reload carry the current session.
					if ( loginInfo != null&&loginInfo.getUser_2()!=null )
					{
						CookieSyncManager.createInstance(this);
						Cookie sessionCookie = loginInfo.getUser_2().getCookie();
				        CookieManager cookieManager = CookieManager.getInstance();
				        cookieManager.removeAllCookie();
				        if (sessionCookie != null)
				        {
				            String cookieString = sessionCookie.getName() + "=" + sessionCookie.getValue();       
				            cookieManager.setCookie(loginInfo.getHost(), cookieString);
				            Log.d("getPagecookieString","cookieString 971 set");
				            
				        }
				        Log.d("getPagecookieString","getCookie set:"+(cookieManager.getCookie(loginInfo.getHost()) != null));
				        
				        String QNSIDstr = "QNSID="+loginInfo.getUser_2().getSid();
				        cookieManager.setCookie(loginInfo.getHost(), QNSIDstr);
				        CookieSyncManager.getInstance().sync();
				        Log.d("getPagecookieString","getPageContent ============");
				        Log.d("getPagecookieString","cookie set:"+(cookieManager.getCookie(loginInfo.getHost()) != null));
					}
					    Cursor  pgCur = DBUtilityAP.queryPageByPageCID(m_context, pageID);
				        if (pgCur.getCount() > 0){
				        	PageInfoData pgInfo = new PageInfoData(pgCur);
							pgCur.moveToFirst();
							 int newVer = pgCur.getInt(pgCur.getColumnIndex("p_ver"));
							 if (  pageVer != newVer  ||   pgInfo.getPageUpdate()== true ){
								    pageName.setText(pgCur.getString(pgCur.getColumnIndex("page_name")));
							   		bodyXmlString = pgCur.getString(pgCur.getColumnIndex("p_content"));
							   		pgCur.getInt(pgCur.getColumnIndex("p_encrypt"));
							   		pgCur.getString(pgCur.getColumnIndex("p_encrypt_code"));
									Log.d("getPageContent123", "bodyXmlString "+bodyXmlString);
								 	if(bodyXmlString != null && setting!= null && setting.bEdit && bookType != ServerParameter.BOOK_TYPE_SYSTEM){
								 		edit_btn.setEnabled(true);
								 		quality_btn.setEnabled(true);
								    }
									if(bodyXmlString != null){
								    	bodyXmlString = replaceTempImage(m_context, bodyXmlString, tempNodeList, imgUrlList, true);
										if(thread != null && thread.isAlive()){
											thread.resetList(imgUrlList);
										}else{
											thread = new DownloadThread(m_context, imgUrlList, pageID, imgDowloadHandler);
											if(imgUrlList.size() > 0){
											    imgLoadingText.setVisibility(View.VISIBLE);
											}
											thread.start();
										}
									   // The update flag is cleared in the database. If that write
									   // triggers the page observer again, the callback runs later
									   // on the same thread, after pageVer has been updated, so it
									   // finds nothing to reload.
									   if(pgInfo.getPageUpdate() == true){
										   pgInfo.setPageUpdate(false);
									       DBUtilityAP.updatePageByCID(m_context, pgInfo, false);
									   }
									   Log.d("getPageContent123", "bodyXmlString "+pageID);
								    	generateNoteOnSD("notetesty.xml", bodyXmlString);
										handleXmlandLoadXmlData();
									}
									// Attachments are rebuilt as a network update, so
									// attachHandler drops thumbnails still pending from a local
									// pass.
									handleAttachment(true); 
									if(encrypt_type == Parameter.TYPE_ENCRYPTED_PAGE){
                                      attachButton.setEnabled(false);
                                 }
								   pageVer = newVer;
							}
				        }
				          
				          pgCur.close();
				}
			 
			/**
			 * Clears the strip and requests a thumbnail for each attachment row of the page.
			 * GetAttachFileMachine delivers each item to attachHandler, which adds it. tag.from is
			 * 2 for network passes and 1 for local ones. With no rows the attachment button is
			 * disabled.
			 */
			private void handleAttachment(boolean fromNetwork){
				Log.d("handleAttachment", "fromNetwork "+fromNetwork);
				isAttachFromNetworkUpdate =fromNetwork;
				attachLayout.removeAllViews();
				Cursor attachCur = DBUtilityAP.queryAttachByPageCID(m_context, pageID );
				attachCur.moveToFirst();
				Log.d("getPageContent123", "attachCur.getCount() "+attachCur.getCount());
				for(int i=0; i<attachCur.getCount(); i++, attachCur.moveToNext()){
				   float[] fs = new float[]{THUMB_IMAGE_HEIGHT,THUMB_IMAGE_HEIGHT};
				   Parameter.AttachTag tag = new Parameter.AttachTag(attachCur);
				   tag.bAttached =true;
				   tag.from = fromNetwork? 2 : 1;
				   GetAttachFileMachine.getAttach(m_context, attachHandler, THUMB_IMAGE_HEIGHT,tag );
				}
				attachButton.setEnabled(attachCur.getCount()>0);
				attachCur.close();
			}
			/**
			 * Parses the XML and refills list and urlList in step, one entry per img with a src: a
			 * shallow copy of the element and its URL. The login's protocol is prefixed when the
			 * src is relative and forms a valid URL. With needReplaceLodingImage, each such img is
			 * replaced by a 340x210 loading.gif placeholder. Unparseable content comes back
			 * unchanged, with the lists untouched.
			 */
			private String replaceTempImage(Context context, String content, ArrayList<Node> list, ArrayList<String> urlList,boolean needReplaceLodingImage)
			{
				Log.d("imgNodeList", "replaceTempImage " + content);
				String newContent = content;
				// The lock is taken on the string object that bodyXmlString holds on entry, so
				// that field must be non-null when this runs.
				synchronized(bodyXmlString){				
					if (content != null)
					{
						DomBuilder domBuilder = new DomBuilder();
						Document doc = domBuilder.domBuildFromContent(content);
						if (doc != null)
						{
							NodeList imgNodeList = doc.getElementsByTagName("img");
							Log.d("imgNodeList", "" + imgNodeList.getLength());
							if (list != null && urlList != null){
								list.clear();
								urlList.clear();
							}
							for (int i = 0; i < imgNodeList.getLength(); i++)
							{
								Node imgNode = imgNodeList.item(i);
								Log.d("getNodeValue", "imgNode value:" + imgNode.getNodeValue());
								NamedNodeMap attr = imgNode.getAttributes();
								if (attr != null)
								{
									Node srcNode = attr.getNamedItem("src");
									if (srcNode != null)
									{
										if (list != null && urlList != null)
										{
											// cloneNode(false) copies the element and its
											// attributes but not its children; imgReplace later
											// rebuilds the image from these attributes.
											list.add(imgNode.cloneNode(false));
											Log.d("getNodeValue", "" + srcNode.getNodeValue());
											if(!TextUtils.isEmpty(srcNode.getNodeValue()) && !srcNode.getNodeValue().startsWith("http") && URLUtil.isValidUrl(loginInfo.getHttpProtocol() + srcNode.getNodeValue())){
												urlList.add(loginInfo.getHttpProtocol()+srcNode.getNodeValue());
											}
											else{
												urlList.add(srcNode.getNodeValue());
											}						
											if(needReplaceLodingImage){
												// show a loading placeholder until the image is downloaded
												Node newImgNode = domBuilder.createNewElementAndSet(doc, "img", null);
												domBuilder.setAttribute(newImgNode, "src", "file:///android_asset/loading.gif");
												domBuilder.setAttribute(newImgNode, "width", "340");
												domBuilder.setAttribute(newImgNode, "height", "210");
												imgNode.getParentNode().replaceChild(newImgNode, imgNode);
											}
										}
									}
								}							
							}
							newContent = domBuilder.domtoString(doc);
							Log.d("imgNodeList", "after replaceTempImage " + content);
						}else{
							Log.d("imgNodeList", "null doc");
						}
					}
					return newContent;
				}
			}
			/**
			 * Points each img src at the cached local file when the image cache has a row for that
			 * exact URL and the file exists; other images keep their URL. Used when onResume skips
			 * the download path.
			 */
			private String imgReplace(Context m_context, String content)
			{
				String newContent = content;
				synchronized(bodyXmlString){
					if (content != null){
						DomBuilder domBuilder = new DomBuilder();
						Document doc = domBuilder.domBuildFromContent(content);
						if (doc != null){
							NodeList imgNodeList = doc.getElementsByTagName("img");
							for (int i = 0; i < imgNodeList.getLength(); i++){
								Node imgNode = imgNodeList.item(i);
								NamedNodeMap attr = imgNode.getAttributes();
								if (attr != null){
								   Node srcNode = attr.getNamedItem("src");
								   if (srcNode != null){
									   String url = srcNode.getNodeValue(); 
							    	   Cursor cur = DBUtilityAP.queryImgCacheByURL(m_context, url);
							    	   if(cur.getCount()>0){
								    	  String localPath = DBUtilityAP.getFieldText(cur, "img_cache_file");
								    	  File file = new File(localPath);
										  if(file.exists()){
											  srcNode.setNodeValue(localPath);
										  }
							    	   }
							    	   cur.close(); 
								   } 
								}       		
							}
						}
						newContent = domBuilder.domtoString(doc);
					}
					return newContent;
				}
			}
			/**
			 * Undoes replaceTempImage after a download. The i-th img, a placeholder, is replaced
			 * by a rebuilt copy of the i-th saved node, so both lists must come from the same
			 * replaceTempImage run. URLs containing qnote get ?type=<quality setting> for the
			 * cache lookup only. The rebuilt src becomes the local file path when that file
			 * exists; otherwise the original src stays.
			 */
			private String imgReplace(Context m_context, String content, ArrayList<Node> nodeList)
			{
				String newContent = content;
				synchronized(bodyXmlString)
				{
					if (content != null && nodeList != null)
					{
						DomBuilder domBuilder = new DomBuilder();
						Document doc = domBuilder.domBuildFromContent(content);
						if (doc != null)
						{
							NodeList imgNodeList = doc.getElementsByTagName("img");
							for (int i = 0; i < imgNodeList.getLength(); i++)
							{
								Node imgNode = imgNodeList.item(i);
								NamedNodeMap attr = imgNode.getAttributes();
								if (attr != null)
								{
									Node srcNode = attr.getNamedItem("src");
									if (srcNode != null && nodeList.size() > i)
									{
										Node node = nodeList.get(i);
										String url = node.getAttributes().getNamedItem("src").getNodeValue();
										Node newImgNode = domBuilder.createNewElementAndSet(doc, node.getNodeName(), null);
										for(int j =0; j< node.getAttributes().getLength(); j++){
											domBuilder.setAttribute(newImgNode,
													node.getAttributes().item(j).getNodeName(), 
													node.getAttributes().item(j).getNodeValue());
										}
										
										if(url.contains("qnote")){
	    				    	   		    String settingQuality = SettingsUtility.getImageSettingQuality(m_context);   		    
	    				    	    		url += "?type="+settingQuality;    				    	    		
	    				    	    	}
										
					    				Log.d("localPath", "url: "+url);
					    				Cursor cur = DBUtilityAP.queryImgCacheByURL(m_context, url);
					    				Log.d("localPath", "cur.getCount(): "+cur.getCount());
										if(cur.getCount()>0){
											String localPath = DBUtilityAP.getFieldText(cur, "img_cache_file");
							    		    Log.d("localPath", ""+localPath);
							    		    File file = new File(localPath);
							    		    if(file.exists()){
							    		    	newImgNode.getAttributes().getNamedItem("src").setNodeValue(localPath);
							    		    	}
										}
										imgNode.getParentNode().replaceChild(newImgNode, imgNode);
										cur.close();
									}
								}							
							}
						}
						newContent = domBuilder.domtoString(doc);
					}
					return newContent;
				}
			}
			/**
			 * Produces the full HTML page: the XHTML_BASE_DATA.html asset with its placeholder
			 * token replaced by the page's inner body. Along the way it stores the cleaned body
			 * back into bodyXmlString.
			 */
			private String buildContentPageHtmlAndSetBodyXmlString(String m_xmlString )
			{
				String XHTMLBASE_CONTENT = getAssetFileStr("XHTML_BASE_DATA.html");
				Log.d("buildContentPageHtml", ""+XHTMLBASE_CONTENT);
				DomBuilder domer = new DomBuilder();
				Document doc = domer.domBuildFromContent(m_xmlString);
				if(doc!=null){
					String str = domer.domtoString(doc.getElementsByTagName("body").item(0));
					Log.d("domer", "domtoString:"+str);
					if(str !=null){
						m_xmlString = str;
				    }
				}
				// make relative image sources absolute
				if(doc!=null){			
					NodeList imgNodeList = doc.getElementsByTagName("img");
					for (int i = 0; i < imgNodeList.getLength(); i++)
					{
						Node imgNode = imgNodeList.item(i);
						NamedNodeMap attr = imgNode.getAttributes();
						if (attr != null)
						{
							Node srcNode = attr.getNamedItem("src");
							if (srcNode != null){
								String imgUrl = srcNode.getNodeValue();				    						
								// Relative image sources get the login's protocol prefixed by text
								// replacement over the whole body, so every occurrence of that src
								// string changes, not only the attribute.
								if (!TextUtils.isEmpty(imgUrl)&& !imgUrl.startsWith("http") &&  URLUtil.isValidUrl(loginInfo.getHttpProtocol() +imgUrl)){
									m_xmlString  = m_xmlString .replace(imgUrl, loginInfo.getHttpProtocol() +imgUrl);
								}
							}
						}
					}	
				}
	    		// Known XML declarations, the HTML 4.0 doctype and line breaks are stripped before
	    		// insertion.
	    		m_xmlString  = m_xmlString.replace("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>", "");
	    	    m_xmlString  = m_xmlString.replace("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\" \"http://www.w3.org/TR/REC-html40/loose.dtd\">", "");
	    	    m_xmlString  = m_xmlString.replace("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\" ??>", "");	
	    	    m_xmlString  = m_xmlString.replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "");
	    	    m_xmlString  = m_xmlString.replace("\n", "");
	    	    m_xmlString  = m_xmlString.replace("\r", "");
	    	    bodyXmlString = m_xmlString;
				XHTMLBASE_CONTENT = XHTMLBASE_CONTENT.replace("@BODY$%58$$$", (m_xmlString != null)?filterBodyTag(m_xmlString) : m_xmlString);
		     	Log.d("filterBodyTag", "XHTMLBASE_CONTENT"+XHTMLBASE_CONTENT);
		     	return XHTMLBASE_CONTENT ;
		    }
			/**
			 * Returns the text between the end of the opening body tag and </body>, or an empty
			 * string when the end tag comes first or is missing. For example, <body
			 * class="x">abc</body> gives a start of 16, an end of 19 and the result abc. Without
			 * <body, the search starts at 0, so the first > in the text is used.
			 */
			private String filterBodyTag(final String xml){
				String result = "";
				int bodyopenidx = xml.indexOf("<body")+1;
				int startIdx  = xml.indexOf(">",bodyopenidx)+1;
				int ednIdx = xml.indexOf("</body>");
				Log.d("filterBodyTag123456", "bodyopenidx:"+bodyopenidx+"   "
						+ "ednIdx:"+ednIdx+" "
				        + " startIdx:"+startIdx);
				if(ednIdx >= startIdx){
				    result = xml.substring(startIdx,ednIdx);
				}
				return result;
			}
		    /**
		     * Reads the asset in one read sized by available() and decodes it with the platform
		     * default charset; any IOException yields null.
		     */
		    private String getAssetFileStr(final String path){
		    	String ret = null;
		    	try {
		    		InputStream is = getAssets().open(path);
		    		int size = is.available();
		    		byte[] buffer = new byte[size];
		    		is.read(buffer);
		    		is.close();
		    		ret= new String(buffer);
		    	}catch(IOException exception){
		    	      exception.printStackTrace();
		    	      ret = null;
		    	}
		    	return ret;
		    }
		    /**
		     * Final render step shared by every reload path. Oversized embedded video frames are
		     * shrunk, then the full HTML is built, which also rewrites bodyXmlString. It is loaded
		     * with the asset folder as base URL so relative asset references resolve. Without
		     * HTML, the template page is loaded and onPageFinished injects the body.
		     */
		    private void handleXmlandLoadXmlData(){
    	    	if(xmlContainYouTube(bodyXmlString)){
    	    		bodyXmlString =setYouTubeSize(bodyXmlString);
    		    }
    	    	fullXmlString = buildContentPageHtmlAndSetBodyXmlString(bodyXmlString);    	    	
                generateNoteOnSD("notetestyWithBaseContent", bodyXmlString);
    	    	Log.d("handleXmlandLoadXmlData", "bodyXmlString new: "+bodyXmlString);
    	    	Log.d("handleXmlandLoadXmlData", "fullXmlString new: "+fullXmlString);
    	    	generateNoteOnSD("fullXmlString.xml", fullXmlString); 		
    		    if(fullXmlString==null){
    		    	webview.loadUrl("file:///android_asset/XHTML_BASE.html");
    		    }else{
    		    	webview.loadDataWithBaseURL("file:///android_asset/", fullXmlString, null, "UTF-8", null);
    		    }		    	
    	     }
            private String setYouTubeSize(String bodyXmlString){
            	DomBuilder domer = new DomBuilder();
            	Document doc = domer.domBuildFromContent(bodyXmlString);
                if(doc!=null){
                	for(int i=0;i <doc.getElementsByTagName("p").getLength();i++){
                	     Node node = doc.getElementsByTagName("p").item(i);
                         NodeList children = node.getChildNodes();
                         for (int j = 0; j < children.getLength(); j++) {
                        	Node iframe = children.item(j);
                        	if(iframe.getNodeName().equals("iframe")){
                        		NamedNodeMap mNodeMap = iframe.getAttributes();
                        		if(mNodeMap.getNamedItem("src") != null) mNodeMap.getNamedItem("src").getTextContent();
                        		if(mNodeMap.getNamedItem("data-mce-src") != null) mNodeMap.getNamedItem("data-mce-src").getTextContent();
                        		String iframeWidth = mNodeMap.getNamedItem("width") != null ? mNodeMap.getNamedItem("width").getTextContent() : null;
                        		String iframeheight = mNodeMap.getNamedItem("height") != null ? mNodeMap.getNamedItem("height").getTextContent() : null;
                        		if(iframeWidth != null && iframeheight != null && !iframeheight.equals("0")){
                        		// Only frames wider than the WebView at the current scale are
                        		// shrunk, and only once the view has a size. The width is divided
                        		// by 1.75 and the height keeps the ratio; for example, 560x315
                        		// becomes 320x180.
                        		if((Integer.valueOf(iframeWidth)*webview.getScale()) > webview.getMeasuredWidth()){
  	                               if(webview.getWidth() !=0 &&  webview.getHeight() !=0){
  	                            	// shrink the frame and keep its aspect ratio
  	                            	double scale = Double.valueOf(iframeWidth) / Double.valueOf(iframeheight);
   	                            	int mWidth = (int)(Double.valueOf(iframeWidth)/1.75);
   	                            	int mHeight = (int)(mWidth/scale);
   	                            	    mNodeMap.getNamedItem("width").setTextContent(String.valueOf(mWidth));
   	                        		    mNodeMap.getNamedItem("height").setTextContent(String.valueOf(mHeight));
  	                               }

                        	      }
                        		}
                       		
                        	}

                        }
                        
                        Log.d("msg", domer.domtoString(doc));
            	    }
                }
                return domer.domtoString(doc);

            }
            
            /**
             * Plain text test for an iframe whose src starts with the literal embedded-video
             * prefix over http; other URL forms are not matched.
             */
            private boolean xmlContainYouTube(String bodyXmlString){
            	return bodyXmlString.contains("<iframe src=\"http://www.youtube.com/embed/");
        	}
        	/**
        	 * Handles fullscreen video, load progress and script alerts; setView registers it as
        	 * the WebView's chrome client.
        	 */
        	private class MyWebChromeClient extends WebChromeClient implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
        		@Override
                public void onShowCustomView(View view, CustomViewCallback callback) {
        			// Enters fullscreen. Window flags keep the screen on and hide the status bar,
        			// and the page and header are hidden. The black layout is sized to the screen,
        			// the orientation is forced to landscape, and the video view is laid over
        			// page_main. myView and myCallback are kept for onHideCustomView.
        			fullscreen = true;
        			WindowManager.LayoutParams attrs = getWindow().getAttributes();
        			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        			attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        			getWindow().setAttributes(attrs); 
        			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
	        		}
        			
            		 parent = (ViewGroup) webview.getParent();
            		
	    		    webview.setVisibility(View.INVISIBLE);
		    		blackLayout.setVisibility(View.VISIBLE);
		    		header.setVisibility(View.INVISIBLE);
		    		block.setVisibility(View.INVISIBLE);
		    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		    		DisplayMetrics metrics = new DisplayMetrics();
		    		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		    		RelativeLayout.LayoutParams vParams = new RelativeLayout.LayoutParams(metrics.widthPixels, metrics.heightPixels);
		    		blackLayout.setLayoutParams(vParams);
		    		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,  ViewGroup.LayoutParams.FILL_PARENT); 
					page_main.addView(view,params);
            		myView = view;
            		myCallback = callback;
            		webChromeClient = this;
        		}
        		@Override
        		public void onHideCustomView() {
        			// Does nothing unless a custom view is showing. The callback is told the view
        			// is hidden and then dropped, so it is called at most once per show.
        			// Orientation returns to portrait, not to any earlier setting.
        			if (myView != null) {
        			
                		if(myCallback != null){
                    		myCallback.onCustomViewHidden();
                    		myCallback = null;
                		}
                		fullscreen = false;
                		WindowManager.LayoutParams attrs = getWindow().getAttributes();
                		attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                		attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                		getWindow().setAttributes(attrs);
                		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                		}
                		header.setVisibility(View.VISIBLE);
               			block.setVisibility(View.VISIBLE);
                		blackLayout.setVisibility(View.INVISIBLE);
            			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                		page_main.removeView(myView);
                    		webview.setVisibility(View.VISIBLE);
                		
                		myView = null;
        			}
        		}
        		/**
        		 * An empty full-size frame is shown while a video loads.
        		 */
        		@Override
                public View getVideoLoadingProgressView() {
                     FrameLayout frameLayout = new FrameLayout(m_context);
        	         frameLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,  RelativeLayout.LayoutParams.MATCH_PARENT));
        	         
                     return frameLayout;
                }

        	    @Override
        	    public void onProgressChanged( WebView view, int progress )
        	    {
        	        ((Activity) m_context).setTitle(m_context.getResources().getString(R.string.waiting));
        	        ((Activity) m_context).setProgress( progress * 100);
        	        // The window progress runs from 0 to 10000, so WebView progress 0..100 is
        	        // multiplied by 100; for example, 45 becomes 4500. The title shows the waiting
        	        // text until progress reaches 100.
        	        if( progress == 100 )
                    {
        	        	((Activity) m_context).setTitle(R.string.app_name);
        	    	}
        	    }
        	    @Override
        	    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        	        // Script alerts become toasts and are confirmed at once, so the page script
        	        // continues without a dialog.
        	        Toast.makeText(PageActivity.this, message, 2000).show();
        	        result.confirm();
        	        return true;
        	    }

        		@Override
        		public boolean onError(MediaPlayer mediaplayer, int i, int j) {
        			 return false;
        		}
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Video completion leaves fullscreen.
					onHideCustomView();
				}
        	}
			 /**
			  * True until the first password error in this activity; that first error opens the
			  * prompt without the wrong-password toast.
			  */
			 private boolean readfirst = true;
			/**
			 * Plays an audio attachment in a dialog. Remote paths (not starting with /) get the
			 * session id appended as ?sid=, while the dialog title keeps the path without it.
			 * Preparation is asynchronous: onPrepared shows the length, starts playback and starts
			 * a clock refreshed every 500 ms. Dismissing the dialog stops the clock and releases
			 * the player.
			 */
			private void playAudio(String path){
				String title = path;
				if(!path.startsWith("/")){
					if(loginInfo.getUser_2()!=null && loginInfo.getUser_2().getSid() != null){
						path = path+"?sid="+loginInfo.getUser_2().getSid();
					}
				}
				AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
				LayoutInflater inflater = LayoutInflater.from(m_context);
				RelativeLayout contentView = (RelativeLayout) inflater.inflate(R.layout.qnote_editor_player, null, false);				
				final TextView current_time = (TextView)contentView.findViewById(R.id.current_time);
				final TextView total_time = (TextView)contentView.findViewById(R.id.total_time);
				final ToggleButton btnPlay = (ToggleButton)contentView.findViewById(R.id.btn_play);
				final MediaPlayer mp = new MediaPlayer();		
		        final Handler handler = new Handler();
		        final Runnable runnable = new Runnable() {
		                @Override
		                public void run() { 
		                	   int currentTime = mp.getCurrentPosition(); //millsecond
		                	   // For example, 125000 ms is 125 s, shown as 02 : 05.
		                	   int cSec = (currentTime/1000)%60;
		                	   int cMin = (currentTime/1000)/60;
		           			   String cSecDisplay = String.valueOf(cSec);
		           			   if(cSecDisplay.length() == 1){
		           				   cSecDisplay = "0"+cSecDisplay;
		           			   }
		           			   String cMinDisplay = String.valueOf(cMin);
		           			   if(cMinDisplay.length() == 1){
		           				cMinDisplay = "0"+cMinDisplay;
		           			   }
		           			   current_time.setText(cMinDisplay + " : " + cSecDisplay);
		                       handler.postDelayed(this, 500);
		                }
		        };
				current_time.setText("00 : 00");
				total_time.setText("00 : 00");		
				dialog.setTitle(title);
				dialog.setView(contentView);
				dialog.setPositiveButton(R.string.voice_record_confirm, null);
				AlertDialog shownDialog = dialog.show();
				shownDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface d) {
						handler.removeCallbacks(runnable);
						mp.release();
					}
				});
				try {
					mp.setDataSource(path);
					mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
						@Override
						public void onCompletion(MediaPlayer mp) {
							// Checked means paused, matching the click handler below, so the
							// button returns to its play state when the track ends.
							btnPlay.setChecked(true);
						}						
					});	
					mp.setOnErrorListener(new MediaPlayer.OnErrorListener(){
						@Override
						public boolean onError(MediaPlayer mp, int what, int extra) {
							Toast.makeText(m_context, getResources().getString(R.string.media_error), Toast.LENGTH_LONG).show();
							return false;
						}
					});
					mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
						@Override
						public void onPrepared(MediaPlayer player) {
						    int duration = mp.getDuration(); //get duration milli second 
						    String tSecDisplay = null;
						    int tSec = (duration/1000)%60;
						    int tMin = (duration/1000)/60;
						    Log.v("ToastmakeText", duration+","+tSec+","+tMin);
		           			tSecDisplay = String.valueOf(tSec);
		           			   if(tSecDisplay.length() == 1){
		           				   tSecDisplay = "0"+tSecDisplay;
		           			   }
		           			   String tMinDisplay = String.valueOf(tMin);
		           			   if(tMinDisplay.length() == 1){
		           				   tMinDisplay = "0"+tMinDisplay;
		           			   }
		           			   total_time.setText(tMinDisplay + " : " + tSecDisplay);
						    btnPlay.setOnClickListener(new View.OnClickListener(){
								@Override
								public void onClick(View v) {
							        if(mp != null){
							       	    // Checked after the click means pause; unchecked resumes
							       	    // playback and the clock.
							       	    if (btnPlay.isChecked()){
							       	    	mp.pause();
							       	    	handler.removeCallbacks(runnable);
							       	    }
							       	    else{ 

						                    mp.start();
						       	    	    handler.post(runnable);
							       	    }  
							        }
								}
							  }); 
							mp.start();
							handler.post(runnable);
						}
					});
					mp.prepareAsync();
					} catch (IllegalArgumentException e1) {
						// Setup errors only show a toast; the dialog stays open.
						Log.d("ToastmakeText", "IllegalArgumentException");
						Toast.makeText(this, getResources().getString(R.string.media_error), Toast.LENGTH_LONG).show();
					} catch (SecurityException e1) {
						Log.d("ToastmakeText", "SecurityException");
						Toast.makeText(this, getResources().getString(R.string.media_error), Toast.LENGTH_LONG).show();
					} catch (IllegalStateException e1) {
						Log.d("ToastmakeText", "IllegalStateException");
						Toast.makeText(this, getResources().getString(R.string.media_error), Toast.LENGTH_LONG).show();
					} catch (IOException e1) {
						Log.d("ToastmakeText", "IOException");
						Toast.makeText(this, getResources().getString(R.string.media_error), Toast.LENGTH_LONG).show();
					}
			}
			/**
			 * Watches the page table; onResume registers it and onPause removes it. Its Handler
			 * delivers changes on the main thread, where views can be changed. If the page row is
			 * gone the activity closes; otherwise getPageContent decides whether to reload.
			 */
			private class PageContentObserver extends ContentObserver{
				public PageContentObserver() {
					super(new Handler());
				}
				@Override
				public void onChange(boolean selfChange){
					super.onChange(selfChange);
					Cursor cur = DBUtilityAP.queryPageByPageCID(m_context, pageID);
					int count = cur.getCount();
					cur.close();
					if(count<=0)
					    finish();
					else
						refresh();
						
				}
				private void refresh(){
					try {
						getPageContent();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		/**
		 * Rebuilds the attachment strip from local data on any change to the attached-files URI;
		 * exceptions are only logged.
		 */
		public class AttachContentObserver extends ContentObserver{
			public AttachContentObserver(){
				super(new Handler());
			}
			@Override
			public void onChange(boolean selfChange){
				super.onChange(selfChange);
				refresh();
			}
			private void refresh(){
				Log.d("AttachContentObserver", "refresh");
				try {
					handleAttachment(false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * Shows a non-cancelable spinner and validates bodyXmlString with XMLValidCheckMachine off
		 * the main thread. Valid XML opens the full editor with the page version; otherwise the
		 * partial editor opens. doItOnce is set so that returning re-runs the image download path.
		 */
		private class StartEditorAsyncTask extends AsyncTask<Object, Object, Boolean>{
			ProgressDialog mDialog = null;
			@Override
			protected Boolean doInBackground(Object... arg0){
				return XMLValidCheckMachine.check(bodyXmlString);
			}
			@Override
			protected void onPostExecute(Boolean result){
				if(result){
					Intent intent = new Intent(m_context, QNoteEditorActivity.class);
					Bundle bundle = new Bundle();
					// The bundle is attached as pageEditorBundle, and putExtras also copies its
					// keys into the top-level extras.
					intent.putExtra("pageEditorBundle", bundle);
					bundle.putInt("pageID", pageID);
					bundle.putInt("noteID", noteID);
					bundle.putInt("bookID", bookID);
					bundle.putInt("pageVersion", pageVer);
					bundle.putString("encrypt_code_tmp",tmpPageEncryptCode);
	                intent.putExtras(bundle);
					m_context.startActivity(intent);
				}else {
					Intent intent = new Intent(m_context, QNoteEditorPartialEditorActivity.class);
					Bundle bundle = new Bundle();
					intent.putExtra("pageEditorBundle", bundle);
					bundle.putInt("pageID", pageID);
					bundle.putInt("noteID", noteID);
					bundle.putInt("bookID", bookID);
					bundle.putString("encrypt_code_tmp",tmpPageEncryptCode);
	                intent.putExtras(bundle);
					m_context.startActivity(intent);
				}
				doItOnce = true;
				mDialog.dismiss();
			}
			@Override
			protected void onPreExecute(){
				mDialog = new ProgressDialog(m_context);
				mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
				mDialog.setCancelable(false);
				mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mDialog.show();
			}
		}

}
