/*
 * Browses the Qnotes/localfolder directory on external storage and opens what it finds: images in
 * an ImageFragment overlay, audio through AudioUtility, and folders by descending into them.
 * showFiles records the current directory, updates the path label and back button, then starts
 * GetFilesAsyncTask, which lists the directory off the UI thread, stores the result in
 * fileArrayList and signals showListHandler to rebuild the adapter. onResume restarts browsing at
 * the root each time the screen comes back, and syncStatusChanged keeps the header showing upload,
 * sync, relogin or network state. The activity also hosts the sliding side menu.
 */
package com.zendavel.qnote.bookview;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.zendavel.qnote.QSlidingFragmentActivity;
import com.zendavel.qnote.R;
import com.zendavel.qnote.media.AudioUtility;
import com.zendavel.qnote.slidemenu.SlideMenuView;
import com.zendavel.qnote.sync.QNoteSyncMachine2;
import com.zendavel.qnote.syncservice.Connectivity;
import com.zendavel.qnote.syncservice.SyncService2;
import com.zendavel.qnote.utility.FileInfoData;
import com.zendavel.qnote.utility.ImageFragment;
import com.zendavel.qnote.utility.Parameter;
import com.zendavel.qnote.utility.ReloginUtility;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;

public class FileActivity extends QSlidingFragmentActivity
{

	/**
	 * Holds the same object as this, so anonymous listeners and the inner task can use it as a
	 * Context.
	 */
	private Context m_context = null;

	private SlideMenuView slideMenuView = null;
	private View slideMenuLayout = null;
	private LinearLayout slide_btn = null;
	
	private ImageView uploadImg = null;
	private ImageButton networkAbnormalImg = null;
	private ProgressBar progress = null;
	private TextView fileSyncText = null;
	private TextView fileTitle = null;

	/**
	 * Screen size in pixels, read once in init and handed to each ImageFragment.
	 */
	int mWidth;
	int mHeight;

	private TextView alertTextView = null;
	private ProgressBar progressBar = null;
	private ListView fileListView = null;
	private TextView pathTextView = null;
	private ImageButton backBtn = null;

	private ArrayList<FileInfoData> fileArrayList = null;
	private FileAdapter fileAdapter = null;

	/**
	 * Absolute path of the browsing root; it is set in onResume and compared against the current
	 * directory to decide whether back is enabled.
	 */
	private String rootPath = "";
	private final String dlFolder = "/Qnotes/localfolder";
	/**
	 * The directory currently listed; showFiles sets it and the back button moves to its parent.
	 */
	private File nowDirectory = null;
	
	/**
	 * The last image overlay added; onBackPressed removes it while it is attached instead of
	 * leaving the screen.
	 */
	private ImageFragment imageFragment = null;

	// shows the loaded file list, or the "no files" text when it is empty
	private Handler showListHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			// Runs after GetFilesAsyncTask has stored its listing, and builds a fresh FileAdapter
			// on every message instead of updating the old one.
			if (fileArrayList.size()>0){
				alertTextView.setVisibility(View.GONE);
				fileListView.setVisibility(View.VISIBLE);
				fileAdapter = new FileAdapter(m_context, fileArrayList);
				fileListView.setAdapter(fileAdapter);
			}else{
				alertTextView.setVisibility(View.VISIBLE);
				fileListView.setVisibility(View.GONE);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		m_context = this;

		fileArrayList = new ArrayList<FileInfoData>();

		// The layout must be set before setView, because findViewById only finds views in the
		// inflated content.
		setContentView(R.layout.file_layout);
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
		// With no touch mode above the content, the menu cannot be swiped open and opens only
		// through toggle from slide_btn.
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);

		// Listeners are attached last because setView must have found the views first.
		setListener();
	}

	private void init(){
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mHeight = dm.heightPixels;
		mWidth = dm.widthPixels;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		if (slideMenuView != null)
		{
			slideMenuView.registerSyncReceiver();
			slideMenuView.handleDefaultSettings();
			slideMenuView.setLanguage();
		}
		
		// Storage counts as unavailable only when the state is null or exactly "removed"; any
		// other state falls through and tries to list the folder.
		if (Environment.getExternalStorageState() == null || Environment.getExternalStorageState().equals("removed")){
			alertTextView.setText(m_context.getResources().getString(R.string.no_default_path));
			alertTextView.setVisibility(View.VISIBLE);
			fileListView.setVisibility(View.GONE);
			backBtn.setEnabled(false);
		}else{
			// Browsing restarts at the root on every resume, so a folder opened earlier is not
			// kept.
			rootPath = Environment.getExternalStorageDirectory().toString() + dlFolder;
			nowDirectory = new File(rootPath);
			// A missing folder is created so the first listing reads an empty directory rather
			// than one that does not exist.
			if (!nowDirectory.exists()){
				nowDirectory.mkdirs();
			}
			
			// The empty-folder text is set now, replacing any no_default_path message, so the
			// handler shows the right text when the listing is empty.
			alertTextView.setText(m_context.getResources().getString(R.string.no_files));
			alertTextView.setVisibility(View.GONE);
			fileListView.setVisibility(View.VISIBLE);
			showFiles(nowDirectory);
		}
		
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (slideMenuView != null)
		{
			// Unregistering here pairs with the register in onResume, so the receiver is active
			// only while the screen is in front.
			slideMenuView.cleanRecentView();
			slideMenuView.unregisterSyncReceiver();
		}
	}
	
	@Override
	public void onBackPressed(){
		FragmentManager fragmentManager = ((SlidingFragmentActivity)m_context).getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// Back first closes an attached image overlay, and leaves the activity only when no
		// overlay is shown.
		if (imageFragment != null && imageFragment.isAdded()){	
			fragmentTransaction.remove(imageFragment);
			fragmentTransaction.commit();
		}else{
			super.onBackPressed();
		}
	}
	

	@Override
	public void syncStatusChanged()
	{
		super.syncStatusChanged();
		// Every indicator is reset first and then only the current state is shown, so nothing from
		// an earlier state stays visible.
		AnimationDrawable animation = (AnimationDrawable)uploadImg.getBackground();
		animation.stop();
		uploadImg.setVisibility(View.GONE);
		networkAbnormalImg.setVisibility(View.GONE);
		progress.setVisibility(View.GONE);
		fileSyncText.setVisibility(View.GONE);
		
		if (SyncService2.isUpload())
		{	
			uploadImg.setVisibility(View.VISIBLE);
			// The animation was stopped just above, so this restarts it.
			if (!animation.isRunning()){
				animation.start();
			}
			// Newlines are removed so a multi-line status fits the one-line header.
			fileSyncText.setText(SyncService2.getSyncStatus().replace("\n", ""));
			fileSyncText.setVisibility(View.VISIBLE);
			fileTitle.setVisibility(View.GONE);
		}
		else if (SyncService2.isSyncing() || SyncService2.isRelogin())
		{
			progress.setVisibility(View.VISIBLE);
			fileSyncText.setText(SyncService2.getSyncStatus().replace("\n", ""));
			fileSyncText.setVisibility(View.VISIBLE);
			fileTitle.setVisibility(View.GONE);
		}
		else
		{
			// The offline icon appears when either the device has no connection or the sync
			// service reports the network unavailable.
			if (!Connectivity.isConnected(m_context) || !SyncService2.isNetworkAvailable())
			{	
				fileTitle.setVisibility(View.GONE);
				networkAbnormalImg.setVisibility(View.VISIBLE);
			}else{
				fileTitle.setVisibility(View.VISIBLE);
			}
		}
	}

	private void setView()
	{
		slide_btn = (LinearLayout) findViewById(R.id.file_slide_btn);

		alertTextView = (TextView) findViewById(R.id.alert_textview);
		alertTextView.setVisibility(View.GONE);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);
		fileListView = (ListView) findViewById(R.id.files_listView);
		pathTextView = (TextView) findViewById(R.id.path_textView);
		backBtn = (ImageButton) findViewById(R.id.back_imageView);
		
		uploadImg = (ImageView)findViewById(R.id.file_upload);
		// The upload icon's background is an animation resource; syncStatusChanged casts it to
		// AnimationDrawable.
		uploadImg.setBackgroundResource(R.anim.upload);
		networkAbnormalImg = (ImageButton)findViewById(R.id.file_network_abnormal);
		progress = (ProgressBar)findViewById(R.id.file_progress);
		fileSyncText = (TextView)findViewById(R.id.file_sync_text);
		fileTitle = (TextView)findViewById(R.id.file_list_title);
		
	}

	private void setListener()
	{
		slide_btn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				toggle();
			}
		});
		
		networkAbnormalImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ReloginUtility.tryRelogin(m_context);
			}
		});

		backBtn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Back is disabled at the root, so the button climbs only as far as rootPath, and
				// a parent is shown only if it exists.
				File parent = nowDirectory.getParentFile();
				
				if (parent != null && parent.exists()){
					showFiles(parent);
				}
			}
		});
		
		fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The type comes from GetFilesAsyncTask: folders get ATTACH_TYPE_FOLDER and other
				// files get a type taken from their extension.
				FileInfoData fileInfo = (FileInfoData) fileAdapter.getItem(position);
				int type = fileInfo.getType(); 
				switch (type) {
				case Parameter.ATTACH_TYPE_IMG:
					FragmentManager fragmentManager = ((FragmentActivity)m_context).getSupportFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					// The reference is kept so onBackPressed can remove this overlay.
					imageFragment = new ImageFragment(m_context, fileInfo.getPath(), mWidth, mHeight);
					fragmentTransaction.add(R.id.file_activity, imageFragment);
					fragmentTransaction.commit();
					break;
				case Parameter.ATTACH_TYPE_AUDIO:
					AudioUtility.playAudio(m_context, fileInfo.getPath());
					break;
				case Parameter.ATTACH_TYPE_FOLDER:
					File file = new File(fileInfo.getPath());
					showFiles(file);
					break;
				// A type with no viewer gets an informational dialog and nothing else happens.
				default:
					AlertDialog.Builder infoDialog = new AlertDialog.Builder(m_context);
					infoDialog.setTitle(m_context.getResources().getString(R.string.file_not_support_title));
					infoDialog.setMessage(m_context.getResources().getString(R.string.file_not_support_msg));
					infoDialog.setPositiveButton(m_context.getResources().getString(R.string.str_ok), null);
					infoDialog.show();
					break;
				}
			}
		});
	}

	private void showFiles(File directory)
	{
		// Clearing the adapter first empties the list while the new listing loads.
		fileListView.setAdapter(null);

		nowDirectory = directory;
		showFilePath(nowDirectory.getAbsolutePath());
		// The root is matched by its exact absolute-path string, so back is disabled only there.
		if (directory.getAbsolutePath().equals(rootPath))
		{
			backBtn.setEnabled(false);
		}
		else
		{
			backBtn.setEnabled(true);
		}
		
		new GetFilesAsyncTask(directory, progressBar, showListHandler).execute();

	}

	/**
	 * Drops the first two "/"-separated parts and shows the rest. For
	 * "/storage/emulated/0/Qnotes/localfolder" the split gives "", "storage", "emulated" and so
	 * on, so the label reads "emulated/0/Qnotes/localfolder". A path with two parts or fewer, such
	 * as "/storage", shows an empty label.
	 */
	private void showFilePath(String pathString){
		String[] subpath = pathString.split("/");
		if (subpath.length <= 2){
			pathTextView.setText("");
		}else{
			String pString = "";
			for (int i = 2; i < subpath.length; i++){
				if (i == 2){
					pString = subpath[i];
				}else{
					pString += "/" + subpath[i];
				}
			}
			pathTextView.setText(pString);
		}
	}
	
	/**
	 * As an inner class, its onPostExecute writes the activity's fileArrayList directly before
	 * messaging the handler.
	 */
	public class GetFilesAsyncTask extends AsyncTask<String, String, String>
	{
		private File directory;
		private ProgressBar mProgressBar = null;
		private Handler mHandler = null;
		private ArrayList<FileInfoData> loadedList = null;
		
		public GetFilesAsyncTask(File directory, ProgressBar mProgressBar, Handler mHandler)
		{
			this.directory = directory;
			this.mProgressBar = mProgressBar;
			this.mHandler = mHandler;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			mProgressBar.setVisibility(View.GONE);
			// If the directory did not exist, loadedList stays null and fileArrayList keeps the
			// previous listing.
			if (loadedList != null)
			{
				fileArrayList = loadedList;
			}
			Message msg = new Message();
			mHandler.sendMessage(msg);
		}

		@Override
		protected String doInBackground(String... params)
		{
			if (directory.exists())
			{
				// listFiles returns null when the path is not a readable directory; in that case
				// loadedList stays empty.
				File[] files = directory.listFiles();
				loadedList = new ArrayList<FileInfoData>();
				if (files != null)
				{
					for (int i = 0; i < files.length; i++)
					{
						FileInfoData infoData = new FileInfoData();
						infoData.setName(files[i].getName());
						infoData.setPath(files[i].getAbsolutePath());
						// Size is the length in bytes and time is the last-modified milliseconds,
						// both stored as strings.
						infoData.setSize(String.valueOf(files[i].length()));
						infoData.setTime(String.valueOf(files[i].lastModified()));
						if (files[i].isDirectory())
						{
							// folders get type 5
							infoData.setType(Parameter.ATTACH_TYPE_FOLDER);
						}
						else
						{
							// The extension is taken without its dot and mapped to a type by
							// QNoteSyncMachine2.getFileType.
							String ext = FilenameUtils.getExtension(files[i].getAbsolutePath());
							infoData.setType(QNoteSyncMachine2.getFileType(ext));
						}

						loadedList.add(infoData);
					}
				}

			}

			return null;
		}
	}
}
