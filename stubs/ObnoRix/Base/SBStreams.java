// Stand-in for outside code: stream size and position helpers over TElStream.
package ObnoRix.Base;

public final class SBStreams
{
    private SBStreams() { }

    // For a stream of unknown size: its position once nothing more can be read, otherwise Long.MAX_VALUE.
    public static long streamSize(TElStream Stream)
    {
        long Size = Stream.getSize();
        if (Size >= 0)
            return Size;
        long Pos = Stream.getPosition();
        if (Stream.read(new byte[1], 0, 1) <= 0)
            return Pos;
        Stream.setPosition(Pos);
        return Long.MAX_VALUE;
    }

    public static long streamPosition(TElStream Stream)
    {
        return Stream.getPosition();
    }
}
