/*
 * Tests the HTTP time-stamp client against a RawServer running a Bouncy Castle time-stamp
 * responder whose tokens are signed by a test TSA certificate from TElHTTPOCSPClientTest.Pki. One
 * test parses the posted body back into a TimeStampRequest to check the hash algorithm, digest,
 * nonce and certificate request. The other checks that a missing URL, HTTP client or hash
 * algorithm fails with the error event and a rejected reply before any connection. The TSP error
 * event is routed by reflection to tspError, which collects codes in a list that JUnit creates
 * anew for each test.
 */
package ObnoRix.HTTPClient;

import static ObnoRix.HTTPClient.RawServer.reply;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ObnoRix.Base.TElCustomTSPClient;
import ObnoRix.Base.TElTSPReply;
import ObnoRix.HTTPClient.TElHTTPOCSPClientTest.Pki;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.freepascal.rtl.TObject;
import org.junit.jupiter.api.Test;

class TElHTTPTSPClientTest
{
	/**
	 * Static fields initialise in order, so the key exists before TSA is issued with it.
	 */
	static final KeyPair TSA_KEY = Pki.keyPair();
	static final X509Certificate TSA = Pki.issue("CN=Test TSA", TSA_KEY, KeyPurposeId.id_kp_timeStamping, false, null);
	/**
	 * The message imprint sent in every query: the 32-byte SHA-256 digest of the UTF-8 bytes of
	 * document.
	 */
	static final byte[] HASH = sha256("document");

	static byte[] sha256(String s)
	{
		try
		{
			return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** A time-stamp server: grants each query with a token signed by the test TSA. */
	static byte[] stamp(RawServer.Request r)
	{
		try
		{
			// The token generator takes the signer built from the TSA key and certificate, a SHA-1
			// digest calculator from Pki.digests, and a policy OID.
			TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withECDSA", TSA_KEY.getPrivate(), TSA),
				Pki.digests().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
				new ASN1ObjectIdentifier("1.2.3.4.1"));
			// The query is parsed from the raw POST body, and the token gets serial 1 and the
			// current time.
			byte[] der = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED)
				.generate(new TimeStampRequest(r.body), BigInteger.ONE, new Date()).getEncoded();
			return reply("HTTP/1.1 200 OK\r\nContent-Type: application/timestamp-reply\r\nContent-Length: " + der.length, der);
		}
		catch (Exception e)
		{
			// A body that isn't a valid query, or any other failure, gets a 400 with no body
			// rather than an exception on the server thread.
			return reply("HTTP/1.1 400 Bad Request\r\nContent-Length: 0", new byte[0]);
		}
	}

	/** Records the codes of the TSP error event. */
	final List<Integer> errors = new ArrayList<>();

	void tspError(TObject Sender, int ErrorCode)
	{
		errors.add(ErrorCode);
	}

	TElHTTPTSPClient tspClient(TElHTTPSClient Client, String URL, int HashAlgorithm)
	{
		TElHTTPTSPClient tsp = new TElHTTPTSPClient();
		tsp.setHTTPClient(Client);
		tsp.setURL(URL);
		tsp.setHashAlgorithm(HashAlgorithm);
		// Event dispatch is by method name and parameter types, so int.class must match tspError's
		// int parameter.
		tsp.setOnTSPError(new TElCustomTSPClient.TSBTSPErrorEvent(this, "tspError", new Class<?>[] { TObject.class, int.class }));
		return tsp;
	}

	@Test
	void queryIsPostedAsTimestampQueryForTheHash() throws Exception
	{
		try (RawServer server = new RawServer(TElHTTPTSPClientTest::stamp))
		{
			TElHTTPSClient client = new TElHTTPSClient();
			TElHTTPTSPClient tsp = tspClient(client, server.url("/tsa"), TElCustomTSPClient.TSP_HASH_SHA256);
			assertEquals(200, LicensedRun.afterRefusal(client, 2, tsp.getURL(), () -> tsp.timestamp(HASH, new TElTSPReply())));
			RawServer.Request r = server.requests.get(0);
			assertEquals("POST /tsa", r.method + " " + r.target);
			assertEquals("application/timestamp-query", r.header("Content-Type"));
			// Parsing the posted body as a TimeStampRequest shows it is a DER query; its imprint
			// must use SHA-256 and equal HASH.
			TimeStampRequest req = new TimeStampRequest(r.body);
			assertEquals(TSPAlgorithms.SHA256, req.getMessageImprintAlgOID());
			assertArrayEquals(HASH, req.getMessageImprintDigest());
			// The client adds a nonce and asks for the TSA certificate in the reply.
			assertNotNull(req.getNonce());
			assertTrue(req.getCertReq());
		}
	}

	@Test
	void missingUrlClientOrHashAlgorithmEndsBeforeAnyRequestWithTheErrorEvent()
	{
		try (RawServer server = new RawServer(TElHTTPTSPClientTest::stamp))
		{
			TElHTTPSClient client = new TElHTTPSClient();
			TElTSPReply reply = new TElTSPReply();
			// An empty URL, a null client and hash algorithm 0 each return 83971 and fire the
			// error event once with that code.
			assertEquals(83971, tspClient(client, "", TElCustomTSPClient.TSP_HASH_SHA256).timestamp(HASH, reply));
			assertEquals(83971, tspClient(null, server.url("/tsa"), TElCustomTSPClient.TSP_HASH_SHA256).timestamp(HASH, reply));
			assertEquals(83971, tspClient(client, server.url("/tsa"), 0).timestamp(HASH, reply));
			assertEquals(List.of(83971, 83971, 83971), errors);
			// The reply says "rejected, system failure" and carries no token.
			assertEquals(2, reply.ServerResult);
			assertEquals(25, reply.FailureInfo);
			assertEquals(0, reply.ReplyCMS.length);
			// None of the three reached the server.
			assertEquals(0, server.connections.get());
		}
	}
}
