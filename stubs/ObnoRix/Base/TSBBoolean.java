// Stand-in for outside code: a mutable boolean box for var-parameters.
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseRecordType;

public final class TSBBoolean extends FpcBaseRecordType
{
    public boolean Value;

    public TSBBoolean() { }

    public static TSBBoolean assign(boolean Value)
    {
        TSBBoolean R = new TSBBoolean();
        R.Value = Value;
        return R;
    }

    public static boolean assign(TSBBoolean Value) { return Value.Value; }

    public static boolean not(TSBBoolean Value) { return !Value.Value; }

    public static boolean and(TSBBoolean A, boolean B) { return A.Value && B; }

    public static boolean and(TSBBoolean A, TSBBoolean B) { return A.Value && B.Value; }

    public static boolean or(TSBBoolean A, boolean B) { return A.Value || B; }

    @Override
    public void fpcDeepCopy(FpcBaseRecordType dest)
    {
        ((TSBBoolean) dest).Value = Value;
    }
}
