/*
 * Record that pairs a WebSocket client with a socket and is copied by reference between records of
 * this type.
 */
package ObnoRix.HTTPClient;

import ObnoRix.Base.TElSocket;

import org.freepascal.rtl.FpcBaseRecordType;

public final class TSBWebSocketClientSession extends FpcBaseRecordType {
  
  public TElWebSocketClient WSClient;
  
  public TElSocket Socket;
  
  /**
   * s must be a TSBWebSocketClientSession or the cast throws; afterwards both records share the
   * same two references rather than clones.
   */
  public final void fpcDeepCopy(FpcBaseRecordType s) {
    final TSBWebSocketClientSession dest = (TSBWebSocketClientSession) s;
    dest.WSClient = this.WSClient;
    dest.Socket = this.Socket;
  }
  
  static {
    fpc_init_typed_consts_helper();
  }
  
  public static void fpc_init_typed_consts_helper() {
  }
}
