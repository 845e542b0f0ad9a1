// Stand-in for outside code: the base of a factory that hands out OCSP clients for the locations
// it supports; registered with TElOCSPClientManager.
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public abstract class TElCustomOCSPClientFactory extends TSBBaseObject
{
    public TElCustomOCSPClientFactory()
    {
        super();
    }

    public abstract boolean supportsLocation(String URI);

    public abstract TElOCSPClient getClientInstance(TObject Validator);
}
