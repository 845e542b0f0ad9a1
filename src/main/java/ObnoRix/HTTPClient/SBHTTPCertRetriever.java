/*
 * Keeps one HTTP certificate retriever factory in G_Factory, creating it and registering it
 * through SBUtils.registerGlobalObject on first use only. Registration passes that same instance
 * to the certificate retriever manager, so repeated registration calls never create a second
 * factory.
 */
package ObnoRix.HTTPClient;

import ObnoRix.Base.SBCertRetriever;
import ObnoRix.Base.SBUtils;

public final class SBHTTPCertRetriever
{
	public static final void registerHTTPCertificateRetrieverFactory()
	{
		TElHTTPCertificateRetrieverFactory AFactory = null;
		AFactory = defaultHTTPCertificateRetrieverFactory();
		SBCertRetriever.certificateRetrieverManagerAddRef().registerCertificateRetrieverFactory(AFactory);
	}
	static TElHTTPCertificateRetrieverFactory G_Factory;
	static final TElHTTPCertificateRetrieverFactory defaultHTTPCertificateRetrieverFactory()
	{
		TElHTTPCertificateRetrieverFactory result = null;
		if (G_Factory == null)
		{
			G_Factory = new TElHTTPCertificateRetrieverFactory();
			SBUtils.registerGlobalObject(G_Factory);
		}
		result = G_Factory;
		return result;
	}
}
