/*
 * Exports one contact as a vCard file. The lookup key for the given data URI is read, the
 * contact's vCard is opened from the contacts provider's vCard URI and read in full, and it is
 * written to Contacts.vcf at the root of external storage, replacing any earlier file.
 */
package com.zendavel.qnote.utility;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ContactUtils {
	
    /**
     * Reads LOOKUP_KEY from the first row of the query, and the cursor is closed in every case.
     */
    private static String getContactLookup(Context context, Uri dataUri) {
        final String[] PROJECTION = new String[] { ContactsContract.Data.LOOKUP_KEY };
        Cursor cursor = context.getContentResolver().query(dataUri, PROJECTION, null, null, null);
        try {
            cursor.moveToFirst();
            return cursor.getString(0);
        } finally {
            cursor.close();
        }
    }
    
    /**
     * Returns the path that was written, or null when the vCard stream was empty; the input stream
     * is closed on every path.
     */
    public static String createVCard(Context context, Uri dataUri) throws IOException
    {
        ContentResolver cr = context.getContentResolver();
        AssetFileDescriptor fd = 
            cr.openAssetFileDescriptor(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, getContactLookup(context, dataUri)), "r");
        FileInputStream fis = fd.createInputStream();
        try {
        // The buffer is sized from the declared length and filled by repeated reads.
        byte[] buf = new byte[(int) fd.getDeclaredLength()];
        int total = 0;
        int n;
        // Stops when the buffer is full or read returns 0 or -1 at the end of the stream.
        while (total < buf.length && (n = fis.read(buf, total, buf.length - total)) > 0) {
            total += n;
        }
        
        String FilePath = null;
        if(total > 0)
        {
            // The bytes are decoded with the platform default charset, and getBytes below encodes
            // them again with the same charset.
            final String vCard = new String(buf, 0, total);
            final String vfile = "Contacts.vcf";
            FilePath = Environment.getExternalStorageDirectory().toString() + File.separator + vfile;
            FileOutputStream mFileOutputStream = new FileOutputStream(FilePath, false);
            try {
                mFileOutputStream.write(vCard.getBytes());
            } finally {
                mFileOutputStream.close();
            }
        }
        return FilePath;
        } finally {
            fis.close();
        }
    }
}
