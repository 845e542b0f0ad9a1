/*
 * Holds the shared HTTP OCSP client factory, which is created and registered globally on first
 * request and then handed to the OCSP client manager, along with two content type names.
 */
package ObnoRix.HTTPClient;

import ObnoRix.Base.SBOCSPClient;
import ObnoRix.Base.SBUtils;

public final class SBHTTPOCSPClient
{
	/**
	 * Both media type names are upper case, so matching them against a response header needs a
	 * case-insensitive comparison or an upper-cased header.
	 */
	static final String sOCSPReply = "APPLICATION/OCSP-REPLY";
	static final String sOCSPResponse = "APPLICATION/OCSP-RESPONSE";
	public static final void registerHTTPOCSPClientFactory()
	{
		TElHTTPOCSPClientFactory AFactory = null;
		AFactory = defaultHTTPOCSPClientFactory();
		SBOCSPClient.ocspClientManagerAddRef().registerOCSPClientFactory(AFactory);
	}
	static TElHTTPOCSPClientFactory G_Factory;
	static final TElHTTPOCSPClientFactory defaultHTTPOCSPClientFactory()
	{
		TElHTTPOCSPClientFactory result = null;
		if (G_Factory == null)
		{
			G_Factory = new TElHTTPOCSPClientFactory();
			SBUtils.registerGlobalObject(G_Factory);
		}
		result = G_Factory;
		return result;
	}
}
