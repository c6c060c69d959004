package com.zendavel.qnote.widget;

import android.content.Intent;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.android.internal.widget.IRemoteViewsFactory;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The launcher's side of a collection widget, as its RemoteViewsAdapter does it: binds the
 * widget's RemoteViewsService with the intent the widget's RemoteViews named, calls
 * onDataSetChanged once for a new factory, and shows the factory's rows, each in a frame, in the
 * widget's own list or stack view (whose template PendingIntent handles a row's tap).
 */
class CollectionHost {

	private static final List<Object[]> bound = new ArrayList<Object[]>();

	final Intent serviceIntent;
	final IRemoteViewsFactory factory;

	private CollectionHost(Intent serviceIntent, IRemoteViewsFactory factory) {
		this.serviceIntent = serviceIntent;
		this.factory = factory;
	}

	/** The service intent that the widget's last RemoteViews named for its list or stack. */
	static Intent serviceIntentOf(ShadowAppWidgetManager widgets, int widgetId) throws Exception {
		Object info = ((Map<?, ?>) field(widgets, "widgetInfos")).get(widgetId);
		RemoteViews views = (RemoteViews) field(info, "lastRemoteViews");
		for (Object action : (List<?>) field(views, "mActions")) {
			for (Class<?> c = action.getClass(); c != null; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					if (f.getType() == Intent.class) {
						f.setAccessible(true);
						return (Intent) f.get(action);
					}
				}
			}
		}
		return null;
	}

	private static Object field(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	static CollectionHost bind(Intent serviceIntent, Class<? extends RemoteViewsService> serviceClass)
			throws RemoteException {
		RemoteViewsService service = Robolectric.buildService(serviceClass, serviceIntent).create().get();
		IRemoteViewsFactory factory = IRemoteViewsFactory.Stub.asInterface(service.onBind(serviceIntent));
		bound.add(new Object[] { factory, serviceIntent });
		if (!factory.isCreated())
			factory.onDataSetChanged();
		return new CollectionHost(serviceIntent, factory);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	static CollectionHost show(ShadowAppWidgetManager widgets, int widgetId, int viewId,
			Class<? extends RemoteViewsService> serviceClass) throws Exception {
		AdapterView view = (AdapterView) widgets.getViewFor(widgetId).findViewById(viewId);
		final CollectionHost host = bind(serviceIntentOf(widgets, widgetId), serviceClass);
		view.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				try {
					return host.factory.getCount();
				} catch (RemoteException e) {
					throw new RuntimeException(e);
				}
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				try {
					return host.factory.getItemId(position);
				} catch (RemoteException e) {
					throw new RuntimeException(e);
				}
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				try {
					RemoteViews row = host.factory.getViewAt(position);
					FrameLayout frame = new FrameLayout(parent.getContext());
					frame.addView(row.apply(parent.getContext(), frame));
					return frame;
				} catch (RemoteException e) {
					throw new RuntimeException(e);
				}
			}
		});
		view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 800, 1600);
		return host;
	}

	/** Removes the widgets' factories, as the system does when a widget is deleted. */
	static void releaseAll() throws RemoteException {
		for (Object[] b : bound) {
			((IRemoteViewsFactory) b[0]).onDestroy((Intent) b[1]);
		}
		bound.clear();
	}
}
