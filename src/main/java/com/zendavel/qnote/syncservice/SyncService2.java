package com.zendavel.qnote.syncservice;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.DataBase.QNoteProvider;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.LoginNoteStationForCookieAsync;
import com.zendavel.qnote.R;
import com.zendavel.qnote.sync.QNoteSyncMachine2;
import com.zendavel.qnote.sync.SyncParameter;
import com.zendavel.qnote.ui.EncryptPageDialog;
import com.zendavel.qnote.utility.Parameter;

import java.util.Locale;

/**
 * Reader of the SyncMeta queue that the screens fill through QNoteSyncMachine2.addSyncAction. It
 * runs the unsynced rows one at a time, in insert order, through syncActionForService. A row is
 * deleted once the handler answers, and stays queued on a connection error (what 7). With no user
 * in the application object it logs in again with the saved Settings row first. All queue work runs
 * on the "SyncService2" thread.
 */
public class SyncService2 extends Service {
	private static String TAG = "SyncService2";
	/**
	 * What a kick does before it looks at the queue: nothing, log in when there is no user, or
	 * always log in.
	 */
	private static final int KICK_QUEUE = 0;
	private static final int KICK_LOGIN_IF_NO_USER = 1;
	private static final int KICK_LOGIN = 2;

	private static SyncService2 mInstance = null;
	private static volatile boolean syncing = false;
	private static volatile boolean upload = false;
	private static volatile boolean relogin = false;
	private static volatile boolean networkAvailable = true;
	private static volatile String syncStatus = "";
	private static volatile String curLan = "";
	private static Handler showEnterPasswordHandler = null;

	private HandlerThread workThread = null;
	private Handler workHandler = null;
	private ContentObserver syncMetaObserver = null;
	private GlobalSettingsApplication loginInfo = null;
	/**
	 * sync_id of the row whose action is running, or -1 when idle. Only the work thread touches it.
	 */
	private int curSyncId = -1;
	private int curAction = -1;
	private Object curMeta = null;

	/**
	 * Answers of QNoteSyncMachine2: what 1 = progress text, 7 = connection error, anything else ends
	 * the action (2 done, 3 read-only, 4 error, 5 conflict, 8 removed, 9 wrong page password).
	 */
	private Handler resultHandler = null;

	@Override
	public void onCreate() {
		super.onCreate();
		loginInfo = (GlobalSettingsApplication) getApplication();
		workThread = new HandlerThread(TAG);
		workThread.start();
		workHandler = new Handler(workThread.getLooper());
		resultHandler = new Handler(workThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				handleResult(msg);
			}
		};
		syncMetaObserver = new ContentObserver(workHandler) {
			@Override
			public void onChange(boolean selfChange) {
				processNext();
			}
		};
		getContentResolver().registerContentObserver(QNoteProvider.uriSyncMeta, true, syncMetaObserver);
		setCurLan();
		mInstance = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		kick(KICK_LOGIN_IF_NO_USER);
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mInstance == this)
			mInstance = null;
		getContentResolver().unregisterContentObserver(syncMetaObserver);
		workThread.quit();
		syncing = false;
		upload = false;
		relogin = false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void kick(final int mode) {
		workHandler.post(new Runnable() {
			@Override
			public void run() {
				if (loginInfo.getIsTrialVersion())
					return;
				if (mode == KICK_LOGIN || (mode == KICK_LOGIN_IF_NO_USER && loginInfo.getUser_2() == null)) {
					if (!doRelogin())
						return;
				}
				processNext();
			}
		});
	}

	/**
	 * Starts the first unsynced row unless one is running. Runs on the work thread.
	 */
	private void processNext() {
		if (curSyncId >= 0 || loginInfo.getIsTrialVersion())
			return;
		Cursor cur = DBUtilityAP.queryAllNonSyncData(this);
		if (cur == null)
			return;
		if (!cur.moveToFirst()) {
			cur.close();
			finishSync();
			return;
		}
		int syncId = cur.getInt(cur.getColumnIndex("sync_id"));
		int action = cur.getInt(cur.getColumnIndex("sync_action"));
		String cid = cur.getString(cur.getColumnIndex("sync_client_id"));
		String sid = cur.getString(cur.getColumnIndex("sync_server_id"));
		int ext1 = cur.getInt(cur.getColumnIndex("sync_ext1"));
		int ext2 = cur.getInt(cur.getColumnIndex("sync_ext2"));
		String ext3 = cur.getString(cur.getColumnIndex("sync_ext3"));
		cur.close();

		if (loginInfo.getUser_2() == null || !networkAvailable) {
			if (!doRelogin())
				return;
		}

		Object meta;
		switch (action) {
		case SyncParameter.SYNC_ACTION_ADD_BOOK:
		case SyncParameter.SYNC_ACTION_ADD_NOTE:
		case SyncParameter.SYNC_ACTION_ADD_TASK:
		case SyncParameter.SYNC_ACTION_ADD_CALENDAR:
		case SyncParameter.SYNC_ACTION_CHECK_TASK:
		case SyncParameter.SYNC_ACTION_EDIT_TASK:
		case SyncParameter.SYNC_ACTION_EDIT_CALENDAR:
		case SyncParameter.SYNC_ACTION_SORT_NOTE:
		case SyncParameter.SYNC_ACTION_SORT_PAGE:
			meta = cid;
			break;
		case SyncParameter.SYNC_ACTION_ADD_PAGE:
			meta = new SyncParameter.AddPageMeta(Integer.parseInt(cid), ext3);
			break;
		case SyncParameter.SYNC_ACTION_READ_PAGE:
			meta = new SyncParameter.ReadPageMeta(Integer.parseInt(sid), ext3);
			break;
		case SyncParameter.SYNC_ACTION_MOVE_NOTE:
			meta = new SyncParameter.MoveNoteMeta(Integer.parseInt(sid), ext1);
			break;
		case SyncParameter.SYNC_ACTION_MOVE_PAGE:
			meta = new SyncParameter.MovePageMeta(Integer.parseInt(sid), ext1);
			break;
		case SyncParameter.SYNC_ACTION_EDIT_TAG:
			meta = new SyncParameter.RenameTagMeta(ext1, ext3, -1);
			break;
		case SyncParameter.SYNC_ACTION_GET_CALENDAR_BY_MONTH:
			meta = new SyncParameter.CalendarSyncMeta(ext1, ext2);
			break;
		default:
			meta = sid;
			break;
		}

		curSyncId = syncId;
		curAction = action;
		curMeta = meta;
		upload = (action & 0x2000) == 0x2000;
		syncing = !upload;
		sendSyncBroadcast(Parameter.SYNC_START_BROADCAST_STRING, null);
		Log.d(TAG, "sync_id " + syncId + " action " + action);
		QNoteSyncMachine2.syncActionForService(this, action, meta, resultHandler, syncId);
	}

	private void handleResult(Message msg) {
		if (msg.what == Parameter.SYNC_STATUS_UPDATE) {
			if (msg.obj instanceof String) {
				setSyncStatus((String) msg.obj);
				sendSyncBroadcast(Parameter.SYNC_UPDATE_BROADCAST_STRING, syncStatus);
			}
			return;
		}
		if (!(msg.obj instanceof Integer) || ((Integer) msg.obj).intValue() != curSyncId)
			return;

		if (curAction == SyncParameter.SYNC_ACTION_READ_PAGE)
			forwardPageAnswer(msg.what, ((SyncParameter.ReadPageMeta) curMeta).spid);

		if (msg.what == Parameter.SYNC_STATUS_CONNECT_ERROR) {
			networkAvailable = false;
			curSyncId = -1;
			finishSync();
			return;
		}
		DBUtilityAP.deleteSyncMeta(this, curSyncId);
		networkAvailable = true;
		curSyncId = -1;
		processNext();
	}

	/**
	 * PageActivity reads arg1 as the server page id for what 7 and 9.
	 */
	private void forwardPageAnswer(int what, int spid) {
		if (what != Parameter.SYNC_STATUS_DONE && what != Parameter.SYNC_STATUS_CONNECT_ERROR && what != Parameter.SYNC_STATUS_PWD_ERROR)
			return;
		Handler pageHandler = showEnterPasswordHandler;
		if (pageHandler != null) {
			Message pageMsg = pageHandler.obtainMessage(what, spid, 0);
			pageHandler.sendMessage(pageMsg);
		} else if (what == Parameter.SYNC_STATUS_PWD_ERROR) {
			Cursor pageCur = DBUtilityAP.queryPageByPageSID(this, spid);
			int pageType = pageCur.getCount() > 0 ? DBUtilityAP.getFieldID(pageCur, "p_encrypt") : 0;
			pageCur.close();
			Intent intent = new Intent(this, EncryptPageDialog.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("pageID", spid);
			intent.putExtra("pageType", pageType);
			startActivity(intent);
		}
	}

	private void finishSync() {
		if (syncing || upload) {
			syncing = false;
			upload = false;
			setSyncStatus(getString(R.string.press_to_sync));
			sendSyncBroadcast(Parameter.SYNC_DONE_BROADCAST_STRING, syncStatus);
		}
	}

	/**
	 * Logs in with the saved Settings row. Runs on the work thread.
	 */
	private boolean doRelogin() {
		relogin = true;
		sendSyncBroadcast(Parameter.SYNC_RELOGIN_START_BROADCAST_STRING, null);
		boolean bSuccess = LoginNoteStationForCookieAsync.loginWithSavedSettings(this, loginInfo);
		networkAvailable = bSuccess;
		relogin = false;
		sendSyncBroadcast(Parameter.SYNC_RELOGIN_DONE_BROADCAST_STRING, null);
		return bSuccess;
	}

	private void sendSyncBroadcast(String action, String status) {
		Intent intent = new Intent(action);
		if (status != null)
			intent.putExtra(Parameter.SYNC_STATUS_STRING, status);
		sendBroadcast(intent);
	}

	public static boolean isServiceRunning() {
		return mInstance != null;
	}

	public static boolean isUpload() {
		return upload;
	}

	public static boolean isSyncing() {
		return syncing;
	}

	public static boolean isRelogin() {
		return relogin;
	}

	public static boolean isNetworkAvailable() {
		return networkAvailable;
	}

	public static String getSyncStatus() {
		return syncStatus;
	}

	public static void setSyncStatus(String status) {
		syncStatus = status == null ? "" : status;
	}

	/**
	 * Language the status text was written in; "" until the service has started.
	 */
	public static String getCurLan() {
		return curLan;
	}

	public static void setCurLan() {
		curLan = Locale.getDefault().getLanguage();
	}

	public static void notifyActivityIsForeground(boolean isForeground) {
		SyncService2 service = mInstance;
		if (isForeground && service != null)
			service.kick(KICK_QUEUE);
	}

	/**
	 * The screens call this when the application object has no user, so the service logs in.
	 */
	public static void notifyNetworkChange() {
		SyncService2 service = mInstance;
		if (service != null)
			service.kick(KICK_LOGIN_IF_NO_USER);
	}

	/**
	 * Logs in again, whatever the current user, then goes on with the queue.
	 */
	public static void tryRelogin() {
		SyncService2 service = mInstance;
		if (service != null)
			service.kick(KICK_LOGIN);
	}

	/**
	 * Before a logout: the queued reads are dropped, the writes stay, and the running row is no
	 * longer waited for.
	 */
	public static void recoverAllQueueTask() {
		final SyncService2 service = mInstance;
		if (service == null)
			return;
		DBUtilityAP.deleteSyncMetaNotNeeded(service);
		service.workHandler.post(new Runnable() {
			@Override
			public void run() {
				service.curSyncId = -1;
				service.finishSync();
			}
		});
	}

	public static void setShowEnterPasswordHandler(Handler handler) {
		showEnterPasswordHandler = handler;
	}
}
