/*
 * Recognises OCSP responder locations reached over HTTP or HTTPS and, for each request, hands out
 * a new HTTP-based OCSP client tied to the caller's certificate validator.
 */
package ObnoRix.HTTPClient;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.TElCustomOCSPClientFactory;
import ObnoRix.Base.TElOCSPClient;
import ObnoRix.Base.TElX509CertificateValidator;

import org.freepascal.rtl.TObject;

public class TElHTTPOCSPClientFactory extends TElCustomOCSPClientFactory
{
    public boolean supportsLocation(String URI)
    {
        boolean result = false;
        result = (SBStrUtils.stringStartsWith(URI, "http://", true)) || (SBStrUtils.stringStartsWith(URI, "https://", true));
        return result;
    }
    
    public TElOCSPClient getClientInstance(TObject Validator)
    {
        TElOCSPClient result = null;
        // Each call builds a fresh client. The Validator argument is cast to
        // TElX509CertificateValidator, so any other non-null type raises ClassCastException.
        result = new TElHTTPOCSPIntClient();
        ((TElHTTPOCSPIntClient)result).FValidator = (TElX509CertificateValidator)Validator;
        return result;
    }

    static {
        fpc_init_typed_consts_helper();
    }
    
    public static void fpc_init_typed_consts_helper() {
        
    }
}
