// Stand-in for outside code: the HTTP protocol versions (ordinal 0 = HTTP/1.0, 1 = HTTP/1.1).
package ObnoRix.Base;

public enum TSBHTTPVersion
{
    hvHTTP10, hvHTTP11;

    public int fpcOrdinal() { return ordinal(); }
}
