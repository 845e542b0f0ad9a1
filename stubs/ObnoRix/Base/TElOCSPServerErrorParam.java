// Stand-in for outside code: the record in which TElOCSPClient.processReply hands back the OCSP response status.
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseRecordType;

public final class TElOCSPServerErrorParam extends FpcBaseRecordType
{
    public int Value;

    public TElOCSPServerErrorParam()
    {
    }

    @Override
    public void fpcDeepCopy(FpcBaseRecordType dest)
    {
        ((TElOCSPServerErrorParam)dest).Value = Value;
    }
}
