/*
 * Drives real clients over loopback TCP against TyvenServer instances on free ports: watching and
 * firing across two clients, input checks and timeouts, background connects and reconnects,
 * cluster changes, shutdown and logger setup. Events reach the test through the shared listener
 * into the received queue, which tests poll with timeouts instead of expecting events at once.
 * Each test stops its own clients and servers.
 */
package com.bravotor.tyven.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.bravotor.tyven.commons.exception.TyvenClientException;
import com.bravotor.tyven.commons.exception.TyvenClientTimeoutException;
import com.bravotor.tyven.commons.exception.TyvenStartupException;
import com.bravotor.tyven.commons.utils.Cluster;
import com.bravotor.tyven.stubs.TyvenServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

/**
 * Each job of the client against the stand-in server on a free loopback port.
 */
public class TyvenClientTest {

	/**
	 * Filled from client threads and drained by the test thread, hence a blocking queue; poll with
	 * a timeout waits for late events.
	 */
	private final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

	/** Records each event as channel/namespace/text, then throws. */
	private final TyvenEventListener listener = new TyvenEventListener() {
		@Override
		public void onEvent(String channel, String namespace, byte[] message) {
			received.add(channel + "/" + namespace + "/"
					+ new String(message, StandardCharsets.UTF_8));
			// Throwing after recording checks that a failing listener does not stop later events;
			// the tests still expect every event in the queue.
			throw new IllegalStateException("listener fails");
		}
	};

	private static int freePort() throws Exception {
		// Binding port 0 lets the OS pick a free port, and closing the socket releases it for a
		// server to take.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static TyvenClient client(String servers, TyvenEventListener listener) {
		return TyvenClient.of(servers).with(listener).withTimeout(300).build();
	}

	/** Whether a thread is in connectTo, as the background reconnect is while it fails. */
	private static boolean connecting() {
		// Scans every live thread's stack, so a connectTo frame from any client in this JVM
		// counts.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getMethodName().equals("connectTo")) {
					return true;
				}
			}
		}
		return false;
	}

	/** Fires until the watcher receives the event, as the firer and the watcher may be reconnecting. */
	private String fireUntilReceived(int port, int attempts) throws Exception {
		final TyvenClient firer = client("127.0.0.1:" + port, null);
		String event = null;
		// Stops at the first event received; each attempt waits up to 200 ms, so 50 attempts bound
		// the wait at about 10 s plus firing time.
		for (int i = 0; i < attempts && event == null; i++) {
			firer.fireEvent("news", "sports", "again");
			event = received.poll(200, TimeUnit.MILLISECONDS);
		}
		firer.shutdown();
		return event;
	}

	@Test(timeout = 30000)
	public void watchFireAndReceiveAcrossTwoClients() throws Exception {
		final int port = freePort();
		final TyvenServer server = new TyvenServer(port);
		// Spaces around the hosts and the same host twice: the test expects this list to be
		// accepted and each event to arrive only once.
		final TyvenClient watcher = client(" 127.0.0.1:" + port
				+ " , 127.0.0.1:" + port, listener);
		watcher.watch("news", "sports");
		final TyvenClient firer = client("127.0.0.1:" + port, null);
		assertTrue(firer.fireEvent("news", "other", "elsewhere").isSuccess());
		assertTrue(firer.fireEvent("news", "sports", "first").isSuccess());
		assertTrue(firer.fireEvent("news", "sports",
				"second".getBytes(StandardCharsets.UTF_8), 1000L,
				TimeUnit.MILLISECONDS).isSuccess());
		assertEquals(
				new HashSet<String>(Arrays.asList("news/sports/first",
						"news/sports/second")),
				new HashSet<String>(Arrays.asList(
						received.poll(5, TimeUnit.SECONDS),
						received.poll(5, TimeUnit.SECONDS))));
		assertTrue(received.isEmpty());
		watcher.shutdown();
		firer.shutdown();
		server.stop();
	}

	@Test(timeout = 30000)
	public void refusesBlankServersAndChannelsAndTimesOut() throws Exception {
		assertThrows(TyvenStartupException.class,
				() -> TyvenClient.of(" ").build());
		// Accepts connections and never answers.
		try (ServerSocket silent = new ServerSocket(0, 50,
				InetAddress.getLoopbackAddress())) {
			// Nothing ever calls accept on this socket, yet connections still complete into its
			// backlog of 50, so the client connects and gets no answers.
			final TyvenClient client = client("127.0.0.1:"
					+ silent.getLocalPort(), null);
			assertThrows(IllegalArgumentException.class,
					() -> client.watch(" ", "sports"));
			assertThrows(IllegalArgumentException.class,
					() -> client.fireEvent("news", "", "m"));
			// With a connected link and no answer, firing with timeout 200 must end in a timeout
			// exception, not a failed result.
			assertThrows(TyvenClientTimeoutException.class,
					() -> client.fireEvent("news", "sports", "m", 200));
			client.shutdown();
		}
	}

	@Test(timeout = 30000)
	public void connectsInTheBackgroundAndAgainWhenTheServerComesBack()
			throws Exception {
		final int port = freePort();
		// No server yet: build returns and goes on connecting.
		final TyvenClient watcher = client("127.0.0.1:" + port, listener);
		try {
			watcher.watch("news", "sports");
		} catch (TyvenClientException notConnected) {
			// The channel is sent once connected.
		}
		TyvenServer server = new TyvenServer(port);
		// The watcher's channel must reach the server after a late connect, or no event would
		// arrive.
		assertEquals("news/sports/again", fireUntilReceived(port, 50));
		server.stop();
		// A new server on the same port knows no watchers, so the second delivery shows the client
		// reconnected and sent its channels again.
		server = new TyvenServer(port);
		assertEquals("news/sports/again", fireUntilReceived(port, 50));
		watcher.shutdown();
		server.stop();
	}

	@Test(timeout = 30000)
	public void changeClusterReachesTheGivenHosts() throws Exception {
		final int first = freePort();
		final int second = freePort();
		final TyvenServer firstServer = new TyvenServer(first);
		final TyvenClient watcher = client("127.0.0.1:" + first, listener);
		watcher.watch("news", "sports");
		// Stopping the server only once the link is in use, so that the stop closes it.
		assertEquals("news/sports/again", fireUntilReceived(first, 50));
		// With no hosts, the background reconnect waits for the next cluster, logging little.
		final AtomicInteger logged = new AtomicInteger();
		final AppenderSkeleton counter = new AppenderSkeleton() {
			@Override
			protected void append(LoggingEvent event) {
				logged.incrementAndGet();
			}

			@Override
			public void close() {
			}

			@Override
			public boolean requiresLayout() {
				return false;
			}
		};
		Logger.getLogger(DefaultTyvenClient.class).addAppender(counter);
		// Emptying the cluster before stopping the server leaves the reconnect that follows no
		// host to try.
		watcher.changeCluster(new Cluster());
		firstServer.stop();
		Thread.sleep(500);
		Logger.getLogger(DefaultTyvenClient.class).removeAppender(counter);
		// Fewer than 20 log events in 500 ms; a reconnect loop spinning over an empty cluster
		// would log far more.
		assertTrue(logged.get() < 20);
		final TyvenServer secondServer = new TyvenServer(second);
		watcher.changeCluster(new Cluster()
				.replaceAll(new String[] { "127.0.0.1:" + second }));
		assertEquals(Arrays.asList("127.0.0.1:" + second), watcher
				.getCluster().getHosts());
		assertEquals("news/sports/again", fireUntilReceived(second, 50));
		watcher.shutdown();
		secondServer.stop();
	}

	@Test(timeout = 30000)
	public void nothingReconnectsAfterShutdown() throws Exception {
		final int port = freePort();
		TyvenServer server = new TyvenServer(port);
		final TyvenClient watcher = client("127.0.0.1:" + port, listener);
		watcher.watch("news", "sports");
		// Shutting down before the server stops, then starting a new one on the port, checks that
		// nothing reconnects: no event may arrive in 20 attempts.
		watcher.shutdown();
		server.stop();
		server = new TyvenServer(port);
		assertNull(fireUntilReceived(port, 20));
		server.stop();
		// Shut down while the background connect fails: it stops too.
		client("127.0.0.1:" + freePort(), null).shutdown();
		// The client above had no server on its port, so it was still failing to connect when shut
		// down; this waits up to 5 s for connectTo to leave every stack.
		for (int i = 0; i < 50 && connecting(); i++) {
			Thread.sleep(100);
		}
		assertFalse(connecting());
	}

	@Test
	public void loadingTheClientGivesItsLoggerAnAppender() {
		// Only of() is called: the test expects the logger to have an appender once the client
		// class is touched.
		TyvenClient.of("127.0.0.1:1");
		assertTrue(Logger.getLogger("com.bravotor.tyven").getAllAppenders()
				.hasMoreElements());
	}
}
