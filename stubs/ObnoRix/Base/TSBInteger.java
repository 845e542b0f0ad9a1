// Stand-in for outside code: a mutable int box for var-parameters.
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseRecordType;

public final class TSBInteger extends FpcBaseRecordType
{
    public int Value;

    public TSBInteger() { }

    public static TSBInteger assign(int Value)
    {
        TSBInteger R = new TSBInteger();
        R.Value = Value;
        return R;
    }

    public static int assign(TSBInteger Value) { return Value.Value; }

    public static boolean equal(TSBInteger A, int B) { return A.Value == B; }

    public static boolean greater(TSBInteger A, int B) { return A.Value > B; }

    @Override
    public void fpcDeepCopy(FpcBaseRecordType dest)
    {
        ((TSBInteger) dest).Value = Value;
    }
}
