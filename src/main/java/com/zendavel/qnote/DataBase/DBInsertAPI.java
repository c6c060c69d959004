/*
 * Inserts one row through the content resolver into the to-do list provider URI and returns the
 * new row's id.
 */
package com.zendavel.qnote.DataBase;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

public class DBInsertAPI {
    public static long insertTag(Context context, ContentValues cv, boolean bNotify) {
        Uri ret = null;
        // bNotify picks which of the two provider URIs receives the row.
        if(bNotify)
                ret = context.getContentResolver().insert(QNoteProvider.uriTodoList, cv);
            else
                ret = context.getContentResolver().insert(QNoteProvider.uriTodoList_NoNotify, cv);

            // The id is read from the last path segment of the returned Uri.
            long id = ContentUris.parseId(ret);
        return id;
    }
}
