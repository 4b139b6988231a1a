/*
 * Tests the shared SocketPoolManager against a local server whose accept thread records each
 * server-side socket in accepted, so a test can close the far end of a pooled socket. Sockets are
 * taken with getSocketWrapper, returned with put, and run is called directly as the sweep; the
 * manager is flushed after each test so pools do not carry over. The cases cover the keep-alive
 * limit, timeouts, dead peers, usage and age limits, port-keyed waits, the ping and failure
 * classification.
 */
package com.wm.net.socket.pool;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.util.Values;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SocketPoolTest {

	private ServerSocket server;
	private final List<Socket> accepted = new CopyOnWriteArrayList<Socket>();
	private final SocketPoolManager manager = SocketPoolManager.getCurrent();

	@BeforeEach
	void start() throws IOException {
		server = new ServerSocket(0);
		Thread t = new Thread(() -> {
			try {
				while (true) accepted.add(server.accept());
			} catch (IOException e) {
				// closed
			}
		});
		t.setDaemon(true);
		t.start();
	}

	@AfterEach
	void stop() throws IOException {
		server.close();
		manager.flush();
	}

	/**
	 * The tests treat the timeout as seconds: a timeout of 1 is passed by sleeping 1100 ms.
	 */
	private static Values context(int max, int timeout) {
		Values ctx = new Values();
		ctx.put(SocketPoolManager.KEY_MAX_KEEPALIVE_CONNS, max);
		ctx.put(SocketPoolManager.KEY_KEEPALIVE_TIMEOUT, timeout);
		return ctx;
	}

	@Test
	void idleSocketsAreReusedUpToTheLimit() throws Exception {
		int port = server.getLocalPort();
		Values ctx = context(2, 60);
		SocketWrapper a = manager.getSocketWrapper("127.0.0.1", port, "http", true, ctx);
		SocketWrapper b = manager.getSocketWrapper("127.0.0.1", port, "http", true, ctx);
		SocketWrapper c = manager.getSocketWrapper("127.0.0.1", port, "http", true, ctx);
		// All three are new because the pool starts empty; returning them with a limit of 2 keeps
		// a and b and closes c.
		assertTrue(a.isNew() && b.isNew() && c.isNew());
		manager.put("127.0.0.1", port, "http", a, ctx);
		manager.put("127.0.0.1", port, "http", b, ctx);
		manager.put("127.0.0.1", port, "http", c, ctx);
		assertTrue(c.getSocket().isClosed(), "past maxKeepAliveConns");

		SocketWrapper again = manager.getSocketWrapper("127.0.0.1", port, "http", true, ctx);
		// The most recently kept socket, b, comes back first and is no longer marked new.
		assertSame(b, again);
		assertFalse(again.isNew());
		Values retry = context(2, 60);
		retry.put("isRetry", true);
		// A retry, and a request under another identity, each get a new socket although a is still
		// pooled, as the flush below shows by closing a.
		assertTrue(manager.getSocketWrapper("127.0.0.1", port, "http", true, retry).isNew());
		assertTrue(manager.getSocketWrapper("127.0.0.1", port, "http", true, "id", ctx).isNew(), "other identity, other pool");

		manager.flush("127.0.0.1", port, "http", null, ctx);
		assertTrue(a.getSocket().isClosed());

		SocketWrapper d = manager.getSocketWrapper("127.0.0.1", port, "http", true, context(0, 60));
		manager.put("127.0.0.1", port, "http", d, context(0, 60));
		assertTrue(d.getSocket().isClosed(), "0 keeps none");
	}

	@Test
	void sweepDropsTimedOutAndDeadSockets() throws Exception {
		int port = server.getLocalPort();
		Values ctx = context(5, 1);
		SocketWrapper idle = manager.getSocketWrapper("localhost", port, "http", true, ctx);
		manager.put("localhost", port, "http", idle, ctx);
		Thread.sleep(1100);
		manager.run();
		assertTrue(idle.getSocket().isClosed());
		// After the sweep the pool emptied by the timeout is gone; only RG pools may stay empty.
		assertTrue(manager.getPools().stream().noneMatch(p -> !p.isRG() && p.isEmpty()), "empty pool left the map");

		Values longer = context(5, 60);
		SocketWrapper dead = manager.getSocketWrapper("localhost", port, "http", true, longer);
		SocketWrapper alive = manager.getSocketWrapper("localhost", port, "http", true, longer);
		manager.put("localhost", port, "http", dead, longer);
		manager.put("localhost", port, "http", alive, longer);
		while (accepted.size() < 3) Thread.sleep(10);
		// Three server-side sockets exist, idle's and these two; the one whose remote port equals
		// dead's local port is dead's far end.
		Socket peer = accepted.stream().filter(s -> s.getPort() == dead.getSocket().getLocalPort()).findFirst().get();
		peer.close();
		manager.run();
		assertTrue(dead.getSocket().isClosed());
		assertFalse(alive.getSocket().isClosed());
		assertSame(alive, manager.getSocketWrapper("localhost", port, "http", true, longer));
	}

	@Test
	void sweepDropsSocketsPastTheUsageAndAgingLimits() throws Exception {
		int port = server.getLocalPort();
		Values ctx = context(5, 60);
		try {
			// Limits of 1 mean one reuse or one second of age is too much; the finally block
			// clears them and makes a manager again so they are read without these values.
			System.setProperty(SocketPoolManager.PROP_KEEPALIVE_USAGE_LIMIT, "1");
			System.setProperty(SocketPoolManager.PROP_KEEPALIVE_AGING_LIMIT, "1");
			new SocketPoolManager(); // the limits are read when a manager is made
			SocketWrapper used = manager.getSocketWrapper("127.0.0.1", port, "http", true, ctx);
			manager.put("127.0.0.1", port, "http", used, ctx);
			assertSame(used, manager.getSocketWrapper("127.0.0.1", port, "http", true, ctx));
			SocketWrapper fresh = manager.getSocketWrapper("127.0.0.1", port, "http", true, ctx);
			// used was already taken back out of the pool once, so this return is its second use,
			// while fresh has not been reused.
			manager.put("127.0.0.1", port, "http", used, ctx);
			manager.put("127.0.0.1", port, "http", fresh, ctx);
			manager.run();
			assertTrue(used.getSocket().isClosed(), "used twice, past the usage limit");
			assertFalse(fresh.getSocket().isClosed());
			Thread.sleep(1100);
			manager.run();
			assertTrue(fresh.getSocket().isClosed(), "past the aging limit");
		} finally {
			System.clearProperty(SocketPoolManager.PROP_KEEPALIVE_USAGE_LIMIT);
			System.clearProperty(SocketPoolManager.PROP_KEEPALIVE_AGING_LIMIT);
			new SocketPoolManager();
		}
	}

	@Test
	void portPoolsHandOutSocketsAndWait() throws Exception {
		// A key from 40000 to 49999 used only to name a port pool.
		int localPort = 40000 + (int) (Math.random() * 10000);
		Socket s1 = new Socket("127.0.0.1", server.getLocalPort());
		Socket s2 = new Socket("127.0.0.1", server.getLocalPort());
		manager.addWaiter(localPort);
		long start = System.currentTimeMillis();
		assertNull(manager.get(localPort, false, 200), "nothing within the timeout");
		// With nothing put, get returns null once the 200 ms have passed and must do so within 300
		// ms.
		assertTrue(System.currentTimeMillis() - start < 1.5 * 200, "gives up once the timeout has passed");
		new Thread(() -> {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
			manager.put("127.0.0.1", localPort, s1);
		}).start();
		assertSame(s1, manager.get(localPort, false, 5000));
		manager.removeWaiter(localPort);

		// with test, a socket whose peer is gone is closed and dropped
		while (accepted.size() < 2) Thread.sleep(10);
		// Index 1 is s2's far end because s2 connected after s1; the 50 ms pause lets the close
		// reach s2.
		accepted.get(1).close();
		Thread.sleep(50);
		manager.put("127.0.0.1", localPort, s2);
		// With test true the pooled socket is found dead, closed and not handed out, so the wait
		// ends empty.
		assertNull(manager.get(localPort, true, 200));
		assertTrue(s2.isClosed());
	}

	@Test
	void pingIsUnseenByThePeerAndFailsForAClosedOne() throws Exception {
		Socket s = new Socket("127.0.0.1", server.getLocalPort());
		while (accepted.isEmpty()) Thread.sleep(10);
		Socket peer = accepted.get(0);
		// The ping succeeds on a live socket, yet the peer reads only the 'x' written after it and
		// then times out, so no ping bytes reached it.
		assertTrue(manager.sendRGPing(s));
		s.getOutputStream().write('x');
		InputStream in = peer.getInputStream();
		assertEquals('x', in.read(), "the peer sees only the data");
		peer.setSoTimeout(100);
		assertThrows(SocketTimeoutException.class, in::read);
		peer.close();
		Thread.sleep(50);
		assertFalse(SocketWrapper.sendRGPing(s));
		s.close();
		assertFalse(SocketWrapper.sendRGPing(s));
	}

	@Test
	void socketFailuresAreToldApartFromReadTimeouts() {
		// Resets and refused connects count as socket failures; read timeouts and other I/O errors
		// do not.
		assertTrue(SocketPoolManager.isSocketFailure(new SocketException("Connection reset"), false));
		assertTrue(SocketPoolManager.isSocketFailure(new ConnectException(), true));
		assertFalse(SocketPoolManager.isSocketFailure(new SocketTimeoutException("Read timed out"), true));
		assertFalse(SocketPoolManager.isSocketFailure(new IOException("other"), true));
	}
}
