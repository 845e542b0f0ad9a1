package ObnoRix.HTTPClient;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBHTTPVersion;
import ObnoRix.HTTPCommon.TElHTTPCustomRequestParams;
import ObnoRix.HTTPCommon.TElHTTPParams;
import ObnoRix.HTTPCommon.TElHTTPUtils;
import ObnoRix.SSLClient.TElCustomSimpleSSLClient;
import org.freepascal.rtl.system;

/// <summary>A simple client for HTTP and HTTPS requests.</summary>
public class TElHTTPSClient extends TElCustomSimpleSSLClient
{
	protected TSBHTTPVersion FVersion;
	protected TElHTTPRequestParams FRequestParameters;
	protected TElStringList FRequestHeaders;
	protected String FHTTPProxyUsername;
	protected String FHTTPProxyPassword;
	protected int FHTTPProxyAuthentication;
	protected TSBHTTPKeepAlivePolicy FKeepAlivePolicy;
	protected boolean FCurrentKeepAlive;
	protected boolean FNTLMAuth;
	protected boolean FDigestAuth;
	protected int FBasicStep;
	protected boolean FUseOAuth2;
	protected String FTargetHost;
	protected int FTargetPort;
	protected int FRequestMethod;
	protected String FCurUsername;
	protected String FCurPassword;
	
	protected final void setUpHeaders() {
		String ARange = "";
		// Every call rebuilds the headers from scratch, so nothing carries over from the previous
		// request.
		FRequestHeaders.clear();
		
		if (!SBStrUtils.stringIsEmpty(((TElHTTPCustomRequestParams) FRequestParameters).getAccept())) {
			setRequestHeader("Accept", ((TElHTTPCustomRequestParams) FRequestParameters).getAccept());
		}
		
		if (!SBStrUtils.stringIsEmpty(((TElHTTPCustomRequestParams) FRequestParameters).getAcceptCharset())) {
			setRequestHeader("Accept-Charset", ((TElHTTPCustomRequestParams) FRequestParameters).getAcceptCharset());
		}
		
		if (!SBStrUtils.stringIsEmpty(((TElHTTPCustomRequestParams) FRequestParameters).getAcceptLanguage())) {
			setRequestHeader("Accept-Language", ((TElHTTPCustomRequestParams) FRequestParameters).getAcceptLanguage());
		}
		
		if (!SBStrUtils.stringIsEmpty(((TElHTTPParams) FRequestParameters).getContentType())) {
			// only request methods that carry a body get a Content-Type
			switch (FRequestMethod) {
				case 0:
				case 2:
				case 7: {
						setRequestHeader("Content-Type", ((TElHTTPParams) FRequestParameters).getContentType());
					 }
					 break;
				
			}
		}
		
		// -1 means unset. A length of 0 still sends "Content-Length: 0".
		if (((TElHTTPParams) FRequestParameters).getContentLength() != -1) {
			setRequestHeader("Content-Length", SBStrUtils.intToStr(((TElHTTPParams) FRequestParameters).getContentLength()));
		}
		
		if ((((TElHTTPParams) FRequestParameters).getContentRangeStart() >= 0) && (((TElHTTPParams) FRequestParameters).getContentRangeEnd() > 0)) {
			ARange = "bytes " + SBStrUtils.intToStr(((TElHTTPParams) FRequestParameters).getContentRangeStart()) + "-" + SBStrUtils.intToStr(((TElHTTPParams) FRequestParameters).getContentRangeEnd()) + "/";
			if (((TElHTTPParams) FRequestParameters).getContentRangeFullSize() != -1) {
				ARange = ARange + SBStrUtils.intToStr(((TElHTTPParams) FRequestParameters).getContentRangeFullSize());
			}
			else {
				ARange = ARange +  "*";
			}
			
			setRequestHeader("Content-Range", ARange);
			ARange = "";
		}
		
		// A time of 0 (the epoch) means no Date header.
		if (((TElHTTPParams) FRequestParameters).getDate().getTime() != 0) {
			setRequestHeader("Date", TElHTTPUtils.dateTimeToHTTPTime(((TElHTTPParams) FRequestParameters).getDate()));
		}
		
		if (!SBStrUtils.stringIsEmpty(((TElHTTPCustomRequestParams) FRequestParameters).getHost())) {
			setRequestHeader("Host", ((TElHTTPCustomRequestParams) FRequestParameters).getHost());
		}
		else {
			// The port is appended only when it differs from the default for the scheme in use: 80
			// without SSL, 443 with SSL. For example, SSL on port 8443 sends "Host:
			// <FTargetHost>:8443".
			if ((!getEnabled() && (FTargetPort != 80)) || (getEnabled() && (FTargetPort != 443))) {
				ARange = FTargetHost + ":" + SBStrUtils.intToStr(FTargetPort);
				setRequestHeader("Host", ARange);
			}
			else {
				setRequestHeader("Host", FTargetHost);
			}
			
		}
		
		if (!SBStrUtils.stringIsEmpty(((TElHTTPCustomRequestParams) FRequestParameters).getFrom())) {
			setRequestHeader("From", ((TElHTTPCustomRequestParams) FRequestParameters).getFrom());
		}
		
		// An explicit Authorization value takes precedence over OAuth2, Basic and stored
		// credentials. A null value counts as empty.
		if (((((TElHTTPCustomRequestParams) FRequestParameters).getAuthorization() == null) ? 0 : ((TElHTTPCustomRequestParams) FRequestParameters).getAuthorization().length()) == 0) {
			// The password field is sent as the bearer token.
			if (FUseOAuth2 && !SBStrUtils.stringIsEmpty(((TElHTTPCustomRequestParams) FRequestParameters).getPassword())) {
				setRequestHeader("Authorization", "Bearer " + ((TElHTTPCustomRequestParams) FRequestParameters).getPassword());
			}
			else {
				if ((((FCurUsername == null) ? 0 : FCurUsername.length()) != 0) || (((FCurPassword == null) ? 0 : FCurPassword.length()) != 0)) {
					// With NTLM or Digest enabled and FBasicStep still 0, no Authorization header
					// is added here, even when credentials are set.
					if ((FNTLMAuth || FDigestAuth) && (FBasicStep == 0)) {
					}
					else {
						setRequestHeader("Authorization", "Basic " + encodeUsername(FCurUsername, FCurPassword));
					}
					
				}
				
			}
			
		}
		else {
			setRequestHeader("Authorization", ((TElHTTPCustomRequestParams) FRequestParameters).getAuthorization());
		}
		
		if (!SBStrUtils.stringIsEmpty(FHTTPProxyUsername) && getUseHTTPProxy() && (FHTTPProxyAuthentication == 1)) {
			setRequestHeader("Proxy-Authorization", "Basic " + encodeUsername(FHTTPProxyUsername, FHTTPProxyPassword));
		}
		
		if (!SBStrUtils.stringIsEmpty(((TElHTTPCustomRequestParams) FRequestParameters).getReferer())) {
			setRequestHeader("Referer", ((TElHTTPCustomRequestParams) FRequestParameters).getReferer());
		}
		
		// time-limited builds announce the remaining days in the User-Agent
		if ((SBUtils.getTimeLen() & 0xffffffffL) != 1L) {
			((TElHTTPCustomRequestParams) FRequestParameters).setUserAgent(String.format(userAgentTemplate, SBUtils.getRemainingDays()));
		}
		
		if (!SBStrUtils.stringIsEmpty(((TElHTTPCustomRequestParams) FRequestParameters).getUserAgent())) {
			setRequestHeader("User-Agent", ((TElHTTPCustomRequestParams) FRequestParameters).getUserAgent());
		}
		
		if (getUseCompression()) {
			setRequestHeader("Accept-Encoding", "gzip, deflate");
		}
		
		// This is set before the Connection header is chosen below.
		if (FNTLMAuth || FDigestAuth) {
			setKeepAlivePolicy(TSBHTTPKeepAlivePolicy.kapPreferKeepAlive);
		}
		
		if (!SBStrUtils.stringIsEmpty(((TElHTTPCustomRequestParams) FRequestParameters).getConnection())) {
			setRequestHeader("Connection", ((TElHTTPCustomRequestParams) FRequestParameters).getConnection());
		}
		else {
			// An explicit Connection value bypasses the keep-alive policy, and FCurrentKeepAlive
			// is then left as it was from the previous call.
			switch (FKeepAlivePolicy.fpcOrdinal()) {
				case 0: {
						if (FVersion.fpcOrdinal() == 0) {
							setRequestHeader("Connection", "Close");
							FCurrentKeepAlive = false;
						}
						else {
							setRequestHeader("Connection", "keep-alive");
							FCurrentKeepAlive = true;
						}
						
					 }
					 break;
				case 1: {
						setRequestHeader("Connection", "keep-alive");
						FCurrentKeepAlive = true;
					 }
					 break;
				// No Connection header is sent for this policy. Keep-alive is assumed unless the
				// version ordinal is 0.
				case 2: {
						FCurrentKeepAlive = (FVersion.fpcOrdinal() == 0) ? false : true;
					 }
					 break;
				case 3: {
						setRequestHeader("Connection", "Close");
						FCurrentKeepAlive = false;
					 }
					 break;
				
			}
		}
		
		if (!SBStrUtils.stringIsEmpty(((TElHTTPCustomRequestParams) FRequestParameters).getIfMatch())) {
			setRequestHeader("If-Match", ((TElHTTPCustomRequestParams) FRequestParameters).getIfMatch());
		}
		
		if (!SBStrUtils.stringIsEmpty(((TElHTTPCustomRequestParams) FRequestParameters).getIfNoneMatch())) {
			setRequestHeader("If-None-Match", ((TElHTTPCustomRequestParams) FRequestParameters).getIfNoneMatch());
		}
		
		// Custom headers are merged last, after all computed headers.
		if (((TElHTTPParams) FRequestParameters).getCustomHeaders().getCount() > 0) {
			TElHTTPUtils.mergeHeaders(((TElHTTPParams) FRequestParameters).getCustomHeaders(), FRequestHeaders);
		}
		
	}
	
	static String userAgentTemplate = "Mozilla/5.0 (ObnoRix; This is a TIME-LIMITED version that will expire in %d days)";
}
