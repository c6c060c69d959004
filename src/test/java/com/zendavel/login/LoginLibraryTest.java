/*
 * Logs in to the NotesServer that AppStartBase starts, through SessionManager.acquireSession,
 * using Server records built by a single helper. Each test checks the error code left in
 * ErrorHandlingContext and the returned Session's fields. The cases are a correct and a wrong
 * password, a port with no listener, verify and logout through AuthController, and automatic port
 * detection with a closed internal port.
 */
package com.zendavel.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zendavel.common.errorhandling.ErrorCode;
import com.zendavel.login.common.component.Session;
import com.zendavel.login.common.component.SessionManager;
import com.zendavel.login.controller.AuthController;
import com.zendavel.login.controller.common.ErrorHandlingContext;
import com.zendavel.login.servermanager.CommonResource;
import com.zendavel.login.vo.Server;

import com.zendavel.qnote.AppStartBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.UUID;

/**
 * The login library against the stand-in notes server on loopback, as a login screen drives it:
 * SessionManager.acquireSession, then the session CGI calls of AuthController.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginLibraryTest extends AppStartBase {
	private static Server server(int port, String password) {
		Server server = new Server();
		// a fresh id per login, so no session stored by an earlier test is reused
		server.setID(UUID.randomUUID().toString());
		server.setName("nas");
		server.setHost("127.0.0.1");
		server.setPort(String.valueOf(port));
		server.setInternalPort(String.valueOf(port));
		server.setExternalPort(String.valueOf(port));
		server.setPortKeyInByUser(String.valueOf(port));
		server.setSSL("0");
		server.setUsername("admin");
		server.setPassword(password);
		return server;
	}

	@Test
	public void rightPasswordGivesSessionAndServerIsKept() {
		Server server = server(notesServer.getPort(), "secret");
		ErrorHandlingContext ctx = new ErrorHandlingContext();

		Session session = SessionManager.getSingletonObject().acquireSession(server, ctx);

		assertEquals(ErrorCode.LOGIN_SUCCESS, ctx.getErrorCode());
		assertTrue(session.getSid().length() > 0);
		assertEquals("http://", session.getSSL());
		// The session keeps the port with a leading colon, for example ":41234".
		assertEquals(":" + notesServer.getPort(), session.getPort());
		// After a successful login the server record can be fetched by its id, with the address
		// and port that worked.
		Server kept = CommonResource.getServerController().getServer(server.getID());
		assertEquals("127.0.0.1", kept.getHost());
		assertEquals("127.0.0.1", kept.getLastConnectAddr());
		assertEquals(String.valueOf(notesServer.getPort()), kept.getLastConnectPort());
	}

	@Test
	public void wrongPasswordGivesWrongPasswordError() {
		ErrorHandlingContext ctx = new ErrorHandlingContext();

		Session session = SessionManager.getSingletonObject()
				.acquireSession(server(notesServer.getPort(), "wrong"), ctx);

		assertEquals(ErrorCode.LOGIN_WRONG_USERNAME_OR_PASSWORD, ctx.getErrorCode());
		// A failed login still returns a Session, but with an empty sid.
		assertEquals("", session.getSid());
	}

	@Test
	public void closedPortGivesNoNetworkError() throws Exception {
		// Binding port 0 takes a free port, and closing the socket leaves it without a listener,
		// so the connection should be refused.
		ServerSocket socket = new ServerSocket(0);
		int closedPort = socket.getLocalPort();
		socket.close();
		ErrorHandlingContext ctx = new ErrorHandlingContext();

		Session session = SessionManager.getSingletonObject().acquireSession(server(closedPort, "secret"), ctx);

		assertEquals(ErrorCode.LOGIN_NO_NETWORK, ctx.getErrorCode());
		assertEquals("", session.getSid());
	}

	@Test
	public void verifyAndLogoutThroughTheCgi() {
		ErrorHandlingContext ctx = new ErrorHandlingContext();
		Session session = SessionManager.getSingletonObject()
				.acquireSession(server(notesServer.getPort(), "secret"), ctx);
		// The copy is taken before logout so that logout clears only the copy's sid, while the
		// original keeps the old sid for the final verify.
		Session loggedOut = new Session(session);

		assertTrue(AuthController.verify(session, ctx));
		assertEquals(ErrorCode.LOGIN_SUCCESS, ctx.getErrorCode());

		assertTrue(AuthController.logout(loggedOut, ctx));
		assertEquals("", loggedOut.getSid());

		// the server has dropped the sid: verifying the old session now fails with error 3
		assertFalse(AuthController.verify(session, ctx));
		assertEquals(ErrorCode.LOGIN_WRONG_USERNAME_OR_PASSWORD, ctx.getErrorCode());
	}

	@Test
	public void autoDetectedPortIsTheOneLoggedInTo() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int closedPort = socket.getLocalPort();
		socket.close();
		Server server = server(notesServer.getPort(), "secret");
		// With detection on and the internal port closed, the success expected below means the
		// library fell back to the working port.
		server.setDetectPortAuto(1);
		server.setInternalPort(String.valueOf(closedPort));
		ErrorHandlingContext ctx = new ErrorHandlingContext();

		Session session = SessionManager.getSingletonObject().acquireSession(server, ctx);

		assertEquals(ErrorCode.LOGIN_SUCCESS, ctx.getErrorCode());
		assertEquals(":" + notesServer.getPort(), session.getPort());
	}
}
