package ObnoRix.HTTPClient;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Event wrapper. Its invoke hands the callback a new record object rather than the ref it was
 * given, and copies the callback's processor back into that ref.
 */
public final class TSBHTTPUnsupportedTransferEncoding extends FpcBaseProcVarType {
  
  public TSBHTTPUnsupportedTransferEncoding(Object inst, String methodName, Class<?>[] argTypes) {
    super(inst, methodName, argTypes);
  }
  
  public TSBHTTPUnsupportedTransferEncoding(TMethod pm) {
    super(pm);
  }
  
  public TSBHTTPUnsupportedTransferEncoding() {
    super();
  }
  
  public final void invoke(TObject Sender, String Encoding, 
                           TSBHTTPEncodingProcessorRef ref, TSBBoolean Success)
    {
    // A fresh record is filled from ref, so the callback receives a separate object holding the
    // same Value; the Value the callback sets is copied back into ref. A null ref throws at the copy.
    final TSBHTTPEncodingProcessorRef Processor = new TSBHTTPEncodingProcessorRef();
    ref.fpcDeepCopy(Processor);
    invokeObjectFunc(new Object[]{ Sender, Encoding, Processor, Success });
    Processor.fpcDeepCopy(ref);
  }
  
  public static interface Callback {
    void tsbhttpUnsupportedTransferEncodingCallback(TObject Sender, String Encoding, 
                                                    TSBHTTPEncodingProcessorRef Processor, 
                                                    TSBBoolean Success);
  }
  
  public TSBHTTPUnsupportedTransferEncoding(Callback cb) {
    super(
      cb, 
      "tsbhttpUnsupportedTransferEncodingCallback", 
      new Class[]{ 
        TObject.class, String.class, TSBHTTPEncodingProcessorRef.class, TSBBoolean.class });
  }
}
