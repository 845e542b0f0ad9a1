// Stand-in for outside code: array, time and object helpers and the licence functions. Holds no licence key and accepts none: no package is included. Hands on to java.lang.System and java.util.Arrays.
package ObnoRix.Base;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import org.freepascal.rtl.TObject;

public final class SBUtils
{
    private SBUtils() { }

    private static final java.util.List<Object> FGlobalObjects = new java.util.ArrayList<>();

    // No key exists in this build, so there is nothing to check.
    public static void checkLicenseKey(int Pkg) { }

    public static boolean swSPackageIncluded(int Pkg) { return false; }

    // The stand-in knows no trial period.
    public static int getTimeLen() { return 1; }

    public static int getRemainingDays() { return 0; }

    public static byte[] emptyArray() { return new byte[0]; }

    public static void freeAndNil(Object[] Obj)
    {
        Object O = Obj[0];
        Obj[0] = null;
        if (O instanceof TObject)
            ((TObject) O).Free();
    }

    // True means the caller rethrows; only licence errors must never be swallowed.
    public static boolean defaultExceptionHandler(Exception E) { return E instanceof EElLicenseError; }

    public static void setLength(byte[][] Arr, int Len)
    {
        Arr[0] = Arr[0] == null ? new byte[Len] : Arrays.copyOf(Arr[0], Len);
    }

    public static void setLength(byte[][][] Arr, int Len)
    {
        Arr[0] = Arr[0] == null ? new byte[Len][] : Arrays.copyOf(Arr[0], Len);
    }

    // Drops the reference only; the contents stay intact for other holders.
    public static void releaseString(String[] S) { S[0] = ""; }

    public static void releaseArray(byte[][] A) { A[0] = new byte[0]; }

    public static byte[] bytesOfString(String S) { return (S == null ? "" : S).getBytes(StandardCharsets.ISO_8859_1); }

    public static String stringOfBytes(byte[] B) { return B == null ? "" : new String(B, StandardCharsets.ISO_8859_1); }

    public static boolean compareMem(byte[] A, byte[] B)
    {
        return Arrays.equals(A == null ? new byte[0] : A, B == null ? new byte[0] : B);
    }

    public static Date now() { return new Date(); }

    public static Date utcNow() { return new Date(); }

    // Monotonic milliseconds.
    public static long getTickCount() { return System.nanoTime() / 1000000L; }

    public static byte[] sbConcatArrays(byte[] A, byte[] B)
    {
        byte[] X = A == null ? new byte[0] : A, Y = B == null ? new byte[0] : B;
        byte[] R = Arrays.copyOf(X, X.length + Y.length);
        System.arraycopy(Y, 0, R, X.length, Y.length);
        return R;
    }

    public static void sbMove(byte[] Src, int SrcOffset, byte[] Dst, int DstOffset, int Size)
    {
        if (Size > 0)
            System.arraycopy(Src, SrcOffset, Dst, DstOffset, Size);
    }

    public static long min(long A, long B) { return Math.min(A, B); }

    public static byte[] cloneArray(byte[] A, int StartIndex, int Count) { return Arrays.copyOfRange(A, StartIndex, StartIndex + Count); }

    // Keeps singletons alive for the life of the process.
    public static void registerGlobalObject(Object Obj)
    {
        synchronized (FGlobalObjects)
        {
            if (!FGlobalObjects.contains(Obj))
                FGlobalObjects.add(Obj);
        }
    }
}
