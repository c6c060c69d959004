/*
 * Starts a NotesServer process in its own network namespace, linked to the host namespace by a
 * veth pair, and waits until its output says its finder is answering. It then clicks
 * LoginActivity's scan button, advances the main looper until the scan list has a row for the
 * server's address, and taps that row to check that host and port are filled in. The @Before
 * method builds the namespace, link, addresses and broadcast route in order, then spawns the
 * server, with a daemon thread copying its output into a queue. The @After method removes them in
 * reverse order and tolerates parts already removed.
 */
package com.zendavel.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavel.qnote.LoginActivity;
import com.zendavel.qnote.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * LAN discovery from the login screen: the scan button broadcasts the finder request, the scan list
 * shows the stand-in NAS that answers it, and tapping its row fills host and port. UDPBaseControl binds UDP 8097 itself, so the stand-in runs in its own network
 * namespace, joined to this one by a veth pair; a host route sends the broadcast into the pair
 * only. Needs root (ip netns).
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
	/**
	 * Both ends sit in the same /24, so the veth link is the only path between them.
	 */
	private static final String HOST_ADDR = "10.213.77.1";
	private static final String NAS_ADDR = "10.213.77.2";

	/**
	 * nextInt(0xefff) yields 0 to 0xeffe, so the tag runs from 0x1000 to 0xfffe and is always four
	 * hex digits. Interface names such as zdf1a2ba therefore stay eight characters long.
	 */
	private final String tag = Integer.toHexString(0x1000 + new Random().nextInt(0xefff));
	private final String ns = "zdfind" + tag;
	private final String hostIf = "zdf" + tag + "a";
	private final String nasIf = "zdf" + tag + "b";
	private Process nas;
	private ActivityController<LoginActivity> login;
	/**
	 * The queue holds at most 100 lines; offer drops any line that arrives while it is full
	 * instead of blocking the reader thread.
	 */
	private final BlockingQueue<String> nasOutput = new ArrayBlockingQueue<String>(100);

	/**
	 * Runs the ip tool with stderr merged into stdout and reads all output before waitFor, so the
	 * child cannot stall on a full pipe. A non-zero exit fails the test with the command line and
	 * its output in the message.
	 */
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

	/**
	 * Catches Throwable, which also covers the AssertionError that ip raises on a non-zero exit,
	 * so teardown carries on after any step fails.
	 */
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
		// After the move, nasIf can only be configured through "netns exec ns", as the following
		// steps do.
		ip("link", "set", nasIf, "netns", ns);
		ip("addr", "add", HOST_ADDR + "/24", "dev", hostIf);
		ip("link", "set", hostIf, "up");
		ip("netns", "exec", ns, "ip", "addr", "add", NAS_ADDR + "/24", "dev", nasIf);
		ip("netns", "exec", ns, "ip", "link", "set", nasIf, "up");
		ip("netns", "exec", ns, "ip", "link", "set", "lo", "up");
		// the finder broadcast (255.255.255.255) goes into the veth pair, not onto any other network
		ip("route", "add", "255.255.255.255/32", "dev", hostIf);

		// Under Maven Surefire the test class path is in surefire.test.class.path; otherwise this
		// JVM's own class path is used, so the child JVM can load server.NotesServer.
		String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Wrapping the JVM in "ip netns exec" places the child process and every socket it opens
		// inside ns.
		nas = new ProcessBuilder("ip", "netns", "exec", ns, java, "-cp", classPath, "server.NotesServer",
				"--finder", "0.0.0.0", "0", "admin", "secret").redirectErrorStream(true).start();
		// Drains the server's output so the child never blocks writing it, and so the test can
		// poll it line by line.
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
		// A daemon thread still blocked in readLine does not keep the JVM alive.
		reader.setDaemon(true);
		reader.start();
	}

	@After
	public void stopNas() {
		// Each step is null-checked because setup may fail before nas or login is assigned.
		if (login != null)
			login.pause();
		if (nas != null)
			nas.destroyForcibly();
		// Deleting hostIf also removes its peer, and the route through it may already be gone, so
		// these steps go through quietly.
		quietly("route", "del", "255.255.255.255/32", "dev", hostIf);
		quietly("link", "del", hostIf);
		quietly("netns", "del", ns);
	}

	@Test
	public void scanListsTheStandIn_tappingItsRowFillsHostAndPort() throws Exception {
		// Stays -1 if no URL line arrives before "finder answering"; the port assertion then
		// compares against "-1".
		int webPort = -1;
		boolean answering = false;
		// Real-time deadline of 30 s; the 1 s poll timeout makes the loop recheck it regularly.
		long end = System.currentTimeMillis() + 30000;
		Pattern portLine = Pattern.compile("http://127\\.0\\.0\\.1:(\\d+)/qnote/");
		while (!answering && System.currentTimeMillis() < end) {
			String line = nasOutput.poll(1, TimeUnit.SECONDS);
			if (line == null)
				continue;
			Matcher m = portLine.matcher(line);
			if (m.find())
				webPort = Integer.parseInt(m.group(1));
			// The loop stops at the "finder answering" line, so a URL line is only captured if it
			// comes before it.
			answering = line.startsWith("finder answering");
		}
		assertTrue("stand-in finder did not start: " + nasOutput, answering);

		login = Robolectric.buildActivity(LoginActivity.class).setup();
		LoginActivity activity = login.get();
		activity.findViewById(R.id.login_scan_button).performClick();
		ListView list = (ListView) activity.findViewById(R.id.login_scan_list);
		View row = null;
		// Each pass waits 200 ms of real time for UDP replies, then advances the fake clock by 500
		// ms.
		end = System.currentTimeMillis() + 10000;
		while (row == null && System.currentTimeMillis() < end) {
			Thread.sleep(200);
			// the screen reads the replies once a second on its own clock
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			for (int i = 0; i < list.getChildCount(); i++) {
				View child = list.getChildAt(i);
				// Assumes every child row has a tv_hostip TextView; if several rows match, the
				// last one is kept.
				if (NAS_ADDR.equals(((TextView) child.findViewById(R.id.tv_hostip)).getText().toString()))
					row = child;
			}
		}
		assertNotNull("no row for " + NAS_ADDR + " in the scan list", row);
		assertEquals("NotesStandIn", ((TextView) row.findViewById(R.id.tv_name_autoscan)).getText().toString());

		// A tap is a DOWN and an UP 50 ms apart at point (1,1) of the row; the following idle runs
		// whatever the click posted.
		long t = SystemClock.uptimeMillis();
		row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(NAS_ADDR, ((EditText) activity.findViewById(R.id.login_host)).getText().toString());
		// The port field must hold the web port the server printed, not the UDP finder port.
		assertEquals(String.valueOf(webPort), ((EditText) activity.findViewById(R.id.login_port)).getText().toString());
	}
}
