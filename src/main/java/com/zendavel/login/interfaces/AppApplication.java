/*
 * register stores one AppApplicationInterface, and both getApplication and setSettings pass
 * straight through to it. Either call made before register throws NullPointerException, and a
 * later register replaces the earlier target.
 */
package com.zendavel.login.interfaces;

import com.zendavel.login.vo.Server;
import com.zendavel.qnote.GlobalSettingsApplication;

public class AppApplication {
	private AppApplicationInterface mAppApplicationInterface;
	public void register(AppApplicationInterface mAppApplicationInterface){
		this.mAppApplicationInterface = mAppApplicationInterface;
	}
	
	public GlobalSettingsApplication getApplication(){
		return mAppApplicationInterface.getApplication();
	}
	
	public void setSettings(Server mServer){
		mAppApplicationInterface.setSettings(mServer);
	}
}
