/*
 * Wraps a callable target that receives a sender and the text of a cookie. It can be bound from an
 * instance and method name, from a TMethod, or from a Callback implementation found by its method
 * name. invoke passes both arguments through.
 */
package ObnoRix.HTTPClient;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBHTTPCookieEvent extends FpcBaseProcVarType {
    public TSBHTTPCookieEvent(Object inst, String methodName, Class[] argTypes) {
        super(inst, methodName, argTypes);
    }

    public TSBHTTPCookieEvent(TMethod meth) {
        super(meth);
    }

    public TSBHTTPCookieEvent() {
    }

    public final void invoke(TObject Sender, String CookieText) {
        invokeObjectFunc(new Object[] { Sender, CookieText });
    }

    public TSBHTTPCookieEvent(Callback intf) {
        super(intf, "tsbhttpCookieEventCallback", new Class[] { TObject.class, String.class });
    }

    public interface Callback {
        void tsbhttpCookieEventCallback(TObject Sender, String CookieText);
    }
}
