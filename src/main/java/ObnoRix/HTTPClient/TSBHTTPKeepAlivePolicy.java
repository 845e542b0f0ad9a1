package ObnoRix.HTTPClient;

/**
 * Keep-alive policy of TElHTTPSClient; the client switches on the ordinals. 0 sends
 * "Connection: Close" for HTTP/1.0 and "keep-alive" otherwise, 1 always asks for keep-alive,
 * 2 sends no Connection header and follows the version, 3 always sends "Close".
 */
public enum TSBHTTPKeepAlivePolicy
{
	kapStandardDefined,
	kapPreferKeepAlive,
	kapVersionDefault,
	kapNeverKeepAlive;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
