// Stand-in for outside code: the base of HTTP content/transfer coding processors; subclasses (and users) decode and encode.
package ObnoRix.HTTPCommon;

import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;

public abstract class TElHTTPEncodingProcessor extends TSBBaseObject
{
    protected boolean FEncoding;

    // Encoding is true on the request side, false on the response side; all coding state restarts.
    public void initialize(boolean Encoding)
    {
        FEncoding = Encoding;
        reset();
    }

    public void reset() { }

    // Returns the decoded bytes; Processed[0] is the number of input bytes consumed, and
    // NoMoreData is set true once the end of the coding has been consumed.
    public abstract byte[] decodeData(byte[] Buffer, int StartIndex, int Count, int[] Processed, TSBBoolean NoMoreData);

    public abstract byte[] encodeData(byte[] Buffer, int StartIndex, int Count);
}
