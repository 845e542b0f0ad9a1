package ObnoRix.HTTPClient;

import ObnoRix.Base.TElStringList;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBHTTPOAuth2BrowseEvent extends FpcBaseProcVarType
{
    public TSBHTTPOAuth2BrowseEvent(Object inst, String methodName, Class [] argTypes) { super(inst, methodName, argTypes); }

    public TSBHTTPOAuth2BrowseEvent(TMethod meth) { super(meth); }

    public TSBHTTPOAuth2BrowseEvent() { }

    /**
     * Packs sender, URL and response headers in the order of the parameter types registered for
     * the bound method.
     */
    public final void invoke(TObject Sender, String URL, TElStringList ResponseHeaders)
    {
        Object [] args = new Object[3];
        args[0] = Sender;
        args[1] = URL;
        args[2] = ResponseHeaders;
        invokeObjectFunc(args);
    }

    public interface Callback
    { 
        void tsbhttpoAuth2BrowseEventCallback(TObject Sender, String URL, TElStringList ResponseHeaders);
    }

    public TSBHTTPOAuth2BrowseEvent(Callback callback) {
        super();
        // This order follows the Callback signature. The method name string below must stay
        // identical to the interface method, because the compiler does not catch a rename.
        Class [] types = new Class[3];
        types[0] = TObject.class;
        types[1] = String.class;
        types[2] = TElStringList.class;
        // Bind the callback's method through a temporary wrapper and copy that binding into this event
        new FpcBaseProcVarType(callback, "tsbhttpoAuth2BrowseEventCallback", types).method.fpcDeepCopy(method);
    }
}
