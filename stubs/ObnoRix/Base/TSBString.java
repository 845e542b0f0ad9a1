// Stand-in for outside code: a mutable String box for var-parameters.
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseRecordType;

public final class TSBString extends FpcBaseRecordType
{
    public String Value = "";

    public TSBString() { }

    public static TSBString assign(String Value)
    {
        TSBString R = new TSBString();
        R.Value = Value == null ? "" : Value;
        return R;
    }

    public static String assign(TSBString Value) { return Value.Value; }

    @Override
    public void fpcDeepCopy(FpcBaseRecordType dest)
    {
        ((TSBString) dest).Value = Value;
    }
}
