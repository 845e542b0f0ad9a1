// Stand-in for outside code: the runtime's static helpers for dynamic arrays and strings.
// Results go into dest[0]; null strings count as "".
package org.freepascal.rtl;

import java.lang.reflect.Array;

public final class system
{
	private system()
	{
	}

	public static void fpc_initialize_array_dynarr(Object[] arr, int index)
	{
		Class<?> t = arr.getClass().getComponentType();
		for (int i = index; i < arr.length; i++)
		{
			arr[i] = t.isArray() ? Array.newInstance(t.getComponentType(), 0) : null;
		}
	}

	public static void fpc_initialize_array_unicodestring(String[] arr, int index)
	{
		for (int i = index; i < arr.length; i++)
		{
			arr[i] = "";
		}
	}

	public static void fpc_unicodestr_concat(String[] dest, String s1, String s2)
	{
		dest[0] = (s1 == null ? "" : s1) + (s2 == null ? "" : s2);
	}

	public static void fpc_unicodestr_concat_multi(String[] dest, String[] parts)
	{
		StringBuilder sb = new StringBuilder();
		for (String s : parts)
		{
			if (s != null)
			{
				sb.append(s);
			}
		}
		dest[0] = sb.toString();
	}

	public static int fpc_unicodestr_compare_equal(String s1, String s2)
	{
		return (s1 == null ? "" : s1).equals(s2 == null ? "" : s2) ? 0 : 1;
	}
}
