// Stand-in for outside code: a growable in-memory stream. Hands on to a plain byte array.
package ObnoRix.Base;

public class TElMemoryStream extends TElStream
{
    private byte[] FData = new byte[0];
    private int FSize;
    private int FPosition;

    public TElMemoryStream()
    {
        super();
    }

    @Override
    public long getSize()
    {
        return FSize;
    }

    @Override
    public void setSize(long Value)
    {
        int NewSize = (int) Math.max(0, Value);
        ensure(NewSize);
        if (NewSize < FSize)
            java.util.Arrays.fill(FData, NewSize, FSize, (byte) 0);
        FSize = NewSize;
        if (FPosition > FSize)
            FPosition = FSize;
    }

    @Override
    public long getPosition()
    {
        return FPosition;
    }

    @Override
    public void setPosition(long Value)
    {
        FPosition = (int) Math.max(0, Value);
    }

    @Override
    public int read(byte[] Buffer, int Offset, int Count)
    {
        int N = Math.max(0, Math.min(Count, FSize - FPosition));
        System.arraycopy(FData, FPosition, Buffer, Offset, N);
        FPosition += N;
        return N;
    }

    @Override
    public int write(byte[] Buffer, int Offset, int Count)
    {
        if (Count <= 0)
            return 0;
        ensure(FPosition + Count);
        System.arraycopy(Buffer, Offset, FData, FPosition, Count);
        FPosition += Count;
        if (FPosition > FSize)
            FSize = FPosition;
        return Count;
    }

    private void ensure(int Capacity)
    {
        if (Capacity > FData.length)
            FData = java.util.Arrays.copyOf(FData, Math.max(Capacity, FData.length * 2));
    }
}
