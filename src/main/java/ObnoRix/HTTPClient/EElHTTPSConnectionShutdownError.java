/*
 * Distinct exception type under EElHTTPSClientError, so handlers for client errors or for
 * EElHTTPSError also catch it, while a handler can single it out by catching this type first. It
 * adds no fields or logic. Every constructor forwards its arguments to the same-shaped constructor
 * of EElHTTPSClientError, which passes them on unchanged to EElHTTPSError.
 */
package ObnoRix.HTTPClient;

public class EElHTTPSConnectionShutdownError extends EElHTTPSClientError
{
	public EElHTTPSConnectionShutdownError(String AMessage)
	{
		super(AMessage);
	}
	public EElHTTPSConnectionShutdownError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}
	public EElHTTPSConnectionShutdownError(int AErrorCode, int ASupplErrorCode, String AMessage)
	{
		super(AErrorCode, ASupplErrorCode, AMessage);
	}
	/**
	 * InnerException is typed Exception here, while the cause constructors further down accept any
	 * Throwable.
	 */
	public EElHTTPSConnectionShutdownError(int AErrorCode, String AMessage, Exception InnerException)
	{
		super(AErrorCode, AMessage, InnerException);
	}
	/**
	 * AInsertErrorCodeToMessage is passed through untouched, and whether the code ends up in the
	 * message is decided by the base class.
	 */
	public EElHTTPSConnectionShutdownError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
	{
		super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
	}
	public EElHTTPSConnectionShutdownError(int AErrorCode, String AMessageFormat, String Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}
	public EElHTTPSConnectionShutdownError(int AErrorCode, String AMessageFormat, int Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}
	public EElHTTPSConnectionShutdownError(int AErrorCode, String AMessageFormat, String Param1, int Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}
	public EElHTTPSConnectionShutdownError(int AErrorCode, String AMessageFormat, int Param1, String Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}
	public EElHTTPSConnectionShutdownError(int AErrorCode, String AMessageFormat, int Param1, int Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}
	public EElHTTPSConnectionShutdownError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}
	public EElHTTPSConnectionShutdownError(int AErrorCode, String AMessageFormat, String Param1, int Param2, int Param3)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
	}
	public EElHTTPSConnectionShutdownError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
	}
	/**
	 * This is the widest fixed-parameter overload, taking four int values for the format string;
	 * larger or mixed sets go through the Object[] constructor.
	 */
	public EElHTTPSConnectionShutdownError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
	{
		super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
	}
	public EElHTTPSConnectionShutdownError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	}
	public EElHTTPSConnectionShutdownError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	}
	public EElHTTPSConnectionShutdownError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}
	public EElHTTPSConnectionShutdownError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}
	public EElHTTPSConnectionShutdownError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}
	public EElHTTPSConnectionShutdownError(String Message, Object[] Params)
	{
		super(Message, Params);
	}
	/**
	 * The body is empty, so message and codes are whatever the implicit base no-argument
	 * constructor sets.
	 */
	public EElHTTPSConnectionShutdownError()
	{
	}
	public EElHTTPSConnectionShutdownError(String AMessage, Throwable ACause)
	{
		super(AMessage, ACause);
	}
	public EElHTTPSConnectionShutdownError(Throwable ACause)
	{
		super(ACause);
	}
	public static void fpc_init_typed_consts_helper()
	{
	}
	/**
	 * Calls the empty helper once at class load; nothing else is initialised statically.
	 */
	static
	{
		fpc_init_typed_consts_helper();
	}
}
