/*
 * Holds one registered AfterLoginNasInterface and forwards process calls to it, so calling process
 * before register throws NullPointerException.
 */
package com.zendavel.login.interfaces;

import com.zendavel.login.common.component.Session;

public class AfterLoginNas {
	private AfterLoginNasInterface mAfterLoginNasInterface;
	public void register(AfterLoginNasInterface mAfterLoginNasInterface){
		this.mAfterLoginNasInterface = mAfterLoginNasInterface;
	}
	
	public void process(int position, Session session){
		mAfterLoginNasInterface.processAfterLoginNas(position, session);
	}
	
	
}
