// Stand-in for outside code: the record holding a time-stamp reply's PKI status, failure-info bit and token CMS bytes.
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseRecordType;

public final class TElTSPReply extends FpcBaseRecordType
{
    public int ServerResult;
    public int FailureInfo;
    public byte[] ReplyCMS;

    public TElTSPReply()
    {
    }

    @Override
    public void fpcDeepCopy(FpcBaseRecordType dest)
    {
        TElTSPReply d = (TElTSPReply)dest;
        d.ServerResult = ServerResult;
        d.FailureInfo = FailureInfo;
        d.ReplyCMS = ReplyCMS == null ? null : ReplyCMS.clone();
    }
}
