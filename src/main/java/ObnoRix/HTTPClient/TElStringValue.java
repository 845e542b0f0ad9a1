/*
 * Holds one mutable string, set through the constructor or setValue and read with getValue, and
 * Destroy releases it. The no-argument constructor leaves the value null until setValue is called.
 */
package ObnoRix.HTTPClient;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;

public class TElStringValue extends TSBBaseObject {

    String FValue;

    public TElStringValue(String Value) {
        
        FValue = Value;
    }

    @Override
    public void Destroy(){
        String[] valueRef = new String[] { FValue };
        SBUtils.releaseString(valueRef);
        FValue = valueRef[0];
    }

    public String getValue() {
        String result = "";
        result = FValue;
        return result;
    }

    public void setValue(String value) {
        FValue = value;
    }

    public TElStringValue() {
        
    }

    static {
        fpc_init_typed_consts_helper();
    }

    public static void fpc_init_typed_consts_helper() {
    }
}
