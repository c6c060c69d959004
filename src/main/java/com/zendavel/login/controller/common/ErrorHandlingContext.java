package com.zendavel.login.controller.common;

import com.zendavel.common.connectivity.VlinkController;
import com.zendavel.login.common.component.LoginStatusListener;

import java.net.HttpURLConnection;

/**
 * Error and cancel state of one login attempt. The login code writes the error code (0 ok, 2
 * unreachable, 3 wrong user or password, 4 empty reply, 13/14 file manager off for admin/user, 15
 * no file-manager permission, 41 untrusted certificate) and polls isCancelled(). cancel() also
 * disconnects the request in progress.
 */
public class ErrorHandlingContext {
	private int mErrorCode = 0;
	private volatile boolean mCancelled = false;
	private final boolean mBreakFlag = false;
	private VlinkController mVlinkController = null;
	private LoginStatusListener mLoginStatusListener = null;
	private HttpURLConnection mHttpUrlConnection = null;

	public ErrorHandlingContext() {
	}

	public ErrorHandlingContext(LoginStatusListener listener) {
		mLoginStatusListener = listener;
	}

	public synchronized int getErrorCode() {
		return mErrorCode;
	}

	public synchronized void setErrorCode(int errorCode) {
		mErrorCode = errorCode;
	}

	/**
	 * Clears the error code; a cancel stays in force.
	 */
	public synchronized void reset() {
		mErrorCode = 0;
	}

	public boolean isCancelled() {
		return mCancelled;
	}

	public void cancel() {
		mCancelled = true;
		HttpURLConnection connection;
		synchronized (this) {
			connection = mHttpUrlConnection;
		}
		if (connection != null)
			connection.disconnect();
	}

	/**
	 * Always false: a login tries every address before it gives up.
	 */
	public boolean getBreakFlag() {
		return mBreakFlag;
	}

	public synchronized void setHttpUrlConnection(HttpURLConnection connection) {
		mHttpUrlConnection = connection;
	}

	public void setVlinkController(VlinkController vlinkController) {
		mVlinkController = vlinkController;
	}

	public LoginStatusListener getLoginStatusListener() {
		return mLoginStatusListener;
	}
}
