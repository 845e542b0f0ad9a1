// Stand-in for outside code: holds the process-wide CRL manager (TElCRLManager).
package ObnoRix.Base;

public final class SBCRLStorage
{
    private static TElCRLManager G_Manager;

    // Returns the one manager, creating it on first use, and counts the reference.
    public static synchronized TElCRLManager crlManagerAddRef()
    {
        if (G_Manager == null)
            G_Manager = new TElCRLManager();
        G_Manager.FRefCount++;
        return G_Manager;
    }
}
