package ObnoRix.HTTPClient;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.TElCustomCertificateRetriever;
import ObnoRix.Base.TElCustomCertificateRetrieverFactory;
import ObnoRix.Base.TElX509CertificateValidator;
import ObnoRix.Base.TSBGeneralName;

import org.freepascal.rtl.TObject;

public class TElHTTPCertificateRetrieverFactory extends TElCustomCertificateRetrieverFactory
{
    static
    {
        fpc_init_typed_consts_helper();
    }

    
    /**
     * NameType is ignored, and the prefix test is case-insensitive.
     */
    public boolean supportsLocation(TSBGeneralName NameType, String URI)
    {
        boolean result;
        result = false;
        if ((!SBStrUtils.<String>stringStartsWith(URI, "http://", true)) && (!SBStrUtils.<String>stringStartsWith(URI, "https://", true)))
        {
            return result;
        };
        result = true;
        return result;
    }

    /**
     * Returns TElHTTPIntCertificateRetriever rather than the base class, because only its
     * no-argument constructor creates a client. Validator must be a TElX509CertificateValidator or
     * null; any other type makes the cast throw.
     */
    public TElCustomCertificateRetriever getClientInstance(TObject Validator)
    {
        TElCustomCertificateRetriever result;
        result = null;
        result = new TElHTTPIntCertificateRetriever();
        ((TElHTTPIntCertificateRetriever)result).FValidator = (TElX509CertificateValidator)Validator;
        return result;
    }


    public static void fpc_init_typed_consts_helper()
    {
    }

}
