/*
 * Holds one page row's views and the last bound page ID and version, which PageAdapter.bindView
 * compares to skip reloading an unchanged thumbnail.
 */
package com.zendavel.qnote.bookview;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PageListViewHolder {
	RelativeLayout pageItem;
	ImageView thumbImg;
	TextView pageTitle;
	TextView pageDate;
	TextView pageContent;
	RelativeLayout settingLayout;
	Button settingBtn;
	String pageContentText;
	String encrypt_code_md5 = null;
    String encrypt_code_tmp = null;
	int encryptType;
	int pageID;
	int ver;
}
