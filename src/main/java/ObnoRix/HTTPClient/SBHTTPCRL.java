/*
 * Keeps one HTTP CRL retriever factory in G_Factory, created and registered as a global object on
 * first use only. Registration hands that same instance to the CRL manager, so repeated calls
 * never create a second factory.
 */
package ObnoRix.HTTPClient;

import ObnoRix.Base.SBCRLStorage;
import ObnoRix.Base.SBUtils;

public final class SBHTTPCRL
{
	public static final void registerHTTPCRLRetrieverFactory()
	{
		TElHTTPCRLRetrieverFactory AFactory = null;
		AFactory = defaultHTTPCRLRetrieverFactory();
		SBCRLStorage.crlManagerAddRef().registerCRLRetrieverFactory(AFactory);
	}
	static TElHTTPCRLRetrieverFactory G_Factory;
	static final TElHTTPCRLRetrieverFactory defaultHTTPCRLRetrieverFactory()
	{
		TElHTTPCRLRetrieverFactory result = null;
		if (G_Factory == null)
		{
			G_Factory = new TElHTTPCRLRetrieverFactory();
			SBUtils.registerGlobalObject(G_Factory);
		}
		result = G_Factory;
		return result;
	}
}
