/*
 * Wraps a callback that receives a sender and a URL string; invoke forwards both to the base class
 * as a two-element argument array.
 */
package ObnoRix.HTTPClient;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSimpleOAuth2LaunchBrowserEvent extends FpcBaseProcVarType {
  
  public TSBSimpleOAuth2LaunchBrowserEvent(Object inst, String methodName, 
                                           Class<?>[] argTypes) {
    super(inst, methodName, argTypes);
  }
  
  public TSBSimpleOAuth2LaunchBrowserEvent(TMethod pm) {
    super(pm);
  }
  
  public TSBSimpleOAuth2LaunchBrowserEvent() {
    super();
  }
  
  public final void invoke(TObject Sender, String URL)  {
    invokeObjectFunc(new Object[]{ Sender, URL });
  }
  
  public static interface Callback {
    void tsbSimpleOAuth2LaunchBrowserEventCallback(TObject Sender, String URL);
  }
  
  /**
   * The name and the two Class entries mirror the Callback method, so renaming that method or
   * changing its parameters means changing these to match.
   */
  public TSBSimpleOAuth2LaunchBrowserEvent(Callback cb) {
    super(
      cb, 
      "tsbSimpleOAuth2LaunchBrowserEventCallback", 
      new Class[]{ TObject.class, String.class });
  }
}
