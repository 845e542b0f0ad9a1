/*
 * Exception type derived from EElHTTPSError, so a handler written for that base type also catches
 * it. Every constructor passes its arguments straight to the base constructor of the same shape,
 * and the no-argument one relies on the implicit base call. No field or check is added here, so
 * message building, error codes and cause chaining all behave exactly as in EElHTTPSError.
 */
package ObnoRix.HTTPClient;

import ObnoRix.HTTPCommon.EElHTTPSError;

public class EElHTTPSClientError extends EElHTTPSError
{
	public EElHTTPSClientError(String AMessage)
	{
		super(AMessage);
	}
	public EElHTTPSClientError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}
	/**
	 * ASupplErrorCode is a second code kept beside AErrorCode; both go to the base unchanged.
	 */
	public EElHTTPSClientError(int AErrorCode, int ASupplErrorCode, String AMessage)
	{
		super(AErrorCode, ASupplErrorCode, AMessage);
	}
	public EElHTTPSClientError(int AErrorCode, String AMessage, Exception InnerException)
	{
		super(AErrorCode, AMessage, InnerException);
	}
	public EElHTTPSClientError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
	{
		super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
	}
	/**
	 * The format string and its parameters reach the base unformatted, since this class does no
	 * substitution itself, so the placeholders in AMessageFormat must match the count and types of
	 * the parameters given.
	 */
	public EElHTTPSClientError(int AErrorCode, String AMessageFormat, String Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}
	public EElHTTPSClientError(int AErrorCode, String AMessageFormat, int Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}
	public EElHTTPSClientError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}
	public EElHTTPSClientError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}
	public EElHTTPSClientError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}
	public EElHTTPSClientError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}
	public EElHTTPSClientError(int AErrorCode, String AMessageFormat, String Param1, int Param2, int Param3)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
	}
	public EElHTTPSClientError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
	}
	public EElHTTPSClientError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
	}
	public EElHTTPSClientError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	}
	public EElHTTPSClientError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	}
	public EElHTTPSClientError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}
	public EElHTTPSClientError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}
	public EElHTTPSClientError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}
	/**
	 * Accepts any number and mix of parameter values in Params, unlike the fixed int and String
	 * overloads above.
	 */
	public EElHTTPSClientError(String Message, Object[] Params)
	{
		super(Message, Params);
	}
	public EElHTTPSClientError()
	{
	}
	public EElHTTPSClientError(String AMessage, Throwable ACause)
	{
		super(AMessage, ACause);
	}
	public EElHTTPSClientError(Throwable ACause)
	{
		super(ACause);
	}
	public static void fpc_init_typed_consts_helper()
	{
	}
	/**
	 * Runs the empty helper once when the class is loaded, so loading the class sets up no static
	 * state.
	 */
	static
	{
		fpc_init_typed_consts_helper();
	}
}
