/*
 * Part of the stand-in for the NAS (see NotesServer): answers the app's LAN finder broadcast on UDP
 * 8097 with the server's name and web port, as a NAS's finder service does. Packet layout as the
 * app's login library sends and reads it (login.udp.util.FinderCmdHeader and Protocols):
 *   header, 24 bytes, little-endian: 0..7 preamble "ZDFIND" + "Cl" (request) or "Se" (reply),
 *   8..9 cmd (1 = who is there), 12..17 sender MAC, 20..23 length of the tag area;
 *   then tags [1-byte id][1-byte length][data]: 1 server name, 3 MAC, 0x20 configured flag,
 *   0x35 admin web port.
 * Broadcasts reach only a socket bound to the wildcard (0.0.0.0) or broadcast address.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;

public class FinderResponder {

	public static final int FINDER_PORT = 8097;
	static final int HEADER_LENGTH = 24;
	static final int TAG_NAME = 1, TAG_MAC = 3, TAG_CONFIGURED = 0x20, TAG_WEB_PORT = 0x35;

	private final DatagramSocket socket;
	private final String name;
	private final int webPort;
	private final byte[] mac;
	private Thread thread;

	public FinderResponder(InetAddress bindAddress, String name, int webPort) throws SocketException {
		this(bindAddress, FINDER_PORT, name, webPort);
	}

	public FinderResponder(InetAddress bindAddress, int udpPort, String name, int webPort) throws SocketException {
		socket = new DatagramSocket(null);
		socket.setReuseAddress(true);
		socket.setBroadcast(true);
		socket.bind(new InetSocketAddress(bindAddress, udpPort));
		this.name = name;
		this.webPort = webPort;
		this.mac = macOf(name);
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public void start() {
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buf = new byte[1024];
				while (!socket.isClosed()) {
					DatagramPacket in = new DatagramPacket(buf, buf.length);
					try {
						socket.receive(in);
						if (isRequest(buf, in.getLength())) {
							byte[] out = reply();
							socket.send(new DatagramPacket(out, out.length, in.getAddress(), in.getPort()));
						}
					} catch (IOException e) {
						if (!socket.isClosed()) {
							e.printStackTrace();
						}
					}
				}
			}
		}, "finder-responder");
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() {
		socket.close();
	}

	/** A request: the client preamble bytes "Cl" at 6..7 and cmd 1. */
	static boolean isRequest(byte[] p, int len) {
		return len >= 10 && p[6] == 0x43 && p[7] == 0x6c && (p[8] & 0xff | (p[9] & 0xff) << 8) == 1;
	}

	byte[] reply() {
		ByteArrayOutputStream tags = new ByteArrayOutputStream();
		byte[] nameBytes = name.getBytes(Request.UTF8);
		tag(tags, TAG_NAME, nameBytes, Math.min(nameBytes.length, 255));
		tag(tags, TAG_MAC, mac, 6);
		tag(tags, TAG_CONFIGURED, new byte[] { 1 }, 1);
		tag(tags, TAG_WEB_PORT, new byte[] { (byte) webPort, (byte) (webPort >> 8), (byte) (webPort >> 16), (byte) (webPort >> 24) }, 4);
		byte[] body = tags.toByteArray();
		byte[] out = new byte[HEADER_LENGTH + body.length];
		byte[] preamble = { 'Z', 'D', 'F', 'I', 'N', 'D', 0x53, 0x65 };
		System.arraycopy(preamble, 0, out, 0, 8);
		out[8] = 1;
		System.arraycopy(mac, 0, out, 12, 6);
		for (int i = 0; i < 4; i++) {
			out[20 + i] = (byte) (body.length >> (8 * i));
		}
		System.arraycopy(body, 0, out, HEADER_LENGTH, body.length);
		return out;
	}

	private static void tag(ByteArrayOutputStream out, int id, byte[] data, int len) {
		out.write(id);
		out.write(len);
		out.write(data, 0, len);
	}

	/** A locally administered MAC address derived from the server name, stable across runs. */
	static byte[] macOf(String name) {
		int h = name.hashCode();
		return new byte[] { 0x02, 0x00, (byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h };
	}
}
