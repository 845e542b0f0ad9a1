// Stand-in for outside code: string and byte helpers (1-based string positions, 0-based byte positions) and the URL parser. Hands on to java.lang.String and java.nio.charset.
package ObnoRix.Base;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class SBStrUtils
{
    private SBStrUtils() { }

    public static final String EmptyString = "";

    private static String nz(String S) { return S == null ? "" : S; }

    public static boolean stringIsEmpty(String S) { return S == null || S.isEmpty(); }

    // Strips characters <= ' ' at both ends.
    public static String stringTrim(String S) { return nz(S).trim(); }

    public static String format(String Fmt, Object[] Args)
    {
        return String.format(Locale.ROOT, nz(Fmt), Args == null ? new Object[0] : Args);
    }

    public static boolean stringSplitPV(String S, String[] Name, String[] Value)
    {
        return stringSplitPV(S, Name, Value, '=');
    }

    // Splits at the first Separator; without one, Name is S and Value "".
    public static boolean stringSplitPV(String S, String[] Name, String[] Value, char Separator)
    {
        String T = nz(S);
        int I = T.indexOf(Separator);
        if (I < 0)
        {
            Name[0] = T;
            Value[0] = "";
            return false;
        }
        Name[0] = T.substring(0, I);
        Value[0] = T.substring(I + 1);
        return true;
    }

    public static boolean stringStartsWith(String S, String SubS, boolean IgnoreCase)
    {
        String T = nz(S), P = nz(SubS);
        return T.regionMatches(IgnoreCase, 0, P, 0, P.length());
    }

    public static String stringToLower(String S) { return nz(S).toLowerCase(Locale.ROOT); }

    public static String stringToUpper(String S) { return nz(S).toUpperCase(Locale.ROOT); }

    public static String upperCase(String S) { return stringToUpper(S); }

    // 1-based; 0 when not found.
    public static int stringIndexOf(String S, String SubS) { return nz(S).indexOf(nz(SubS)) + 1; }

    public static int stringIndexOf(String S, char C) { return nz(S).indexOf(C) + 1; }

    public static String stringReplace(String S, String From, String To)
    {
        if (stringIsEmpty(From))
            return nz(S);
        return nz(S).replace(From, nz(To));
    }

    // 1-based StartIndex, Length characters, clamped to the string.
    public static String stringSubstring(String S, int StartIndex, int Length)
    {
        String T = nz(S);
        int B = Math.max(StartIndex - 1, 0);
        if (B >= T.length() || Length <= 0)
            return "";
        return T.substring(B, (int) Math.min((long) B + Length, T.length()));
    }

    // 1-based index of the last occurrence of SubS in S; 0 when none.
    public static int sbRightPos(String SubS, String S) { return nz(S).lastIndexOf(nz(SubS)) + 1; }

    public static String intToStr(long Value) { return Long.toString(Value); }

    public static int strToInt(String S)
    {
        try { return Integer.parseInt(nz(S).trim()); }
        catch (NumberFormatException E) { throw new EObnoRixError("'" + nz(S) + "' is not a valid integer value", E); }
    }

    public static long strToInt64(String S)
    {
        try { return Long.parseLong(nz(S).trim()); }
        catch (NumberFormatException E) { throw new EObnoRixError("'" + nz(S) + "' is not a valid integer value", E); }
    }

    public static boolean stringEquals(String A, String B) { return nz(A).equals(nz(B)); }

    public static boolean stringEquals(String A, String B, boolean IgnoreCase)
    {
        return IgnoreCase ? nz(A).equalsIgnoreCase(nz(B)) : nz(A).equals(nz(B));
    }

    // 0-based index of SubP in P from StartPos; -1 when not found.
    public static int sbPos(byte[] SubP, byte[] P, int StartPos)
    {
        if (SubP == null || P == null || SubP.length == 0)
            return -1;
        for (int I = Math.max(StartPos, 0); I <= P.length - SubP.length; I++)
        {
            int J = 0;
            while (J < SubP.length && P[I + J] == SubP[J])
                J++;
            if (J == SubP.length)
                return I;
        }
        return -1;
    }

    // Count is clamped to what is left; empty when Start is past the end.
    public static byte[] sbCopy(byte[] Data, int Start, int Size)
    {
        if (Data == null || Start < 0 || Start >= Data.length || Size <= 0)
            return new byte[0];
        int N = Math.min(Size, Data.length - Start);
        byte[] R = new byte[N];
        System.arraycopy(Data, Start, R, 0, N);
        return R;
    }

    public static byte[] sbCopy(byte[] Data) { return Data == null ? new byte[0] : Data.clone(); }

    public static void parseURL(String URL, boolean SingleNameIsPage, String[] Protocol, String[] Username, String[] Password,
        String[] Host, short[] Port, String[] Path, String[] Anchor, String[] Parameters)
    {
        parseURL(URL, SingleNameIsPage, Protocol, Username, Password, Host, Port, Path, Anchor, Parameters, "");
    }

    // Protocol without "://" (DefaultProtocol when absent); Port the explicit port or 0; Path from the first '/' after
    // the authority; Parameters the query with its '?'; Anchor the fragment without '#'. With SingleNameIsPage a
    // string with neither scheme nor "//" is all path.
    public static void parseURL(String URL, boolean SingleNameIsPage, String[] Protocol, String[] Username, String[] Password,
        String[] Host, short[] Port, String[] Path, String[] Anchor, String[] Parameters, String DefaultProtocol)
    {
        String S = nz(URL).trim();
        Protocol[0] = nz(DefaultProtocol);
        Username[0] = "";
        Password[0] = "";
        Host[0] = "";
        Port[0] = 0;
        Path[0] = "";
        Anchor[0] = "";
        Parameters[0] = "";

        int I = S.indexOf('#');
        if (I >= 0)
        {
            Anchor[0] = S.substring(I + 1);
            S = S.substring(0, I);
        }
        I = S.indexOf('?');
        if (I >= 0)
        {
            Parameters[0] = S.substring(I);
            S = S.substring(0, I);
        }

        boolean HasAuthority = true;
        I = S.indexOf("://");
        if (I > 0 && S.indexOf('/') > I)
        {
            Protocol[0] = S.substring(0, I);
            S = S.substring(I + 3);
        }
        else if (S.startsWith("//"))
            S = S.substring(2);
        else if (SingleNameIsPage)
            HasAuthority = false;

        if (!HasAuthority)
        {
            Path[0] = S;
            return;
        }

        I = S.indexOf('/');
        String Auth = I >= 0 ? S.substring(0, I) : S;
        Path[0] = I >= 0 ? S.substring(I) : "";

        I = Auth.lastIndexOf('@');
        if (I >= 0)
        {
            String UserInfo = Auth.substring(0, I);
            Auth = Auth.substring(I + 1);
            int J = UserInfo.indexOf(':');
            Username[0] = J >= 0 ? UserInfo.substring(0, J) : UserInfo;
            Password[0] = J >= 0 ? UserInfo.substring(J + 1) : "";
        }

        int PortSep = Auth.startsWith("[") ? Auth.indexOf(':', Math.max(Auth.indexOf(']'), 0)) : Auth.lastIndexOf(':');
        if (PortSep >= 0)
        {
            String P = Auth.substring(PortSep + 1);
            Auth = Auth.substring(0, PortSep);
            if (!P.isEmpty())
                Port[0] = (short) strToInt(P);
        }
        Host[0] = Auth;
    }

    public static byte[] encodeString(String S, String Charset)
    {
        try
        {
            Charset Cs = stringIsEmpty(Charset) ? StandardCharsets.UTF_8 : java.nio.charset.Charset.forName(Charset);
            return nz(S).getBytes(Cs);
        }
        catch (IllegalArgumentException E)
        {
            throw new EObnoRixError("Unsupported charset " + Charset, E);
        }
    }

    public static byte[] strToUTF8(String S) { return nz(S).getBytes(StandardCharsets.UTF_8); }

    public static String utf8ToStr(byte[] Data) { return Data == null ? "" : new String(Data, StandardCharsets.UTF_8); }
}
