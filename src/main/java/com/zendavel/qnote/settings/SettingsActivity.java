/*
 * Shows the app's settings screen with a sliding side menu, and mirrors the sync service's state
 * in its header. onCreate binds the views, loads the connectivity, quality and download-folder
 * values from preferences into their labels, builds the side menu and wires the listeners. Each
 * settings row is highlighted while pressed; on release, the choice is handed to SettingsUtility.
 * The public setters let that code push a new value back into the field and label.
 * syncStatusChanged hides every header indicator, then shows the one that matches SyncService2's
 * current state.
 */
package com.zendavel.qnote.settings;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.QSlidingFragmentActivity;
import com.zendavel.qnote.R;
import com.zendavel.qnote.slidemenu.SlideMenuView;
import com.zendavel.qnote.syncservice.Connectivity;
import com.zendavel.qnote.syncservice.SyncService2;
import com.zendavel.qnote.utility.ReloginUtility;

public class SettingsActivity extends QSlidingFragmentActivity {

	private SlideMenuView slideMenuView = null;
	private View slideMenuLayout = null;
	private Context m_context = null;

	private LinearLayout slide_btn = null;
	private ImageView uploadImg = null;
	private ImageButton networkAbnormalImg = null;
	private ProgressBar progress = null;
	private TextView settingsSyncText = null;
	private TextView settingsTitle = null;
	/**
	 * Screen size in pixels, filled in by init() from the default display's metrics.
	 */
	int mHeight;
	int mWidth;
	private RelativeLayout settingConnectingLayout = null;
	private RelativeLayout settingQualityLayout = null;
	private RelativeLayout settingDownloadFolderLayout = null;
	private TextView connectingText = null;
	private TextView qualityText = null;
	private TextView downloadFolderText = null;
	/**
	 * Hex colours parsed on each touch: the first marks a pressed row and the second restores it
	 * on release.
	 */
	private String selectedColor = "#88D4F0";
	private String whiteColor = "#FFFFFF";

	/**
	 * Connectivity code read from preferences under "connectivity" (default 0);
	 * setConnectivityText shows 0 as always_str and 1 as cellular_str.
	 */
	private int connectivity;
	/**
	 * Quality code read under "quality" (default 1); setQualityText maps 1 to 4 onto the original,
	 * high, middle and low labels.
	 */
	private int quality;

	private GlobalSettingsApplication loginInfo = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_layout);

		m_context = this;

		// The Application object is cast to GlobalSettingsApplication; if the Activity cast throws
		// ClassCastException, the Service cast is tried instead.
		try {
			loginInfo = (GlobalSettingsApplication) ((Activity) m_context).getApplication();
		} catch (ClassCastException e) {
			loginInfo = (GlobalSettingsApplication) ((Service) m_context).getApplication();
		}
		// setView must run before init, because init writes into the text views that setView looks
		// up; setListener runs last for the same reason.
		setView();
		this.init();

		slideMenuView = new SlideMenuView(m_context);
		slideMenuLayout = slideMenuView.getView();

		setBehindContentView(slideMenuLayout);

		// set slide menu attributes
		SlidingMenu sm = getSlidingMenu();
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setFadeDegree(0.35f);
		// With TOUCHMODE_NONE, swiping over the content does not open the menu, so it opens only
		// through slide_btn's toggle().
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);

		setListener();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (slideMenuView != null) {
			// Registered here and unregistered in onPause, so each visible period holds exactly
			// one registration.
			slideMenuView.registerSyncReceiver();
			slideMenuView.handleDefaultSettings();
			slideMenuView.setLanguage();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		if (slideMenuView != null) {
			slideMenuView.cleanRecentView();
			slideMenuView.unregisterSyncReceiver();
		}
	}

	@Override
	public void syncStatusChanged() {
		super.syncStatusChanged();
		// This AnimationDrawable is the R.anim.upload background set in setView; it is stopped so
		// that only the upload branch restarts it.
		AnimationDrawable animation = (AnimationDrawable) uploadImg.getBackground();
		animation.stop();
		// All four indicators are hidden first; then at most one branch re-shows its own, so stale
		// indicators from an earlier state never linger.
		uploadImg.setVisibility(View.GONE);
		networkAbnormalImg.setVisibility(View.GONE);
		progress.setVisibility(View.GONE);
		settingsSyncText.setVisibility(View.GONE);

		// Upload takes priority over syncing or relogin, which take priority over the idle state.
		if (SyncService2.isUpload()) {
			uploadImg.setVisibility(View.VISIBLE);
			if (!animation.isRunning()) {
				animation.start();
			}
			// Newlines are removed so a multi-line status fits the single header line.
			settingsSyncText.setText(SyncService2.getSyncStatus().replace("\n", ""));
			settingsSyncText.setVisibility(View.VISIBLE);
			settingsTitle.setVisibility(View.GONE);
		} else if (SyncService2.isSyncing() || SyncService2.isRelogin()) {
			progress.setVisibility(View.VISIBLE);
			settingsSyncText.setText(SyncService2.getSyncStatus().replace("\n", ""));
			settingsSyncText.setVisibility(View.VISIBLE);
			settingsTitle.setVisibility(View.GONE);
		} else {
			// When idle, the title appears only if the device is connected and the service reports
			// the network available; otherwise the abnormal icon appears, and tapping it calls
			// tryRelogin.
			if (Connectivity.isConnected(m_context) && SyncService2.isNetworkAvailable()) {
				settingsTitle.setVisibility(View.VISIBLE);
			} else {
				settingsTitle.setVisibility(View.GONE);
				networkAbnormalImg.setVisibility(View.VISIBLE);
			}
		}
	}

	private void setView() {
		this.slide_btn = (LinearLayout) findViewById(R.id.settings_slide_btn);
		this.uploadImg = (ImageView) findViewById(R.id.settings_upload);
		this.uploadImg.setBackgroundResource(R.anim.upload);
		this.networkAbnormalImg = (ImageButton) findViewById(R.id.settings_network_abnormal);
		this.progress = (ProgressBar) findViewById(R.id.settings_progress);
		this.settingsSyncText = (TextView) findViewById(R.id.settings_sync_text);
		this.settingsTitle = (TextView) findViewById(R.id.settings_list_title);
		this.settingConnectingLayout = (RelativeLayout) findViewById(R.id.connecting_setting_layout);
		this.settingQualityLayout = (RelativeLayout) findViewById(R.id.quality_setting_layout);
		this.settingDownloadFolderLayout = (RelativeLayout) findViewById(R.id.download_folder_setting_layout);
		this.connectingText = (TextView) findViewById(R.id.connecting_setting_text);
		this.qualityText = (TextView) findViewById(R.id.quality_setting_text);
		this.downloadFolderText = (TextView) findViewById(R.id.download_folder_setting_text);
	}

	private void init() {
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		mHeight = dm.heightPixels;
		mWidth = dm.widthPixels;

		// read settings from sharedPreferences
		connectivity = PreferencesUtility.readFromPreferences(m_context, "connectivity", 0);
		setConnectivityText();
		quality = PreferencesUtility.readFromPreferences(m_context, "quality", 1);
		setQualityText();
		String rootPath = "";
		// The root path stays "" when the storage state is null or equals the literal "removed";
		// it is used only as the default when "download_folder" has no stored value.
		if (Environment.getExternalStorageState() != null && !Environment.getExternalStorageState().equals("removed")) {
			rootPath = Environment.getExternalStorageDirectory().toString() + "/Qnotes/localfolder";
		}
		String location = PreferencesUtility.readFromPreferences(m_context, "download_folder", rootPath);
		downloadFolderText.setText(location);
	}

	private void setListener() {
		this.slide_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SettingsActivity.this.toggle();
			}
		});

		this.networkAbnormalImg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				ReloginUtility.tryRelogin(m_context);
			}
		});

		// Select connectivity; highlight the row while pressed
		this.settingConnectingLayout.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					settingConnectingLayout.setBackgroundColor(Color.parseColor(selectedColor));
					break;
				}
				case MotionEvent.ACTION_UP: {
					settingConnectingLayout.setBackgroundColor(Color.parseColor(whiteColor));
					// The current code is passed along; the label changes only if setConnectivity
					// is later called with a new value.
					SettingsUtility.setConnectivity(m_context, connectivity);
					break;
				}
				}
				return true;
			}
		});

		// Select quality
		this.settingQualityLayout.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					settingQualityLayout.setBackgroundColor(Color.parseColor(selectedColor));
					break;
				}
				case MotionEvent.ACTION_UP: {
					settingQualityLayout.setBackgroundColor(Color.parseColor(whiteColor));
					// As with connectivity, the label updates only through a later call to
					// setQuality.
					SettingsUtility.setQuality(m_context, quality);
					break;
				}
				}
				return true;
			}
		});

		// Select download folder
		this.settingDownloadFolderLayout.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					settingDownloadFolderLayout.setBackgroundColor(Color.parseColor(selectedColor));
					break;
				}
				case MotionEvent.ACTION_UP: {
					settingDownloadFolderLayout.setBackgroundColor(Color.parseColor(whiteColor));
					// No current value is passed here; a chosen folder reaches the label through
					// setDownloadFolder.
					SettingsUtility.setDownloadFolder(m_context);
					break;
				}
				}

				return true;
			}
		});
	}

	/**
	 * Updates only the in-memory value and its label; nothing in this method writes the value to
	 * preferences.
	 */
	public void setQuality(int qualityNum) {
		this.quality = qualityNum;
		setQualityText();
	}

	private void setQualityText() {

		// A code outside 1 to 4 matches no case and leaves the label's previous text in place. For
		// example, the default of 1 shows img_original.
		switch (this.quality) {

		case 1:

			this.qualityText.setText(m_context.getResources().getText(R.string.img_original));
			break;

		case 2:

			this.qualityText.setText(m_context.getResources().getText(R.string.img_high));
			break;

		case 3:

			this.qualityText.setText(m_context.getResources().getText(R.string.img_middle));
			break;

		case 4:

			this.qualityText.setText(m_context.getResources().getText(R.string.img_low));
			break;

		}
	}

	public void setConnectivity(int connectivityNum) {
		this.connectivity = connectivityNum;
		setConnectivityText();
	}

	private void setConnectivityText() {
		// Any code other than 0 or 1 leaves connectingText unchanged.
		switch (this.connectivity) {

		case 0:

			this.connectingText.setText(m_context.getResources().getText(R.string.always_str));
			break;

		case 1:

			this.connectingText.setText(m_context.getResources().getText(R.string.cellular_str));
			break;

		}
	}

	/**
	 * Only the label is updated; no field keeps the folder path.
	 */
	public void setDownloadFolder(String folder) {
		this.downloadFolderText.setText(folder);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// requestCode is not checked, so any OK result shows its returned URI in a long toast.
		if (resultCode == Activity.RESULT_OK) {
			Uri uri = data.getData();
			Toast.makeText(m_context, uri.toString(), Toast.LENGTH_LONG).show();
		}
	}

}
