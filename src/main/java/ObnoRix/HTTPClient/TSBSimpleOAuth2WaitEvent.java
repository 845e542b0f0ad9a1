/*
 * Wraps a callback given a sender, an int time-left count and a stop-flag holder; invoke passes
 * all three to the base class as one argument array.
 */
package ObnoRix.HTTPClient;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSimpleOAuth2WaitEvent extends FpcBaseProcVarType {
  
  public TSBSimpleOAuth2WaitEvent(Object inst, String methodName, Class<?>[] argTypes) {
    super(inst, methodName, argTypes);
  }
  
  public TSBSimpleOAuth2WaitEvent(TMethod pm) {
    super(pm);
  }
  
  public TSBSimpleOAuth2WaitEvent() {
    super();
  }
  
  /**
   * TimeLeft is boxed as an Integer, while Stop is passed as the holder itself, so a value the
   * callee writes into it is visible through that same object.
   */
  public final void invoke(TObject Sender, int TimeLeft, TSBBoolean Stop)  {
    invokeObjectFunc(new Object[]{ Sender, TimeLeft, Stop });
  }
  
  public static interface Callback {
    void tsbSimpleOAuth2WaitEventCallback(TObject Sender, int TimeLeft, TSBBoolean Stop);
  }
  
  public TSBSimpleOAuth2WaitEvent(Callback cb) {
    super(
      cb, 
      "tsbSimpleOAuth2WaitEventCallback", 
      new Class[]{ TObject.class, int.class, TSBBoolean.class });
  }
}
