// Stand-in for outside code: the process-wide OCSP client manager (see SBOCSPClient). It keeps
// the registered client factories and hands out an OCSP client for a location.
package ObnoRix.Base;

import java.util.ArrayList;

import org.freepascal.rtl.TObject;

public class TElOCSPClientManager extends TSBBaseObject
{
    int FRefCount;
    protected final ArrayList<TElCustomOCSPClientFactory> FFactories = new ArrayList<>();

    public void registerOCSPClientFactory(TElCustomOCSPClientFactory Factory)
    {
        if (Factory != null && !FFactories.contains(Factory))
            FFactories.add(Factory);
    }

    // A client from the first registered factory that supports the location, or null.
    public TElOCSPClient findOCSPClient(String URI, TObject Validator)
    {
        for (TElCustomOCSPClientFactory Factory : FFactories)
            if (Factory.supportsLocation(URI))
                return Factory.getClientInstance(Validator);
        return null;
    }
}
