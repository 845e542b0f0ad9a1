// Stand-in for outside code: the request state handed to a SAML adapter and read back from it; it only holds values.
package ObnoRix.HTTPCommon;

import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBObjectList;

public class TElHTTPSClientParams extends TSBBaseObject
{
    protected boolean FDoReconnect;
    protected boolean FIntoDataRedirection;
    protected String FRelocationURL = "";
    protected int FRequestMethod;
    protected long FContentLength = -1;
    protected String FContentType = "";
    protected TSBObjectList FSentStreams;
    protected TSBObjectList FDataStreams;
    protected int FServerStatusCode;
    protected String FURL = "";
    protected String FNewURL = "";
    protected boolean FAllowRedirection;

    public TElHTTPSClientParams() { super(); }

    public boolean getDoReconnect() { return FDoReconnect; }
    public void setDoReconnect(boolean Value) { FDoReconnect = Value; }
    public boolean getIntoDataRedirection() { return FIntoDataRedirection; }
    public void setIntoDataRedirection(boolean Value) { FIntoDataRedirection = Value; }
    public String getRelocationURL() { return FRelocationURL; }
    public void setRelocationURL(String Value) { FRelocationURL = Value; }
    public int getRequestMethod() { return FRequestMethod; }
    public void setRequestMethod(int Value) { FRequestMethod = Value; }
    public long getContentLength() { return FContentLength; }
    public void setContentLength(long Value) { FContentLength = Value; }
    public String getContentType() { return FContentType; }
    public void setContentType(String Value) { FContentType = Value; }
    public void setSentStreams(TSBObjectList Value) { FSentStreams = Value; }
    public void setDataStreams(TSBObjectList Value) { FDataStreams = Value; }
    public void setServerStatusCode(int Value) { FServerStatusCode = Value; }
    public void setURL(String Value) { FURL = Value; }
    public String getNewURL() { return FNewURL; }
    public void setNewURL(String Value) { FNewURL = Value; }
    public boolean getAllowRedirection() { return FAllowRedirection; }
    public void setAllowRedirection(boolean Value) { FAllowRedirection = Value; }
}
