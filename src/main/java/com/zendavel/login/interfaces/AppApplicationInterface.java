/*
 * Contract that AppApplication delegates to: supply the GlobalSettingsApplication and apply
 * settings taken from a Server.
 */
package com.zendavel.login.interfaces;

import com.zendavel.login.vo.Server;
import com.zendavel.qnote.GlobalSettingsApplication;

public interface AppApplicationInterface {
	 public GlobalSettingsApplication getApplication();
	 public void setSettings(Server mServer);
}
