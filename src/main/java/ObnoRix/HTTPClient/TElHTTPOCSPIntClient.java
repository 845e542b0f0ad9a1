package ObnoRix.HTTPClient;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TElX509CertificateValidateResult;
import ObnoRix.Base.TElX509CertificateValidator;
import ObnoRix.Base.TSBCertificateValidateEvent;
import ObnoRix.Base.TSBCertificateValidity;
import ObnoRix.Base.TSBHostRole;

import org.freepascal.rtl.TObject;

class TElHTTPOCSPIntClient extends TElHTTPOCSPClient
{
    protected TElX509CertificateValidator FValidator;
    protected final void httpClientCertificateValidate(TObject Sender, TElX509Certificate Certificate, TElX509CertificateValidateResult Res)
    {
        Res.Validity = TSBCertificateValidity.cvInvalid;
        Res.Reason = 0; 
        if (FValidator != null)
        {
            // Before we start, let's check if the certificate we're to validate 
            // is the server certificate or is it on the chain.
            // However, this needs to be done only if the server cert is included in
            // TLS message, so we first check if the cert has a chain.
            if (!((Certificate.getChain() == null) ||  (Certificate.getChain().getCertificate(0).equals(Certificate))))
            {
                Res.Validity = TSBCertificateValidity.cvOk;
                return;
            }
            FValidator.validateForSSL(Certificate, FHTTPClient.getRemoteHost(), FHTTPClient.getRemoteIP(), TSBHostRole.hrServer, null, true, SBUtils.now(), true, Res);
        }
    }
    public TElHTTPOCSPIntClient()
    {
        super();

        FHTTPClient = new TElHTTPSClient();
        FHTTPClient.setSocketTimeout(5000);
        FHTTPClient.setOnCertificateValidate(new TSBCertificateValidateEvent(this, "httpClientCertificateValidate", new Class[] {TObject.class, TElX509Certificate.class, TElX509CertificateValidateResult.class}));
    }

    @Override
    public void Destroy()
    {
        Object[] clientRef = new Object[1];
        clientRef[0] = FHTTPClient;
        SBUtils.freeAndNil(clientRef);
        FHTTPClient = (TElHTTPSClient)clientRef[0];
        super.Destroy();
    }

    static {
        fpc_init_typed_consts_helper();
    }
    
    public static void fpc_init_typed_consts_helper() {
        
    }
}
