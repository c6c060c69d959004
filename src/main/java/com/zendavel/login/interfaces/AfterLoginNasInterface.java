/*
 * Callback that AfterLoginNas.process invokes with a list position and a Session.
 */
package com.zendavel.login.interfaces;

import com.zendavel.login.common.component.Session;

public interface AfterLoginNasInterface {
	void processAfterLoginNas(int position, Session selected_session);
}
