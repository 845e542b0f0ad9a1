// Stand-in for outside code: holds the process-wide certificate retriever manager
// (TElCertificateRetrieverManager).
package ObnoRix.Base;

public final class SBCertRetriever
{
    private static TElCertificateRetrieverManager G_Manager;

    // Returns the one manager, creating it on first use, and counts the reference.
    public static synchronized TElCertificateRetrieverManager certificateRetrieverManagerAddRef()
    {
        if (G_Manager == null)
            G_Manager = new TElCertificateRetrieverManager();
        G_Manager.FRefCount++;
        return G_Manager;
    }
}
