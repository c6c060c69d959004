/*
 * Login screen that turns the typed form into a Server and hands it to a LoginNas whose
 * after-login step is this activity. processAfterLoginNas reads the stored server version off the
 * UI thread, queues a metadata dump and replaces the task with BookActivity. A separate path scans
 * the LAN for NAS devices. startScan starts a UDPBaseControl on its own thread, and a
 * self-reposting runnable copies new replies into two parallel lists once a second until stopScan
 * or onPause ends it.
 */
package com.zendavel.qnote;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.zendavel.login.common.CommonActivity;
import com.zendavel.login.common.LoginNas;
import com.zendavel.login.common.component.Session;
import com.zendavel.login.interfaces.AfterLoginNasInterface;
import com.zendavel.login.mediacenter.component.AutoScanAdapter;
import com.zendavel.login.servermanager.component.UDPBaseControl;
import com.zendavel.login.vo.Server;
import com.zendavel.login.vo.ServerDeviceItem;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.bookview.BookActivity;
import com.zendavel.qnote.sync.QNoteSyncMachine2;
import com.zendavel.qnote.sync.SyncParameter;
import com.zendavel.qnote.trial.LoginTrial;
import com.zendavel.qnote.utility.VersionUtility;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Login screen: NAS host, port, SSL, user name, password and remember-password. The login button
 * runs the typed server through the screen's LoginNas, which saves the Settings row and fills the
 * application object. After the login the server version is stored and BookActivity opens, as from
 * QNote, with the show_ver_alert extra when the server is older than 2.0.0. The scan button lists
 * the NAS found on the LAN; tapping one fills host and port. trail_layout starts the offline trial.
 */
public class LoginActivity extends CommonActivity implements AfterLoginNasInterface {
	private static String TAG = "LoginActivity";
	/**
	 * Delay of each poll, including the first one after startScan, in milliseconds.
	 */
	private static final int SCAN_POLL_MS = 1000;

	/**
	 * The login button reads this field at click time, so a LoginNas passed to setLoginNas
	 * replaces the one built in onCreate.
	 */
	private LoginNas mLoginNas = null;
	private EditText hostEdit = null;
	private EditText portEdit = null;
	private CheckBox sslCheck = null;
	private EditText userEdit = null;
	private EditText passwordEdit = null;
	private CheckBox rememberCheck = null;

	/**
	 * The running scan, or null when none runs; showFoundDevices reads nothing while it is null.
	 */
	private UDPBaseControl mUdpControl = null;
	/**
	 * Kept parallel with scanList: row i of scanList shows foundDevices.get(i), which is how
	 * scanClickHandler maps a tapped position back to a device.
	 */
	private ArrayList<ServerDeviceItem> foundDevices = new ArrayList<ServerDeviceItem>();
	private ArrayList<HashMap<String, Object>> scanList = new ArrayList<HashMap<String, Object>>();
	private AutoScanAdapter scanAdapter = null;
	/**
	 * Created while the activity is constructed on the main thread, so polls run where the adapter
	 * may be changed.
	 */
	private Handler scanHandler = new Handler();
	private Runnable scanRunnable = new Runnable() {
		@Override
		public void run() {
			showFoundDevices();
			// Reposting itself keeps polling alive until stopScan removes the callback.
			scanHandler.postDelayed(this, SCAN_POLL_MS);
		}
	};
	/**
	 * A tapped row of the scan list: arg1 is its position.
	 */
	private Handler scanClickHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Ignores a position past the list, for example a tap that arrives after startScan
			// cleared it.
			if (msg.arg1 < foundDevices.size()) {
				ServerDeviceItem device = foundDevices.get(msg.arg1);
				hostEdit.setText(device.getLocalAddress());
				portEdit.setText(String.valueOf(device.getAdminPortNumber()));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		hostEdit = (EditText) findViewById(R.id.login_host);
		portEdit = (EditText) findViewById(R.id.login_port);
		sslCheck = (CheckBox) findViewById(R.id.login_ssl);
		userEdit = (EditText) findViewById(R.id.login_username);
		passwordEdit = (EditText) findViewById(R.id.login_password);
		rememberCheck = (CheckBox) findViewById(R.id.login_remember_password);

		// The LoginNas gets this activity as its context and null for its other two arguments.
		mLoginNas = new LoginNas(this, null, null);
		mLoginNas.setAfterLoginNas(this);

		((Button) findViewById(R.id.login_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mLoginNas.login(getServer(), true);
			}
		});

		scanAdapter = new AutoScanAdapter(this, scanList, R.layout.qnap_login_listview_item_autoscan, null, null);
		scanAdapter.setClickItemNotifyHandler(scanClickHandler);
		((ListView) findViewById(R.id.login_scan_list)).setAdapter(scanAdapter);
		((Button) findViewById(R.id.login_scan_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startScan();
			}
		});

		findViewById(R.id.login_trial_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The trial server has no host or port; LoginTrial is given only a name, a user
				// name and the trial flag.
				Server trialServer = new Server();
				trialServer.setName(getString(R.string.trial_nas_name));
				trialServer.setUsername(getString(R.string.trial_user_name));
				trialServer.setIsTrialVersion(true);
				new LoginTrial(LoginActivity.this).doLoginTrial(trialServer);
			}
		});

		// Runs after every view has been found, since it writes into the form fields.
		showSavedLogin();
	}

	public void setLoginNas(LoginNas loginNas) {
		mLoginNas = loginNas;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops both the UDP control and polling; a scan does not resume on return, so the button
		// has to be pressed again.
		stopScan();
	}

	/**
	 * The server as typed. The remember flag is stored as "1" or "0".
	 */
	private Server getServer() {
		Server server = new Server();
		String host = hostEdit.getText().toString().trim();
		server.setName(host);
		server.setHost(host);
		server.setPort(portEdit.getText().toString().trim());
		server.setSSL(sslCheck.isChecked() ? "1" : "0");
		server.setUsername(userEdit.getText().toString().trim());
		server.setPassword(passwordEdit.getText().toString());
		server.setRememberPassword(rememberCheck.isChecked() ? "1" : "0");
		return server;
	}

	/**
	 * Fills the form from the most recently saved NAS login; the password only when it was to be
	 * remembered.
	 */
	private void showSavedLogin() {
		// When there is no saved row, moveToFirst is false and the form stays empty.
		Cursor cur = DBUtilityAP.queryAllSettingsCursor(this);
		if (cur.moveToFirst()) {
			hostEdit.setText(cur.getString(cur.getColumnIndex("Settings_IP")));
			portEdit.setText(cur.getString(cur.getColumnIndex("Settings_PORT")));
			sslCheck.setChecked("1".equals(cur.getString(cur.getColumnIndex("Settings_UseSSL"))));
			userEdit.setText(cur.getString(cur.getColumnIndex("Settings_User_Name")));
			boolean remember = "1".equals(cur.getString(cur.getColumnIndex("Settings_RememberPwd")));
			rememberCheck.setChecked(remember);
			if (remember)
				passwordEdit.setText(DBUtilityAP.pwdDecode(cur.getString(cur.getColumnIndex("Settings_PWD"))));
		}
		cur.close();
	}

	/**
	 * Broadcasts the finder request; replies are read into the list once a second while the screen
	 * is shown.
	 */
	private void startScan() {
		// Stopping first keeps at most one UDPBaseControl and one poll chain running; otherwise an
		// earlier runnable would be posted twice.
		stopScan();
		foundDevices.clear();
		scanList.clear();
		scanAdapter.notifyDataSetChanged();
		// The thread captures this local, so it starts the control created here even if a later
		// scan replaces mUdpControl.
		final UDPBaseControl udpControl = new UDPBaseControl();
		mUdpControl = udpControl;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					udpControl.start();
				} catch (SocketException e) {
					// A socket failure is only logged, so the list simply stays empty.
					Log.d(TAG, "scan failed: " + e.getMessage());
				}
			}
		}).start();
		scanHandler.postDelayed(scanRunnable, SCAN_POLL_MS);
	}

	private void stopScan() {
		scanHandler.removeCallbacks(scanRunnable);
		if (mUdpControl != null) {
			mUdpControl.stop();
			mUdpControl = null;
		}
	}

	private void showFoundDevices() {
		if (mUdpControl == null)
			return;
		ArrayList<ServerDeviceItem> devices = mUdpControl.getDeviceList();
		// Treats the device list as growing at its end and adds only the new tail. For example,
		// with 2 devices already shown and 5 returned, devices 2, 3 and 4 are added.
		for (int i = foundDevices.size(); i < devices.size(); i++) {
			ServerDeviceItem device = devices.get(i);
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("ItemTitle", device.getServerName());
			item.put("ItemHost", device.getLocalAddress());
			item.put("ItemModel", device.getModelName());
			foundDevices.add(device);
			scanList.add(item);
		}
		scanAdapter.notifyDataSetChanged();
	}

	/**
	 * After-login step of the screen's own LoginNas: stores the server version, then opens the
	 * notes screen with a full pull queued.
	 */
	@Override
	public void processAfterLoginNas(int position, Session selected_session) {
		// The database reads run in doInBackground, off the UI thread; the navigation runs in
		// onPostExecute, back on it.
		new AsyncTask<Object, Object, Boolean>() {
			@Override
			protected Boolean doInBackground(Object... params) {
				QNoteSyncMachine2.loginUser(LoginActivity.this);
				GlobalSettingsApplication loginInfo = (GlobalSettingsApplication) getApplication();
				Cursor settingCur = DBUtilityAP.querySettingsCursor(LoginActivity.this, loginInfo.getSettingID());
				// Settings_NoteStation_Ver is read only after QNoteSyncMachine2.loginUser has
				// returned, from the row LoginNas made current.
				String noteStationVer = DBUtilityAP.getFieldText(settingCur, "Settings_NoteStation_Ver");
				settingCur.close();
				// For example, "1.9.5" compared with "2.0.0" gives VERSION_OLDER and so true;
				// "2.0.0" itself gives false.
				return VersionUtility.versionCompare(noteStationVer, "2.0.0") == VersionUtility.VERSION_OLDER;
			}

			@Override
			protected void onPostExecute(Boolean showVerAlert) {
				// The dump action uses -1 for its client and server ids and is queued before
				// BookActivity starts.
				QNoteSyncMachine2.addSyncAction(LoginActivity.this, "-1", "-1", SyncParameter.SYNC_ACTION_DUMP_META, -1, -1);
				Intent intent = new Intent();
				// Together with NEW_TASK, this clears the existing task, so Back from BookActivity
				// does not return to this screen.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setClass(LoginActivity.this, BookActivity.class);
				// The extra's key is the string resource show_ver_alert, so the receiving side
				// must look it up with the same resource.
				intent.putExtra(getString(R.string.show_ver_alert), showVerAlert.booleanValue());
				startActivity(intent);
				finish();
			}
		}.execute();
	}
}
