// Stand-in for the peer-to-peer tunnel wrapper (maps a remote NAS port to a local 127.0.0.1 port).
// No tunnel library is available: no tunnel is ever opened and add() reports failure.
package com.zendavel.common.connectivity;

public class TutkTunnelWrapper {

	private static TutkTunnelWrapper sInstance;
	private static int sRefCount;

	private TutkTunnelWrapper() {
	}

	public static synchronized TutkTunnelWrapper acquireSingletonObject() {
		if (sInstance == null) {
			sInstance = new TutkTunnelWrapper();
		}
		sRefCount++;
		return sInstance;
	}

	public static synchronized void releaseSingletonObject() {
		if (sRefCount > 0) {
			sRefCount--;
		}
		if (sRefCount == 0) {
			sInstance = null;
		}
	}

	public void reconnect(String vlinkId) {
		// no tunnel to reconnect
	}

	/** Returns the local port mapped to remotePort, or -1 when no tunnel could be opened. */
	public int add(String vlinkId, int remotePort) {
		return -1;
	}
}
