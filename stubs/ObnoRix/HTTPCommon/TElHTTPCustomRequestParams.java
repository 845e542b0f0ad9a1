// Stand-in for outside code: request header parameters (Accept, Host, credentials, User-Agent, Connection, ...); it only holds values.
package ObnoRix.HTTPCommon;

public class TElHTTPCustomRequestParams extends TElHTTPParams
{
    protected String FAccept = "";
    protected String FAcceptCharset = "";
    protected String FAcceptLanguage = "";
    protected String FHost = "";
    protected String FFrom = "";
    protected String FAuthorization = "";
    protected String FUsername = "";
    protected String FPassword = "";          // also the OAuth2 bearer token
    protected String FReferer = "";
    protected String FUserAgent = "";
    protected String FConnection = "";
    protected String FIfMatch = "";
    protected String FIfNoneMatch = "";

    public TElHTTPCustomRequestParams() { super(); }

    @Override
    public void assign(TElHTTPParams Source)
    {
        super.assign(Source);
        if (Source instanceof TElHTTPCustomRequestParams)
        {
            TElHTTPCustomRequestParams S = (TElHTTPCustomRequestParams) Source;
            FAccept = S.FAccept;
            FAcceptCharset = S.FAcceptCharset;
            FAcceptLanguage = S.FAcceptLanguage;
            FHost = S.FHost;
            FFrom = S.FFrom;
            FAuthorization = S.FAuthorization;
            FUsername = S.FUsername;
            FPassword = S.FPassword;
            FReferer = S.FReferer;
            FUserAgent = S.FUserAgent;
            FConnection = S.FConnection;
            FIfMatch = S.FIfMatch;
            FIfNoneMatch = S.FIfNoneMatch;
        }
    }

    public String getAccept() { return FAccept; }
    public void setAccept(String Value) { FAccept = Value; }
    public String getAcceptCharset() { return FAcceptCharset; }
    public void setAcceptCharset(String Value) { FAcceptCharset = Value; }
    public String getAcceptLanguage() { return FAcceptLanguage; }
    public void setAcceptLanguage(String Value) { FAcceptLanguage = Value; }
    public String getHost() { return FHost; }
    public void setHost(String Value) { FHost = Value; }
    public String getFrom() { return FFrom; }
    public void setFrom(String Value) { FFrom = Value; }
    public String getAuthorization() { return FAuthorization; }
    public void setAuthorization(String Value) { FAuthorization = Value; }
    public String getUsername() { return FUsername; }
    public void setUsername(String Value) { FUsername = Value; }
    public String getPassword() { return FPassword; }
    public void setPassword(String Value) { FPassword = Value; }
    public String getReferer() { return FReferer; }
    public void setReferer(String Value) { FReferer = Value; }
    public String getUserAgent() { return FUserAgent; }
    public void setUserAgent(String Value) { FUserAgent = Value; }
    public String getConnection() { return FConnection; }
    public void setConnection(String Value) { FConnection = Value; }
    public String getIfMatch() { return FIfMatch; }
    public void setIfMatch(String Value) { FIfMatch = Value; }
    public String getIfNoneMatch() { return FIfNoneMatch; }
    public void setIfNoneMatch(String Value) { FIfNoneMatch = Value; }
}
