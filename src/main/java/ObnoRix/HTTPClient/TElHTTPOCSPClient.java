/*
 * Sends an OCSP request by HTTP POST and hands the reply bytes to the inherited processReply. The
 * HTTPS client comes through setHTTPClient and is not owned: Destroy only drops the reference.
 * performRequest builds the request with createRequest, posts it, then checks the status and
 * Content-Type. It copies the body into ServerReply.Reply and returns the processing result, or a
 * fixed nonzero code when a step fails.
 */
package ObnoRix.HTTPClient;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElOCSPClient;
import ObnoRix.Base.TElOCSPClientRequest;
import ObnoRix.Base.TElOCSPServerErrorParam;
import ObnoRix.Base.TElOCSPServerResultWithReply;

import org.freepascal.rtl.system;

public class TElHTTPOCSPClient extends TElOCSPClient
{
    static
    {
        fpc_init_typed_consts_helper();
    }

    
    protected TElHTTPSClient FHTTPClient;
    
    public final void setHTTPClient(TElHTTPSClient Value)
    {
        if (FHTTPClient != Value)
        {
            FHTTPClient = Value;
        }
    }

    @Override
    public void Destroy()
    {
        
        FHTTPClient = null;
        super.Destroy();
    }

    /**
     * Trims and lowercases before the prefix test, so a URI with leading spaces and an uppercase
     * scheme is still accepted.
     */
    public boolean supportsLocation(String URI)
    {
        String uriOpt;
        boolean result;
        uriOpt = "";
        result = false;
        uriOpt = SBStrUtils.<String>stringToLower(SBStrUtils.<String>stringTrim(URI));
        if ((!SBStrUtils.<String>stringStartsWith(uriOpt, "http://", true)) && (!SBStrUtils.<String>stringStartsWith(uriOpt, "https://", true)))
        {
            return result;
        };
        result = true;
        return result;
    }

    public int performRequest(TElOCSPServerResultWithReply ServerReply)
    {
        String CT;
        int result;
        TElOCSPClientRequest Request;
        TElMemoryStream ReplyStream;
        int ReplyCode;
        TElOCSPServerErrorParam ServerErrorParam;
        CT = "";
        result = 0;
        Request = null;
        ReplyStream = null;
        ServerErrorParam = null;
        // With no URL or no client, returns 79877 before any request is built.
        if (((super.getURL() == null ? 0 : super.getURL().length()) == 0) || (FHTTPClient == null))
        {
            result = 79877;
            return result;
        }
        Request = new TElOCSPClientRequest();
        // A nonzero result from building the request is returned unchanged.
        result = super.createRequest(Request);
        if (result != 0)
        {
            return result;
        }
        ReplyCode = 0;
        ReplyStream = new TElMemoryStream();
        try
        {
            FHTTPClient.getRequestParameters().setContentType("application/ocsp-request");
            FHTTPClient.setOutputStream(ReplyStream);
            try
            {
                // Posts the encoded request bytes to FURL; a shutdown error returns 79878 instead
                // of throwing.
                ReplyCode = FHTTPClient.post(FURL, Request.Value);
            }
            catch (EElHTTPSConnectionShutdownError e)
            {
                result = 79878;
                return result;
            }
            // Any status other than 200 returns 79882.
            if (ReplyCode == 200)
            {
                CT = FHTTPClient.getHeaderByName(FHTTPClient.getResponseHeaders(), "Content-Type");
                // Exact, case-insensitive match against two type names. A value carrying
                // parameters, such as a charset suffix, does not match and returns 79875.
                if (((system.fpc_unicodestr_compare_equal(SBStrUtils.<String>upperCase(CT), "APPLICATION/OCSP-REPLY") == 0)) || ((system.fpc_unicodestr_compare_equal(SBStrUtils.<String>upperCase(CT), "APPLICATION/OCSP-RESPONSE") == 0)))
                {
                    byte[][] replyHolder = new byte[1][];
                    replyHolder[0] = ServerReply.Reply;
                    // ServerReply.Reply is resized to the reply length before the empty check, so
                    // an empty body leaves it zero-length and returns 79875.
                    SBUtils.setLength(replyHolder, (int)(ReplyStream.getLength()));
                    ServerReply.Reply = replyHolder[0];
                    if ((ServerReply.Reply != null ? ServerReply.Reply.length : 0) == 0)
                    {
                        result = 79875;
                        return result;
                    }
                    ReplyStream.setPosition(0);
                    ReplyStream.read(ServerReply.Reply, 0, ServerReply.Reply != null ? ServerReply.Reply.length : 0);
                    ServerErrorParam = new TElOCSPServerErrorParam();
                    // processReply's code becomes the method's result, and the server status it
                    // reports is copied into ServerReply.Result.
                    result = super.processReply(ServerReply.Reply, ServerErrorParam);
                    ServerReply.Result = ServerErrorParam.Value;
                }
                else
                {
                    result = 79875;
                    return result;
                }
            }
            else
            {
                result = 79882;
                return result;
            }
        }
        finally
        {
            // Runs on every return, including the early error codes. It frees the reply stream and
            // detaches it from the client so the client keeps no reference to it.
            Object[] streamHolder = new Object[1];
            streamHolder[0] = ReplyStream;
            SBUtils.freeAndNil(streamHolder);
            ReplyStream = (TElMemoryStream) streamHolder[0];
            FHTTPClient.setOutputStream(null);
        }
        return result;
    }

    /**
     * Returns the supplied client, or null if none was set.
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
