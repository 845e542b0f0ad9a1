// Stand-in for outside code: error of the TLS client (connect, proxy tunnel, handshake, certificate refused).
package ObnoRix.SSLClient;

import ObnoRix.Base.EObnoRixError;

public class EElSimpleSSLClientError extends EObnoRixError
{
	public EElSimpleSSLClientError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}

	public EElSimpleSSLClientError(int AErrorCode, String AMessageFormat, int Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}
}
