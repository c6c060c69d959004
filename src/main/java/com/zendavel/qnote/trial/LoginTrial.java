/*
 * Entry point for trial mode. The constructor registers an AppApplicationMachine for the given
 * context and obtains the shared GlobalSettingsApplication. doLoginTrial stores the server data
 * through AppApplication, then starts a LoginTrialAsyncTask that writes into that same settings
 * object.
 */
package com.zendavel.qnote.trial;

import android.content.Context;

import com.zendavel.login.interfaces.AppApplication;
import com.zendavel.login.onlyappmaintain.AppApplicationMachine;
import com.zendavel.login.vo.Server;
import com.zendavel.qnote.GlobalSettingsApplication;

public class LoginTrial{
    
    Context m_context = null;
    private AppApplication  mAppApplication;
    private GlobalSettingsApplication settings;
    
    public LoginTrial(Context context) {
        m_context = context;
        mAppApplication = new AppApplication();
        mAppApplication.register(new AppApplicationMachine(m_context));
		settings = (GlobalSettingsApplication)mAppApplication.getApplication();
        
    }
    
    public void doLoginTrial(Server serverData){
        mAppApplication.setSettings(serverData);
        LoginTrialAsyncTask loginTrialAsyncTask = new LoginTrialAsyncTask(settings, m_context);
		loginTrialAsyncTask.execute();
    }
}
