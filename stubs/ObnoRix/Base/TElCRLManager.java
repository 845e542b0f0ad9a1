// Stand-in for outside code: the process-wide CRL manager (see SBCRLStorage). It keeps the
// registered retriever factories and hands out a retriever for a location.
package ObnoRix.Base;

import java.util.ArrayList;

import org.freepascal.rtl.TObject;

public class TElCRLManager extends TSBBaseObject
{
    int FRefCount;
    protected final ArrayList<TElCustomCRLRetrieverFactory> FFactories = new ArrayList<>();

    public void registerCRLRetrieverFactory(TElCustomCRLRetrieverFactory Factory)
    {
        if (Factory != null && !FFactories.contains(Factory))
            FFactories.add(Factory);
    }

    // A retriever from the first registered factory that supports the location, or null.
    public TElCustomCRLRetriever findCRLRetriever(TSBGeneralName NameType, String Location, TObject Validator)
    {
        for (TElCustomCRLRetrieverFactory Factory : FFactories)
            if (Factory.supports(NameType, Location))
                return Factory.getRetrieverInstance(Validator);
        return null;
    }
}
