package ObnoRix.HTTPClient;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBHTTPVersion;
import ObnoRix.Base.TSBProgressEvent;
import ObnoRix.HTTPCommon.TElCookieManager;
import ObnoRix.HTTPCommon.TElCustomSAMLAdapter;
import ObnoRix.HTTPCommon.TSBHTTPHeadersEvent;
import ObnoRix.SSLClient.TElCustomSimpleSSLClient;
import ObnoRix.SSLCommon.TSBDataEvent;

/**
 * HTTP client built on TElCustomSimpleSSLClient. It keeps proxy, authentication, compression and
 * encoding settings plus event handlers. The accessors themselves only read and store fields.
 */
public class TElHTTPSClient extends TElCustomSimpleSSLClient {
    protected TSBHTTPVersion FVersion;
    protected String FHTTPProxyHost;
    protected int FHTTPProxyPort;
    protected String FHTTPProxyUsername;
    protected String FHTTPProxyPassword;
    protected int FHTTPProxyAuthentication;
    protected TElStringList FHTTPProxyRequestHeaders;
    protected boolean FUseHTTPProxy;
    protected TElCustomSAMLAdapter FSAMLAdapter;
    protected boolean FUseCompression;
    protected boolean FIgnoreUnknownTransferEncodings;
    protected boolean FNTLMAuth;
    protected boolean FForceNTLMAuth;
    protected boolean FDigestAuth;
    protected boolean FUseOAuth2;
    protected int FSendBufferSize;
    protected TNotifyEvent FOnDocumentBegin;
    protected TNotifyEvent FOnDocumentEnd;
    protected TSBDataEvent FOnData;
    protected TSBHTTPHeadersEvent FOnReceivingHeaders;
    protected TSBHTTPHeadersEvent FOnPreparedHeaders;
    protected TSBHTTPRedirectionEvent FOnRedirection;
    protected TSBHTTPCookieEvent FOnCookie;
    protected TSBProgressEvent FOnProgress;
    protected TSBDataEvent FOnSendData;
    protected TSBHTTPDynamicDataNeededEvent FOnDynamicDataNeeded;
    protected TSBHTTPUnsupportedTransferEncoding FOnUnsupportedTransferEncoding;
    protected boolean FUse100Continue;
    protected TElCookieManager FCookieManager;
    protected TSBHTTPBeforeWebSocketClientUsedEvent FOnBeforeWebSocketClientUsed;
    protected TSBHTTPWebSocketConnectionEstablishedEvent FOnWebSocketConnectionEstablished;
    
    /**
     * Stores the reference as given, and null is not rejected.
     */
    public void setHTTPVersion(TSBHTTPVersion value) {
        FVersion = value;
    }
    
    public boolean getUseNTLMAuth() {
        boolean result = false;
        result = FNTLMAuth;
        return result;
    }
    
    public void setUseNTLMAuth(boolean value) {
        FNTLMAuth = value;
    }
    
    public boolean getUseDigestAuth() {
        boolean result = false;
        result = FDigestAuth;
        return result;
    }
    
    public void setUseDigestAuth(boolean value) {
        FDigestAuth = value;
    }
    
    public boolean getForceNTLMAuth() {
        boolean result = false;
        result = FForceNTLMAuth;
        return result;
    }
    
    /**
     * Kept as its own flag beside UseNTLMAuth. Setting one never changes the other here.
     */
    public void setForceNTLMAuth(boolean value) {
        FForceNTLMAuth = value;
    }
    
    public boolean getUseOAuth2() {
        boolean result = false;
        result = FUseOAuth2;
        return result;
    }
    
    public void setUseOAuth2(boolean value) {
        FUseOAuth2 = value;
    }
    
    public int getSendBufferSize() {
        int result = 0;
        result = FSendBufferSize;
        return result;
    }
    
    public boolean getUseCompression() {
        boolean result = false;
        result = FUseCompression;
        return result;
    }
    
    public void setUseCompression(boolean value) {
        FUseCompression = value;
    }
    
    /**
     * Returns the stored reference. Any change made through it is shared with this client.
     */
    public TElCookieManager getCookieManager() {
        TElCookieManager result = null;
        result = FCookieManager;
        return result;
    }
    
    public boolean getUse100Continue() {
        boolean result = false;
        result = FUse100Continue;
        return result;
    }
    
    public void setUse100Continue(boolean value) {
        FUse100Continue = value;
    }
    
    public TElCustomSAMLAdapter getSAMLAdapter() {
        TElCustomSAMLAdapter result = null;
        result = FSAMLAdapter;
        return result;
    }
    
    /**
     * Stores the reference as given. The caller's object and this client then share it, and null
     * is accepted.
     */
    public void setSAMLAdapter(TElCustomSAMLAdapter value) {
        FSAMLAdapter = value;
    }
    
    public String getHTTPProxyUsername() {
        String result = "";
        result = FHTTPProxyUsername;
        return result;
    }
    
    public void setHTTPProxyUsername(String value) {
        FHTTPProxyUsername = value;
    }
    
    public String getHTTPProxyPassword() {
        String result = "";
        result = FHTTPProxyPassword;
        return result;
    }
    
    public void setHTTPProxyPassword(String value) {
        FHTTPProxyPassword = value;
    }
    
    /**
     * The initial value of result is always replaced. This returns exactly what the field holds,
     * null included, and the same holds for the other string getters.
     */
    public String getHTTPProxyHost() {
        String result = "";
        result = FHTTPProxyHost;
        return result;
    }
    
    public void setHTTPProxyHost(String value) {
        FHTTPProxyHost = value;
    }
    
    public int getHTTPProxyPort() {
        int result = 0;
        result = FHTTPProxyPort;
        return result;
    }
    
    /**
     * Returns the stored list itself, not a copy. Headers added or removed through it change what
     * this client holds.
     */
    public TElStringList getHTTPProxyRequestHeaders() {
        TElStringList result = null;
        result = FHTTPProxyRequestHeaders;
        return result;
    }
    
    public int getHTTPProxyAuthentication() {
        int result = 0;
        result = FHTTPProxyAuthentication;
        return result;
    }
    
    /**
     * Stored as given with no range check. Whatever int is passed is what
     * getHTTPProxyAuthentication returns.
     */
    public void setHTTPProxyAuthentication(int value) {
        FHTTPProxyAuthentication = value;
    }
    
    public boolean getUseHTTPProxy() {
        boolean result = false;
        result = FUseHTTPProxy;
        return result;
    }
    
    public void setUseHTTPProxy(boolean value) {
        FUseHTTPProxy = value;
    }
    
    public boolean getIgnoreUnknownTransferEncodings() {
        boolean result = false;
        result = FIgnoreUnknownTransferEncodings;
        return result;
    }
    
    public void setIgnoreUnknownTransferEncodings(boolean value) {
        FIgnoreUnknownTransferEncodings = value;
    }
    
    /**
     * Every event getter follows this pattern. It returns a new object filled by fpcDeepCopy from
     * the stored handler, never the stored field itself. Changing the returned object does not
     * change the handler this client holds.
     */
    public TSBHTTPBeforeWebSocketClientUsedEvent getOnBeforeWebSocketClientUsed() {
        TSBHTTPBeforeWebSocketClientUsedEvent result = new TSBHTTPBeforeWebSocketClientUsedEvent();
        FOnBeforeWebSocketClientUsed.fpcDeepCopy(result);
        return result;
    }
    
    /**
     * Every event setter fills the existing stored handler object from value rather than replacing
     * the reference. The field keeps its identity, and later changes to value are not seen through
     * it. A null value throws NullPointerException before anything is stored.
     */
    public void setOnBeforeWebSocketClientUsed(TSBHTTPBeforeWebSocketClientUsedEvent value) {
        value.fpcDeepCopy(FOnBeforeWebSocketClientUsed);
    }
    
    public TSBHTTPWebSocketConnectionEstablishedEvent getOnWebSocketConnectionEstablished() {
        TSBHTTPWebSocketConnectionEstablishedEvent result = new TSBHTTPWebSocketConnectionEstablishedEvent();
        FOnWebSocketConnectionEstablished.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnWebSocketConnectionEstablished(TSBHTTPWebSocketConnectionEstablishedEvent value) {
        value.fpcDeepCopy(FOnWebSocketConnectionEstablished);
    }
    
    public TSBHTTPCookieEvent getOnCookie() {
        TSBHTTPCookieEvent result = new TSBHTTPCookieEvent();
        FOnCookie.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnCookie(TSBHTTPCookieEvent value) {
        value.fpcDeepCopy(FOnCookie);
    }
    
    public TSBDataEvent getOnData() {
        TSBDataEvent result = new TSBDataEvent();
        FOnData.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnData(TSBDataEvent value) {
        value.fpcDeepCopy(FOnData);
    }
    
    public TNotifyEvent getOnDocumentBegin() {
        TNotifyEvent result = new TNotifyEvent();
        FOnDocumentBegin.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnDocumentBegin(TNotifyEvent value) {
        value.fpcDeepCopy(FOnDocumentBegin);
    }
    
    public TNotifyEvent getOnDocumentEnd() {
        TNotifyEvent result = new TNotifyEvent();
        FOnDocumentEnd.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnDocumentEnd(TNotifyEvent value) {
        value.fpcDeepCopy(FOnDocumentEnd);
    }
    
    public TSBHTTPHeadersEvent getOnReceivingHeaders() {
        TSBHTTPHeadersEvent result = new TSBHTTPHeadersEvent();
        FOnReceivingHeaders.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnReceivingHeaders(TSBHTTPHeadersEvent value) {
        value.fpcDeepCopy(FOnReceivingHeaders);
    }
    
    public TSBHTTPHeadersEvent getOnPreparedHeaders() {
        TSBHTTPHeadersEvent result = new TSBHTTPHeadersEvent();
        FOnPreparedHeaders.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnPreparedHeaders(TSBHTTPHeadersEvent value) {
        value.fpcDeepCopy(FOnPreparedHeaders);
    }
    
    public TSBProgressEvent getOnProgress() {
        TSBProgressEvent result = new TSBProgressEvent();
        FOnProgress.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnProgress(TSBProgressEvent value) {
        value.fpcDeepCopy(FOnProgress);
    }
    
    public TSBHTTPRedirectionEvent getOnRedirection() {
        TSBHTTPRedirectionEvent result = new TSBHTTPRedirectionEvent();
        FOnRedirection.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnRedirection(TSBHTTPRedirectionEvent value) {
        value.fpcDeepCopy(FOnRedirection);
    }
    
    public TSBDataEvent getOnSendData() {
        TSBDataEvent result = new TSBDataEvent();
        FOnSendData.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnSendData(TSBDataEvent value) {
        value.fpcDeepCopy(FOnSendData);
    }
    
    public TSBHTTPDynamicDataNeededEvent getOnDynamicDataNeeded() {
        TSBHTTPDynamicDataNeededEvent result = new TSBHTTPDynamicDataNeededEvent();
        FOnDynamicDataNeeded.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnDynamicDataNeeded(TSBHTTPDynamicDataNeededEvent value) {
        value.fpcDeepCopy(FOnDynamicDataNeeded);
    }
    
    public TSBHTTPUnsupportedTransferEncoding getOnUnsupportedTransferEncoding() {
        TSBHTTPUnsupportedTransferEncoding result = new TSBHTTPUnsupportedTransferEncoding();
        FOnUnsupportedTransferEncoding.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnUnsupportedTransferEncoding(TSBHTTPUnsupportedTransferEncoding value) {
        value.fpcDeepCopy(FOnUnsupportedTransferEncoding);
    }
    
    public static void fpc_init_typed_consts_helper() {
    }
    
    // Gives nested code access to the inherited doClose.
    private void super$doClose(boolean silent) {
        super.doClose(silent);
    }
}
