// Stand-in for outside code: the progress event (total, current, cancel flag). Hands on to FpcBaseProcVarType.
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBProgressEvent extends FpcBaseProcVarType
{
    public TSBProgressEvent() { }

    public TSBProgressEvent(TMethod meth) { super(meth); }

    public TSBProgressEvent(Object inst, String methodName, Class[] argTypes) { super(inst, methodName, argTypes); }

    public final void invoke(TObject Sender, long Total, long Current, TSBBoolean Cancel)
    {
        invokeObjectFunc(new Object[] { Sender, Total, Current, Cancel });
    }
}
