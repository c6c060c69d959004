package com.zendavel.login.common;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * What network the device is on, read from its network interfaces.
 */
public class SystemConfig {
	/**
	 * On a network where the NAS's LAN address is in the same subnet.
	 */
	public static final int CONNECTIVE_TYPE_WIFI = 1;
	/**
	 * On a mobile network only.
	 */
	public static final int CONNECTIVE_TYPE_3G = 2;
	/**
	 * On Wi-Fi (or cable), but not in the NAS's subnet.
	 */
	public static final int CONNECTIVE_TYPE_WIFI_EXTERNAL = 3;

	/**
	 * WIFI when an interface of the device is in the subnet of nasLanIp, WIFI_EXTERNAL when the
	 * device is on a Wi-Fi or wired network elsewhere, 3G when only a mobile interface is up.
	 */
	public static int getConnectiveType(String nasLanIp) {
		boolean hasLocalNetwork = false;
		try {
			byte[] nas = InetAddress.getByName(nasLanIp).getAddress();
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp())
					continue;
				for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
					if (sameSubnet(ia.getAddress().getAddress(), nas, ia.getNetworkPrefixLength()))
						return CONNECTIVE_TYPE_WIFI;
				}
				String name = ni.getName();
				if (!ni.isLoopback() && !name.startsWith("rmnet") && !name.startsWith("ccmni")
						&& !name.startsWith("pdp") && !name.startsWith("ppp"))
					hasLocalNetwork = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hasLocalNetwork ? CONNECTIVE_TYPE_WIFI_EXTERNAL : CONNECTIVE_TYPE_3G;
	}

	private static boolean sameSubnet(byte[] a, byte[] b, int prefixLength) {
		if (a.length != b.length || prefixLength <= 0)
			return false;
		for (int bit = 0; bit < prefixLength && bit < a.length * 8; bit++) {
			int mask = 0x80 >> (bit % 8);
			if ((a[bit / 8] & mask) != (b[bit / 8] & mask))
				return false;
		}
		return true;
	}

	/**
	 * True when the device still has the address deviceIP, i.e. it is on the network where a
	 * session was made.
	 */
	public static boolean sameDomain(String deviceIP) {
		if (deviceIP == null)
			return false;
		return deviceIP.equals(getIPAddress(true)) || deviceIP.equals(getIPAddress(false));
	}

	/**
	 * The device's first non-loopback IPv4 (useIPv4 true) or IPv6 address, or "" when it has
	 * none.
	 */
	public static String getIPAddress(boolean useIPv4) {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp() || ni.isLoopback())
					continue;
				for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
					if (useIPv4 && addr instanceof Inet4Address)
						return addr.getHostAddress();
					if (!useIPv4 && addr instanceof Inet6Address) {
						String host = addr.getHostAddress();
						int zone = host.indexOf('%');
						return zone < 0 ? host : host.substring(0, zone);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
}
