/*
 * Error codes and message texts for the simple OAuth2 client, including two complete HTML pages
 * that report success or failure.
 */
package ObnoRix.HTTPClient;

public final class SBSimpleOAuth2
{
	/**
	 * This is the base of the error code range: 0x0A00 is 2560, so the eight codes below run from
	 * 2561 to 2568. The sums are int constant expressions that fit in short, which lets them be
	 * assigned without a cast. Raising the flag past 32759 would push the last code beyond 32767
	 * and break compilation.
	 */
	public static final short ERROR_OAUTH2_SIMPLE_ERROR_FLAG = 0x0A00;
	public static final short SB_SIMPLE_OAUTH2_ERROR_NO_HTTPS_CLIENT = ERROR_OAUTH2_SIMPLE_ERROR_FLAG + 1;
	public static final short SB_SIMPLE_OAUTH2_ERROR_AUTH_NOT_STARTED = ERROR_OAUTH2_SIMPLE_ERROR_FLAG + 2;
	public static final short SB_SIMPLE_OAUTH2_ERROR_INVALID_AUTH_CODE = ERROR_OAUTH2_SIMPLE_ERROR_FLAG + 3;
	public static final short SB_SIMPLE_OAUTH2_ERROR_AUTH_FAILED = ERROR_OAUTH2_SIMPLE_ERROR_FLAG + 4;
	public static final short SB_SIMPLE_OAUTH2_ERROR_NO_LAUNCH_BROWSER_HANDLER = ERROR_OAUTH2_SIMPLE_ERROR_FLAG + 5;
	public static final short SB_SIMPLE_OAUTH2_ERROR_TIMEOUT = ERROR_OAUTH2_SIMPLE_ERROR_FLAG + 6;
	public static final short SB_SIMPLE_OAUTH2_ERROR_CANCELLED = ERROR_OAUTH2_SIMPLE_ERROR_FLAG + 7;
	public static final short SB_SIMPLE_OAUTH2_ERROR_EXPIRED = ERROR_OAUTH2_SIMPLE_ERROR_FLAG + 8;

	static final String SHttpClientNotFound = "Property TElSimpleOAuth2Client.HTTPClient does not point to a transport component";
	static final String SAuthorizationNotStarted = "Authorization not started; call StartAuthorization() method first";
	static final String SEmptyAuthorizationCode = "Authorization code could not be empty";
	static final String SAuthorizationFailed = "Authorization failed";
	static final String SNoLaunchBrowserHandler = "No TElSimpleOAuth2Client.OnLaunchBrowser event handler available";
	static final String SAuthorizationTimedOut = "Timeout exceeded while waiting for authorization code";
	/**
	 * Complete HTML documents with their own title and heading; the success page uses a green
	 * heading and the failure page a red one.
	 */
	static final String SDefaultSuccessResponse = "<html><head><title>Authorization succeeded</title></head><body><center><h1 style=\"color:green\">Authorization succeeded</h1>Please close the tab or window</center></body></html>";
	static final String SDefaultFailureResponse = "<html><head><title>Authorization failed</title></head><body><center><h1 style=\"color:red\">Authorization failed</h1>Please close the tab or window</center></body></html>";
	static final String SAuthorizationCancelled = "The user has cancelled the autothorization process";
	static final String SEmptyCustomParamName = "Name of custom parameter must not be empty";
	/**
	 * The %s placeholder takes the expiry time, which the text marks as UTC.
	 */
	static final String SAccessTokenExpired = "Current access token has expired at %s (UTC)";
}
