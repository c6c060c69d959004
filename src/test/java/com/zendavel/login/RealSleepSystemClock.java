package com.zendavel.login;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Robolectric's clock with a SystemClock.sleep that really waits. SessionManager.pingTable starts a
 * reachability probe per address on its own thread and then waits in SystemClock.sleep steps for
 * them; with Robolectric's sleep, which only moves the fake clock, the wait ends before any probe
 * returns and every address is dropped.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealSleepSystemClock extends ShadowPausedSystemClock {
	@Implementation
	protected static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
