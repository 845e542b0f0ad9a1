// Stand-in for outside code: a certificate revocation list parsed from DER or PEM bytes.
// Hands on to java.security.cert.CertificateFactory.generateCRL.
package ObnoRix.Base;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.Base64;

public class TElCertificateRevocationList extends TElAbstractCRL
{
    private static final int ERROR_INVALID_FORMAT = 1;   // not DER / no PEM block
    private static final int ERROR_INVALID_CRL = 2;      // the encoding holds no valid CRL
    private static final String PEM_BEGIN = "-----BEGIN X509 CRL-----";

    protected X509CRL FCRL;

    public TElCertificateRevocationList()
    {
        super();
    }

    public int loadFromBuffer(byte[] Buffer, int StartIndex, int Count)
    {
        // DER: a SEQUENCE tag first
        if (Buffer == null || Count <= 0 || StartIndex < 0 || StartIndex + Count > Buffer.length || Buffer[StartIndex] != 0x30)
            return ERROR_INVALID_FORMAT;
        return parse(Buffer, StartIndex, Count);
    }

    public int loadFromBufferPEM(byte[] Buffer, String Passphrase)
    {
        // CRLs are never encrypted, so the passphrase is not needed
        String Text = Buffer == null ? "" : new String(Buffer, StandardCharsets.ISO_8859_1);
        int Begin = Text.indexOf(PEM_BEGIN);
        int End = Begin < 0 ? -1 : Text.indexOf("-----END X509 CRL-----", Begin);
        if (End < 0)
            return ERROR_INVALID_FORMAT;
        byte[] Der;
        try
        {
            Der = Base64.getMimeDecoder().decode(Text.substring(Begin + PEM_BEGIN.length(), End).trim());
        }
        catch (IllegalArgumentException e)
        {
            return ERROR_INVALID_FORMAT;
        }
        return Der.length == 0 ? ERROR_INVALID_FORMAT : parse(Der, 0, Der.length);
    }

    private int parse(byte[] Buffer, int StartIndex, int Count)
    {
        try
        {
            FCRL = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(Buffer, StartIndex, Count));
            return 0;
        }
        catch (Exception e)
        {
            FCRL = null;
            return ERROR_INVALID_CRL;
        }
    }
}
