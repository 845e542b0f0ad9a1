package ObnoRix.HTTPClient;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDataStream;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBObjectList;
import ObnoRix.HTTPCommon.TElCustomSAMLAdapter;
import ObnoRix.HTTPCommon.TElHTTPCompressedProcessor;
import ObnoRix.HTTPCommon.TElHTTPCustomRequestParams;
import ObnoRix.HTTPCommon.TElHTTPParams;
import ObnoRix.SSLClient.TElCustomSimpleSSLClient;
import org.freepascal.rtl.system;

public class TElHTTPSClient extends TElCustomSimpleSSLClient 
{
    protected TElHTTPRequestParams FRequestParameters;
    protected TElStringList FRequestHeaders;
    protected String FHTTPProxyHost;
    protected int FHTTPProxyPort;
    protected boolean FUseHTTPProxy;
    protected boolean FUseEncryption;
    protected TElCustomSAMLAdapter FSAMLAdapter;
    protected TElHTTPCompressedProcessor FRequCompressedProcessor;
    protected boolean FReadUsingEvent;
    protected boolean FChunkedReq;
    protected String FPrevHost;
    protected short FPrevPort;
    protected int FDigestStep;
    protected int FBasicStep;
    protected TElStringList FDoAuthor;
    protected TElStringList FPDoAuthor;
    protected boolean FMoreAuth;
    protected boolean FSkipData;
    protected String FTargetHost;
    protected int FTargetPort;
    protected String FURL;
    protected String FURLBase;
    protected String FURLBase2;
    protected TSBObjectList FDataStreams;
    protected int FRequestMethod;
    protected long FToUpload;
    protected String FCurUsername;
    protected String FCurPassword;
    protected boolean FUse100Continue;
    protected boolean FUsing100Continue;
    protected boolean FSSLEnabled;
    
    
    
    /**
     Parses the URL, prepares the request headers and upload streams
     and sets the connection target.
     @param(Method HTTP method to use.) 
     @param(URL URL to send the request to.) 
    */
    protected void initiateRequest(int Method, String URL) {
        String Protocol = "";
        String Host = "";
        String Path = "";
        String Anchor = "";
        String Params = "";
        byte[] Request;
        String DefaultProtocol = "";
        int Port = 0;
        TElMemoryStream HeaderStream = null;
        int i = 0;
        long Size = 0;
        boolean IsHTTPProto = false;
        boolean IsHTTPS = false;
        Port = 0;
        Protocol = "";
        FCurUsername = "";
        FCurPassword = "";
        Host = "";
        Path = "";
        Anchor = "";
        if (FSAMLAdapter != null)
            FSAMLAdapter.reset();
        if (!getSSLEnabled())
            DefaultProtocol = "http";
        else
            DefaultProtocol = "https";
        {
            String[] stemp0 = new String[1];
            stemp0[0] = Protocol;
            String[] stemp1 = new String[1];
            stemp1[0] = FCurUsername;
            String[] stemp2 = new String[1];
            stemp2[0] = FCurPassword;
            String[] stemp3 = new String[1];
            stemp3[0] = Host;
            short[] stemp4 = new short[1];
            stemp4[0] = (short) Port;
            String[] stemp5 = new String[1];
            stemp5[0] = Path;
            String[] stemp6 = new String[1];
            stemp6[0] = Anchor;
            String[] stemp7 = new String[1];
            stemp7[0] = Params;
            SBStrUtils.parseURL(URL, false, stemp0, stemp1, stemp2, stemp3, stemp4, stemp5, stemp6, stemp7, DefaultProtocol);
            Protocol = stemp0[0];
            FCurUsername = stemp1[0];
            FCurPassword = stemp2[0];
            Host = stemp3[0];
            // The parsed port is a signed short; the mask turns negative values back into
            // 0..65535, e.g. -1 becomes 65535.
            Port = stemp4[0] & 0xffff;
            Path = stemp5[0];
            Anchor = stemp6[0];
            Params = stemp7[0];
        }
        if (SBStrUtils.stringEquals(Protocol, "https", true) || SBStrUtils.stringEquals(Protocol, "wss", true))
            IsHTTPS = true;
        else
            IsHTTPS = false;
        if (SBStrUtils.stringEquals(Protocol, "http", true) || SBStrUtils.stringEquals(Protocol, "ws", true) || IsHTTPS)
            IsHTTPProto = true;
        else
            IsHTTPProto = false;
        // Schemes other than http, https, ws and wss are accepted only when an HTTP proxy is in
        // use.
        if (!IsHTTPProto && !getUseHTTPProxy())
            throw new EElHTTPSClientError(100355, "Unsupported protocol name (%s) specified in URL", Protocol);
        // Credentials in the URL take precedence; the request parameters fill in only empty
        // values.
        if (SBStrUtils.stringIsEmpty(FCurUsername)) {
            String __tmp__061 = ((TElHTTPCustomRequestParams) FRequestParameters).getUsername();
            FCurUsername = __tmp__061;
        }
        if (SBStrUtils.stringIsEmpty(FCurPassword)) {
            String __tmp__062 = ((TElHTTPCustomRequestParams) FRequestParameters).getPassword();
            FCurPassword = __tmp__062;
        }
        FUseEncryption = IsHTTPS;
        // HTTPS through a proxy always enables SSL; otherwise an explicit http-family scheme
        // decides, and an empty or other scheme keeps FSSLEnabled.
        if (!IsHTTPS || !getUseHTTPProxy()) {
            if (!IsHTTPProto)
                this.setEnabled(FSSLEnabled);
            else {
                if (!SBStrUtils.stringIsEmpty(Protocol))
                    this.setEnabled(FUseEncryption);
                else
                    this.setEnabled(FSSLEnabled);
            }
        }
        else
            this.setEnabled(FUseEncryption);
        // Only the http, ws, https, wss, empty and ftp schemes get a default port; any other
        // scheme keeps port 0.
        if (Port == 0) {
            if (!IsHTTPS) {
                if (IsHTTPProto || SBStrUtils.stringIsEmpty(Protocol))
                    Port = 80;
                else if (SBStrUtils.stringEquals(Protocol, "ftp", true))
                    Port = 21;
            }
            else
                Port = 443;
        }
        if (SBStrUtils.stringIsEmpty(Path))
            Path = "/";
        FTargetHost = Host;
        FTargetPort = Port;
        FURL = URL;
        // Port is still 0 only for an unrecognised scheme, so the base URL omits the port;
        // otherwise the port is always written, even when it is the default.
        if (Port == 0) {
            String[] stemp8 = new String[1];
            stemp8[0] = FURLBase;
            String[] stemp9 = new String[3];
            stemp9[0] = Protocol;
            stemp9[1] = "://";
            stemp9[2] = Host;
            system.fpc_unicodestr_concat_multi(stemp8, stemp9);
            FURLBase = stemp8[0];
        }
        else {
            String[] stemp10 = new String[1];
            stemp10[0] = FURLBase;
            String[] stemp11 = new String[5];
            stemp11[0] = Protocol;
            stemp11[1] = "://";
            stemp11[2] = Host;
            stemp11[3] = ":";
            stemp11[4] = SBStrUtils.intToStr(Port);
            system.fpc_unicodestr_concat_multi(stemp10, stemp11);
            FURLBase = stemp10[0];
        }
        if (system.fpc_unicodestr_compare_equal(Path, "/") != 0) {
            String[] stemp12 = new String[1];
            stemp12[0] = FURLBase2;
            system.fpc_unicodestr_concat(stemp12, FURLBase, initiateRequestGetDirStr(this, Path));
            FURLBase2 = stemp12[0];
        }
        else {
            String[] stemp13 = new String[1];
            stemp13[0] = FURLBase2;
            system.fpc_unicodestr_concat(stemp13, FURLBase, Path);
            FURLBase2 = stemp13[0];
        }
        {
            String[] stemp14 = new String[1];
            stemp14[0] = Path;
            // Params is appended only after FURLBase2 is built, so it never affects the directory
            // part.
            system.fpc_unicodestr_concat(stemp14, Path, Params);
            Path = stemp14[0];
        }
        setUpHeaders();
        FChunkedReq = false;
        if ((FRequestMethod == 0 || FRequestMethod == 2 || FRequestMethod == 7) && 
                (FDataStreams.getCount() > 0 || FReadUsingEvent)) {
            if (!FMoreAuth) {
                // Chunked encoding is needed when an event supplies data with Content-Length -1,
                // or when any data stream cannot report its size, since no length can be sent up
                // front.
                FChunkedReq = 
                        (FReadUsingEvent && 
                        ((TElHTTPParams) FRequestParameters).getContentLength() == 
                        -1) || initiateRequestGotUndefLengthDataStream(this);
                // With compression active the compressed size is unknown in advance, so the body
                // is always chunked and the coding is named in Transfer-Encoding.
                if (!getUseCompression() || !FRequCompressedProcessor.getDeflated() && !FRequCompressedProcessor.getGzipped()) {
                    if (!FChunkedReq) {
                        if (((TElHTTPParams) FRequestParameters).getContentLength() != 
                                -1) {
                            FToUpload = ((TElHTTPParams) FRequestParameters).getContentLength();
                            if (FReadUsingEvent)
                                setRequestHeader("Content-Length", SBStrUtils.intToStr(((TElHTTPParams) FRequestParameters).getContentLength()));
                        }
                        else {
                            FToUpload = 0;
                            // Sums each stream's bytes after its start offset, e.g. streams of 100
                            // bytes with start 10 and 50 bytes with start 0 give 90 + 50 = 140.
                            for (int stmp = FDataStreams.getCount() - 1; i <= stmp; i++) {
                                long start = ((TElDataStream) (FDataStreams.getItem(i))).getStart();
                                Size = SBStreams.streamSize(((TElDataStream) (FDataStreams.getItem(i))).getStream()) - start;
                                FToUpload += Size;
                            }
                            setRequestHeader("Content-Length", SBStrUtils.intToStr(FToUpload));
                        }
                    }
                    else {
                        // -1 means the upload size is unknown; the header length is then not added
                        // to it.
                        FToUpload = -1;
                        setRequestHeader("Transfer-Encoding", "chunked");
                    }
                }
                else {
                    FChunkedReq = true;
                    FToUpload = -1;
                    if (!FRequCompressedProcessor.getDeflated())
                        setRequestHeader("Transfer-Encoding", "chunked,gzip");
                    else
                        setRequestHeader("Transfer-Encoding", "chunked,deflate");
                }
                // Set only on the first pass; authentication retries skip the Expect header.
                if (FUse100Continue) {
                    setRequestHeader("Expect", "100-continue");
                    FUsing100Continue = true;
                }
            }
            else {
                // While a further authentication round is pending, no body is sent, so
                // Content-Length is forced to 0.
                FToUpload = 0;
                setRequestHeader("Content-Length", SBStrUtils.intToStr(FToUpload));
            }
        }
        // Plain HTTP through a proxy connects to the proxy and sends the full URL as the request
        // target; encrypted or tunnelled requests keep the target host.
        if (FUseHTTPProxy && !FUseEncryption && !getUseWebTunneling()) {
            Host = FHTTPProxyHost;
            Port = FHTTPProxyPort & 0xffff;
            Path = URL;
        }
        composeRequest(Method, Path);
        doPreparedHeaders(FRequestHeaders);
        {
        	String[] stemp15 = new String[1];
        	stemp15[0] = "";
        	// The appended CRLF adds the empty line that ends the HTTP header block.
        	system.fpc_unicodestr_concat(stemp15, getRequestHeaders().getText(), "\r\n");
        	Request = SBUtils.bytesOfString(stemp15[0]);
        }
        FRequestMethod = Method;
        HeaderStream = new TElMemoryStream();
        HeaderStream.write(Request, 0, (Request != null) ? Request.length : 0);
        HeaderStream.setPosition(0);
        // Inserted at index 0 so the header block is written before any body stream.
        FDataStreams.insert(0, new TElDataStream((TElStream) HeaderStream, true));
        // For a known length the total covers headers plus body, e.g. a 200-byte header and
        // 140-byte body give 340.
        if (!FChunkedReq)
            FToUpload += HeaderStream.getLength();
        // An open connection is reused only when the host (case-insensitive) and port both match
        // the previous target; otherwise it is closed first.
        if (this.getActive() && 
                (system.fpc_unicodestr_compare_equal(SBStrUtils.upperCase(FPrevHost), SBStrUtils.upperCase(FTargetHost)) != 0 || (FPrevPort & 0xffff) != FTargetPort)) {
            this.close(false);
            FPrevHost = "";
            FPrevPort = 0;
        }
        this.setAddress(Host);
        this.setPort(Port);
        Protocol = "";
        Host = "";
        Path = "";
        Anchor = "";
        Params = "";
        {
            // The request bytes are released once copied into HeaderStream.
            byte[][] stemp16 = new byte[1][];
            stemp16[0] = Request;
            SBUtils.releaseArray(stemp16);
            Request = stemp16[0];
        }
    }
    
    
    /**
     Returns the part of Path up to and including its last '/', or an empty string.
    */
    public static final String initiateRequestGetDirStr(TElHTTPSClient owner, String Path) {
        String result = "";
        int li = 0;
        // Positions are 1-based and li < 1 means no '/' was found, e.g. "/a/b.html" gives li = 3
        // and the result "/a/".
        li = SBStrUtils.sbRightPos("/", Path);
        if (li < 1)
            result = "";
        else
            result = 
                    SBStrUtils.stringSubstring(Path, 1, li);
        return result;
    }
    
    
    /**
     Returns true if any of the data streams reports an undefined (negative) size.
    */
    public static final boolean initiateRequestGotUndefLengthDataStream(TElHTTPSClient owner) {
        boolean result = false;
        int K = 0;
        result = false;
        for (int stmp = owner.FDataStreams.getCount() - 1, i = 0; i <= stmp; i++)
        {
            K = i;
            try 
            {
                // A negative size marks a stream whose length cannot be known; the first one found
                // ends the search.
                if (((TElDataStream) (owner.FDataStreams.getItem(K))).getStream().getSize() < 0) {
                    result = true;
                    return result;
                }
            }
            catch(Exception __e) 
            {
                // An exception the default handler does not claim is treated as an undefined
                // length; otherwise it is rethrown.
                if (!SBUtils.defaultExceptionHandler(__e)) {
                    result = true;
                    return result;
                } 
                else
                    throw __e; 
            }
        }
        return result;
    }
    
    
    /**
     Returns true if any header line starts with HeaderStr (case-insensitive).
    */
    protected final boolean isHeaderByValue(TElStringList Headers, String HeaderStr) {
        String s1 = "";
        String s2 = "";
        boolean result = false;
        int i = 0;
        result = false;
        s1 = SBStrUtils.stringToUpper(HeaderStr);
        for (int stmp = Headers.getCount() - 1; i <= stmp; i++)
        {
            String line = Headers.getString(i);
            int lineLen = (line == null) ? 0 : line.length();
            int s1Len = (s1 == null) ? 0 : s1.length();
            // Lines shorter than HeaderStr are skipped; matching is by prefix, so "Content" also
            // matches "Content-Length: 5".
            if (s1Len <= lineLen) {
                s2 = SBStrUtils.stringToUpper(SBStrUtils.stringSubstring(Headers.getString(i), 1, s1Len));
                if (system.fpc_unicodestr_compare_equal(s1, s2) != 0)
                    result = false;
                else
                    result = true;
                if (result)
                    break;
            }
        }
        s1 = "";
        s2 = "";
        return result;
    }
    
    
    /**
     * Clears both authentication step counters, the pending flags and the queued authorization and
     * proxy-authorization lines.
     */
    protected final void resetAuth() {
        FDigestStep = 0;
        FBasicStep = 0;
        FMoreAuth = false;
        FSkipData = false;
        getAuthorizationRequest().clear();
        getProxyAuthRequest().clear();
    }
    
    
    protected TElStringList getAuthorizationRequest() {
        TElStringList result = null;
        result = FDoAuthor;
        return result;
    }
    
    
    protected TElStringList getProxyAuthRequest() {
        TElStringList result = null;
        result = FPDoAuthor;
        return result;
    }
    
    
    
}
