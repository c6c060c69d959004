/*
 * Drives a toolbar-only widget with four buttons: note, photo, record and attachment. Each
 * button's PendingIntent broadcasts a custom action back to this provider, and onReceive maps that
 * action to a page type and starts WidgetDummyActivity with it in the "pageType" extra. It keeps
 * no list, observers or state that other code depends on.
 */
package com.zendavel.qnote.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.R;

public class QNoteWidgetToolBar extends AppWidgetProvider {
	
	private final String LOG_TAG = "QNoteWidgetToolBar";
	private int currentSettingID = -1;
	@Override
	public void onDeleted(Context context,  int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches standard widget broadcasts to the callbacks; those actions
        // leave type at -1 below, so nothing is launched for them.
        super.onReceive(context, intent);
        Log.d(LOG_TAG, "onReceived():" + intent.getAction());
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

        // Example: a tap on record_btn arrives as QNOTE_WIDGET_RECORD, sets type to 3, and starts
        // the activity with pageType 3.
        if (type != -1) {
            Intent i = new Intent(context, WidgetDummyActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("pageType", type);
            i.putExtras(bundle);
            // NEW_TASK is required to start an activity from a receiver; combined with
            // MULTIPLE_TASK it asks for a new task each time.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            context.startActivity(i);
        }
    }
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Log.d(LOG_TAG, "onUpdate()");
		myWidgetUpdate(context.getApplicationContext(), appWidgetManager ,appWidgetIds);
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	/**
	 * Rebuilds the toolbar for each widget ID and replaces its whole layout; every widget gets the
	 * same four intents.
	 */
	private void myWidgetUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		for (int i = 0; i < appWidgetIds.length; i++) {
		    Log.v(LOG_TAG, "" + appWidgetIds[i]);
		    currentSettingID = DBUtilityAP.getCurrentSettingID(context);
			// assemble layout
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
					R.layout.widget_toolbar_layout);

			// assemble intent for different program
			Intent noteIntent = new Intent(context, QNoteWidgetToolBar.class);
			noteIntent.setAction(WidgetUtility.QNOTE_WIDGET_NOTE);
			// Request code 0 is shared by all four buttons; the PendingIntents differ only by
			// action, and flag 0 keeps an existing matching one unchanged.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, noteIntent, 0);
			remoteViews.setOnClickPendingIntent(R.id.note_btn, pendingIntent);

			Intent cameraIntent = new Intent(context, QNoteWidgetToolBar.class);
            cameraIntent.setAction(WidgetUtility.QNOTE_WIDGET_CAMERA);
            pendingIntent = PendingIntent.getBroadcast(context, 0, cameraIntent, 0);
            remoteViews.setOnClickPendingIntent(R.id.photo_button, pendingIntent);
			
			Intent recordIntent = new Intent(context, QNoteWidgetToolBar.class);
            recordIntent.setAction(WidgetUtility.QNOTE_WIDGET_RECORD);
            pendingIntent = PendingIntent.getBroadcast(context, 0, recordIntent, 0);
            remoteViews.setOnClickPendingIntent(R.id.record_btn, pendingIntent);

			Intent attachmentIntent = new Intent(context, QNoteWidgetToolBar.class);
            attachmentIntent.setAction(WidgetUtility.QNOTE_WIDGET_ATTACHMENT);
            pendingIntent = PendingIntent.getBroadcast(context, 0, attachmentIntent, 0);
            remoteViews.setOnClickPendingIntent(R.id.attachment_btn, pendingIntent);

			appWidgetManager.updateAppWidget(appWidgetIds[i], remoteViews);
		}
	}

}
