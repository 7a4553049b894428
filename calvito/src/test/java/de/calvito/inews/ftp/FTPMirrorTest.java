/*
 * Checks how FTPMirror combines several FtpConnectionProviders. Provider throws the exception it
 * was made with when that is a ConnectionCountException, ServerException or IOException. Otherwise
 * it hands out its single connection and records the one it is asked to close. failure builds a
 * mirror over one provider per exception and returns what getConnection throws. When every
 * provider fails, the mirror throws the weightiest error with the others' messages in brackets:
 * DOWN over OFFLINE, OFFLINE over a full count, a full count over an IOException. The mirror takes
 * the error's state after a failure and ONLINE after a success, keeps its own connection limit and
 * hands closing back to the provider.
 */
package de.calvito.inews.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

public class FTPMirrorTest {

	/**
	 * A provider that fails with the given exception, or else hands out one connection.
	 */
	static class Provider implements FtpConnectionProvider {
		final Exception failure;
		/**
		 * One connection per provider, so assertSame can tell which provider served a request.
		 */
		final FTPConnection connection = new FTPConnection("localhost", "u", "p");
		FTPConnection closed;

		Provider(Exception failure) {
			this.failure = failure;
		}

		/**
		 * A null failure matches none of the checks, so the provider hands out its connection.
		 */
		public FTPConnection getConnection() throws ConnectionCountException, ServerException, IOException {
			if (failure instanceof ConnectionCountException) {
				throw (ConnectionCountException) failure;
			}
			if (failure instanceof ServerException) {
				throw (ServerException) failure;
			}
			if (failure instanceof IOException) {
				throw (IOException) failure;
			}
			return connection;
		}

		public void closeConnection(FTPConnection connection) {
			closed = connection;
		}
	}

	static Exception failure(Exception... failures) {
		Provider[] providers = new Provider[failures.length];
		for (int i = 0; i < failures.length; i++) {
			providers[i] = new Provider(failures[i]);
		}
		FTPMirror mirror = new FTPMirror("M", Arrays.asList(providers));
		try {
			mirror.getConnection();
		} catch (Exception e) {
			return e;
		}
		// fail always throws; the return only lets the method compile.
		fail("every server fails");
		return null;
	}

	@Test
	public void reportsTheMostImportantErrorAndTheOthersInBrackets() {
		// OFFLINE first, DOWN second: DOWN wins and the other message follows in brackets, "down
		// (offline)".
		ServerException down = (ServerException) failure(new ServerException("offline", ServerConnector.OFFLINE),
				new ServerException("down", ServerConnector.DOWN));
		assertEquals(ServerConnector.DOWN, down.getServerState());
		assertEquals("down (offline)", down.getMessage());

		// A ServerException outranks a full count, giving "offline (full)".
		ServerException offline = (ServerException) failure(new ConnectionCountException("full"),
				new ServerException("offline", ServerConnector.OFFLINE));
		assertEquals(ServerConnector.OFFLINE, offline.getServerState());
		assertEquals("offline (full)", offline.getMessage());

		// Only the type is checked here: a full count outranks an IOException.
		assertEquals(ConnectionCountException.class,
				failure(new IOException("broken"), new ConnectionCountException("full")).getClass());
		// A single failure keeps its own message, with nothing in brackets.
		assertEquals("broken", failure(new IOException("broken")).getMessage());
	}

	@Test
	public void takesStateOfTheErrorAndRoutesConnectionsBack() throws Exception {
		Provider failing = new Provider(new ServerException("no device", ServerConnector.NO_DEVICE));
		FTPMirror mirror = new FTPMirror("M", Arrays.asList(failing));
		try {
			mirror.getConnection();
			fail("the only server fails");
		} catch (ServerException e) {
			assertEquals(ServerConnector.NO_DEVICE, mirror.getServerState());
		}

		Provider working = new Provider(null);
		// The failing provider comes first, so the connection can only come from the working one
		// after the mirror moves on.
		mirror = new FTPMirror("M", Arrays.asList(failing, working));
		mirror.setMaxConnections(1);
		FTPConnection connection = mirror.getConnection();
		assertSame(working.connection, connection);
		assertEquals(ServerConnector.ONLINE, mirror.getServerState());
		try {
			// The working provider would hand out again, so the ConnectionCountException can only
			// come from the mirror's limit of one.
			mirror.getConnection();
			fail("one connection is the limit");
		} catch (ConnectionCountException e) {
		}
		mirror.closeConnection(connection);
		// Closing through the mirror reaches the provider that handed the connection out.
		assertSame(connection, working.closed);
	}
}
