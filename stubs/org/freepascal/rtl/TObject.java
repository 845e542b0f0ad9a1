// Stand-in for outside code: the runtime's root class. Free() runs the virtual Destroy() once;
// a repeated Free() does nothing.
package org.freepascal.rtl;

public class TObject
{
	private boolean FDestroyed;

	public void Free()
	{
		if (!FDestroyed)
		{
			FDestroyed = true;
			Destroy();
		}
	}

	public void Destroy()
	{
	}
}
