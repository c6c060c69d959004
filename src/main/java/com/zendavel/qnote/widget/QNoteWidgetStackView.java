/*
 * Drives a home-screen widget that shows four quick-create buttons above a stack of recent pages.
 * Each button broadcasts a custom action back to this provider, and onReceive turns it into a
 * launch of WidgetDummyActivity carrying either a page type or, for a tapped stack item, a page
 * ID. The stack's rows come from StackWidgetService, which is bound separately for each widget ID
 * through a data URI. onEnabled registers two content observers held in static fields, and
 * onDisabled unregisters them. When the provider's widget page or settings URIs are notified, the
 * observers make each widget reload its stack and rebuild its views from getRemoteViews, showing
 * the first item again.
 */
package com.zendavel.qnote.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.RemoteViews;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.DataBase.QNoteProvider;
import com.zendavel.qnote.R;

public class QNoteWidgetStackView extends AppWidgetProvider {

    private final String LOG_TAG = "QNoteWidget";
    private int currentSettingID = -1;
    /**
     * Static because the framework creates a new provider instance for each broadcast, and
     * onDisabled must reach the observer that an earlier instance registered in onEnabled; null
     * means not registered.
     */
    private static SettingsObserver settingsObserver = null;
    /**
     * Same lifetime as settingsObserver: set in onEnabled and cleared in onDisabled.
     */
    private static PageTableObserver pageTableObserver = null;

    @Override
    public void onDeleted(Context context,  int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        Log.v(LOG_TAG,"unregisterContentObserver");
        
        // The null checks let onDisabled run when onEnabled never created an observer; resetting
        // to null lets a later onEnabled register fresh ones.
        if (settingsObserver != null) {
        	Log.v(LOG_TAG,"unregisterContentObserver-settingsObserver");
            context.getContentResolver().unregisterContentObserver(settingsObserver);
            settingsObserver = null;
        }

        if (pageTableObserver != null) {
        	Log.v(LOG_TAG,"unregisterContentObserver-pageTableObserver");
            context.getContentResolver().unregisterContentObserver(pageTableObserver);
            pageTableObserver = null;
        }
        
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        Log.v(LOG_TAG,"registerContentObserver");

        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        ComponentName cn = new ComponentName(context, QNoteWidgetStackView.class);
        // Any exception here is only logged, so the widget keeps working but does not refresh on
        // data changes; if the first registration throws, the page observer is never created.
        try
        {
    		settingsObserver = new SettingsObserver(context, mgr, cn);
    		// notifyForDescendants is false, so only notifications on exactly this URI reach the
    		// observer, not ones on child URIs.
    		context.getContentResolver().registerContentObserver(QNoteProvider.uriSettingsForWidget, false, settingsObserver);
    		
    		pageTableObserver = new PageTableObserver(context, mgr, cn);
    		context.getContentResolver().registerContentObserver(QNoteProvider.uriPageTableForWidget, false, pageTableObserver);
          
        }catch(Exception ex)
        {
      	  Log.v(LOG_TAG,"registerContentObserver:"+ex.toString());
        }
        
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches the standard widget broadcasts (update, enabled, disabled,
        // deleted) to the callbacks in this class; the custom actions below pass through it
        // unchanged.
        super.onReceive(context, intent);
        Log.d(LOG_TAG, "onReceived():" + intent.getAction());

        if (intent.getAction().equals(WidgetUtility.QNOTE_WIDGET_RECENT)) {

            // The page ID comes from the fill-in intent each stack item gets in
            // StackRemoteViewsFactory.getViewAt, merged into the template set in myWidgetUpdate;
            // -1 means the extra was missing and nothing is launched.
            int pageId = intent.getIntExtra(WidgetUtility.QNOTE_WIDGET_RECENT_ITEM, -1);
            if (pageId != -1) {
                Intent i = new Intent(context, WidgetDummyActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("pageID", pageId);
                i.putExtras(bundle);
                // NEW_TASK is required to start an activity from a receiver context; combined with
                // MULTIPLE_TASK it asks for a new task even when one already exists for that
                // activity.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                context.startActivity(i);
            }
        } else {
            // 1 = note, 2 = photo, 3 = record, 4 = attachment
            int type = -1;
            if (intent.getAction().equals(WidgetUtility.QNOTE_WIDGET_NOTE)) {
                type = 1;
            } else if (intent.getAction().equals(WidgetUtility.QNOTE_WIDGET_CAMERA)) {
                type = 2;
            } else if (intent.getAction().equals(WidgetUtility.QNOTE_WIDGET_RECORD)) {
                type = 3;
            } else if (intent.getAction().equals(WidgetUtility.QNOTE_WIDGET_ATTACHMENT)) {
                type = 4;
            }

            // Any other action, including the standard widget broadcasts already handled by super,
            // leaves type at -1 and launches nothing.
            if (type != -1) {
                Intent i = new Intent(context, WidgetDummyActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("pageType", type);
                i.putExtras(bundle);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                context.startActivity(i);
            }
        }
    }
    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d(LOG_TAG, "onUpdate()");
        // The RemoteViews and PendingIntents are built from the application context rather than
        // the receiver context passed in.
        myWidgetUpdate(context.getApplicationContext(), appWidgetManager ,appWidgetIds);
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Builds and pushes a complete RemoteViews for each widget ID; each pass replaces whatever
     * layout that widget showed before.
     */
    private void myWidgetUpdate(Context context,AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        for (int i = 0; i < appWidgetIds.length; i++) {
            Log.v(LOG_TAG, "" + appWidgetIds[i]);
            
            currentSettingID = DBUtilityAP.getCurrentSettingID(context);
            
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.widget_stackview_layout);

            Intent noteIntent = new Intent(context, QNoteWidgetStackView.class);
            noteIntent.setAction(WidgetUtility.QNOTE_WIDGET_NOTE);
            // All four buttons use request code 0; their PendingIntents stay distinct because the
            // actions differ, and flag 0 reuses an existing matching PendingIntent as it is.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, noteIntent, 0);
            remoteViews.setOnClickPendingIntent(R.id.note_btn, pendingIntent);

            Intent cameraIntent = new Intent(context, QNoteWidgetStackView.class);
            cameraIntent.setAction(WidgetUtility.QNOTE_WIDGET_CAMERA);
            pendingIntent = PendingIntent.getBroadcast(context, 0, cameraIntent, 0);
            remoteViews.setOnClickPendingIntent(R.id.photo_button, pendingIntent);
            
            Intent recordIntent = new Intent(context, QNoteWidgetStackView.class);
            recordIntent.setAction(WidgetUtility.QNOTE_WIDGET_RECORD);
            pendingIntent = PendingIntent.getBroadcast(context, 0, recordIntent, 0);
            remoteViews.setOnClickPendingIntent(R.id.record_btn, pendingIntent);

            Intent attachmentIntent = new Intent(context, QNoteWidgetStackView.class);
            attachmentIntent.setAction(WidgetUtility.QNOTE_WIDGET_ATTACHMENT);
            pendingIntent = PendingIntent.getBroadcast(context, 0, attachmentIntent, 0);
            remoteViews.setOnClickPendingIntent(R.id.attachment_btn, pendingIntent);

            Intent serviceIntent = new Intent(context, StackWidgetService.class);
            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            // Extras are ignored when intents are compared, so the widget ID is folded into the
            // data URI; this makes each widget's service intent distinct, so each widget gets its
            // own factory.
            serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
            remoteViews.setRemoteAdapter(appWidgetIds[i],R.id.widget_stackview, serviceIntent);
            // empty_view is shown in place of the stack while the factory reports zero items.
            remoteViews.setEmptyView(R.id.widget_stackview, R.id.empty_view);

            Intent recentIntent = new Intent(context, QNoteWidgetStackView.class);
            recentIntent.setAction(WidgetUtility.QNOTE_WIDGET_RECENT);
            recentIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            // Same URI step as the service intent, so each widget gets its own template
            // PendingIntent; FLAG_UPDATE_CURRENT refreshes the extras if a matching one already
            // exists.
            recentIntent.setData(Uri.parse(recentIntent.toUri(Intent.URI_INTENT_SCHEME)));
            PendingIntent recentPendingIntent = PendingIntent.getBroadcast(context, 0,
                    recentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Items in the stack cannot carry their own PendingIntents, so each item's fill-in
            // intent is merged into this template when it is tapped.
            remoteViews.setPendingIntentTemplate(R.id.widget_stackview, recentPendingIntent);

            appWidgetManager.updateAppWidget(appWidgetIds[i], remoteViews);
        }
    }
    /**
     * Reacts to notifications on the widget page-table URI; its Handler is created on the thread
     * that runs onEnabled, so onChange is posted to that thread.
     */
    public class PageTableObserver extends ContentObserver {

        private Context m_context = null;
        private AppWidgetManager mAppWidgetManager;
        private ComponentName mComponentName;
        public PageTableObserver(Context context,AppWidgetManager appWidgetManager, ComponentName componentName) {
            super(new Handler());
            m_context =context;
            mAppWidgetManager = appWidgetManager;
            mComponentName = componentName;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Log.v("ContentObserver", "PageTableObserver onChange");
            
            int []appWidgetIds = mAppWidgetManager.getAppWidgetIds(mComponentName);
            for (int i = 0; i < appWidgetIds.length; i++) {
                Log.v("ContentObserver", "" + appWidgetIds[i]);
                // Marking the data changed makes the framework call onDataSetChanged on this
                // widget's factory, which reloads the recent list and covers.
                mAppWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds[i], R.id.widget_stackview);
                RemoteViews remoteViews =  getRemoteViews(m_context,appWidgetIds[i]);
                // Resets the stack to its first item; the full view is rebuilt first because
                // updateAppWidget replaces the whole layout, and a bare RemoteViews would drop the
                // buttons and adapter.
                remoteViews.setInt(R.id.widget_stackview, "setDisplayedChild", 0);
                mAppWidgetManager.updateAppWidget(appWidgetIds[i], remoteViews);
            }

        }
    }

    
    /**
     * Performs the same refresh as PageTableObserver, but is triggered by notifications on the
     * widget settings URI.
     */
    public class SettingsObserver extends ContentObserver {

        private Context m_context = null;
        private AppWidgetManager mAppWidgetManager;
        private ComponentName mComponentName;
        public SettingsObserver(Context context ,AppWidgetManager appWidgetManager, ComponentName componentName) {
            super(new Handler());
            
            m_context =context;
            mAppWidgetManager = appWidgetManager;
            mComponentName = componentName;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Log.v("ContentObserver", "SettingsObserver onChange");
            
            int []appWidgetIds = mAppWidgetManager.getAppWidgetIds(mComponentName);
            for (int i = 0; i < appWidgetIds.length; i++) {
                Log.v("ContentObserver", "" + appWidgetIds[i]);
                mAppWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds[i], R.id.widget_stackview);
                RemoteViews remoteViews = getRemoteViews(m_context, appWidgetIds[i]);
                remoteViews.setInt(R.id.widget_stackview, "setDisplayedChild", 0);
                mAppWidgetManager.updateAppWidget(appWidgetIds[i], remoteViews);
            }
        }
    }
    
    /**
     * Builds the same layout, button intents, adapter and item template as one pass of
     * myWidgetUpdate, for a single widget ID, and returns the views without pushing them.
     */
    private RemoteViews getRemoteViews(Context context, int appWidgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.widget_stackview_layout);

        Intent noteIntent = new Intent(context, QNoteWidgetStackView.class);
        noteIntent.setAction(WidgetUtility.QNOTE_WIDGET_NOTE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, noteIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.note_btn, pendingIntent);

        Intent cameraIntent = new Intent(context, QNoteWidgetStackView.class);
        cameraIntent.setAction(WidgetUtility.QNOTE_WIDGET_CAMERA);
        pendingIntent = PendingIntent.getBroadcast(context, 0, cameraIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.photo_button, pendingIntent);
        
        Intent recordIntent = new Intent(context, QNoteWidgetStackView.class);
        recordIntent.setAction(WidgetUtility.QNOTE_WIDGET_RECORD);
        pendingIntent = PendingIntent.getBroadcast(context, 0, recordIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.record_btn, pendingIntent);

        Intent attachmentIntent = new Intent(context, QNoteWidgetStackView.class);
        attachmentIntent.setAction(WidgetUtility.QNOTE_WIDGET_ATTACHMENT);
        pendingIntent = PendingIntent.getBroadcast(context, 0, attachmentIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.attachment_btn, pendingIntent);

        Intent serviceIntent = new Intent(context, StackWidgetService.class);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        remoteViews.setRemoteAdapter(appWidgetId,R.id.widget_stackview, serviceIntent);
        remoteViews.setEmptyView(R.id.widget_stackview, R.id.empty_view);

        Intent recentIntent = new Intent(context, QNoteWidgetStackView.class);
        recentIntent.setAction(WidgetUtility.QNOTE_WIDGET_RECENT);
        recentIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        recentIntent.setData(Uri.parse(recentIntent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent recentPendingIntent = PendingIntent.getBroadcast(context, 0,
                recentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setPendingIntentTemplate(R.id.widget_stackview, recentPendingIntent);

        return remoteViews;
    }
}
