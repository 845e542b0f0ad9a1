/*
 * Tests the WebSocket client against a local server that takes one connection. WsServer accepts on
 * a free loopback port on a daemon thread. It records the upgrade request lines, answers 101 with
 * the computed accept hash, and then hands its socket to the test through a future. open pushes
 * startWS into the licence error and captures the transport from the before-used event. It then
 * expects LicensedRun.run to give 101 and wraps that connection in a TElWebSocketClient. readFrame
 * decodes client frames and frame builds server frames, so tests can check opcodes, masking keys,
 * lengths and the close code.
 */
package ObnoRix.HTTPClient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ObnoRix.Base.EElLicenseError;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class TElWebSocketClientTest
{
	/** A WebSocket server on 127.0.0.1 for one connection: it answers the upgrade, then hands its socket to the test. */
	static final class WsServer implements AutoCloseable
	{
		/**
		 * Backlog 1: only the one client connection is expected.
		 */
		final ServerSocket server;
		/**
		 * Filled by the server thread before the future completes, so reading it after accepted()
		 * returns sees every header line.
		 */
		final List<String> request = new ArrayList<>();
		final CompletableFuture<Socket> socket = new CompletableFuture<>();

		WsServer() throws IOException
		{
			// Port 0 lets the OS pick a free port; url() reads it back.
			server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
			Thread t = new Thread(this::serve, "WsServer");
			// Daemon, so a test that never connects does not keep the JVM alive.
			t.setDaemon(true);
			t.start();
		}

		private void serve()
		{
			try
			{
				Socket s = server.accept();
				// Without this timeout a stalled client would block line() forever; with it the
				// read fails and the future completes exceptionally.
				s.setSoTimeout(3000);
				InputStream in = s.getInputStream();
				// An empty line is the blank line that ends the headers.
				for (String l = line(in); !l.isEmpty(); l = line(in))
				{
					request.add(l);
				}
				// The WebSocket accept value is SHA-1 of the client key followed by the fixed
				// GUID, then Base64.
				byte[] hash = MessageDigest.getInstance("SHA-1").digest(
					(header("Sec-WebSocket-Key") + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1));
				s.getOutputStream().write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
					+ "Sec-WebSocket-Accept: " + Base64.getEncoder().encodeToString(hash) + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				// Completed only after the 101 reply is written, so accepted() returning means the
				// handshake answer was sent.
				socket.complete(s);
			}
			catch (Exception e)
			{
				// Any failure reaches the test as an ExecutionException from accepted().
				socket.completeExceptionally(e);
			}
		}

		private static String line(InputStream in) throws IOException
		{
			ByteArrayOutputStream l = new ByteArrayOutputStream();
			// Collects bytes up to LF and drops CR, so "Upgrade: websocket\r\n" gives "Upgrade:
			// websocket"; end of stream before LF throws.
			for (int b = in.read(); b != '\n'; b = in.read())
			{
				if (b < 0)
				{
					throw new IOException("request ended early");
				}
				if (b != '\r')
				{
					l.write(b);
				}
			}
			return l.toString(StandardCharsets.ISO_8859_1);
		}

		String header(String Name)
		{
			for (String h : request)
			{
				// Matches the name plus colon, ignoring case, so "Upgrade" does not match
				// "Upgrade-Insecure-Requests"; the first match wins, and null means absent.
				if (h.toLowerCase().startsWith(Name.toLowerCase() + ":"))
				{
					// Cuts after the name and colon, then trims the leading space from the value.
					return h.substring(Name.length() + 1).trim();
				}
			}
			return null;
		}

		String url()
		{
			// The test startWSUpgradesTheConnection expects the path /chat in the request line.
			return "http://127.0.0.1:" + server.getLocalPort() + "/chat";
		}

		Socket accepted() throws Exception
		{
			// Waits at most 3 seconds for serve to finish the handshake.
			return socket.get(3, TimeUnit.SECONDS);
		}

		@Override
		public void close() throws IOException
		{
			server.close();
			// Only a socket that serve completed normally exists to close.
			if (socket.isDone() && !socket.isCompletedExceptionally())
			{
				socket.join().close();
			}
		}
	}

	/**
	 * startWS is refused by the licence check; the handshake then runs behind it on the transport
	 * startWS made (taken from OnBeforeWebSocketClientUsed, whose client offers the "chat"
	 * protocol), and a WebSocket client is created on that connection.
	 */
	private static TElWebSocketClient open(WsServer Srv, TElHTTPSClient[] Transport)
	{
		TElHTTPSClient client = new TElHTTPSClient();
		client.setSocketTimeout(3000);
		client.setOnBeforeWebSocketClientUsed(new TSBHTTPBeforeWebSocketClientUsedEvent((s, ws, http) ->
		{
			// The one-slot array is the out-parameter; each test reads it again in finally to
			// close the transport.
			Transport[0] = http;
			ws.setProtocolStr("chat");
		}));
		TSBWebSocketClientSession session = new TSBWebSocketClientSession();
		assertThrows(EElLicenseError.class, () -> client.startWS(Srv.url(), session));
		assertNull(session.WSClient);
		// The handshake runs only here, after startWS has already thrown.
		assertEquals(101, LicensedRun.run(Transport[0], 1, Srv.url()));
		// The WebSocket client is built on the transport's underlying connection, which is already
		// upgraded.
		return TElWebSocketClient.create(TElWebSocketClient.class, Transport[0].getClient());
	}

	/** Reads one frame: Info gets the first byte and the masking key (0 when unmasked); returns the unmasked payload. */
	private static byte[] readFrame(InputStream In, int[] Info) throws IOException
	{
		int b0 = In.read();
		int b1 = In.read();
		// The low 7 bits give the length; 126 means a 2-byte length follows and 127 an 8-byte one.
		long n = b1 & 0x7F;
		if (n >= 126)
		{
			n = 0;
			// 254 and 255 are 126 and 127 with the mask bit set; for example, 70000 masked bytes
			// give b1 = 0xFF and an 8-byte length of 0x11170.
			for (byte b : In.readNBytes(b1 == 126 || b1 == 254 ? 2 : 8))
			{
				n = (n << 8) | (b & 0xFF);
			}
		}
		// Unmasked frames use a zero key, so the XOR leaves the payload as is and Info[1] becomes
		// 0.
		byte[] key = (b1 & 0x80) != 0 ? In.readNBytes(4) : new byte[4];
		byte[] p = In.readNBytes((int)n);
		for (int i = 0; i < p.length; i++)
		{
			p[i] ^= key[i & 3];
		}
		Info[0] = b0;
		// The key is packed big-endian, so {1,2,3,4} gives 0x01020304.
		Info[1] = ((key[0] & 0xFF) << 24) | ((key[1] & 0xFF) << 16) | ((key[2] & 0xFF) << 8) | (key[3] & 0xFF);
		return p;
	}

	/** A short server frame with first byte B0, masked with Key when it is not null. */
	private static byte[] frame(int B0, String Text, byte[] Key)
	{
		byte[] p = Text.getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream f = new ByteArrayOutputStream();
		f.write(B0);
		// Only payloads under 126 bytes fit this one-byte length; the length counts UTF-8 bytes.
		f.write(p.length | (Key != null ? 0x80 : 0));
		if (Key != null)
		{
			f.writeBytes(Key);
			for (int i = 0; i < p.length; i++)
			{
				p[i] ^= Key[i & 3];
			}
		}
		f.writeBytes(p);
		return f.toByteArray();
	}

	@Test
	void startWSUpgradesTheConnection() throws Exception
	{
		TElHTTPSClient[] transport = new TElHTTPSClient[1];
		try (WsServer srv = new WsServer())
		{
			open(srv, transport);
			srv.accepted();
			assertEquals("GET /chat HTTP/1.1", srv.request.get(0));
			assertEquals("websocket", srv.header("Upgrade"));
			assertEquals("Upgrade", srv.header("Connection"));
			assertEquals("13", srv.header("Sec-WebSocket-Version"));
			assertEquals("chat", srv.header("Sec-WebSocket-Protocol"));
			// The client key must be 16 random bytes in Base64.
			assertEquals(16, Base64.getDecoder().decode(srv.header("Sec-WebSocket-Key")).length);
			assertTrue(transport[0].getActive());
		}
		finally
		{
			transport[0].close(true);
		}
	}

	@Test
	void sentMessagesReachTheServerMaskedAndIntact() throws Exception
	{
		TElHTTPSClient[] transport = new TElHTTPSClient[1];
		try (WsServer srv = new WsServer())
		{
			TElWebSocketClient ws = open(srv, transport);
			InputStream in = srv.accepted().getInputStream();
			// 70000 exceeds 65535, which forces the 8-byte length form.
			byte[] big = new byte[70000];
			new Random(7).nextBytes(big);
			ws.sendText("h\u00e9llo");
			ws.sendText("h\u00e9llo");
			ws.sendBinary(big);
			int[] first = new int[2];
			int[] info = new int[2];
			assertEquals("h\u00e9llo", new String(readFrame(in, first), StandardCharsets.UTF_8));
			assertEquals("h\u00e9llo", new String(readFrame(in, info), StandardCharsets.UTF_8));
			// 0x81 is FIN plus the text opcode; 0x82 below is FIN plus binary.
			assertEquals(0x81, first[0]);
			assertNotEquals(0, first[1]);
			assertNotEquals(first[1], info[1]);
			assertArrayEquals(big, readFrame(in, info));
			assertEquals(0x82, info[0]);
			assertNotEquals(0, info[1]);
		}
		finally
		{
			transport[0].close(true);
		}
	}

	@Test
	void serverMessageIsRefusedByTheLicenceCheck() throws Exception
	{
		TElHTTPSClient[] transport = new TElHTTPSClient[1];
		try (WsServer srv = new WsServer())
		{
			TElWebSocketClient ws = open(srv, transport);
			srv.accepted().getOutputStream().write(frame(0x81, "hi", null));
			assertThrows(EElLicenseError.class, ws::dataAvailable);
			// The refused message is not delivered.
			assertNull(ws.receiveMessage());
		}
		finally
		{
			transport[0].close(true);
		}
	}

	@Test
	void maskedServerMessageClosesWith1002() throws Exception
	{
		TElHTTPSClient[] transport = new TElHTTPSClient[1];
		try (WsServer srv = new WsServer())
		{
			TElWebSocketClient ws = open(srv, transport);
			Socket s = srv.accepted();
			byte[] key = { 1, 2, 3, 4 };
			// a masked message in two fragments: only the complete message is judged
			s.getOutputStream().write(frame(0x01, "h", key));
			ws.dataAvailable();
			// After the first fragment alone the connection is still open.
			assertTrue(transport[0].getActive());
			s.getOutputStream().write(frame(0x80, "i", key));
			ws.dataAvailable();
			int[] info = new int[2];
			// A close payload of 0x03EA is status code 1002.
			assertArrayEquals(new byte[] { 0x03, (byte)0xEA }, readFrame(s.getInputStream(), info));
			assertEquals(0x88, info[0]);
			assertNotEquals(0, info[1]);
			assertFalse(transport[0].getActive());
			// -1 shows that the client also closed the TCP connection.
			assertEquals(-1, s.getInputStream().read());
		}
	}
}
