// Stand-in for outside code: shared byte constants (space and CRLF).
package ObnoRix.Base;

public final class SBConstants
{
    private SBConstants() { }

    public static TByteArrayConst SpaceByteArray = new TByteArrayConst(new byte[] { 0x20 });
    public static TByteArrayConst CRLFByteArray = new TByteArrayConst(new byte[] { 13, 10 });
}
