package com.zendavel.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zendavel.login.servermanager.component.UDPBaseControl;
import com.zendavel.login.vo.ServerDeviceItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * LAN discovery: UDPBaseControl broadcasts the finder request and lists the stand-in NAS that
 * answers it. UDPBaseControl binds UDP 8097 itself, so the stand-in runs in its own network
 * namespace, joined to this one by a veth pair; a host route sends the broadcast into the pair
 * only. Needs root (ip netns).
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
	private static final String HOST_ADDR = "10.213.77.1";
	private static final String NAS_ADDR = "10.213.77.2";

	private final String tag = Integer.toHexString(0x1000 + new Random().nextInt(0xefff));
	private final String ns = "zdfind" + tag;
	private final String hostIf = "zdf" + tag + "a";
	private final String nasIf = "zdf" + tag + "b";
	private Process nas;
	private UDPBaseControl finder;
	private final BlockingQueue<String> nasOutput = new ArrayBlockingQueue<String>(100);

	private static void ip(String... args) throws Exception {
		ArrayList<String> cmd = new ArrayList<String>();
		cmd.add("ip");
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		StringBuilder text = new StringBuilder();
		String line;
		while ((line = out.readLine()) != null)
			text.append(line).append('\n');
		assertEquals("ip " + String.join(" ", args) + ": " + text, 0, p.waitFor());
	}

	private static void quietly(String... args) {
		try {
			ip(args);
		} catch (Throwable e) {
			// already gone
		}
	}

	@Before
	public void startNasInItsOwnNamespace() throws Exception {
		ip("netns", "add", ns);
		ip("link", "add", hostIf, "type", "veth", "peer", "name", nasIf);
		ip("link", "set", nasIf, "netns", ns);
		ip("addr", "add", HOST_ADDR + "/24", "dev", hostIf);
		ip("link", "set", hostIf, "up");
		ip("netns", "exec", ns, "ip", "addr", "add", NAS_ADDR + "/24", "dev", nasIf);
		ip("netns", "exec", ns, "ip", "link", "set", nasIf, "up");
		ip("netns", "exec", ns, "ip", "link", "set", "lo", "up");
		// the finder broadcast (255.255.255.255) goes into the veth pair, not onto any other network
		ip("route", "add", "255.255.255.255/32", "dev", hostIf);

		String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		nas = new ProcessBuilder("ip", "netns", "exec", ns, java, "-cp", classPath, "server.NotesServer",
				"--finder", "0.0.0.0", "0", "admin", "secret").redirectErrorStream(true).start();
		Thread reader = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					BufferedReader out = new BufferedReader(new InputStreamReader(nas.getInputStream()));
					String line;
					while ((line = out.readLine()) != null)
						nasOutput.offer(line);
				} catch (Exception e) {
					// process ended
				}
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	@After
	public void stopNas() {
		if (finder != null)
			finder.stop();
		if (nas != null)
			nas.destroyForcibly();
		quietly("route", "del", "255.255.255.255/32", "dev", hostIf);
		quietly("link", "del", hostIf);
		quietly("netns", "del", ns);
	}

	@Test
	public void discoveryListsTheStandInWithItsNameAndAddress() throws Exception {
		int webPort = -1;
		boolean answering = false;
		long end = System.currentTimeMillis() + 30000;
		Pattern portLine = Pattern.compile("http://127\\.0\\.0\\.1:(\\d+)/qnote/");
		while (!answering && System.currentTimeMillis() < end) {
			String line = nasOutput.poll(1, TimeUnit.SECONDS);
			if (line == null)
				continue;
			Matcher m = portLine.matcher(line);
			if (m.find())
				webPort = Integer.parseInt(m.group(1));
			answering = line.startsWith("finder answering");
		}
		assertTrue("stand-in finder did not start: " + nasOutput, answering);

		finder = new UDPBaseControl();
		finder.start();
		ServerDeviceItem found = null;
		end = System.currentTimeMillis() + 10000;
		while (found == null && System.currentTimeMillis() < end) {
			Thread.sleep(200);
			for (ServerDeviceItem item : new ArrayList<ServerDeviceItem>(finder.getDeviceList())) {
				if (NAS_ADDR.equals(item.getLocalAddress()))
					found = item;
			}
		}

		assertNotNull("no finder reply from " + NAS_ADDR, found);
		assertEquals("NotesStandIn", found.getServerName());
		assertEquals(webPort, found.getAdminPortNumber());
		assertTrue(found.getIsConfigured());
	}
}
