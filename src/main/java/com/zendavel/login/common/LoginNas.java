/*
 * Each call to login starts one background LoginTask whose progress dialog and
 * ErrorHandlingContext belong to that attempt alone. The task first fills in the Server's setting
 * row, ID and ports (prepareServer), then asks SessionManager for a session, and, while still off
 * the UI thread, writes the database and application state (saveLogin). Back on the UI thread, one
 * test decides the outcome: a non-empty sid and no cancel. Success runs the registered after-login
 * step; failure shows an error unless cancelled. Either way the result handler gets a message.
 * Accepting an untrusted certificate calls login again on the same Server.
 */
package com.zendavel.login.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;

import com.zendavel.common.errorhandling.ErrorCode;
import com.zendavel.login.common.component.LoginStatusListener;
import com.zendavel.login.common.component.Session;
import com.zendavel.login.common.component.SessionManager;
import com.zendavel.login.controller.ListController;
import com.zendavel.login.controller.common.ErrorHandlingContext;
import com.zendavel.login.interfaces.AfterLoginNas;
import com.zendavel.login.interfaces.AfterLoginNasInterface;
import com.zendavel.login.interfaces.AppApplication;
import com.zendavel.login.interfaces.CvalueToDB;
import com.zendavel.login.interfaces.CvalueToDbForNasLoginHandle;
import com.zendavel.login.onlyappmaintain.AppApplicationMachine;
import com.zendavel.login.onlyappmaintain.WriteToDBMachine;
import com.zendavel.login.onlyappmaintain.WriteToDBMachineForEditServer;
import com.zendavel.login.onlyappmaintain.WriteToDBMachineForNasLoginHandle;
import com.zendavel.login.vo.Server;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.DataBase.QNoteProvider;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.R;
import com.zendavel.qnote.api.model.User;
import com.zendavel.qnote.utility.Parameter;

import org.apache.http.impl.cookie.BasicClientCookie;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

/**
 * Logs in to one NAS for a screen. The login runs off the UI thread behind a cancelable progress
 * dialog. On success the server's Settings row is written (inserted for a new NAS) and made the
 * current user's, the application object gets the server, user, sid and notes API address, and
 * the after-login step runs. On failure the error is shown by its code.
 */
public class LoginNas {
	private Context mContext;
	private Handler mResultHandler;
	private LoginStatusListener mStatusListener;
	/**
	 * Read only in onPostExecute, so an after-login step set after login() but before the task
	 * ends still runs; null means no after-login step.
	 */
	private AfterLoginNas mAfterLoginNas = null;

	/**
	 * resultHandler, when not null, gets an empty message after each login: what = 0 on success,
	 * else the error code. statusListener, when not null, is told the addresses tried.
	 */
	public LoginNas(Context context, Handler resultHandler, LoginStatusListener statusListener) {
		mContext = context;
		mResultHandler = resultHandler;
		mStatusListener = statusListener;
	}

	/**
	 * Each call builds a fresh AfterLoginNas holding just this interface, replacing any earlier
	 * one.
	 */
	public void setAfterLoginNas(AfterLoginNasInterface afterLoginNas) {
		mAfterLoginNas = new AfterLoginNas();
		mAfterLoginNas.register(afterLoginNas);
	}

	/**
	 * newSession true always logs in again; false reuses a session of this server made in the last
	 * three minutes.
	 */
	public void login(Server server, boolean newSession) {
		// A new task per call, since an AsyncTask can execute only once.
		new LoginTask(server, newSession).execute();
	}

	private class LoginTask extends AsyncTask<Void, Void, Session> {
		private final Server mServer;
		private final boolean mNewSession;
		/**
		 * Shared between the UI thread, which may cancel it, and the background login, which
		 * writes the error code and polls the cancel flag.
		 */
		private final ErrorHandlingContext mErrorContext;
		private ProgressDialog mDialog = null;

		LoginTask(Server server, boolean newSession) {
			mServer = server;
			mNewSession = newSession;
			mErrorContext = new ErrorHandlingContext(mStatusListener);
		}

		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(mContext);
			mDialog.setMessage(mContext.getResources().getString(R.string.waiting));
			// Only the back key cancels; the background work still runs to its end, but the cancel
			// flag turns its result into a failure.
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					mErrorContext.cancel();
				}
			});
			mDialog.show();
		}

		@Override
		protected Session doInBackground(Void... params) {
			prepareServer(mServer);
			SessionManager sessionManager = SessionManager.getSingletonObject();
			Session session = mNewSession ? sessionManager.acquireSession(mServer, mErrorContext, true)
					: sessionManager.acquireSession(mServer, mErrorContext);
			// Skipped on an empty sid or a cancel, so a failed or cancelled attempt writes no
			// Settings row and no current-user mark.
			if (session.getSid().length() > 0 && !mErrorContext.isCancelled())
				saveLogin(mServer, session);
			return session;
		}

		@Override
		protected void onPostExecute(Session session) {
			if (mDialog != null && mDialog.isShowing())
				mDialog.dismiss();
			// Repeats the background test, so a cancel arriving after saveLogin also counts as a
			// failure here.
			boolean success = session.getSid().length() > 0 && !mErrorContext.isCancelled();
			int code = mErrorContext.getErrorCode();
			if (success) {
				if (mAfterLoginNas != null)
					mAfterLoginNas.process(0, session);
			} else {
				// A failure that left code 0 becomes 2, so the handler never gets 0 for a failure;
				// e.g. sid "" with code 0 gives what = 2 and the unreachable message.
				if (code == ErrorCode.LOGIN_SUCCESS)
					code = ErrorCode.LOGIN_NO_NETWORK;
				// A cancelled attempt shows nothing but still reports its code to the handler
				// below.
				if (!mErrorContext.isCancelled())
					showError(mServer, code);
			}
			if (mResultHandler != null)
				mResultHandler.sendEmptyMessage(success ? 0 : code);
		}
	}

	/**
	 * A server without a Settings row takes the row already saved for the same host and user, and
	 * a new server ID when it still has none. Empty internal, external and typed ports default to
	 * the login port.
	 */
	private void prepareServer(Server server) {
		// Rows match on host and user name; rows with Settings_TrialVersion 1 are excluded, and
		// NULL passes. With several matches the first row wins.
		if (server.getSettingID() <= 0) {
			Cursor cur = mContext.getContentResolver().query(QNoteProvider.uriSettings, null,
					"Settings_IP = ? AND Settings_User_Name = ? AND (Settings_TrialVersion IS NULL OR Settings_TrialVersion <> 1)",
					new String[] { server.getHost(), server.getUsername() }, null);
			if (cur != null) {
				if (cur.moveToFirst()) {
					server.setSettingID(cur.getInt(cur.getColumnIndex("Settings_ID")));
					// A server ID the caller already set is kept over the stored one.
					if (server.getID().length() == 0)
						server.setID(cur.getString(cur.getColumnIndex("Settings_Server_ID")));
				}
				cur.close();
			}
		}
		// Must be set before saveLogin, which sends it as ServerId.
		if (server.getID().length() == 0)
			server.setID(UUID.randomUUID().toString());
		// E.g. port "8080" with empty internal, external and typed ports gives "8080" for all
		// three.
		if (server.getInternalPort().length() == 0)
			server.setInternalPort(server.getPort());
		if (server.getExternalPort().length() == 0)
			server.setExternalPort(server.getPort());
		if (server.getPortKeyInByUser().length() == 0)
			server.setPortKeyInByUser(server.getPort());
	}

	/**
	 * Runs on the login thread: the Settings row, the current-user mark, then the application
	 * object.
	 */
	private void saveLogin(Server server, Session session) {
		// editServerArgs reads element 4 as the model name.
		String[] domainList = ListController.getDomainList(session);
		AppApplication appApplication = new AppApplication();
		appApplication.register(new AppApplicationMachine(mContext));
		GlobalSettingsApplication settings = appApplication.getApplication();

		WriteToDBMachineForEditServer editServer = new WriteToDBMachineForEditServer(mContext, settings);
		// The returned id replaces the server's, so a server inserted here carries its new row id
		// into the later writes and into its next login.
		int settingId = editServer.insertUpdate(server.getSettingID(), editServerArgs(server, session, domainList));
		server.setSettingID(settingId);

		CvalueToDB cvalueToDB = new CvalueToDB();
		cvalueToDB.register(new WriteToDBMachine(mContext));
		cvalueToDB.writeDataToDB(session, server, domainList);

		CvalueToDbForNasLoginHandle nasLoginHandle = new CvalueToDbForNasLoginHandle();
		nasLoginHandle.register(new WriteToDBMachineForNasLoginHandle(mContext));
		nasLoginHandle.writeDataToDB(server, server.getUsername(), server.getPassword());

		// The current-user flag is set only after clearCurrentSettings runs; TrialVersion 0 keeps
		// the row findable by prepareServer's lookup, which excludes value 1.
		DBUtilityAP.clearCurrentSettings(mContext);
		ContentValues cv = new ContentValues();
		cv.put("Settings_Current_User", 1);
		cv.put("Settings_TrialVersion", 0);
		DBUtilityAP.updateSettings(mContext, settingId, cv);
		// Observers of the widget URI are told the current server may have changed.
		mContext.getContentResolver().notifyChange(QNoteProvider.uriSettingsForWidget, null);

		// The application object is filled only after every database write above.
		appApplication.setSettings(server);
		settings.setNasUrl(session.getServerHost());
		settings.setWebServerPort(session.getWebDavPort());
		settings.setNasSid(session.getSid());
		settings.setUser(loginUser(session));
	}

	private HashMap<String, String> editServerArgs(Server server, Session session, String[] domainList) {
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("oriServerName", server.getName());
		args.put("oriServerHost", server.getHost());
		args.put("oriUsername", server.getUsername());
		// A server with an empty name is saved under its host.
		args.put("serverName", server.getName().length() > 0 ? server.getName() : server.getHost());
		args.put("serverHost", server.getHost());
		args.put("userName", server.getUsername());
		args.put("port", server.getPort());
		args.put("userPassword", server.getPassword());
		args.put("useSSL", server.getSSL());
		args.put("rememberPassword", server.getDoRememberPassword());
		// Local time of this login, stored with the row.
		args.put("formattedDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		args.put("ServerId", server.getID());
		// A default port of 0 or below is stored as "".
		args.put("defaultPort", Parameter.defaultPort > 0 ? String.valueOf(Parameter.defaultPort) : "");
		args.put("defaultPortSSL", Parameter.defaultPortSSL > 0 ? String.valueOf(Parameter.defaultPortSSL) : "");
		args.put("webPort", session.getWebDavPort());
		args.put("defaultWebPort", "");
		args.put("defaultWebPortSSL", "");
		// The model name from the login's domain list wins; the server's own is the fallback when
		// element 4 is null.
		args.put("ServerModelName", domainList[4] != null ? domainList[4] : server.getModelName());
		args.put("auto_port_checkbox", String.valueOf(server.getDetectPortAuto()));
		args.put("lan_port", server.getInternalPort());
		args.put("internet_port", server.getExternalPort());
		args.put("host_used_port_type", String.valueOf(server.getHostUsedPortType()));
		return args;
	}

	/**
	 * The account of the login reply, with the session's sid and its QNSID cookie.
	 */
	private User loginUser(Session session) {
		User user = new User();
		User reply = Parameter.user;
		// Uid and photo are taken only when the last reply's sid equals this session's, so another
		// login's reply is not mixed in.
		if (reply != null && session.getSid().equals(reply.getSid())) {
			user.setUid(reply.getUid());
			user.setPhoto(reply.getPhoto());
		}
		// Falls back to the session's user name when the reply has none or an empty one.
		user.setUser_name(reply != null && reply.getUser_name() != null && reply.getUser_name().length() > 0
				? reply.getUser_name() : session.getUsername());
		user.setSid(session.getSid());
		// The cookie carries the sid for every path on the session's host.
		BasicClientCookie cookie = new BasicClientCookie("QNSID", session.getSid());
		cookie.setDomain(session.getServerHost());
		cookie.setPath("/");
		user.setCookie(cookie);
		return user;
	}

	/**
	 * 3 wrong user or password, 41 untrusted certificate (the user may accept it and log in again),
	 * 13/14/15 File Station off or not allowed, 4 empty reply, anything else unreachable.
	 */
	private void showError(final Server server, int code) {
		int message;
		switch (code) {
		case ErrorCode.LOGIN_WRONG_USERNAME_OR_PASSWORD:
			message = R.string.loginnas_error_wrong_password;
			break;
		case ErrorCode.LOGIN_SSL_CERTIFICATE_UNTRUSTED:
			message = R.string.certificate_error_message;
			break;
		case ErrorCode.LOGIN_FILE_STATION_NOT_ENABLE_ADMIN:
			message = R.string.loginnas_error_file_station_admin;
			break;
		case ErrorCode.LOGIN_FILE_STATION_NOT_ENABLE:
			message = R.string.loginnas_error_file_station;
			break;
		case ErrorCode.LOGIN_FILE_STATION_NO_PERMISSION:
			message = R.string.loginnas_error_file_station_permission;
			break;
		case ErrorCode.LOGIN_EMPTY_RESPONSE:
			message = R.string.loginnas_error_empty_reply;
			break;
		default:
			message = R.string.loginnas_error_unreachable;
			break;
		}
		// A non-Activity context or a finishing Activity cannot host a dialog, so a toast is shown
		// instead; for code 41 that means no accept-and-retry choice.
		if (!(mContext instanceof Activity) || ((Activity) mContext).isFinishing()) {
			Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
			return;
		}
		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
		if (code == ErrorCode.LOGIN_SSL_CERTIFICATE_UNTRUSTED) {
			dialog.setTitle(R.string.certificate_error_title);
			dialog.setPositiveButton(R.string.certificate_error_positive_button, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					// Marks this Server so the retried login's https requests are set up with the
					// certificate accepted, then forces a fresh session.
					server.setSslCertificatePass(true);
					login(server, true);
				}
			});
			dialog.setNegativeButton(R.string.cancel, null);
		} else {
			dialog.setTitle(R.string.login_fail);
			dialog.setPositiveButton(R.string.str_ok, null);
		}
		dialog.setMessage(message);
		dialog.show();
	}
}
