package ObnoRix.HTTPClient;

import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBHTTPVersion;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBObjectList;
import ObnoRix.Base.TSBProgressEvent;
import ObnoRix.Base.TSBString;
import ObnoRix.HTTPCommon.TElCookieManager;
import ObnoRix.HTTPCommon.TElCustomSAMLAdapter;
import ObnoRix.HTTPCommon.TElHTTPChunkedProcessor;
import ObnoRix.HTTPCommon.TElHTTPCompressedProcessor;
import ObnoRix.HTTPCommon.TElHTTPSClientParams;
import ObnoRix.HTTPCommon.TSBHTTPHeadersEvent;
import ObnoRix.SSLClient.TElCustomSimpleSSLClient;
import ObnoRix.SSLCommon.TSBDataEvent;

import java.util.Date;

public class TElHTTPSClient extends TElCustomSimpleSSLClient {
    protected String FCustomRequestMethod;
    protected byte[] FBuffer;
    protected TSBHTTPVersion FVersion;
    protected TElHTTPRequestParams FRequestParameters;
    protected TElStringList FRequestHeaders;
    protected TElStringList FResponseHeaders;
    protected TElStringList FRequestCookies;
    protected TElStringList FResponseCookies;
    protected String FHTTPProxyHost;
    protected int FHTTPProxyPort;
    protected String FHTTPProxyUsername;
    protected String FHTTPProxyPassword;
    protected int FHTTPProxyAuthentication;
    protected TElStringList FHTTPProxyRequestHeaders;
    protected boolean FUseHTTPProxy;
    protected boolean FUseEncryption;
    protected int FServerStatusCode;
    protected Date FDate;
    protected TElCustomSAMLAdapter FSAMLAdapter;
    protected boolean FUseCompression;
    protected TElHTTPCompressedProcessor FRespCompressedProcessor;
    protected TElHTTPCompressedProcessor FRespTransCompressedProcessor;
    protected TElHTTPCompressedProcessor FRequCompressedProcessor;
    protected TElStringList FTransferEncodings;
    protected boolean FIgnoreUnknownTransferEncodings;
    protected boolean FReadUsingEvent;
    protected boolean FChunked;
    protected boolean FChunkedReq;
    protected TElHTTPChunkedProcessor FReqChunkedProcessor;
    protected TElHTTPChunkedProcessor FRespChunkedProcessor;
    protected TSBHTTPKeepAlivePolicy FKeepAlivePolicy;
    protected TElStringList FDoAuthor;
    protected TElStringList FPDoAuthor;
    protected TElStringList FAuthPrefs;
    protected boolean FUseOAuth2;
    protected boolean FIntoDataRedirection;
    protected String FURL;
    protected String FURLBase2;
    protected TSBObjectList FDataStreams;
    protected TSBObjectList FSentStreams;
    protected int FSendBufferSize;
    protected String FRelocationURL;
    protected int FMaxRedirections;
    protected TNotifyEvent FOnDocumentBegin;
    protected TNotifyEvent FOnDocumentEnd;
    protected int FRequestMethod;
    protected TElStream FOutputStream;
    protected TSBDataEvent FOnData;
    protected TSBHTTPHeadersEvent FOnReceivingHeaders;
    protected TSBHTTPHeadersEvent FOnPreparedHeaders;
    protected TSBHTTPRedirectionEvent FOnRedirection;
    protected TSBHTTPCookieEvent FOnCookie;
    protected TSBProgressEvent FOnProgress;
    protected TSBDataEvent FOnSendData;
    protected TSBHTTPDynamicDataNeededEvent FOnDynamicDataNeeded;
    protected TSBHTTPUnsupportedTransferEncoding FOnUnsupportedTransferEncoding;
    protected boolean FDoReconnect;
    protected byte[] FDelimiter;
    protected boolean FUse100Continue;
    protected boolean FSuppressRedirectionContent;
    protected TElCookieManager FCookieManager;
    protected TSBHTTPBeforeWebSocketClientUsedEvent FOnBeforeWebSocketClientUsed;
    protected TSBHTTPWebSocketConnectionEstablishedEvent FOnWebSocketConnectionEstablished;

    /**
     * Builds the Cookie request header line from the cookie manager, the request
     * parameters and the request cookies.
     */
    protected final String aGetRequestCookies(String Path, int[] Format) {
        String result = "";
        String mgrCookie = "";
        // Format stays 0 unless the cookie manager supplies one. Parameter cookies and list
        // cookies never change it.
        Format[0] = 0;
        int index = 0;
        StringBuilder strbuf = null;
        int CookiesAdded = 0;
        try {
            Format[0] = 0;
            strbuf = new StringBuilder();
            CookiesAdded = 0;
            if (FCookieManager != null) {
                int[] cookieFormat = new int[1];
                mgrCookie = FCookieManager.getCookiesForURL(FURLBase2, getSSLEnabled(), cookieFormat);
                Format[0] = cookieFormat[0];
                if (!SBStrUtils.stringIsEmpty(mgrCookie)) {
                    if (CookiesAdded > 0) {
                        strbuf.append("; ");
                    }

                    strbuf.append(mgrCookie);
                    CookiesAdded++;
                }
            }

            // All parameter cookies are appended as the single string from getCookie and counted
            // as one cookie.
            if (FRequestParameters.getCookies().getCount() > 0) {
                if (CookiesAdded > 0) {
                    strbuf.append("; ");
                }

                strbuf.append(FRequestParameters.getCookie());
                CookiesAdded++;
            }

            if (FRequestCookies.getCount() > 0) {
                int tempVar = FRequestCookies.getCount() - 1;
                index = 0;
                // The loop visits indices 0 to Count-1. The decrement before the do-while makes
                // the first increment land on 0.
                if (tempVar >= index) {
                    index--;
                    do {
                        index++;
                        if (CookiesAdded > 0) {
                            strbuf.append("; ");
                        }

                        strbuf.append(FRequestCookies.getString(index));
                        CookiesAdded++;
                    } while (!(tempVar == index));
                }
            }

            // With no cookies at all, an empty string is returned rather than a bare "Cookie: "
            // line.
            if (CookiesAdded <= 0) {
                result = "";
            } else {
                // formats 2 and 3 carry a cookie version attribute
                if (Format[0] > 1 && Format[0] < 4) {
                    // For example, Format 2 with manager cookie a=1 and list cookie b=2 gives
                    // Cookie: $Version="1"; a=1; b=2.
                    result = "Cookie: $Version=\"1\"; " + strbuf.toString();
                } else {
                    result = "Cookie: " + strbuf.toString();
                }

            }

        }
        finally {
            strbuf = null;
        }

        return result;
    }

    protected final void doUnsupportedTransferEncoding(String Encoding, TSBHTTPEncodingProcessorRef Processor, TSBBoolean Success) {
        // the handler receives a copy of the processor reference
        TSBHTTPEncodingProcessorRef _Processor = new TSBHTTPEncodingProcessorRef();

        Processor.fpcDeepCopy(_Processor);
        // Without a handler, Success and the caller's processor reference are left as passed in.
        if (FOnUnsupportedTransferEncoding.method.code != null) {
            FOnUnsupportedTransferEncoding.invoke(this, Encoding, _Processor, Success);
        }
    }

    @Override
    protected boolean getWebTunnelSettings(String[] Address, int[] Port, int[] Auth, String[] UserId, String[] Password, TElStringList Headers) {
        // All outputs are cleared first so that both branches leave defined values.
        Address[0] = null;
        UserId[0] = null;
        Password[0] = null;
        Port[0] = 0;
        Auth[0] = 0;
        boolean result = false;
        // the HTTP proxy settings are used only for encrypted connections without web tunneling
        if (!FUseHTTPProxy || !FUseEncryption || getUseWebTunneling()) {
            String[] tempRef_Address = new String[1];
            int[] tempRef_Port = new int[1];
            int[] tempRef_Auth = new int[1];
            String[] tempRef_UserId = new String[1];
            String[] tempRef_Password = new String[1];
            // The base class fills temporary holders, whose values are then copied into the
            // caller's arrays one by one.
            result = super.getWebTunnelSettings(tempRef_Address, tempRef_Port, tempRef_Auth, tempRef_UserId, tempRef_Password, Headers);
            Address[0] = tempRef_Address[0];
            Port[0] = tempRef_Port[0];
            Auth[0] = tempRef_Auth[0];
            UserId[0] = tempRef_UserId[0];
            Password[0] = tempRef_Password[0];
        } else {
            result = true;
            Address[0] = getHTTPProxyHost();
            Port[0] = getHTTPProxyPort();
            Auth[0] = getHTTPProxyAuthentication();
            UserId[0] = getHTTPProxyUsername();
            Password[0] = getHTTPProxyPassword();
            // Headers may be null. When it is given, its contents are replaced by the proxy
            // request headers.
            if (Headers != null) {
                Headers.assign(getHTTPProxyRequestHeaders());
            }

        }

        return result;
    }

    /**
     * Sets the cookie manager whose cookies are added to requests. It may be
     * left unset.
     */
    public final void setCookieManager(TElCookieManager AManager) {
        if (FCookieManager != AManager) {
            FCookieManager = AManager;
        }
    }

    /**
     * Sets the send buffer size in bytes; values that are not positive are ignored.
     */
    public final void setSendBufferSize(int Value) {
        if (Value != FSendBufferSize && Value > 0) {
            FSendBufferSize = Value;
        }
    }

    /**
     * Sets the port of the HTTP proxy; values outside 1..65535 are ignored.
     */
    public final void setHTTPProxyPort(int Value) {
        if (Value != FHTTPProxyPort && Value > 0 && Value < 65536) {
            FHTTPProxyPort = Value;
        }
    }

    /**
     * Sets how many consecutive redirections are allowed during a request;
     * values below -1 are ignored.
     */
    public final void setMaxRedirections(int Value) {
        if (Value != FMaxRedirections && Value >= -1) {
            FMaxRedirections = Value;
        }
    }

    public final void setRequestParameters(TElHTTPRequestParams Value) {
        // The existing FRequestParameters object is kept, and its contents are taken from Value
        // through assign.
        FRequestParameters.assign(Value);
    }

    /**
     * Sets the stream that receives incoming data.
     */
    public void setOutputStream(TElStream Stream) {
        FOutputStream = Stream;
    }

    protected final void doCookie(String Cookie) {
        // The cookie is stored before the handler runs, so it stays in the response cookies even
        // if the handler throws.
        FResponseCookies.add(Cookie);
        if (FOnCookie.method.code != null) {
            try {
                FOnCookie.invoke(this, Cookie);

            } catch (Exception e) {
                if (SBUtils.defaultExceptionHandler(e)) {
                    throw e;
                }
            }

        }

    }

    protected final void doDocumentBegin() {
        if (FOnDocumentBegin.method.code != null) {
            try {
                FOnDocumentBegin.invoke(this);

            } catch (Exception e) {
                if (SBUtils.defaultExceptionHandler(e)) {
                    throw e;
                }
            }

        }

    }

    protected final void doDocumentEnd() {
        TElHTTPSClientParams Params = null;
        if (FOnDocumentEnd.method.code != null) {
            try {
                FOnDocumentEnd.invoke(this);

            } catch (Exception e) {
                if (SBUtils.defaultExceptionHandler(e)) {
                    throw e;
                }
            }

        }

        // The transfer encodings list is freed and the field set to null only after OnDocumentEnd
        // has run, so the handler can still read it.
        if (FTransferEncodings != null) {
            Object[] tempRef_FTransferEncodings = new Object[1];
            tempRef_FTransferEncodings[0] = FTransferEncodings;
            SBUtils.freeAndNil(tempRef_FTransferEncodings);
            FTransferEncodings = (TElStringList) tempRef_FTransferEncodings[0];
        }

        if (FSAMLAdapter != null) {
            Params = new TElHTTPSClientParams();
            try {
                createSAMLParams(Params);
                FSAMLAdapter.handleDocumentEnd(Params);
                applySAMLParams(Params);
            }
            finally {
                Object[] tempRef_Params = new Object[1];
                tempRef_Params[0] = Params;
                SBUtils.freeAndNil(tempRef_Params);
                Params = (TElHTTPSClientParams) tempRef_Params[0];
            }

        }

    }

    protected final void doDynamicDataNeeded(byte[] Buffer, int ToRead, TSBInteger Read) {
        // Read starts at 0, so with no handler assigned no dynamic data is reported.
        TSBInteger.assign(0).fpcDeepCopy(Read);
        if (FOnDynamicDataNeeded.method.code != null) {
            FOnDynamicDataNeeded.invoke(this, Buffer, ToRead, Read);
        }

    }

    protected final void doProgress(long Total, long Current, TSBBoolean Cancel) {
        // Cancel starts as false, so only a handler can request cancellation.
        TSBBoolean.assign(false).fpcDeepCopy(Cancel);
        if (FOnProgress.method.code != null) {
            FOnProgress.invoke(this, Total, Current, Cancel);
        }

    }

    /**
     * When a SAML adapter is set, it rewrites NewURL and AllowRedirection first. The OnRedirection
     * handler then sees the adapter's values and may override them.
     */
    protected final void doRedirection(String OldURL, TSBString NewURL, TSBBoolean AllowRedirection) {
        TElHTTPSClientParams Params = null;
        if (FSAMLAdapter != null) {
            Params = new TElHTTPSClientParams();
            try {
                createSAMLParams(Params);
                Params.setNewURL(TSBString.assign(NewURL));
                Params.setAllowRedirection(TSBBoolean.assign(AllowRedirection));
                FSAMLAdapter.handleRedirection(Params);
                applySAMLParams(Params);
                TSBString.assign(Params.getNewURL()).fpcDeepCopy(NewURL);
                TSBBoolean.assign(Params.getAllowRedirection()).fpcDeepCopy(AllowRedirection);
            }
            finally {
                Object[] tempRef_Params = new Object[1];
                tempRef_Params[0] = Params;
                SBUtils.freeAndNil(tempRef_Params);
                Params = (TElHTTPSClientParams) tempRef_Params[0];
            }

        }

        if (FOnRedirection.method.code != null) {
            FOnRedirection.invoke(this, OldURL, NewURL, AllowRedirection);
        }

    }

    protected final void doSendData(byte[] Buffer, int StartIndex, int Size) {
        if (FOnSendData.method.code != null) {
            // The handler receives a copy of Size bytes starting at StartIndex, so it cannot alter
            // the send buffer and may keep the array.
            FOnSendData.invoke(this, SBUtils.cloneArray(Buffer, StartIndex, Size));
        }

    }

    protected final void doPreparedHeaders(TElStringList Headers) {
        if (FOnPreparedHeaders.method.code != null) {
            try {
                FOnPreparedHeaders.invoke(this, Headers);

            } catch (Exception e) {
                if (SBUtils.defaultExceptionHandler(e)) {
                    throw e;
                }
            }

        }

    }

    protected final void doReceivingHeaders(TElStringList Headers) {
        if (FOnReceivingHeaders.method.code != null) {
            try {
                FOnReceivingHeaders.invoke(this, Headers);

            } catch (Exception e) {
                if (SBUtils.defaultExceptionHandler(e)) {
                    throw e;
                }
            }

        }

    }

    protected final void doBeforeWebSocketClientUsed(TElWebSocketClient Client, TElHTTPSClient HTTPClient) {
        if (FOnBeforeWebSocketClientUsed.method.code != null) {
            FOnBeforeWebSocketClientUsed.invoke(this, Client, HTTPClient);
        }

    }

    protected final void doWebSocketConnectionEstablished(TElWebSocketClient Client) {
        if (FOnWebSocketConnectionEstablished.method.code != null) {
            FOnWebSocketConnectionEstablished.invoke(this, Client);
        }

    }

    protected final void createSAMLParams(TElHTTPSClientParams Params) {
        Params.setDoReconnect(FDoReconnect);
        Params.setIntoDataRedirection(FIntoDataRedirection);
        Params.setRelocationURL(FRelocationURL);
        Params.setRequestMethod(FRequestMethod);
        Params.setContentLength(FRequestParameters.getContentLength());
        Params.setContentType(FRequestParameters.getContentType());
        Params.setSentStreams(FSentStreams);
        Params.setDataStreams(FDataStreams);
        Params.setServerStatusCode(FServerStatusCode);
        Params.setURL(FURL);
    }

    /**
     * Only request state is read back from Params. The status code, URL and stream lists go to the
     * adapter through createSAMLParams but are never copied back here.
     */
    protected final void applySAMLParams(TElHTTPSClientParams Params) {
        FDoReconnect = Params.getDoReconnect();
        FIntoDataRedirection = Params.getIntoDataRedirection();
        FRelocationURL = Params.getRelocationURL();
        FRequestMethod = Params.getRequestMethod();
        FRequestParameters.setContentLength(Params.getContentLength());
        FRequestParameters.setContentType(Params.getContentType());
    }

    public TElHTTPSClient() {
        super();
        FOnDocumentBegin = new TNotifyEvent();
        FOnDocumentEnd = new TNotifyEvent();
        FOnData = new TSBDataEvent();
        FOnReceivingHeaders = new TSBHTTPHeadersEvent();
        FOnPreparedHeaders = new TSBHTTPHeadersEvent();
        FOnRedirection = new TSBHTTPRedirectionEvent();
        FOnCookie = new TSBHTTPCookieEvent();
        FOnProgress = new TSBProgressEvent();
        FOnSendData = new TSBDataEvent();
        FOnDynamicDataNeeded = new TSBHTTPDynamicDataNeededEvent();
        FOnUnsupportedTransferEncoding = new TSBHTTPUnsupportedTransferEncoding();
        FOnBeforeWebSocketClientUsed = new TSBHTTPBeforeWebSocketClientUsedEvent();
        FOnWebSocketConnectionEstablished = new TSBHTTPWebSocketConnectionEstablishedEvent();
        FUseOAuth2 = false;
        FHTTPProxyHost = "";
        FHTTPProxyPort = 3128;
        FHTTPProxyUsername = "";
        FHTTPProxyPassword = "";
        FHTTPProxyAuthentication = 0;
        FUseHTTPProxy = false;
        FRequestHeaders = new TElStringList();
        FResponseHeaders = new TElStringList();
        FRequestCookies = new TElStringList();
        FResponseCookies = new TElStringList();
        FDataStreams = new TSBObjectList();
        FSentStreams = new TSBObjectList();
        // The default port is 80. The HTTP proxy port defaults to 3128.
        setPort(80);
        FDate = new Date();
        byte[][] tempRef_FBuffer = new byte[1][];
        tempRef_FBuffer[0] = FBuffer;
        // FBuffer starts as an empty array rather than null.
        SBUtils.setLength(tempRef_FBuffer, 0);
        FBuffer = tempRef_FBuffer[0];
        FDelimiter = TByteArrayConst.assign(SBConstants.CRLFByteArray);
        FRequestParameters = new TElHTTPRequestParams();
        FKeepAlivePolicy = TSBHTTPKeepAlivePolicy.kapStandardDefined;
        FReqChunkedProcessor = new TElHTTPChunkedProcessor();
        FRespChunkedProcessor = new TElHTTPChunkedProcessor();
        FReadUsingEvent = false;
        FChunked = false;
        FChunkedReq = false;
        // Request-side processors are initialized with true and response-side ones with false. The
        // compressed processors below follow the same split.
        FReqChunkedProcessor.initialize(true);
        FRespChunkedProcessor.initialize(false);
        FUseCompression = true;
        FRespCompressedProcessor = new TElHTTPCompressedProcessor();
        FRespCompressedProcessor.initialize(false);
        FRespTransCompressedProcessor = new TElHTTPCompressedProcessor();
        FRespTransCompressedProcessor.initialize(false);
        FRequCompressedProcessor = new TElHTTPCompressedProcessor();
        FRequCompressedProcessor.initialize(true);
        // By default the send buffer is 32768 bytes and at most 10 redirections are followed. The
        // setters reject sizes that are not positive and limits below -1.
        FSendBufferSize = 32768;
        FMaxRedirections = 10;
        FAuthPrefs = new TElStringList();
        FDoAuthor = new TElStringList();
        FPDoAuthor = new TElStringList();
        FUse100Continue = false;
        resetAuth();
        FAuthPrefs.add("NTLM");
        FAuthPrefs.add("Digest");
        // These replace the header event objects created above with fresh ones, so neither starts
        // with a handler.
        new TSBHTTPHeadersEvent().fpcDeepCopy(FOnPreparedHeaders);
        new TSBHTTPHeadersEvent().fpcDeepCopy(FOnReceivingHeaders);
        FCustomRequestMethod = "";
        FHTTPProxyRequestHeaders = new TElStringList();
        FSuppressRedirectionContent = true;
        // Requests default to HTTP 1.0, with compression on, 100-continue off and redirection
        // content suppressed.
        FVersion = TSBHTTPVersion.hvHTTP10;
        FIgnoreUnknownTransferEncodings = false;
    }
}
