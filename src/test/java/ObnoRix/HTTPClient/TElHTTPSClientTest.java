/*
 * Drives the HTTPS client against a RawServer whose handler builds each reply from the parsed
 * request. The tests check that a client without a licence key is refused before any connection.
 * They check the status, reason phrase, headers, content length and Date, the OnData and document
 * begin and end events, HEAD and custom methods, and chunked, gzip and empty bodies. An interim
 * 103 reply sent together with the final one is covered too. text and gzip are shared helpers, and
 * the TLS tests read bodies through text as well.
 */
package ObnoRix.HTTPClient;

import static ObnoRix.HTTPClient.RawServer.bytes;
import static ObnoRix.HTTPClient.RawServer.reply;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.SSLCommon.TSBDataEvent;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;
import org.freepascal.rtl.TObject;
import org.junit.jupiter.api.Test;

class TElHTTPSClientTest
{
	/** Collects what the client's events report. */
	static final class Recorder
	{
		/**
		 * Every OnData buffer is appended, so the concatenation must equal the body written to the
		 * output stream.
		 */
		final ByteArrayOutputStream data = new ByteArrayOutputStream();
		int begins, ends;
		long date;

		void documentBegin(TObject Sender)
		{
			begins++;
		}

		void documentEnd(TObject Sender)
		{
			ends++;
			// The Date header is read at document end, by which time it has been parsed; getTime
			// gives milliseconds since the epoch.
			date = ((TElHTTPSClient)Sender).getDate().getTime();
		}

		void onData(TObject Sender, byte[] Buffer)
		{
			data.writeBytes(Buffer);
		}
	}

	/**
	 * Reads the whole stream from position 0, wherever the client left it, and decodes it as
	 * UTF-8.
	 */
	static String text(TElMemoryStream Stream)
	{
		byte[] b = new byte[(int)Stream.getLength()];
		Stream.setPosition(0L);
		Stream.read(b, 0, b.length);
		return new String(b, StandardCharsets.UTF_8);
	}

	/**
	 * Closing the GZIP stream in the try writes its trailer, so toByteArray must run after the try
	 * block.
	 */
	static byte[] gzip(String s)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (GZIPOutputStream z = new GZIPOutputStream(out))
		{
			z.write(s.getBytes(StandardCharsets.UTF_8));
		}
		catch (java.io.IOException e)
		{
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	@Test
	void requestWithoutLicenceKeyIsRefused()
	{
		try (RawServer server = new RawServer(r -> reply("HTTP/1.1 200 OK\r\nContent-Length: 0", new byte[0])))
		{
			TElHTTPSClient client = new TElHTTPSClient();
			assertThrows(EElLicenseError.class, () -> client.get(server.url("/")));
			// The licence check happens before any network use: the server saw zero connections.
			assertEquals(0, server.connections.get());
		}
	}

	@Test
	void plainRequestsGiveStatusHeadersAndBody()
	{
		// For HEAD the handler sends an empty body but keeps Content-Length 5.
		try (RawServer server = new RawServer(r -> reply("HTTP/1.1 200 Fine\r\nContent-Length: 5\r\nX-Test: yes\r\n"
			+ "Date: Sun, 06 Nov 1994 08:49:37 GMT", bytes("HEAD".equals(r.method) ? "" : "hello"))))
		{
			TElHTTPSClient client = new TElHTTPSClient();
			Recorder rec = new Recorder();
			TElMemoryStream out = new TElMemoryStream();
			client.setOutputStream(out);
			client.setOnData(new TSBDataEvent(rec, "onData", new Class<?>[]{TObject.class, byte[].class}));
			client.setOnDocumentBegin(new TNotifyEvent(rec, "documentBegin", new Class<?>[]{TObject.class}));
			client.setOnDocumentEnd(new TNotifyEvent(rec, "documentEnd", new Class<?>[]{TObject.class}));
			String url = server.url("/page?x=1");

			assertEquals(200, LicensedRun.afterRefusal(client, 1, url, () -> client.get(url)));
			assertEquals("GET", server.requests.get(0).method);
			assertEquals("/page?x=1", server.requests.get(0).target);
			assertEquals("Fine", client.getServerReasonPhrase());
			assertEquals("yes", client.getHeaderByName(client.getResponseHeaders(), "X-Test"));
			assertEquals(5L, client.getContentLength());
			// The Date header's value as milliseconds since the epoch.
			assertEquals(784111777000L, rec.date);
			assertEquals("hello", text(out));
			assertEquals("hello", rec.data.toString(StandardCharsets.UTF_8));
			assertEquals(1, rec.begins);
			assertEquals(1, rec.ends);

			TElMemoryStream headOut = new TElMemoryStream();
			client.setOutputStream(headOut);
			assertEquals(200, LicensedRun.afterRefusal(client, 3, url, () -> client.head(url)));
			assertEquals("HEAD", server.requests.get(1).method);
			// HEAD still reports the Content-Length header's 5 yet writes nothing to the output
			// stream.
			assertEquals(5L, client.getContentLength());
			assertEquals(0L, headOut.getLength());

			// customRequest sends any method name as given; index 2 makes it the third request on
			// this server.
			assertEquals(200, LicensedRun.afterRefusal(client, 0, url, () -> client.customRequest(url, "PROPFIND")));
			assertEquals("PROPFIND", server.requests.get(2).method);
		}
	}

	@Test
	void responseBodiesChunkedGzippedAndEmpty()
	{
		try (RawServer server = new RawServer(r -> {
			switch (r.target)
			{
			case "/chunked":
				// Chunk sizes are hex: 5 then 7 gives hello and ", world", and the ;ext=1
				// extension is ignored. The 0 chunk ends the body.
				return reply("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked", bytes("5\r\nhello\r\n7;ext=1\r\n, world\r\n0\r\n\r\n"));
			case "/gzip":
				byte[] z = gzip("compressed text");
				// Content-Length counts the compressed bytes, while the client writes the
				// decompressed text to the output stream.
				return reply("HTTP/1.1 200 OK\r\nContent-Encoding: gzip\r\nContent-Length: " + z.length, z);
			default:
				return reply("HTTP/1.1 204 No Content", new byte[0]);
			}
		}))
		{
			TElHTTPSClient client = new TElHTTPSClient();
			TElMemoryStream out = new TElMemoryStream();
			client.setOutputStream(out);
			String url = server.url("/chunked");
			assertEquals(200, LicensedRun.afterRefusal(client, 1, url, () -> client.get(url)));
			assertEquals("hello, world", text(out));

			TElMemoryStream zipped = new TElMemoryStream();
			client.setOutputStream(zipped);
			String zurl = server.url("/gzip");
			assertEquals(200, LicensedRun.afterRefusal(client, 1, zurl, () -> client.get(zurl)));
			assertEquals("compressed text", text(zipped));

			TElMemoryStream none = new TElMemoryStream();
			client.setOutputStream(none);
			String nurl = server.url("/empty");
			// A 204 carries no body, so the stream stays empty.
			assertEquals(204, LicensedRun.afterRefusal(client, 1, nurl, () -> client.get(nurl)));
			assertEquals(0L, none.getLength());
		}
	}

	@Test
	void interimReplyAndFinalReplyInOneRead()
	{
		// Both heads arrive in one reply buffer, so the client must skip the interim 103 head and
		// parse the final 200 head and body that follow it.
		try (RawServer server = new RawServer(r -> reply("HTTP/1.1 103 Early Hints\r\nLink: </style.css>; rel=preload\r\n\r\n"
			+ "HTTP/1.1 200 OK\r\nContent-Length: 5", bytes("hello"))))
		{
			TElHTTPSClient client = new TElHTTPSClient();
			TElMemoryStream out = new TElMemoryStream();
			client.setOutputStream(out);
			String url = server.url("/");
			assertEquals(200, LicensedRun.afterRefusal(client, 1, url, () -> client.get(url)));
			assertEquals("hello", text(out));
		}
	}
}
