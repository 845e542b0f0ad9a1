// Stand-in for outside code: holds the process-wide OCSP client manager (TElOCSPClientManager).
package ObnoRix.Base;

public final class SBOCSPClient
{
    private static TElOCSPClientManager G_Manager;

    // Returns the one manager, creating it on first use, and counts the reference.
    public static synchronized TElOCSPClientManager ocspClientManagerAddRef()
    {
        if (G_Manager == null)
            G_Manager = new TElOCSPClientManager();
        G_Manager.FRefCount++;
        return G_Manager;
    }
}
