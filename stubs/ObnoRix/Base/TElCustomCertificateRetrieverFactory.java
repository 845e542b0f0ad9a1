// Stand-in for outside code: the base of a factory that hands out certificate retrievers for the
// locations it supports; registered with TElCertificateRetrieverManager.
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public abstract class TElCustomCertificateRetrieverFactory extends TSBBaseObject
{
    public TElCustomCertificateRetrieverFactory()
    {
        super();
    }

    public abstract boolean supportsLocation(TSBGeneralName NameType, String URI);

    public abstract TElCustomCertificateRetriever getClientInstance(TObject Validator);
}
