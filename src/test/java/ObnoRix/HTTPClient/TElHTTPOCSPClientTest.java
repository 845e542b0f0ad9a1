package ObnoRix.HTTPClient;

import static ObnoRix.HTTPClient.RawServer.reply;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ObnoRix.Base.SBOCSPClient;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElOCSPClient;
import ObnoRix.Base.TElOCSPServerResultWithReply;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TElX509CertificateValidateResult;
import ObnoRix.Base.TElX509CertificateValidator;
import ObnoRix.Base.TSBCertificateValidity;
import ObnoRix.Base.TSBHostRole;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.jcajce.JcaBasicOCSPRespBuilder;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.Test;

class TElHTTPOCSPClientTest
{
	/** A small PKI for the tests: a CA and the certificates it issues (EC keys, valid for an hour). */
	static final class Pki
	{
		static final KeyPair CA_KEY = keyPair();
		static final X509Certificate CA = issue("CN=Test CA", CA_KEY, null, true, null);

		static KeyPair keyPair()
		{
			try
			{
				KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
				g.initialize(256);
				return g.generateKeyPair();
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		}

		/** A certificate for Key signed by the CA (self-signed when the CA is not there yet). */
		static X509Certificate issue(String Subject, KeyPair Key, KeyPurposeId Usage, boolean IsCA, String IPAddress)
		{
			try
			{
				long now = System.currentTimeMillis();
				X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name("CN=Test CA"), BigInteger.valueOf(now).add(BigInteger.valueOf(Subject.hashCode() & 0xffff)),
					new Date(now - 60000), new Date(now + 3600000), new X500Name(Subject), Key.getPublic());
				b.addExtension(Extension.basicConstraints, true, new BasicConstraints(IsCA));
				if (Usage != null)
					b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(Usage));
				if (IPAddress != null)
					b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.iPAddress, IPAddress)));
				return new JcaX509CertificateConverter().getCertificate(b.build(signer(IsCA ? Key.getPrivate() : CA_KEY.getPrivate())));
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		}

		static org.bouncycastle.operator.ContentSigner signer(PrivateKey Key) throws Exception
		{
			return new JcaContentSignerBuilder("SHA256withECDSA").build(Key);
		}

		static DigestCalculatorProvider digests() throws Exception
		{
			return new JcaDigestCalculatorProviderBuilder().build();
		}

		/** The certificate as the library holds it, loaded from its DER bytes. */
		static TElX509Certificate wrap(X509Certificate Cert)
		{
			try
			{
				TElMemoryStream s = new TElMemoryStream();
				byte[] der = Cert.getEncoded();
				s.write(der, 0, der.length);
				s.setPosition(0L);
				TElX509Certificate c = new TElX509Certificate(null);
				c.loadFromStreamAuto(s, "", 0);
				return c;
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		}
	}

	static final X509Certificate LEAF = Pki.issue("CN=leaf", Pki.keyPair(), null, false, null);

	/** An OCSP responder: answers each request with a response signed by the CA, "good" for every certificate, nonce echoed. */
	static byte[] respond(RawServer.Request r)
	{
		try
		{
			OCSPReq req = new OCSPReq(r.body);
			BasicOCSPRespBuilder b = new JcaBasicOCSPRespBuilder(Pki.CA.getPublicKey(), Pki.digests().get(CertificateID.HASH_SHA1));
			for (Req q : req.getRequestList())
				b.addResponse(q.getCertID(), CertificateStatus.GOOD);
			b.setResponseExtensions(new Extensions(req.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce)));
			byte[] der = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, b.build(Pki.signer(Pki.CA_KEY.getPrivate()), null, new Date())).getEncoded();
			return reply("HTTP/1.1 200 OK\r\nContent-Type: application/ocsp-response\r\nContent-Length: " + der.length, der);
		}
		catch (Exception e)
		{
			return reply("HTTP/1.1 400 Bad Request\r\nContent-Length: 0", new byte[0]);
		}
	}

	static TElHTTPOCSPClient ocspClient(TElHTTPSClient Client, String URL, boolean WithCertificate)
	{
		TElHTTPOCSPClient ocsp = new TElHTTPOCSPClient();
		ocsp.setHTTPClient(Client);
		ocsp.setURL(URL);
		ocsp.setIssuer(Pki.wrap(Pki.CA));
		if (WithCertificate)
			ocsp.addCertificate(Pki.wrap(LEAF));
		return ocsp;
	}

	@Test
	void requestIsPostedAsOcspRequestForTheCertificate() throws Exception
	{
		try (RawServer server = new RawServer(TElHTTPOCSPClientTest::respond))
		{
			TElHTTPSClient client = new TElHTTPSClient();
			TElHTTPOCSPClient ocsp = ocspClient(client, server.url("/ocsp"), true);
			assertEquals(200, LicensedRun.afterRefusal(client, 2, ocsp.getURL(), () -> ocsp.performRequest(new TElOCSPServerResultWithReply())));
			RawServer.Request r = server.requests.get(0);
			assertEquals("POST /ocsp", r.method + " " + r.target);
			assertEquals("application/ocsp-request", r.header("Content-Type"));
			OCSPReq req = new OCSPReq(r.body);
			assertEquals(1, req.getRequestList().length);
			CertificateID id = req.getRequestList()[0].getCertID();
			assertTrue(id.matchesIssuer(new JcaX509CertificateHolder(Pki.CA), Pki.digests()));
			assertEquals(LEAF.getSerialNumber(), id.getSerialNumber());
			assertNotNull(req.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce));
		}
	}

	@Test
	void missingUrlClientOrCertificateEndsBeforeAnyRequest()
	{
		try (RawServer server = new RawServer(TElHTTPOCSPClientTest::respond))
		{
			TElHTTPSClient client = new TElHTTPSClient();
			TElOCSPServerResultWithReply reply = new TElOCSPServerResultWithReply();
			assertEquals(79877, ocspClient(client, "", true).performRequest(reply));
			assertEquals(79877, ocspClient(null, server.url("/ocsp"), true).performRequest(reply));
			// An error from building the request is returned unchanged.
			assertEquals(TElOCSPClient.OCSP_ERROR_NO_CERTIFICATES, ocspClient(client, server.url("/ocsp"), false).performRequest(reply));
			assertEquals(0, server.connections.get());
		}
	}

	/** Records what it is asked and accepts the certificate. */
	static final class AcceptingValidator extends TElX509CertificateValidator
	{
		String host, ip;
		X509Certificate cert;

		@Override
		public void validateForSSL(TElX509Certificate Certificate, String DomainName, String IPAddress, TSBHostRole HostRole,
			Object AdditionalCertificates, boolean CompleteChainValidation, Date ValidityMoment, boolean ResetCertificateCache,
			TElX509CertificateValidateResult Result)
		{
			cert = Certificate.getJavaCertificate();
			host = DomainName;
			ip = IPAddress;
			Result.Validity = TSBCertificateValidity.cvOk;
		}
	}

	@Test
	void factoryGivesInternalClientsThatValidateTheServerThroughTheValidator() throws Exception
	{
		TElHTTPOCSPClientFactory factory = new TElHTTPOCSPClientFactory();
		assertTrue(factory.supportsLocation("HTTPS://ocsp.example/"));
		SBHTTPOCSPClient.registerHTTPOCSPClientFactory();
		SBHTTPOCSPClient.registerHTTPOCSPClientFactory();
		AcceptingValidator validator = new AcceptingValidator();
		assertNull(SBOCSPClient.ocspClientManagerAddRef().findOCSPClient("ldap://ocsp.example/", validator));
		TElHTTPOCSPIntClient ocsp = (TElHTTPOCSPIntClient)SBOCSPClient.ocspClientManagerAddRef().findOCSPClient("http://ocsp.example/", validator);
		assertSame(validator, ocsp.FValidator);

		KeyPair serverKey = Pki.keyPair();
		X509Certificate serverCert = Pki.issue("CN=127.0.0.1", serverKey, KeyPurposeId.id_kp_serverAuth, false, "127.0.0.1");
		try (TlsOcspServer server = new TlsOcspServer(serverKey, serverCert))
		{
			ocsp.setURL("https://127.0.0.1:" + server.socket.getLocalPort() + "/ocsp");
			ocsp.setIssuer(Pki.wrap(Pki.CA));
			ocsp.addCertificate(Pki.wrap(LEAF));
			TElHTTPSClient client = ocsp.getHTTPClient();
			assertEquals(200, LicensedRun.afterRefusal(client, 2, ocsp.getURL(), () -> ocsp.performRequest(new TElOCSPServerResultWithReply())));
			assertEquals(serverCert, validator.cert);
			assertEquals("127.0.0.1", validator.host);
			// Without a validator every server certificate is refused.
			ocsp.FValidator = null;
			assertThrows(EElHTTPSConnectionShutdownError.class, () -> LicensedRun.run(client, 2, ocsp.getURL()));
		}
	}

	/** One TLS connection on 127.0.0.1 at a time, each answered by the OCSP responder. */
	static final class TlsOcspServer implements AutoCloseable
	{
		final SSLServerSocket socket;

		TlsOcspServer(KeyPair Key, X509Certificate Cert) throws Exception
		{
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(null, null);
			ks.setKeyEntry("server", Key.getPrivate(), "pw".toCharArray(), new X509Certificate[] { Cert, Pki.CA });
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, "pw".toCharArray());
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			socket = (SSLServerSocket)ctx.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
			Thread t = new Thread(this::serve, "TlsOcspServer");
			t.setDaemon(true);
			t.start();
		}

		private void serve()
		{
			while (!socket.isClosed())
			{
				try (SSLSocket s = (SSLSocket)socket.accept())
				{
					s.setSoTimeout(3000);
					InputStream in = s.getInputStream();
					RawServer.Request r = new RawServer.Request();
					StringBuilder head = new StringBuilder();
					while (!head.toString().endsWith("\r\n\r\n"))
						head.append((char)in.read());
					for (String h : head.toString().split("\r\n"))
						r.headers.add(h);
					r.body = in.readNBytes(Integer.parseInt(r.header("Content-Length")));
					s.getOutputStream().write(respond(r));
					s.getOutputStream().flush();
				}
				catch (Exception e)
				{
					// the handshake was refused or the client went away: wait for the next connection
				}
			}
		}

		@Override
		public void close() throws Exception
		{
			socket.close();
		}
	}
}
