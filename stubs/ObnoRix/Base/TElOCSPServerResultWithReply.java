// Stand-in for outside code: the record holding an OCSP reply's bytes and its response status.
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseRecordType;

public final class TElOCSPServerResultWithReply extends FpcBaseRecordType
{
    public byte[] Reply;
    public int Result;

    public TElOCSPServerResultWithReply()
    {
    }

    @Override
    public void fpcDeepCopy(FpcBaseRecordType dest)
    {
        TElOCSPServerResultWithReply d = (TElOCSPServerResultWithReply)dest;
        d.Reply = Reply == null ? null : Reply.clone();
        d.Result = Result;
    }
}
