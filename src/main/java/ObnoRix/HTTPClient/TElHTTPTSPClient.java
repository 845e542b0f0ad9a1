/*
 * Obtains a time-stamp over HTTP(S). timestamp builds a request from the hashed data, POSTs it to
 * the configured URL through an HTTPS client supplied by the caller, checks the status code and
 * Content-Type, and passes the body to the inherited reply processing and requirement matching.
 * setHTTPClient and setURL must be called before timestamp, otherwise it fails with an error code.
 * HTTP status failures go both to the OnHTTPError handler and to the inherited TSP error
 * notification.
 */
package ObnoRix.HTTPClient;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomTSPClient;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElTSPReply;
import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElHTTPTSPClient extends TElCustomTSPClient
{
    /**
     * The handler is copied in and out by its accessors rather than shared with the caller.
     */
    protected TSBHTTPTSPErrorEvent FOnHTTPError = new TSBHTTPTSPErrorEvent();
    protected String FURL;
    protected TElHTTPSClient FHTTPClient;

    /**
     * Fires only when a handler method is assigned. Otherwise an HTTP failure surfaces only
     * through doTSPError and the returned code.
     */
    protected final void doHTTPError(int ResponseCode)
    {
        if (FOnHTTPError.method.code != null)
            FOnHTTPError.invoke(this, ResponseCode);
    }

    public final void setHTTPClient(TElHTTPSClient Value)
    {
        if (FHTTPClient != Value)
            FHTTPClient = Value;
    }

    public TElHTTPTSPClient() 
    {
        super();
        FURL = "";
    }

    @Override
    public void Destroy()
    {
        FURL = "";
        // Only drops the reference. The client is not freed here, so it stays with whoever
        // supplied it.
        FHTTPClient = null;
        super.Destroy();
    }

    public int timestamp(byte[] HashedData, TElTSPReply Reply) 
    {
        byte[] Request;
        String contentType;
        int Result;
        TElMemoryStream ms;
        int idx;
        int respCode;
        
        Request = new byte[0];
        contentType = "";
        Result = 0;
        ms = null;
        idx = 0;
        respCode = 0;

        // Reply starts from preset failure values with an emptied ReplyCMS. Every early error path
        // therefore returns these values rather than leftovers from an earlier call.
        Reply.ServerResult = 2;
        Reply.FailureInfo = 25;
        {
            byte[][] replyCMSRef = new byte[][] { Reply.ReplyCMS };
            SBUtils.setLength(replyCMSRef, 0);
            Reply.ReplyCMS = replyCMSRef[0];
        }

        Result = 0;

        // If URL (or HTTPClient) or HashAlgorithm is not set, the same error code is returned immediately.
        String url = getURL();
        // A null or empty URL and a missing client are checked together and give the same code.
        if ((url == null) || (url.length() == 0) || (FHTTPClient == null))
        {
            Result = 83971;
            doTSPError(Result);
        }
        else
        if (FHashAlgorithm == 0)
        {
            // A zero hash algorithm yields the same code as a missing URL or client.
            Result = 83971;
            doTSPError(Result);
        }
        else
        {
            {
                byte[][] requestRef = new byte[][] { Request };
                // Request is filled through a one-element array, the out-parameter pattern used
                // throughout this method.
                createRequest(HashedData, requestRef);
                Request = requestRef[0];
            }
            ms = new TElMemoryStream();
            try 
            {
                // The content type and output stream are set on the supplied client for this call
                // only. The finally block resets the stream so the client holds no reference to
                // the freed buffer.
                FHTTPClient.getRequestParameters().setContentType("application/timestamp-query");
                FHTTPClient.setOutputStream(ms);                
                // Any status other than exactly 200, including other 2xx codes, is treated as a
                // failure.
                respCode = FHTTPClient.post(FURL, Request);
                if (respCode != 200)
                {
                    // Notifies the caller that an HTTP error has occured.
                    doHTTPError(respCode);
                    // Assigns the connection failure error code to the result
                    Result = 83970;
                    // Notifies the caller that an error has occured.
                    doTSPError(Result);
                }
                else
                {
                    // Tries to match the value of the Content-Type HTTP header to one of the accepted reply types. If no match is found, an error code is assigned to the result
                    contentType = FHTTPClient.getHeaderByName(FHTTPClient.getResponseHeaders(), "Content-Type");
                    // When a semicolon is found, only the text before it is kept, so parameters
                    // such as a charset do not affect the comparison.
                    idx = SBStrUtils.stringIndexOf(contentType, ';');
                    if (idx >= 1)
                        contentType = SBStrUtils.stringSubstring(contentType, 1, idx - 1);
                    // Both sides are compared in upper case, so letter case is ignored. Any of the
                    // six listed media types is accepted, including the query type itself.
                    if (!((system.fpc_unicodestr_compare_equal(SBStrUtils.upperCase(contentType), "APPLICATION/TIMESTAMP-REPLY") == 0) || (system.fpc_unicodestr_compare_equal(SBStrUtils.upperCase(contentType), "APPLICATION/TIMESTAMP-RESPONSE") == 0) || (system.fpc_unicodestr_compare_equal(SBStrUtils.upperCase(contentType), "APPLICATION/TIMESTAMP-QUERY") == 0) || (system.fpc_unicodestr_compare_equal(SBStrUtils.upperCase(contentType), "APPLICATION/OCTET-STREAM") == 0) || (system.fpc_unicodestr_compare_equal(SBStrUtils.upperCase(contentType), "BINARY/OCTET-STREAM") == 0) || (system.fpc_unicodestr_compare_equal(SBStrUtils.upperCase(contentType), "APPLICATION/TIMESTAMP-RESULT") == 0)))
                    {
                        Result = 83973;
                        // Notifies the caller that an error has occured.
                        doTSPError(Result);
                    }
                    else
                    {
                        {
                            byte[][] requestRef = new byte[][] { Request };
                            // Request is reused as the buffer for the response body, resized to
                            // the stream length. An empty body yields the same code as an
                            // unaccepted Content-Type.
                            SBUtils.setLength(requestRef, (int)(ms.getLength()));
                            Request = requestRef[0];
                        }
                        if ((Request != null ? Request.length : 0) == 0)
                        {
                            Result = 83973;
                            // Notifies the caller that an error has occured.
                            doTSPError(Result);
                        }
                        else
                        {
                            // Rewinds before reading so the copy starts at the first byte,
                            // whatever position writing left.
                            ms.setPosition(0L);
                            ms.read(Request, 0, Request != null ? Request.length : 0);
                            {
                                int[] serverResultRef = new int[1];
                                int[] failureInfoRef = new int[1];
                                byte[][] replyCMSRef = new byte[1][];
                                // The outputs of processReply replace the preset ServerResult,
                                // FailureInfo and ReplyCMS even when it returns an error.
                                Result = processReply(Request, serverResultRef, failureInfoRef, replyCMSRef);
                                Reply.ServerResult = serverResultRef[0];
                                Reply.FailureInfo = failureInfoRef[0];
                                Reply.ReplyCMS = replyCMSRef[0];
                            }
                            if (Result == 0)
                            {
                                // Matching against the original hashed data runs only when the
                                // reply processed without error and ServerResult is 0 or 1. Any
                                // other server result returns code 0 without matching.
                                if ((Reply.ServerResult == 0) || (Reply.ServerResult == 1))
                                    Result = matchTSPRequirements(HashedData);
                            }
                            // One notification covers both processing and matching failures.
                            if (Result != 0)
                                doTSPError(Result);
                        }
                    }
                }
            }
            finally
            {
                // Runs on every path once the stream exists, including an exception from post. It
                // frees the stream, detaches it from the client and releases the request/response
                // buffer.
                Object[] msRef = new Object[1];
                msRef[0] = ms;
                SBUtils.freeAndNil(msRef);
                ms = (TElMemoryStream)msRef[0];
                FHTTPClient.setOutputStream(null);
                byte[][] requestRef = new byte[][] { Request };
                SBUtils.releaseArray(requestRef);
                Request = requestRef[0];
                contentType = "";
            }
        }
        return Result;
    }

    public TElHTTPSClient getHTTPClient()
    {
        TElHTTPSClient result = null;
        result = FHTTPClient;
        return result;
    }

    public String getURL()
    {
        String result = "";
        result = FURL;
        return result;
    }

    public void setURL(String value)
    {
        FURL = value;
    }

    public TSBHTTPTSPErrorEvent getOnHTTPError()
    {
        // Hands back a copy, so changing the result does not alter the stored handler.
        TSBHTTPTSPErrorEvent result = new TSBHTTPTSPErrorEvent();
        FOnHTTPError.fpcDeepCopy(result);
        return result;
    }

    public void setOnHTTPError(TSBHTTPTSPErrorEvent value)
    {
        // A null value raises NullPointerException.
        value.fpcDeepCopy(FOnHTTPError);
    }

    /**
     * Unlike the no-argument constructor, this one leaves FURL at null until setURL is called.
     * timestamp's null check then reports it as a missing URL.
     */
    public TElHTTPTSPClient(TSBBaseObject Owner) {
        super(Owner);
    }
    
    /**
     * The Class argument is ignored, and a plain TElHTTPTSPClient is created every time.
     */
    public static TElHTTPTSPClient create__fpcvirtualclassmethod__(Class<? extends TElHTTPTSPClient> c) {
        TElHTTPTSPClient result = null;
        result = new TElHTTPTSPClient();
        return result;
    }
    
    private static final class ClassMethodProcVar extends FpcBaseProcVarType {
        public ClassMethodProcVar()
        {

        }
        public ClassMethodProcVar(Object inst, String methodName, java.lang.Class[] argTypes)
        {
            super(inst, methodName, argTypes);
        }
        public ClassMethodProcVar(TMethod meth)
        {
            super(meth);
        }

        /**
         * Calls the bound method with an empty argument array and casts its result.
         */
        public final TElHTTPTSPClient invoke() {
            TElHTTPTSPClient result = null;
            Object[] args = new Object[0];
            result = (TElHTTPTSPClient)invokeObjectFunc(args);
            return result;
        }
        
        
    }
    
    /**
     * Binds create__fpcvirtualclassmethod__ by name on c through a procedure variable and invokes
     * it, instead of calling the static method directly.
     */
    public static TElHTTPTSPClient create(Class<? extends TElHTTPTSPClient> c) {
        ClassMethodProcVar pv = new ClassMethodProcVar();
        TElHTTPTSPClient result = null;
        (new ClassMethodProcVar(c, "create__fpcvirtualclassmethod__", new Class[] {Class.class})).fpcDeepCopy(pv);
        result = pv.invoke();
        return result;
    }
    
    static {
        fpc_init_typed_consts_helper();
    }
    
    public static void fpc_init_typed_consts_helper() {
        
    }
}
