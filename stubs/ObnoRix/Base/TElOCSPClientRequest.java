// Stand-in for outside code: the record that TElOCSPClient.createRequest fills with a DER OCSP request.
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseRecordType;

public final class TElOCSPClientRequest extends FpcBaseRecordType
{
    public byte[] Value;

    public TElOCSPClientRequest()
    {
    }

    @Override
    public void fpcDeepCopy(FpcBaseRecordType dest)
    {
        ((TElOCSPClientRequest)dest).Value = Value == null ? null : Value.clone();
    }
}
