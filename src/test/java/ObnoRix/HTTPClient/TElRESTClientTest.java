/*
 * Tests the REST client against a RawServer that answers by path with JSON, XML, text in several
 * charsets, malformed bodies or 204. Requests send a TElJsonEntity or an XML document. The tests
 * read back the body the server received, decoded in the charset it should be in, and the client's
 * parsed response: the response type number, JSON, XML or text. JSON is compared after a round
 * trip through TElJsonEntity.write, so the check is on the compact form and key order, not on the
 * original whitespace.
 */
package ObnoRix.HTTPClient;

import static ObnoRix.HTTPClient.RawServer.bytes;
import static ObnoRix.HTTPClient.RawServer.reply;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ObnoRix.Base.EObnoRixError;
import ObnoRix.Base.TElJsonEntity;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.HTTPCommon.TElHTTPParams;
import ObnoRix.XML.TElXMLDOMDocument;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class TElRESTClientTest
{
	/** Answers by path: /json, /xml, /latin1, /latin1-flowed, /odd-charset, /bad-json, /bad-xml, anything else 204. */
	static RawServer server()
	{
		return new RawServer(r -> {
			switch (r.target)
			{
			case "/json":
				return ok("application/json", "{\"ok\":true,\"items\":[1,2]}\n");
			case "/xml":
				return ok("text/xml; charset=utf-8", "<answer><v>1</v></answer>");
			case "/latin1":
				return ok("text/plain; charset=iso-8859-1", "caf\u00e9");
			case "/latin1-flowed":
				return ok("text/plain; charset=iso-8859-1; format=flowed", "caf\u00e9");
			case "/odd-charset":
				return ok("text/plain; charset=x-no-such-set", "hi");
			case "/bad-json":
				return ok("application/json", "{\"a\":}");
			case "/bad-xml":
				return ok("application/xml", "<a><b></a>");
			default:
				return reply("HTTP/1.1 204 No Content", new byte[0]);
			}
		});
	}

	/** A 200 answer with this Content-Type and body (ISO-8859-1 bytes). */
	static byte[] ok(String ContentType, String Body)
	{
		return reply("HTTP/1.1 200 OK\r\nContent-Type: " + ContentType + "\r\nContent-Length: " + Body.length(), bytes(Body));
	}

	static TElJsonEntity json(String Text)
	{
		// Parses from UTF-8 bytes, the same encoding the tests use to decode request bodies.
		return TElJsonEntity.read(TElJsonEntity.class, Text.getBytes(StandardCharsets.UTF_8));
	}

	static String written(TElJsonEntity Entity)
	{
		TElMemoryStream ms = new TElMemoryStream();
		// text seeks to 0 itself, so the position write leaves doesn't matter.
		Entity.write(ms);
		return text(ms, StandardCharsets.UTF_8);
	}

	static String text(TElMemoryStream Stream, Charset Cs)
	{
		byte[] b = new byte[(int)Stream.getLength()];
		Stream.setPosition(0L);
		Stream.read(b, 0, b.length);
		return new String(b, Cs);
	}

	static String body(RawServer Server, int Index, Charset Cs)
	{
		return new String(Server.requests.get(Index).body, Cs);
	}

	@Test
	void postsJsonEntityAndReadsJsonReply()
	{
		try (RawServer server = server())
		{
			TElRESTClient client = new TElRESTClient();
			String url = server.url("/json");
			TElJsonEntity entity = json("{ \"name\" : \"x\",\n \"n\" : [1, 2.5, null, \"a\\\"b\\u00e9\"], \"t\": false }");

			assertEquals(200, LicensedRun.afterRefusal(client, 2, url, () -> client.post(url, entity)));
			RawServer.Request r = server.requests.get(0);
			assertEquals("POST", r.method);
			assertEquals("application/json", r.header("Content-Type"));
			assertEquals("{\"name\":\"x\",\"n\":[1,2.5,null,\"a\\\"b\u00e9\"],\"t\":false}", body(server, 0, StandardCharsets.UTF_8));
			// 2 is the type for this application/json reply; the XML test gets 1, and text or
			// empty replies get 0.
			assertEquals(2, client.getResponseType());
			assertEquals("{\"ok\":true,\"items\":[1,2]}", written(client.getResponseJSON()));
			// getResponseText keeps the reply's trailing newline, which the JSON round trip drops.
			assertEquals("{\"ok\":true,\"items\":[1,2]}\n", client.getResponseText());
		}
	}

	@Test
	void indentedJsonPutKeepsTheCallersContentType()
	{
		try (RawServer server = server())
		{
			TElRESTClient client = new TElRESTClient();
			client.setJSONIndentChar(' ');
			client.setJSONCharsPerIndentLevel(3);
			((TElHTTPParams)client.getRequestParameters()).setContentType("application/vnd.test+json");
			String url = server.url("/none");

			assertEquals(204, LicensedRun.afterRefusal(client, 7, url, () -> client.put(url, json("{\"a\":{\"b\":1}}"))));
			assertEquals("PUT", server.requests.get(0).method);
			assertEquals("application/vnd.test+json", server.requests.get(0).header("Content-Type"));
			String sent = body(server, 0, StandardCharsets.UTF_8);
			// With a space and 3 per level, a is indented 3 spaces and b, one level deeper, 6.
			assertTrue(sent.startsWith("{\n   \"a\""), sent);
			assertTrue(sent.contains("\n      \"b\""), sent);
			// Re-parsing the indented body and writing it compactly gives back the original.
			assertEquals("{\"a\":{\"b\":1}}", written(json(sent)));
		}
	}

	@Test
	void xmlPutInItsCharsetAndXmlReplies()
	{
		try (RawServer server = server())
		{
			TElRESTClient client = new TElRESTClient();
			// The document is read from UTF-8 but sent in ISO-8859-1, which is declared in the XML
			// prolog, so é and ü each become a single byte.
			client.setXMLCharset("ISO-8859-1");
			TElMemoryStream src = new TElMemoryStream();
			byte[] xml = "<r a=\"\u00e9\">\u00fc</r>".getBytes(StandardCharsets.UTF_8);
			src.write(xml, 0, xml.length);
			src.setPosition(0L);
			TElXMLDOMDocument doc = new TElXMLDOMDocument();
			doc.loadFromStream(src);
			String url = server.url("/xml");

			assertEquals(200, LicensedRun.afterRefusal(client, 7, url, () -> client.put(url, doc)));
			assertEquals("PUT", server.requests.get(0).method);
			// XML bodies go out as application/xml, whatever type the reply uses.
			assertEquals("application/xml", server.requests.get(0).header("Content-Type"));
			String sent = body(server, 0, StandardCharsets.ISO_8859_1);
			assertTrue(sent.contains("encoding=\"ISO-8859-1\""), sent);
			assertTrue(sent.contains("<r a=\"\u00e9\">\u00fc</r>"), sent);

			assertEquals(1, client.getResponseType());
			TElMemoryStream saved = new TElMemoryStream();
			// Saved as UTF-8 only to compare the text; the reply itself was text/xml;
			// charset=utf-8.
			client.getResponseXML().saveToStream(saved, (short)0, "utf-8");
			assertTrue(text(saved, StandardCharsets.UTF_8).contains("<answer><v>1</v></answer>"));

			// The owned output stream is truncated for the next request: an empty reply leaves nothing.
			String none = server.url("/none");
			assertEquals(204, LicensedRun.afterRefusal(client, 7, none, () -> client.put(none, doc)));
			// An empty 204 reply resets the type to 0, with no XML or JSON and empty text.
			assertEquals(0, client.getResponseType());
			assertNull(client.getResponseXML());
			assertNull(client.getResponseJSON());
			assertEquals("", client.getResponseText());
		}
	}

	@Test
	void textRepliesAreConvertedFromTheirCharset()
	{
		try (RawServer server = server())
		{
			TElRESTClient client = new TElRESTClient();
			String url = server.url("/latin1");
			assertEquals(200, LicensedRun.afterRefusal(client, 1, url, () -> client.get(url)));
			assertEquals(0, client.getResponseType());
			assertEquals("caf\u00e9", client.getResponseText());

			// a parameter after the charset is not part of its name
			String flowed = server.url("/latin1-flowed");
			assertEquals(200, LicensedRun.afterRefusal(client, 1, flowed, () -> client.get(flowed)));
			assertEquals("caf\u00e9", client.getResponseText());

			String odd = server.url("/odd-charset");
			assertEquals(200, LicensedRun.afterRefusal(client, 1, odd, () -> client.get(odd)));
			// An unknown charset name fails only when the text is asked for; the request itself
			// succeeded with 200.
			assertThrows(EObnoRixError.class, client::getResponseText);
		}
	}

	@Test
	void malformedRepliesAreErrors()
	{
		try (RawServer server = server())
		{
			TElRESTClient client = new TElRESTClient();
			String url = server.url("/bad-json");
			assertEquals(200, LicensedRun.afterRefusal(client, 1, url, () -> client.get(url)));
			// The type comes from the content type alone; the parse error appears only when
			// getResponseJSON is called.
			assertEquals(2, client.getResponseType());
			assertThrows(EObnoRixError.class, client::getResponseJSON);

			String xurl = server.url("/bad-xml");
			assertEquals(200, LicensedRun.afterRefusal(client, 1, xurl, () -> client.get(xurl)));
			assertThrows(EObnoRixError.class, client::getResponseXML);
		}
	}
}
