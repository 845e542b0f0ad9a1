// Stand-in for outside code: the connected socket of a client (plain TCP or TLS). Wraps a java.net.Socket
// and tells whether bytes, an end of stream or a reset can be read, counting bytes already buffered
// (decrypted) in the TLS layer; the TLS client stand-in reads through it.
package ObnoRix.Base;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class TElSocket extends TSBBaseObject
{
	private Socket FSocket;
	private InputStream FInput;
	private int FPeeked = -1;    // a byte read ahead by canReceive, -1 when none
	private boolean FEnded;      // end of stream or reset seen by canReceive

	// Binds the socket the client has connected (null: none).
	public void setSocket(Socket Value)
	{
		FSocket = Value;
		FPeeked = -1;
		FEnded = false;
		try
		{
			FInput = Value == null ? null : Value.getInputStream();
		}
		catch (IOException e)
		{
			FEnded = true;
		}
	}

	public Socket getSocket()
	{
		return FSocket;
	}

	public boolean canReceive(int WaitTime)
	{
		if (FSocket == null || FSocket.isClosed())
			return false;
		if (FPeeked >= 0 || FEnded)
			return true;
		try
		{
			if (FInput.available() > 0)
				return true;
			int Old = FSocket.getSoTimeout();
			FSocket.setSoTimeout(Math.max(WaitTime, 1));
			try
			{
				FPeeked = FInput.read();
				FEnded = FPeeked < 0;
			}
			finally
			{
				FSocket.setSoTimeout(Old);
			}
			return true;
		}
		catch (SocketTimeoutException e)
		{
			return false;
		}
		catch (IOException e)
		{
			FEnded = true;
			return true;
		}
	}

	// Reads what is available into Buffer (waiting up to Timeout ms, 0 = without limit, when nothing
	// is); returns the count, 0 when the wait ran out, -1 at the end of the stream or on a reset.
	public int receive(byte[] Buffer, int Timeout)
	{
		if (FSocket == null || FSocket.isClosed())
			return -1;
		int Count = 0;
		if (FPeeked >= 0)
		{
			Buffer[Count++] = (byte)FPeeked;
			FPeeked = -1;
		}
		else if (FEnded)
			return -1;
		try
		{
			if (Count == 0)
			{
				FSocket.setSoTimeout(Timeout);
				int n = FInput.read(Buffer, 0, Buffer.length);
				return n < 0 ? -1 : n;
			}
			int Available = Math.min(FInput.available(), Buffer.length - Count);
			if (Available > 0)
				Count += Math.max(FInput.read(Buffer, Count, Available), 0);
			return Count;
		}
		catch (SocketTimeoutException e)
		{
			return Count;
		}
		catch (IOException e)
		{
			FEnded = true;
			return Count > 0 ? Count : -1;
		}
	}
}
