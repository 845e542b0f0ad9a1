// Stand-in for outside code: an X.509 certificate. Parses DER or PEM through java.security.cert and
// keeps the chain it arrived in (set by TElX509CertificateChain).
package ObnoRix.Base;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class TElX509Certificate extends TSBBaseObject
{
	X509Certificate FCertificate;
	TElX509CertificateChain FChain;

	public TElX509Certificate(TSBBaseObject Owner)
	{
	}

	public X509Certificate getJavaCertificate()
	{
		return FCertificate;
	}

	public TElX509CertificateChain getChain()
	{
		return FChain;
	}

	// Reads Count bytes (0 = the rest of the stream) and parses them as one DER or PEM certificate.
	// Password is not needed: certificates are not encrypted.
	public int loadFromStreamAuto(TElStream Stream, String Password, int Count)
	{
		int Size = Count > 0 ? Count : (int)(Stream.getSize() - Stream.getPosition());
		byte[] Data = new byte[Math.max(Size, 0)];
		int Read = 0;
		while (Read < Data.length)
		{
			int n = Stream.read(Data, Read, Data.length - Read);
			if (n <= 0)
				break;
			Read += n;
		}
		String Text = new String(Data, 0, Read, StandardCharsets.ISO_8859_1);
		boolean Der = Read > 0 && (Data[0] & 0xFF) == 0x30;
		if (!Der && !Text.contains("-----BEGIN CERTIFICATE-----"))
			throw new EObnoRixError(1, "The data is neither a DER nor a PEM certificate");
		try
		{
			FCertificate = (X509Certificate)CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(Data, 0, Read));
		}
		catch (CertificateException | RuntimeException e)
		{
			throw new EObnoRixError(2, "Invalid certificate: " + e.getMessage(), e);
		}
		FChain = null;
		return 0;
	}
}
