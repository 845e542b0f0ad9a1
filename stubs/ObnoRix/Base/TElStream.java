// Stand-in for outside code: the abstract byte stream (position, size, read, write) that concrete streams implement.
package ObnoRix.Base;

public abstract class TElStream extends TSBBaseObject
{
    // Below 0 means the size is unknown.
    public abstract long getSize();

    public abstract void setSize(long Value);

    public abstract long getPosition();

    public abstract void setPosition(long Value);

    // Returns the number of bytes read, 0 at the end.
    public abstract int read(byte[] Buffer, int Offset, int Count);

    public abstract int write(byte[] Buffer, int Offset, int Count);

    public long getLength()
    {
        return getSize();
    }
}
