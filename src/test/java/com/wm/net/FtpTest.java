/*
 * Tests FTPSession against two servers. One is an Apache FtpServer on a free loopback port, with
 * user u writing into a temporary home folder. The other is a ScriptedFtpServer whose greeting,
 * replies, stored files and received commands each test sets or reads. The tests cover login,
 * transfers in both modes, failure codes, multi-line replies, line-end conversion, spilling large
 * downloads to temporary space, IPv6 commands, and logins through FTP and SOCKS proxies. Proxy
 * aliases and tspace limits are system properties and are removed after every test.
 */
package com.wm.net;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.net.resources.FtpExceptionBundle;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FtpTest {

	private static FtpServer apache;
	private static File home;
	private static int port;
	private ScriptedFtpServer scripted;

	@BeforeAll
	static void startServer() throws Exception {
		home = Files.createTempDirectory("ftp").toFile();
		// A free port is found by binding port 0 and closing the socket, and is then handed to the
		// Apache listener.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setPort(port);
		listener.setServerAddress("127.0.0.1");
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("u");
		user.setPassword("p");
		user.setHomeDirectory(home.getPath());
		// WritePermission lets the user store and append files in its home folder.
		user.setAuthorities(List.of(new WritePermission()));
		factory.getUserManager().save(user);
		apache = factory.createServer();
		apache.start();
	}

	@AfterAll
	static void stopServer() {
		apache.stop();
	}

	@AfterEach
	void stop() throws IOException {
		if (scripted != null) scripted.close();
		// Proxy aliases and the tspace limit live in system properties shared by all tests, so any
		// left set would change the next test.
		System.getProperties().keySet().removeIf(k -> k.toString().startsWith("watt.net.proxy.") || k.toString().startsWith("watt.server.tspace."));
	}

	static String text(Object data) {
		// ISO-8859-1 maps each byte to one char, so received bytes compare as text unchanged.
		return new String((byte[]) data, StandardCharsets.ISO_8859_1);
	}

	@Test
	void sessionLogsInRunsCommandsAndQuits() throws Exception {
		FTPSession s = new FTPSession("127.0.0.1", port, "u", "p", 0, false, 5000);
		assertTrue(s.isSignedOn());
		// Login ends by setting TYPE A, so its 200 is the last return code.
		assertEquals(200, s.getReturnCode(), "TYPE A ends the login");
		assertEquals(215, s.ftpCmd("SYST"));
		assertEquals(257, s.quoteCmd("PWD"));
		String log = s.getLog();
		assertTrue(log.contains("--> PASS XXXXXXXX") && !log.contains("PASS p"), log);
		// Logging in again is expected to send USER again and to end with 200 once more.
		s.resetLoginCache();
		assertEquals(200, s.getReturnCode());
		assertTrue(s.getLog().contains("USER u"));
		assertTrue(s.isConnected());
		s.disconnect();
		assertFalse(s.isConnected());
	}

	@Test
	void transfersInActiveAndPassiveMode() throws Exception {
		for (boolean active : new boolean[] { true, false }) {
			FTPSession s = new FTPSession("127.0.0.1", port, "u", "p", 0, active, 5000);
			// STOR sends a string, APPE an InputStream and STOU a byte array, so all three data
			// forms are used.
			s.setUsrData("one\ntwo\n");
			assertTrue(s.SvrConn("STOR", "f" + active + ".txt", null, -1));
			s.setUsrData(new ByteArrayInputStream("three\n".getBytes()));
			assertTrue(s.SvrConn("APPE", "f" + active + ".txt", null, -1));
			assertTrue(s.SvrConn("NLST", "", null, -1));
			assertTrue(text(s.getRcvData()).contains("f" + active + ".txt"));
			assertTrue(s.SvrConn("LIST", "", null, -1));
			assertTrue(text(s.getRcvData()).contains("f" + active + ".txt"));
			assertTrue(s.SvrConn("RETR", "f" + active + ".txt", null, -1));
			assertEquals("one\ntwo\nthree\n", text(s.getRcvData()));
			File local = new File(home, "copy" + active);
			// With a local file set, the next RETR writes there instead of into getRcvData.
			s.setLocalFile(local.getPath());
			assertTrue(s.SvrConn("RETR", "f" + active + ".txt", null, -1));
			assertEquals("one\ntwo\nthree\n", Files.readString(local.toPath()));
			assertTrue(s.SvrConn("RETR", "f" + active + ".txt", null, -1));
			assertEquals("one\ntwo\nthree\n", text(s.getRcvData()), "the local file is used once");
			s.setUsrData("bytes".getBytes());
			assertTrue(s.SvrConn("STOU", "ignored", null, -1));
			s.disconnect();
		}
		// Each of the two runs left its file in the Apache server's home folder.
		assertTrue(new File(home, "ftrue.txt").exists() && new File(home, "ffalse.txt").exists());
	}

	@Test
	void failures() throws Exception {
		ftpCException login = assertThrows(ftpCException.class, () -> new FTPSession("127.0.0.1", port, "u", "wrong", 0, false, 5000));
		assertEquals(FtpExceptionBundle.FTP_LOGIN_FAILED, login.getInfo().getBundleKey());
		int dead;
		// Binding port 0 and closing the socket leaves a port with no listener, for the connect
		// failure.
		try (ServerSocket s = new ServerSocket(0)) {
			dead = s.getLocalPort();
		}
		ftpCException connect = assertThrows(ftpCException.class, () -> new FTPSession("127.0.0.1", dead, "u", "p", 0, false, 5000));
		assertEquals(FtpExceptionBundle.FTP_CONNECT_ERROR, connect.getInfo().getBundleKey());
		FTPSession s = new FTPSession("127.0.0.1", port, "u", "p", 0, false, 5000);
		// A failed transfer returns false instead of throwing, and leaves the server's 550 as the
		// return code.
		assertFalse(s.SvrConn("RETR", "missing.txt", null, -1));
		assertEquals(550, s.getReturnCode());
		s.disconnect();
	}

	@Test
	void multiLineRepliesAccountsAndA421() throws Exception {
		scripted = new ScriptedFtpServer(InetAddress.getLoopbackAddress());
		// Only the last line, a code followed by a space, ends a reply; the 220- lines continue
		// it.
		scripted.greeting = "220-Welcome\r\n220-Host ready\r\n220 OK";
		scripted.replies.put("PASS p", "332 account please");
		// The 332 makes the session send ACCT. The line that starts with a space does not end the
		// reply, so only "230 in" does.
		scripted.replies.put("ACCT acc", "230-Account ok\r\n 230 not the end\r\n230 in");
		// Two replies arrive at once: NOOP returns 200, and the following 421 is expected to be
		// read as well, which closes the session.
		scripted.replies.put("NOOP", "200 ok\r\n421 closing");
		FTPSession s = new FTPSession("127.0.0.1", scripted.port(), "u", "p", "acc", 0, false, 5000, null);
		assertEquals(List.of("USER u", "PASS p", "ACCT acc", "TYPE A"), scripted.commands);
		String log = s.getLog();
		assertTrue(log.contains("<-- 230-Account ok\n 230 not the end\n230 in\n"));
		assertTrue(log.contains("--> ACCT XXXXXXXX") && !log.contains("ACCT acc"), "the account is not logged");
		assertEquals(200, s.ftpCmd("NOOP"));
		assertFalse(s.isConnected(), "the pending 421 is read");
		assertEquals("421 closing", s.getMessage());

		// A 230 answer to USER means no password is needed, so PASS is not sent.
		scripted.replies.put("USER anonymous", "230 no password needed");
		scripted.commands.clear();
		new FTPSession("127.0.0.1", scripted.port(), "anonymous", "unused", 0, false, 5000).disconnect();
		assertEquals(List.of("USER anonymous", "TYPE A", "QUIT"), scripted.commands);
	}

	@Test
	void lineEndsFollowTheTransferType() throws Exception {
		scripted = new ScriptedFtpServer(InetAddress.getLoopbackAddress());
		scripted.files.put("dos.txt", "a\r\nb\rc\nd".getBytes());
		FTPSession s = new FTPSession("127.0.0.1", scripted.port(), "u", "p", 0, false, 5000);
		String sep = System.lineSeparator();
		s.setUsrData("x\ny\r\nz");
		assertTrue(s.SvrConn("STOR", "up.txt", null, -1));
		// In TYPE A uploads, a bare \n becomes \r\n, and an existing \r\n is kept rather than
		// doubled.
		assertEquals("x\r\ny\r\nz", text(scripted.files.get("up.txt")));
		assertTrue(s.SvrConn("RETR", "dos.txt", null, -1));
		// In TYPE A downloads, \r\n, a bare \r and a bare \n each become the local line separator.
		assertEquals("a" + sep + "b" + sep + "c" + sep + "d", text(s.getRcvData()));
		// With cleaning turned off, TYPE A data passes through unchanged.
		s.setCleanLineFeeds(false);
		assertTrue(s.SvrConn("RETR", "dos.txt", null, -1));
		assertEquals("a\r\nb\rc\nd", text(s.getRcvData()));

		s.ftpCmd("TYPE I");
		s.setUsrData(new ByteArrayInputStream("x\ny".getBytes()));
		assertTrue(s.SvrConn("STOR", "bin", null, -1));
		assertEquals("x\ny", text(scripted.files.get("bin")));
		s.setCleanLineFeeds(true);
		assertTrue(s.SvrConn("RETR", "dos.txt", null, -1));
		// In TYPE I, no conversion is done in either direction, even with cleaning on.
		assertEquals("a\r\nb\rc\nd", text(s.getRcvData()));
	}

	@Test
	void largeDownloadsGoToTemporarySpace() throws Exception {
		scripted = new ScriptedFtpServer(InetAddress.getLoopbackAddress());
		scripted.files.put("ten", "0123456789".getBytes());
		// 5000 zero bytes, well above every threshold used below.
		scripted.files.put("big", new byte[5000]);
		FTPSession s = new FTPSession("127.0.0.1", scripted.port(), "u", "p", 0, false, 5000);
		// TYPE A: data up to and including the threshold stays in memory
		assertTrue(s.SvrConn("RETR", "ten", null, 10));
		assertEquals("0123456789", text(s.getRcvData()));
		// Ten bytes over a threshold of 9 come back as an InputStream over temporary space;
		// closing it deletes the file and gives the space back.
		assertTrue(s.SvrConn("RETR", "ten", null, 9));
		try (InputStream in = (InputStream) s.getRcvData()) {
			assertEquals("0123456789", new String(in.readAllBytes()));
		}
		// TYPE I: only data below the threshold stays in memory
		s.ftpCmd("TYPE I");
		// In TYPE I, 10 bytes under a threshold of 11 stay a byte array.
		assertTrue(s.SvrConn("RETR", "ten", null, 11));
		assertTrue(s.getRcvData() instanceof byte[]);
		assertTrue(s.SvrConn("RETR", "big", null, 10));
		try (InputStream in = (InputStream) s.getRcvData()) {
			assertEquals(5000, in.readAllBytes().length);
		}
		// A 2000-byte limit cannot hold the 5000 bytes, so the transfer throws.
		System.setProperty("watt.server.tspace.max", "2000");
		IOException e = assertThrows(IOException.class, () -> s.SvrConn("RETR", "big", null, 10));
		assertEquals("Not enough storage space in tspace.", e.getMessage());
		System.clearProperty("watt.server.tspace.max");
		FTPSession next = new FTPSession("127.0.0.1", scripted.port(), "u", "p", 0, false, 5000);
		next.ftpCmd("TYPE I");
		// Reservations are counted by one process-wide agent. The 5000 bytes fit under 5500 only
		// if the refused download's space was given back and the earlier streams were closed.
		System.setProperty("watt.server.tspace.max", "5500");
		assertTrue(next.SvrConn("RETR", "big", null, 10), "the refused reservation gave its space back");
		((InputStream) next.getRcvData()).close();
	}

	@Test
	void ipv6UsesExtendedCommands() throws Exception {
		// The scripted server listens on the IPv6 loopback, so the session is expected to use the
		// extended commands.
		scripted = new ScriptedFtpServer(InetAddress.getByName("::1"));
		scripted.files.put("f", "six".getBytes());
		for (boolean active : new boolean[] { true, false }) {
			FTPSession s = new FTPSession("::1", scripted.port(), "u", "p", 0, active, 5000);
			assertTrue(s.SvrConn("RETR", "f", null, -1));
			assertEquals("six", text(s.getRcvData()));
			s.disconnect();
		}
		// Active mode uses EPRT with address family 2 (IPv6); passive mode uses EPSV.
		assertTrue(scripted.commands.stream().anyMatch(c -> c.startsWith("EPRT |2|")));
		assertTrue(scripted.commands.contains("EPSV"));
	}

	@Test
	void loginThroughFtpProxyTypes() throws Exception {
		scripted = new ScriptedFtpServer(InetAddress.getLoopbackAddress());
		scripted.files.put("f", "via proxy".getBytes());
		// Row N is the opening of the login sequence for ftpType N, with proxy user pu/pp and
		// target user u/p.
		String[][] expected = {
				{ "USER u@target.example", "PASS p" },
				{ "USER pu", "PASS pp", "USER u@target.example", "PASS p" },
				{ "USER pu", "PASS pp", "SITE target.example", "USER u", "PASS p" },
				{ "USER pu", "PASS pp", "OPEN target.example", "USER u", "PASS p" },
				{ "USER u@pu@target.example", "PASS p@pp" },
				{ "USER pu@target.example", "PASS pp", "USER u", "PASS p" },
				{ "USER u@target.example pu", "PASS p", "USER u", "PASS p" } };
		for (int type = 1; type <= 7; type++) {
			// The scripted server plays the FTP proxy, so the session is expected to connect there
			// and name target.example only in its commands.
			ProxyTest.alias("fp", "ftp", scripted.port(), "ftpType", String.valueOf(type), "username", "pu", "password", "pp");
			scripted.commands.clear();
			FTPSession s = new FTPSession("target.example", 21, "u", "p", null, 0, false, 5000, null, null, "fp");
			// Only the first commands are compared, because TYPE A and the data commands follow
			// them.
			assertEquals(List.of(expected[type - 1]), scripted.commands.subList(0, expected[type - 1].length), "type " + type);
			assertTrue(s.SvrConn("RETR", "f", null, -1));
			assertEquals("via proxy", text(s.getRcvData()));
			s.disconnect();
		}
		ProxyTest.alias("fp", "ftp", scripted.port(), "ftpType", "1", "username", "pu", "password", "pp");
		FTPSession s = new FTPSession("target.example", 2121, "u", "p", null, 0, false, 5000, null, null, "fp");
		s.disconnect();
		scripted.commands.clear();
		s.login();
		assertEquals("USER u@target.example:2121", scripted.commands.get(0), "the second login names the same target");
		assertTrue(s.SvrConn("RETR", "f", null, -1));
		s.disconnect();
		scripted.replies.put("PASS bad", "530 login incorrect");
		// A 530 to the target password through the proxy still fails with the login key.
		ftpCException refused = assertThrows(ftpCException.class, () -> new FTPSession("target.example", 21, "u", "bad", null, 0, false, 5000, null, null, "fp"));
		assertEquals(FtpExceptionBundle.FTP_LOGIN_FAILED, refused.getInfo().getBundleKey());
	}

	@Test
	void controlAndDataThroughSocks() throws Exception {
		scripted = new ScriptedFtpServer(InetAddress.getLoopbackAddress());
		scripted.files.put("f", "tunnelled".getBytes());
		try (Proxies.Socks socks = new Proxies.Socks()) {
			// A SOCKS 5 alias; both the control and the data connection are expected to go through
			// it.
			ProxyTest.alias("sp", "socks", socks.port(), "socksVersion", "5");
			FTPSession s = new FTPSession("127.0.0.1", scripted.port(), "u", "p", null, 0, false, 5000, null, null, "sp");
			assertTrue(s.SvrConn("RETR", "f", null, -1));
			assertEquals("tunnelled", text(s.getRcvData()));
			assertEquals(2, socks.seen.size(), "control and data connections");
			s.disconnect();
		}
	}
}
