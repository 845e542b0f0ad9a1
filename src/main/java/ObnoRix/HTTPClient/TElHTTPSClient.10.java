package ObnoRix.HTTPClient;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDataStream;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBObjectList;
import ObnoRix.HTTPCommon.TElHTTPMultipartList;
import ObnoRix.HTTPCommon.TElHTTPParams;
import ObnoRix.HTTPCommon.TSBHTTPMultipartMode;
import ObnoRix.SSLClient.TElCustomSimpleSSLClient;
import org.freepascal.rtl.system;

/**
* Simple HTTPS client.
*/
public class TElHTTPSClient extends TElCustomSimpleSSLClient
{
  /**
   * The content type and content length of the next request are set here, cast to TElHTTPParams.
   */
  protected TElHTTPRequestParams FRequestParameters;
  /**
   * Holds the request body as a list of stream pieces, added in the order they make up the body.
   * Every post method clears it first, so pieces from an earlier request never carry over.
   */
  protected TSBObjectList FDataStreams;

  /**
  * Executes an HTTP POST request to submit a specified request body.
  * 
  * <para>
  * Call this method to perform a POST request with a specified body. The body to
  * send is passed in <i>Content</i> parameter.
  * </para>
  * 
  * <para>
  * <i>URL</i> is a URL the request is to be sent to.
  * </para>
  * 
  * <para>
  * <i>Content</i> is a string with request body contents.
  * </para>
  * 
  * @param URL Destination URL. 
  * @param Content Request content. 
  */
  public final int post(String URL, String Content)
  {
    String TempS = "";
    int Result = 0;
    byte[] Tmp = new byte[0];
    TElMemoryStream Stream = null;
    Stream = new TElMemoryStream();
    TempS = Content;
    // The string body is sent as UTF-8 bytes. A null or empty Content writes zero bytes and still
    // posts an empty body.
    Tmp = SBStrUtils.strToUTF8(TempS);
    Stream.write(Tmp, 0, Tmp != null ? Tmp.length : 0);
    {
      byte[][] tempRef = new byte[1][];
      system.fpc_initialize_array_dynarr(tempRef, 0);
      tempRef[0] = Tmp;
      SBUtils.releaseArray(tempRef);
      Tmp = tempRef[0];
    }
    // Writing leaves the position at the end, so it is rewound to let the body be read from its
    // first byte.
    Stream.setPosition(0);
    FDataStreams.clear();
    // The memory stream is created here, so the data stream is told to close it.
    FDataStreams.add(new TElDataStream(Stream, true));
    ((TElHTTPParams)FRequestParameters).setContentLength(-1);
    Result = performRequest(2, URL);
    return Result;
  }

  /**
  * Executes an HTTP POST request to submit a specified request body.
  * 
  * @param URL Destination URL. 
  * @param Content Request content. 
  */
  public final int post(String URL, byte[] Content)
  {
    int Result = 0;
    TElMemoryStream Stream = null;
    Stream = new TElMemoryStream();
    // A null Content array gives an empty body rather than an exception here.
    Stream.write(Content, 0, Content != null ? Content.length : 0);
    Stream.setPosition(0);
    FDataStreams.clear();
    FDataStreams.add(new TElDataStream(Stream, true));
    ((TElHTTPParams)FRequestParameters).setContentLength(-1);
    Result = performRequest(2, URL);
    return Result;
  }

  /**
  * Executes an HTTP POST request to submit a specified request body.
  * 
  * @param URL Destination URL. 
  * @param Content Request content. 
  * @param CloseStream Closes content stream after completion. 
  */
  public final int post(String URL, TElStream Content, boolean CloseStream)
  {
    int Result = 0;
    FDataStreams.clear();
    // The caller's stream is closed only when CloseStream is true. It is sent from its current
    // position, since it is not rewound here.
    FDataStreams.add(new TElDataStream(Content, CloseStream));
    ((TElHTTPParams)FRequestParameters).setContentLength(-1);
    Result = performRequest(2, URL);
    return Result;
  }

  /**
  * Executes an HTTP POST request to make a specified web request of
  * application/x-www-form-urlencoded or multipart/form-data MIME types.
  * @param URL Destination URL. 
  * @param Fields Field contents. 
  * @param FileField Name of the form field for the file. 
  * @param FileName Name of file to be posted. 
  * @param FileStream Contents of file to be posted. 
  * @param ContentType Content type of file. 
  * @param CloseStream whether to close the content stream after completion. 
  * @return Result of the request. 
  */
  public final int postWebForm(String URL, TElStringList Fields, String FileField, String FileName, TElStream FileStream, String ContentType, boolean CloseStream)
  {
    int Result = 0;
    Result = postWebForm(URL, Fields, FileField, FileName, FileStream, ContentType, CloseStream, "");
    return Result;
  }

  /**
  * Executes an HTTP POST request to make a specified web request of
  * application/x-www-form-urlencoded or multipart/form-data MIME types.
  * @param URL Destination URL. 
  * @param Fields Field contents. 
  * @param FileField Name of the form field for the file. 
  * @param FileName Name of file to be posted. 
  * @param FileStream Contents of file to be posted. 
  * @param ContentType Content type of file. 
  * @param CloseStream whether to close the content stream after completion. 
  * @param Charset Charset used to encode field names and values. 
  * @return Result of the request. 
  */
  public final int postWebForm(String URL, TElStringList Fields, String FileField, String FileName, TElStream FileStream, String ContentType, boolean CloseStream, String Charset)
  {
    int Result = 0;
    String Boundary = "";
    TElMemoryStream MemStream = null;
    String ParamName = "";
    String ParamValue = "";
    int i = 0;
    String EncVal = "";
    TSBBoolean ValueExists = new TSBBoolean();
    byte[] Buf = new byte[0];
    String s = "";
    byte[] Tmp1 = new byte[0];
    byte[] Tmp2 = new byte[0];
    // Starts false so that splitParam alone decides whether each field carries a value.
    TSBBoolean.assign(false).fpcDeepCopy(ValueExists);
    FDataStreams.clear();
    ((TElHTTPParams)FRequestParameters).setContentLength(-1);
    // With no file, ContentType names the whole request body. With a file, it names only the file
    // part.
    if ( FileStream == null )
    {
      if ( !SBStrUtils.stringIsEmpty(ContentType) )
        ((TElHTTPParams)FRequestParameters).setContentType(ContentType);
      else
        ((TElHTTPParams)FRequestParameters).setContentType("application/x-www-form-urlencoded");
      // A null Fields list adds no body stream at all. An empty list adds a zero-length stream.
      if ( Fields != null )
      {
        byte[][] bufRef = new byte[1][];
        system.fpc_initialize_array_dynarr(bufRef, 0);
        bufRef[0] = Buf;
        SBUtils.setLength(bufRef, 0);
        Buf = bufRef[0];
        for ( i = 0; i <= Fields.getCount() - 1; i++ )
        {
          s = Fields.getString(i);
          String[] nameRef = new String[1];
          system.fpc_initialize_array_unicodestring(nameRef, 0);
          nameRef[0] = ParamName;
          String[] valueRef = new String[1];
          system.fpc_initialize_array_unicodestring(valueRef, 0);
          valueRef[0] = ParamValue;
          splitParam(s, nameRef, valueRef, ValueExists);
          ParamName = nameRef[0];
          ParamValue = valueRef[0];
          if ( !TSBBoolean.assign(ValueExists) )
          {
            // a name ending with '=' keeps the '=' unencoded
            if ( ParamName.charAt(((ParamName == null) ? 0 : ParamName.length()) - 1) != '=' )
              EncVal = SBEncoding.urlEncode(ParamName, Charset);
            else
              EncVal = SBEncoding.urlEncode(SBStrUtils.stringSubstring(ParamName, 1, ((ParamName == null) ? 0 : ParamName.length()) - 1), Charset) + '=';
          }
          else
          {
            // For fields "a=1" and "b", the body is "a=1&b". Names and values are encoded
            // separately so that the '=' and '&' separators stay literal.
            EncVal = SBEncoding.urlEncode(ParamName, Charset) + '=' + SBEncoding.urlEncode(ParamValue, Charset);
          }
          Tmp1 = Buf;
          // Only pieces after the first get a leading '&', so the body never starts or ends with
          // one.
          if ( i != 0 )
            Tmp2 = SBUtils.bytesOfString("&" + EncVal);
          else
            Tmp2 = SBUtils.bytesOfString(EncVal);
          Buf = SBUtils.sbConcatArrays(Tmp1, Tmp2);
          byte[][] tempRef = new byte[1][];
          system.fpc_initialize_array_dynarr(tempRef, 0);
          tempRef[0] = Tmp1;
          SBUtils.releaseArray(tempRef);
          Tmp1 = tempRef[0];
          byte[][] tempRef71 = new byte[1][];
          system.fpc_initialize_array_dynarr(tempRef71, 0);
          tempRef71[0] = Tmp2;
          SBUtils.releaseArray(tempRef71);
          Tmp2 = tempRef71[0];
        }
        MemStream = new TElMemoryStream();
        MemStream.write(Buf, 0, Buf != null ? Buf.length : 0);
        byte[][] tempRef72 = new byte[1][];
        system.fpc_initialize_array_dynarr(tempRef72, 0);
        tempRef72[0] = Buf;
        SBUtils.releaseArray(tempRef72);
        Buf = tempRef72[0];
        MemStream.setPosition(0);
        FDataStreams.add(new TElDataStream(MemStream, true));
      }
    }
    else
    {
      if ( SBStrUtils.stringIsEmpty(ContentType) )
        ContentType = "application/octet-stream";
      // This value carries the leading dashes of a body delimiter. It is used as is in every
      // delimiter line.
      Boundary = "-----------------------------114782935826962";
      // the header boundary omits the two leading dashes that the body delimiters carry
      ((TElHTTPParams)(FRequestParameters)).setContentType("multipart/form-data; boundary=" + SBStrUtils.stringSubstring(Boundary, 3, ((Boundary == null) ? 0 : Boundary.length()) - 2));
      byte[][] bufRef73 = new byte[1][];
      system.fpc_initialize_array_dynarr(bufRef73, 0);
      bufRef73[0] = Buf;
      SBUtils.setLength(bufRef73, 0);
      Buf = bufRef73[0];
      if ( Fields != null )
      {
        if ( Fields.getCount() > 0 )
          for ( i = 0; i <= Fields.getCount() - 1; i++ )
          {
            s = Fields.getString(i);
            String[] nameRef = new String[1];
            system.fpc_initialize_array_unicodestring(nameRef, 0);
            nameRef[0] = ParamName;
            String[] valueRef = new String[1];
            system.fpc_initialize_array_unicodestring(valueRef, 0);
            valueRef[0] = ParamValue;
            splitParam(s, nameRef, valueRef, ValueExists);
            ParamName = nameRef[0];
            ParamValue = valueRef[0];
            // A field given without a value is sent as a part with an empty value rather than
            // being dropped.
            if ( TSBBoolean.not(ValueExists) )
              ParamValue = "";
            EncVal = encodeFormData(ParamName, ParamValue, Boundary);
            Tmp1 = Buf;
            Tmp2 = SBUtils.bytesOfString(EncVal);
            Buf = SBUtils.sbConcatArrays(Tmp1, Tmp2);
            byte[][] tempRef74 = new byte[1][];
            system.fpc_initialize_array_dynarr(tempRef74, 0);
            tempRef74[0] = Tmp1;
            SBUtils.releaseArray(tempRef74);
            Tmp1 = tempRef74[0];
            byte[][] tempRef75 = new byte[1][];
            system.fpc_initialize_array_dynarr(tempRef75, 0);
            tempRef75[0] = Tmp2;
            SBUtils.releaseArray(tempRef75);
            Tmp2 = tempRef75[0];
          }
      }
      // The field parts form the first piece. A stream is added even when there are no fields, so
      // the file part is always the second piece.
      MemStream = new TElMemoryStream();
      MemStream.write(Buf, 0, Buf != null ? Buf.length : 0);
      byte[][] tempRef76 = new byte[1][];
      system.fpc_initialize_array_dynarr(tempRef76, 0);
      tempRef76[0] = Buf;
      SBUtils.releaseArray(tempRef76);
      Buf = tempRef76[0];
      MemStream.setPosition(0);
      FDataStreams.add(new TElDataStream(MemStream, true));
      MemStream = new TElMemoryStream();
      // FileField and FileName are encoded with encodeFieldValue using the Charset. ContentType is
      // inserted unencoded. The blank line ends the part headers, so the file bytes follow
      // directly.
      s = Boundary + "\r\n" + "Content-Disposition: form-data; name=\"" + encodeFieldValue(FileField, Charset) + "\"; filename=\"" + encodeFieldValue(FileName, Charset) + '"' + "\r\n" + "Content-Type: " + ContentType + "\r\n\r\n";
      Buf = SBUtils.bytesOfString(s);
      MemStream.write(Buf, 0, Buf != null ? Buf.length : 0);
      MemStream.setPosition(0);
      FDataStreams.add(new TElDataStream(MemStream, true));
      // The caller's file stream is sent raw between its header piece and the closing piece, and
      // is closed only when CloseStream is true.
      FDataStreams.add(new TElDataStream(FileStream, CloseStream));
      // The leading CRLF ends the file bytes, which carry no line ending of their own. The
      // trailing "--" marks this as the last delimiter of the body.
      s = "\r\n" + Boundary + "--" + "\r\n";
      Buf = SBUtils.bytesOfString(s);
      MemStream = new TElMemoryStream();
      MemStream.write(Buf, 0, Buf != null ? Buf.length : 0);
      byte[][] tempRef77 = new byte[1][];
      system.fpc_initialize_array_dynarr(tempRef77, 0);
      tempRef77[0] = Buf;
      SBUtils.releaseArray(tempRef77);
      Buf = tempRef77[0];
      MemStream.setPosition(0);
      FDataStreams.add(new TElDataStream(MemStream, true));
    }
    // Reached by both the form and the multipart paths, after all body pieces are in place.
    Result = performRequest(2, URL);
    String[] tempRef78 = new String[1];
    system.fpc_initialize_array_unicodestring(tempRef78, 0);
    tempRef78[0] = Boundary;
    SBUtils.releaseString(tempRef78);
    Boundary = tempRef78[0];
    String[] tempRef79 = new String[1];
    system.fpc_initialize_array_unicodestring(tempRef79, 0);
    tempRef79[0] = ParamName;
    SBUtils.releaseString(tempRef79);
    ParamName = tempRef79[0];
    String[] tempRef80 = new String[1];
    system.fpc_initialize_array_unicodestring(tempRef80, 0);
    tempRef80[0] = ParamValue;
    SBUtils.releaseString(tempRef80);
    ParamValue = tempRef80[0];
    String[] tempRef81 = new String[1];
    system.fpc_initialize_array_unicodestring(tempRef81, 0);
    tempRef81[0] = EncVal;
    SBUtils.releaseString(tempRef81);
    EncVal = tempRef81[0];
    return Result;
  }

  /**
  * Submits a multipart request using supplied part list.
  * @param URL URL to submit multipart request to. 
  * @param MultipartMode Multipart request mode. See TSBHTTPMultipartMode for possible options. 
  * @param PartsList The list of multipart request parts and their configurations. 
  * @return Result of the request. 
  */
  public final int postMultipart(String URL, TSBHTTPMultipartMode MultipartMode, TElHTTPMultipartList PartsList)
  {
    int Result = 0;
    // No related start, start info or type is passed, so only the mode and the parts list shape
    // the request.
    Result = postMultipart(URL, MultipartMode, "", "", "", PartsList);
    return Result;
  }

  /**
  * Submits a multipart request using supplied relation settings and part list.
  * @param URL URL to submit multipart request to. 
  * @param MultipartMode Multipart request mode. See TSBHTTPMultipartMode for possible options. 
  * @param PartsList The list of multipart request parts and their configurations. 
  * @return Result of the request. 
  */
  public final int postMultipart(String URL, TSBHTTPMultipartMode MultipartMode, String RelatedStart, String RelatedStartInfo, String RelatedType, TElHTTPMultipartList PartsList)
  {
    int Result = 0;
    // An empty charset is passed on to the full overload.
    Result = postMultipart(URL, MultipartMode, RelatedStart, RelatedStartInfo, RelatedType, PartsList, "");
    return Result;
  }

}
