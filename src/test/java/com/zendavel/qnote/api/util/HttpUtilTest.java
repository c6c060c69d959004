/*
 * Points BookApi at a loopback port that was bound and then closed, so nothing listens there and
 * the connection is refused. Both the book-list call and a single-book read must come back with
 * status -2 and null data. Each test finds its own port and runs on its own.
 */
package com.zendavel.qnote.api.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zendavel.qnote.api.BookApi;
import com.zendavel.qnote.api.model.ReturnMessage;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A refused connection: HttpUtil answers status -2, and the API clients pass it on as the call's
 * status.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {

	@Test
	public void refusedConnectionGivesStatusMinusTwo() throws Exception {
		// Port 0 asks the system for any free port. The socket is closed at once, so that port has
		// no listener by the time BookApi connects.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = socket.getLocalPort();
		socket.close();

		ReturnMessage<?> message = new BookApi("http://127.0.0.1:" + port + "/qnote/").get_list("sid");

		assertEquals(-2, message.getStatus().intValue());
		assertNull(message.getData());
	}

	@Test
	public void refusedConnectionGivesStatusMinusTwoForABooksRead() throws Exception {
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = socket.getLocalPort();
		socket.close();

		ReturnMessage<?> message = new BookApi("http://127.0.0.1:" + port + "/qnote/").read("sid", 3);

		assertEquals(-2, message.getStatus().intValue());
		assertNull(message.getData());
	}
}
