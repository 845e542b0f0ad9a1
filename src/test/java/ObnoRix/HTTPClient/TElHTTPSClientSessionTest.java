/*
 * Runs TElHTTPSClient against local servers to check behaviour that spans requests. This covers
 * redirects and OnRedirection, cookies with and without a TElCookieManager, Authorization and
 * proxy credentials, plain HTTP through a proxy, connection reuse and keep-alive headers, retries
 * after a dropped connection, and 100 Continue. RawServer keeps its requests in arrival order, so
 * the assertions index into that list. OneShotServer and a bare ServerSocket are used where a test
 * must control when the server closes or replies.
 */
package ObnoRix.HTTPClient;

import static ObnoRix.HTTPClient.RawServer.bytes;
import static ObnoRix.HTTPClient.RawServer.reply;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBHTTPVersion;
import ObnoRix.Base.TSBString;
import ObnoRix.HTTPCommon.TElCookieManager;
import ObnoRix.SSLClient.EElSSLClientConnectionLostError;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.freepascal.rtl.TObject;
import org.junit.jupiter.api.Test;

/** Redirection, cookies, authentication, plain HTTP proxy, connection reuse and 100-continue. */
class TElHTTPSClientSessionTest
{
	static final byte[] NONE = new byte[0];

	/**
	 * Content-Length uses the string length, which equals the byte count for the ASCII bodies used
	 * here.
	 */
	static byte[] ok(String Body)
	{
		return reply("HTTP/1.1 200 OK\r\nContent-Length: " + Body.length(), bytes(Body));
	}

	static byte[] redirect(int Status, String Location)
	{
		return reply("HTTP/1.1 " + Status + " Moved\r\nLocation: " + Location + "\r\nContent-Length: 0", NONE);
	}

	static int get(TElHTTPSClient client, String url)
	{
		return LicensedRun.afterRefusal(client, 1, url, () -> client.get(url));
	}

	static int post(TElHTTPSClient client, String url, String body)
	{
		return LicensedRun.afterRefusal(client, 2, url, () -> client.post(url, body));
	}

	/**
	 * Builds the expected Basic value as the base64 of "user:password".
	 */
	static String basic(String s)
	{
		return "Basic " + java.util.Base64.getEncoder().encodeToString(bytes(s));
	}

	// Job 6

	@Test
	void redirectionsFollowRelativeRootAndAbsoluteLocations()
	{
		// Each Location is resolved against the current URL. "b/c?q=1" from /dir/a gives
		// /dir/b/c?q=1, "/root" replaces the path, the absolute URL is taken as it is, and
		// "last.html" from /final gives /last.html. Statuses 302, 307, 301 and 308 are all
		// followed.
		try (RawServer server = new RawServer(r -> switch (r.target)
			{
			case "/dir/a" -> redirect(302, "b/c?q=1");
			case "/dir/b/c?q=1" -> redirect(307, "/root");
			case "/root" -> redirect(301, "http://" + r.header("Host") + "/final");
			case "/final" -> redirect(308, "last.html");
			default -> ok("done " + r.target);
			}))
		{
			TElHTTPSClient client = new TElHTTPSClient();
			TElMemoryStream out = new TElMemoryStream();
			client.setOutputStream(out);
			assertEquals(200, get(client, server.url("/dir/a")));
			List<String> targets = new ArrayList<>();
			server.requests.forEach(r -> targets.add(r.target));
			assertEquals(List.of("/dir/a", "/dir/b/c?q=1", "/root", "/final", "/last.html"), targets);
			assertEquals("done /last.html", TElHTTPSClientTest.text(out));
		}
	}

	/**
	 * With a limit of 1, /r1 is followed but the second 302 is returned after 2 requests. The
	 * later request indices are: 2 is POST /r2 (not followed); 3 and 4 are POST /see and GET /end;
	 * 5 and 6 are POST /keep and POST /end; 7 and 8 are GET /see and the changed target; 9 is the
	 * refused GET /see, for 10 requests in all.
	 */
	@Test
	void redirectionLimitMethodRulesAndHandler()
	{
		try (RawServer server = new RawServer(r -> switch (r.target)
			{
			case "/r1" -> redirect(302, "/r2");
			case "/r2" -> redirect(302, "/end");
			case "/see" -> redirect(303, "/end");
			case "/keep" -> redirect(307, "/end");
			default -> ok("");
			}))
		{
			TElHTTPSClient client = new TElHTTPSClient();
			client.setMaxRedirections(1);
			assertEquals(302, get(client, server.url("/r1")));
			assertEquals(2, server.requests.size());
			client.setMaxRedirections(-1);

			// a POST is not followed on 302 by default, and becomes a GET after 303
			assertEquals(302, post(client, server.url("/r2"), "x"));
			assertEquals(3, server.requests.size());
			assertEquals(200, post(client, server.url("/see"), "x"));
			assertEquals("GET", server.requests.get(4).method);
			assertNull(server.requests.get(4).header("Content-Length"));

			// the handler sees old and new URL, may allow (the POST body goes again), change or refuse
			List<String> seen = new ArrayList<>();
			boolean[] allow = {true};
			String[] target = {null};
			// NewURL and Allow are holders, and fpcDeepCopy writes the new values into them so the
			// client picks up the change.
			client.setOnRedirection(new TSBHTTPRedirectionEvent((TSBHTTPRedirectionEvent.Callback)(Sender, OldURL, NewURL, Allow) -> {
				seen.add(OldURL + " -> " + TSBString.assign(NewURL));
				if (target[0] != null)
					TSBString.assign(target[0]).fpcDeepCopy(NewURL);
				TSBBoolean.assign(allow[0]).fpcDeepCopy(Allow);
			}));
			assertEquals(200, post(client, server.url("/keep"), "body"));
			assertEquals("POST", server.requests.get(6).method);
			assertEquals("body", new String(server.requests.get(6).body, StandardCharsets.ISO_8859_1));
			assertEquals(List.of(server.url("/keep") + " -> " + server.url("/end")), seen);

			target[0] = server.url("/elsewhere");
			assertEquals(200, get(client, server.url("/see")));
			assertEquals("/elsewhere", server.requests.get(8).target);

			allow[0] = false;
			assertEquals(303, get(client, server.url("/see")));
			assertEquals(10, server.requests.size());
		}
	}

	// Job 7

	static final class CookieRecorder
	{
		final List<String> cookies = new ArrayList<>();

		void onCookie(TObject Sender, String Cookie)
		{
			cookies.add(Cookie);
		}
	}

	/**
	 * OnCookie receives each Set-Cookie value whole, attributes included, and getResponseCookies
	 * keeps them as CRLF-separated lines. The request-parameter cookies come before the client's
	 * request cookies in one Cookie header. Response cookies are not echoed without a manager.
	 */
	@Test
	void responseCookiesAreReportedAndRequestCookiesSent()
	{
		try (RawServer server = new RawServer(r -> reply("HTTP/1.1 200 OK\r\nSet-Cookie: a=1; Path=/\r\n"
			+ "Set-Cookie: b=2\r\nContent-Length: 0", NONE)))
		{
			TElHTTPSClient client = new TElHTTPSClient();
			CookieRecorder rec = new CookieRecorder();
			client.setOnCookie(new TSBHTTPCookieEvent(rec, "onCookie", new Class<?>[]{TObject.class, String.class}));
			assertEquals(200, get(client, server.url("/")));
			assertNull(server.requests.get(0).header("Cookie"));
			assertEquals(List.of("a=1; Path=/", "b=2"), rec.cookies);
			assertEquals("a=1; Path=/\r\nb=2\r\n", client.getResponseCookies().getText());

			client.getRequestParameters().getCookies().add("p=3");
			client.getRequestParameters().getCookies().add("q=4");
			client.getRequestCookies().add("r=5");
			assertEquals(200, get(client, server.url("/")));
			assertEquals("p=3; q=4; r=5", server.requests.get(1).header("Cookie"));
		}
	}

	/**
	 * Of the cookies from /d/set, only root (Path=/) and dir (default path /d) are ever sent back.
	 * sec needs a secure connection, other has path /x, host names another domain and old has
	 * expired. Manager cookies come before the client's own, with longer paths first. Max-Age=0
	 * removes root, and Set-Cookie2 replaces Set-Cookie and adds $Version.
	 */
	@Test
	void cookieManagerIsFedWithResponsesAndAskedForRequests()
	{
		try (RawServer server = new RawServer(r -> switch (r.target)
			{
			case "/d/set" -> reply("HTTP/1.1 200 OK\r\nSet-Cookie: root=1; Path=/\r\nSet-Cookie: dir=2\r\nSet-Cookie: sec=3; Secure; Path=/\r\n"
				+ "Set-Cookie: other=4; Path=/x\r\nSet-Cookie: host=5; Domain=example.org\r\n"
				+ "Set-Cookie: old=6; Path=/; Expires=Thu, 01 Jan 1970 00:00:00 GMT\r\nContent-Length: 0", NONE);
			case "/d/drop" -> reply("HTTP/1.1 200 OK\r\nSet-Cookie: root=; Path=/; Max-Age=0\r\nContent-Length: 0", NONE);
			case "/v2" -> reply("HTTP/1.1 200 OK\r\nSet-Cookie: ignored=1\r\nSet-Cookie2: v=7; Version=1; Path=/\r\nContent-Length: 0", NONE);
			default -> ok("");
			}))
		{
			TElHTTPSClient client = new TElHTTPSClient();
			TElCookieManager manager = new TElCookieManager();
			client.setCookieManager(manager);
			client.getRequestCookies().add("own=0");
			assertEquals(200, get(client, server.url("/d/set")));
			// The manager is still empty at this point, so only the client's own cookie goes out.
			assertEquals("own=0", server.requests.get(0).header("Cookie"));

			assertEquals(200, get(client, server.url("/d/page")));
			assertEquals("dir=2; root=1; own=0", server.requests.get(1).header("Cookie"));
			assertEquals(200, get(client, server.url("/top")));
			assertEquals("root=1; own=0", server.requests.get(2).header("Cookie"));

			assertEquals(200, get(client, server.url("/d/drop")));
			assertEquals(200, get(client, server.url("/top")));
			assertEquals("own=0", server.requests.get(4).header("Cookie"));

			// Set-Cookie2 wins over Set-Cookie, and its cookies go out with a version
			assertEquals(200, get(client, server.url("/v2")));
			assertEquals(200, get(client, server.url("/top")));
			assertEquals("$Version=\"1\"; v=7; own=0", server.requests.get(6).header("Cookie"));
		}
	}

	// Job 8

	@Test
	void authorizationFromUrlParametersTokenAndExplicitValue()
	{
		// Each request adds one source. Credentials in the URL give Basic user:pw, and Username
		// with Password gives Basic name:secret. UseOAuth2 sends the password as a Bearer token.
		// An explicit Authorization value is sent verbatim, even with OAuth2 still on.
		try (RawServer server = new RawServer(r -> ok("")))
		{
			TElHTTPSClient client = new TElHTTPSClient();
			String withUser = "http://user:pw@127.0.0.1:" + server.port() + "/";
			assertEquals(200, LicensedRun.afterRefusal(client, 1, withUser, () -> client.get(withUser)));
			assertEquals(basic("user:pw"), server.requests.get(0).header("Authorization"));

			TElHTTPRequestParams params = client.getRequestParameters();
			params.setUsername("name");
			params.setPassword("secret");
			assertEquals(200, get(client, server.url("/")));
			assertEquals(basic("name:secret"), server.requests.get(1).header("Authorization"));

			client.setUseOAuth2(true);
			assertEquals(200, get(client, server.url("/")));
			assertEquals("Bearer secret", server.requests.get(2).header("Authorization"));

			params.setAuthorization("Custom value");
			assertEquals(200, get(client, server.url("/")));
			assertEquals("Custom value", server.requests.get(3).header("Authorization"));
		}
	}

	/**
	 * With digest on, the first request carries no Authorization. After a 401 with a Basic
	 * challenge, the client repeats the request with Basic credentials and keep-alive, and only
	 * "welcome" reaches the output.
	 */
	@Test
	void basicIsSentAfterChallengeWhenDigestIsOn()
	{
		try (RawServer server = new RawServer(r -> r.header("Authorization") == null
			? reply("HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"r\"\r\nContent-Length: 6", bytes("denied"))
			: ok("welcome")))
		{
			TElHTTPSClient client = new TElHTTPSClient();
			TElMemoryStream out = new TElMemoryStream();
			client.setOutputStream(out);
			client.setUseDigestAuth(true);
			client.getRequestParameters().setUsername("name");
			client.getRequestParameters().setPassword("secret");
			assertEquals(200, get(client, server.url("/")));
			assertEquals(2, server.requests.size());
			assertNull(server.requests.get(0).header("Authorization"));
			assertEquals(basic("name:secret"), server.requests.get(1).header("Authorization"));
			assertEquals("keep-alive", server.requests.get(1).header("Connection"));
			assertEquals("welcome", TElHTTPSClientTest.text(out));
		}
	}

	// Job 9 (plain HTTP)

	@Test
	void plainHttpGoesThroughProxyWithAbsoluteTarget()
	{
		// The .invalid host never resolves, so success means the request went to the proxy. The
		// proxy sees the full URL as the target, the origin as Host, and Basic proxy credentials.
		try (RawServer proxy = new RawServer(r -> ok("via proxy")))
		{
			TElHTTPSClient client = new TElHTTPSClient();
			TElMemoryStream out = new TElMemoryStream();
			client.setOutputStream(out);
			client.setUseHTTPProxy(true);
			client.setHTTPProxyHost("127.0.0.1");
			client.setHTTPProxyPort(proxy.port());
			client.setHTTPProxyAuthentication(1);
			client.setHTTPProxyUsername("pu");
			client.setHTTPProxyPassword("pp");
			String url = "http://origin.invalid:8081/page?x=1";
			assertEquals(200, get(client, url));
			RawServer.Request r = proxy.requests.get(0);
			assertEquals(url, r.target);
			assertEquals("origin.invalid:8081", r.header("Host"));
			assertEquals(basic("pu:pp"), r.header("Proxy-Authorization"));
			assertEquals("via proxy", TElHTTPSClientTest.text(out));
		}
	}

	// Job 10

	@Test
	void connectionIsReusedForSameHostAndPortOnly()
	{
		// Over HTTP/1.1, /a and /b share one connection. After a request to the second server,
		// returning to the first needs a new connection there.
		try (RawServer one = new RawServer(r -> ok("1")); RawServer two = new RawServer(r -> ok("2")))
		{
			TElHTTPSClient client = new TElHTTPSClient();
			client.setHTTPVersion(TSBHTTPVersion.hvHTTP11);
			assertEquals(200, get(client, one.url("/a")));
			assertEquals(200, get(client, one.url("/b")));
			assertEquals(1, one.connections.get());
			assertEquals(200, get(client, two.url("/c")));
			assertEquals(200, get(client, one.url("/d")));
			assertEquals(1, two.connections.get());
			assertEquals(2, one.connections.get());
		}
	}

	/**
	 * The connection numbers 1, 2, 2, 3, 3 show each policy's effect. The Close sent by
	 * never-keep-alive ends connection 1. The version default sends no header, and the next
	 * request reuses that connection. Standard-defined over HTTP/1.0 sends Close, and
	 * prefer-keep-alive keeps the last two requests together.
	 */
	@Test
	void keepAlivePoliciesChooseConnectionHeader()
	{
		try (RawServer server = new RawServer(r -> ok("")))
		{
			TElHTTPSClient client = new TElHTTPSClient();
			client.setKeepAlivePolicy(TSBHTTPKeepAlivePolicy.kapNeverKeepAlive);
			assertEquals(200, get(client, server.url("/")));
			assertEquals("Close", server.requests.get(0).header("Connection"));
			client.setKeepAlivePolicy(TSBHTTPKeepAlivePolicy.kapVersionDefault);
			assertEquals(200, get(client, server.url("/")));
			assertNull(server.requests.get(1).header("Connection"));
			client.setHTTPVersion(TSBHTTPVersion.hvHTTP10);
			client.setKeepAlivePolicy(TSBHTTPKeepAlivePolicy.kapStandardDefined);
			assertEquals(200, get(client, server.url("/")));
			assertEquals("Close", server.requests.get(2).header("Connection"));
			client.setKeepAlivePolicy(TSBHTTPKeepAlivePolicy.kapPreferKeepAlive);
			assertEquals(200, get(client, server.url("/")));
			assertEquals(200, get(client, server.url("/")));
			assertEquals("keep-alive", server.requests.get(3).header("Connection"));
			assertEquals(List.of(1, 2, 2, 3, 3), server.requests.stream().map(r -> r.connection).toList());
		}
	}

	/** A server that answers each connection's first request and then closes it. */
	static final class OneShotServer implements AutoCloseable
	{
		final ServerSocket socket;
		/**
		 * The list is synchronized because the server thread adds heads while the test thread
		 * reads them.
		 */
		final List<String> heads = java.util.Collections.synchronizedList(new ArrayList<>());
		/**
		 * Released once the first accepted connection has been answered and closed.
		 */
		final CountDownLatch closed = new CountDownLatch(1);

		OneShotServer(int Connections) throws Exception
		{
			socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
			Thread t = new Thread(() -> {
				try
				{
					for (int i = 0; i < Connections; i++)
						try (Socket s = socket.accept())
						{
							s.setSoTimeout(3000);
							heads.add(readHead(s.getInputStream()));
							s.getOutputStream().write(bytes("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok"));
						}
						finally
						{
							closed.countDown();
						}
				}
				catch (Exception e)
				{
					// the test ends the server
				}
			});
			t.setDaemon(true);
			t.start();
		}

		@Override
		public void close() throws Exception
		{
			socket.close();
		}
	}

	/**
	 * Reads one byte at a time up to the blank line, so any body stays unread in the stream.
	 */
	static String readHead(InputStream in) throws Exception
	{
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n"))
			head.write(in.read());
		return head.toString(StandardCharsets.ISO_8859_1);
	}

	/**
	 * The first GET leaves the connection open on the client. After the server closes it, the next
	 * GET must open a new connection, which shows as a second recorded head.
	 */
	@Test
	void keptAliveConnectionClosedByServerIsReopened() throws Exception
	{
		try (OneShotServer server = new OneShotServer(2))
		{
			TElHTTPSClient client = new TElHTTPSClient();
			String url = "http://127.0.0.1:" + server.socket.getLocalPort() + "/";
			client.setHTTPVersion(TSBHTTPVersion.hvHTTP11);
			assertEquals(200, get(client, url));
			assertTrue(client.getActive());
			assertTrue(server.closed.await(3, TimeUnit.SECONDS));
			Thread.sleep(20); // the close reaches the client
			assertEquals(200, get(client, url));
			assertEquals(2, server.heads.size());
			assertTrue(server.heads.get(1).startsWith("GET / HTTP/1.1\r\n"));
		}
	}

	@Test
	void keptAliveConnectionDroppedAfterTheRequestIsRetried()
	{
		// The handler returns null for /b on the first connection and for every /p. The GET of /b
		// is then sent again on a new connection, so "again" appears twice and 2 connections are
		// counted.
		try (RawServer server = new RawServer(r -> r.connection == 1 && r.target.equals("/b") || r.target.equals("/p") ? null : ok("again")))
		{
			TElHTTPSClient client = new TElHTTPSClient();
			TElMemoryStream out = new TElMemoryStream();
			client.setOutputStream(out);
			client.setHTTPVersion(TSBHTTPVersion.hvHTTP11);
			assertEquals(200, get(client, server.url("/a")));
			assertEquals(200, get(client, server.url("/b")));
			assertEquals(2, server.connections.get());
			assertEquals("againagain", TElHTTPSClientTest.text(out));

			// a request whose body went out is not sent again
			assertThrows(EElSSLClientConnectionLostError.class, () -> post(client, server.url("/p"), "once"));
			// No new connection was opened for the POST.
			assertEquals(2, server.connections.get());
		}
	}

	/**
	 * After the head, the server waits 300 ms and finds no bytes available, so the client held the
	 * body back until 100 Continue. The server then reads exactly the 4 body bytes.
	 */
	@Test
	void use100ContinueWaitsForContinueBeforeBody() throws Exception
	{
		try (ServerSocket ss = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")))
		{
			String[] seen = new String[3];
			Thread t = new Thread(() -> {
				try (Socket s = ss.accept())
				{
					s.setSoTimeout(3000);
					InputStream in = s.getInputStream();
					OutputStream out = s.getOutputStream();
					seen[0] = readHead(in);
					Thread.sleep(300);
					seen[1] = String.valueOf(in.available());
					out.write(bytes("HTTP/1.1 100 Continue\r\n\r\n"));
					out.flush();
					seen[2] = new String(in.readNBytes(4), StandardCharsets.ISO_8859_1);
					out.write(bytes("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n"));
				}
				catch (Exception e)
				{
					// The exception text lands where the body is expected, so the last assertion
					// reports it.
					seen[2] = e.toString();
				}
			});
			t.setDaemon(true);
			t.start();
			TElHTTPSClient client = new TElHTTPSClient();
			client.setUse100Continue(true);
			assertEquals(200, post(client, "http://127.0.0.1:" + ss.getLocalPort() + "/", "body"));
			t.join(3000);
			assertTrue(seen[0].contains("\r\nExpect: 100-continue\r\n"), seen[0]);
			assertEquals("0", seen[1]);
			assertEquals("body", seen[2]);
		}
	}
}
