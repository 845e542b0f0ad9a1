/*
 * Exposes the stored cookie list as a single Cookie header value: reading joins the entries, and
 * writing replaces the whole list through setText.
 */
package ObnoRix.HTTPClient;

import ObnoRix.HTTPCommon.TElHTTPCustomRequestParams;
import ObnoRix.HTTPCommon.TElHTTPParams;

/**
 * TElHTTPRequestParams class
 *
 * Properties of this class represent request Headers, which can be sent by Client to Server.
 * Inherits from @link(TElHTTPCustomRequestParams).
 *
 */
public class TElHTTPRequestParams extends TElHTTPCustomRequestParams
{
    /**
     * Returns an empty string when no cookies are stored and the single entry unchanged when there
     * is one. Otherwise all entries are joined in order with "; ", so entries a=1 and b=2 give
     * "a=1; b=2".
     */
    protected final String getCookie()
    {
        String result = "";
        int i = 0;
        int CookiesAdded = 0;
        StringBuilder strbuf = null;
        if (this.FCookies.getCount() != 0)
        {
            if (this.FCookies.getCount() == 1)
            {
                result = this.FCookies.getString(0);
            }
            else
            {
                strbuf = new StringBuilder();
                CookiesAdded = 0;
                for (i = 0; i <= this.FCookies.getCount() - 1; i++)
                {
                    // The separator is written before every entry except the first, so the result
                    // never ends with a trailing "; ".
                    if (CookiesAdded > 0)
                        strbuf.append("; ");
                    strbuf.append(this.FCookies.getString(i));
                    CookiesAdded++;
                }
                if (CookiesAdded > 0)
                    result = strbuf.toString();
            }
        }
        return result;
    }
    
    protected final void setCookie(String Value)
    {
        // Any existing entries are discarded rather than merged with the new value.
        this.FCookies.setText(Value);
    }
    
    static {
        fpc_init_typed_consts_helper();
    }
    
    protected static void fpc_init_typed_consts_helper() {
        
    }
}
