package com.zendavel.qnote.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The page viewer's WebView (page_webview in page_activity_layout). Full-screen video is handled
 * by PageActivity's own WebChromeClient, so this only adds the constructors layout inflation needs.
 */
public class VideoEnabledWebView extends WebView {

	public VideoEnabledWebView(Context context) {
		super(context);
	}

	public VideoEnabledWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VideoEnabledWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
