package com.zendavel.qnote.bookview;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The platform's ContentResolver.query runs the query before it returns the cursor (it calls
 * getCount). Robolectric's returns the provider's lazy cursor, so a statement the app sends as
 * "rawQuery/Update ..." and closes unread would never run. This shadow does what the platform does.
 */
@Implements(ContentResolver.class)
public class ShadowQueryingContentResolver extends ShadowContentResolver {
	@Implementation
	@Override
	protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cur = super.query(uri, projection, selection, selectionArgs, sortOrder);
		if (cur != null)
			cur.getCount();
		return cur;
	}
}
