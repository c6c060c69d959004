/*
 * Stands in for the app widget service behind AppWidgetManager, so tests can see
 * notifyAppWidgetViewDataChanged calls. install swaps the manager's private service field for a
 * proxy of this handler. invoke records each widget and view id pair, changed looks one up, and
 * clear empties the list.
 */
package com.zendavel.qnote.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.android.internal.appwidget.IAppWidgetService;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * The app widget service end of AppWidgetManager.notifyAppWidgetViewDataChanged: records which
 * widget's collection view the app asked the launcher to reload.
 */
class DataChangedRecorder implements InvocationHandler {

	private final List<int[]> calls = new ArrayList<int[]>();

	static DataChangedRecorder install(Context context) throws Exception {
		AppWidgetManager mgr = AppWidgetManager.getInstance(context);
		Field service = AppWidgetManager.class.getDeclaredField("mService");
		service.setAccessible(true);
		DataChangedRecorder recorder = new DataChangedRecorder();
		service.set(mgr, Proxy.newProxyInstance(IAppWidgetService.class.getClassLoader(),
				new Class<?>[] { IAppWidgetService.class }, recorder));
		return recorder;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		// args[1] is the widget id array and args[2] the view id, so one call covering two widgets
		// adds two pairs.
		if (method.getName().equals("notifyAppWidgetViewDataChanged")) {
			for (int id : (int[]) args[1])
				calls.add(new int[] { id, (Integer) args[2] });
		}
		// A proxy that returns null for a primitive return type throws on unboxing, so such
		// methods get false or zero; every other call gets null.
		Class<?> r = method.getReturnType();
		if (r == boolean.class)
			return false;
		if (r == int.class)
			return 0;
		if (r == long.class)
			return 0L;
		return null;
	}

	boolean changed(int widgetId, int viewId) {
		for (int[] c : calls)
			if (c[0] == widgetId && c[1] == viewId)
				return true;
		return false;
	}

	void clear() {
		calls.clear();
	}
}
