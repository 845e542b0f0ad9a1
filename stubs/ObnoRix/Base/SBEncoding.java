// Stand-in for outside code: base64 and form-url encoding. Hands on to java.util.Base64 and java.net.URLEncoder.
package ObnoRix.Base;

import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class SBEncoding
{
    private SBEncoding() { }

    public static String base64EncodeString(String S, boolean WrapLines)
    {
        return base64EncodeArray((S == null ? "" : S).getBytes(StandardCharsets.UTF_8), WrapLines);
    }

    public static String base64EncodeArray(byte[] Data, boolean WrapLines)
    {
        Base64.Encoder Enc = WrapLines ? Base64.getMimeEncoder(76, new byte[] { 13, 10 }) : Base64.getEncoder();
        return Enc.encodeToString(Data == null ? new byte[0] : Data);
    }

    public static String urlEncode(String S, String Charset)
    {
        try
        {
            Charset Cs = SBStrUtils.stringIsEmpty(Charset) ? StandardCharsets.UTF_8 : java.nio.charset.Charset.forName(Charset);
            return URLEncoder.encode(S == null ? "" : S, Cs);
        }
        catch (IllegalArgumentException E)
        {
            throw new EObnoRixError("Unsupported charset " + Charset, E);
        }
    }
}
