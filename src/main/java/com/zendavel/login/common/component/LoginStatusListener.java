package com.zendavel.login.common.component;

/**
 * Told the progress of a login, for the screen to show.
 */
public interface LoginStatusListener {
	/**
	 * The address (or "CloudLink") the login is trying now.
	 */
	void notifyConnectionTypeChange(String connectionType);

	void showInformationInToast(String information);
}
