// Stand-in for outside code: the process-wide certificate retriever manager (see
// SBCertRetriever). It keeps the registered factories and hands out a retriever for a location.
package ObnoRix.Base;

import java.util.ArrayList;

import org.freepascal.rtl.TObject;

public class TElCertificateRetrieverManager extends TSBBaseObject
{
    int FRefCount;
    protected final ArrayList<TElCustomCertificateRetrieverFactory> FFactories = new ArrayList<>();

    public void registerCertificateRetrieverFactory(TElCustomCertificateRetrieverFactory Factory)
    {
        if (Factory != null && !FFactories.contains(Factory))
            FFactories.add(Factory);
    }

    // A retriever from the first registered factory that supports the location, or null.
    public TElCustomCertificateRetriever findCertificateRetriever(TSBGeneralName NameType, String URI, TObject Validator)
    {
        for (TElCustomCertificateRetrieverFactory Factory : FFactories)
            if (Factory.supportsLocation(NameType, URI))
                return Factory.getClientInstance(Validator);
        return null;
    }
}
