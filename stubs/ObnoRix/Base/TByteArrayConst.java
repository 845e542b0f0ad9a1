// Stand-in for outside code: a constant byte array; assign hands out a copy.
package ObnoRix.Base;

public final class TByteArrayConst extends TSBBaseObject
{
    private final byte[] FData;

    TByteArrayConst(byte[] Data)
    {
        FData = Data.clone();
    }

    public static byte[] assign(TByteArrayConst Value)
    {
        return Value.FData.clone();
    }
}
