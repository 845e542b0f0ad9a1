// Stand-in for outside code: a certificate chain as a TLS peer sent it (index 0 the leaf); each of its
// certificates answers getChain() with this chain.
package ObnoRix.Base;

import java.security.cert.X509Certificate;

public class TElX509CertificateChain extends TSBBaseObject
{
	final TElX509Certificate[] FCertificates;

	// Used by the TLS client stand-in to hand on the chain it received.
	public TElX509CertificateChain(X509Certificate[] Certificates)
	{
		FCertificates = new TElX509Certificate[Certificates.length];
		for (int i = 0; i < Certificates.length; i++)
		{
			FCertificates[i] = new TElX509Certificate(null);
			FCertificates[i].FCertificate = Certificates[i];
			FCertificates[i].FChain = this;
		}
	}

	public TElX509Certificate getCertificate(int Index)
	{
		return FCertificates[Index];
	}
}
