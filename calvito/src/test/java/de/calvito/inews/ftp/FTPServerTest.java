/*
 * Checks how FTPServer counts open connections, refuses requests beyond its limit, handles a
 * refused login and an unreachable host, and reuses connections through FTPConnectionManager.
 * After each step the tests read getConnectionCount and getServerState, so a slot that is never
 * given back shows up as a wrong count.
 */
package de.calvito.inews.ftp;

import static de.calvito.TestSupport.PASSWORD;
import static de.calvito.TestSupport.USER;
import static de.calvito.TestSupport.standIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class FTPServerTest {

	@Test
	public void countsConnectionsAndRefusesBeyondItsLimit() throws Exception {
		// With a limit of 1, one open connection fills the server, so a second request must throw
		// ConnectionCountException and leave the count at 1.
		FTPServer server = standIn(1);
		FTPConnection connection = server.getConnection();
		assertEquals(ServerConnector.ONLINE, server.getServerState());
		assertEquals(1, server.getConnectionCount());
		try {
			server.getConnection();
			fail("a second connection is beyond the limit");
		} catch (ConnectionCountException e) {
			assertEquals(1, server.getConnectionCount());
		}
		server.closeConnection(connection);
		assertEquals(0, server.getConnectionCount());
		// A connection that is already closed no longer belongs to the server, so closing it again
		// throws IOException and the count stays at 0.
		try {
			server.closeConnection(connection);
			fail("a closed connection is not the server's any more");
		} catch (IOException e) {
			assertEquals(0, server.getConnectionCount());
		}
		server.closeConnection(server.getConnection());

		// Without a limit the connections are counted all the same.
		FTPServer unlimited = standIn(-1);
		FTPConnection open = unlimited.getConnection();
		assertEquals(1, unlimited.getConnectionCount());
		unlimited.closeConnection(open);
		assertEquals(0, unlimited.getConnectionCount());
	}

	@Test
	public void refusedLoginLeavesTheStateAndFreesTheSlot() throws Exception {
		FTPServer server = new FTPServer("localhost", USER, "wrong", FTPServer.ALWAYS, 1);
		// The handler collects the records sent to the package logger, so the test can check that
		// the failed login is logged once, with the thrown exception attached.
		final List<LogRecord> records = new ArrayList<LogRecord>();
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				records.add(record);
			}
			public void flush() {
			}
			public void close() {
			}
		};
		Logger.getLogger("de.calvito.inews").addHandler(handler);
		try {
			server.getConnection();
			fail("the password is wrong");
		} catch (IOException e) {
			// 530 is the FTP reply code for a refused login.
			assertTrue(e.getMessage(), e.getMessage().startsWith("530"));
			// Called from the package's own code, so the failure is logged.
			assertEquals(1, records.size());
			assertSame(e, records.get(0).getThrown());
		} finally {
			Logger.getLogger("de.calvito.inews").removeHandler(handler);
		}
		// After the refused login the state is -1 rather than ONLINE, and the reserved slot has
		// been given back.
		assertEquals(-1, server.getServerState());
		assertEquals(0, server.getConnectionCount());
	}

	@Test
	public void unreachableServerIsDown() throws Exception {
		// Names under .invalid never resolve, so each attempt fails. The second attempt shows that
		// the state stays DOWN and that no slot is kept after repeated failures.
		FTPServer server = new FTPServer("nohost.invalid", USER, PASSWORD, FTPServer.ALWAYS, 1);
		for (int attempt = 0; attempt < 2; attempt++) {
			try {
				server.getConnection();
				fail("no server answers");
			} catch (ServerException e) {
				assertEquals(ServerConnector.DOWN, e.getServerState());
			}
		}
		assertEquals(ServerConnector.DOWN, server.getServerState());
		assertEquals(0, server.getConnectionCount());
	}

	@Test
	public void managerReusesIdleConnectionsButNotDirtyOnes() throws Exception {
		FTPServer server = standIn(1);
		FTPConnectionManager manager = new FTPConnectionManager(server);
		FTPConnection first = manager.getConnection();
		manager.closeConnection(first);
		// A clean connection handed back to the manager stays open and is returned again, so the
		// server still counts one.
		assertSame(first, manager.getConnection());
		assertEquals(1, server.getConnectionCount());
		// A dirty connection is closed at the server when it is handed back, so the next request
		// gets a new one.
		first.markDirty(true);
		manager.closeConnection(first);
		assertEquals(0, server.getConnectionCount());
		FTPConnection second = manager.getConnection();
		assertNotSame(first, second);
		assertEquals(ServerConnector.ONLINE, manager.getServerState());
		manager.closeConnection(second);
	}
}
