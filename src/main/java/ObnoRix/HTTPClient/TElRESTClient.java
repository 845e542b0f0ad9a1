/*
 * Sends XML and JSON bodies through the inherited HTTP client and decodes the buffered response as
 * text, XML or JSON. Each request first empties or creates the owned output stream, so that stream
 * holds only the latest response body when the getters read it. The getters rewind the stream and
 * read all of it. Text decoding uses the charset from the Content-Type response header and
 * converts to UTF-8 when needed, while type detection checks the same header. The XML and JSON
 * senders serialize into a temporary memory stream, set a default content type when none is set,
 * and delegate to the stream-based post or put.
 */
package ObnoRix.HTTPClient;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElJsonEntity;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TPlConverter;
import ObnoRix.XML.TElXMLDOMDocument;

import org.freepascal.rtl.system;

public class TElRESTClient extends TElHTTPSClient {

    /**
     * Passed unchanged to TElXMLDOMDocument.saveToStream by the XML post and put overloads.
     */
    protected short FXMLCanonicalizationMethod = 0;
    protected String FXMLCharset = "utf-8";
    /**
     * Zero turns indentation off: the JSON senders then use the plain write overload and ignore
     * FJSONCharsPerIndentLevel.
     */
    protected char FJSONIndentChar = (char)0;
    protected int FJSONCharsPerIndentLevel = 0;

    @Override
    protected void initiateRequest(int Method, String URL) {
        // Truncating the existing stream keeps the previous response's bytes out of the new body.
        // A null stream, such as one left by setOutputStream(null), is replaced with a fresh
        // memory stream.
        if (FOutputStream != null) {
            FOutputStream.setSize(0);
        } else {
            setOutputStream(new TElMemoryStream());
        }
        super.initiateRequest(Method, URL);
    }

    @Override
    public void setOutputStream(TElStream Stream)  {
        // The client owns its output stream, so the stream being replaced is freed here and a
        // caller must not keep using it after passing in a new one.
        if (FOutputStream != null) {
            Object[] streamRef = new Object[] { FOutputStream };
            SBUtils.freeAndNil(streamRef);
            FOutputStream = (TElStream) streamRef[0];
        }
        FOutputStream = Stream;
    }

    /**
     * Returns the charset parameter of the response Content-Type header, or "utf-8" when
     * "charset=" is not found. p is used as a 1-based position, hence charAt(i - 1), and the value
     * runs from just past the eight characters of "charset=" to the next ';' or the end. For
     * "text/plain; charset=koi8-r", p is 13, the loop starts at i = 21 and yields "koi8-r". Spaces
     * and quotes are kept as they are.
     */
    protected final String extractEncoding() {
    	String result = "";
        String Ct = "";
        String Enc = "";
        int p;
        int i;

        result = "utf-8";
        Ct = getHeaderByName(getResponseHeaders(), "Content-Type");
        p = SBStrUtils.stringIndexOf(Ct, "charset=");
        if (p >= 1)
        {
            Enc = "";
            int ctLength;
            if (Ct == null) {
                ctLength = 0;
            } else {
                ctLength = Ct.length();
            }
            // everything after "charset=" up to the next ';', which ends the parameter
            for (i = p + 8; i <= ctLength; i++) {
                if (Ct.charAt(i - 1) != ';') {
                    Enc = Enc + Ct.charAt(i - 1);
                } else {
                    break;
                }
            }
            result = Enc;
        }
        return result;
    }

    /**
     * Returns the whole response body as a string by rewinding FOutputStream and reading all of
     * it. A charset equal to "utf-8", compared after lowering case, is read as is. Any other
     * charset, such as "iso-8859-1", goes through TPlConverter into a temporary memory stream
     * first, and both helpers are freed even when conversion throws.
     */
    protected final String decodeText() {
    	String result = "";
    	byte[] Buf = new byte[0];
        String ScrCharset = "";
    	TPlConverter Conv = null;
    	TElMemoryStream MS = null;

        ScrCharset = extractEncoding();
        FOutputStream.setPosition(0);
        if (system.fpc_unicodestr_compare_equal(SBStrUtils.stringToLower(ScrCharset), "utf-8") == 0)
        {
            byte[][] bufRef = new byte[][] { Buf };
            SBUtils.setLength(bufRef, (int)FOutputStream.getLength());
            Buf = bufRef[0];
            FOutputStream.read(Buf, 0, Buf != null ? Buf.length : 0);
        }
        else
        {
            // convert the response to UTF-8 first
            Conv = new TPlConverter();
            MS = new TElMemoryStream();
            try
            {
                Conv.setSrcCharsetName(ScrCharset);
                Conv.setDstCharsetName("utf-8");
                Conv.convert(FOutputStream, MS, (short)0, 0);
                MS.setPosition(0);
                byte[][] bufRef = new byte[][] { Buf };
                SBUtils.setLength(bufRef, (int)MS.getLength());
                Buf = bufRef[0];
                MS.read(Buf, 0, Buf != null ? Buf.length : 0);
            }
            finally
            {
                 Object[] msRef = new Object[] { MS };
                 SBUtils.freeAndNil(msRef);
                 MS = (TElMemoryStream) msRef[0];
                 Object[] convRef = new Object[] { Conv };
                 SBUtils.freeAndNil(convRef);
                 Conv = (TPlConverter) convRef[0];
	        }
        }
        // Buf holds UTF-8 bytes on both branches, so one UTF-8 decode serves either path, and the
        // buffer is released once the string is built.
        result = SBStrUtils.utf8ToStr(Buf);
        byte[][] bufRef = new byte[][] { Buf };
        SBUtils.releaseArray(bufRef);
        Buf = bufRef[0];
        return result;
    }

    /**
     * XML types are tested before JSON types, so a header that matches both checks counts as
     * rrtXML. A missing or unrecognized type gives rrtUnknown.
     */
    public final short getResponseType () {
    	String Ct = "";
    	short result = 0;

        Ct = getHeaderByName(getResponseHeaders(), "Content-Type");
        if (SBRESTClient.contains(Ct, "application/xml") || SBRESTClient.contains(Ct, "text/xml")) {
            // XML
            result = SBRESTClient.rrtXML;
        } else if (SBRESTClient.contains(Ct, "application/json") || SBRESTClient.contains(Ct, "application/x-javascript") || SBRESTClient.contains(Ct, "text/javascript") || SBRESTClient.contains(Ct, "text/x-javascript") || SBRESTClient.contains(Ct, "text/x-json") || SBRESTClient.contains(Ct, "text/json")) {
            // JSON
            result = SBRESTClient.rrtJSON;
        } else {
            // anything else
            result = SBRESTClient.rrtUnknown;
        }
        return result;
    }

    /**
     * Returns null when there is no body; otherwise it returns a new document parsed from the
     * whole response, which the caller then owns. If parsing throws, the partly built document is
     * freed before the exception is rethrown.
     */
    public final TElXMLDOMDocument getResponseXML() {
        TElXMLDOMDocument result = null;

        result = null;
        if (FOutputStream == null || FOutputStream.getLength() <= 0) {
            result = null;
        } else {
            result = new TElXMLDOMDocument();
            try
            {
	            FOutputStream.setPosition(0);
	            result.loadFromStream(FOutputStream);
            }
            catch (Throwable e)
            {
                 Object[] docRef = new Object[] { result };
                 SBUtils.freeAndNil(docRef);
                 result = (TElXMLDOMDocument) docRef[0];
            	throw e;
            }
        }
        return result;
    }

    /**
     * Returns null when there is no body; otherwise it copies the whole response into a buffer and
     * parses it with TElJsonEntity.read. Unlike getResponseText, the bytes are handed over without
     * any charset conversion.
     */
    public final TElJsonEntity getResponseJSON() {
        byte[] Buf = new byte[0];
        TElJsonEntity result = null;

        result = null;
        if (FOutputStream == null || FOutputStream.getLength() <= 0) {
            result = null;
        } else {
            byte[][] bufRef = new byte[][] { Buf };
            SBUtils.setLength(bufRef, (int)FOutputStream.getLength());
            Buf = bufRef[0];
            FOutputStream.setPosition(0);
            FOutputStream.read(Buf, 0, Buf != null ? Buf.length : 0);
            result = TElJsonEntity.read(TElJsonEntity.class,Buf);
        }
        // Runs on both branches; on the empty branch it releases the zero-length initial array.
        byte[][] bufRef = new byte[][] { Buf };
        SBUtils.releaseArray(bufRef);
        Buf = bufRef[0];
        return result;
    }

    public final String getResponseText() {
    	String result = "";
        
        // An absent or empty body gives the empty string without calling decodeText, which
        // dereferences FOutputStream.
        if (FOutputStream == null || FOutputStream.getLength() <= 0) {
            result = SBStrUtils.EmptyString;
        } else {
            result = decodeText();
        }
        return result;
    }

    public TElRESTClient() {
        super( );
        // Created up front so the response getters and initiateRequest find a stream even before
        // the first request.
        FOutputStream = new TElMemoryStream();
    }

    @Override
    public void Destroy() {
        // Frees the owned output stream before the inherited teardown, including a stream that was
        // handed in through setOutputStream.
        if (FOutputStream != null) {
            Object[] streamRef = new Object[] { FOutputStream };
            SBUtils.freeAndNil(streamRef);
            FOutputStream = (TElStream) streamRef[0];
        }
        String[] charsetRef = new String[] { FXMLCharset };
        SBUtils.releaseString(charsetRef);
        FXMLCharset = charsetRef[0];
        super.Destroy();
    }

    /**
     * Sends the document as the request body. The default content type is written into the shared
     * request parameters and is not restored afterwards, so it stays set for later calls. The
     * temporary stream is freed in finally, after the inherited post returns or throws.
     */
    public final int post (String URL, TElXMLDOMDocument Content) {	
		int result = 0;
		TElMemoryStream MS = null;

        String contentType = getRequestParameters().getContentType();
        if (contentType == null || contentType.length() == 0) {
            getRequestParameters().setContentType("application/xml");
        }
        MS = new TElMemoryStream();
        try
        {
            Content.saveToStream(MS, FXMLCanonicalizationMethod, FXMLCharset);
            MS.setPosition(0);
            result = post(URL, MS, false);
        }
        finally
        {
            Object[] msRef = new Object[] { MS };
            SBUtils.freeAndNil(msRef);
            MS = (TElMemoryStream) msRef[0];
        }
		return result;
	}

    /**
     * Same steps as the XML post overload, but delegates to the stream-based put.
     */
    public final int put (String URL, TElXMLDOMDocument Content) {
		int result = 0;
		TElMemoryStream MS = null;

        String contentType = getRequestParameters().getContentType();
        if (contentType == null || contentType.length() == 0) {
            getRequestParameters().setContentType("application/xml");
        }
        MS = new TElMemoryStream();
        try
        {
            Content.saveToStream(MS, FXMLCanonicalizationMethod, FXMLCharset);
            MS.setPosition(0);
            result = put(URL, MS, false);
        }
        finally
        {
            Object[] msRef = new Object[] { MS };
            SBUtils.freeAndNil(msRef);
            MS = (TElMemoryStream) msRef[0];
        }
		return result;
	}

    /**
     * Serializes the entity as JSON, indented when FJSONIndentChar is nonzero; for example, a tab
     * with FJSONCharsPerIndentLevel 1 gives one tab per nesting level. The application/json
     * default follows the same rule as the XML overloads.
     */
    public final int post (String URL, TElJsonEntity Content) {
    	int result = 0;
        TElMemoryStream MS = null;

        String contentType = getRequestParameters().getContentType();
        if (contentType == null || contentType.length() == 0) {
            getRequestParameters().setContentType("application/json");
        }
        MS = new TElMemoryStream();
        try
        {
            if (FJSONIndentChar != (char)0) {
                Content.write(FJSONIndentChar, FJSONCharsPerIndentLevel, MS);
            } else {
                Content.write(MS);
            }
	        MS.setPosition(0);
	        result = post(URL, MS, false);
        }
        finally
        {
            Object[] msRef = new Object[] { MS };
            SBUtils.freeAndNil(msRef);
            MS = (TElMemoryStream) msRef[0];
        }
        return result;
    }

    /**
     * Same steps as the JSON post overload, but delegates to the stream-based put.
     */
    public final int put (String URL, TElJsonEntity Content) {
    	int result = 0;
        TElMemoryStream MS = null;

        String contentType = getRequestParameters().getContentType();
        if (contentType == null || contentType.length() == 0) {
            getRequestParameters().setContentType("application/json");
        }
        MS = new TElMemoryStream();
        try
        {
            if (FJSONIndentChar != (char)0) {
                Content.write(FJSONIndentChar, FJSONCharsPerIndentLevel, MS);
            } else {
                Content.write(MS);
            }
	        MS.setPosition(0);
	        result = put(URL, MS, false);
        }
        finally
        {
            Object[] msRef = new Object[] { MS };
            SBUtils.freeAndNil(msRef);
            MS = (TElMemoryStream) msRef[0];
        }
        return result;
    }

    /**
     *
     * Specifies the canonicalization method to use when sending XML content to the server.
     *
     * By default this property is set to 0.
     */
    public short getXMLCanonicalizationMethod() {
        short result = 0;
        result = FXMLCanonicalizationMethod;
        return result;
    }

    public void setXMLCanonicalizationMethod(short value) {
        FXMLCanonicalizationMethod = value;
    }

    /**
     *
     * Encoding to use for XML content.
     *
     * This property specifies the encoding for XML content. By default, this property is set to "utf-8".
     */
    public String getXMLCharset() {
        String result = "";
        result = FXMLCharset;
        return result;
    }

    public void setXMLCharset(String value) {
        FXMLCharset = value;
    }

    /**
     *
     * Indent char to use when sending JSON objects.
     *
     * This property, along with JSONCharsPerIndentLevel, is used for indented output when serializing JSON objects. Indentation is used when this property is not 0. By default this property is set to 0.
     */
    public char getJSONIndentChar() {
        char result = (char)0;
        result = FJSONIndentChar;
        return result;
    }

    public void setJSONIndentChar(char value) {
        FJSONIndentChar = value;
    }

    /**
     *
     * Number of JSON indent chars to use when sending JSON objects.
     *
     * This property, along with JSONIndentChar, is used for indented output when serializing JSON objects. By default this property is set to 0.
     */
    public int getJSONCharsPerIndentLevel() {
        int result = 0;
        result = FJSONCharsPerIndentLevel;
        return result;
    }

    public void setJSONCharsPerIndentLevel(int value) {
        FJSONCharsPerIndentLevel = value;
    }

    static {
        fpc_init_typed_consts_helper();
    }

    public static void fpc_init_typed_consts_helper() {
    }
}
