// Stand-in for outside code: certificate validator. Checks a TLS server's chain with the JDK PKIX
// validator (java.security.cert) against the JDK default trust store at the given moment, and matches
// the host name or IP address against the leaf certificate.
package ObnoRix.Base;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TElX509CertificateValidator extends TSBBaseObject
{
	// Reason codes left in the result when the certificate is invalid.
	private static final int REASON_CHAIN = 1, REASON_USAGE = 2, REASON_NAME = 4;

	// AdditionalCertificates (always null in the project) is not used; no cache is kept, so
	// ResetCertificateCache has nothing to reset; the whole chain is always checked.
	public void validateForSSL(TElX509Certificate Certificate, String DomainName, String IPAddress,
		TSBHostRole HostRole, Object AdditionalCertificates, boolean CompleteChainValidation,
		Date ValidityMoment, boolean ResetCertificateCache, TElX509CertificateValidateResult Result)
	{
		Result.Validity = TSBCertificateValidity.cvInvalid;
		Result.Reason = 0;
		X509Certificate Leaf = Certificate.getJavaCertificate();
		List<X509Certificate> Path = new ArrayList<>();
		TElX509CertificateChain Chain = Certificate.getChain();
		if (Chain == null)
			Path.add(Leaf);
		else
			for (int i = 0; i < Chain.FCertificates.length; i++)
				Path.add(Chain.getCertificate(i).getJavaCertificate());
		// a self-signed root sent at the end stands for a trust anchor, which the path leaves out
		while (Path.size() > 1 && Path.get(Path.size() - 1).getSubjectX500Principal()
			.equals(Path.get(Path.size() - 1).getIssuerX500Principal()))
			Path.remove(Path.size() - 1);
		try
		{
			PKIXParameters Params = new PKIXParameters(trustAnchors());
			Params.setRevocationEnabled(false);
			Params.setDate(ValidityMoment);
			CertPathValidator.getInstance("PKIX").validate(
				CertificateFactory.getInstance("X.509").generateCertPath(Path), Params);
		}
		catch (GeneralSecurityException e)
		{
			Result.Reason = REASON_CHAIN;
			return;
		}
		try
		{
			List<String> Usage = Leaf.getExtendedKeyUsage();
			if (HostRole == TSBHostRole.hrServer && Usage != null
				&& !Usage.contains("1.3.6.1.5.5.7.3.1") && !Usage.contains("2.5.29.37.0"))
			{
				Result.Reason = REASON_USAGE;
				return;
			}
			if (!matchesHost(Leaf, DomainName, IPAddress))
			{
				Result.Reason = REASON_NAME;
				return;
			}
		}
		catch (GeneralSecurityException e)
		{
			Result.Reason = REASON_USAGE;
			return;
		}
		Result.Validity = TSBCertificateValidity.cvOk;
	}

	private static Set<TrustAnchor> trustAnchors() throws GeneralSecurityException
	{
		TrustManagerFactory Factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		Factory.init((KeyStore)null);
		Set<TrustAnchor> Anchors = new HashSet<>();
		for (TrustManager Manager : Factory.getTrustManagers())
			if (Manager instanceof X509TrustManager)
				for (X509Certificate Cert : ((X509TrustManager)Manager).getAcceptedIssuers())
					Anchors.add(new TrustAnchor(Cert, null));
		return Anchors;
	}

	// DNS names (with a left-most wildcard) and IP addresses from subjectAltName; the subject CN
	// only when there is no DNS name.
	private static boolean matchesHost(X509Certificate Cert, String Name, String IP) throws GeneralSecurityException
	{
		Name = Name == null ? "" : Name;
		IP = IP == null ? "" : IP;
		boolean HasDNS = false;
		Collection<List<?>> Names = Cert.getSubjectAlternativeNames();
		if (Names != null)
			for (List<?> Entry : Names)
			{
				String Value = String.valueOf(Entry.get(1));
				int Type = (Integer)Entry.get(0);
				if (Type == 2)
				{
					HasDNS = true;
					if (dnsMatches(Name, Value))
						return true;
				}
				else if (Type == 7 && (Value.equalsIgnoreCase(IP) || Value.equalsIgnoreCase(Name)))
					return true;
			}
		if (HasDNS)
			return false;
		try
		{
			for (Rdn R : new LdapName(Cert.getSubjectX500Principal().getName()).getRdns())
				if (R.getType().equalsIgnoreCase("CN") && dnsMatches(Name, String.valueOf(R.getValue())))
					return true;
		}
		catch (InvalidNameException e)
		{
			return false;
		}
		return false;
	}

	private static boolean dnsMatches(String Name, String Pattern)
	{
		if (Name.endsWith("."))
			Name = Name.substring(0, Name.length() - 1);
		if (Name.isEmpty())
			return false;
		if (!Pattern.startsWith("*."))
			return Name.equalsIgnoreCase(Pattern);
		int Dot = Name.indexOf('.');
		return Dot > 0 && Name.substring(Dot).equalsIgnoreCase(Pattern.substring(1));
	}
}
