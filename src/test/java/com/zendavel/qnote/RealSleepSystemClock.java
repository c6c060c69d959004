package com.zendavel.qnote;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Robolectric's SystemClock.sleep only moves the fake clock on. SessionManager.pingTable waits with
 * it for its ping threads, so under the default shadow a login off the main thread finds no
 * address. This shadow lets the time pass for real, then moves the fake clock on as usual.
 */
@Implements(SystemClock.class)
public class RealSleepSystemClock extends ShadowPausedSystemClock {

	@Implementation
	protected static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		ShadowPausedSystemClock.sleep(millis);
	}
}
