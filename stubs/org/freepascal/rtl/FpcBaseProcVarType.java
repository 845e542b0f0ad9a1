// Stand-in for outside code: base of the runtime's procedure variables (events). Binds a method by
// instance (or class, for static class methods), name and parameter types through reflection and
// calls it, rethrowing the target's own exception unchanged.
package org.freepascal.rtl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class FpcBaseProcVarType
{
	public TMethod method = new TMethod();

	public FpcBaseProcVarType()
	{
	}

	public FpcBaseProcVarType(TMethod meth)
	{
		meth.fpcDeepCopy(method);
	}

	public FpcBaseProcVarType(Object inst, String methodName, Class<?>[] argTypes)
	{
		method.data = inst;
		method.code = findMethod(inst instanceof Class ? (Class<?>)inst : inst.getClass(), methodName, argTypes);
	}

	private static Method findMethod(Class<?> c, String Name, Class<?>[] ArgTypes)
	{
		for (Class<?> k = c; k != null; k = k.getSuperclass())
		{
			try
			{
				Method m = k.getDeclaredMethod(Name, ArgTypes);
				m.setAccessible(true);
				return m;
			}
			catch (NoSuchMethodException | RuntimeException e)
			{
				// not declared here (or not accessible): look further up, then in the interfaces
			}
		}
		try
		{
			return c.getMethod(Name, ArgTypes);
		}
		catch (NoSuchMethodException e)
		{
			for (Class<?> i : c.getInterfaces())
			{
				try
				{
					return i.getMethod(Name, ArgTypes);
				}
				catch (NoSuchMethodException e2)
				{
					// try the next interface
				}
			}
			throw new IllegalArgumentException("Method not found: " + Name, e);
		}
	}

	protected Object invokeObjectFunc(Object[] args)
	{
		Method m = (Method)method.code;
		Object target = method.data;
		if (Modifier.isStatic(m.getModifiers()))
		{
			if (target instanceof Class && m.getParameterCount() == args.length + 1)
			{
				Object[] all = new Object[args.length + 1];
				all[0] = target;
				System.arraycopy(args, 0, all, 1, args.length);
				args = all;
			}
			target = null;
		}
		try
		{
			return m.invoke(target, args);
		}
		catch (InvocationTargetException e)
		{
			throw FpcBaseProcVarType.<RuntimeException>rethrow(e.getCause());
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> T rethrow(Throwable t) throws T
	{
		throw (T)t;
	}

	public void fpcDeepCopy(FpcBaseProcVarType dest)
	{
		method.fpcDeepCopy(dest.method);
	}
}
