/*
 * Certificate retriever that creates and owns its own HTTPS client, unlike its parent, which
 * expects one to be supplied. The no-argument constructor creates the client and binds its
 * certificate-validation event to httpClientCertificateValidate. That callback checks the server's
 * certificate with FValidator, which the factory sets. Destroy frees the client and clears the
 * validator before the parent's Destroy runs.
 */
package ObnoRix.HTTPClient;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TElX509CertificateValidateResult;
import ObnoRix.Base.TElX509CertificateValidator;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBCertificateValidateEvent;
import ObnoRix.Base.TSBCertificateValidity;
import ObnoRix.Base.TSBHostRole;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

class TElHTTPIntCertificateRetriever extends TElHTTPCertificateRetriever
{
    static
    {
        fpc_init_typed_consts_helper();
    }

    
    /**
     * Set by the factory; while it is null, every server certificate is marked invalid.
     */
    protected TElX509CertificateValidator FValidator;
    
    protected final void httpClientCertificateValidate(TObject Sender,
                                                       TElX509Certificate Certificate,
                                                       TElX509CertificateValidateResult Res)
    {
        // Defaults to invalid, so only a successful check or a certificate that is not first in
        // its chain can pass.
        Res.Validity = TSBCertificateValidity.cvInvalid;
        Res.Reason = 0;
        if (FValidator != null)
        {
            // only the first certificate of the chain is validated for SSL
            if ((Certificate.getChain() == null) || (Certificate.getChain().getCertificate(0).equals(Certificate)))
            {
                // Validates the first certificate of the chain, or one with no chain, against the
                // connected host and IP at the current time.
                FValidator.validateForSSL(Certificate, super.FHTTPClient.getRemoteHost(), super.FHTTPClient.getRemoteIP(), TSBHostRole.hrServer, null, true, SBUtils.now(), true, Res);
            }
            else
            {
                Res.Validity = TSBCertificateValidity.cvOk;
            }
        }
    }

    public TElHTTPIntCertificateRetriever()
    {
        super();
        super.FHTTPClient = new TElHTTPSClient();
        super.FHTTPClient.setSocketTimeout(5000);
        // The event is bound by method name and parameter types, so changing
        // httpClientCertificateValidate's signature breaks it.
        super.FHTTPClient.setOnCertificateValidate(new TSBCertificateValidateEvent(this, "httpClientCertificateValidate", new Class[] { TObject.class, TElX509Certificate.class, TElX509CertificateValidateResult.class }));
    }

    @Override
    public void Destroy()
    {
        // The owned client is freed here, before the parent Destroy, whose own step only drops the
        // reference. It passes through a one-element array so freeAndNil can replace it.
        Object[] clientHolder = new Object[1];
        clientHolder[0] = super.FHTTPClient;
        SBUtils.freeAndNil(clientHolder);
        super.FHTTPClient = (TElHTTPSClient) clientHolder[0];
        FValidator = null;
        super.Destroy();
    }

    /**
     * Unlike the no-argument constructor, this one creates no client, so retrieveCertificate
     * returns null until setHTTPClient is called.
     */
    public TElHTTPIntCertificateRetriever(TSBBaseObject Owner)
    {
        super(Owner);
    }

    /**
     * Ignores c and always builds this class with its own client.
     */
    public static TElHTTPIntCertificateRetriever create__fpcvirtualclassmethod__(Class<? extends TElHTTPCertificateRetriever> c)
    {
        TElHTTPIntCertificateRetriever result;
        result = null;
        result = new TElHTTPIntCertificateRetriever();
        return result;
    }

    public static TElHTTPIntCertificateRetriever create(Class<? extends TElHTTPCertificateRetriever> c)
    {
        CreateProcVar procVar;
        
        procVar = null;
        TElHTTPIntCertificateRetriever result;
        result = null;
        procVar = new CreateProcVar(c, "create__fpcvirtualclassmethod__", Class.class);
        result = procVar.invoke();
        return result;
    }


    public static void fpc_init_typed_consts_helper()
    {
    }

    private static final class CreateProcVar extends FpcBaseProcVarType
    {
    
        public CreateProcVar(Object inst, String methodName, Class... argTypes)
        {
            super(inst, methodName, argTypes);
        }
    
        public CreateProcVar(TMethod meth)
        {
            super(meth);
        }
        
        public CreateProcVar()
        {
            super();
        }
    
        public final TElHTTPIntCertificateRetriever invoke()
        {
            TElHTTPIntCertificateRetriever result;
            result = null;
            result = (TElHTTPIntCertificateRetriever)invokeObjectFunc(new Object[] {  });
            return result;
        }
    }

}
