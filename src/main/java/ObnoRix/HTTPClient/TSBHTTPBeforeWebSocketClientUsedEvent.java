/*
 * Wraps a callable target for a notification that carries a sender, a TElWebSocketClient and the
 * TElHTTPSClient involved. The target is given as an instance and method name, a TMethod, or a
 * Callback implementation whose method is bound by name. invoke forwards the three arguments in
 * that order and ignores any result.
 */
package ObnoRix.HTTPClient;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBHTTPBeforeWebSocketClientUsedEvent extends FpcBaseProcVarType {
    public TSBHTTPBeforeWebSocketClientUsedEvent(Object inst, String methodName, Class[] argTypes) {
        super(inst, methodName, argTypes);
    }

    public TSBHTTPBeforeWebSocketClientUsedEvent(TMethod meth) {
        super(meth);
    }

    public TSBHTTPBeforeWebSocketClientUsedEvent() {
    }

    public final void invoke(TObject Sender, TElWebSocketClient WSClient, TElHTTPSClient HTTPClient) {
        invokeObjectFunc(new Object[] { Sender, WSClient, HTTPClient });
    }

    public TSBHTTPBeforeWebSocketClientUsedEvent(Callback intf) {
        super(intf, "tsbhttpBeforeWebSocketClientUsedEventCallback", new Class[] { TObject.class, TElWebSocketClient.class, TElHTTPSClient.class });
    }

    public interface Callback {
        void tsbhttpBeforeWebSocketClientUsedEventCallback(TObject Sender, TElWebSocketClient WSClient, TElHTTPSClient HTTPClient);
    }
}
