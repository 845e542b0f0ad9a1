// Stand-in for outside code: an upload queue entry (a stream, its start offset and whether to free it once sent).
package ObnoRix.Base;

public class TElDataStream extends TSBBaseObject
{
    private TElStream FStream;
    private boolean FFreeOnSent;
    private long FStart;

    public TElDataStream(byte[] Data)
    {
        TElMemoryStream S = new TElMemoryStream();
        if (Data != null)
            S.write(Data, 0, Data.length);
        S.setPosition(0);
        FStream = S;
        FFreeOnSent = true;
        FStart = 0;
    }

    public TElDataStream(TElStream Stream, boolean FreeOnSent)
    {
        FStream = Stream;
        FFreeOnSent = FreeOnSent;
        FStart = Stream == null ? 0 : Stream.getPosition();
    }

    public TElStream getStream()
    {
        return FStream;
    }

    public void setStream(TElStream Value)
    {
        FStream = Value;
    }

    public boolean getFreeOnSent()
    {
        return FFreeOnSent;
    }

    public long getStart()
    {
        return FStart;
    }

    @Override
    public void Destroy()
    {
        if (FFreeOnSent && FStream != null)
            FStream.Free();
        FStream = null;
        super.Destroy();
    }
}
