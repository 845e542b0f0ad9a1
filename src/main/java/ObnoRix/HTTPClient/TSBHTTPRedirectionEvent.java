/*
 * Wraps a redirection callback. invoke puts the sender, the old URL, the new-URL holder and the
 * allow-flag holder into one argument array for the base class. The Callback constructor binds an
 * implementation by its method name and parameter types.
 */
package ObnoRix.HTTPClient;

import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBHTTPRedirectionEvent extends FpcBaseProcVarType {
  
  public TSBHTTPRedirectionEvent(Object inst, String methodName, Class<?>[] argTypes) {
    super(inst, methodName, argTypes);
  }
  
  public TSBHTTPRedirectionEvent(TMethod pm) {
    super(pm);
  }
  
  public TSBHTTPRedirectionEvent() {
    super();
  }
  
  /**
   * NewURL and AllowRedirection are holder objects passed as they are, so whatever the callee
   * stores in them can be read back from the same objects; OldURL is an immutable String.
   */
  public final void invoke(TObject Sender, String OldURL, 
                           TSBString NewURL, TSBBoolean AllowRedirection) 
    {
    invokeObjectFunc(new Object[]{ Sender, OldURL, NewURL, AllowRedirection });
  }
  
  public static interface Callback {
    void tsbhttpRedirectionEventCallback(TObject Sender, String OldURL, TSBString NewURL, 
                                         TSBBoolean AllowRedirection);
  }
  
  public TSBHTTPRedirectionEvent(Callback cb) {
    super(
      cb, 
      "tsbhttpRedirectionEventCallback", 
      new Class[]{ TObject.class, String.class, TSBString.class, TSBBoolean.class });
  }
}
