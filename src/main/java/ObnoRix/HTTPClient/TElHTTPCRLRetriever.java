/*
 * Downloads a certificate revocation list over HTTP or HTTPS from a URI distribution point and
 * parses it. The constructor creates a private TElHTTPSClient whose certificate-validation event
 * calls back into httpClientCertificateValidate. That callback checks the server's certificate
 * with FValidator, which the factory sets. getCRL routes the download into a memory stream, copies
 * it into a byte buffer and tries two loaders in turn. Destroy frees the client this object owns.
 */
package ObnoRix.HTTPClient;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElAbstractCRL;
import ObnoRix.Base.TElCertificateRevocationList;
import ObnoRix.Base.TElCustomCRLRetriever;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TElX509CertificateValidateResult;
import ObnoRix.Base.TElX509CertificateValidator;
import ObnoRix.Base.TSBCertificateValidateEvent;
import ObnoRix.Base.TSBCertificateValidity;
import ObnoRix.Base.TSBGeneralName;
import ObnoRix.Base.TSBHostRole;

import org.freepascal.rtl.TObject;

public class TElHTTPCRLRetriever extends TElCustomCRLRetriever
{
    static
    {
        fpc_init_typed_consts_helper();
    }

    
    /**
     * Owned by this retriever: created in the constructor and freed in Destroy. getCRL and the
     * validation callback share it, and the callback reads its remote host and IP.
     */
    protected TElHTTPSClient FHTTPClient;
    /**
     * Set from outside by the factory; while it is null, the callback leaves every server
     * certificate marked invalid.
     */
    protected TElX509CertificateValidator FValidator;
    
    protected final void httpClientCertificateValidate(TObject Sender,
                                                       TElX509Certificate Certificate,
                                                       TElX509CertificateValidateResult Res)
    {
        // Starts from invalid, so any path that does not validate, including a null FValidator,
        // rejects the certificate.
        Res.Validity = TSBCertificateValidity.cvInvalid;
        Res.Reason = 0;
        if (FValidator != null)
        {
            // only the first certificate of the chain is validated for SSL
            if ((Certificate.getChain() == null) || (Certificate.getChain().getCertificate(0).equals(Certificate)))
            {
                // Full SSL check against the host and IP the client connected to, at the current
                // time. For a chain [leaf, intermediate], only the leaf reaches this call; the
                // intermediate is marked OK below.
                FValidator.validateForSSL(Certificate, FHTTPClient.getRemoteHost(), FHTTPClient.getRemoteIP(), TSBHostRole.hrServer, null, true, SBUtils.now(), true, Res);
            }
            else
            {
                Res.Validity = TSBCertificateValidity.cvOk;
            }
        }
    }
    
    public TElHTTPCRLRetriever()
    {
        super();
        FHTTPClient = new TElHTTPSClient();
        FHTTPClient.setSocketTimeout(5000);
        // Binds the client's event to httpClientCertificateValidate by name and parameter types,
        // so renaming that method or changing its signature breaks the binding.
        FHTTPClient.setOnCertificateValidate(new TSBCertificateValidateEvent(this, "httpClientCertificateValidate", new Class[] { TObject.class, TElX509Certificate.class, TElX509CertificateValidateResult.class }));
    }

    @Override
    public void Destroy()
    {
        // The reference goes through a one-element array so freeAndNil can replace it. The field
        // takes back whatever is left there before the parent is destroyed.
        Object[] clientHolder = new Object[1];
        clientHolder[0] = FHTTPClient;
        SBUtils.freeAndNil(clientHolder);
        FHTTPClient = (TElHTTPSClient) clientHolder[0];
        super.Destroy();
    }

    public boolean supports(TSBGeneralName NameType, String Location)
    {
        boolean result;
        result = false;
        // ordinal 4 is the URI name type
        if (NameType.fpcOrdinal() != 4)
        {
            return result;
        }
        if ((!SBStrUtils.<String>stringStartsWith(Location, "http://", true)) && (!SBStrUtils.<String>stringStartsWith(Location, "https://", true)))
        {
            return result;
        };
        result = true;
        return result;
    }

    public TElAbstractCRL getCRL(TElX509Certificate Certificate, TElX509Certificate CACertificate, TSBGeneralName NameType, String Location)
    {
        byte[] Buf;
        Buf = new byte[0];
        TElAbstractCRL result;
        TElMemoryStream ReplyStream;
        int ReplyCode;
        int Res;
        result = null;
        ReplyStream = null;
        // No scheme check here. It requires only the name type, a non-empty location and a live
        // client, and otherwise returns null.
        if ((NameType.fpcOrdinal() != 4) || (SBStrUtils.<String>stringIsEmpty(Location)) || (FHTTPClient == null))
        {
            return result;
        }
        ReplyCode = 0;
        Res = 0;
        try
        {
            ReplyStream = new TElMemoryStream();
            try
            {
                FHTTPClient.setOutputStream(ReplyStream);
                ReplyCode = FHTTPClient.get(Location);
                // Any status below 400 counts as a body to parse, so both 200 and 304 go on, while
                // 404 or 500 leaves result null.
                if (ReplyCode < 400)
                {
                    ReplyStream.setPosition(0);
                    result = new TElCertificateRevocationList();
                    try
                    {
                        byte[][] bufHolder = new byte[1][];
                        bufHolder[0] = Buf;
                        // Sizes the buffer to the whole reply so that one read copies all of it.
                        SBUtils.setLength(bufHolder, (int)(ReplyStream.getLength()));
                        Buf = bufHolder[0];
                        ReplyStream.read(Buf, 0, Buf != null ? Buf.length : 0);
                        // A nonzero code from the first loader falls back to the PEM loader. If
                        // that also fails, the CRL object is freed, so the caller gets null rather
                        // than a half-loaded list.
                        Res = result.loadFromBuffer(Buf, 0, Buf != null ? Buf.length : 0);
                        if (Res != 0)
                        {
                            Res = result.loadFromBufferPEM(Buf, "");
                            if (Res != 0)
                            {
                                Object[] crlHolder = new Object[1];
                                crlHolder[0] = result;
                                SBUtils.freeAndNil(crlHolder);
                                result = (TElAbstractCRL) crlHolder[0];
                            }
                        }
                        byte[][] releaseHolder = new byte[1][];
                        releaseHolder[0] = Buf;
                        SBUtils.releaseArray(releaseHolder);
                        Buf = releaseHolder[0];
                    }
                    catch (Exception e)
                    {
                        // The exception is rethrown when the handler asks for that; otherwise the
                        // partly built CRL is freed and null is returned.
                        if (SBUtils.<Exception>defaultExceptionHandler(e))
                        {
                            throw e;
                        }
                        else
                        {
                            Object[] crlHolder = new Object[1];
                            crlHolder[0] = result;
                            SBUtils.freeAndNil(crlHolder);
                            result = (TElAbstractCRL) crlHolder[0];
                        }
                    }
                }
            }
            finally
            {
                // Runs on every path, so the reply stream is freed whether parsing succeeded,
                // failed or threw.
                Object[] streamHolder = new Object[1];
                streamHolder[0] = ReplyStream;
                SBUtils.freeAndNil(streamHolder);
                ReplyStream = (TElMemoryStream) streamHolder[0];
            }
        }
        catch (Exception e)
        {
            if (SBUtils.<Exception>defaultExceptionHandler(e))
            {
                throw e;
            }
        }
        return result;
    }

    /**
     * Returns the owned client so callers can tune it. It stays owned by this retriever and is
     * freed in Destroy.
     */
    public TElHTTPSClient getHTTPClient()
    {
        TElHTTPSClient result;
        result = null;
        result = FHTTPClient;
        return result;
    }


    public static void fpc_init_typed_consts_helper()
    {
    }

}
