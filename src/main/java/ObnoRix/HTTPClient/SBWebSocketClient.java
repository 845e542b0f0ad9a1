/*
 * Two message texts, one for a wrong control type and one for an unsupported protocol or
 * extension.
 */
package ObnoRix.HTTPClient;

public final class SBWebSocketClient
{
	static final String SWrongControl = "Wrong control type. Must be an instance of TElSSLClient.";
	static final String SOptionNotFound = "Server requested unsupported protocol or extension";
}
