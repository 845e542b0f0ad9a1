// Stand-in for outside code: the base of a user-supplied SAML adapter; the base hooks do nothing, a subclass overrides them.
package ObnoRix.HTTPCommon;

import ObnoRix.Base.TSBBaseObject;

public abstract class TElCustomSAMLAdapter extends TSBBaseObject
{
    public void reset() { }
    public void handleReadyData(byte[] Buf) { }
    public void handleDocumentEnd(TElHTTPSClientParams Params) { }
    public void handleRedirection(TElHTTPSClientParams Params) { }
    public void handlePerformExchange(TElHTTPSClientParams Params) { }
}
