/*
 * Reuses the login screen to bind trial data to a NAS. After the parent login activity builds its
 * views, it hides the trial layout and installs a LoginNas whose post-login step is an
 * AfterBindNasMachine sharing the application settings. It then shows an informational dialog
 * about binding.
 */
package com.zendavel.qnote.trial;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.zendavel.login.common.LoginNas;
import com.zendavel.login.interfaces.AppApplication;
import com.zendavel.login.onlyappmaintain.AfterBindNasMachine;
import com.zendavel.login.onlyappmaintain.AppApplicationMachine;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.LoginActivity;
import com.zendavel.qnote.R;

public class BindActivity extends LoginActivity{
	private AppApplication  mAppApplication;
	private GlobalSettingsApplication settings;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAppApplication = new AppApplication();
        mAppApplication.register(new AppApplicationMachine(this));
        // The settings object comes from the AppApplication that was just registered with an
        // AppApplicationMachine for this activity, so registration has to come before this call.
        settings = (GlobalSettingsApplication)mAppApplication.getApplication();
        RelativeLayout trialLayout = (RelativeLayout)findViewById(R.id.trail_layout);
        trialLayout.setVisibility(View.GONE);
        // The helper is fully configured before setLoginNas, so the parent receives it with its
        // AfterBindNasMachine already attached.
        LoginNas myLoginNas=new LoginNas(this,null,null);
    	myLoginNas.setAfterLoginNas(new AfterBindNasMachine(this, settings));
    	setLoginNas(myLoginNas);
    	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    	dialog.setTitle(R.string.bind_title);
    	dialog.setMessage(R.string.bind_message);
    	dialog.setPositiveButton(R.string.str_ok, null);
    	dialog.show();
	}
}
