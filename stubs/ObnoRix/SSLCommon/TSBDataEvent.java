// Stand-in for outside code: event that hands a block of received bytes to its handler.
package ObnoRix.SSLCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBDataEvent extends FpcBaseProcVarType
{
	public TSBDataEvent()
	{
	}

	public TSBDataEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBDataEvent(Object inst, String methodName, Class<?>[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public final void invoke(TObject Sender, byte[] Buffer)
	{
		invokeObjectFunc(new Object[] { Sender, Buffer });
	}
}
