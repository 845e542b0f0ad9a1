// Stand-in for outside code: the error raised when no licence covers the requested package (unchecked).
package ObnoRix.Base;

public class EElLicenseError extends EObnoRixError
{
    public EElLicenseError(String AMessage)
    {
        super(AMessage);
    }
}
