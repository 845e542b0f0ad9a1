// Stand-in for outside code: converts text bytes from one charset to another. Hands on to java.nio.charset.
package ObnoRix.Base;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

public class TPlConverter extends TSBBaseObject
{
	private String FSrcCharsetName = "";
	private String FDstCharsetName = "";

	public TPlConverter()
	{
	}

	public void setSrcCharsetName(String Value)
	{
		FSrcCharsetName = Value == null ? "" : Value;
	}

	public void setDstCharsetName(String Value)
	{
		FDstCharsetName = Value == null ? "" : Value;
	}

	// Converts Source from its position to the end (MaxChars 0) or its first MaxChars characters.
	public void convert(TElStream Source, TElStream Dest, short Flags, int MaxChars)
	{
		Charset Src = charset(FSrcCharsetName);
		Charset Dst = charset(FDstCharsetName);
		ByteArrayOutputStream In = new ByteArrayOutputStream();
		byte[] Buf = new byte[8192];
		int n;
		while ((n = Source.read(Buf, 0, Buf.length)) > 0)
			In.write(Buf, 0, n);
		String Text = new String(In.toByteArray(), Src);
		if (MaxChars > 0 && MaxChars < Text.length())
			Text = Text.substring(0, MaxChars);
		byte[] Out = Text.getBytes(Dst);
		Dest.write(Out, 0, Out.length);
	}

	private static Charset charset(String Name)
	{
		try
		{
			return Charset.forName(Name);
		}
		catch (IllegalArgumentException e)
		{
			throw new EObnoRixError("Unknown charset: " + Name, e);
		}
	}
}
