package ObnoRix.HTTPClient;

import static ObnoRix.HTTPClient.RawServer.reply;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ObnoRix.Base.SBCRLStorage;
import ObnoRix.Base.SBCertRetriever;
import ObnoRix.Base.SBOCSPClient;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElX509CertificateValidator;
import ObnoRix.Base.TSBGeneralName;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Date;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

/** Jobs 17 and 18: CRL and certificate retrieval over HTTP, their factories and registration. */
class TElHTTPRetrieverTest
{
	static final TSBGeneralName URI = TSBGeneralName.gnOrdinal4;   // ordinal 4 is the URI name type
	static final X500Name CA = new X500Name("CN=Test CA");
	static final KeyPair KEYS;
	static final ContentSigner SIGNER;

	static
	{
		try
		{
			KEYS = KeyPairGenerator.getInstance("EC").generateKeyPair();
			SIGNER = new JcaContentSignerBuilder("SHA256withECDSA").build(KEYS.getPrivate());
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** A self-signed CA certificate, DER. */
	static byte[] certificate() throws Exception
	{
		Date now = new Date();
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(CA, BigInteger.ONE, now,
			new Date(now.getTime() + 86400000L), CA, KEYS.getPublic());
		return b.build(SIGNER).getEncoded();
	}

	/** A CRL of that CA revoking serial 10, DER. */
	static byte[] crl() throws Exception
	{
		X509v2CRLBuilder b = new X509v2CRLBuilder(CA, new Date());
		b.addCRLEntry(BigInteger.TEN, new Date(), 0);
		return b.build(SIGNER).getEncoded();
	}

	static byte[] pem(String Type, byte[] Der)
	{
		return ("-----BEGIN " + Type + "-----\r\n" + Base64.getMimeEncoder().encodeToString(Der)
			+ "\r\n-----END " + Type + "-----\r\n").getBytes(StandardCharsets.US_ASCII);
	}

	static RawServer serving(byte[] Body)
	{
		return new RawServer(r -> reply("HTTP/1.1 200 OK\r\nContent-Length: " + Body.length, Body));
	}

	/** What the client wrote to the reply stream the job gave it. */
	static byte[] received(TElHTTPSClient Client)
	{
		TElStream s = Client.getOutputStream();
		byte[] b = new byte[(int)s.getLength()];
		s.setPosition(0L);
		s.read(b, 0, b.length);
		return b;
	}

	@Test
	void crlRetrieverFetchesTheCRLWithItsOwnClient() throws Exception
	{
		byte[] der = crl();
		try (RawServer server = serving(der))
		{
			TElHTTPCRLRetriever retriever = new TElHTTPCRLRetriever();
			TElHTTPSClient client = retriever.getHTTPClient();
			String url = server.url("/ca.crl");
			assertEquals(200, LicensedRun.afterRefusal(client, 1, url, () -> retriever.getCRL(null, null, URI, url)));
			assertEquals("GET", server.requests.get(0).method);
			assertEquals("/ca.crl", server.requests.get(0).target);
			assertArrayEquals(der, received(client));
			retriever.Free();
		}
	}

	@Test
	void certificateRetrieverFetchesThroughTheClientItIsGiven() throws Exception
	{
		byte[] cert = pem("CERTIFICATE", certificate());
		try (RawServer server = serving(cert))
		{
			TElHTTPSClient client = new TElHTTPSClient();
			TElHTTPCertificateRetriever retriever = new TElHTTPCertificateRetriever();
			retriever.setHTTPClient(client);
			String url = server.url("/ca.pem");
			assertEquals(200, LicensedRun.afterRefusal(client, 1, url, () -> retriever.retrieveCertificate(null, URI, url)));
			assertEquals("/ca.pem", server.requests.get(0).target);
			assertArrayEquals(cert, received(client));
		}
	}

	@Test
	void certificateFactoryRetrieverOwnsItsClient() throws Exception
	{
		TElX509CertificateValidator validator = new TElX509CertificateValidator();
		TElHTTPCertificateRetrieverFactory factory = new TElHTTPCertificateRetrieverFactory();
		TElHTTPIntCertificateRetriever a = (TElHTTPIntCertificateRetriever)factory.getClientInstance(validator);
		TElHTTPIntCertificateRetriever b = (TElHTTPIntCertificateRetriever)factory.getClientInstance(null);
		assertSame(validator, a.FValidator);
		assertNotNull(a.getHTTPClient());
		assertNotSame(a.getHTTPClient(), b.getHTTPClient());

		// the factory's retriever fetches with the client it owns, no setHTTPClient needed
		byte[] der = certificate();
		try (RawServer server = serving(der))
		{
			TElHTTPSClient client = a.getHTTPClient();
			String url = server.url("/ca.cer");
			assertEquals(200, LicensedRun.afterRefusal(client, 1, url, () -> a.retrieveCertificate(null, URI, url)));
			assertArrayEquals(der, received(client));
		}
		a.Free();
		assertNull(a.getHTTPClient());
		b.Free();
	}

	@Test
	void onlyHttpAndHttpsLocationsAreSupported()
	{
		TElHTTPCRLRetriever crl = new TElHTTPCRLRetriever();
		TElHTTPCRLRetrieverFactory crlFactory = new TElHTTPCRLRetrieverFactory();
		TElHTTPCertificateRetriever cert = new TElHTTPCertificateRetriever();
		TElHTTPCertificateRetrieverFactory certFactory = new TElHTTPCertificateRetrieverFactory();
		for (String location : new String[]{"http://127.0.0.1/ca.crl", "HTTPS://127.0.0.1/ca.crl"})
		{
			assertTrue(crl.supports(URI, location));
			assertTrue(crlFactory.supports(URI, location));
			assertFalse(crl.supports(TSBGeneralName.gnOrdinal2, location));
			assertFalse(crlFactory.supports(TSBGeneralName.gnOrdinal2, location));
			// the certificate retrievers look at the scheme alone
			assertTrue(cert.supportsLocation(TSBGeneralName.gnOrdinal2, location));
			assertTrue(certFactory.supportsLocation(TSBGeneralName.gnOrdinal2, location));
		}
		String ldap = "ldap://127.0.0.1/cn=CA?certificateRevocationList";
		assertFalse(crl.supports(URI, ldap));
		assertFalse(crlFactory.supports(URI, ldap));
		assertFalse(cert.supportsLocation(URI, ldap));
		assertFalse(certFactory.supportsLocation(URI, ldap));
		crl.Free();
	}

	@Test
	void registrationsLeaveTheirFactoryWithTheManagers()
	{
		for (int i = 0; i < 2; i++)
		{
			SBHTTPCRL.registerHTTPCRLRetrieverFactory();
			SBHTTPCertRetriever.registerHTTPCertificateRetrieverFactory();
			SBHTTPOCSPClient.registerHTTPOCSPClientFactory();
		}
		TElX509CertificateValidator validator = new TElX509CertificateValidator();
		String http = "http://127.0.0.1/ca", ldap = "ldap://127.0.0.1/cn=CA";

		TElHTTPCRLRetriever crl = assertInstanceOf(TElHTTPCRLRetriever.class,
			SBCRLStorage.crlManagerAddRef().findCRLRetriever(URI, http, validator));
		assertSame(validator, crl.FValidator);
		assertNull(SBCRLStorage.crlManagerAddRef().findCRLRetriever(URI, ldap, validator));

		TElHTTPIntCertificateRetriever cert = assertInstanceOf(TElHTTPIntCertificateRetriever.class,
			SBCertRetriever.certificateRetrieverManagerAddRef().findCertificateRetriever(URI, http, validator));
		assertSame(validator, cert.FValidator);
		assertNull(SBCertRetriever.certificateRetrieverManagerAddRef().findCertificateRetriever(URI, ldap, validator));

		TElHTTPOCSPIntClient ocsp = assertInstanceOf(TElHTTPOCSPIntClient.class,
			SBOCSPClient.ocspClientManagerAddRef().findOCSPClient(http, validator));
		assertSame(validator, ocsp.FValidator);
		assertNull(SBOCSPClient.ocspClientManagerAddRef().findOCSPClient(ldap, validator));
		crl.Free();
		cert.Free();
		ocsp.Free();
	}

	@Test
	void retrieversRefuseBeforeAnyRequest()
	{
		try (RawServer server = serving(new byte[0]))
		{
			String url = server.url("/ca.crl");
			// no licence refusal below: each call ends before a request is made
			TElHTTPCRLRetriever crl = new TElHTTPCRLRetriever();
			assertNull(crl.getCRL(null, null, TSBGeneralName.gnOrdinal2, url));
			assertNull(crl.getCRL(null, null, URI, ""));
			crl.Free();   // frees its client
			assertNull(crl.getCRL(null, null, URI, url));

			TElHTTPCertificateRetriever cert = new TElHTTPCertificateRetriever();
			assertNull(cert.retrieveCertificate(null, URI, url));
			cert.setHTTPClient(new TElHTTPSClient());
			assertNull(cert.retrieveCertificate(null, URI, ""));
			assertNull(cert.retrieveCertificate(null, URI, null));
			assertEquals(0, server.connections.get());
		}
	}
}
