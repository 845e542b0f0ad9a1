// Stand-in for outside code: the client's socket binding settings. No binding setting is used by the
// project, so the class holds none and assign has nothing to copy.
package ObnoRix.SSLClient;

import ObnoRix.Base.TSBBaseObject;

public class SocketBindingType extends TSBBaseObject
{
	public void assign(SocketBindingType Source)
	{
	}
}
