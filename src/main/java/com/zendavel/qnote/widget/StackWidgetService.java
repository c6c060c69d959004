/*
 * Hands each bound widget a new StackRemoteViewsFactory built from the intent that carries its
 * widget ID.
 */
package com.zendavel.qnote.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class StackWidgetService extends RemoteViewsService {
    public StackWidgetService() {
    }

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new StackRemoteViewsFactory(this, intent);
    }
}
