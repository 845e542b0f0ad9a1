/*
 * Wraps a callback that is told about a WebSocket client object. invoke passes the sender and that
 * client to the base class in one argument array. The three plain constructors forward a
 * target-and-method description or a TMethod unchanged.
 */
package ObnoRix.HTTPClient;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBHTTPWebSocketConnectionEstablishedEvent extends FpcBaseProcVarType {
  
  public TSBHTTPWebSocketConnectionEstablishedEvent(Object inst, String methodName, 
                                                    Class<?>[] argTypes) {
    super(inst, methodName, argTypes);
  }
  
  public TSBHTTPWebSocketConnectionEstablishedEvent(TMethod pm) {
    super(pm);
  }
  
  public TSBHTTPWebSocketConnectionEstablishedEvent() {
    super();
  }
  
  public final void invoke(TObject Sender, TElWebSocketClient WSClient)  {
    invokeObjectFunc(new Object[]{ Sender, WSClient });
  }
  
  public static interface Callback {
    void tsbhttpWebSocketConnectionEstablishedEventCallback(TObject Sender, 
                                                            TElWebSocketClient WSClient);
  }
  
  /**
   * Binds cb under the literal method name with parameter types TObject and TElWebSocketClient,
   * which must match the Callback method's signature exactly.
   */
  public TSBHTTPWebSocketConnectionEstablishedEvent(Callback cb) {
    super(
      cb, 
      "tsbhttpWebSocketConnectionEstablishedEventCallback", 
      new Class[]{ TObject.class, TElWebSocketClient.class });
  }
}
