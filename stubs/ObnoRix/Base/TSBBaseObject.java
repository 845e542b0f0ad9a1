// Stand-in for outside code: the common base object of the outside library (a TObject).
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public class TSBBaseObject extends TObject
{
	public TSBBaseObject()
	{
	}
}
