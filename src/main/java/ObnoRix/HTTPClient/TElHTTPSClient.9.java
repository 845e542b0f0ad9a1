package ObnoRix.HTTPClient;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDataStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBHTTPVersion;
import ObnoRix.Base.TSBObjectList;
import ObnoRix.HTTPCommon.TElHTTPChunkedProcessor;
import ObnoRix.HTTPCommon.TElHTTPCompressedProcessor;
import ObnoRix.HTTPCommon.TElHTTPCustomRequestParams;
import ObnoRix.HTTPCommon.TElHTTPParams;
import ObnoRix.HTTPCommon.TElHTTPUtils;
import ObnoRix.HTTPCommon.TElWebSocketBase;
import ObnoRix.SSLClient.TElCustomSimpleSSLClient;
import org.freepascal.rtl.system;

public class TElHTTPSClient extends TElCustomSimpleSSLClient
{
	protected String FCustomRequestMethod;
	protected byte[] FBuffer;
	protected TElHTTPRequestParams FRequestParameters;
	protected TElStringList FRequestHeaders;
	protected TElStringList FResponseHeaders;
	protected TElStringList FRequestCookies;
	protected TElStringList FResponseCookies;
	protected String FHTTPProxyHost;
	protected String FHTTPProxyUsername;
	protected String FHTTPProxyPassword;
	protected TElStringList FHTTPProxyRequestHeaders;
	protected String FServerReasonPhrase;
	protected TElHTTPCompressedProcessor FRespCompressedProcessor;
	protected TElHTTPCompressedProcessor FRespTransCompressedProcessor;
	protected TElHTTPCompressedProcessor FRequCompressedProcessor;
	protected TElStringList FTransferEncodings;
	protected boolean FReadUsingEvent;
	protected TElHTTPChunkedProcessor FReqChunkedProcessor;
	protected TElHTTPChunkedProcessor FRespChunkedProcessor;
	protected String FPrevHost;
	protected TElStringList FDoAuthor;
	protected TElStringList FPDoAuthor;
	protected TElStringList FAuthPrefs;
	protected String FTargetHost;
	protected String FURL;
	protected String FURLBase;
	protected String FURLBase2;
	protected TSBObjectList FDataStreams;
	protected TSBObjectList FSentStreams;
	protected String FRelocationURL;
	protected TElStream FOutputStream;
	protected byte[] FDelimiter;
	
	/**
	 * Releases owned lists, processors and buffers, and clears string fields before the inherited
	 * teardown runs. Each field is passed through a one-element holder so freeAndNil can reset it
	 * by reference.
	 */
	@Override
	public void Destroy()
	{
		Object[] proxyRequestHeadersHolder = new Object[1];
		proxyRequestHeadersHolder[0] = FHTTPProxyRequestHeaders;
		SBUtils.freeAndNil(proxyRequestHeadersHolder);
		FHTTPProxyRequestHeaders = (TElStringList)proxyRequestHeadersHolder[0];
		Object[] requestHeadersHolder = new Object[1];
		requestHeadersHolder[0] = FRequestHeaders;
		SBUtils.freeAndNil(requestHeadersHolder);
		FRequestHeaders = (TElStringList)requestHeadersHolder[0];
		Object[] responseHeadersHolder = new Object[1];
		responseHeadersHolder[0] = FResponseHeaders;
		SBUtils.freeAndNil(responseHeadersHolder);
		FResponseHeaders = (TElStringList)responseHeadersHolder[0];
		Object[] requestCookiesHolder = new Object[1];
		requestCookiesHolder[0] = FRequestCookies;
		SBUtils.freeAndNil(requestCookiesHolder);
		FRequestCookies = (TElStringList)requestCookiesHolder[0];
		Object[] responseCookiesHolder = new Object[1];
		responseCookiesHolder[0] = FResponseCookies;
		SBUtils.freeAndNil(responseCookiesHolder);
		FResponseCookies = (TElStringList)responseCookiesHolder[0];
		Object[] doAuthorHolder = new Object[1];
		doAuthorHolder[0] = FDoAuthor;
		SBUtils.freeAndNil(doAuthorHolder);
		FDoAuthor = (TElStringList)doAuthorHolder[0];
		Object[] pDoAuthorHolder = new Object[1];
		pDoAuthorHolder[0] = FPDoAuthor;
		SBUtils.freeAndNil(pDoAuthorHolder);
		FPDoAuthor = (TElStringList)pDoAuthorHolder[0];
		Object[] authPrefsHolder = new Object[1];
		authPrefsHolder[0] = FAuthPrefs;
		SBUtils.freeAndNil(authPrefsHolder);
		FAuthPrefs = (TElStringList)authPrefsHolder[0];
		// Pending data streams are moved to the sent list before either list is freed, so both
		// lists are emptied by the same path.
		moveStreamsToSent(true, true);
		Object[] dataStreamsHolder = new Object[1];
		dataStreamsHolder[0] = FDataStreams;
		SBUtils.freeAndNil(dataStreamsHolder);
		FDataStreams = (TSBObjectList)dataStreamsHolder[0];
		Object[] sentStreamsHolder = new Object[1];
		sentStreamsHolder[0] = FSentStreams;
		SBUtils.freeAndNil(sentStreamsHolder);
		FSentStreams = (TSBObjectList)sentStreamsHolder[0];
		Object[] requestParametersHolder = new Object[1];
		requestParametersHolder[0] = FRequestParameters;
		SBUtils.freeAndNil(requestParametersHolder);
		FRequestParameters = (TElHTTPRequestParams)requestParametersHolder[0];
		Object[] reqChunkedHolder = new Object[1];
		reqChunkedHolder[0] = FReqChunkedProcessor;
		SBUtils.freeAndNil(reqChunkedHolder);
		FReqChunkedProcessor = (TElHTTPChunkedProcessor)reqChunkedHolder[0];
		Object[] respChunkedHolder = new Object[1];
		respChunkedHolder[0] = FRespChunkedProcessor;
		SBUtils.freeAndNil(respChunkedHolder);
		FRespChunkedProcessor = (TElHTTPChunkedProcessor)respChunkedHolder[0];
		Object[] respCompressedHolder = new Object[1];
		respCompressedHolder[0] = FRespCompressedProcessor;
		SBUtils.freeAndNil(respCompressedHolder);
		FRespCompressedProcessor = (TElHTTPCompressedProcessor)respCompressedHolder[0];
		Object[] respTransCompressedHolder = new Object[1];
		respTransCompressedHolder[0] = FRespTransCompressedProcessor;
		SBUtils.freeAndNil(respTransCompressedHolder);
		FRespTransCompressedProcessor = (TElHTTPCompressedProcessor)respTransCompressedHolder[0];
		Object[] requCompressedHolder = new Object[1];
		requCompressedHolder[0] = FRequCompressedProcessor;
		SBUtils.freeAndNil(requCompressedHolder);
		FRequCompressedProcessor = (TElHTTPCompressedProcessor)requCompressedHolder[0];
		// Unlike the other owned objects, this list is freed only when it was created.
		if (FTransferEncodings != null)
		{
			Object[] transferEncodingsHolder = new Object[1];
			transferEncodingsHolder[0] = FTransferEncodings;
			SBUtils.freeAndNil(transferEncodingsHolder);
			FTransferEncodings = (TElStringList)transferEncodingsHolder[0];
		}
		this.FCustomRequestMethod = "";
		byte[][] bufferHolder = new byte[1][];
		system.fpc_initialize_array_dynarr(bufferHolder, 0);
		byte[][] bufferArray = bufferHolder;
		bufferArray[0] = FBuffer;
		SBUtils.releaseArray(bufferArray);
		FBuffer = bufferArray[0];
		this.FHTTPProxyHost = "";
		this.FHTTPProxyUsername = "";
		this.FHTTPProxyPassword = "";
		this.FServerReasonPhrase = "";
		this.FPrevHost = "";
		this.FTargetHost = "";
		this.FURL = "";
		this.FURLBase = "";
		this.FURLBase2 = "";
		this.FRelocationURL = "";
		this.FOutputStream = null;
		byte[][] delimiterHolder = new byte[1][];
		system.fpc_initialize_array_dynarr(delimiterHolder, 0);
		byte[][] delimiterArray = delimiterHolder;
		delimiterArray[0] = FDelimiter;
		SBUtils.releaseArray(delimiterArray);
		FDelimiter = delimiterArray[0];
		// Inherited teardown comes last, after every field owned by this class has been released.
		super.Destroy();
	}
	
	/**
	 * Performs the WebSocket opening handshake as a GET on a fresh client and returns the HTTP
	 * status. It returns 101 only when the server's upgrade response validates and Session has
	 * been filled. A server status other than 101 is returned unchanged, and a 101 that fails
	 * validation becomes -1.
	 */
	public final int startWS(String URL, TSBWebSocketClientSession Session)
	{
		int result = 0;
		TElHTTPSClient Transport = null;
		TElWebSocketClient TempClient = null;
		String Key = "";
		String Upgrade = "";
		String Connection = "";
		String Ext = "";
		boolean upgradeFailed = false;
		result = -1;
		TempClient = null;
		Key = "";
		Upgrade = "";
		Connection = "";
		Ext = "";
		Transport = new TElHTTPSClient();
		try
		{
			// The handshake runs on a separate client that inherits this client's connection settings
			Transport.setCertStorage(this.getCertStorage());
			Transport.setClientCertStorage(this.getClientCertStorage());
			Transport.setCookieManager(this.getCookieManager());
			Transport.getDNS().assign(this.getDNS());
			Transport.setOnDNSKeyNeeded(this.getOnDNSKeyNeeded());
			Transport.setOnDNSKeyValidate(this.getOnDNSKeyValidate());
			Transport.setOnDNSResolve(this.getOnDNSResolve());
			Transport.setHTTPProxyAuthentication(this.getHTTPProxyAuthentication());
			Transport.setHTTPProxyHost(this.getHTTPProxyHost());
			Transport.setHTTPProxyPassword(this.getHTTPProxyPassword());
			Transport.setHTTPProxyPort(this.getHTTPProxyPort());
			Transport.setHTTPProxyUsername(this.getHTTPProxyUsername());
			Transport.getHTTPProxyRequestHeaders().assign(this.getHTTPProxyRequestHeaders());
			Transport.setUseHTTPProxy(this.getUseHTTPProxy());
			// The WebSocket upgrade handshake is defined over HTTP/1.1, so this is fixed
			// regardless of this client's own setting.
			Transport.setHTTPVersion(TSBHTTPVersion.hvHTTP11);
			Transport.setLocalAddress(this.getLocalAddress());
			Transport.setLocalPort(this.getLocalPort());
			Transport.setMaxRedirections(this.getMaxRedirections());
			Transport.setRenegotiationAttackPreventionMode(this.getRenegotiationAttackPreventionMode());
			((TElHTTPCustomRequestParams)Transport.getRequestParameters()).setUserAgent((
				(TElHTTPCustomRequestParams)this.getRequestParameters()).getUserAgent());
			Transport.getSocketBinding().assign(this.getSocketBinding());
			Transport.setSocketTimeout(this.getSocketTimeout());
			Transport.setSocksAuthentication(this.getSocksAuthentication());
			Transport.setSocksPassword(this.getSocksPassword());
			Transport.setSocksPort(this.getSocksPort());
			Transport.setSocksResolveAddress(this.getSocksResolveAddress());
			Transport.setSocksServer(this.getSocksServer());
			Transport.setSocksUseIPv6(this.getSocksUseIPv6());
			Transport.setSocksUserCode(this.getSocksUserCode());
			Transport.setSocksVersion(this.getSocksVersion());
			Transport.setUseSocks(this.getUseSocks());
			Transport.setSSLEnabled(this.getSSLEnabled());
			Transport.setSuppressRedirectionContent(this.getSuppressRedirectionContent());
			Transport.setUseDigestAuth(this.getUseDigestAuth());
			Transport.setUseIPv6(this.getUseIPv6());
			Transport.setUseNTLMAuth(this.getUseNTLMAuth());
			Transport.setVersions(this.getVersions());
			Transport.setWebTunnelAddress(this.getWebTunnelAddress());
			Transport.setWebTunnelAuthentication(this.getWebTunnelAuthentication());
			Transport.setWebTunnelPassword(this.getWebTunnelPassword());
			Transport.setWebTunnelPort(this.getWebTunnelPort());
			Transport.getWebTunnelRequestHeaders().assign(this.getWebTunnelRequestHeaders());
			Transport.setWebTunnelUserId(this.getWebTunnelUserId());
			Transport.setUseWebTunneling(this.getUseWebTunneling());
			Transport.setOnCertificateChoose(this.getOnCertificateChoose());
			Transport.setOnCertificateNeededEx(this.getOnCertificateNeededEx());
			Transport.setOnCertificateStatus(this.getOnCertificateStatus());
			Transport.setOnCertificateValidate(this.getOnCertificateValidate());
			Transport.setOnBeforeWebSocketClientUsed(this.getOnBeforeWebSocketClientUsed());
			Transport.setOnWebSocketConnectionEstablished(this.getOnWebSocketConnectionEstablished());
			TempClient = new TElWebSocketClient();
			TempClient.setParentObject(Transport);
			// The hook runs before the protocol and extension strings are read below, so a handler
			// can still change what is offered.
			this.doBeforeWebSocketClientUsed(TempClient, Transport);
			// The key must be kept until the response arrives, because Sec-WebSocket-Accept is
			// checked against it.
			Key = TElWebSocketClient.createWebSocketKey(TElWebSocketClient.class);
			((TElHTTPCustomRequestParams)Transport.getRequestParameters()).setConnection("Upgrade");
			((TElHTTPParams)Transport.getRequestParameters()).getCustomHeaders().add("Upgrade: websocket");
			((TElHTTPParams)Transport.getRequestParameters()).getCustomHeaders().add(
				"Sec-WebSocket-Version: 13");
			TElStringList customHeaders1 = ((TElHTTPParams)Transport.getRequestParameters()).getCustomHeaders();
			String customHeader1 = "";
			String[] customHeader1Holder = new String[1];
			system.fpc_initialize_array_unicodestring(customHeader1Holder, 0);
			String[] customHeader1Ref = customHeader1Holder;
			customHeader1Ref[0] = customHeader1;
			system.fpc_unicodestr_concat(customHeader1Ref, "Sec-WebSocket-Key: ", Key);
			customHeaders1.add(customHeader1Ref[0]);
			// Optional headers are added only when non-empty; null is treated as empty.
			Ext = TempClient.getProtocolStr();
			int len1 = 0;
			if (Ext == null)
			{
				len1 = 0;
			}
			else
			{
				len1 = Ext.length();
			}
			if (len1 > 0)
			{
				TElStringList customHeaders2 = ((TElHTTPParams)Transport.getRequestParameters()).getCustomHeaders();
				String customHeader2 = "";
				String[] customHeader2Holder = new String[1];
				system.fpc_initialize_array_unicodestring(customHeader2Holder, 0);
				String[] customHeader2Ref = customHeader2Holder;
				customHeader2Ref[0] = customHeader2;
				system.fpc_unicodestr_concat(customHeader2Ref, "Sec-WebSocket-Protocol: ", Ext);
				customHeaders2.add(customHeader2Ref[0]);
			}
			Ext = TempClient.getExtensionsStr();
			int len2 = 0;
			if (Ext == null)
			{
				len2 = 0;
			}
			else
			{
				len2 = Ext.length();
			}
			if (len2 > 0)
			{
				TElStringList customHeaders3 = ((TElHTTPParams)Transport.getRequestParameters()).getCustomHeaders();
				String customHeader3 = "";
				String[] customHeader3Holder = new String[1];
				system.fpc_initialize_array_unicodestring(customHeader3Holder, 0);
				String[] customHeader3Ref = customHeader3Holder;
				customHeader3Ref[0] = customHeader3;
				system.fpc_unicodestr_concat(customHeader3Ref, "Sec-WebSocket-Extensions: ", Ext);
				customHeaders3.add(customHeader3Ref[0]);
			}
			result = Transport.get(URL);
			if (result == 101)
			{
				Upgrade = TElHTTPUtils.getHeaderByName(Transport.getResponseHeaders(), "Upgrade" );
				Connection = TElHTTPUtils.getHeaderByName(Transport.getResponseHeaders(), 
					"Connection");
				// The upgrade is accepted only if all three checks pass: Upgrade contains
				// "WEBSOCKET" and Connection contains "UPGRADE" (case-insensitive; an index below
				// 1 means not found), and Sec-WebSocket-Accept equals the value derived from Key.
				// Any failure turns the 101 into -1, so the cleanup below closes the transport.
				if (!((SBStrUtils.stringIndexOf(
					SBStrUtils.upperCase(Upgrade), "WEBSOCKET") < 1) || ((SBStrUtils.stringIndexOf(
					SBStrUtils.upperCase(Connection), "UPGRADE") < 1) || !
					SBStrUtils.stringEquals(
					TElHTTPUtils.getHeaderByName(Transport.getResponseHeaders(), 
					"Sec-WebSocket-Accept"), 
					TElWebSocketBase.createWebSocketAccept(TempClient.getClass(), 
					Key)))))
				{
					TempClient.setPeerSubProtocolStr(
						TElHTTPUtils.getHeaderByName(Transport.getResponseHeaders(), 
						"Sec-WebSocket-Protocol"));
					TempClient.setPeerExtensionsStr(
						TElHTTPUtils.getHeaderByName(Transport.getResponseHeaders(), 
						"Sec-WebSocket-Extensions"));
					// On success, ownership of TempClient and of Transport's socket passes to
					// Session. Transport is deliberately not closed, because the result stays 101.
					TempClient.setControl(Transport.getClient());
					this.doWebSocketConnectionEstablished(TempClient);
					Session.WSClient = TempClient;
					Session.Socket = Transport.getInternalSocket();
					upgradeFailed = false;
				}
				else
				{
					result = -1;
					upgradeFailed = true;
				}
			}
			else
			{
				upgradeFailed = true;
			}
		}
		catch (Throwable e)
		{
			// If the exception comes after a successful 101, the handed-over client and socket are
			// left to Session. Otherwise they are released here before rethrowing.
			if (result != 101)
			{
				Transport.close(true);
				Object[] TempClientHolder = new Object[1];
				TempClientHolder[0] = TempClient;
				SBUtils.freeAndNil(TempClientHolder);
				TempClient = (TElWebSocketClient)TempClientHolder[0];
			}
			throw e;
		}
		// Any non-101 result, whether another server status or -1 from a failed check, closes the
		// transport and frees the WebSocket client. The status itself is still returned to the
		// caller.
		if (result != 101)
		{
			Transport.close(true);
			Object[] TempClientHolder2 = new Object[1];
			TempClientHolder2[0] = TempClient;
			SBUtils.freeAndNil(TempClientHolder2);
			TempClient = (TElWebSocketClient)TempClientHolder2[0];
		}
		return result;
	}
	
	/**
	 * Sends a bodiless request with an arbitrary method name. Request kind 0 means the verb is
	 * taken from FCustomRequestMethod.
	 */
	public final int customRequest(String URL, String Method)
	{
		// Every request method clears the data streams and content length left over from the
		// previous call, so an earlier body is never resent. -1 marks the length as not set.
		int result = 0;
		((java.util.ArrayList)FDataStreams).clear();
		((TElHTTPParams)this.FRequestParameters).setContentLength(-1L);
		this.FCustomRequestMethod = Method;
		result = this.performRequest(0, URL);
		return result;
	}
	
	/**
	 * Sends Content as the body with an arbitrary method name. The content length is taken from
	 * the stream when this is called, so the stream must already hold the full body. CloseStream
	 * is passed on to the data stream wrapper.
	 */
	public final int customRequest(String URL, String Method, TElStream Content, boolean CloseStream)
	{
		int result = 0;
		((java.util.ArrayList)FDataStreams).clear();
		((ArrayList)this.FDataStreams).add(new TElDataStream(Content, CloseStream));
		((TElHTTPParams)this.FRequestParameters).setContentLength(Content.getLength());
		this.FCustomRequestMethod = Method;
		result = this.performRequest(0, URL);
		return result;
	}
	
	/**
	 * Request kinds passed to performRequest: 1 GET, 2 POST, 3 HEAD, 4 OPTIONS, 5 DELETE, 6 TRACE;
	 * 0 is the custom method.
	 */
	public final int get(String URL)
	{
		int result = 0;
		((java.util.ArrayList)FDataStreams).clear();
		((TElHTTPParams)this.FRequestParameters).setContentLength(-1L);
		result = this.performRequest(1, URL);
		return result;
	}
	
	public final int head(String URL)
	{
		int result = 0;
		((java.util.ArrayList)FDataStreams).clear();
		((TElHTTPParams)this.FRequestParameters).setContentLength(-1L);
		result = this.performRequest(3, URL);
		return result;
	}
	
	public final int options(String URL)
	{
		int result = 0;
		((java.util.ArrayList)FDataStreams).clear();
		((TElHTTPParams)this.FRequestParameters).setContentLength(-1L);
		result = this.performRequest(4, URL);
		return result;
	}
	
	public final int delete(String URL)
	{
		int result = 0;
		((java.util.ArrayList)FDataStreams).clear();
		((TElHTTPParams)this.FRequestParameters).setContentLength(-1L);
		result = this.performRequest(5, URL);
		return result;
	}
	
	public final int trace(String URL)
	{
		int result = 0;
		((java.util.ArrayList)FDataStreams).clear();
		((TElHTTPParams)this.FRequestParameters).setContentLength(-1L);
		result = this.performRequest(6, URL);
		return result;
	}
	
	/**
	 * Unlike the other verbs, post sets FReadUsingEvent and attaches no stream, so the body does
	 * not come from FDataStreams here.
	 */
	public final int post(String URL)
	{
		int result = 0;
		FReadUsingEvent = true;
		((java.util.ArrayList)FDataStreams).clear();
		((TElHTTPParams)this.FRequestParameters).setContentLength(-1L);
		result = performRequest(2, URL);
		return result;
	}
	
}
