// Stand-in for outside code: a JSON value read from UTF-8 text and written back compact or indented,
// members in their order. Hands on to jackson-core streaming (JsonParser/JsonGenerator).
package ObnoRix.Base;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.util.DefaultIndenter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class TElJsonEntity extends TSBBaseObject
{
	private static final JsonFactory FFactory = new JsonFactory();
	private byte[] FText; // the validated text, compact UTF-8

	public static TElJsonEntity read(Class<? extends TElJsonEntity> c, byte[] Buffer)
	{
		TElJsonEntity Result = new TElJsonEntity();
		Result.FText = copy(Buffer == null ? new byte[0] : Buffer, null);
		return Result;
	}

	public void write(TElStream Stream)
	{
		byte[] Data = copy(FText, null);
		Stream.write(Data, 0, Data.length);
	}

	public void write(char IndentChar, int CharsPerIndentLevel, TElStream Stream)
	{
		DefaultIndenter Indenter = new DefaultIndenter(String.valueOf(IndentChar).repeat(Math.max(CharsPerIndentLevel, 0)), "\n");
		DefaultPrettyPrinter Printer = new DefaultPrettyPrinter();
		Printer.indentObjectsWith(Indenter);
		Printer.indentArraysWith(Indenter);
		byte[] Data = copy(FText, Printer);
		Stream.write(Data, 0, Data.length);
	}

	// Parses one whole JSON text and re-emits it; anything malformed or trailing is an error.
	private static byte[] copy(byte[] Source, DefaultPrettyPrinter Printer)
	{
		ByteArrayOutputStream Out = new ByteArrayOutputStream();
		try (JsonParser P = FFactory.createParser(Source); JsonGenerator G = FFactory.createGenerator(Out))
		{
			if (Printer != null)
				G.setPrettyPrinter(Printer);
			if (P.nextToken() == null)
				throw new EObnoRixError("Empty JSON text");
			G.copyCurrentStructureExact(P); // numbers keep their text
			JsonToken Extra = P.nextToken();
			if (Extra != null)
				throw new EObnoRixError("Unexpected data after the JSON value: " + Extra);
		}
		catch (IOException e)
		{
			throw new EObnoRixError("Malformed JSON: " + e.getMessage(), e);
		}
		return Out.toByteArray();
	}
}
