// Stand-in for outside code: one part of a multipart request (field value or stream, and its part headers); it only holds values.
package ObnoRix.HTTPCommon;

import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBaseObject;

public class TElHTTPMultipartPart extends TSBBaseObject
{
    protected TElStream FStream;               // null: a text part sending FieldValue
    protected boolean FCloseStream;
    protected String FFieldName = "";
    protected String FFieldValue = "";
    protected String FFilename = "";
    protected String FContentType = "";
    protected String FContentID = "";
    protected String FContentTransferEncoding = "";
    protected String FContentDescription = "";
    protected String FContentDisposition = "";
    protected TElStringList FCustomHeaders = new TElStringList();

    public TElHTTPMultipartPart() { super(); }

    @Override
    public void Destroy()
    {
        FCustomHeaders.Free();
        super.Destroy();
    }

    public TElStream getStream() { return FStream; }
    public void setStream(TElStream Value) { FStream = Value; }
    public boolean getCloseStream() { return FCloseStream; }
    public void setCloseStream(boolean Value) { FCloseStream = Value; }
    public String getFieldName() { return FFieldName; }
    public void setFieldName(String Value) { FFieldName = Value; }
    public String getFieldValue() { return FFieldValue; }
    public void setFieldValue(String Value) { FFieldValue = Value; }
    public String getFilename() { return FFilename; }
    public void setFilename(String Value) { FFilename = Value; }
    public String getContentType() { return FContentType; }
    public void setContentType(String Value) { FContentType = Value; }
    public String getContentID() { return FContentID; }
    public void setContentID(String Value) { FContentID = Value; }
    public String getContentTransferEncoding() { return FContentTransferEncoding; }
    public void setContentTransferEncoding(String Value) { FContentTransferEncoding = Value; }
    public String getContentDescription() { return FContentDescription; }
    public void setContentDescription(String Value) { FContentDescription = Value; }
    public String getContentDisposition() { return FContentDisposition; }
    public void setContentDisposition(String Value) { FContentDisposition = Value; }
    public TElStringList getCustomHeaders() { return FCustomHeaders; }
}
