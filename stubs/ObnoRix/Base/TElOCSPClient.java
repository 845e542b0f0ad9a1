// Stand-in for outside code: an OCSP client base that builds OCSP requests (with a nonce) for the certificates
// it is given and parses and checks OCSP responses (status, signature, nonce). Hands on to BouncyCastle bcpkix.
package ObnoRix.Base;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public abstract class TElOCSPClient extends TSBBaseObject
{
    // Codes returned by createRequest and processReply.
    public static final int OCSP_ERROR_NO_CERTIFICATES = 1;   // no certificate or no issuer to ask about
    public static final int OCSP_ERROR_BAD_REPLY = 2;         // not a parseable basic OCSP response
    public static final int OCSP_ERROR_SERVER_STATUS = 3;     // response status other than successful (0)
    public static final int OCSP_ERROR_SIGNATURE = 4;         // not signed by the issuer or a delegated responder
    public static final int OCSP_ERROR_NONCE = 5;             // the response's nonce differs from the request's
    public static final int OCSP_ERROR_NO_CERT_STATUS = 6;    // no single response for a certificate asked about

    private static final BouncyCastleProvider FProvider = new BouncyCastleProvider();

    protected String FURL = "";
    protected ArrayList<TElX509Certificate> FCertificates = new ArrayList<>();
    protected TElX509Certificate FIssuer;
    private byte[] FNonce;
    private CertificateID[] FIDs;

    public TElOCSPClient()
    {
        super();
    }

    public String getURL()
    {
        return FURL;
    }

    public void setURL(String Value)
    {
        FURL = Value == null ? "" : Value;
    }

    // A certificate whose status is to be asked about; all must share the issuer given to setIssuer.
    public void addCertificate(TElX509Certificate Cert)
    {
        FCertificates.add(Cert);
    }

    public void setIssuer(TElX509Certificate Value)
    {
        FIssuer = Value;
    }

    public abstract boolean supportsLocation(String URI);

    public abstract int performRequest(TElOCSPServerResultWithReply ServerReply);

    protected int createRequest(TElOCSPClientRequest Request)
    {
        if (FIssuer == null || FCertificates.isEmpty())
            return OCSP_ERROR_NO_CERTIFICATES;
        try
        {
            X509CertificateHolder issuer = new JcaX509CertificateHolder(FIssuer.getJavaCertificate());
            OCSPReqBuilder b = new OCSPReqBuilder();
            FIDs = new CertificateID[FCertificates.size()];
            for (int i = 0; i < FIDs.length; i++)
            {
                FIDs[i] = new CertificateID(new JcaDigestCalculatorProviderBuilder().setProvider(FProvider).build().get(CertificateID.HASH_SHA1),
                    issuer, FCertificates.get(i).getJavaCertificate().getSerialNumber());
                b.addRequest(FIDs[i]);
            }
            byte[] nonce = new byte[16];
            new SecureRandom().nextBytes(nonce);
            FNonce = new DEROctetString(nonce).getEncoded();
            b.setRequestExtensions(new Extensions(new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, FNonce)));
            Request.Value = b.build().getEncoded();
            return 0;
        }
        catch (Exception e)
        {
            throw new EObnoRixError(OCSP_ERROR_NO_CERTIFICATES, "Cannot build the OCSP request: " + e.getMessage());
        }
    }

    protected int processReply(byte[] Reply, TElOCSPServerErrorParam ServerResult)
    {
        BasicOCSPResp basic;
        try
        {
            OCSPResp resp = new OCSPResp(Reply);
            ServerResult.Value = resp.getStatus();
            if (resp.getStatus() != OCSPResp.SUCCESSFUL)
                return OCSP_ERROR_SERVER_STATUS;
            if (!(resp.getResponseObject() instanceof BasicOCSPResp))
                return OCSP_ERROR_BAD_REPLY;
            basic = (BasicOCSPResp)resp.getResponseObject();
        }
        catch (Exception e)
        {
            return OCSP_ERROR_BAD_REPLY;
        }
        if (!signedByIssuerOrDelegate(basic))
            return OCSP_ERROR_SIGNATURE;
        Extension nonce = basic.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        // A responder may leave the nonce out; one that is there must be ours.
        if (nonce != null && !java.util.Arrays.equals(nonce.getExtnValue().getOctets(), FNonce))
            return OCSP_ERROR_NONCE;
        if (FIDs != null)
            for (CertificateID id : FIDs)
            {
                boolean found = false;
                for (SingleResp r : basic.getResponses())
                    found |= r.getCertID().equals(id);
                if (!found)
                    return OCSP_ERROR_NO_CERT_STATUS;
            }
        return 0;
    }

    private boolean signedByIssuerOrDelegate(BasicOCSPResp Basic)
    {
        if (FIssuer == null)
            return false;
        try
        {
            JcaContentVerifierProviderBuilder vb = new JcaContentVerifierProviderBuilder().setProvider(FProvider);
            if (Basic.isSignatureValid(vb.build(FIssuer.getJavaCertificate().getPublicKey())))
                return true;
            // A delegated responder: issued by the issuer for OCSP signing and valid now.
            for (X509CertificateHolder c : Basic.getCerts())
            {
                ExtendedKeyUsage eku = c.getExtensions() == null ? null : ExtendedKeyUsage.fromExtensions(c.getExtensions());
                if (eku != null && eku.hasKeyPurposeId(KeyPurposeId.id_kp_OCSPSigning) && c.isValidOn(new Date())
                    && c.isSignatureValid(vb.build(FIssuer.getJavaCertificate().getPublicKey())) && Basic.isSignatureValid(vb.build(c)))
                    return true;
            }
        }
        catch (Exception e)
        {
        }
        return false;
    }

    @Override
    public void Destroy()
    {
        FCertificates.clear();
        FIssuer = null;
        super.Destroy();
    }
}
