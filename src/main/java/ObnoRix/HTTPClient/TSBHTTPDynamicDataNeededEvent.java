/*
 * Wraps a callback asked to fill a byte buffer. invoke packs the sender, the buffer, the requested
 * count and an integer holder into one argument array for the base class. The Callback constructor
 * binds any implementation by its method name and parameter types.
 */
package ObnoRix.HTTPClient;

import ObnoRix.Base.TSBInteger;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBHTTPDynamicDataNeededEvent extends FpcBaseProcVarType {
  
  public TSBHTTPDynamicDataNeededEvent(Object inst, String methodName, Class<?>[] argTypes) {
    super(inst, methodName, argTypes);
  }
  
  public TSBHTTPDynamicDataNeededEvent(TMethod pm) {
    super(pm);
  }
  
  public TSBHTTPDynamicDataNeededEvent() {
    super();
  }
  
  /**
   * Read is passed as the holder object itself, so a value the callee stores in it is visible to
   * the caller through that same object; ToRead is boxed.
   */
  public final void invoke(TObject Sender, byte[] Buffer, int ToRead, 
                           TSBInteger Read)  {
    invokeObjectFunc(new Object[]{ Sender, Buffer, ToRead, Read });
  }
  
  public static interface Callback {
    void tsbhttpDynamicDataNeededEventCallback(TObject Sender, byte[] Buffer, int ToRead, 
                                               TSBInteger Read);
  }
  
  public TSBHTTPDynamicDataNeededEvent(Callback cb) {
    super(
      cb, 
      "tsbhttpDynamicDataNeededEventCallback", 
      new Class[]{ TObject.class, byte[].class, int.class, TSBInteger.class });
  }
}
