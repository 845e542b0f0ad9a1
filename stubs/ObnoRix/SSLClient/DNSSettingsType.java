// Stand-in for outside code: the client's DNS settings. No DNS setting is used by the project, so the
// class holds none and assign has nothing to copy; name lookup goes to java.net.InetAddress.
package ObnoRix.SSLClient;

import ObnoRix.Base.TSBBaseObject;

public class DNSSettingsType extends TSBBaseObject
{
	public void assign(DNSSettingsType Source)
	{
	}
}
