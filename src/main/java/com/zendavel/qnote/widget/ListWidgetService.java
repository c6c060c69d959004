package com.zendavel.qnote.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Hands each widget's list-adapter request to a new ListRemoteViewsFactory built from the request
 * intent.
 */
public class ListWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new ListRemoteViewsFactory(this, intent);
    }
}
