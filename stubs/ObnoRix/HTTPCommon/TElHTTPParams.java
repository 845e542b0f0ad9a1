// Stand-in for outside code: HTTP message parameters (content type, length, range, date, custom header lines, cookies); it only holds values.
package ObnoRix.HTTPCommon;

import java.util.Date;

import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBaseObject;

public class TElHTTPParams extends TSBBaseObject
{
    protected String FContentType = "";
    protected long FContentLength = -1;       // -1: no Content-Length header
    protected long FContentRangeStart = -1;   // the defaults give no Content-Range header
    protected long FContentRangeEnd = -1;
    protected long FContentRangeFullSize = -1;
    protected Date FDate = new Date(0);       // time 0: no Date header
    protected TElStringList FCustomHeaders = new TElStringList();
    protected TElStringList FCookies = new TElStringList();

    public TElHTTPParams() { super(); }

    @Override
    public void Destroy()
    {
        FCustomHeaders.Free();
        FCookies.Free();
        super.Destroy();
    }

    public void assign(TElHTTPParams Source)
    {
        FContentType = Source.FContentType;
        FContentLength = Source.FContentLength;
        FContentRangeStart = Source.FContentRangeStart;
        FContentRangeEnd = Source.FContentRangeEnd;
        FContentRangeFullSize = Source.FContentRangeFullSize;
        FDate = new Date(Source.FDate.getTime());
        FCustomHeaders.assign(Source.FCustomHeaders);
        FCookies.assign(Source.FCookies);
    }

    public String getContentType() { return FContentType; }
    public void setContentType(String Value) { FContentType = Value == null ? "" : Value; }
    public long getContentLength() { return FContentLength; }
    public void setContentLength(long Value) { FContentLength = Value; }
    public long getContentRangeStart() { return FContentRangeStart; }
    public void setContentRangeStart(long Value) { FContentRangeStart = Value; }
    public long getContentRangeEnd() { return FContentRangeEnd; }
    public void setContentRangeEnd(long Value) { FContentRangeEnd = Value; }
    public long getContentRangeFullSize() { return FContentRangeFullSize; }
    public void setContentRangeFullSize(long Value) { FContentRangeFullSize = Value; }
    public Date getDate() { return FDate; }
    public void setDate(Date Value) { FDate = Value == null ? new Date(0) : Value; }
    public TElStringList getCustomHeaders() { return FCustomHeaders; }
    public TElStringList getCookies() { return FCookies; }
}
