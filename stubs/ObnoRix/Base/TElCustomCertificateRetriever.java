// Stand-in for outside code: the base of a certificate retriever; subclasses fetch a certificate
// from a location.
package ObnoRix.Base;

public abstract class TElCustomCertificateRetriever extends TSBBaseObject
{
    public TElCustomCertificateRetriever()
    {
        super();
    }

    public TElCustomCertificateRetriever(TSBBaseObject Owner)
    {
        super();   // nothing here asks for the owner, so it is not kept
    }

    public abstract boolean supportsLocation(TSBGeneralName NameType, String URI);

    public abstract TElX509Certificate retrieveCertificate(TElX509Certificate Certificate, TSBGeneralName NameType, String URL);
}
