// Stand-in for outside code: the root error of the library (unchecked); keeps an error code and formats messages through SBStrUtils.format.
package ObnoRix.Base;

public class EObnoRixError extends RuntimeException
{
    protected int FErrorCode;

    public EObnoRixError() { super(); }
    public EObnoRixError(String AMessage) { super(AMessage); }
    public EObnoRixError(int AErrorCode, String AMessage) { super(AMessage); FErrorCode = AErrorCode; }
    public EObnoRixError(int AErrorCode, int ASupplErrorCode, String AMessage) { this(AErrorCode, AMessage); }
    public EObnoRixError(int AErrorCode, String AMessage, Exception InnerException) { super(AMessage, InnerException); FErrorCode = AErrorCode; }
    public EObnoRixError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
    {
        this(AErrorCode, AInsertErrorCodeToMessage ? AMessage + " (error " + AErrorCode + ")" : AMessage);
    }
    public EObnoRixError(int AErrorCode, String AMessageFormat, String Param1) { this(AErrorCode, fmt(AMessageFormat, Param1)); }
    public EObnoRixError(int AErrorCode, String AMessageFormat, int Param1) { this(AErrorCode, fmt(AMessageFormat, Param1)); }
    public EObnoRixError(int AErrorCode, String AMessageFormat, String Param1, int Param2) { this(AErrorCode, fmt(AMessageFormat, Param1, Param2)); }
    public EObnoRixError(int AErrorCode, String AMessageFormat, int Param1, String Param2) { this(AErrorCode, fmt(AMessageFormat, Param1, Param2)); }
    public EObnoRixError(int AErrorCode, String AMessageFormat, int Param1, int Param2) { this(AErrorCode, fmt(AMessageFormat, Param1, Param2)); }
    public EObnoRixError(int AErrorCode, String AMessageFormat, String Param1, String Param2) { this(AErrorCode, fmt(AMessageFormat, Param1, Param2)); }
    public EObnoRixError(int AErrorCode, String AMessageFormat, String Param1, int Param2, int Param3) { this(AErrorCode, fmt(AMessageFormat, Param1, Param2, Param3)); }
    public EObnoRixError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3) { this(AErrorCode, fmt(AMessageFormat, Param1, Param2, Param3)); }
    public EObnoRixError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4) { this(AErrorCode, fmt(AMessageFormat, Param1, Param2, Param3, Param4)); }
    public EObnoRixError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1) { this(AErrorCode, fmt(AMessageFormat, Param1)); }
    public EObnoRixError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1) { this(AErrorCode, fmt(AMessageFormat, Param1)); }
    public EObnoRixError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2) { this(AErrorCode, fmt(AMessageFormat, Param1, Param2)); }
    public EObnoRixError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2) { this(AErrorCode, fmt(AMessageFormat, Param1, Param2)); }
    public EObnoRixError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2) { this(AErrorCode, fmt(AMessageFormat, Param1, Param2)); }
    public EObnoRixError(String Message, Object[] Params) { super(SBStrUtils.format(Message, Params)); }
    public EObnoRixError(String para1, Throwable para2) { super(para1, para2); }
    public EObnoRixError(Throwable para1) { super(para1); }

    public int getErrorCode()
    {
        return FErrorCode;
    }

    private static String fmt(String Fmt, Object... Args)
    {
        return SBStrUtils.format(Fmt, Args);
    }
}
