/*
 * Relays a widget tap: it reads a page ID or page type from the launching intent, stores them in
 * the application-wide settings, and hands off to WidgetToStartActivityMachine when appropriate.
 * Every path ends by finishing this activity.
 */
package com.zendavel.qnote.widget;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zendavel.login.common.CommonActivity;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.GlobalSettingsApplication;

import java.util.List;

public class WidgetDummyActivity extends CommonActivity {
	
    private GlobalSettingsApplication settings = null;
    private Context m_context = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settings = (GlobalSettingsApplication)getApplication();
        m_context = this;

        int pageId = -1;
        int type = -1;
        Intent intent = getIntent();

        if (intent != null) {
            Bundle bundle = intent.getExtras();

            if (bundle != null) {
                // Either extra may be absent and each defaults to -1; the widget providers send
                // only one of the two.
                pageId = bundle.getInt("pageID", -1);
                type = bundle.getInt("pageType", -1);
            }
        }
        
        // With no current setting, the page and type are not stored; the machine is started and
        // the activity closes.
        if (DBUtilityAP.getCurrentSettingID(m_context) == -1) {
            new WidgetToStartActivityMachine(m_context, settings).start();
            this.finish();
            return;
        }

        settings.setWidgetPageId(pageId);
        settings.setWidgetType(type);

        ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);  
        List<ActivityManager.RunningTaskInfo> appTask = am.getRunningTasks(Integer.MAX_VALUE);
         
        boolean isRunning = false;
        // A task counts only when both its base and its top activity are this class; only then is
        // the machine started, and otherwise the activity just closes.
        for (int i = 0; i < appTask.size(); i++) {
             if ((appTask.get(i).baseActivity.getClassName().equals(m_context.getClass().getName())) && 
                 (appTask.get(i).topActivity.getClassName().equals(this.getClass().getName()))) {
                isRunning = true;
                new WidgetToStartActivityMachine(m_context,settings).start();
                this.finish();
                break;
             }
        } 
        
        if (!isRunning) {
            this.finish();
            return;
        }
    }
}
