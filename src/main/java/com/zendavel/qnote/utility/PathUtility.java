/*
 * Turns a Uri from a picker into a file-system path, chosen by scheme. File Uris give their path
 * directly. Document Uris are mapped by provider authority either to a path or to a downloads or
 * MediaStore query. Other content Uris are queried for their _data column through getDataColumn.
 * Every failure, including a RuntimeException thrown while parsing or querying, ends in null
 * rather than an exception, so callers must check for null.
 */
package com.zendavel.qnote.utility;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

/**
 * Resolves a picked Uri to a local absolute path.
 */
public class PathUtility {

	/**
	 * Handles file Uris, DocumentsContract Uris of external storage, downloads and media, and
	 * content Uris whose provider exposes the _data column. Anything else gives null.
	 */
	public static String getPathFromUri(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		if (!"content".equalsIgnoreCase(uri.getScheme())) {
			return null;
		}
		// RuntimeExceptions from the steps below, such as NumberFormatException from a non-numeric
		// download id, end in the catch and give null.
		try {
			if (DocumentsContract.isDocumentUri(context, uri)) {
				String docId = DocumentsContract.getDocumentId(uri);
				String authority = uri.getAuthority();
				if ("com.android.externalstorage.documents".equals(authority)) {
					// Ids here are volume:relative path, and the limit of 2 keeps any later colons
					// inside the path. Only the primary volume maps: primary:Notes/a.txt becomes
					// <external storage>/Notes/a.txt, and other volumes give null.
					String[] split = docId.split(":", 2);
					if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
						return Environment.getExternalStorageDirectory() + "/" + split[1];
					}
					return null;
				} else if ("com.android.providers.downloads.documents".equals(authority)) {
					// A raw: id already holds the absolute path after its four-character prefix.
					if (docId.startsWith("raw:")) {
						return docId.substring(4);
					}
					// Any other id must be a number, which is appended to the public downloads Uri
					// and looked up there.
					Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
					return getDataColumn(context, contentUri, null, null);
				} else if ("com.android.providers.media.documents".equals(authority)) {
					// Media ids are type:row id; for example, image:42 queries the external images
					// table for _id 42. An unknown type or a missing id part gives null.
					String[] split = docId.split(":", 2);
					Uri contentUri = null;
					if ("image".equals(split[0])) {
						contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					} else if ("video".equals(split[0])) {
						contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
					} else if ("audio".equals(split[0])) {
						contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
					}
					if (contentUri == null || split.length < 2) {
						return null;
					}
					return getDataColumn(context, contentUri, "_id=?", new String[] { split[1] });
				}
				return null;
			}
			return getDataColumn(context, uri, null, null);
		} catch (RuntimeException e) {
			Log.d("PathUtility", e.toString());
			return null;
		}
	}

	/**
	 * Queries only the _data column and returns the first row's value. It gives null when the
	 * cursor is null, the column is absent or no row exists.
	 */
	private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
		String path = null;
		Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, selection, selectionArgs, null);
		if (cursor != null) {
			int idx = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
			if (idx >= 0 && cursor.moveToFirst()) {
				path = cursor.getString(idx);
			}
			cursor.close();
		}
		return path;
	}
}
