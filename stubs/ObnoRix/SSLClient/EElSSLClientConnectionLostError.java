// Stand-in for outside code: error raised when the connection is closed or reset by the peer or fails on I/O.
package ObnoRix.SSLClient;

import ObnoRix.Base.EObnoRixError;

public class EElSSLClientConnectionLostError extends EObnoRixError
{
	public EElSSLClientConnectionLostError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}

	public EElSSLClientConnectionLostError(int AErrorCode, String AMessageFormat, int Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}
}
