package com.zendavel.login.common;

import android.app.Activity;

/**
 * Base class of the app's plain (non-fragment) activities: the launch screen and the widget
 * dispatcher.
 */
public class CommonActivity extends Activity {
}
