// Stand-in for outside code: HTTP method names (indexed by method number - 1), version strings and status-line version tokens.
package ObnoRix.Base;

import java.nio.charset.StandardCharsets;

public final class SBHTTPSConstants
{
    private SBHTTPSConstants() { }

    public static String[] HTTPCommandStrings = { "GET", "POST", "HEAD", "OPTIONS", "DELETE", "TRACE", "PUT" };
    public static String[] HTTPVersionStrings = { "HTTP/1.0", "HTTP/1.1" };
    public static byte[] HTTP10ByteArray = "HTTP/1.0".getBytes(StandardCharsets.US_ASCII);
    public static byte[] HTTP11ByteArray = "HTTP/1.1".getBytes(StandardCharsets.US_ASCII);
}
