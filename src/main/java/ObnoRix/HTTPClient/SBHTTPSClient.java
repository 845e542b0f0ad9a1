/*
 * Message texts, a status constant and a path helper shared by the HTTPS client code.
 */
package ObnoRix.HTTPClient;

import ObnoRix.Base.SBStrUtils;

public final class SBHTTPSClient
{
	public static final String SCannotSend = "Cannot perform \"send\" on socket.";
	/**
	 * Contains a %d placeholder that a formatter must fill with the numeric socket error code;
	 * SDNSError works the same way.
	 */
	public static final String SSocketError = "Socket error occured. Code is %d.";
	public static final String SDNSError = "DNS error occured. Code is %d.";
	public static final String SInvalidDigestResponse = "Cannot get valid Digest response from server.";
	public static final String SInvalidDate = "Invalid date/time value";

	/**
	 * Stored as a byte, whose range is -128 to 127; 101 fits, but a larger status value would not.
	 */
	public static final byte SB_WEBSOCKET_SUCCESS = 101;

	/**
	 * Returns Value unchanged when stringIndexOf reports the space below position 1. Otherwise it
	 * hands the value to stringReplace to put "%20" in place of the space, so "/my docs/a.txt"
	 * becomes "/my%20docs/a.txt". Characters other than spaces are left alone.
	 */
	final static String safePath(String Value)
	{
		String result = "";
		if (SBStrUtils.stringIndexOf(Value, ' ') < 1)
		{
			result = Value;
		}
		else
		{
			result = SBStrUtils.stringReplace(Value, " ", "%20");
		}
		return result;
	}
	static final String SInvalidResponse = "Invalid server response. Maybe, you are connecting not to HTTP port?";
	static final String SCannotParseGZHeader = "Invalid GZIP header.";
	static final String SInvalidDateTime = "Invalid date/time parameter";
	static final String SInvalidProtocol = "Unsupported protocol name (%s) specified in URL";
	static final String SUnknownTransferEncoding = "Unknown encoding in Transfer-Encoding header";
	static final String STransferDecodingError = "Error while decoding response Transfer-Encoding";
	static final String SUnassignedValidationHandler = "Certificate validation handler is not assigned. Please handle the OnCertificateValidate event and implement proper certificate validation code there.";
}
