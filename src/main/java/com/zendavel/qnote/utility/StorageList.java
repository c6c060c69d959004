package com.zendavel.qnote.utility;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Lists the mount paths of the device's storage volumes for the download-folder picker. The
 * first path is the primary volume.
 */
public class StorageList {
	
	private Activity mActivity = null;
	private StorageManager mStorageManager = null;
	
	public StorageList(Activity activity) {
		mActivity = activity;
		if (mActivity != null) {
			mStorageManager = (StorageManager) mActivity.getSystemService(Context.STORAGE_SERVICE);
		}
	}
	
	/**
	 * Asks the storage manager for its volume paths. Where the platform does not offer them, the
	 * roots of the app's external files folders are used, and the primary external storage as the
	 * last resort, so the array is never empty.
	 */
	public String[] getVolumePaths() {
		String[] paths = null;
		try {
			Method getVolumePaths = mStorageManager.getClass().getMethod("getVolumePaths");
			paths = (String[]) getVolumePaths.invoke(mStorageManager);
		} catch (Exception e) {
			Log.d("StorageList", "getVolumePaths: " + e.toString());
		}
		
		if (paths == null || paths.length == 0) {
			ArrayList<String> list = new ArrayList<String>();
			File[] dirs = mActivity.getExternalFilesDirs(null);
			for (int i = 0; dirs != null && i < dirs.length; i++) {
				if (dirs[i] == null)
					continue;
				// The app folder is <volume>/Android/data/<package>/files; the volume is the part
				// before /Android/.
				String path = dirs[i].getAbsolutePath();
				int idx = path.indexOf("/Android/data/");
				if (idx > 0)
					path = path.substring(0, idx);
				if (!list.contains(path))
					list.add(path);
			}
			if (list.size() == 0)
				list.add(Environment.getExternalStorageDirectory().getAbsolutePath());
			paths = list.toArray(new String[list.size()]);
		}
		return paths;
	}
}
