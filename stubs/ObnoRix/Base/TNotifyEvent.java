// Stand-in for outside code: the plain notification event (Sender only). Hands on to FpcBaseProcVarType.
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TNotifyEvent extends FpcBaseProcVarType
{
    public TNotifyEvent() { }

    public TNotifyEvent(TMethod meth) { super(meth); }

    public TNotifyEvent(Object inst, String methodName, Class[] argTypes) { super(inst, methodName, argTypes); }

    public final void invoke(TObject Sender)
    {
        invokeObjectFunc(new Object[] { Sender });
    }
}
