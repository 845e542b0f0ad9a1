/*
 * Exception type that groups OAuth2 client failures under one catchable class with no state of its
 * own. It carries whatever EObnoRixError records: an error code, an optional supplementary code, a
 * message or a format with parameters, and an optional cause. Callers pick an overload by the
 * number and types of the values they have, and the base class receives them exactly as given.
 */
package ObnoRix.HTTPClient;

import ObnoRix.Base.EObnoRixError;

/**
 * Derives from EObnoRixError directly, not from EElHTTPSClientError, so handlers written
 * for HTTPS client errors do not catch it. Each constructor forwards its arguments unchanged.
 */
public class EElSimpleOAuth2ClientError extends EObnoRixError
{
	public EElSimpleOAuth2ClientError(String AMessage)
	{
		super(AMessage);
	}
	public EElSimpleOAuth2ClientError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}
	public EElSimpleOAuth2ClientError(int AErrorCode, int ASupplErrorCode, String AMessage)
	{
		super(AErrorCode, ASupplErrorCode, AMessage);
	}
	/**
	 * The cause is typed Exception here; use the Throwable constructors below for a cause that is
	 * an Error or another non-Exception throwable.
	 */
	public EElSimpleOAuth2ClientError(int AErrorCode, String AMessage, Exception InnerException)
	{
		super(AErrorCode, AMessage, InnerException);
	}
	public EElSimpleOAuth2ClientError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
	{
		super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
	}
	/**
	 * The overloads from here on take a format string plus one to four parameters, and this class
	 * performs no substitution, so the format must match the number and types of the values
	 * supplied, for example one %s for a single String Param1.
	 */
	public EElSimpleOAuth2ClientError(int AErrorCode, String AMessageFormat, String Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}
	public EElSimpleOAuth2ClientError(int AErrorCode, String AMessageFormat, int Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}
	public EElSimpleOAuth2ClientError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}
	public EElSimpleOAuth2ClientError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}
	public EElSimpleOAuth2ClientError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}
	public EElSimpleOAuth2ClientError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}
	public EElSimpleOAuth2ClientError(int AErrorCode, String AMessageFormat, String Param1, int Param2, int Param3)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
	}
	public EElSimpleOAuth2ClientError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
	}
	public EElSimpleOAuth2ClientError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
	}
	/**
	 * These repeat the set above but place ASupplErrorCode before the format, so a caller can
	 * attach a second code and still use parameter substitution.
	 */
	public EElSimpleOAuth2ClientError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	}
	public EElSimpleOAuth2ClientError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	}
	public EElSimpleOAuth2ClientError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}
	public EElSimpleOAuth2ClientError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}
	public EElSimpleOAuth2ClientError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}
	/**
	 * Covers any parameter count and any mix of types in a single Object array.
	 */
	public EElSimpleOAuth2ClientError(String Message, Object[] Params)
	{
		super(Message, Params);
	}
	public EElSimpleOAuth2ClientError()
	{
	}
	/**
	 * Pairs a message with a chained cause; the one-argument form below takes only the cause.
	 */
	public EElSimpleOAuth2ClientError(String AMessage, Throwable ACause)
	{
		super(AMessage, ACause);
	}
	public EElSimpleOAuth2ClientError(Throwable ACause)
	{
		super(ACause);
	}
	public static void fpc_init_typed_consts_helper()
	{
	}
	/**
	 * Calls the empty helper once when the class loads, and no static state is set.
	 */
	static
	{
		fpc_init_typed_consts_helper();
	}
}
