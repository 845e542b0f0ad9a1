// Stand-in for outside code: an XML document loaded from and saved to a stream. Hands on to the
// JDK DOM parser (javax.xml.parsers) and serializer (javax.xml.transform).
package ObnoRix.XML;

import ObnoRix.Base.EObnoRixError;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBaseObject;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.xml.sax.helpers.DefaultHandler;

public class TElXMLDOMDocument extends TSBBaseObject
{
	private Document FDocument;

	public TElXMLDOMDocument()
	{
		try
		{
			FDocument = builderFactory().newDocumentBuilder().newDocument();
		}
		catch (Exception e)
		{
			throw new EObnoRixError("Cannot create an XML document", e);
		}
	}

	// Parses the stream from its position to the end; malformed XML is an error.
	public void loadFromStream(TElStream Stream)
	{
		ByteArrayOutputStream In = new ByteArrayOutputStream();
		byte[] Buf = new byte[8192];
		int n;
		while ((n = Stream.read(Buf, 0, Buf.length)) > 0)
			In.write(Buf, 0, n);
		try
		{
			DocumentBuilder B = builderFactory().newDocumentBuilder();
			B.setErrorHandler(new DefaultHandler()); // report through the exception only, not stderr
			FDocument = B.parse(new ByteArrayInputStream(In.toByteArray()));
		}
		catch (Exception e)
		{
			throw new EObnoRixError("Malformed XML: " + e.getMessage(), e);
		}
	}

	// Method 0 writes the document as it is, encoded in Charset; no canonical form is served.
	public void saveToStream(TElStream Stream, short CanonicalizationMethod, String Charset)
	{
		if (CanonicalizationMethod != 0)
			throw new EObnoRixError("Unsupported canonicalization method " + CanonicalizationMethod);
		ByteArrayOutputStream Out = new ByteArrayOutputStream();
		try
		{
			Transformer T = TransformerFactory.newInstance().newTransformer();
			if (Charset != null && !Charset.isEmpty())
				T.setOutputProperty(OutputKeys.ENCODING, Charset);
			T.transform(new DOMSource(FDocument), new StreamResult(Out));
		}
		catch (Exception e)
		{
			throw new EObnoRixError("Cannot write the XML document: " + e.getMessage(), e);
		}
		byte[] Data = Out.toByteArray();
		Stream.write(Data, 0, Data.length);
	}

	private static DocumentBuilderFactory builderFactory()
	{
		DocumentBuilderFactory F = DocumentBuilderFactory.newInstance();
		F.setNamespaceAware(true);
		return F;
	}
}
