// Stand-in for outside code: base of the runtime's value records. fpcDeepCopy copies this
// record's fields into dest through reflection; records may override it.
package org.freepascal.rtl;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public abstract class FpcBaseRecordType
{
	public FpcBaseRecordType()
	{
	}

	public void fpcDeepCopy(FpcBaseRecordType dest)
	{
		try
		{
			for (Class<?> c = getClass(); c != FpcBaseRecordType.class; c = c.getSuperclass())
			{
				for (Field f : c.getDeclaredFields())
				{
					if (!Modifier.isStatic(f.getModifiers()))
					{
						f.setAccessible(true);
						f.set(dest, f.get(this));
					}
				}
			}
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
