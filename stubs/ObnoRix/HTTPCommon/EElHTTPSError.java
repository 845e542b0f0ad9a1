// Stand-in for outside code: the HTTP error class; it adds nothing and hands every constructor on to EObnoRixError.
package ObnoRix.HTTPCommon;

import ObnoRix.Base.EObnoRixError;

public class EElHTTPSError extends EObnoRixError
{
    public EElHTTPSError() { super(); }
    public EElHTTPSError(String AMessage) { super(AMessage); }
    public EElHTTPSError(int AErrorCode, String AMessage) { super(AErrorCode, AMessage); }
    public EElHTTPSError(int AErrorCode, int ASupplErrorCode, String AMessage) { super(AErrorCode, ASupplErrorCode, AMessage); }
    public EElHTTPSError(int AErrorCode, String AMessage, Exception InnerException) { super(AErrorCode, AMessage, InnerException); }
    public EElHTTPSError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage) { super(AErrorCode, AMessage, AInsertErrorCodeToMessage); }
    public EElHTTPSError(int AErrorCode, String AMessageFormat, String Param1) { super(AErrorCode, AMessageFormat, Param1); }
    public EElHTTPSError(int AErrorCode, String AMessageFormat, int Param1) { super(AErrorCode, AMessageFormat, Param1); }
    public EElHTTPSError(int AErrorCode, String AMessageFormat, String Param1, int Param2) { super(AErrorCode, AMessageFormat, Param1, Param2); }
    public EElHTTPSError(int AErrorCode, String AMessageFormat, int Param1, String Param2) { super(AErrorCode, AMessageFormat, Param1, Param2); }
    public EElHTTPSError(int AErrorCode, String AMessageFormat, int Param1, int Param2) { super(AErrorCode, AMessageFormat, Param1, Param2); }
    public EElHTTPSError(int AErrorCode, String AMessageFormat, String Param1, String Param2) { super(AErrorCode, AMessageFormat, Param1, Param2); }
    public EElHTTPSError(int AErrorCode, String AMessageFormat, String Param1, int Param2, int Param3) { super(AErrorCode, AMessageFormat, Param1, Param2, Param3); }
    public EElHTTPSError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3) { super(AErrorCode, AMessageFormat, Param1, Param2, Param3); }
    public EElHTTPSError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4) { super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4); }
    public EElHTTPSError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1) { super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1); }
    public EElHTTPSError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1) { super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1); }
    public EElHTTPSError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2) { super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2); }
    public EElHTTPSError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2) { super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2); }
    public EElHTTPSError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2) { super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2); }
    public EElHTTPSError(String Message, Object[] Params) { super(Message, Params); }
    public EElHTTPSError(String AMessage, Throwable Cause) { super(AMessage, Cause); }
    public EElHTTPSError(Throwable Cause) { super(Cause); }
}
