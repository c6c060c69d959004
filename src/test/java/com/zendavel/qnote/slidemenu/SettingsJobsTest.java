/*
 * Checks the three settings on the settings screen: when the quality setting applies (connecting),
 * image quality, and the download folder. Each is changed through its dialog, then checked on
 * screen, through SettingsUtility or preferences, and on a newly opened settings screen reached
 * through the tag screen. tap sends a raw touch down and up, and choose ticks the radio row with a
 * given label and confirms. network makes the shadow connectivity manager report a connected
 * network of the given type. A second test removes external storage and expects the folder picker
 * to open empty.
 */
package com.zendavel.qnote.slidemenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zendavel.qnote.AppStartBase;
import com.zendavel.qnote.R;
import com.zendavel.qnote.bookview.BookActivity;
import com.zendavel.qnote.settings.PreferencesUtility;
import com.zendavel.qnote.settings.SettingsActivity;
import com.zendavel.qnote.settings.SettingsUtility;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The settings screen from the slide menu of the app's own start.
 */
public class SettingsJobsTest extends AppStartBase {

	/**
	 * Sends touch events to the row instead of calling performClick. Down and up share the same
	 * down time, the up comes 50 ms later, and both land at point (1,1) inside the row.
	 */
	private static void tap(View row) {
		long t = SystemClock.uptimeMillis();
		row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** Checks the radio row showing the label, then OK. */
	private void choose(String label) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ViewGroup group = (ViewGroup) dialog.findViewById(R.id.quality_select);
		// Every row is scanned, and a row whose label matches has its radio checked. If nothing
		// matches, the selection is left as it was before OK.
		for (int i = 0; i < group.getChildCount(); i++) {
			View item = group.getChildAt(i);
			if (label.equals(((TextView) item.findViewById(R.id.img_quality_text)).getText().toString()))
				((RadioButton) item.findViewById(R.id.img_quality_radio_btn)).setChecked(true);
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		step();
	}

	private String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// Only the active network is replaced. Its type, TYPE_MOBILE or TYPE_WIFI below, is what
		// decides the quality that SettingsUtility reports.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED));
	}

	@Test
	public void connectivityQualityAndDownloadFolderAreSavedShownAndRead() throws Exception {
		File sd = Environment.getExternalStorageDirectory();
		// Documents is created before login so the folder picker has an entry to pick later.
		new File(sd, "Documents").mkdirs();
		BookActivity books = loginFromStart();
		books.findViewById(R.id.settings).performClick();
		SettingsActivity settings = (SettingsActivity) follow(books);
		assertEquals(app.getString(R.string.always_str), text(settings, R.id.connecting_setting_text));
		assertEquals(app.getString(R.string.img_original), text(settings, R.id.quality_setting_text));
		// The default download folder is Qnotes/localfolder under external storage.
		assertEquals(sd + "/Qnotes/localfolder", text(settings, R.id.download_folder_setting_text));
		network(ConnectivityManager.TYPE_MOBILE);
		// With the defaults, the quality is origin even on a mobile network.
		assertEquals("origin", SettingsUtility.getImageSettingQuality(settings));

		tap(settings.findViewById(R.id.quality_setting_layout));
		choose(app.getString(R.string.img_low));
		assertEquals(app.getString(R.string.img_low), text(settings, R.id.quality_setting_text));
		assertEquals("small", SettingsUtility.getImageSettingQuality(settings));

		// Cellular only: the chosen quality on a mobile network, the original on wifi.
		tap(settings.findViewById(R.id.connecting_setting_layout));
		choose(app.getString(R.string.cellular_str));
		assertEquals(app.getString(R.string.cellular_str), text(settings, R.id.connecting_setting_text));
		// With cellular only on a mobile network, the chosen low quality applies, reported as
		// small.
		assertEquals("small", SettingsUtility.getImageSettingQuality(settings));
		network(ConnectivityManager.TYPE_WIFI);
		assertEquals("origin", SettingsUtility.getImageSettingQuality(settings));

		// The folder picker starts at the storage root; a folder is entered, then OK.
		tap(settings.findViewById(R.id.download_folder_setting_layout));
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		ListView folders = (ListView) picker.findViewById(R.id.set_folder_listview);
		ListAdapter adapter = folders.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Rows are built from the adapter, so entries that were never laid out can still be
			// found. The loop stops at the first Documents row.
			View row = adapter.getView(i, null, folders);
			if ("Documents".equals(((TextView) row.findViewById(R.id.folder_name)).getText().toString())) {
				folders.performItemClick(row, i, i);
				break;
			}
		}
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		step();
		assertEquals(sd + "/Documents", text(settings, R.id.download_folder_setting_text));
		// The chosen folder is saved in preferences under download_folder, not only shown on
		// screen.
		assertEquals(sd + "/Documents", PreferencesUtility.readFromPreferences(settings, "download_folder", ""));

		// A new settings screen shows what was saved.
		settings.findViewById(R.id.tag_block).performClick();
		Activity tags = follow(settings);
		tags.findViewById(R.id.settings).performClick();
		Activity again = follow(tags);
		assertEquals(app.getString(R.string.cellular_str), text(again, R.id.connecting_setting_text));
		assertEquals(app.getString(R.string.img_low), text(again, R.id.quality_setting_text));
		assertEquals(sd + "/Documents", text(again, R.id.download_folder_setting_text));
	}

	@Test
	public void downloadFolderPickerOpensEmptyWithoutStorage() throws Exception {
		BookActivity books = loginFromStart();
		books.findViewById(R.id.settings).performClick();
		SettingsActivity settings = (SettingsActivity) follow(books);
		// Storage is removed only after the settings screen is open, so the picker is what meets
		// the missing storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		tap(settings.findViewById(R.id.download_folder_setting_layout));
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(picker.isShowing());
		// Without storage the picker still shows, with no folder rows.
		assertEquals(0, ((ListView) picker.findViewById(R.id.set_folder_listview)).getAdapter().getCount());
	}
}
