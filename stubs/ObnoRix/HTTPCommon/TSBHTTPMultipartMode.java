// Stand-in for outside code: the multipart request mode (0 form-data, 1 related).
package ObnoRix.HTTPCommon;

public enum TSBHTTPMultipartMode
{
    hmpFormData,
    hmpOrdinal1;

    public int fpcOrdinal() { return ordinal(); }
}
