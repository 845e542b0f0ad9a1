// Stand-in for outside code: the base of a CRL retriever; subclasses fetch a CRL from a location.
package ObnoRix.Base;

public abstract class TElCustomCRLRetriever extends TSBBaseObject
{
    public TElCustomCRLRetriever()
    {
        super();
    }

    public abstract boolean supports(TSBGeneralName NameType, String Location);

    public abstract TElAbstractCRL getCRL(TElX509Certificate Certificate, TElX509Certificate CACertificate, TSBGeneralName NameType, String Location);
}
