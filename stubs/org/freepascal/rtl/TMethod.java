// Stand-in for outside code: the runtime's method pointer record. code is the bound
// java.lang.reflect.Method (null while unassigned), data the instance or, for class methods, the Class.
package org.freepascal.rtl;

public class TMethod extends FpcBaseRecordType
{
	public Object code;
	public Object data;

	@Override
	public void fpcDeepCopy(FpcBaseRecordType dest)
	{
		((TMethod)dest).code = code;
		((TMethod)dest).data = data;
	}
}
