package ObnoRix.HTTPClient;

import ObnoRix.Base.TElStringList;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBHTTPHeadersEvent extends FpcBaseProcVarType
{
    public TSBHTTPHeadersEvent(Object inst, String methodName, Class [] argTypes) { super(inst, methodName, argTypes); }

    public TSBHTTPHeadersEvent(TMethod meth) { super(meth); }

    public TSBHTTPHeadersEvent() { }

    /**
     * Arguments go in the order of the parameter types registered for the bound method: sender
     * first, then the header list.
     */
    public final void invoke(TObject Sender, TElStringList Headers)
    {
        Object [] args = new Object[2];
        args[0] = Sender;
        args[1] = Headers;
        invokeObjectFunc(args);
    }

    public interface Callback
    { 
        void tsbhttpHeadersEventCallback(TObject Sender, TElStringList Headers);
    }

    public TSBHTTPHeadersEvent(Callback callback) {
        super();
        // Types and the name string must match the Callback method exactly; a rename compiles but
        // no longer binds.
        Class [] types = new Class[2];
        types[0] = TObject.class;
        types[1] = TElStringList.class;
        // Bind the callback's method through a temporary wrapper and copy that binding into this event
        new FpcBaseProcVarType(callback, "tsbhttpHeadersEventCallback", types).method.fpcDeepCopy(method);
    }
}
