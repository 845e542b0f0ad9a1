/*
 * Checks how TElHTTPSClient sends request bodies to a local RawServer that records each request it
 * receives. The bodies covered are byte and string bodies, streams with and without ownership,
 * bodies pulled from OnDynamicDataNeeded, URL-encoded and multipart web forms, and multipart
 * lists. Each test runs a client call through LicensedRun.afterRefusal and then inspects the last
 * recorded request. TrackedStream counts Destroy calls to show which streams the client frees, and
 * Rec captures the outgoing bytes and the first progress total and hands out dynamic body pieces.
 */
package ObnoRix.HTTPClient;

import static ObnoRix.HTTPClient.RawServer.bytes;
import static ObnoRix.HTTPClient.RawServer.reply;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBProgressEvent;
import ObnoRix.HTTPCommon.EElHTTPSError;
import ObnoRix.HTTPCommon.TElHTTPMultipartList;
import ObnoRix.HTTPCommon.TElHTTPMultipartPart;
import ObnoRix.HTTPCommon.TSBHTTPMultipartMode;
import ObnoRix.SSLCommon.TSBDataEvent;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.List;
import org.freepascal.rtl.TObject;
import org.junit.jupiter.api.Test;

/** Jobs 2 to 4: request bodies, web forms and multipart requests as the server receives them. */
class TElHTTPSClientBodyTest
{
	/**
	 * Both boundaries are written as they appear in the body, including the leading "--", so the
	 * Content-Type parameter is the same text minus its first two characters. The two values
	 * differ, and the exact-match assertions tie postWebForm and postMultipart each to its own
	 * boundary.
	 */
	static final String FORM_BOUNDARY = "-----------------------------114782935826962";
	static final String MULTIPART_BOUNDARY = "-----------------------------114781935816962";

	/** A memory stream that counts how often it is freed. */
	static final class TrackedStream extends TElMemoryStream
	{
		/**
		 * Each Destroy call adds one. A value of 0 means the client left the stream to its caller,
		 * and 1 means the client freed it once.
		 */
		int destroyed;

		/**
		 * After writing the text, the position goes back to 0, so reads start at the first byte
		 * unless a test moves the position.
		 */
		TrackedStream(String Text)
		{
			byte[] b = bytes(Text);
			write(b, 0, b.length);
			setPosition(0L);
		}

		@Override
		public void Destroy()
		{
			destroyed++;
			super.Destroy();
		}
	}

	/** Records OnSendData and OnProgress, and feeds OnDynamicDataNeeded from a queue of pieces. */
	static final class Rec
	{
		final ByteArrayOutputStream sent = new ByteArrayOutputStream();
		final ArrayDeque<String> pieces = new ArrayDeque<>();
		/**
		 * Long.MIN_VALUE means no progress event has arrived yet, so only the first reported Total
		 * is kept.
		 */
		long total = Long.MIN_VALUE;

		void onSend(TObject Sender, byte[] Buffer)
		{
			sent.writeBytes(Buffer);
		}

		void onProgress(TObject Sender, long Total, long Current, TSBBoolean Cancel)
		{
			if (total == Long.MIN_VALUE)
			{
				total = Total; // the upload is reported first
			}
		}

		void onNeeded(TObject Sender, byte[] Buffer, int ToRead, TSBInteger Read)
		{
			// Each call hands out the next queued piece. Once the queue is empty it reports 0
			// bytes read, which ends the body; the pieces "abc" and "defg" give reads of 3, 4 and
			// then 0.
			byte[] b = pieces.isEmpty() ? new byte[0] : bytes(pieces.poll());
			System.arraycopy(b, 0, Buffer, 0, b.length);
			Read.Value = b.length;
		}
	}

	static RawServer okServer()
	{
		// Every request gets an empty 200 reply, so the tests check only what the server received.
		return new RawServer(r -> reply("HTTP/1.1 200 OK\r\nContent-Length: 0", new byte[0]));
	}

	/**
	 * ISO-8859-1 maps each byte to one char, so bytes compare one for one, including NUL and the
	 * parts of multi-byte UTF-8 sequences.
	 */
	static String latin1(byte[] b)
	{
		return new String(b, StandardCharsets.ISO_8859_1);
	}

	static RawServer.Request last(RawServer server)
	{
		List<RawServer.Request> r = server.requests;
		return r.get(r.size() - 1);
	}

	/**
	 * The string body goes out as UTF-8, so "héllo" is 6 bytes because é takes two. The first
	 * progress Total equals every byte passed to OnSendData, head included. put with offset 2 and
	 * count 3 sends only "234", and a byte body containing NUL arrives unchanged.
	 */
	@Test
	void postAndPutSendTheGivenBodies()
	{
		try (RawServer server = okServer())
		{
			TElHTTPSClient client = new TElHTTPSClient();
			Rec rec = new Rec();
			client.setOnSendData(new TSBDataEvent(rec, "onSend", new Class<?>[]{TObject.class, byte[].class}));
			client.setOnProgress(new TSBProgressEvent(rec, "onProgress", new Class<?>[]{TObject.class, long.class, long.class, TSBBoolean.class}));
			String url = server.url("/up");

			assertEquals(200, LicensedRun.afterRefusal(client, 2, url, () -> client.post(url, "h\u00e9llo")));
			RawServer.Request r = last(server);
			assertEquals("POST", r.method);
			assertArrayEquals("h\u00e9llo".getBytes(StandardCharsets.UTF_8), r.body);
			assertEquals("6", r.header("Content-Length"));
			assertEquals(rec.sent.size(), rec.total);
			String sent = latin1(rec.sent.toByteArray());
			// The unconfigured client sends an HTTP/1.0 request line here, and the head's blank
			// line is followed directly by the encoded body.
			assertTrue(sent.startsWith("POST /up HTTP/1.0\r\n"));
			assertTrue(sent.endsWith("\r\n\r\n" + latin1("h\u00e9llo".getBytes(StandardCharsets.UTF_8))));

			assertEquals(200, LicensedRun.afterRefusal(client, 7, url, () -> client.put(url, bytes("0123456789"), 2, 3)));
			assertEquals("PUT", last(server).method);
			assertEquals("234", latin1(last(server).body));

			assertEquals(200, LicensedRun.afterRefusal(client, 2, url, () -> client.post(url, bytes("raw\0bytes"))));
			assertEquals("raw\0bytes", latin1(last(server).body));
		}
	}

	/**
	 * A stream is sent from its current position to its end, so "skip:body" at position 5 gives
	 * "body" and Content-Length 4. With false the stream is left untouched; with true the client
	 * destroys it exactly once.
	 */
	@Test
	void streamBodiesStartAtTheirPositionAndAreFreedOnlyWhenAsked()
	{
		try (RawServer server = okServer())
		{
			TElHTTPSClient client = new TElHTTPSClient();
			String url = server.url("/s");
			TrackedStream kept = new TrackedStream("skip:body");
			kept.setPosition(5L);
			assertEquals(200, LicensedRun.afterRefusal(client, 2, url, () -> client.post(url, kept, false)));
			assertEquals("body", latin1(last(server).body));
			assertEquals("4", last(server).header("Content-Length"));
			assertEquals(0, kept.destroyed);

			TrackedStream owned = new TrackedStream("owned");
			assertEquals(200, LicensedRun.afterRefusal(client, 7, url, () -> client.put(url, owned, true)));
			assertEquals("owned", latin1(last(server).body));
			assertEquals(1, owned.destroyed);
		}
	}

	/**
	 * Without a length, the client pulls pieces until it gets 0 bytes and sends them chunked. With
	 * a length of 7 it sends Content-Length 7 and no Transfer-Encoding. The queue is refilled
	 * because the first request drained it.
	 */
	@Test
	void bodyFromOnDynamicDataNeededIsChunkedUnlessALengthIsGiven()
	{
		try (RawServer server = okServer())
		{
			TElHTTPSClient client = new TElHTTPSClient();
			Rec rec = new Rec();
			client.setOnDynamicDataNeeded(new TSBHTTPDynamicDataNeededEvent(rec, "onNeeded",
				new Class<?>[]{TObject.class, byte[].class, int.class, TSBInteger.class}));
			String url = server.url("/dyn");

			rec.pieces.addAll(List.of("abc", "defg"));
			assertEquals(200, LicensedRun.afterRefusal(client, 2, url, () -> client.post(url)));
			assertEquals("chunked", last(server).header("Transfer-Encoding"));
			assertNull(last(server).header("Content-Length"));
			assertEquals("abcdefg", latin1(last(server).body));

			rec.pieces.addAll(List.of("abc", "defg"));
			assertEquals(200, LicensedRun.afterRefusal(client, 7, url, () -> client.put(url, 7L)));
			assertEquals("PUT", last(server).method);
			assertEquals("7", last(server).header("Content-Length"));
			assertNull(last(server).header("Transfer-Encoding"));
			assertEquals("abcdefg", latin1(last(server).body));
		}
	}

	/**
	 * Fields are joined with "&" and form-encoded: a space becomes "+", é becomes %C3%A9 and a
	 * literal "&" becomes %26. A field without "=" stays bare, and the empty last entry leaves a
	 * trailing "&". In multipart mode the file part carries its filename and Content-Type, and the
	 * stream passed in is destroyed once.
	 */
	@Test
	void webFormsAreUrlEncodedOrMultipartWithTheFile()
	{
		try (RawServer server = okServer())
		{
			TElHTTPSClient client = new TElHTTPSClient();
			String url = server.url("/form");
			TElStringList fields = new TElStringList();
			fields.add("a=1");
			fields.add("b");
			fields.add("c d=\u00e9&");
			fields.add("");
			assertEquals(200, LicensedRun.afterRefusal(client, 2, url,
				() -> client.postWebForm(url, fields, "", "", null, "", false)));
			assertEquals("application/x-www-form-urlencoded", last(server).header("Content-Type"));
			assertEquals("a=1&b&c+d=%C3%A9%26&", latin1(last(server).body));

			TElStringList one = new TElStringList();
			one.add("x=1");
			TrackedStream file = new TrackedStream("DATA");
			assertEquals(200, LicensedRun.afterRefusal(client, 2, url,
				() -> client.postWebForm(url, one, "f", "n.txt", file, "text/plain", true)));
			assertEquals("multipart/form-data; boundary=" + FORM_BOUNDARY.substring(2), last(server).header("Content-Type"));
			String B = FORM_BOUNDARY;
			assertEquals(B + "\r\nContent-Disposition: form-data; name=\"x\"\r\n\r\n1\r\n"
				+ B + "\r\nContent-Disposition: form-data; name=\"f\"; filename=\"n.txt\"\r\nContent-Type: text/plain\r\n\r\nDATA"
				+ "\r\n" + B + "--\r\n", latin1(last(server).body));
			assertEquals(1, file.destroyed);
		}
	}

	/**
	 * Form-data mode writes a Content-Disposition for each part, followed by the part's
	 * Content-Type and custom headers, and does not destroy the part's stream. In related mode the
	 * root part has only Content-Type and Content-ID, while start, start-info and type go into the
	 * outer Content-Type. An empty list raises EElHTTPSError before any request is sent.
	 */
	@Test
	void multipartFormDataAndRelatedParts()
	{
		try (RawServer server = okServer())
		{
			TElHTTPSClient client = new TElHTTPSClient();
			String url = server.url("/mp");
			String B = MULTIPART_BOUNDARY;
			TElHTTPMultipartList parts = new TElHTTPMultipartList();
			TElHTTPMultipartPart text = new TElHTTPMultipartPart();
			text.setFieldName("t");
			text.setFieldValue("v");
			parts.add(text);
			TElHTTPMultipartPart file = new TElHTTPMultipartPart();
			file.setFieldName("f");
			file.setFilename("a.bin");
			file.setContentType("application/octet-stream");
			file.getCustomHeaders().add("X-Part: 1");
			TrackedStream data = new TrackedStream("xyz");
			file.setStream(data);
			parts.add(file);
			assertEquals(200, LicensedRun.afterRefusal(client, 2, url,
				() -> client.postMultipart(url, TSBHTTPMultipartMode.hmpFormData, parts)));
			assertEquals("multipart/form-data; boundary=" + B.substring(2), last(server).header("Content-Type"));
			assertEquals(B + "\r\nContent-Disposition: form-data; name=\"t\"\r\n\r\nv"
				+ "\r\n" + B + "\r\nContent-Disposition: form-data; name=\"f\"; filename=\"a.bin\"\r\n"
				+ "Content-Type: application/octet-stream\r\nX-Part: 1\r\n\r\nxyz"
				+ "\r\n" + B + "--\r\n", latin1(last(server).body));
			assertEquals(0, data.destroyed);

			TElHTTPMultipartList related = new TElHTTPMultipartList();
			TElHTTPMultipartPart root = new TElHTTPMultipartPart();
			root.setContentType("text/xml");
			root.setContentID("<root>");
			root.setFieldValue("<a/>");
			related.add(root);
			assertEquals(200, LicensedRun.afterRefusal(client, 2, url, () -> client.postMultipart(url,
				TSBHTTPMultipartMode.hmpOrdinal1, "<root>", "info", "text/xml", related)));
			assertEquals("multipart/related; boundary=" + B.substring(2) + "; start=\"<root>\"; start-info=\"info\"; type=\"text/xml\"",
				last(server).header("Content-Type"));
			assertEquals(B + "\r\nContent-Type: text/xml\r\nContent-ID: <root>\r\n\r\n<a/>\r\n" + B + "--\r\n",
				latin1(last(server).body));

			int before = server.requests.size();
			assertThrows(EElHTTPSError.class,
				() -> client.postMultipart(url, TSBHTTPMultipartMode.hmpFormData, new TElHTTPMultipartList()));
			assertEquals(before, server.requests.size());
		}
	}
}
