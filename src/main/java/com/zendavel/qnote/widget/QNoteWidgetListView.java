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

/**
 * Drives the home-screen widget. onUpdate gives each widget four action buttons and a recent-pages
 * list backed by ListWidgetService, and onReceive turns the resulting broadcasts into launches of
 * WidgetDummyActivity. Two content observers registered in onEnabled watch the settings and page
 * tables. On each change they ask AppWidgetManager to refresh every list, so each
 * ListRemoteViewsFactory reloads through onDataSetChanged. onDisabled unregisters both observers.
 */
public class QNoteWidgetListView extends AppWidgetProvider {

	/**
	 * Static because a new provider object may handle each broadcast, so the observers registered
	 * in onEnabled must outlive that instance for onDisabled to find them.
	 */
	private static SettingsObserver settingsObserver = null;
	private static PageTableObserver pageTableObserver = null;
	private final String LOG_TAG = "QNoteWidgetListView";
	private int currentSettingID = -1;
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {

		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		// The null checks skip unregistering when no observer is held.
		if (settingsObserver != null) {
			context.getContentResolver().unregisterContentObserver(settingsObserver);
		}

		if (pageTableObserver != null) {
			context.getContentResolver().unregisterContentObserver(pageTableObserver);
		}
		super.onDisabled(context);
	}

	@Override
	public void onEnabled(Context context) {

		Log.v(LOG_TAG, "registerContentObserver");
		AppWidgetManager mgr = AppWidgetManager.getInstance(context);
		ComponentName cn = new ComponentName(context, QNoteWidgetListView.class);
		// A failure to create or register either observer is only logged and does not stop
		// onEnabled.
		try {
			settingsObserver = new SettingsObserver(context, mgr, cn);
			context.getContentResolver().registerContentObserver(QNoteProvider.uriSettingsForWidget, false, settingsObserver);

			pageTableObserver = new PageTableObserver(context, mgr, cn);
			context.getContentResolver().registerContentObserver(QNoteProvider.uriPageTableForWidget, false, pageTableObserver);
		} catch (Exception e) {
			Log.v(LOG_TAG, "registerContentObserver:" + e.toString());
		}
		super.onEnabled(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		super.onReceive(context, intent);
		Log.d(LOG_TAG, "onReceived():" + intent.getAction());
		// This broadcast comes from the list's click template, with the page ID filled in per row
		// by ListRemoteViewsFactory; -1 means no ID arrived and nothing is launched.
		if (intent.getAction().equals(WidgetUtility.QNOTE_WIDGET_RECENT)) {
			int pageId;

			pageId = intent.getIntExtra(
					WidgetUtility.QNOTE_WIDGET_RECENT_ITEM, -1);

			if (pageId != -1) {
				Intent i = new Intent(context, WidgetDummyActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("pageID", pageId);
				i.putExtras(bundle);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}

		} else {
			// page type handed to WidgetDummyActivity: 1 note, 2 photo, 3 audio, 4 attachment
			int type = -1;

			// The four button actions are set in myWidgetUpdate; any other action, such as the
			// framework widget broadcasts handled by super, leaves type at -1.
			if (intent.getAction().equals(
					WidgetUtility.QNOTE_WIDGET_NOTE)) {
				type = 1;
			} else if (intent.getAction().equals(
					WidgetUtility.QNOTE_WIDGET_CAMERA)) {
				type = 2;
			} else if (intent.getAction().equals(
					WidgetUtility.QNOTE_WIDGET_RECORD)) {
				type = 3;
			} else if (intent.getAction().equals(
					WidgetUtility.QNOTE_WIDGET_ATTACHMENT)) {
				type = 4;
			}

			if (type != -1) {

				Intent i = new Intent(context, WidgetDummyActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("pageType", type);
				i.putExtras(bundle);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// MULTIPLE_TASK together with NEW_TASK makes each button press start the activity
				// in a new task rather than bringing an existing one forward.
				i.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				context.startActivity(i);
			}
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		Log.d(LOG_TAG, "onUpdate()");
		myWidgetUpdate(context.getApplicationContext(), appWidgetManager,appWidgetIds);

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	private void myWidgetUpdate(Context context,AppWidgetManager appWidgetManager, int[] appWidgetIds) {


		// Each widget instance gets its own RemoteViews, service intent and click template
		// carrying its widget ID.
		for (int i = 0; i < appWidgetIds.length; ++i) {


			Log.v(LOG_TAG, appWidgetIds[i]+"");
			currentSettingID = DBUtilityAP.getCurrentSettingID(context);
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(),R.layout.widget_listview_layout);
			Intent intent2 = new Intent(context,QNoteWidgetListView.class);
			intent2.setAction(WidgetUtility.QNOTE_WIDGET_NOTE);
			// All four button PendingIntents use request code 0 but differ in action, so they stay
			// distinct and each button broadcasts its own action.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context,0/* no requestCode */,intent2, 0 /* no flags */);
			// 觸發廣播
			remoteViews.setOnClickPendingIntent(R.id.note_btn, pendingIntent);

			intent2 = new Intent(context, QNoteWidgetListView.class);
			intent2.setAction(WidgetUtility.QNOTE_WIDGET_CAMERA);
			pendingIntent = PendingIntent.getBroadcast(context,0/* no requestCode */,intent2,0 /* no flags */);
			// 觸發廣播
			remoteViews.setOnClickPendingIntent(R.id.photo_button,pendingIntent);

			intent2 = new Intent(context, QNoteWidgetListView.class);
			intent2.setAction(WidgetUtility.QNOTE_WIDGET_RECORD);
			pendingIntent = PendingIntent.getBroadcast(context,0/* no requestCode */,intent2,0 /* no flags */);
			// 觸發廣播
			remoteViews.setOnClickPendingIntent(R.id.record_btn, pendingIntent);

			intent2 = new Intent(context, QNoteWidgetListView.class);
			intent2.setAction(WidgetUtility.QNOTE_WIDGET_ATTACHMENT);
			pendingIntent = PendingIntent.getBroadcast(context,0/* no requestCode */,intent2,0 /* no flags */);
			// 觸發廣播
			remoteViews.setOnClickPendingIntent(R.id.attachment_btn,pendingIntent);

			Intent svcIntent = new Intent(context, ListWidgetService.class);
			svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,appWidgetIds[i]);
			// RemoteViewsService tells factories apart by intent filter equality, which ignores
			// extras, so this per-widget data URI is what gives each widget its own factory.
			svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
			remoteViews.setRemoteAdapter(appWidgetIds[i],R.id.widget_listview, svcIntent);
			// empty_view is shown while the adapter has no rows, e.g. when there is no current
			// setting.
			remoteViews.setEmptyView(R.id.widget_listview, R.id.empty_view);

			Intent clickIntent = new Intent(context, QNoteWidgetListView.class);
			clickIntent.setAction(WidgetUtility.QNOTE_WIDGET_RECENT);
			clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,appWidgetIds[i]);
			clickIntent.setData(Uri.parse(clickIntent.toUri(Intent.URI_INTENT_SCHEME)));
			// FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent; the
			// per-widget data URI keeps each widget's template separate.
			PendingIntent clickPendingIntent = PendingIntent.getBroadcast(context, 0,clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setPendingIntentTemplate(R.id.widget_listview,clickPendingIntent);

			appWidgetManager.updateAppWidget(appWidgetIds[i], remoteViews);
		}		

	}

	public class SettingsObserver extends ContentObserver {
		private Context m_context = null;
		private AppWidgetManager mAppWidgetManager;
		private ComponentName mComponentName;

		public SettingsObserver(Context context, AppWidgetManager mgr, ComponentName cn) {
			// The Handler is bound to the looper of the thread that builds the observer, here the
			// one running onEnabled, so onChange is delivered on that thread.
			super(new Handler());
			m_context = context;
			mAppWidgetManager = mgr;
			mComponentName = cn;
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// SettingsObserver => onDataSetChanged
			Log.v(LOG_TAG, "SettingsObserver");
			// Widget IDs are looked up on every change, so widgets added after registration are
			// refreshed too.
			int[] appWidgetIds = mAppWidgetManager.getAppWidgetIds(mComponentName);
			for (int i = 0; i < appWidgetIds.length; ++i) {
				mAppWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds[i],R.id.widget_listview);

			}
		}
	}

	/**
	 * Does the same refresh as SettingsObserver, but is triggered by changes to the page table
	 * instead of the settings.
	 */
	public class PageTableObserver extends ContentObserver {
		private Context m_context = null;
		private AppWidgetManager mAppWidgetManager;
		private ComponentName mComponentName;

		public PageTableObserver(Context context, AppWidgetManager mgr,
				ComponentName cn) {
			super(new Handler());
			m_context = context;
			mAppWidgetManager = mgr;
			mComponentName = cn;
		}

		@Override
		public void onChange(boolean selfChange) {
			Log.v(LOG_TAG, "PageTableObserver");
			super.onChange(selfChange);
			// PageTableObserver => onDataSetChanged
			int[] appWidgetIds = mAppWidgetManager.getAppWidgetIds(mComponentName);
			for (int i = 0; i < appWidgetIds.length; ++i) {
				mAppWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds[i],R.id.widget_listview);

			}
		}
	}

}
