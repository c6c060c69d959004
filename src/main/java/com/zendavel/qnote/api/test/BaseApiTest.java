/*
 * Base class for the API tests. It holds the server URL, the login credentials and device id that
 * every test class reuses, plus a debug logger.
 */
package com.zendavel.qnote.api.test;

import android.test.InstrumentationTestCase;
import android.util.Log;

public class BaseApiTest extends InstrumentationTestCase {

    protected static final String HOST = "http://203.0.113.23/qnote/";
    protected static final String USER = "admin";
    protected static final String CORRECT_PASSWORD ="<password>";
    protected static final String WRONG_PASSWORD ="wrong-password";
    /**
     * Sent as the device id on every login and every sync_meta call.
     */
    protected static final String DEVICE_ID ="unitest";


    /**
     * Writes at debug level under the "unit-test" tag.
     */
    protected void log(String log){
        Log.d("unit-test", log);
    }

}
