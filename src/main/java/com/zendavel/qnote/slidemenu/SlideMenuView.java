/*
 * Builds and drives a sliding side menu for a host Activity. The constructor inflates the menu
 * layout, reads the account's tag and book counts, and wires each entry to close the menu and then
 * start an activity, open a dialog, or trigger a sync or NAS-bind flow. The host is expected to
 * call resumeProcess and pauseProcess in pairs. Resume rebuilds the recent-page pager, refreshes
 * the sync or bind block, registers the sync broadcast receiver and tag observer, and reloads the
 * default book and note. Pause detaches the pager adapter and unregisters both listeners.
 * defaultNoteID and defaultBookID, filled by handleDefaultSettings, decide whether the new-page
 * and template actions may start; mutex serializes receiver registration with broadcast handling.
 */
package com.zendavel.qnote.slidemenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.zendavel.login.common.LoginNas;
import com.zendavel.login.onlyappmaintain.AfterBindNasMachine;
import com.zendavel.login.vo.Server;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.DataBase.QNoteProvider;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.LoginNoteStationForCookieAsync;
import com.zendavel.qnote.Logout;
import com.zendavel.qnote.QSlidingFragmentActivity;
import com.zendavel.qnote.R;
import com.zendavel.qnote.bookview.BookActivity;
import com.zendavel.qnote.bookview.FileActivity;
import com.zendavel.qnote.bookview.MenuAdapter;
import com.zendavel.qnote.bookview.PageActivity;
import com.zendavel.qnote.bookview.TagActivity;
import com.zendavel.qnote.editor.QNoteEditorActivity;
import com.zendavel.qnote.qcalendar.QCalendarActivity;
import com.zendavel.qnote.settings.SettingsActivity;
import com.zendavel.qnote.sync.QNoteSyncMachine2;
import com.zendavel.qnote.sync.SyncParameter;
import com.zendavel.qnote.syncservice.SyncService2;
import com.zendavel.qnote.template.TemplateActivity;
import com.zendavel.qnote.template.TemplateActivity2;
import com.zendavel.qnote.todolist.TodoListActivity;
import com.zendavel.qnote.trial.BindActivity;
import com.zendavel.qnote.trial.UnBindAsyncTask;
import com.zendavel.qnote.utility.Parameter;
import com.zendavel.qnote.utility.ServerParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SlideMenuView
{
	/**
	 * Request code for startActivityForResult when BindActivity is opened, so the host activity's
	 * onActivityResult receives this value.
	 */
	private final int BIND_NAS = 10;			// bind nas request code
	
	/**
	 * Static, so it is shared by every menu instance; setLanguage compares it with the current
	 * default locale to decide whether to queue a language sync action.
	 */
	private static Locale mLocale = null;
	/**
	 * Host screen; the code casts it to Activity, SlidingFragmentActivity, PageActivity or
	 * QSlidingFragmentActivity depending on the action, so it must be an Activity of the matching
	 * kind.
	 */
	private Context m_context = null;
	/**
	 * Application-wide login state (NAS name, user name, setting ID, trial flag), fetched once in
	 * the constructor.
	 */
	private GlobalSettingsApplication loginInfo = null;
	private RelativeLayout slideMenuLayout = null;
	private Button slideMenuNewPage = null;
	private Button slideMenuAddPhoto = null;
	private Button slideMenuAddVoice = null;
	private Button slideMenuAttachment = null;
	private RelativeLayout slideMenuTag = null;
	private RelativeLayout slideMenuTemplate = null;
	private RelativeLayout slideMenuCalendar = null;
	private RelativeLayout slideMenuAllBooks = null;
	private RelativeLayout slideMenuTodoList = null;
	private RelativeLayout slideMenuFileList = null;
	private RelativeLayout slideMenuSettingsList = null;
	private RelativeLayout slideMenuLogout = null;
	private RelativeLayout slideMenuLogout2 = null;
	
	private ViewPager slideMenuRecentViewPager = null;

	private TextView slideMenuSyncText = null;
	private TextView slideMenuNasName = null;
	private TextView slideMenuUserName = null;
	private TextView slideLineB = null;
	private TextView slideMenuTagCount = null;
	private TextView slideMenuBookCount = null;
	
	private RelativeLayout slideMenuSyncLayout = null;
	private RelativeLayout slideMenuBondLayout = null;
	private RelativeLayout slideMenuInstantBind = null;
	
	private Button btnSync = null;
	private ProgressBar syncProgressBar = null;
	private ImageView uploadImg = null;
	private Button btnBind = null;
	private RelativeLayout bindSetting = null;
	private TextView slideMenuBindText = null;
	
	//this used for getting recent screen size
	private float density = -1;
	/**
	 * Width available to the recent-page pager, computed in the constructor as screen width minus
	 * the sliding-menu offset.
	 */
	private int mWidth = -1;
	
	/**
	 * Recent pages loaded by handleDefaultSettings and handed to each new RecentPagerAdapter; it
	 * is still null when resumeProcess first calls recoverRecentView.
	 */
	private List<RecentMeta> list = null;
	private RecentPagerAdapter adapter = null;
	private RadioGroup radioGroup = null;

	// this is for receiving sync broadcast
	private SyncBroadCastReceiver receiver = null; 
	/**
	 * Lock shared by register, unregister and onReceive so the sync widgets are never changed by
	 * two of them at once.
	 */
	private Object mutex = new Object();	// mutex for registering receiver
	/**
	 * Language captured at construction; syncBlockProcess compares the sync service's language
	 * against it to decide whether the sync status text must be reset.
	 */
	private String curLan="";
	
    /**
     * One filter per sync broadcast action; SyncBroadCastReceiver tells them apart by the intent
     * action.
     */
    private IntentFilter syncStartFilter = new IntentFilter(Parameter.SYNC_START_BROADCAST_STRING);
    private IntentFilter syncDoneFilter = new IntentFilter(Parameter.SYNC_DONE_BROADCAST_STRING);
    private IntentFilter syncUpdateFilter = new IntentFilter(Parameter.SYNC_UPDATE_BROADCAST_STRING);
    private IntentFilter syncReloginStartFilter = new IntentFilter(Parameter.SYNC_RELOGIN_START_BROADCAST_STRING);
    private IntentFilter syncReloginDoneFilter = new IntentFilter(Parameter.SYNC_RELOGIN_DONE_BROADCAST_STRING);
    
	// tag count observer
	private TagCountObserver tagCountObserver = null;
	
	/**
	 * -1 means no default note; the new-page buttons and the template entry need both IDs to be >=
	 * 0.
	 */
	private int defaultNoteID;
	private int defaultBookID;

	/**
	 * The context must be an Activity whose application is GlobalSettingsApplication, or the casts
	 * throw ClassCastException.
	 */
	public SlideMenuView(Context context)
	{
		super();

		m_context = context;
		loginInfo = (GlobalSettingsApplication) ((Activity) m_context).getApplication();

		defaultNoteID = -1;
		defaultBookID = -1;
		// Inflated with no parent; the host obtains the view through getView and attaches it to
		// its sliding menu.
		slideMenuLayout = (RelativeLayout) ((Activity) m_context).getLayoutInflater().inflate(R.layout.slidemenu_layout, null);
		
		slideMenuNewPage = (Button) slideMenuLayout.findViewById(R.id.btn_new_page);
		slideMenuAddPhoto = (Button) slideMenuLayout.findViewById(R.id.btn_new_photo);
		slideMenuAddVoice = (Button) slideMenuLayout.findViewById(R.id.btn_new_voice);
		slideMenuAttachment = (Button) slideMenuLayout.findViewById(R.id.btn_attachment);
		slideMenuTag = (RelativeLayout) slideMenuLayout.findViewById(R.id.tag_block);
		slideMenuTemplate = (RelativeLayout) slideMenuLayout.findViewById(R.id.template_block);
		slideLineB = (TextView) slideMenuLayout.findViewById(R.id.slide_lineb);
		slideMenuCalendar = (RelativeLayout) slideMenuLayout.findViewById(R.id.calendar);
		slideMenuAllBooks = (RelativeLayout) slideMenuLayout.findViewById(R.id.all_books);
		slideMenuTodoList = (RelativeLayout) slideMenuLayout.findViewById(R.id.todoList);
		slideMenuFileList = (RelativeLayout) slideMenuLayout.findViewById(R.id.fileList);
		
		slideMenuSettingsList = (RelativeLayout) slideMenuLayout.findViewById(R.id.settings);
		slideMenuLogout = (RelativeLayout) slideMenuLayout.findViewById(R.id.logout);
		slideMenuLogout2 = (RelativeLayout) slideMenuLayout.findViewById(R.id.logout2);
		slideMenuRecentViewPager = (ViewPager) slideMenuLayout.findViewById(R.id.recent_viewpager);
		radioGroup = (RadioGroup) slideMenuLayout.findViewById(R.id.recent_page_indicator_group);
		
		slideMenuSyncText = (TextView) slideMenuLayout.findViewById(R.id.slide_sync_text);
		slideMenuNasName = (TextView) slideMenuLayout.findViewById(R.id.nas_name);
		slideMenuUserName = (TextView) slideMenuLayout.findViewById(R.id.user_name);
		
		slideMenuTagCount = (TextView) slideMenuLayout.findViewById(R.id.tag_count);
		slideMenuBookCount = (TextView) slideMenuLayout.findViewById(R.id.book_count);
		
		slideMenuSyncLayout = (RelativeLayout) slideMenuLayout.findViewById(R.id.sidebar_sync_layout);
		slideMenuBondLayout = (RelativeLayout) slideMenuLayout.findViewById(R.id.sidebar_bind_layout);
		slideMenuInstantBind = (RelativeLayout) slideMenuLayout.findViewById(R.id.instant_bind);
		
		bindSetting = (RelativeLayout) slideMenuLayout.findViewById(R.id.slide_bind_setting);
		slideMenuBindText = (TextView) slideMenuLayout.findViewById(R.id.slide_binding_text);
		
		btnBind = (Button) slideMenuLayout.findViewById(R.id.btn_slide_binding);
		btnSync = (Button) slideMenuLayout.findViewById(R.id.btn_slide_sync);
		syncProgressBar = (ProgressBar) slideMenuLayout.findViewById(R.id.sync_progress);
		uploadImg = (ImageView) slideMenuLayout.findViewById(R.id.slide_upload);
		// The background must be an animation resource, because registerSyncReceiver and the
		// receiver cast getBackground() to AnimationDrawable to start and stop it.
		uploadImg.setBackgroundResource(R.anim.upload);
		curLan = Locale.getDefault().getLanguage();
		if(loginInfo != null){
			slideMenuNasName.setText(loginInfo.getNasName());
			slideMenuUserName.setText(loginInfo.getUserName());
			Log.d("TEST_SAVE", "[SlideMenuView] - before calling query all tags");
			Cursor tagCur = null;
			// This cursor is used only to log its row count and is closed below; the count shown
			// comes from updateTagCount.
			tagCur = DBUtilityAP.queryAllTags(m_context, loginInfo.getSettingID());
			
			Log.d("TEST_SAVE", "[SlideMenuView] - tagCur count: " + tagCur.getCount());

			Cursor bookCur = DBUtilityAP.queryAllBooksCursor(m_context, loginInfo.getSettingID());
			updateTagCount();
			
			// Trial accounts show the raw number of book rows, other accounts show one less; for
			// example 5 rows show 5 in trial mode and 4 otherwise. updateBookCount applies the
			// same rule after each sync.
			if(loginInfo.getIsTrialVersion()){
				slideMenuBookCount.setText(String.valueOf(bookCur.getCount()));
			}else{
				slideMenuBookCount.setText(String.valueOf(bookCur.getCount() - 1));
			}
			
			tagCur.close();
			bookCur.close();
		}
		
		// The four page-creation buttons share one pattern: send an analytics event when a tracker
		// exists, close the menu, then doSlideAction with page types 1 to 4.
		slideMenuNewPage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(GlobalSettingsApplication.getGaTracker() != null)
				{
					GlobalSettingsApplication.getGaTracker().send(MapBuilder.createEvent("Slide_Menu", 
							"Button_Click",
							"Slide_New_Page", 
							null).build());
				}
				((SlidingFragmentActivity) m_context).toggle();
				doSlideAction(1);
			}
		});
		
		slideMenuAddPhoto.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				if(GlobalSettingsApplication.getGaTracker() != null)
				{
					GlobalSettingsApplication.getGaTracker().send(MapBuilder.createEvent("Slide_Menu", 
							"Button_Click",
							"Slide_New_Image_Page", 
							null).build());
				}
				((SlidingFragmentActivity) m_context).toggle();
				doSlideAction(2);
			}
		});
		
		slideMenuAddVoice.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				if(GlobalSettingsApplication.getGaTracker() != null)
				{
					GlobalSettingsApplication.getGaTracker().send(MapBuilder.createEvent("Slide_Menu", 
							"Button_Click",
							"Slide_New_Audio_Page", 
							null).build());
				}
				((SlidingFragmentActivity) m_context).toggle();
				doSlideAction(3);
			}
		});
		
		slideMenuAttachment.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(GlobalSettingsApplication.getGaTracker() != null)
				{
					GlobalSettingsApplication.getGaTracker().send(MapBuilder.createEvent("Slide_Menu", 
							"Button_Click",
							"Slide_New_Attach_Page", 
							null).build());
				}
				((SlidingFragmentActivity) m_context).toggle();
				doSlideAction(4);
			}
		});
		
		slideMenuTag.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(GlobalSettingsApplication.getGaTracker() != null)
				{
					GlobalSettingsApplication.getGaTracker().send(MapBuilder.createEvent("Slide_Menu", 
							"Button_Click",
							"Slide_Tag", 
							null).build());
				}
				((SlidingFragmentActivity) m_context).toggle();
				// Starts nothing when the host already is the target activity; REORDER_TO_FRONT
				// brings an existing instance forward instead of stacking a second one. The other
				// navigation entries follow the same rule.
				if(!((SlidingFragmentActivity) m_context).getClass().equals(TagActivity.class))
				{
					Intent intent = new Intent(m_context, TagActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					m_context.startActivity(intent);
				}
			}
		});
		
		slideMenuTemplate.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(GlobalSettingsApplication.getGaTracker() != null)
				{
					GlobalSettingsApplication.getGaTracker().send(MapBuilder.createEvent("Slide_Menu", 
							"Button_Click",
							"Slide_Template", 
							null).build());
				}
				
				// The template screen needs a default note and book; without them the menu stays
				// open and an information dialog is shown instead.
				if(defaultNoteID >= 0 && defaultBookID >= 0)
				{
					((SlidingFragmentActivity) m_context).toggle();
					if(!((SlidingFragmentActivity) m_context).getClass().equals(TemplateActivity.class))
					{
						// noteID and bookID are passed as extras so the template screen knows
						// where a page created from a template belongs.
						Intent intent = new Intent(m_context, TemplateActivity2.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						Bundle bundle = new Bundle();
						bundle.putInt("noteID", defaultNoteID);
						bundle.putInt("bookID", defaultBookID);
						intent.putExtras(bundle);
						m_context.startActivity(intent);
					}
				}
				else
				{
					AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
					dialog.setTitle(R.string.no_default_setting_title);
					dialog.setMessage(R.string.no_default_setting_message);
					dialog.setPositiveButton(R.string.no_default_setting_confirm, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
						}
					});
					// The positive button's listener is empty, so pressing it only closes the
					// dialog.
					dialog.show();
				}
			}
		});

		slideMenuCalendar.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(GlobalSettingsApplication.getGaTracker() != null)
				{
					GlobalSettingsApplication.getGaTracker().send(MapBuilder.createEvent("Slide_Menu", 
							"Button_Click",
							"Slide_Calendar", 
							null).build());
				}
				((SlidingFragmentActivity) m_context).toggle();
				if(!((SlidingFragmentActivity) m_context).getClass().equals(QCalendarActivity.class))
				{
					Intent intent = new Intent(m_context, QCalendarActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					m_context.startActivity(intent);
				}
			}
		});
		
		slideMenuAllBooks.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(GlobalSettingsApplication.getGaTracker() != null)
				{
					GlobalSettingsApplication.getGaTracker().send(MapBuilder.createEvent("Slide_Menu", 
							"Button_Click",
							"Slide_All_Books", 
							null).build());
				}
				((SlidingFragmentActivity) m_context).toggle();
				if(!((SlidingFragmentActivity) m_context).getClass().equals(BookActivity.class))
				{
					Intent intent = new Intent(m_context, BookActivity.class);
					// Unlike the other entries, CLEAR_TOP finishes any activities above an
					// existing BookActivity in the task, returning the user to the book list.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					m_context.startActivity(intent);
				}
			}
		});
		
		slideMenuTodoList.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(GlobalSettingsApplication.getGaTracker() != null)
				{
					GlobalSettingsApplication.getGaTracker().send(MapBuilder.createEvent("Slide_Menu", 
							"Button_Click",
							"Slide_Task", 
							null).build());
				}
				((SlidingFragmentActivity) m_context).toggle();
				if(!((SlidingFragmentActivity) m_context).getClass().equals(TodoListActivity.class))
				{
					Intent intent = new Intent(m_context, TodoListActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					m_context.startActivity(intent);
				}
			}
		});
		
		slideMenuSettingsList.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(GlobalSettingsApplication.getGaTracker() != null)
				{
					GlobalSettingsApplication.getGaTracker().send(MapBuilder.createEvent("Slide_Menu", 
							"Button_Click",
							"Slide_Settings", 
							null).build());
				}
				((SlidingFragmentActivity) m_context).toggle();
				if(!((SlidingFragmentActivity) m_context).getClass().equals(SettingsActivity.class))
				{
					Intent intent = new Intent(m_context, SettingsActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					m_context.startActivity(intent);
				}
			}
		});
		
		slideMenuFileList.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(GlobalSettingsApplication.getGaTracker() != null)
				{
					GlobalSettingsApplication.getGaTracker().send(MapBuilder.createEvent("Slide_Menu", 
							"Button_Click",
							"Slide_Tag", 
							null).build());
				}
				((SlidingFragmentActivity) m_context).toggle();
				if(!((SlidingFragmentActivity) m_context).getClass().equals(FileActivity.class))
				{
					Intent intent = new Intent(m_context, FileActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					m_context.startActivity(intent);
				}
			}
		});
		
		slideMenuLogout2.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(GlobalSettingsApplication.getGaTracker() != null)
				{
					GlobalSettingsApplication.getGaTracker().send(MapBuilder.createEvent("Slide_Menu", 
							"Button_Click",
							"Slide_Logout", 
							null).build());
				}
				// The number of locally modified rows that still await sync decides which dialog
				// appears; the cursor is closed in both branches before the dialog is shown.
				Cursor cur = DBUtilityAP.queryAllModifiedSyncData(m_context);
				// Logout is only unguarded when there are zero pending rows and no re-login is
				// running; either condition sends the user to the data-loss warning instead.
				if (cur.getCount() <= 0 && !SyncService2.isRelogin())
				{
					// nothing left to sync: plain logout confirmation
					AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
					dialog.setTitle(m_context.getResources().getString(R.string.logout));
					dialog.setMessage(m_context.getResources().getString(R.string.confirm_logout_msg));
					dialog.setPositiveButton(m_context.getResources().getString(R.string.confirm_logout), new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							Logout.backToLoginActivity(m_context);
						}
					});
					cur.close();

					dialog.setNegativeButton(m_context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
						}
					});
					
					dialog.show();
				}
				else
				{
					// unsynced data would be lost: warn before logout
					AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
					dialog.setTitle(m_context.getResources().getString(R.string.logout_data_lose));
					dialog.setMessage(m_context.getResources().getString(R.string.logout_data_lose_content));
					dialog.setPositiveButton(m_context.getResources().getString(R.string.confirm_logout), new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							// Pending queue tasks are handed back to the sync service first; the
							// logout itself is posted through a Handler on the current thread's
							// looper, so it runs after this click callback returns.
							SyncService2.recoverAllQueueTask();
							Handler handler = new Handler();
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									Logout.backToLoginActivity(m_context);
								}
							});
						}
					});
					cur.close();
					dialog.setNegativeButton(m_context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
						}
					});
					dialog.show();
				}
			}
		});
		
		// Keeps the radio indicator in step with the pager: the selected page index is used as the
		// index of the radio button to check.
		slideMenuRecentViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrollStateChanged(int state)
			{
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
			}
			
			@Override
			public void onPageSelected(int position)
			{
				((RadioButton) radioGroup.getChildAt(position)).setChecked(true);
			}
		});
		
		btnSync.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(GlobalSettingsApplication.getGaTracker() != null)
				{
					GlobalSettingsApplication.getGaTracker().send(MapBuilder.createEvent("Slide_Menu", 
							"Button_Click",
							"Slide_Sync", 
							null).build());
				}
				// Only when the sync service runs: a PageActivity host first pushes its pending
				// edits, then a re-login is requested and a DUMP_META action with -1 IDs is
				// queued. The cookie re-login task below runs in every case.
				if(SyncService2.isServiceRunning()){
					if(m_context instanceof PageActivity){
						((PageActivity)m_context).requestContentUpdate();
					}
					SyncService2.tryRelogin();
					Log.d("TEST_SAVE", "[SlideMenuView] - before calling addSyncAction action dump meta");
					QNoteSyncMachine2.addSyncAction(m_context, "-1", "-1", SyncParameter.SYNC_ACTION_DUMP_META, -1, -1);	// add sync task
				}
				new LoginNoteStationForCookieAsync(loginInfo, m_context, (Activity)m_context).execute();	// re-login
			}
		});
		
		slideMenuInstantBind.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// check if the bind nas is available
				Cursor settingCur = DBUtilityAP.queryTrialSettingsCursor(m_context);
				int bindNasID = DBUtilityAP.getFieldID(settingCur, "Settings_TargetBindNasID");
				settingCur.close();
				if(bindNasID > 0){
					LoginNas loginNas = new LoginNas(m_context, null, null);
					loginNas.setAfterLoginNas(new AfterBindNasMachine(m_context, loginInfo));
					loginNas.login(getBoundServer(), false);
				}else{
					Intent intent = new Intent();
			        intent.setClass(m_context, BindActivity.class);
			        ((Activity)m_context).startActivityForResult(intent, BIND_NAS); 					
				}
			}
		});
		
		bindSetting.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Each menu row is a string resource ID rendered by MenuAdapter; the click handler
				// reads that ID back from the row view's tag, so MenuAdapter must tag each row
				// with its Integer ID.
				ListView menu = (ListView)LayoutInflater.from(m_context).inflate(R.layout.custom_menu, null);
				List<Integer> list = new ArrayList<Integer>();
				
				// check if the bind nas is available
				Cursor settingCur = DBUtilityAP.queryTrialSettingsCursor(m_context);
				int bindNasID = DBUtilityAP.getFieldID(settingCur, "Settings_TargetBindNasID");
				settingCur.close();
				
				// With a bound NAS the menu offers three entries (sync, reselect, cancel bind);
				// without one it offers only selecting a NAS.
				if(bindNasID > 0){
					list.add(R.string.sync_bind_nas_2);
					list.add(R.string.select_bind_nas);
					list.add(R.string.cancel_bind);
				}else{
					list.add(R.string.select_bind_nas);
				}
				
				AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);

				final MenuAdapter adapter = new MenuAdapter(m_context, R.layout.custom_menu_item, R.id.item_text, list);
				menu.setAdapter(adapter);
				menu.setBackgroundResource(0);
				dialog.setTitle(R.string.bind_setting);
				dialog.setView(menu);
				
				// show() returns the dialog so the item click handler can dismiss it before
				// starting the chosen action.
				final AlertDialog alert = dialog.show();
				
				menu.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						
						final int action = (Integer)view.getTag();
						alert.dismiss();
						switch(action)
						{
						case R.string.select_bind_nas:
							Intent intent = new Intent();
	                        intent.setClass(m_context, BindActivity.class);
	                        ((Activity)m_context).startActivityForResult(intent, BIND_NAS); 
							break;
						case R.string.sync_bind_nas_2:
							LoginNas loginNas = new LoginNas(m_context, null, null);
							loginNas.setAfterLoginNas(new AfterBindNasMachine(m_context, loginInfo));
							loginNas.login(getBoundServer(), false);
							break;
						case R.string.cancel_bind:
							// The Handler is created on the UI thread; when UnBindAsyncTask sends
							// it a message, syncBlockProcess refreshes the bind label to reflect
							// the removed binding.
							unBindAlertDialog(new Handler(){
								@Override
								public void handleMessage(Message msg){
									syncBlockProcess();
								}
							});
							break;
						}
					}
				});

			}
		});
		
		// Keeps up to five pages on each side of the current one alive, matching the five
		// indicator buttons handled in handleDefaultSettings.
		slideMenuRecentViewPager.setOffscreenPageLimit(5);
		
		// Density converts the 130 dp thumbnail size in getThumbPixel into pixels.
		density = context.getResources().getDisplayMetrics().density;
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity)m_context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		int offset = context.getResources().getDimensionPixelSize(R.dimen.slidingmenu_offset);
		// Example: a 1080 px wide screen with a 200 px sliding-menu offset gives the pager 880 px.
		mWidth = metrics.widthPixels - offset;
		
		// tag count observer, registered while the sync receiver is
		tagCountObserver = new TagCountObserver();
	}
	
	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
	}
	
	/**
	 * Reads the bound NAS ID from the trial settings, then copies that NAS's full settings row
	 * into a new Server for LoginNas. The columns are read without moving the cursor, so
	 * querySettingsCursor must return it already positioned on the row.
	 */
	private Server getBoundServer(){
		Cursor cur = DBUtilityAP.queryTrialSettingsCursor(m_context);
		int bindNasID = DBUtilityAP.getFieldID(cur, "Settings_TargetBindNasID");
		cur.close();
		
		Cursor settingCur = DBUtilityAP.querySettingsCursor(m_context, bindNasID);
		Server newServer = new Server();
		newServer.setName(settingCur.getString(settingCur.getColumnIndex("Settings_NAS_Name")));
        newServer.setHost(settingCur.getString(settingCur.getColumnIndex("Settings_IP")));
        newServer.setUsername(settingCur.getString(settingCur.getColumnIndex("Settings_User_Name")));
        // The stored password is kept encoded; it is decoded before it goes into the Server used
        // for login.
        newServer.setPassword(DBUtilityAP.pwdDecode(settingCur.getString(settingCur.getColumnIndex("Settings_PWD"))));
        newServer.setPort(settingCur.getString(settingCur.getColumnIndex("Settings_PORT")));
        newServer.setSettingID(settingCur.getInt(settingCur.getColumnIndex("Settings_ID")));
        newServer.setRememberPassword(settingCur.getString(settingCur.getColumnIndex("Settings_RememberPwd")));
        newServer.setSSL(settingCur.getString(settingCur.getColumnIndex("Settings_UseSSL")));
        newServer.setID(settingCur.getString(settingCur.getColumnIndex("Settings_Server_ID")));
        newServer.setWebDavPort(settingCur.getString(settingCur.getColumnIndex("Settings_WebPort")));
        newServer.setNasAuthSid(settingCur.getString(settingCur.getColumnIndex("Settings_NasAuthSid")));
        
        String lanIP = settingCur.getString(settingCur.getColumnIndex("Settings_Local_IP"));
        // The local address list is parsed into the Server's map only when the column holds a
        // value; otherwise the Server keeps its own default.
        if (lanIP != null)
        {
            HashMap<String, String> nIPlist = newServer.ConverStringToIPList(lanIP);
            newServer.setLocalIP(nIPlist);
        }
        
        newServer.setMycloudnas(settingCur.getString(settingCur.getColumnIndex("Settings_MyCloudNas")));
        newServer.setDDNS(settingCur.getString(settingCur.getColumnIndex("Settings_DDNS")));
        newServer.setExternalIP(settingCur.getString(settingCur.getColumnIndex("Settings_External_IP")));
        newServer.setLoginFirstPriority(settingCur.getInt(settingCur.getColumnIndex("Settings_LoginFirst")));
        newServer.setLastConnectType(settingCur.getInt(settingCur.getColumnIndex("Settings_LastConnectType")));
        newServer.setIsTrialVersion(settingCur.getInt(settingCur.getColumnIndex("Settings_TrialVersion")) == 1);
        
        // 0 maps to false and any other stored value to true.
        if (settingCur.getInt(settingCur.getColumnIndex("Settings_RememberLoginFirst")) == 0)
        {
            newServer.setRememberLoginFirstPriority(false);
        }
        else
        {
            newServer.setRememberLoginFirstPriority(true);
        }
        // An empty user-entered port is back-filled with the current port, both in the settings
        // row matched by Settings_ID and on the Server, so later logins find a value. The web port
        // below follows the same rule.
        if(settingCur.getString(settingCur.getColumnIndex("Settings_PORT_KeyInByUser")).equals(""))
        {
        	ContentValues settingsCV = new ContentValues();
        	settingsCV.put("Settings_PORT_KeyInByUser", newServer.getPort());
        	String selection  = "Settings_ID" + " = " +newServer.getSettingID();
        	m_context.getContentResolver().update(QNoteProvider.uriSettings, settingsCV, selection, null);
        	newServer.setPortKeyInByUser(newServer.getPort());
        }
        else
        {
            newServer.setPortKeyInByUser(settingCur.getString(settingCur.getColumnIndex("Settings_PORT_KeyInByUser")));
        }
        
        if(settingCur.getString(settingCur.getColumnIndex("Settings_WEBPORT_KeyInByUser")).equals(""))
        {
        	ContentValues settingsCV = new ContentValues();
        	settingsCV.put("Settings_WEBPORT_KeyInByUser", newServer.getWebDavPort());
        	String selection  = "Settings_ID" + " = " +newServer.getSettingID();
        	m_context.getContentResolver().update(QNoteProvider.uriSettings, settingsCV, selection, null);
        	newServer.setWebPortKeyInByUser(newServer.getWebDavPort());
        }
        else
        {
            newServer.setWebPortKeyInByUser(settingCur.getString(settingCur.getColumnIndex("Settings_WEBPORT_KeyInByUser")));
        }
        
        newServer.setModelName(settingCur.getString(settingCur.getColumnIndex("Settings_Nas_ModelName")));
        newServer.setDetectPortAuto(settingCur.getInt(settingCur.getColumnIndex("Settings_Detect_Port_Auto")));
        newServer.setInternalPort(settingCur.getString(settingCur.getColumnIndex("Settings_Internal_Port")));
        newServer.setExternalPort(settingCur.getString(settingCur.getColumnIndex("Settings_External_Port")));
        newServer.setHostUsedPortType(settingCur.getInt(settingCur.getColumnIndex("Settings_Used_Port_ByHost")));
        newServer.setLastConnectAddr(settingCur.getString(settingCur.getColumnIndex("Settings_LastConnectAddr")));
        newServer.setLastConnectPort(settingCur.getString(settingCur.getColumnIndex("Settings_LastConnectPort")));
        settingCur.close();
        
		return newServer;
	}
	
	public View getView()
	{
		return slideMenuLayout;
	}
	
	/**
	 * type is the page kind chosen in the menu (1 new page, 2 photo, 3 voice, 4 attachment) and
	 * reaches the editor as pageType. Without both default IDs the editor is not started and the
	 * same dialog as the template entry appears.
	 */
	private void doSlideAction(int type)
	{
		if(defaultNoteID >= 0 && defaultBookID >= 0)
		{
			Intent intent = new Intent(m_context, QNoteEditorActivity.class);
			Bundle bundle = new Bundle();
			intent.putExtra("pageEditorBundle", bundle);
			bundle.putInt("noteID", defaultNoteID);
			bundle.putInt("bookID", defaultBookID);
			bundle.putInt("pageType", type);
			// putExtras places noteID, bookID and pageType on the intent as top-level extras; the
			// same Bundle is also attached under the key pageEditorBundle.
			intent.putExtras(bundle);
			m_context.startActivity(intent);
		}
		else
		{
			AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
			dialog.setTitle(R.string.no_default_setting_title);
			dialog.setMessage(R.string.no_default_setting_message);
			dialog.setPositiveButton(R.string.no_default_setting_confirm, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
				}
			});
			dialog.show();
		}
	}
	
	public void setDefaultBook(String bookName)
	{
	}

	public void setDefaultNote(String noteName)
	{
	}
	
	/**
	 * Must be paired with unregisterSyncReceiver. Because broadcasts sent while unregistered were
	 * missed, it restores the sync widgets from SyncService2's static state, with upload taking
	 * priority over syncing and syncing over re-login; when none is active the widgets keep the
	 * idle state that unregister left.
	 */
	public void registerSyncReceiver(){
		synchronized (mutex) {
			receiver = new SyncBroadCastReceiver();
			((Activity)m_context).registerReceiver(receiver, syncStartFilter);              
			((Activity)m_context).registerReceiver(receiver, syncDoneFilter);           
			((Activity)m_context).registerReceiver(receiver, syncUpdateFilter);
			((Activity)m_context).registerReceiver(receiver, syncReloginStartFilter);              
			((Activity)m_context).registerReceiver(receiver, syncReloginDoneFilter);		
			// With notifyForDescendants set to true, changes to any URI under the tag URI also
			// trigger a recount.
			m_context.getContentResolver().registerContentObserver(QNoteProvider.uriTag, true, tagCountObserver);
			// Recount now, because tag changes made while the observer was unregistered were not
			// seen.
			updateTagCount();
			
			if(SyncService2.isUpload()){
				AnimationDrawable animation = (AnimationDrawable)uploadImg.getBackground();
				animation.start();
				uploadImg.setVisibility(View.VISIBLE);
				syncProgressBar.setVisibility(View.GONE);
				btnSync.setVisibility(View.GONE);
			} else if(SyncService2.isSyncing()) {
				uploadImg.setVisibility(View.GONE);
				syncProgressBar.setVisibility(View.VISIBLE);
				btnSync.setVisibility(View.GONE);
			} else if(SyncService2.isRelogin()){
				uploadImg.setVisibility(View.GONE);
				syncProgressBar.setVisibility(View.VISIBLE);
				btnSync.setVisibility(View.GONE);
			}
			
			// Only a non-blank service status replaces the current text, so the layout's default
			// text stays until a sync has reported something.
			if(!"".equals(SyncService2.getSyncStatus().trim()))
			{
				slideMenuSyncText.setText(SyncService2.getSyncStatus());
			}
			
			// Non-trial QSlidingFragmentActivity hosts are told the sync state may have changed;
			// the receiver does the same for every broadcast.
			if((Activity)m_context instanceof QSlidingFragmentActivity)
			{
				if(!loginInfo.getIsTrialVersion())
				{
					((QSlidingFragmentActivity)m_context).syncStatusChanged();
				}
			}
		}
	}
	
	/**
	 * unregisterReceiver throws IllegalArgumentException when the receiver is not registered, so
	 * this must follow a registerSyncReceiver call. Afterwards the widgets return to idle, with
	 * only the sync button visible.
	 */
	public void unregisterSyncReceiver(){
		synchronized (mutex) {
			((Activity)m_context).unregisterReceiver(receiver);
			m_context.getContentResolver().unregisterContentObserver(tagCountObserver);
			uploadImg.setVisibility(View.GONE);
			syncProgressBar.setVisibility(View.GONE);
			btnSync.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runs under the shared mutex. Start, done, relogin-start and relogin-done each set which of
	 * the sync button, progress bar and upload animation is visible; SYNC_UPDATE has no branch of
	 * its own and only updates the status text at the end.
	 */
	class SyncBroadCastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			synchronized (mutex) {
				String action = intent.getAction();
				if((Activity)m_context instanceof QSlidingFragmentActivity)
				{
					if(!loginInfo.getIsTrialVersion())
					{
						((QSlidingFragmentActivity)m_context).syncStatusChanged();
					}
				}
				if(action.equals(Parameter.SYNC_START_BROADCAST_STRING)){
					btnSync.setVisibility(View.GONE);
					if(SyncService2.isUpload()){
						AnimationDrawable animation = (AnimationDrawable)uploadImg.getBackground();
						// Starting a running AnimationDrawable again would restart it from its
						// first frame, so start is only called when it is stopped.
						if(animation.isRunning() == false){
							// prevent restart the animation
							animation.start();							
						}
						uploadImg.setVisibility(View.VISIBLE);
						syncProgressBar.setVisibility(View.GONE);
					} else {
						AnimationDrawable animation = (AnimationDrawable)uploadImg.getBackground();
						animation.stop();
						uploadImg.setVisibility(View.GONE);
						syncProgressBar.setVisibility(View.VISIBLE);
					}
				} else if(action.equals(Parameter.SYNC_DONE_BROADCAST_STRING)){
					uploadImg.setVisibility(View.GONE);
					syncProgressBar.setVisibility(View.GONE);
					btnSync.setVisibility(View.VISIBLE);
					// After a sync the stored data may have changed, so the default book and note,
					// the recent list and the book count are reloaded.
					handleDefaultSettings();
					updateBookCount();
				} else if(action.equals(Parameter.SYNC_RELOGIN_START_BROADCAST_STRING)){
					btnSync.setVisibility(View.GONE);
					uploadImg.setVisibility(View.GONE);
					syncProgressBar.setVisibility(View.VISIBLE);
				} else if(action.equals(Parameter.SYNC_RELOGIN_DONE_BROADCAST_STRING)){
					uploadImg.setVisibility(View.GONE);
					syncProgressBar.setVisibility(View.GONE);
					btnSync.setVisibility(View.VISIBLE);
				}
				// Any of the five actions may carry a status text; when it is present it replaces
				// the menu's sync text.
				String updateString = intent.getStringExtra(Parameter.SYNC_STATUS_STRING);
				if(updateString != null){
					slideMenuSyncText.setText(updateString);
				}
			}
			
		}
		
	}
	
	/**
	 * Resets the indicator to the first page and builds a fresh adapter from list, the pager width
	 * and the thumbnail size; the first child of radioGroup must be a RadioButton.
	 */
	public void recoverRecentView()
	{
		if (slideMenuRecentViewPager != null)
		{
			((RadioButton) radioGroup.getChildAt(0)).setChecked(true);
			adapter = new RecentPagerAdapter(m_context, list, mWidth, getThumbPixel());
			slideMenuRecentViewPager.setAdapter(adapter);
		}
	}

	public void cleanRecentView()
	{
		if (slideMenuRecentViewPager != null)
		{
			// Detaching the adapter releases the recent-page views while the host is paused;
			// recoverRecentView attaches a new one.
			slideMenuRecentViewPager.setAdapter(null);
		}
	}
	
	/**
	 * Trial accounts get the bind block, labelled with the bound NAS name and user when a bound
	 * row exists and with the plain bind prompt otherwise. Other accounts get the sync block with
	 * their NAS and user names.
	 */
	public void syncBlockProcess(){
		if(loginInfo != null){
			if(loginInfo.getIsTrialVersion()){
				slideMenuSyncLayout.setVisibility(View.GONE);
				slideMenuBondLayout.setVisibility(View.VISIBLE);
				
				slideMenuNasName.setText(R.string.trial_nas_name);
				slideMenuUserName.setText(R.string.trial_user_name);
				slideMenuUserName.setVisibility(View.GONE);
				
				Cursor settingCur = DBUtilityAP.queryTrialSettingsCursor(m_context);
				// When the trial settings cursor is empty, the bind label is left unchanged.
				if(settingCur.getCount() > 0){
					int bindNasID = DBUtilityAP.getFieldID(settingCur, "Settings_TargetBindNasID");
					if(bindNasID > 0){
						Cursor cur = DBUtilityAP.querySettingsCursor(m_context, bindNasID);
						if(cur.getCount() > 0){
							String nasName = DBUtilityAP.getFieldText(cur, "Settings_NAS_Name");
							String nasUser = DBUtilityAP.getFieldText(cur, "Settings_User_Name");
							// Example: with NAS name NasA and user userA the label reads the
							// sync_bind_nas string followed by " NasA / userA".
							String text = m_context.getResources().getString(R.string.sync_bind_nas) + " " + nasName + " / " + nasUser;
							slideMenuBindText.setText(text);
						}else{
							slideMenuBindText.setText(R.string.bind_nas);
						}
						cur.close();
					} else {
						slideMenuBindText.setText(R.string.bind_nas);
					}
				}
				
				settingCur.close();
			}else{
				slideMenuSyncLayout.setVisibility(View.VISIBLE);
				slideMenuBondLayout.setVisibility(View.GONE);
				
				slideMenuNasName.setText(loginInfo.getNasName());
				slideMenuUserName.setText(loginInfo.getUserName());
				slideMenuUserName.setVisibility(View.VISIBLE);
				
				// reset the sync status text when the language has changed
				String lang = SyncService2.getCurLan();
				// An empty service language means none is recorded yet and nothing is reset;
				// otherwise a mismatch with the language captured at construction resets both the
				// stored and the shown text to the press-to-sync prompt.
				if(!lang.equals("") && !lang.equals(curLan)){
					SyncService2.setSyncStatus(m_context.getResources().getString(R.string.press_to_sync));
					SyncService2.setCurLan();
					slideMenuSyncText.setText(m_context.getResources().getString(R.string.press_to_sync));
				}
			}
		}
	}

	/**
	 * Resolves the default book and note, then refreshes the recent pages, the indicator, the
	 * template entry and the sync block. Both IDs restart at -1 so a stale pair from an earlier
	 * call can't survive.
	 */
	public void handleDefaultSettings(){
		defaultNoteID = -1;
		defaultBookID = -1;
		setDefaultBook("");
		setDefaultNote("");
		Cursor defaultBookCur = DBUtilityAP.queryDefaultBook(m_context, loginInfo.getSettingID());
		Cursor defaultNoteCur;
		if(defaultBookCur.getCount() > 0)
		{
			defaultBookID = DBUtilityAP.getFieldID(defaultBookCur, "cb_id");
			String bookName = DBUtilityAP.getFieldText(defaultBookCur, "book_name");
			setDefaultBook(bookName);
			defaultNoteCur = DBUtilityAP.queryDefaultNote(m_context, defaultBookID);
			if(defaultNoteCur.getCount() > 0)
			{
				defaultNoteID = DBUtilityAP.getFieldID(defaultNoteCur, "cn_id");
				String noteName = DBUtilityAP.getFieldText(defaultNoteCur, "note_name");
				setDefaultNote(noteName);
			}
			defaultNoteCur.close();
		}
		defaultBookCur.close();
		// The fallback also runs when a default book exists but has no default note, and it then
		// replaces that book's ID.
		if(defaultBookID < 0 || defaultNoteID < 0)
		{
			// no default book/note: take the first non-system book that has a note
			Cursor bookCur = DBUtilityAP.queryAllBooksCursor(m_context, loginInfo.getSettingID());
			// Each non-system book overwrites defaultBookID and is checked for notes; the walk
			// stops at the first book that yields a note. Example: books [system, A with no notes,
			// B with note 7] give bookID B and noteID 7. If no book has a note, noteID stays -1
			// and the new-page and template actions show the dialog.
			bookCur.moveToFirst();
			while(!bookCur.isAfterLast())
			{
				if(bookCur.getInt(bookCur.getColumnIndex("book_type")) != ServerParameter.BOOK_TYPE_SYSTEM)
				{
					defaultBookID = bookCur.getInt(bookCur.getColumnIndex("cb_id"));
					String bookName = bookCur.getString(bookCur.getColumnIndex("book_name"));
					setDefaultBook(bookName);
					String[] projection = {"cn_id", "note_name"};
					defaultNoteCur =  DBUtilityAP.queryNotesCursorByBookID(m_context, defaultBookID, projection);
					if(defaultNoteCur.getCount() > 0)
					{
						defaultNoteID = DBUtilityAP.getFieldID(defaultNoteCur, "cn_id");
						String noteName = DBUtilityAP.getFieldText(defaultNoteCur, "note_name");
						setDefaultNote(noteName);
					}
					defaultNoteCur.close();
				}
				
				if(defaultBookID >= 0 && defaultNoteID >= 0)
				{
					break;
				}
				bookCur.moveToNext();
			}
			bookCur.close();
		}
		
		list = RecentUtility.getRecentPageList(m_context, loginInfo.getSettingID());
		// Exactly five indicator slots are handled, so radioGroup must have at least five
		// children; with three recent pages the first three are shown and the last two hidden.
		for (int i = 0; i < 5; i++)
		{
			if (i < list.size())
			{
				radioGroup.getChildAt(i).setVisibility(View.VISIBLE);
			}
			else
			{
				radioGroup.getChildAt(i).setVisibility(View.GONE);
			}
		}	
		
		// template is only offered for zh and en
		String language = java.util.Locale.getDefault().getLanguage();		
		// Any default language other than zh or en hides the template entry together with its
		// divider line.
		if(!(language.equalsIgnoreCase("zh") || (language.equalsIgnoreCase("en")))){
			slideMenuTemplate.setVisibility(View.GONE);
			slideLineB.setVisibility(View.GONE);
		}else{
			slideMenuTemplate.setVisibility(View.VISIBLE);
			slideLineB.setVisibility(View.VISIBLE);
		}		
		
		// Both run after list and the defaults are set, so the pager and the sync block show the
		// freshly loaded data.
		recoverRecentView();
		syncBlockProcess();
	}
	
	/**
	 * Mirror of resumeProcess: the pager is emptied and both the broadcast receiver and the tag
	 * observer are removed.
	 */
	public void pauseProcess(){
		cleanRecentView();
		unregisterSyncReceiver();
	}
	
	/**
	 * handleDefaultSettings runs last and itself calls recoverRecentView and syncBlockProcess
	 * again, this time with the recent list it has just loaded.
	 */
	public void resumeProcess(){
		recoverRecentView();
		syncBlockProcess();
		registerSyncReceiver();
		handleDefaultSettings();
	}
	

	/**
	 * OK starts UnBindAsyncTask, which reports back through handler; Cancel has no listener, so it
	 * only closes the dialog.
	 */
	private void unBindAlertDialog(final Handler handler){
		AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
		dialog.setTitle(R.string.unbind_title);
		dialog.setMessage(R.string.unbind_message);
		dialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				new UnBindAsyncTask(m_context, handler).execute();
			}
		});
		
		dialog.setNegativeButton(R.string.cancel, null);
		dialog.show();
	}
	
	public int getThumbPixel()
	{
		// 130 dp in pixels, truncated to an int; with density 2.0 this is 260.
		return (int) (130.0F * density);
	}

	/**
	 * The Handler is created on the thread that builds the observer, here the UI thread, so
	 * onChange runs there and may update the tag count view.
	 */
	private class TagCountObserver extends ContentObserver
	{
		public TagCountObserver()
		{
			super(new Handler());
		}
		@Override
		public void onChange(boolean selfChange)
		{
			updateTagCount();
		}
	}
	
	/**
	 * Same counting rule as the constructor: all book rows for trial accounts, one less otherwise.
	 */
	public void updateBookCount()
	{
		Cursor bookCur = DBUtilityAP.queryAllBooksCursor(m_context, loginInfo.getSettingID());
		if(loginInfo.getIsTrialVersion()){
			slideMenuBookCount.setText(String.valueOf(bookCur.getCount()));
		}else{
			slideMenuBookCount.setText(String.valueOf(bookCur.getCount() - 1));
		}
		
		bookCur.close();
	}
	
	/**
	 * Counts only tags that have at least one page, with one page query per tag; for example,
	 * three tags holding 2, 0 and 5 pages show 2.
	 */
	public void updateTagCount()
	{
		Cursor allTagCur = null;
		int tagCount = 0;
		Cursor tagCur;
		Log.d("TEST_SAVE", "[SlideMenuView] - inside updateTagCount before calling query all tags");
		allTagCur = DBUtilityAP.queryAllTags(m_context, loginInfo.getSettingID());
		allTagCur.moveToFirst();
		int ctid;
		Log.d("TEST_SAVE", "[SlideMenuView] - inside updateTagCount total tag: " + allTagCur.getCount());
		for(int i = 0; i < allTagCur.getCount(); i++)
		{
			ctid = allTagCur.getInt(allTagCur.getColumnIndex("ct_id"));
			tagCur = DBUtilityAP.queryPageCursorByTagID(m_context, ctid);
			if(tagCur.getCount() > 0)
			{
				tagCount++;
			}
			tagCur.close();
			allTagCur.moveToNext();
		}
		allTagCur.close();
		slideMenuTagCount.setText(String.valueOf(tagCount));
	}
	
	/**
	 * A SET_LANG sync action with -1 IDs is queued on the first call and whenever the stored
	 * locale is not the same object as Locale.getDefault(); the new locale is then remembered for
	 * every instance.
	 */
	public void setLanguage(){
		if(mLocale == null || mLocale != Locale.getDefault()){
			mLocale = Locale.getDefault();
			QNoteSyncMachine2.addSyncAction(m_context, "-1", "-1", SyncParameter.SYNC_ACTION_SET_LANG, -1, -1);	// update language
		}
		
	}
}
