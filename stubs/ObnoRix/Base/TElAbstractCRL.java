// Stand-in for outside code: the base of a certificate revocation list that can be loaded from
// bytes. Both loaders return 0 on success and a non-zero code otherwise.
package ObnoRix.Base;

public abstract class TElAbstractCRL extends TSBBaseObject
{
    public abstract int loadFromBuffer(byte[] Buffer, int StartIndex, int Count);

    public abstract int loadFromBufferPEM(byte[] Buffer, String Passphrase);
}
