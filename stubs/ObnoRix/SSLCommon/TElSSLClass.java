// Stand-in for outside code: the common base of the TLS connection classes (here only TElSSLClient).
package ObnoRix.SSLCommon;

import ObnoRix.Base.TSBBaseObject;

public class TElSSLClass extends TSBBaseObject
{
	public TElSSLClass()
	{
	}
}
