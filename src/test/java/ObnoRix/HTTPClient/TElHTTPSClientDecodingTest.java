/*
 * Feeds TElHTTPSClient responses from TrickleServer, which writes each body one byte at a time so
 * the decoders must keep their state across many small reads. answer maps a path to a head and a
 * body: plain chunked, gzip or deflate content coding, gzip or deflate transfer coding stacked on
 * chunked, and otherwise a made-up rot13 coding. get fetches into a fresh memory stream and
 * returns it as Latin-1 text for comparison.
 */
package ObnoRix.HTTPClient;

import static ObnoRix.HTTPClient.RawServer.bytes;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ObnoRix.Base.EObnoRixError;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.HTTPCommon.TElHTTPEncodingProcessor;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;
import org.junit.jupiter.api.Test;

/** Job 5: transfer and content codings of responses whose bodies arrive one byte per read. */
class TElHTTPSClientDecodingTest
{
	static final String TEXT = "decoded body text, decoded body text";

	/** Answers each connection with a head in one write and then the body byte by byte, and closes. */
	static final class TrickleServer implements AutoCloseable
	{
		private final ServerSocket server;

		TrickleServer(Function<String, String[]> Handler) throws IOException
		{
			server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
			Thread t = new Thread(() -> {
				while (!server.isClosed())
				{
					try (Socket s = server.accept())
					{
						s.setSoTimeout(3000);
						s.setTcpNoDelay(true);
						InputStream in = s.getInputStream();
						String head = "";
						// The head is read byte by byte up to the blank line, and the target is
						// taken as the second space-separated word of the request line.
						while (!head.endsWith("\r\n\r\n"))
						{
							head += (char)in.read();
						}
						String[] answer = Handler.apply(head.split(" ")[1]);
						OutputStream out = s.getOutputStream();
						out.write(bytes(answer[0] + "\r\nConnection: close\r\n\r\n"));
						out.flush();
						// Flushing each byte and then pausing 1 ms makes the client receive the
						// body in many tiny reads.
						for (byte b : bytes(answer[1]))
						{
							out.write(b);
							out.flush();
							Thread.sleep(1);
						}
					}
					catch (IOException | InterruptedException e)
					{
						// next connection
					}
				}
			}, "TrickleServer");
			t.setDaemon(true);
			t.start();
		}

		String url(String Path)
		{
			return "http://127.0.0.1:" + server.getLocalPort() + Path;
		}

		@Override
		public void close() throws IOException
		{
			// Closing the socket makes accept fail, and the loop then stops because isClosed
			// returns true.
			server.close();
		}
	}

	/** A decoder for the made-up "rot13" transfer coding, supplied by OnUnsupportedTransferEncoding. */
	static final class Rot13 extends TElHTTPEncodingProcessor
	{
		/**
		 * Letters are rotated by 13 within their case and other bytes are kept. For example, 'q'
		 * is 16 past 'a', and (16 + 13) % 26 = 3 gives 'd', so "qrpbqrq obql" becomes "decoded
		 * body". All input is reported as processed.
		 */
		@Override
		public byte[] decodeData(byte[] Buffer, int StartIndex, int Count, int[] Processed, TSBBoolean NoMoreData)
		{
			byte[] out = new byte[Count];
			for (int i = 0; i < Count; i++)
			{
				int c = Buffer[StartIndex + i];
				out[i] = (byte)(Character.isLetter(c) ? (c - (c < 'a' ? 'A' : 'a') + 13) % 26 + (c < 'a' ? 'A' : 'a') : c);
			}
			Processed[0] = Count;
			return out;
		}

		@Override
		public byte[] encodeData(byte[] Buffer, int StartIndex, int Count)
		{
			return new byte[0];
		}
	}

	static String latin1(byte[] b)
	{
		return new String(b, StandardCharsets.ISO_8859_1);
	}

	/**
	 * The text is split into 7-character chunks with hex sizes, an extension on the first size
	 * line and a trailer after the 0 chunk. A 36-character TEXT gives five chunks of 7 and one of
	 * 1.
	 */
	static String chunked(String Data)
	{
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < Data.length(); i += 7)
		{
			String piece = Data.substring(i, Math.min(Data.length(), i + 7));
			b.append(Integer.toHexString(piece.length())).append(i == 0 ? ";ext=1" : "").append("\r\n").append(piece).append("\r\n");
		}
		return b.append("0\r\nX-Trailer: t\r\n\r\n").toString();
	}

	/**
	 * Without Gzip this writes the zlib-wrapped deflate format. As Latin-1 text each byte is one
	 * char, so length() is the byte count used for Content-Length.
	 */
	static String compressed(boolean Gzip)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (OutputStream z = Gzip ? new GZIPOutputStream(out) : new DeflaterOutputStream(out))
		{
			z.write(bytes(TEXT));
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		return latin1(out.toByteArray());
	}

	static String[] answer(String Path)
	{
		switch (Path)
		{
		case "/chunked":
			return new String[]{"HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked", chunked(TEXT)};
		case "/gzip":
		case "/deflate":
			String z = compressed(Path.equals("/gzip"));
			return new String[]{"HTTP/1.1 200 OK\r\nContent-Encoding: " + Path.substring(1) + "\r\nContent-Length: " + z.length(), z};
		case "/te-gzip":
		case "/te-deflate":
			// substring(4) turns "/te-gzip" into "gzip", which names the coding applied before
			// chunked.
			return new String[]{"HTTP/1.1 200 OK\r\nTransfer-Encoding: " + Path.substring(4) + ", chunked",
				chunked(compressed(Path.equals("/te-gzip")))};
		default:
			return new String[]{"HTTP/1.1 200 OK\r\nTransfer-Encoding: rot13, chunked", chunked("qrpbqrq obql")};
		}
	}

	static String get(TElHTTPSClient client, String url)
	{
		TElMemoryStream out = new TElMemoryStream();
		client.setOutputStream(out);
		assertEquals(200, LicensedRun.afterRefusal(client, 1, url, () -> client.get(url)));
		byte[] b = new byte[(int)out.getLength()];
		out.setPosition(0L);
		out.read(b, 0, b.length);
		return latin1(b);
	}

	@Test
	void chunkedAndCompressedBodiesDecodeAcrossReads() throws IOException
	{
		try (TrickleServer server = new TrickleServer(TElHTTPSClientDecodingTest::answer))
		{
			TElHTTPSClient client = new TElHTTPSClient();
			for (String path : new String[]{"/chunked", "/gzip", "/deflate", "/te-gzip", "/te-deflate"})
			{
				assertEquals(TEXT, get(client, server.url(path)), path);
			}
		}
	}

	/**
	 * By default the rot13 coding fails with error code 100361. Ignoring unknown codings passes
	 * the body through with chunking removed but still rot13-encoded. The handler receives the
	 * name upper-cased, installs Rot13 and reports success, after which the body decodes.
	 */
	@Test
	void unknownTransferCodingIsRefusedPassedThroughOrDecodedByTheHandler() throws IOException
	{
		try (TrickleServer server = new TrickleServer(TElHTTPSClientDecodingTest::answer))
		{
			TElHTTPSClient client = new TElHTTPSClient();
			String url = server.url("/rot13");
			EObnoRixError e = assertThrows(EObnoRixError.class, () -> get(client, url));
			assertEquals(100361, e.getErrorCode());

			client.setIgnoreUnknownTransferEncodings(true);
			assertEquals("qrpbqrq obql", get(client, url));

			String[] seen = new String[1];
			client.setOnUnsupportedTransferEncoding(new TSBHTTPUnsupportedTransferEncoding((Sender, Encoding, Processor, Success) -> {
				seen[0] = Encoding;
				Processor.Value = new Rot13();
				TSBBoolean.assign(true).fpcDeepCopy(Success);
			}));
			assertEquals("decoded body", get(client, url));
			assertEquals("ROT13", seen[0]);
		}
	}
}
