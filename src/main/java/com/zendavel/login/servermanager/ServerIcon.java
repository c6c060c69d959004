package com.zendavel.login.servermanager;

import com.zendavel.qnote.R;

/**
 * The icon shown for a NAS in the LAN scan list.
 */
public class ServerIcon {
	/**
	 * The rack-mount icon for rack models (a "U" unit mark after the model number, as in
	 * "TS-853U-RP"), the desktop icon for any other or unknown model.
	 */
	public static int getImageIdFromModelName(String modelName) {
		if (modelName != null && modelName.toUpperCase().matches(".*\\d+[A-Z]*U(-.*)?$"))
			return R.drawable.servericon_nas_rack;
		return R.drawable.servericon_nas;
	}
}
