// Stand-in for outside code: random bytes. Hands on to java.security.SecureRandom.
package ObnoRix.Base;

import java.security.SecureRandom;

public final class SBRandom
{
    private SBRandom() { }

    private static final SecureRandom FRandom = new SecureRandom();

    public static void sbRndSeed(byte[] Seed)
    {
        if (Seed != null && Seed.length > 0)
            FRandom.setSeed(Seed); // supplements, never replaces, the seed
    }

    public static void sbRndGenerate(byte[] Buffer, int Count)
    {
        byte[] Tmp = new byte[Math.min(Count, Buffer.length)];
        FRandom.nextBytes(Tmp);
        System.arraycopy(Tmp, 0, Buffer, 0, Tmp.length);
    }
}
