// Stand-in for outside code: event that asks its handler to judge one certificate of a TLS peer.
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBCertificateValidateEvent extends FpcBaseProcVarType
{
	public TSBCertificateValidateEvent()
	{
	}

	public TSBCertificateValidateEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBCertificateValidateEvent(Object inst, String methodName, Class<?>[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public final void invoke(TObject Sender, TElX509Certificate Certificate, TElX509CertificateValidateResult Result)
	{
		invokeObjectFunc(new Object[] { Sender, Certificate, Result });
	}
}
