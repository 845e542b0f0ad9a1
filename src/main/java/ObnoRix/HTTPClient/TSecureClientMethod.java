/*
 * Wraps a callback that takes no parameters; invoke hands the base class an empty argument array.
 */
package ObnoRix.HTTPClient;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public final class TSecureClientMethod extends FpcBaseProcVarType {
  
  public TSecureClientMethod(Object inst, String methodName, Class<?>[] argTypes) {
    super(inst, methodName, argTypes);
  }
  
  public TSecureClientMethod(TMethod pm) {
    super(pm);
  }
  
  public TSecureClientMethod() {
    super();
  }
  
  public final void invoke() {
    invokeObjectFunc(new Object[]{  });
  }
  
  public static interface Callback {
    void tSecureClientMethodCallback();
  }
  
  /**
   * The empty Class array matches the zero-argument Callback method, so cb is bound under the
   * method name with no parameter types.
   */
  public TSecureClientMethod(Callback cb) {
    super(cb, "tSecureClientMethodCallback", new Class[]{  });
  }
}
