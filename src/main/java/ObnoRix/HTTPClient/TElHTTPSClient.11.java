package ObnoRix.HTTPClient;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDataStream;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBHTTPVersion;
import ObnoRix.Base.TSBObjectList;
import ObnoRix.HTTPCommon.EElHTTPSError;
import ObnoRix.HTTPCommon.TElHTTPMultipartList;
import ObnoRix.HTTPCommon.TElHTTPMultipartPart;
import ObnoRix.HTTPCommon.TElHTTPUtils;
import ObnoRix.HTTPCommon.TSBHTTPMultipartMode;
import ObnoRix.SSLClient.TElCustomSimpleSSLClient;

import java.util.Date;

/**
 * Implements HTTP/HTTPS client.
 * 
 * Use this component to communicate with a regular or secure HTTP server.
 */
public class TElHTTPSClient extends TElCustomSimpleSSLClient {

    /**
     * State of a {@code postMultipart} call shared with {@code formatPartHeaders}.
     */
    public static final class PostMultipartContext {
        /**
         * formatPartHeaders calls this client's encodeFieldValue and setHeaderByName, so it must
         * not be null.
         */
        public TElHTTPSClient owner;
        public TSBHTTPMultipartMode MultipartMode;
        public String Charset;
    }

    protected TSBHTTPVersion FVersion;
    protected TElHTTPRequestParams FRequestParameters;
    protected TElStringList FRequestHeaders;
    protected TElStringList FResponseHeaders;
    protected TElStringList FRequestCookies;
    protected TElStringList FResponseCookies;
    protected int FServerStatusCode;
    protected String FServerReasonPhrase;
    protected long FContentLength;
    protected Date FDate;
    protected boolean FReadUsingEvent;
    protected TSBObjectList FDataStreams;
    protected TElStream FOutputStream;
    protected boolean FDoReconnect;
    protected boolean FSSLEnabled;
    protected int FRequestCompressionLevel;
    protected boolean FRequestCompressionGZip;
    protected TSBHTTPKeepAlivePolicy FKeepAlivePolicy;
    protected int FMaxRedirections;
    protected boolean FSuppressRedirectionContent;

    /**
     * Initiates POST request with MIME multipart contents.
     * 
     * @param URL 
     * Complete address of the page being accessed.
     * @param MultipartMode 
     * The desired mode of multipart message (related or form-data).
     * @param RelatedStart 
     * For multipart/related messages, this parameter holds the value of [start] string.
     * @param RelatedStartInfo 
     * For multipart/related messages, this parameter holds the value of [start-info] string.
     * @param RelatedType 
     * For multipart/related messages, this parameter holds the value of [type] string.
     * @param PartsList 
     * This parameter contains the list of MIME message parts, that are being uploaded to the server.
     * @param Charset 
     * The charset used to encode field names and file names of the parts.
     * 
     * @return The result of the request.
     */
    public final int postMultipart(String URL, TSBHTTPMultipartMode MultipartMode, String RelatedStart, String RelatedStartInfo, String RelatedType, TElHTTPMultipartList PartsList, String Charset) {
        int result = 0;
        String Boundary;
        String S;
        byte[] Buf;
        int I = 0;
        TElHTTPMultipartPart Part;
        PostMultipartContext ctx = new PostMultipartContext();
        ctx.MultipartMode = MultipartMode;
        ctx.Charset = Charset;
        ctx.owner = this;
        Boundary = "";
        S = "";
        Part = null;
        Buf = new byte[0];
        // The streams from the previous request are discarded before PartsList is checked, so they
        // are gone even when the call throws.
        FDataStreams.clear();
        // This is the same -1 that put(URL) forwards when no length is given. Every overload that
        // queues body streams sets it.
        FRequestParameters.setContentLength(-1);
        if ((PartsList == null) || (PartsList.getCount() == 0)) {
            throw new EElHTTPSError("Invalid PartsList parameter");
        }
        Boundary = "-----------------------------114781935816962";
        // Ordinal 1 builds multipart/related with start always present. start-info and type are
        // added only when they are non-empty.
        if (ctx.MultipartMode.fpcOrdinal() == 1) {
            // multipart/related
            S = "multipart/related; boundary=" + SBStrUtils.stringSubstring(Boundary, 3, ((Boundary == null) ? (0) : (Boundary.length())) - 2) + "; start=\"" + ((RelatedStart == null) ? "" : RelatedStart) + "\"";
            if (((RelatedStartInfo == null) ? (0) : (RelatedStartInfo.length())) > 0) {
                S = S + "; start-info=\"" + RelatedStartInfo + "\"";
            }
            if (((RelatedType == null) ? (0) : (RelatedType.length())) > 0) {
                S = S + "; type=\"" + RelatedType + "\"";
            }
            FRequestParameters.setContentType(S);
        } else if (ctx.MultipartMode.fpcOrdinal() == 0) {
            // multipart/form-data
            FRequestParameters.setContentType("multipart/form-data; boundary=" + SBStrUtils.stringSubstring(Boundary, 3, ((Boundary == null) ? (0) : (Boundary.length())) - 2));
        }
        // Two parts give: Boundary CRLF headers1 CRLF value1, CRLF Boundary CRLF headers2 CRLF
        // value2, then CRLF Boundary-- CRLF. Each CRLF before a delimiter belongs to that
        // delimiter, so the first part gets none and the closing line supplies the last one.
        for (I = 0; I <= PartsList.getCount() - 1; I++) {
            Part = PartsList.getPart(I);
            S = Boundary + "\r\n" + formatPartHeaders(ctx, Part) + "\r\n";
            if (I > 0) S = "\r\n" + S;
            // A part without a stream sends its FieldValue as text in the same buffer as its
            // headers. A stream part gets its header buffer queued first, then the stream, which
            // is closed according to the part's CloseStream flag.
            if (Part.getStream() == null) {
                S = S + ((Part.getFieldValue() == null) ? "" : Part.getFieldValue());
                Buf = SBUtils.bytesOfString(S);
                FDataStreams.add(new TElDataStream(Buf));
            } else {
                Buf = SBUtils.bytesOfString(S);
                FDataStreams.add(new TElDataStream(Buf));
                FDataStreams.add(new TElDataStream(Part.getStream(), Part.getCloseStream()));
            }
        }
        // This is the closing delimiter, Boundary plus "--". Its leading CRLF ends the content of
        // the last part, whether that was field text or a stream.
        S = "\r\n" + Boundary + "--" + "\r\n";
        Buf = SBUtils.bytesOfString(S);
        FDataStreams.add(new TElDataStream(Buf));
        // The reference arrays let the release helpers replace the local buffer and strings. The
        // streams were queued before this point.
        byte[][] BufRef = new byte[][] { Buf };
        SBUtils.releaseArray(BufRef);
        Buf = BufRef[0];
        String[] StrRef = new String[] { Boundary };
        SBUtils.releaseString(StrRef);
        Boundary = StrRef[0];
        StrRef[0] = S;
        SBUtils.releaseString(StrRef);
        S = StrRef[0];
        // 2: POST
        result = performRequest(2, URL);
        return result;
    }

    /**
     * This method is static and works through context.owner, so the caller must set owner,
     * MultipartMode and Charset first, as postMultipart does.
     */
    public static final String formatPartHeaders(PostMultipartContext context, TElHTTPMultipartPart Part) {
        String result = "";
        String S = "";
        TElStringList PartRequestHeaders = null;
        PartRequestHeaders = new TElStringList();
        try {
            // A Content-Disposition is generated only for form-data parts that have none of their
            // own. A part's own value is set further down instead. In related mode, a part without
            // one gets no Content-Disposition at all.
            if (((Part.getContentDisposition() == null) ? (0) : (Part.getContentDisposition().length())) == 0) {
                if (context.MultipartMode.fpcOrdinal() == 0) {
                    // The name is always written, even when the field name is empty. The field
                    // name and the file name are both encoded with the context charset.
                    S = "form-data; name=\"" + (context.owner.encodeFieldValue(Part.getFieldName(), context.Charset)) + "\"";
                    if (((Part.getFilename() == null) ? (0) : (Part.getFilename().length())) > 0) {
                        S = S + "; filename=\"" + context.owner.encodeFieldValue(Part.getFilename(), context.Charset) + "\"";
                    }
                    context.owner.setHeaderByName(PartRequestHeaders, "Content-Disposition", S);
                    String[] StrRef = new String[] { S };
                    SBUtils.releaseString(StrRef);
                    S = StrRef[0];
                }
            }
            if (((Part.getContentType() == null) ? (0) : (Part.getContentType().length())) > 0) {
                context.owner.setHeaderByName(PartRequestHeaders, "Content-Type", Part.getContentType());
            }

            if (((Part.getContentID() == null) ? (0) : (Part.getContentID().length())) > 0) {
                context.owner.setHeaderByName(PartRequestHeaders, "Content-ID", Part.getContentID());
            }

            if (((Part.getContentTransferEncoding() == null) ? (0) : (Part.getContentTransferEncoding().length())) > 0) {
                //NOTE: WARNING: the encoding of the data should be done elsewhere, not here.
                context.owner.setHeaderByName(PartRequestHeaders, "Content-Transfer-Encoding", Part.getContentTransferEncoding());
            }

            if (((Part.getContentDescription() == null) ? (0) : (Part.getContentDescription().length())) > 0) {
                context.owner.setHeaderByName(PartRequestHeaders, "Content-Description", Part.getContentDescription());
            }

            if (((Part.getContentDisposition() == null) ? (0) : (Part.getContentDisposition().length())) > 0) {
                context.owner.setHeaderByName(PartRequestHeaders, "Content-Disposition", Part.getContentDisposition());
            }
            // Custom headers are merged after all the standard headers have been set.
            if (Part.getCustomHeaders().getCount() > 0) {
                TElHTTPUtils.mergeHeaders(Part.getCustomHeaders(), PartRequestHeaders);
            }
            // The text is taken before the finally block frees the list. The list is freed even
            // when encoding or merging throws.
            result = PartRequestHeaders.getText();
        } finally {
            {
                Object[] __temp = new Object[] { PartRequestHeaders };
                SBUtils.freeAndNil(__temp);
                PartRequestHeaders = (TElStringList) __temp[0];
            }
        }
        return result;
    }

    /**
     * Initiates PUT request without preparing the contents of a request.
     * 
     * The request data is read using an event.
     * 
     * @param URL Complete address of the page being accessed.
     * 
     * @return The result of the request.
     */
    public final int put(String URL) {
        int result = 0;
        result = put(URL, -1);
        return result;
    }

    /**
     * Initiates PUT request with the given content length.
     * 
     * The request data is read using an event.
     * 
     * @param URL Complete address of the page being accessed.
     * @param ContentLength The amount of data that is going to be uploaded to the server.
     * 
     * @return The result of the request.
     */
    public final int put(String URL, long ContentLength) {
        int result = 0;
        // The body is read through the event here, not from FDataStreams, which is emptied.
        // ContentLength is passed on unchanged, and -1 comes from put(URL).
        FReadUsingEvent = true;
        FDataStreams.clear();
        FRequestParameters.setContentLength(ContentLength);
        // 7: PUT
        result = performRequest(7, URL);
        return result;
    }

    /**
     * Initiates PUT request and uploads text data, encoded as UTF-8, to the server. 
     * 
     * @param URL Complete address of the page being accessed.
     * @param Content Contents of the page being uploaded.
     * 
     * @return The result of the request.
     */
    public final int put(String URL, String Content) {
        int result = 0;
        TElMemoryStream S = null;
        byte[] Tmp;
        S = new TElMemoryStream();
        Tmp = new byte[0];
        // The text is sent as UTF-8. A null result from the conversion gives a count of zero.
        Tmp = SBStrUtils.strToUTF8(Content);
        S.write(Tmp, 0, (Tmp == null) ? (0) : (Tmp.length));
        byte[][] TmpRef = new byte[][] { Tmp };
        SBUtils.releaseArray(TmpRef);
        Tmp = TmpRef[0];
        // The stream is rewound after writing so the upload starts from its first byte. The memory
        // stream is handed over with ownership (true).
        S.setPosition(0);
        FDataStreams.clear();
        FRequestParameters.setContentLength(-1);
        FDataStreams.add(new TElDataStream(S, true));
        result = performRequest(7, URL);
        return result;
    }

    /**
     * Initiates PUT request and uploads binary data to the server. This version of PUT method
     * takes the entire buffer and uploads it to the remote server.
     * 
     * @param URL Complete address of the page being accessed.
     * @param Content Contents of the page being uploaded.
     * 
     * @return The result of the request.
     */
    public final int put(String URL, byte[] Content) {
        int result = 0;
        TElMemoryStream S = null;
        S = new TElMemoryStream();
        // A null Content gives a count of zero.
        S.write(Content, 0, (Content == null) ? (0) : (Content.length));
        S.setPosition(0);
        FDataStreams.clear();
        FRequestParameters.setContentLength(-1);
        FDataStreams.add(new TElDataStream(S, true));
        result = performRequest(7, URL);
        return result;
    }

    /**
     * Initiates PUT request and uploads binary data to the server. This version of PUT method
     * takes a specific region from the buffer and uses it as request data.
     * 
     * @param URL Complete address of the page being accessed.
     * @param Content Contents of the page being uploaded.
     * @param StartIndex Index of the buffer's element from which the contents 
     * will be uploaded to the server. Computed from zero.
     * @param Count Number of bytes to be uploaded to the server from the buffer, starting with
     * position denoted by {@code StartIndex} parameter.
     * 
     * @return The result of the request.
     */
    public final int put(String URL, byte[] Content, int StartIndex, int Count) {
        int result = 0;
        TElMemoryStream S = null;
        S = new TElMemoryStream();
        // StartIndex and Count go straight to write, so the range must lie within Content.
        S.write(Content, StartIndex, Count);
        S.setPosition(0);
        FDataStreams.clear();
        FRequestParameters.setContentLength(-1);
        FDataStreams.add(new TElDataStream(S, true));
        result = performRequest(7, URL);
        return result;
    }

    /**
     * Initiates PUT request and uploads binary data to the server. This version of PUT
     * method uses a specific data stream as a source of data.
     * 
     * @param URL Complete address of the page being accessed.
     * @param Content Contents of the page being uploaded.
     * @param CloseStream Use this parameter to define whether the library must automatically free 
     * the specified stream when the request is complete.
     * 
     * @return The result of the request.
     */
    public final int put(String URL, TElStream Content, boolean CloseStream) {
        int result = 0;
        FRequestParameters.setContentLength(-1);
        FDataStreams.clear();
        // Ownership of Content follows CloseStream. With false, the caller keeps the stream and
        // must close it.
        FDataStreams.add(new TElDataStream(Content, CloseStream));
        result = performRequest(7, URL);
        return result;
    }

    /**
     * Cancels the current request and closes the connection.
     */
    public final void cancelRequest() {
        // Streams still queued are moved out before the receive state is freed and the connection
        // is closed. The reconnect flag is cleared last.
        moveStreamsToSent(true, true);
        freeAfterReceiving();
        close(false);
        FDoReconnect = false;
    }

    /**
     * Returns the value of a header by its name.
     * 
     * @param Headers Specifies the list of headers to search the parameter at.
     * @param Header Specifies the name of the header whose value needs to be returned.
     * 
     * @return The value of the header.
     */
    public final String getHeaderByName(TElStringList Headers, String Header) {
        String result = "";
        result = TElHTTPUtils.getHeaderByName(Headers, Header);
        return result;
    }

    /**
     * Returns the list of values for named headers.
     * 
     * @param Headers Specifies the list of headers to search the parameter at.
     * @param Header Specifies the name of the header whose value needs to be returned.
     * @param Res Contains a list of values for the specified header name.
     */
    public final void getHeadersByName(TElStringList Headers, String Header, TElStringList Res) {
        TElHTTPUtils.getHeadersByName(TElHTTPUtils.class, Headers, Header, Res);
    }

    /**
     * Assigns the value for a particular HTTP request header.
     * 
     * Example:
     * 
     * <pre class="auto-links:true decorate:true">
     * // assigning the value for the "Cookie" header
     * Header.setRequestHeader("Cookie", "USER_ID=101");
     * </pre>
     * 
     * @param Header Specifies the name of the header whose value needs to be set.
     * @param Value Specifies the value that must be set for the header.
     * @see ObnoRix.HTTPClient.TElHTTPSClient#setHeaderByName
     * setHeaderByName
     */
    public final void setRequestHeader(String Header, String Value) {
        // Writes into the list returned by getRequestHeaders.
        setHeaderByName(FRequestHeaders, Header, Value);
    }

    /**
     * Assigns the value for particular header.
     * 
     * Example:
     * 
     * <pre class="auto-links:true decorate:true">
     * // assigning the value for the "Cookie" header
     * Headers.setHeaderByName(Instance.getResponseHeaders(), "Cookie", "USER_ID=101");
     * </pre>
     * 
     * @param Headers Specifies the list of headers to search the parameter at.
     * @param Header Specifies the name of the header whose value needs to be set.
     * @param Value Specifies the value that must be set for the header.
     * @see ObnoRix.HTTPClient.TElHTTPSClient#setRequestHeader
     * setRequestHeader
     */
    public final void setHeaderByName(TElStringList Headers, String Header, String Value) {
        TElHTTPUtils.setHeaderByName(Headers, Header, Value);
    }

    /**
     * Clears the request headers and cookies.
     */
    public final void clearRequest() {
        // Only headers and cookies are cleared. Request parameters and queued data streams are
        // left as they are.
        FRequestHeaders.clear();
        FRequestCookies.clear();
    }

    /**
     * Clears the response headers and cookies.
     */
    public final void clearResponse() {
        FResponseHeaders.clear();
        FResponseCookies.clear();
    }

    /**
     * Returns the list of request headers for this instance.
     */
    public TElStringList getRequestHeaders() {
        TElStringList result = null;
        // This returns the list held by the client itself, so changes made by the caller go into
        // this client's request headers. The other list getters below behave the same way.
        result = FRequestHeaders;
        return result;
    }

    /**
     * Returns the list of response headers for this instance.
     */
    public TElStringList getResponseHeaders() {
        TElStringList result = null;
        result = FResponseHeaders;
        return result;
    }

    /**
     * Returns the list of request cookies for this instance.
     */
    public TElStringList getRequestCookies() {
        TElStringList result = null;
        result = FRequestCookies;
        return result;
    }

    /**
     * Returns the list of response cookies for this instance.
     */
    public TElStringList getResponseCookies() {
        TElStringList result = null;
        result = FResponseCookies;
        return result;
    }

    /**
     * Retrieves the status code returned by the server.
     */
    public int getServerStatusCode() {
        int result = 0;
        result = FServerStatusCode;
        return result;
    }

    /**
     * Retrieves the reason phrase returned by the server.
     */
    public String getServerReasonPhrase() {
        String result = "";
        result = FServerReasonPhrase;
        return result;
    }

    /**
     * Retrieves the content length of the response.
     */
    public long getContentLength() {
        long result = 0;
        result = FContentLength;
        return result;
    }

    /**
     * Retrieves the date of the response.
     */
    public Date getDate() {
        Date result = null;
        result = FDate;
        return result;
    }

    /**
     * Returns the output stream.
     */
    public TElStream getOutputStream() {
        TElStream result = null;
        result = FOutputStream;
        return result;
    }

    /**
     * Whether SSL or TLS encryption is enabled for the connection.
     * 
     */
    public boolean getSSLEnabled() {
        boolean result = false;
        result = FSSLEnabled;
        return result;
    }

    public void setSSLEnabled(boolean __fpc_newval__) {
        FSSLEnabled = __fpc_newval__;
    }

    /**
     * Returns the request parameters of this component.
     * 
     * See the {@link ObnoRix.HTTPClient.TElHTTPRequestParams TElHTTPRequestParams} topic.
     * 
     */
    public TElHTTPRequestParams getRequestParameters() {
        TElHTTPRequestParams result = null;
        result = FRequestParameters;
        return result;
    }

    /**
     * This property holds the compression level of data in the client's request.
     *   
     * @see ObnoRix.HTTPClient.TElHTTPSClient#getRequestCompressionGZip
     * getRequestCompressionGZip
     */
    public int getRequestCompressionLevel() {
        int result = 0;
        result = FRequestCompressionLevel;
        return result;
    }

    public void setRequestCompressionLevel(int __fpc_newval__) {
        FRequestCompressionLevel = __fpc_newval__;
    }

    /**
     * Whether GZip is used to compress data in the client's request.
     * 
     * @see ObnoRix.HTTPClient.TElHTTPSClient#getRequestCompressionLevel
     * getRequestCompressionLevel
     */
    public boolean getRequestCompressionGZip() {
        boolean result = false;
        result = FRequestCompressionGZip;
        return result;
    }

    public void setRequestCompressionGZip(boolean __fpc_newval__) {
        FRequestCompressionGZip = __fpc_newval__;
    }

    /**
     * Holds the keep-alive policy.
     * 
     * @see ObnoRix.HTTPClient.TSBHTTPKeepAlivePolicy
     */
    public TSBHTTPKeepAlivePolicy getKeepAlivePolicy() {
        TSBHTTPKeepAlivePolicy result = null;
        result = FKeepAlivePolicy;
        return result;
    }

    public void setKeepAlivePolicy(TSBHTTPKeepAlivePolicy __fpc_newval__) {
        FKeepAlivePolicy = __fpc_newval__;
    }

    public int getMaxRedirections() {
        int result = 0;
        result = FMaxRedirections;
        return result;
    }

    public boolean getSuppressRedirectionContent() {
        boolean result = false;
        result = FSuppressRedirectionContent;
        return result;
    }

    public void setSuppressRedirectionContent(boolean __fpc_newval__) {
        FSuppressRedirectionContent = __fpc_newval__;
    }

    public TSBHTTPVersion getHTTPVersion() {
        TSBHTTPVersion result = null;
        result = FVersion;
        return result;
    }
}
