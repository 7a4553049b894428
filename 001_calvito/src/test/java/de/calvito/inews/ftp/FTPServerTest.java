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

import org.junit.Test;

public class FTPServerTest {

	@Test
	public void countsConnectionsAndRefusesBeyondItsLimit() throws Exception {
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
		try {
			server.closeConnection(connection);
			fail("a closed connection is not the server's any more");
		} catch (IOException e) {
			assertEquals(0, server.getConnectionCount());
		}
		server.closeConnection(server.getConnection());
	}

	@Test
	public void refusedLoginLeavesTheStateAndFreesTheSlot() throws Exception {
		FTPServer server = new FTPServer("localhost", USER, "wrong", FTPServer.ALWAYS, 1);
		try {
			server.getConnection();
			fail("the password is wrong");
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("530"));
		}
		assertEquals(-1, server.getServerState());
		assertEquals(0, server.getConnectionCount());
	}

	@Test
	public void unreachableServerIsDown() throws Exception {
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
		assertSame(first, manager.getConnection());
		assertEquals(1, server.getConnectionCount());
		first.markDirty(true);
		manager.closeConnection(first);
		assertEquals(0, server.getConnectionCount());
		FTPConnection second = manager.getConnection();
		assertNotSame(first, second);
		assertEquals(ServerConnector.ONLINE, manager.getServerState());
		manager.closeConnection(second);
	}
}
