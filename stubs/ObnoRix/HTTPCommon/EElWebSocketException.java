// Stand-in for outside code: the WebSocket error (unchecked, an EObnoRixError).
package ObnoRix.HTTPCommon;

import ObnoRix.Base.EObnoRixError;

public class EElWebSocketException extends EObnoRixError
{
    public EElWebSocketException(String AMessage) { super(AMessage); }
}
