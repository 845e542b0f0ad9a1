package ObnoRix.HTTPClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/**
 * A small HTTP/1.1 server for the tests on 127.0.0.1 (ephemeral port). It reads each request
 * (Content-Length or chunked body, answering "Expect: 100-continue"), records it, and writes the raw
 * bytes the handler returns; a null answer closes the connection. Connections stay open unless the
 * request or the answer says "Connection: close" (the answer then says so).
 */
final class RawServer implements AutoCloseable
{
	static final class Request
	{
		String method, target;
		final List<String> headers = new ArrayList<>();
		byte[] body;
		int connection;

		/** The value of the first header with this name (any case), or null. */
		String header(String Name)
		{
			for (String h : headers)
			{
				int i = h.indexOf(':');
				if (i > 0 && h.substring(0, i).trim().equalsIgnoreCase(Name))
				{
					return h.substring(i + 1).trim();
				}
			}
			return null;
		}
	}

	final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
	final AtomicInteger connections = new AtomicInteger();
	private final ServerSocket server;
	private final Function<Request, byte[]> handler;

	RawServer(Function<Request, byte[]> Handler)
	{
		handler = Handler;
		try
		{
			server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		Thread t = new Thread(this::acceptLoop, "RawServer");
		t.setDaemon(true);
		t.start();
	}

	int port()
	{
		return server.getLocalPort();
	}

	String url(String Path)
	{
		return "http://127.0.0.1:" + port() + Path;
	}

	/** ISO-8859-1 bytes of a text, for writing raw answers. */
	static byte[] bytes(String s)
	{
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	/** A complete answer: the status line and header lines (CRLF-separated, without the blank line) and a body. */
	static byte[] reply(String Head, byte[] Body)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(bytes(Head + "\r\n\r\n"));
		out.writeBytes(Body);
		return out.toByteArray();
	}

	private void acceptLoop()
	{
		while (!server.isClosed())
		{
			try
			{
				Socket s = server.accept();
				int n = connections.incrementAndGet();
				Thread t = new Thread(() -> serve(s, n), "RawServer-" + n);
				t.setDaemon(true);
				t.start();
			}
			catch (IOException e)
			{
				return;
			}
		}
	}

	private void serve(Socket s, int Connection)
	{
		try (s)
		{
			s.setSoTimeout(5000);
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			while (true)
			{
				String line = readLine(in);
				if (line == null)
				{
					return;
				}
				Request r = new Request();
				r.connection = Connection;
				String[] parts = line.split(" ");
				r.method = parts[0];
				r.target = parts.length > 1 ? parts[1] : "";
				for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in))
				{
					r.headers.add(h);
				}
				if ("100-continue".equalsIgnoreCase(r.header("Expect")))
				{
					out.write(bytes("HTTP/1.1 100 Continue\r\n\r\n"));
					out.flush();
				}
				r.body = readBody(in, r);
				requests.add(r);
				byte[] answer = handler.apply(r);
				if (answer == null)
				{
					return;
				}
				String head = new String(answer, StandardCharsets.ISO_8859_1).split("\r\n\r\n", 2)[0].toLowerCase();
				boolean close = head.contains("connection: close") || "close".equalsIgnoreCase(r.header("Connection"));
				if (close && !head.contains("\r\nconnection:"))
				{
					// like a real server, the answer says that this connection closes after it
					int eol = head.indexOf("\r\n");
					out.write(answer, 0, eol < 0 ? head.length() : eol);
					out.write(bytes("\r\nConnection: close"));
					answer = java.util.Arrays.copyOfRange(answer, eol < 0 ? head.length() : eol, answer.length);
				}
				out.write(answer);
				out.flush();
				if (close)
				{
					return;
				}
			}
		}
		catch (IOException e)
		{
			// the client went away or timed out: this connection is done
		}
	}

	private static byte[] readBody(InputStream in, Request r) throws IOException
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if ("chunked".equalsIgnoreCase(r.header("Transfer-Encoding")))
		{
			for (int size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16); size > 0;
				size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16))
			{
				body.writeBytes(in.readNBytes(size));
				readLine(in);
			}
			while (!readLine(in).isEmpty())
			{
				// trailer lines
			}
		}
		else if (r.header("Content-Length") != null)
		{
			body.writeBytes(in.readNBytes(Integer.parseInt(r.header("Content-Length"))));
		}
		return body.toByteArray();
	}

	private static String readLine(InputStream in) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1 && b != '\n')
		{
			if (b != '\r')
			{
				line.write(b);
			}
		}
		return (b == -1 && line.size() == 0) ? null : line.toString(StandardCharsets.ISO_8859_1);
	}

	@Override
	public void close()
	{
		try
		{
			server.close();
		}
		catch (IOException e)
		{
			// already closed
		}
	}
}
