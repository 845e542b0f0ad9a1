/*
 * Wraps a callback that takes a sender and an int response code; invoke boxes the code into the
 * argument array it hands to the base class.
 */
package ObnoRix.HTTPClient;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBHTTPTSPErrorEvent extends FpcBaseProcVarType {
  
  public TSBHTTPTSPErrorEvent(Object inst, String methodName, Class<?>[] argTypes) {
    super(inst, methodName, argTypes);
  }
  
  public TSBHTTPTSPErrorEvent(TMethod pm) {
    super(pm);
  }
  
  public TSBHTTPTSPErrorEvent() {
    super();
  }
  
  public final void invoke(TObject Sender, int ResponseCode)  {
    invokeObjectFunc(new Object[]{ Sender, ResponseCode });
  }
  
  public static interface Callback {
    void tsbhttptspErrorEventCallback(TObject Sender, int ResponseCode);
  }
  
  /**
   * The name string and the Class array must stay equal to the Callback method's name and
   * parameters, since these are all the base receives to bind cb.
   */
  public TSBHTTPTSPErrorEvent(Callback cb) {
    super(
      cb, 
      "tsbhttptspErrorEventCallback", 
      new Class[]{ TObject.class, int.class });
  }
}
