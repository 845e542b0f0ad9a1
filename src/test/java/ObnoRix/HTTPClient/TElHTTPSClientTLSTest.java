package ObnoRix.HTTPClient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TElX509CertificateValidateResult;
import ObnoRix.Base.TElX509CertificateValidator;
import ObnoRix.Base.TSBCertificateValidateEvent;
import ObnoRix.Base.TSBCertificateValidity;
import ObnoRix.HTTPCommon.TElCookieManager;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.freepascal.rtl.TObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** HTTPS through the TLS client stand-in: certificate validation, the validator and the proxy tunnel. */
class TElHTTPSClientTLSTest
{
	/** A body spread over several TLS records. */
	static final String BODY = "ok".repeat(20000);
	/**
	 * Made once in start and shared by all tests: leaf is what the server presents and ca is its
	 * issuer. Tests compare the certificates the handler received against these two by equality.
	 */
	static X509Certificate ca, leaf;
	/**
	 * Shared by every test, so its requests and heads lists keep entries from earlier tests; that
	 * is why tests take a before count or search with startsWith and contains.
	 */
	static TlsServer server;

	/** A CA and a server certificate for "localhost" that it signed, made here. */
	@BeforeAll
	static void start() throws Exception
	{
		// Both key pairs are 256-bit EC keys, matching the SHA256withECDSA signer that certificate
		// uses.
		KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
		g.initialize(256);
		KeyPair caKeys = g.generateKeyPair(), leafKeys = g.generateKeyPair();
		// The CA is self-signed: its own name is the issuer and its own private key signs it.
		ca = certificate("CN=Test CA", caKeys, "CN=Test CA", caKeys.getPrivate(), true);
		// The leaf names the CA as issuer and is signed with the CA's private key, so a chain
		// check can link it to ca.
		leaf = certificate("CN=localhost", leafKeys, "CN=Test CA", caKeys.getPrivate(), false);
		// The server's key entry holds leaf then ca, and that is the order in which the handler
		// sees them.
		server = new TlsServer(leafKeys.getPrivate(), leaf, ca);
	}

	@AfterAll
	static void stop()
	{
		server.close();
	}

	/**
	 * Issues one certificate with the current millisecond time as its serial and a critical
	 * basicConstraints extension that marks it as a CA or not.
	 */
	static X509Certificate certificate(String Subject, KeyPair Keys, String Issuer, PrivateKey IssuerKey, boolean IsCA) throws Exception
	{
		long now = System.currentTimeMillis();
		// The validity runs from 60000 ms before now to 3600000 ms after, so a small clock
		// difference doesn't make the certificate not yet valid.
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(Issuer), BigInteger.valueOf(now),
			new Date(now - 60000), new Date(now + 3600000), new X500Name(Subject), Keys.getPublic());
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(IsCA));
		if (!IsCA)
		{
			b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, "localhost")));
		}
		return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(IssuerKey)));
	}

	/** Records the certificates the client hands over and answers with a fixed validity. */
	static final class Handler
	{
		/**
		 * Every certificate passed to validate, in call order. With cvOk the leaf comes first and
		 * the CA second; with cvInvalid only the leaf arrives.
		 */
		final List<TElX509Certificate> seen = new ArrayList<>();
		final TSBCertificateValidity answer;

		Handler(TSBCertificateValidity Answer)
		{
			answer = Answer;
		}

		void validate(TObject Sender, TElX509Certificate Certificate, TElX509CertificateValidateResult Result)
		{
			seen.add(Certificate);
			// The validity set here decides the handshake: cvOk lets the client go on through the
			// chain, and cvInvalid ends the connection after the first certificate.
			Result.Validity = answer;
		}

		TSBCertificateValidateEvent event()
		{
			// Binds the event to this object's validate method by name and parameter types, so the
			// name and the Class array must match validate's signature exactly.
			return new TSBCertificateValidateEvent(this, "validate",
				new Class<?>[]{TObject.class, TElX509Certificate.class, TElX509CertificateValidateResult.class});
		}
	}

	/**
	 * Each client writes response bodies into the given memory stream, with the socket timeout set
	 * to 3000.
	 */
	static TElHTTPSClient client(TElMemoryStream Out)
	{
		TElHTTPSClient c = new TElHTTPSClient();
		c.setSocketTimeout(3000);
		c.setOutputStream(Out);
		return c;
	}


	@Test
	void httpsGetHandsTheServerChainToTheHandler()
	{
		TElMemoryStream out = new TElMemoryStream();
		TElHTTPSClient c = client(out);
		Handler h = new Handler(TSBCertificateValidity.cvOk);
		c.setOnCertificateValidate(h.event());
		String url = server.url("/secure");
		// The shared server may already hold requests from other tests, so this test's request
		// line is read at index before.
		int before = server.requests.size();

		assertEquals(200, LicensedRun.afterRefusal(c, 1, url, () -> c.get(url)));
		assertEquals("GET /secure", server.requests.get(before));
		assertEquals(BODY, TElHTTPSClientTest.text(out));
		// Two calls, leaf then CA, which is exactly the chain the server sends.
		assertEquals(2, h.seen.size());
		assertEquals(leaf, h.seen.get(0).getJavaCertificate());
		assertEquals(ca, h.seen.get(1).getJavaCertificate());
		// The CA's chain holds the very leaf object the handler saw first, so the client builds
		// one chain object for both certificates.
		assertSame(h.seen.get(0), h.seen.get(1).getChain().getCertificate(0));
	}

	@Test
	void refusedOrUnhandledCertificateEndsTheConnection()
	{
		TElHTTPSClient c = client(new TElMemoryStream());
		Handler h = new Handler(TSBCertificateValidity.cvInvalid);
		c.setOnCertificateValidate(h.event());
		String url = server.url("/refused");
		int before = server.requests.size();
		EElHTTPSConnectionShutdownError e = assertThrows(EElHTTPSConnectionShutdownError.class,
			() -> LicensedRun.afterRefusal(c, 1, url, () -> c.get(url)));
		// Refusing the leaf gives code 100353. The handler was called once, and the client is no
		// longer active.
		assertEquals(100353, e.getErrorCode());
		assertEquals(1, h.seen.size());
		assertFalse(c.getActive());

		// A client with no validate handler at all is refused too, with a different code, 73740.
		TElHTTPSClient bare = client(new TElMemoryStream());
		e = assertThrows(EElHTTPSConnectionShutdownError.class, () -> LicensedRun.afterRefusal(bare, 1, url, () -> bare.get(url)));
		assertEquals(73740, e.getErrorCode());
		// Neither refused handshake got as far as a request line, so the server recorded nothing
		// new.
		assertEquals(before, server.requests.size());
	}

	@Test
	void secureCookiesAreSentBackOverHttps()
	{
		TElHTTPSClient c = client(new TElMemoryStream());
		c.setOnCertificateValidate(new Handler(TSBCertificateValidity.cvOk).event());
		// With a cookie manager attached, the cookies returned by /set are kept for the next
		// request on the same client.
		c.setCookieManager(new TElCookieManager());
		String set = server.url("/set"), next = server.url("/next");
		assertEquals(200, LicensedRun.afterRefusal(c, 1, set, () -> c.get(set)));
		assertEquals(200, LicensedRun.afterRefusal(c, 1, next, () -> c.get(next)));
		// The server answers /set with one Secure cookie and one plain cookie. Over https both
		// must come back on the /next request, in the order they were set.
		String head = server.heads.stream().filter(h -> h.startsWith("GET /next ")).findFirst().orElseThrow();
		assertTrue(head.contains("\r\nCookie: s=1; p=2\r\n"), head);
	}

	@Test
	void httpsThroughAProxyTunnel()
	{
		// The first proxy answers 200 and relays; the second answers 407 and closes. Each Proxy
		// accepts a single connection.
		try (Proxy proxy = new Proxy(200))
		{
			TElMemoryStream out = new TElMemoryStream();
			TElHTTPSClient c = client(out);
			c.setOnCertificateValidate(new Handler(TSBCertificateValidity.cvOk).event());
			c.setUseHTTPProxy(true);
			c.setHTTPProxyHost("127.0.0.1");
			c.setHTTPProxyPort(proxy.port());
			// Authentication mode 1 with a user name and password must put a Basic
			// Proxy-Authorization header on the CONNECT. Extra proxy request headers go on the
			// CONNECT as well.
			c.setHTTPProxyAuthentication(1);
			c.setHTTPProxyUsername("user");
			c.setHTTPProxyPassword("secret");
			c.getHTTPProxyRequestHeaders().add("X-Proxy-Note: tunnel");
			String url = server.url("/tunnelled");

			assertEquals(200, LicensedRun.afterRefusal(c, 1, url, () -> c.get(url)));
			assertEquals(BODY, TElHTTPSClientTest.text(out));
			// The proxy records only the first head, the CONNECT. The GET travels encrypted inside
			// the tunnel and is recorded by the server.
			String connect = proxy.heads.get(0);
			// The CONNECT target uses the URL's host name, localhost, not the proxy address
			// 127.0.0.1.
			String target = "localhost:" + server.port();
			assertTrue(connect.startsWith("CONNECT " + target + " HTTP/1.1\r\n"), connect);
			assertTrue(connect.contains("\r\nHost: " + target + "\r\n"), connect);
			assertTrue(connect.contains("\r\nProxy-Authorization: Basic dXNlcjpzZWNyZXQ=\r\n"), connect);
			assertTrue(connect.contains("\r\nX-Proxy-Note: tunnel\r\n"), connect);
			assertTrue(server.requests.contains("GET /tunnelled"));
		}
		try (Proxy proxy = new Proxy(407))
		{
			TElHTTPSClient c = client(new TElMemoryStream());
			c.setOnCertificateValidate(new Handler(TSBCertificateValidity.cvOk).event());
			c.setUseHTTPProxy(true);
			c.setHTTPProxyHost("127.0.0.1");
			c.setHTTPProxyPort(proxy.port());
			String url = server.url("/denied");
			EElHTTPSConnectionShutdownError e = assertThrows(EElHTTPSConnectionShutdownError.class,
				() -> LicensedRun.afterRefusal(c, 1, url, () -> c.get(url)));
			// A 407 from the proxy ends the request with the same code as a refused certificate,
			// before any TLS with the server, so /denied never reaches it.
			assertEquals(100353, e.getErrorCode());
			assertFalse(server.requests.contains("GET /denied"));
		}
	}

	@Test
	void internalRetrieverClientValidatesTheServer() throws Exception
	{
		// without a validator every server is rejected
		TElHTTPIntCertificateRetriever bare = new TElHTTPIntCertificateRetriever();
		String url = server.url("/cert");
		EElHTTPSConnectionShutdownError e = assertThrows(EElHTTPSConnectionShutdownError.class,
			() -> LicensedRun.afterRefusal(bare.FHTTPClient, 1, url, () -> bare.FHTTPClient.get(url)));
		assertEquals(100353, e.getErrorCode());

		// with a validator: the chain must reach the default trust store (here made to hold the test CA)
		// and the name must match
		TElHTTPIntCertificateRetriever checked = (TElHTTPIntCertificateRetriever)
			new TElHTTPCertificateRetrieverFactory().getClientInstance(new TElX509CertificateValidator());
		// The client from the factory is tied to a default validator. Until the test CA is in the
		// trust store, its first request fails.
		TElHTTPSClient c = checked.FHTTPClient;
		c.setOutputStream(new TElMemoryStream());
		assertThrows(EElHTTPSConnectionShutdownError.class, () -> LicensedRun.run(c, 1, url));
		// A temporary PKCS12 store holding only the CA under password pw is made the default
		// through the javax.net.ssl.trustStore properties.
		File store = File.createTempFile("trust", ".p12");
		String old = System.getProperty("javax.net.ssl.trustStore");
		try
		{
			KeyStore ks = KeyStore.getInstance("PKCS12");
			// load(null, null) initialises an empty key store, which is required before
			// setCertificateEntry.
			ks.load(null, null);
			ks.setCertificateEntry("ca", ca);
			try (FileOutputStream f = new FileOutputStream(store))
			{
				ks.store(f, "pw".toCharArray());
			}
			System.setProperty("javax.net.ssl.trustStore", store.getPath());
			System.setProperty("javax.net.ssl.trustStorePassword", "pw");
			assertEquals(200, LicensedRun.run(c, 1, url));
			// The same server reached by IP address: the chain is trusted, but the leaf's only
			// name is localhost, so the name check fails.
			String byIP = "https://127.0.0.1:" + server.port() + "/cert";
			assertThrows(EElHTTPSConnectionShutdownError.class, () -> LicensedRun.run(c, 1, byIP));
		}
		finally
		{
			// Restores the previous trust store setting, or clears it, so later tests in the same
			// JVM don't see the deleted file. The password property is always cleared.
			if (old == null)
				System.clearProperty("javax.net.ssl.trustStore");
			else
				System.setProperty("javax.net.ssl.trustStore", old);
			System.clearProperty("javax.net.ssl.trustStorePassword");
			store.delete();
		}
	}

	/** Reads up to the blank line that ends a header; null at the end of the stream. */
	static String head(InputStream In) throws IOException
	{
		// Reads one byte at a time so nothing after the blank line is consumed; a request body or
		// tunnelled bytes stay in the stream for the caller.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// ISO-8859-1 maps each byte to exactly one char, so any byte sequence can be checked for
		// the CRLF CRLF ending.
		while (!b.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n"))
		{
			int c = In.read();
			// If the stream ends before the blank line, including an empty stream, the result is
			// null and the partial head is dropped.
			if (c < 0)
				return null;
			b.write(c);
		}
		return b.toString(StandardCharsets.ISO_8859_1);
	}

	/** An HTTPS server on 127.0.0.1 sending the chain leaf, CA; it records each request line (method and target) and answers BODY. */
	static final class TlsServer implements AutoCloseable
	{
		/**
		 * Request lines without the HTTP version, for example GET /secure. The list is
		 * synchronized because each connection is served on its own thread.
		 */
		final List<String> requests = Collections.synchronizedList(new ArrayList<>());
		/**
		 * Full heads, with headers and the closing blank line, used for header checks.
		 */
		final List<String> heads = Collections.synchronizedList(new ArrayList<>());
		final ServerSocket socket;

		/**
		 * The empty key password in setKeyEntry must match the one passed to kmf.init, or the key
		 * manager cannot read the key.
		 */
		TlsServer(PrivateKey Key, X509Certificate... Chain) throws Exception
		{
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(null, null);
			ks.setKeyEntry("server", Key, new char[0], Chain);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, new char[0]);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			// Port 0 picks a free port, with a backlog of 50, bound to loopback only.
			socket = ctx.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
			// The accept loop runs on a daemon thread and ends when close makes accept throw. Each
			// accepted connection is served on its own daemon thread.
			daemon(() -> {
				while (!socket.isClosed())
				{
					try
					{
						Socket s = socket.accept();
						daemon(() -> serve(s));
					}
					catch (IOException e)
					{
						return;
					}
				}
			});
		}

		private void serve(Socket S)
		{
			try (S)
			{
				// A 5000 ms read timeout, so a client that never sends a head doesn't hold the
				// thread forever.
				S.setSoTimeout(5000);
				// On an SSL socket the handshake happens at this first read. A refused certificate
				// shows up here as an IOException, so nothing is recorded.
				String h = head(S.getInputStream());
				if (h != null)
				{
					// For example, GET /secure HTTP/1.1 becomes GET /secure.
					requests.add(h.substring(0, h.indexOf(" HTTP/")));
					heads.add(h);
					// Only /set gets cookies: s is marked Secure and p is not.
					String cookies = h.startsWith("GET /set ") ? "Set-Cookie: s=1; Secure; Path=/\r\nSet-Cookie: p=2; Path=/\r\n" : "";
					// Content-Length is BODY.length(), 40000, which equals the byte count because
					// BODY is ASCII. Connection: close, together with the try-with-resources
					// close, ends each exchange after one response.
					S.getOutputStream().write(("HTTP/1.1 200 OK\r\n" + cookies + "Content-Length: " + BODY.length() + "\r\nConnection: close\r\n\r\n" + BODY)
						.getBytes(StandardCharsets.ISO_8859_1));
				}
			}
			catch (IOException e)
			{
				// a refused handshake or a client that went away
			}
		}

		int port()
		{
			return socket.getLocalPort();
		}

		String url(String Path)
		{
			return "https://localhost:" + port() + Path;
		}

		@Override
		public void close()
		{
			try
			{
				socket.close();
			}
			catch (IOException e)
			{
				// already closed
			}
		}
	}

	/** A CONNECT proxy on 127.0.0.1: records the request head, answers with the given status and, on 200, relays. */
	static final class Proxy implements AutoCloseable
	{
		final List<String> heads = Collections.synchronizedList(new ArrayList<>());
		final ServerSocket socket;

		/**
		 * With Status 200 the proxy opens a plain socket to the CONNECT target and relays both
		 * ways. Any other status gets a Denied reply, and the socket is closed.
		 */
		Proxy(int Status)
		{
			try
			{
				// A plain TCP listener on a free loopback port. The checked IOException is
				// rethrown unchecked, so the constructor declares no throws.
				socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
			}
			catch (IOException e)
			{
				throw new IllegalStateException(e);
			}
			daemon(() -> {
				try (Socket s = socket.accept())
				{
					s.setSoTimeout(5000);
					String h = head(s.getInputStream());
					// The head is recorded before any answer, so a denied CONNECT is still visible
					// in heads.
					heads.add(h);
					OutputStream out = s.getOutputStream();
					if (Status != 200)
					{
						out.write(("HTTP/1.1 " + Status + " Denied\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
						return;
					}
					// For CONNECT localhost:1234 HTTP/1.1, the second space-separated token split
					// on the colon gives host localhost and port 1234.
					String[] target = h.split(" ")[1].split(":");
					try (Socket t = new Socket(target[0], Integer.parseInt(target[1])))
					{
						// The 200 is sent only after the connection to the target has succeeded.
						out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
						// Client-to-target runs on a new thread and target-to-client on this one.
						// When this returns, try-with-resources closes t and then s, which ends
						// the other direction.
						daemon(() -> relay(s, t));
						relay(t, s);
					}
				}
				catch (IOException e)
				{
					// done
				}
			});
		}

		private static void relay(Socket From, Socket To)
		{
			try
			{
				// Copies until From reaches end of stream, then half-closes To, so the peer sees
				// end of stream while data in the other direction can still flow.
				From.getInputStream().transferTo(To.getOutputStream());
				To.shutdownOutput();
			}
			catch (IOException e)
			{
				// one side closed
			}
		}

		int port()
		{
			return socket.getLocalPort();
		}

		@Override
		public void close()
		{
			try
			{
				socket.close();
			}
			catch (IOException e)
			{
				// already closed
			}
		}
	}

	/**
	 * Daemon threads don't keep the JVM alive, so server threads blocked in accept or read never
	 * hold up the end of the test run.
	 */
	static void daemon(Runnable R)
	{
		Thread t = new Thread(R);
		t.setDaemon(true);
		t.start();
	}
}
