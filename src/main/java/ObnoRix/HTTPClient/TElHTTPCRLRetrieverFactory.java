/*
 * Factory that decides whether a location can be served by HTTP CRL retrieval and creates a
 * TElHTTPCRLRetriever for it, handing the new retriever the validator it is given.
 */
package ObnoRix.HTTPClient;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.TElCustomCRLRetriever;
import ObnoRix.Base.TElCustomCRLRetrieverFactory;
import ObnoRix.Base.TElX509CertificateValidator;
import ObnoRix.Base.TSBGeneralName;

import org.freepascal.rtl.TObject;

public class TElHTTPCRLRetrieverFactory extends TElCustomCRLRetrieverFactory
{
    static
    {
        fpc_init_typed_consts_helper();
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

    /**
     * Validator must be a TElX509CertificateValidator or null. Any other type throws
     * ClassCastException, and null leaves the retriever rejecting every server certificate.
     */
    public TElCustomCRLRetriever getRetrieverInstance(TObject Validator)
    {
        TElCustomCRLRetriever result;
        result = null;
        result = new TElHTTPCRLRetriever();
        ((TElHTTPCRLRetriever)result).FValidator = (TElX509CertificateValidator)Validator;
        return result;
    }


    public static void fpc_init_typed_consts_helper()
    {
    }

}
