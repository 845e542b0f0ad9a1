/*
 * One-field record that boxes an encoding processor so it can be copied into another record of the
 * same type.
 */
package ObnoRix.HTTPClient;

import ObnoRix.HTTPCommon.TElHTTPEncodingProcessor;

import org.freepascal.rtl.FpcBaseRecordType;

public final class TSBHTTPEncodingProcessorRef extends FpcBaseRecordType {
  
  public TElHTTPEncodingProcessor Value;
  
  /**
   * The cast throws for any other record type, and only the reference in Value is copied, so both
   * records share one processor.
   */
  public final void fpcDeepCopy(FpcBaseRecordType s) {
    final TSBHTTPEncodingProcessorRef dest = (TSBHTTPEncodingProcessorRef) s;
    dest.Value = this.Value;
  }
  
  static {
    fpc_init_typed_consts_helper();
  }
  
  public static void fpc_init_typed_consts_helper() {
  }
}
