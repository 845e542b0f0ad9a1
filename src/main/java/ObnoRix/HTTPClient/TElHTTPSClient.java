/*
 * Sends HTTP requests over a plain or TLS connection inherited from the simple SSL client and
 * delivers the response to handlers, an output stream and header and cookie lists. Each public
 * request method loads body data into FDataStreams and calls performRequest, which loops while
 * FDoReconnect is set. On each pass, initiateRequest parses the URL, builds the headers through
 * setUpHeaders and composeRequest, and puts the header bytes in front as the first data stream.
 * performExchange then writes the streams in send-buffer-sized pieces and polls the socket.
 * handleIncomingData gathers received bytes in FBuffer, calls parseHeader until a final status
 * line is read, and passes body bytes through processDataBlock to handleReadyData. Redirections
 * and authentication rounds set FDoReconnect and FRelocationURL, and sent body streams wait in
 * FSentStreams so that returnSentStreams can rewind them for the next pass.
 */
package ObnoRix.HTTPClient;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.EObnoRixError;
import ObnoRix.Base.SBHTTPSConstants;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDataStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBHTTPVersion;
import ObnoRix.Base.TSBObjectList;
import ObnoRix.Base.TSBProgressEvent;
import ObnoRix.HTTPCommon.TElCookieManager;
import ObnoRix.HTTPCommon.TElCustomSAMLAdapter;
import ObnoRix.HTTPCommon.TElHTTPChunkedProcessor;
import ObnoRix.HTTPCommon.TElHTTPCompressedProcessor;
import ObnoRix.HTTPCommon.TElHTTPSClientParams;
import ObnoRix.SSLClient.EElSSLClientConnectionLostError;
import ObnoRix.SSLClient.EElSimpleSSLClientError;
import ObnoRix.SSLClient.TElCustomSimpleSSLClient;
import ObnoRix.SSLCommon.TSBDataEvent;
import java.util.Date;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;
import ObnoRix.HTTPCommon.TElHTTPUtils;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElStringTokenizer;
import ObnoRix.HTTPCommon.SBHTTPSCommon;
import ObnoRix.Base.SBEncoding;
import ObnoRix.HTTPCommon.TElHTTPEncodingProcessor;
import ObnoRix.Base.TSBString;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TSBInteger;
import ObnoRix.HTTPCommon.TElWebSocketBase;
import ObnoRix.HTTPCommon.TElHTTPMultipartList;
import ObnoRix.HTTPCommon.TSBHTTPMultipartMode;
import ObnoRix.HTTPCommon.EElHTTPSError;
import ObnoRix.HTTPCommon.TElHTTPMultipartPart;



/// <summary>A simple client for HTTP and HTTPS requests.</summary>
/**
 * The implementation of the client HTTPS protocol.
 * Use TElHTTPSClient to retrieve documents from web servers.
 * 
 * Simple HTTPS client.
 * 
 * Implements HTTP/HTTPS client.
 * 
 * Use this component to communicate with a regular or secure HTTP server.
 * 
 * HTTP client built on TElCustomSimpleSSLClient. It keeps proxy, authentication, compression and
 * encoding settings plus event handlers. The accessors themselves only read and store fields.
 */
public class TElHTTPSClient extends TElCustomSimpleSSLClient {
   protected String FCustomRequestMethod;
   /**
    * Received bytes not yet consumed: the raw header block until parseHeader succeeds, then only
    * body bytes still waiting for the transfer or content decoders.
    */
   protected byte[] FBuffer;
   /**
    * HTTP version written into the request line; the constructor starts it at hvHTTP10, and
    * startWS sets hvHTTP11 on its transport client.
    */
   protected TSBHTTPVersion FVersion;
   protected TElHTTPRequestParams FRequestParameters;
   /**
    * Cleared and rebuilt by setUpHeaders on every pass, after which composeRequest inserts the
    * request line at index 0 and the cookie line at index 1.
    */
   protected TElStringList FRequestHeaders;
   /**
    * One entry per line of the last response header, with the status line as entry 0, because
    * splitHeaders starts at the first byte of the block.
    */
   protected TElStringList FResponseHeaders;
   protected TElStringList FRequestCookies;
   protected TElStringList FResponseCookies;
   protected String FHTTPProxyHost;
   protected int FHTTPProxyPort;
   protected String FHTTPProxyUsername;
   protected String FHTTPProxyPassword;
   /**
    * Compared with 1 (a Basic Proxy-Authorization header is sent), 2 (handled together with Digest
    * challenges) and 3 (handled together with NTLM challenges); 0 is the constructor default.
    */
   protected int FHTTPProxyAuthentication;
   protected TElStringList FHTTPProxyRequestHeaders;
   protected boolean FUseHTTPProxy;
   /**
    * Set in initiateRequest from the URL scheme: true only for https and wss; getWebTunnelSettings
    * and the proxy branch of initiateRequest read it.
    */
   protected boolean FUseEncryption;
   protected TSBHTTPVersion FServerVersion;
   protected int FServerStatusCode;
   protected String FServerReasonPhrase;
   /**
    * True once parseHeader has read a complete final header; handleIncomingData clears it again
    * for interim 1xx responses so that the following header is parsed.
    */
   protected boolean FHeaderParsed;
   /**
    * Offset in FBuffer where the body starts, just past the blank line that closes the header;
    * handleIncomingData cuts this many bytes off the buffer.
    */
   protected int FContentStart;
   /**
    * Response Content-Length, or -1 while unknown; handleIncomingData sets it to 0 for methods
    * whose response carries no body.
    */
   protected long FContentLength;
   protected Date FDate;
   protected TElCustomSAMLAdapter FSAMLAdapter;
   protected boolean FUseCompression;
   protected TElHTTPCompressedProcessor FRespCompressedProcessor;
   protected TElHTTPCompressedProcessor FRespTransCompressedProcessor;
   protected TElHTTPCompressedProcessor FRequCompressedProcessor;
   /**
    * Upper-cased tokens of the response Transfer-Encoding header, or null when there was none; it
    * is freed at the start of every parseHeader and in doDocumentEnd.
    */
   protected TElStringList FTransferEncodings;
   /**
    * Count of encodings plus one buffers: slot 0 holds raw input, slot k holds the output of the
    * k-th decoding stage still waiting for the next stage, and the last slot holds decoded bytes
    * ready for delivery.
    */
   protected byte[][] FTransferEncodingStates;
   protected boolean FIgnoreUnknownTransferEncodings;
   /**
    * Set by post(URL) and put(URL, length): the body is then pulled block by block from the
    * OnDynamicDataNeeded handler during performExchange; performRequest clears it in its finally
    * block.
    */
   protected boolean FReadUsingEvent;
   protected boolean FChunked;
   /**
    * True when the request body is sent with chunked transfer coding; chosen in initiateRequest
    * and read by performExchange to frame each send.
    */
   protected boolean FChunkedReq;
   protected TElHTTPChunkedProcessor FReqChunkedProcessor;
   protected TElHTTPChunkedProcessor FRespChunkedProcessor;
   /**
    * Policy ordinals 0 to 3 decide the Connection header in setUpHeaders and the default
    * keep-alive state in parseHeader.
    */
   protected TSBHTTPKeepAlivePolicy FKeepAlivePolicy;
   /**
    * Whether the connection stays open after the response; performRequest closes the connection
    * when it is false.
    */
   protected boolean FCurrentKeepAlive;
   protected boolean FEndOfDocument;
   protected boolean FFatalIOError;
   /**
    * Host and port used for the last exchange; initiateRequest closes an open connection whose
    * host (compared case-insensitively) or port differs from the new target.
    */
   protected String FPrevHost;
   protected short FPrevPort;
   protected boolean FNTLMAuth;
   protected boolean FForceNTLMAuth;
   protected boolean FDigestAuth;
   /**
    * Round counters for the NTLM, Digest and Basic challenge handling in handleIncomingData; the
    * end of a document and a lost connection reset all three to 0.
    */
   protected int FNTLMStep;
   protected int FDigestStep;
   protected int FBasicStep;
   /**
    * WWW-Authenticate and Proxy-Authenticate values gathered by parseHeader; only resetAuth clears
    * them, so values from all the rounds of one performRequest call accumulate.
    */
   protected TElStringList FDoAuthor;
   protected TElStringList FPDoAuthor;
   protected TElStringList FAuthPrefs;
   protected boolean FInAuth;
   protected boolean FMoreAuth;
   /**
    * While true, handleReadyData drops decoded body bytes; it is set for bodiless status codes and
    * for authentication challenges whose bodies are not wanted.
    */
   protected boolean FSkipData;
   protected boolean FUseOAuth2;
   /**
    * Set when a redirection keeps a request body (methods 0, 2 and 7), so the sent streams are not
    * disposed and can be rewound for the next pass.
    */
   protected boolean FIntoDataRedirection;
   protected TSBHTTPClientConnStage FConnStage;
   protected String FTargetHost;
   protected int FTargetPort;
   /**
    * FURL is the requested URL; FURLBase is scheme, host and port; FURLBase2 adds the directory of
    * the path. getAbsPath and the cookie handling resolve against these.
    */
   protected String FURL;
   protected String FURLBase;
   protected String FURLBase2;
   /**
    * Streams still to send, the header stream first; fully sent streams move to FSentStreams until
    * they are disposed or rewound.
    */
   protected TSBObjectList FDataStreams;
   protected TSBObjectList FSentStreams;
   /**
    * Maximum bytes gathered in one send; the constructor sets 32768 and the setter ignores values
    * that are not positive.
    */
   protected int FSendBufferSize;
   protected String FRelocationURL;
   protected int FRelocationCount;
   /**
    * Redirection limit for one performRequest call; -1 means no limit.
    */
   protected int FMaxRedirections;
   /**
    * Count of raw body bytes taken from FBuffer by the decoders, compared with FContentLength to
    * detect the end of the body.
    */
   protected long FPassedLength;
   protected boolean FDocumentStarted;
   protected TNotifyEvent FOnDocumentBegin;
   protected TNotifyEvent FOnDocumentEnd;
   protected int FRequestMethod;
   protected int FRequestCompressionLevel;
   protected boolean FRequestCompressionGZip;
   protected TElStream FOutputStream;
   protected TSBDataEvent FOnData;
   protected TSBHTTPHeadersEvent FOnReceivingHeaders;
   protected TSBHTTPHeadersEvent FOnPreparedHeaders;
   protected TSBHTTPRedirectionEvent FOnRedirection;
   protected TSBHTTPCookieEvent FOnCookie;
   protected TSBProgressEvent FOnProgress;
   protected TSBDataEvent FOnSendData;
   protected TSBHTTPDynamicDataNeededEvent FOnDynamicDataNeeded;
   protected TSBHTTPUnsupportedTransferEncoding FOnUnsupportedTransferEncoding;
   protected boolean FDoReconnect;
   /**
    * Line delimiter of the response header; the constructor sets CR LF and parseHeader replaces it
    * with the delimiter it detects.
    */
   protected byte[] FDelimiter;
   /**
    * Bytes to upload including the request header, or -1 when the body is chunked; it is the total
    * passed to progress handlers while sending.
    */
   protected long FToUpload;
   protected long FDownloaded;
   protected long FUploaded;
   protected String FCurUsername;
   protected String FCurPassword;
   /**
    * FUse100Continue asks for an Expect: 100-continue header on body requests; FUsing100Continue
    * marks that it was sent, and F100ContinueReceived is set when a 100 status arrives.
    */
   protected boolean FUse100Continue;
   protected boolean FUsing100Continue;
   protected boolean F100ContinueReceived;
   protected boolean FSuppressRedirectionContent;
   protected boolean FSSLEnabled;
   /**
    * Becomes true once body bytes beyond the header stream have been written; performRequest uses
    * it to decide whether a failed kept-alive exchange may be resent.
    */
   protected boolean FDataSentInRequest;
   protected TElCookieManager FCookieManager;
   protected TSBHTTPBeforeWebSocketClientUsedEvent FOnBeforeWebSocketClientUsed;
   protected TSBHTTPWebSocketConnectionEstablishedEvent FOnWebSocketConnectionEstablished;
   static String setUpHeaders$$195$SB_EVAL_CONTENT_TPL = "Mozilla/5.0 (ObnoRix; This is a TIME-LIMITED version that will expire in %d days)";

   static {
      fpc_init_typed_consts_helper();
   }

   /**
    * Runs one request that may span several HTTP exchanges (redirections, authentication rounds,
    * one keep-alive retry) and returns the status code of the last exchange whose header was
    * parsed. Every failure path closes the connection and throws. For example, a GET answered by
    * 302 makes handleIncomingData set FDoReconnect and FRelocationURL, so the loop runs again
    * against the new location and returns that response's status.
    */
   protected final int performRequest(int Method, final String URL) {
      SBHTTPSClientPerformRequestVars nestedVars = new SBHTTPSClientPerformRequestVars();
      String CurURL = "";
      nestedVars.client = this;
      // The request fails before any network activity when neither of the two package checks
      // passes.
      SBUtils.checkLicenseKey(12);
      if (!SBUtils.swSPackageIncluded(11) && !SBUtils.swSPackageIncluded(12)) {
         throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
      } else {
         boolean IsKeepAliveRetry = false;
         boolean Closed = false;
         int result = -1;
         int PExRes = 0;
         SBRandom.sbRndSeed(SBUtils.emptyArray());
         // FDocumentStarted false keeps doDocumentEnd from firing for a previous document;
         // resetConnectionComplete also zeroes FRelocationCount, so the redirection limit counts
         // per call.
         this.FDocumentStarted = false;
         this.resetConnectionComplete();
         this.resetAuth();
         IsKeepAliveRetry = false;
         // The method is kept in a field because it can change between passes: a 303 redirection
         // turns it into 1, and the SAML adapter may replace it.
         this.FRequestMethod = Method;
         Closed = false;

         try {
            try {
               boolean IsActive;
               do {
                  result = -1;
                  // The relocation target wins over the caller's URL; initBeforeSending clears
                  // FRelocationURL only after initiateRequest has used this value.
                  if (SBStrUtils.stringIsEmpty(this.FRelocationURL)) {
                     CurURL = SBStrUtils.stringTrim(URL);
                  } else {
                     CurURL = this.FRelocationURL;
                  }

                  // Readable data on an idle connection before a request is written is taken as
                  // the server having closed it, so it is closed quietly here and reopened below.
                  if (this.getActive() && this.FSocket.canReceive(0)) {
                     resetClosedSocket(nestedVars);
                  }

                  // initiateRequest must come first because it fills FDataStreams and the target;
                  // initBeforeSending then resets the response-side state for this pass.
                  this.initiateRequest(this.FRequestMethod, CurURL);
                  this.initBeforeSending();
                  // Records whether an existing connection is reused; only a reused connection
                  // qualifies for the single keep-alive retry below.
                  IsActive = this.getActive();
                  this.FDoReconnect = false;
                  if (!this.getActive()) {
                     // Open failures close the connection forcibly and set Closed so that the
                     // outer catch does not close it a second time; one error code gets the
                     // certificate-validation message, every other is reported as a connection
                     // failure with the original code.
                     try {
                        this.open();
                     } catch (EElSSLClientConnectionLostError e) {
                        this.close(true);
                        Closed = true;
                        throw new EElHTTPSConnectionShutdownError(100353, "Connection failed due to error %d", e.getErrorCode());
                     } catch (EElSimpleSSLClientError e) {
                        this.close(true);
                        Closed = true;
                        if (e.getErrorCode() == 73740) {
                           throw new EElHTTPSConnectionShutdownError(e.getErrorCode(), "Certificate validation handler is not assigned. Please handle the OnCertificateValidate event and implement proper certificate validation code there.");
                        }

                        throw new EElHTTPSConnectionShutdownError(100353, "Connection failed due to error %d", e.getErrorCode());
                     }
                  }

                  // The host and port are remembered before the exchange so the next
                  // initiateRequest can decide whether this connection may be reused; the port is
                  // narrowed to 16 bits to fit FPrevPort.
                  this.FConnStage = TSBHTTPClientConnStage.csRequest;
                  this.FPrevHost = this.FTargetHost;
                  this.FPrevPort = (short)(this.FTargetPort & 0xffff);
                  // A result of 0 means the exchange ended normally or was cancelled; any other
                  // value is the error code that stopped it.
                  PExRes = this.performExchange();
                  if (PExRes == 0) {
                     // A status code is returned only if a header was parsed; otherwise result
                     // stays -1 and the code after the loop throws.
                     if (this.FHeaderParsed) {
                        result = this.FServerStatusCode;
                     }

                     // When keep-alive was not agreed the connection is closed; otherwise the
                     // state is reset, only partially when another pass follows, because the
                     // complete reset would erase FRelocationURL and FRelocationCount.
                     if (!this.FCurrentKeepAlive && this.getActive()) {
                        this.close(false);
                     } else if (!this.FDoReconnect) {
                        this.resetConnectionComplete();
                     } else {
                        this.resetConnectionPartial();
                     }

                     // The SAML adapter sees the finished exchange and may change the reconnect
                     // flag, relocation URL, method, content length and content type through
                     // applySAMLParams.
                     if (this.FSAMLAdapter != null) {
                        TElHTTPSClientParams Params = new TElHTTPSClientParams();

                        try {
                           this.createSAMLParams(Params);
                           this.FSAMLAdapter.handlePerformExchange(Params);
                           this.applySAMLParams(Params);
                        } finally {
                           Object[] os = new Object[]{Params};
                           SBUtils.freeAndNil(os);
                           Params = (TElHTTPSClientParams)os[0];
                        }
                     }
                     // In a do-while, continue jumps to the condition, so another pass runs only
                     // when FDoReconnect was set during this one.
                     continue;
                  }

                  // a kept-alive connection may have been dropped by the server: retry once on a fresh one
                  if (IsActive && !IsKeepAliveRetry && !this.FDataSentInRequest) {
                     IsKeepAliveRetry = true;
                     this.resetConnectionPartial();
                     this.FDoReconnect = true;
                     continue;
                  }
                  break;
               } while(this.FDoReconnect);

               // Reached after the loop only when the last pass produced no parsed header or
               // failed, apart from this normal return.
               if (result != -1) {
                  return result;
               }

               // A clean exchange without a parsed header and a failed exchange are reported as
               // two different connection errors.
               if (PExRes == 0) {
                  throw new EElHTTPSConnectionShutdownError(100363, "Connection lost due to error %d", 100354);
               }

               throw new EElSSLClientConnectionLostError(100363, "Connection lost due to error %d", PExRes);
            } finally {
               // Runs on every exit, so the next call starts with no leftover body streams and the
               // event-reading mode set by post(URL) or put does not carry over.
               this.freeDataStreams();
               this.FReadUsingEvent = false;
               CurURL = "";
            }
         } catch (Exception e) {
            // Closed is true only after a failed open, which has already closed the connection.
            if (!Closed) {
               this.close(true);
            }

            throw e;
         }
      }
   }

   // Closes a connection the server has already shut down, without reporting the closing
   public static final void resetClosedSocket(SBHTTPSClientPerformRequestVars parentFrame) {
      parentFrame.client.FReportClosing = false;

      try {
         parentFrame.client.close(false);
      } catch (Exception e) {
         // Errors from closing are dropped unless defaultExceptionHandler asks for them to be
         // rethrown, in which case FReportClosing is not restored.
         if (SBUtils.defaultExceptionHandler(e)) {
            throw e;
         }
      }

      parentFrame.client.FReportClosing = true;
   }

   protected final void dataRequestSent() {
   }

   /**
    * Resets the response-side state before each exchange: buffers, counters, header lists,
    * decoders and flags, with FContentLength at -1 for an unknown length and the stage set to
    * csHandshake.
    */
   protected final void initBeforeSending() {
      this.FHeaderParsed = false;
      this.FDownloaded = 0L;
      this.FUploaded = 0L;
      this.FContentStart = 0;
      this.FContentLength = -1L;
      byte[][] buffer = new byte[1][];
      system.fpc_initialize_array_dynarr(buffer, 0);
      buffer[0] = this.FBuffer;
      SBUtils.setLength(buffer, 0);
      this.FBuffer = buffer[0];
      this.FResponseHeaders.clear();
      this.FResponseCookies.clear();
      this.FPassedLength = 0L;
      this.FFatalIOError = false;
      this.FChunked = false;
      this.FReqChunkedProcessor.initialize(true);
      this.FRespChunkedProcessor.initialize(false);
      this.FRespCompressedProcessor.reset();
      this.FRespTransCompressedProcessor.reset();
      this.FRequCompressedProcessor.reset();
      // Request compression is prepared only when compression is enabled and the level is above 0;
      // FRequestCompressionGZip chooses gzip over deflate.
      if (this.getUseCompression() && this.getRequestCompressionLevel() > 0) {
         this.FRequCompressedProcessor.initialize(true);
         if (!this.FRequestCompressionGZip) {
            this.FRequCompressedProcessor.setDeflated(true);
         } else {
            this.FRequCompressedProcessor.setGzipped(true);
         }

         this.FRequCompressedProcessor.setCompressionLevel(this.getRequestCompressionLevel());
      }

      this.FEndOfDocument = false;
      this.FPassedLength = 0L;
      this.FRelocationURL = "";
      this.F100ContinueReceived = false;
      this.FConnStage = TSBHTTPClientConnStage.csHandshake;
   }

   protected final void freeAfterReceiving() {
   }

   /**
    * Resizes FTransferEncodingStates to Count slots and empties each one; parseHeader passes the
    * number of encodings plus one, so a single CHUNKED encoding gives 2 slots.
    */
   protected final void initTransferEncodingStates(int Count) {
      byte[][][] states = new byte[1][][];
      system.fpc_initialize_array_dynarr(states, 0);
      states[0] = this.FTransferEncodingStates;
      SBUtils.setLength(states, Count);
      this.FTransferEncodingStates = states[0];
      int i = 0;

      for(int count = this.FTransferEncodingStates != null ? this.FTransferEncodingStates.length : 0; count - 1 >= i; ++i) {
         byte[] empty = SBUtils.emptyArray();
         this.FTransferEncodingStates[i] = empty;
      }

   }

   /**
    * Inserts the request line at index 0 and, when there are cookies, the Cookie line at index 1,
    * so it must run after setUpHeaders, which clears the list. Method 0 takes the name from
    * FCustomRequestMethod; any other method indexes HTTPCommandStrings with Method - 1, so method
    * 1 uses entry 0.
    */
   protected final void composeRequest(int Method, String Path) {
      String Cookies = "";
      String RequestLine = "";
      String MethodName = "";
      int Format;
      if (Method == 0) {
         MethodName = this.FCustomRequestMethod;
      } else {
         MethodName = SBHTTPSConstants.HTTPCommandStrings[Method - 1];
      }

      String[] requestLineRef = new String[1];
      system.fpc_initialize_array_unicodestring(requestLineRef, 0);
      requestLineRef[0] = RequestLine;
      String[] parts = new String[5];
      system.fpc_initialize_array_unicodestring(parts, 0);
      parts[0] = MethodName;
      parts[1] = " ";
      parts[2] = SBHTTPSClient.safePath(Path);
      parts[3] = " ";
      parts[4] = SBHTTPSConstants.HTTPVersionStrings[this.FVersion.fpcOrdinal()];
      system.fpc_unicodestr_concat_multi(requestLineRef, parts);
      RequestLine = requestLineRef[0];
      this.getRequestHeaders().insert(0, RequestLine);
      requestLineRef = new String[1];
      system.fpc_initialize_array_unicodestring(requestLineRef, 0);
      requestLineRef[0] = RequestLine;
      SBUtils.releaseString(requestLineRef);
      RequestLine = requestLineRef[0];
      String[] methodNameRef = new String[1];
      system.fpc_initialize_array_unicodestring(methodNameRef, 0);
      methodNameRef[0] = MethodName;
      SBUtils.releaseString(methodNameRef);
      MethodName = methodNameRef[0];
      int[] formatRef = new int[1];
      // The cookie line is built for Path; Format receives the cookie format that the cookie
      // manager reported.
      Cookies = this.aGetRequestCookies(Path, formatRef);
      Format = formatRef[0];
      int cookiesLength = Cookies == null ? 0 : Cookies.length();
      if (cookiesLength > 0) {
         this.getRequestHeaders().insert(1, Cookies);
         String[] cookiesRef = new String[1];
         system.fpc_initialize_array_unicodestring(cookiesRef, 0);
         cookiesRef[0] = Cookies;
         SBUtils.releaseString(cookiesRef);
         Cookies = cookiesRef[0];
      }

   }

   /**
    * Frees every TElDataStream wrapper in the pending list and empties it; performRequest calls
    * this on every exit.
    */
   protected final void freeDataStreams() {
      TElDataStream DS = null;
      if (this.FDataStreams != null && this.FDataStreams.getCount() > 0) {
         int I = 0;

         for(int last = this.FDataStreams.getCount() - 1; last >= I; ++I) {
            if (this.FDataStreams.getItem(I) instanceof TElDataStream) {
               DS = (TElDataStream)this.FDataStreams.getItem(I);
               Object[] os = new Object[]{DS};
               SBUtils.freeAndNil(os);
               DS = (TElDataStream)os[0];
            }
         }

         this.FDataStreams.clear();
      }

   }

   protected final void moveStreamsToSent(boolean ForceToSent, boolean DisposeSent) {
      TElDataStream DS = null;
      int I = 0;

      while(true) {
         if (this.FDataStreams.getCount() <= I) {
            if (DisposeSent) {
               int j = 0;

               for(int last = this.FSentStreams.getCount() - 1; last >= j; ++j) {
                  DS = (TElDataStream)this.FSentStreams.getItem(j);
                  if (DS.getFreeOnSent()) {
                     DS.getStream().Free();
                  }

                  // The stream is detached from its wrapper before the wrapper is freed, and the
                  // list slot is cleared before the list itself is emptied.
                  DS.setStream(null);
                  Object[] os = new Object[]{DS};
                  SBUtils.freeAndNil(os);
                  DS = (TElDataStream)os[0];
                  this.FSentStreams.setItem(j, null);
               }

               this.FSentStreams.clear();
            }
            break;
         }

         DS = (TElDataStream)this.FDataStreams.getItem(I);
         if (ForceToSent || DS.getStream().getLength() == DS.getStream().getPosition()) {
            this.FDataStreams.removeAt(I);
            this.FSentStreams.add(DS);
            continue;
         }

         ++I;
      }

   }

   protected final TElStream createFieldsStream(TElStringList Fields) {
      TElStream result = null;
      result = null;
      return result;
   }

   /**
    * Builds one multipart field without encoding Name or Value; Boundary "B", Name "a" and Value
    * "1" give "B", CR LF, Content-Disposition: form-data; name="a", a blank line, "1" and CR LF.
    */
   protected final String encodeFormData(final String Name, final String Value, final String Boundary) {
      String result = "";
      result = SBStrUtils.format("%s\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s\r\n", new Object[]{Boundary, Name, Value});
      return result;
   }

   /**
    * Splits Param into name and value with stringSplitPV and reports through ValueExists whether a
    * separator was found; without one, ParamName receives the whole Param.
    */
   protected final void splitParam(String Param, String[] ParamName, String[] ParamValue, TSBBoolean ValueExists) {
      String[] nameRef = new String[1];
      system.fpc_initialize_array_unicodestring(nameRef, 0);
      String[] valueRef = new String[1];
      system.fpc_initialize_array_unicodestring(valueRef, 0);
      boolean split = SBStrUtils.stringSplitPV(Param, nameRef, valueRef);
      ParamName[0] = nameRef[0];
      ParamValue[0] = valueRef[0];
      TSBBoolean.assign(split).fpcDeepCopy(ValueExists);
      if (TSBBoolean.not(ValueExists)) {
         ParamName[0] = Param;
      }

   }

	/**
	 * Rebuilds the request header list from the request parameters and the client's state for each
	 * pass; the order is fixed, and custom headers from the parameters are merged after all
	 * generated ones.
	 */
	protected final void setUpHeaders() {
		String ARange = "";
		FRequestHeaders.clear();
		
		if (!SBStrUtils.stringIsEmpty(FRequestParameters.getAccept())) {
			setRequestHeader("Accept", FRequestParameters.getAccept());
		}
		
		if (!SBStrUtils.stringIsEmpty(FRequestParameters.getAcceptCharset())) {
			setRequestHeader("Accept-Charset", FRequestParameters.getAcceptCharset());
		}
		
		if (!SBStrUtils.stringIsEmpty(FRequestParameters.getAcceptLanguage())) {
			setRequestHeader("Accept-Language", FRequestParameters.getAcceptLanguage());
		}
		
		if (!SBStrUtils.stringIsEmpty(FRequestParameters.getContentType())) {
			// only request methods that carry a body get a Content-Type
			switch (FRequestMethod) {
				case 0:
				case 2:
				case 7: {
						setRequestHeader("Content-Type", FRequestParameters.getContentType());
					 }
					 break;
				
			}
		}
		
		// The public request methods set the parameter to -1, so this header normally comes from
		// initiateRequest, which computes the body length itself.
		if (FRequestParameters.getContentLength() != -1) {
			setRequestHeader("Content-Length", SBStrUtils.intToStr(FRequestParameters.getContentLength()));
		}
		
		if ((FRequestParameters.getContentRangeStart() >= 0) && (FRequestParameters.getContentRangeEnd() > 0)) {
			ARange = "bytes " + SBStrUtils.intToStr(FRequestParameters.getContentRangeStart()) + "-" + SBStrUtils.intToStr(FRequestParameters.getContentRangeEnd()) + "/";
			if (FRequestParameters.getContentRangeFullSize() != -1) {
				ARange = ARange + SBStrUtils.intToStr(FRequestParameters.getContentRangeFullSize());
			}
			else {
				ARange = ARange +  "*";
			}
			
			setRequestHeader("Content-Range", ARange);
			ARange = "";
		}
		
		// A date whose epoch time is 0 counts as unset and adds no Date header.
		if (FRequestParameters.getDate().getTime() != 0) {
			setRequestHeader("Date", TElHTTPUtils.dateTimeToHTTPTime(FRequestParameters.getDate()));
		}
		
		// An explicit host parameter wins; otherwise the port is appended unless it is the default
		// for the mode, 80 without TLS and 443 with it, so TLS to port 8443 gives "host:8443".
		if (!SBStrUtils.stringIsEmpty(FRequestParameters.getHost())) {
			setRequestHeader("Host", FRequestParameters.getHost());
		}
		else {
			if ((!getEnabled() && (FTargetPort != 80)) || (getEnabled() && (FTargetPort != 443))) {
				ARange = FTargetHost + ":" + SBStrUtils.intToStr(FTargetPort);
				setRequestHeader("Host", ARange);
			}
			else {
				setRequestHeader("Host", FTargetHost);
			}
			
		}
		
		if (!SBStrUtils.stringIsEmpty(FRequestParameters.getFrom())) {
			setRequestHeader("From", FRequestParameters.getFrom());
		}
		
		// Precedence: an explicit Authorization parameter, then an OAuth2 bearer using the
		// password as token, then Basic from the current credentials. Basic is held back while
		// NTLM or Digest is enabled and no Basic round has happened yet.
		if (((FRequestParameters.getAuthorization() == null) ? 0 : FRequestParameters.getAuthorization().length()) == 0) {
			if (FUseOAuth2 && !SBStrUtils.stringIsEmpty(FRequestParameters.getPassword())) {
				setRequestHeader("Authorization", "Bearer " + FRequestParameters.getPassword());
			}
			else {
				if ((((FCurUsername == null) ? 0 : FCurUsername.length()) != 0) || (((FCurPassword == null) ? 0 : FCurPassword.length()) != 0)) {
					if ((FNTLMAuth || FDigestAuth) && (FBasicStep == 0)) {
					}
					else {
						setRequestHeader("Authorization", "Basic " + encodeUsername(FCurUsername, FCurPassword));
					}
					
				}
				
			}
			
		}
		else {
			setRequestHeader("Authorization", FRequestParameters.getAuthorization());
		}
		
		// Basic proxy credentials are sent only when the proxy is in use, a proxy user name is set
		// and the proxy authentication mode is 1.
		if (!SBStrUtils.stringIsEmpty(FHTTPProxyUsername) && getUseHTTPProxy() && (FHTTPProxyAuthentication == 1)) {
			setRequestHeader("Proxy-Authorization", "Basic " + encodeUsername(FHTTPProxyUsername, FHTTPProxyPassword));
		}
		
		if (!SBStrUtils.stringIsEmpty(FRequestParameters.getReferer())) {
			setRequestHeader("Referer", FRequestParameters.getReferer());
		}
		
		// time-limited builds announce the remaining days in the User-Agent
		if ((SBUtils.getTimeLen() & 0xffffffffL) != 1L) {
			// The formatted value overwrites any User-Agent the caller set and stays in the
			// request parameters afterwards.
			FRequestParameters.setUserAgent(String.format(userAgentTemplate, SBUtils.getRemainingDays()));
		}
		
		if (!SBStrUtils.stringIsEmpty(FRequestParameters.getUserAgent())) {
			setRequestHeader("User-Agent", FRequestParameters.getUserAgent());
		}
		
		// Accept-Encoding is offered only with compression enabled; parseHeader also honours
		// Content-Encoding only in that case.
		if (getUseCompression()) {
			setRequestHeader("Accept-Encoding", "gzip, deflate");
		}
		
		// Enabling NTLM or Digest changes the keep-alive policy property itself, not only this
		// request, so the change persists after the request.
		if (FNTLMAuth || FDigestAuth) {
			setKeepAlivePolicy(TSBHTTPKeepAlivePolicy.kapPreferKeepAlive);
		}
		
		// An explicit Connection parameter leaves FCurrentKeepAlive untouched; otherwise the
		// policy decides. Ordinal 0 sends Close or keep-alive depending on whether FVersion's
		// ordinal is 0, ordinal 2 sends no Connection header at all, and ordinals 1 and 3 always
		// send keep-alive and Close.
		if (!SBStrUtils.stringIsEmpty(FRequestParameters.getConnection())) {
			setRequestHeader("Connection", FRequestParameters.getConnection());
		}
		else {
			switch (FKeepAlivePolicy.fpcOrdinal()) {
				case 0: {
						if (FVersion.fpcOrdinal() == 0) {
							setRequestHeader("Connection", "Close");
							FCurrentKeepAlive = false;
						}
						else {
							setRequestHeader("Connection", "keep-alive");
							FCurrentKeepAlive = true;
						}
						
					 }
					 break;
				case 1: {
						setRequestHeader("Connection", "keep-alive");
						FCurrentKeepAlive = true;
					 }
					 break;
				case 2: {
						FCurrentKeepAlive = FVersion.fpcOrdinal() != 0;
					 }
					 break;
				case 3: {
						setRequestHeader("Connection", "Close");
						FCurrentKeepAlive = false;
					 }
					 break;
				
			}
		}
		
		if (!SBStrUtils.stringIsEmpty(FRequestParameters.getIfMatch())) {
			setRequestHeader("If-Match", FRequestParameters.getIfMatch());
		}
		
		if (!SBStrUtils.stringIsEmpty(FRequestParameters.getIfNoneMatch())) {
			setRequestHeader("If-None-Match", FRequestParameters.getIfNoneMatch());
		}
		
		// Custom headers go in last, after every generated header has been set.
		if (FRequestParameters.getCustomHeaders().getCount() > 0) {
			TElHTTPUtils.mergeHeaders(FRequestParameters.getCustomHeaders(), FRequestHeaders);
		}
		
	}
	
	/**
	 * Format for the User-Agent of time-limited builds; %d receives the value of getRemainingDays.
	 */
	static String userAgentTemplate = "Mozilla/5.0 (ObnoRix; This is a TIME-LIMITED version that will expire in %d days)";

	/**
	 * Parses the status line and headers at the start of Header. If the header block is not
	 * complete yet, it returns without setting FHeaderParsed, so handleIncomingData waits for more
	 * bytes. A malformed status line throws. On success it fills the response headers, status,
	 * keep-alive state, encodings, cookies and authentication challenges, then sets FContentStart.
	 */
	protected final void parseHeader(byte[] Header)
	{
		TSBBoolean Cancel = new TSBBoolean();
		String HeaderName = "";
		String HeaderValue = "";
		byte[] TmpS = new byte[0];
		byte[] Ver = new byte[0];
		String FCurHeader = "";
		int i = 0;
		int Index = 0;
		int EndHeaderIndex = 0;
		int CookieFormat = 0;
		TElStringList CookieList = null;
		TElStringList CookieList2 = null;
		TElStringList ActualCookieList = null;
		TElStringTokenizer Tokenizer = null;



		{
			EndHeaderIndex = 0;
			{
				byte[][] tmpSHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(tmpSHolder, 0);
				tmpSHolder[0] = TmpS;
				SBUtils.setLength(tmpSHolder, 0);
				TmpS = tmpSHolder[0];
			}
			{
				byte[][] verHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(verHolder, 0);
				verHolder[0] = Ver;
				SBUtils.setLength(verHolder, 0);
				Ver = verHolder[0];
			}
			// the delimiter and the end-of-header index are returned through one-element arrays
			byte[][] delimiterCell = new byte[1][];
			system.fpc_initialize_array_dynarr(delimiterCell, 0);
			delimiterCell[0] = FDelimiter;
			int[] endHeaderIndexCell = new int[]{ EndHeaderIndex };
			// Finds which line delimiter the response uses and where the header block ends; false
			// means the header is not complete yet.
			boolean delimiterFound = SBHTTPSCommon.httpHeaderGetDelimiter(Header, 0, Header != null ? Header.length : 0, delimiterCell, endHeaderIndexCell);
			FDelimiter = delimiterCell[0];
			EndHeaderIndex = endHeaderIndexCell[0];
			if (!delimiterFound)
			{
				return;
			}
			// The status line runs to the first delimiter, and its first space separates the
			// version, which must be one of exactly two accepted byte sequences.
			Index = SBStrUtils.sbPos(FDelimiter, Header, 0);
			if (Index < 0)
			{
				throw new EElHTTPSClientError(100359, "Invalid server response. Maybe, you are connecting not to HTTP port?");
			}
			TmpS = SBStrUtils.sbCopy(Header, 0, Index);
			Index = SBStrUtils.sbPos(TByteArrayConst.assign(SBConstants.SpaceByteArray), TmpS, 0);
			if (Index == -1)
			{
				throw new EElHTTPSClientError(100359, "Invalid server response. Maybe, you are connecting not to HTTP port?");
			}
			Ver = SBStrUtils.sbCopy(TmpS, 0, Index);
			TmpS = SBStrUtils.sbCopy(TmpS, Index + 1, TmpS != null ? TmpS.length : 0);
			if (!SBUtils.compareMem(Ver, SBHTTPSConstants.HTTP10ByteArray))
			{
				if (!SBUtils.compareMem(Ver, SBHTTPSConstants.HTTP11ByteArray))
				{
					throw new EElHTTPSClientError(100359, "Invalid server response. Maybe, you are connecting not to HTTP port?");
				}
				else
				{
					FServerVersion = TSBHTTPVersion.hvHTTP11;
				}
			}
			else
			{
				FServerVersion = TSBHTTPVersion.hvHTTP10;
			}
			// With no second space the whole rest is the code: "200 OK" gives code 200 and reason
			// "OK", while "204" alone gives code 204 and an empty reason.
			Index = SBStrUtils.sbPos(TByteArrayConst.assign(SBConstants.SpaceByteArray), TmpS, 0);
			if (Index == -1)
			{
				Index = TmpS != null ? TmpS.length : 0;
			}
			try 
			{
				FServerStatusCode = SBStrUtils.strToInt(SBUtils.stringOfBytes(SBStrUtils.sbCopy(TmpS, 0, Index)));
			}
			catch (Exception statusCodeError)
			{
				// A status code that is not a number becomes an invalid-response error unless
				// defaultExceptionHandler asks for the original exception.
				if (!SBUtils.defaultExceptionHandler(statusCodeError))
				{
					throw new EElHTTPSClientError(100359, "Invalid server response. Maybe, you are connecting not to HTTP port?");
				}
				else
				{
					throw statusCodeError;
				}
			}

			FServerReasonPhrase = SBUtils.stringOfBytes(SBStrUtils.sbCopy(TmpS, Index + 1, TmpS != null ? TmpS.length : 0));
			{
				// The header handler sees the split lines before any of them is interpreted below.
				splitHeaders(Header);
				doReceivingHeaders(FResponseHeaders);
				CookieList = null;
				CookieList2 = null;
				// Format 4 is the default and switches to 3 when a Set-Cookie2 header appears; the
				// value goes to the cookie manager with the stored cookies.
				CookieFormat = 4;
				FContentLength = -1;
				FChunked = false;
				FRespCompressedProcessor.setGzipped(false);
				FRespCompressedProcessor.setDeflated(false);
				FRespTransCompressedProcessor.setGzipped(false);
				FRespTransCompressedProcessor.setDeflated(false);
				{
					// Encodings of a previous response are dropped, so a response without
					// Transfer-Encoding leaves FTransferEncodings null.
					if (FTransferEncodings != null)
					{
						java.lang.Object[] transferEncodingsHolder = new java.lang.Object[1];
						transferEncodingsHolder[0] = FTransferEncodings;
						SBUtils.freeAndNil(transferEncodingsHolder);
						FTransferEncodings = (TElStringList)transferEncodingsHolder[0];
					}
					{
						{
							FChunked = false;
							// Keep-alive starts from the policy and the server version's ordinal;
							// a Connection or Proxy-Connection header can override it in the loop
							// below.
							switch (FKeepAlivePolicy.fpcOrdinal())
							{
							case 0:
							case 2:
								if (FServerVersion.fpcOrdinal() != 0)
								{
									FCurrentKeepAlive = true;
								}
								else
								{
									FCurrentKeepAlive = false;
								}
								break;
							case 1:
								FCurrentKeepAlive = true;
								break;
							case 3:
								FCurrentKeepAlive = false;
								break;
							default:break;
							}
						}
						for (i = 0; i <= (FResponseHeaders.getCount() - 1); i++)
						{
							FCurHeader = FResponseHeaders.getString(i);
							{
								String[] nameRef = new String[1];
								system.fpc_initialize_array_unicodestring(nameRef, 0);
								String[] valueRef = new String[1];
								system.fpc_initialize_array_unicodestring(valueRef, 0);
								// Each line is split at ':'; names are trimmed and upper-cased for
								// comparison, and a line without a colon gets no value, so it
								// matches only by name.
								boolean colonFound = SBStrUtils.stringSplitPV(FCurHeader, nameRef, valueRef, ':');
				HeaderName = nameRef[0];
				HeaderValue = valueRef[0];
								if (!colonFound)
								{
									HeaderName = SBStrUtils.stringToUpper(SBStrUtils.stringTrim(FCurHeader));
								}
								else
								{
									HeaderName = SBStrUtils.stringToUpper(SBStrUtils.stringTrim(HeaderName));
									HeaderValue = SBStrUtils.stringTrim(HeaderValue);
								}
							}
							if (system.fpc_unicodestr_compare_equal(HeaderName, "DATE") == 0)
							{
								try 
								{
									// An unparsable Date falls back to the current UTC time unless
									// defaultExceptionHandler asks for the error to be rethrown.
									FDate = TElHTTPUtils.httpTimeToDateTime(HeaderValue);
								}
								catch (Exception dateError)
								{
									if (SBUtils.defaultExceptionHandler(dateError))
									{
										throw dateError;
									}
									else
									{
										FDate = SBUtils.utcNow();
									}
								}

							}
							// Set-Cookie and Set-Cookie2 values are collected separately; the
							// second list, when present, replaces the first for delivery.
							if (system.fpc_unicodestr_compare_equal(HeaderName, "SET-COOKIE") == 0)
							{
								{
									if (CookieList == null)
									{
										CookieList = new TElStringList();
									}
								}
								CookieList.add(HeaderValue);
							}
							else
							{
								if (system.fpc_unicodestr_compare_equal(HeaderName, "SET-COOKIE2") == 0)
								{
									CookieFormat = 3;
									{
										if (CookieList2 == null)
										{
											CookieList2 = new TElStringList();
										}
									}
									CookieList2.add(HeaderValue);
								}
								else
								{
									if (system.fpc_unicodestr_compare_equal(HeaderName, "TRANSFER-ENCODING") == 0)
									{
										// The value is upper-cased and split on commas with empty
										// tokens dropped: "gzip, chunked" gives GZIP and CHUNKED,
										// and 3 state slots.
										HeaderValue = SBStrUtils.stringToUpper(HeaderValue);
										Tokenizer = new TElStringTokenizer();
										try 
										{
											Tokenizer.setDelimiters(",");
											Tokenizer.setTrimSpaces(true);
											Tokenizer.setReturnEmptyTokens(false);
											Tokenizer.setSourceString(HeaderValue);
											FTransferEncodings = Tokenizer.getAll();
											initTransferEncodingStates(FTransferEncodings.getCount() + 1);
										}
										finally
										{
											{
												java.lang.Object[] tokenizerHolder = new java.lang.Object[1];
												tokenizerHolder[0] = Tokenizer;
												SBUtils.freeAndNil(tokenizerHolder);
												Tokenizer = (TElStringTokenizer)tokenizerHolder[0];
											}
										}

										// These flags choose the decoders processDataBlock uses; a
										// GZIP or DEFLATE token also enables the transfer
										// decompressor.
										if (FTransferEncodings.indexOf("CHUNKED") >= 0)
										{
											FChunked = true;
										}
										if (FTransferEncodings.indexOf("GZIP") >= 0)
										{
											FRespTransCompressedProcessor.setGzipped(true);
										}
										if (FTransferEncodings.indexOf("DEFLATE") >= 0)
										{
											FRespTransCompressedProcessor.setDeflated(true);
										}
									}
									else
									{
										if (system.fpc_unicodestr_compare_equal(HeaderName, "CONTENT-ENCODING") == 0)
										{
											// The match is a substring test, where stringIndexOf
											// returns a 1-based position: "GZIP" is found at 1,
											// and "X-GZIP" matches as well.
											if (getUseCompression())
											{
												HeaderValue = SBStrUtils.stringToUpper(HeaderValue);
												if (SBStrUtils.stringIndexOf(HeaderValue, "GZIP") >= 1)
												{
													FRespCompressedProcessor.setGzipped(true);
												}
												if (SBStrUtils.stringIndexOf(HeaderValue, "DEFLATE") >= 1)
												{
													FRespCompressedProcessor.setDeflated(true);
												}
											}
										}
										else
										{
											if (system.fpc_unicodestr_compare_equal(HeaderName, "CONNECTION") == 0)
											{
												HeaderValue = SBStrUtils.stringToUpper(HeaderValue);
												{
													{
														// Ordinals 0 and 2 keep the connection unless the
														// header says CLOSE for a nonzero server version, or
														// only when it says KEEP-ALIVE for version ordinal
														// 0; ordinal 1 keeps it unless CLOSE; ordinal 3
														// stays closed.
														switch (FKeepAlivePolicy.fpcOrdinal())
														{
														case 0:
														case 2:
															if (FServerVersion.fpcOrdinal() != 0)
															{
																FCurrentKeepAlive = !SBStrUtils.stringEquals(HeaderValue, "CLOSE");
															}
															else
															{
																FCurrentKeepAlive = SBStrUtils.stringEquals(HeaderValue, "KEEP-ALIVE");
															}
															break;
														case 1:
															FCurrentKeepAlive = !SBStrUtils.stringEquals(HeaderValue, "CLOSE");
															break;
														default:break;
														}
													}
												}
											}
											else
											{
												// Proxy-Connection counts only through an HTTP proxy
												// and can only turn keep-alive off.
												if (system.fpc_unicodestr_compare_equal(HeaderName, "PROXY-CONNECTION") == 0 && FUseHTTPProxy)
												{
													HeaderValue = SBStrUtils.stringToUpper(HeaderValue);
													if (!SBStrUtils.stringEquals(HeaderValue, "KEEP-ALIVE"))
													{
														FCurrentKeepAlive = false;
													}
												}
												else
												{
													if (system.fpc_unicodestr_compare_equal(HeaderName, "WWW-AUTHENTICATE") == 0)
													{
														FDoAuthor.add(HeaderValue);
													}
													else
													{
														if (system.fpc_unicodestr_compare_equal(HeaderName, "PROXY-AUTHENTICATE") == 0)
														{
															FPDoAuthor.add(HeaderValue);
														}
														else
														{
															if (system.fpc_unicodestr_compare_equal(HeaderName, "CONTENT-LENGTH") == 0)
															{
																// Parsed as a 64-bit value, so bodies larger than 2
																// GB are measured correctly.
																FContentLength = SBStrUtils.strToInt64(HeaderValue);
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
						if (CookieList2 == null)
						{
							ActualCookieList = CookieList;
						}
						else
						{
							ActualCookieList = CookieList2;
						}
						//when some server use both Set-Cookie and Set-Cookie2 headers
						if (ActualCookieList != null)
						{
							for (i = 0; i <= (ActualCookieList.getCount() - 1); i++)
							{
								// doCookie adds each cookie to FResponseCookies and raises the
								// cookie event.
								doCookie(ActualCookieList.getString(i));
							}
						}
						// The cookie manager stores this response's cookies against the current
						// directory URL and the response date.
						if (FCookieManager != null)
						{
							FCookieManager.setCookiesForURL(FURLBase2, FResponseCookies, FDate, CookieFormat);
						}
						HeaderName = "";
						HeaderValue = "";
						FCurHeader = "";
						{
							byte[][] tmpSHolder = new byte[1][];
							system.fpc_initialize_array_dynarr(tmpSHolder, 0);
							tmpSHolder[0] = TmpS;
							SBUtils.releaseArray(tmpSHolder);
							TmpS = tmpSHolder[0];
						}
						{
							byte[][] verHolder = new byte[1][];
							system.fpc_initialize_array_dynarr(verHolder, 0);
							verHolder[0] = Ver;
							SBUtils.releaseArray(verHolder);
							Ver = verHolder[0];
						}
						// The header counts as parsed even if the progress handler cancels below.
						FHeaderParsed = true;
						TSBBoolean.assign(false).fpcDeepCopy(Cancel);
						doProgress(FContentLength, 0, Cancel);
						if (!TSBBoolean.assign(Cancel))
						{
							// The body starts two delimiter lengths after EndHeaderIndex: with
							// EndHeaderIndex 40 and a CR LF delimiter of 2 bytes, FContentStart is
							// 40 + 4 = 44.
							FContentStart = EndHeaderIndex + ((FDelimiter != null ? FDelimiter.length : 0) << 1);
							// The decompressors are initialized only here, after the gzip and
							// deflate flags above have been settled.
							FRespCompressedProcessor.initialize(false);
							FRespTransCompressedProcessor.initialize(false);
						}
						else
						{
							// A cancel from the progress handler disposes the streams and closes
							// the connection before any body is read.
							cancelRequest();
						}
					}
				}
			}
		}
	}

	/**
	 * Fills FResponseHeaders with the lines of the header block, status line included. "HTTP/1.1
	 * 200 OK", CR LF, "A: b", CR LF CR LF, "body" yields two lines: after "A: b" the only
	 * delimiter left is at 0 and the double delimiter is no longer found (-1), so the loop stops.
	 */
	protected final void splitHeaders(byte[] Headers)
	{
		int Index = 0;
		int EndIndex = 0;
		byte[] DoubleDelim = new byte[0];

		{
			FResponseHeaders.clear();
			FResponseCookies.clear();

			DoubleDelim = SBUtils.sbConcatArrays(FDelimiter, FDelimiter);
			try 
			{
				Index = SBStrUtils.sbPos(FDelimiter, Headers, 0);
				EndIndex = SBStrUtils.sbPos(DoubleDelim, Headers, 0);
				// The copy is cut just past the first double delimiter, so body bytes never become
				// header lines.
				Headers = SBStrUtils.sbCopy(Headers, 0, EndIndex + ((FDelimiter != null ? FDelimiter.length : 0) << 1));
				while (Index >= 0)
				{
					FResponseHeaders.add(SBUtils.stringOfBytes(SBStrUtils.sbCopy(Headers, 0, Index)));
					Headers = SBStrUtils.sbCopy(Headers, Index + (FDelimiter != null ? FDelimiter.length : 0), Headers != null ? Headers.length : 0);
					Index = SBStrUtils.sbPos(FDelimiter, Headers, 0);
					EndIndex = SBStrUtils.sbPos(DoubleDelim, Headers, 0);
					// When the double delimiter lies before the next single one, the header has
					// ended.
					if (EndIndex < Index)
					{
						break;
					}
				}
			}
			finally
			{
				{
					byte[][] doubleDelimHolder = new byte[1][];
					system.fpc_initialize_array_dynarr(doubleDelimHolder, 0);
					doubleDelimHolder[0] = DoubleDelim;
					SBUtils.releaseArray(doubleDelimHolder);
					DoubleDelim = doubleDelimHolder[0];
				}
			}

		}
	}

	/**
	 * Decodes the body bytes in Buffer[0] and delivers them through handleReadyData, removing from
	 * Buffer[0] what the decoders took. Transfer encodings are undone stage by stage, each stage
	 * keeping its unconsumed input in its state slot for the next call, and content encoding is
	 * undone after that. With "gzip, chunked" the CHUNKED stage reads slot 0 into slot 1, GZIP
	 * reads slot 1 into slot 2, and slot 2 is delivered. NoMoreData ends true only when the
	 * transfer and content decoders both report the end.
	 */
	protected final void processDataBlock(byte[][] Buffer, final TSBBoolean NoMoreData)
	{
		TSBBoolean Success = new TSBBoolean();
		TSBBoolean NoMoreDataTrans = new TSBBoolean();
		TSBBoolean NoMoreDataCont = new TSBBoolean();
		
		byte[] Input = new byte[0];
		byte[] Output = new byte[0];
		int BufLen = 0, Processed = 0, J = 0, K = 0;
		boolean HasTransEnc = false, HasContEnc = false;
		TElHTTPEncodingProcessor Processor = null;
		TSBHTTPEncodingProcessorRef ProcessorRef = new TSBHTTPEncodingProcessorRef();
		
		// An empty buffer returns at once and leaves NoMoreData as the caller set it.
		if ((Buffer[0] != null ? Buffer[0].length : 0) == 0)
				return;
		HasTransEnc = FTransferEncodings != null 
				&& FTransferEncodings.getCount() > 0;
		HasContEnc = FRespCompressedProcessor.getGzipped() || FRespCompressedProcessor.getDeflated();
		TSBBoolean.assign(false).fpcDeepCopy(NoMoreDataTrans);
		if (HasTransEnc)
		{
			// The whole buffer joins slot 0, which is why the first stage empties the caller's
			// buffer.
			FTransferEncodingStates[0] = SBUtils.sbConcatArrays(FTransferEncodingStates[0], Buffer[0]);
			
			// transfer encodings are undone from the last listed one to the first
			K = 1;
			J = FTransferEncodings.getCount() - 1;
			if (J >= 0)
			{
				do
				{
					Input = FTransferEncodingStates[K-1];
					BufLen = Input != null ? Input.length : 0;
					// CHUNKED uses the chunked decoder, GZIP and DEFLATE the transfer
					// decompressor, and any other token goes to the unsupported-encoding handler;
					// without a processor from it, the data either fails or, when unknown
					// encodings are ignored, passes through unchanged.
					if (SBStrUtils.stringEquals(FTransferEncodings.getString(J), "CHUNKED"))
					{
						int[] ProcessedRA = new int[] {Processed};
						Output = FRespChunkedProcessor.decodeData(Input, 0, BufLen, ProcessedRA, NoMoreDataTrans);
						Processed = ProcessedRA[0];
					}
					else if (SBStrUtils.stringEquals(FTransferEncodings.getString(J), "GZIP") 
							|| SBStrUtils.stringEquals(FTransferEncodings.getString(J), "DEFLATE"))
					{
						if (FRespTransCompressedProcessor.getGzipped() || FRespTransCompressedProcessor.getDeflated())
						{
							int[] ProcessedRA = new int[] {Processed};
							Output = FRespTransCompressedProcessor.decodeData(Input, 0, BufLen, ProcessedRA, NoMoreDataTrans);
							Processed = ProcessedRA[0];
						}
						else
							throw new EElHTTPSClientError(100362, "Error while decoding response Transfer-Encoding");
					}
					else
					{
						TSBBoolean.assign(false).fpcDeepCopy(Success);
						doUnsupportedTransferEncoding(FTransferEncodings.getString(J), ProcessorRef, Success);
						Processor = ProcessorRef.Value;
						if (!TSBBoolean.and(Success, Processor != null))
						{
							if (!FIgnoreUnknownTransferEncodings)
								throw new EElHTTPSClientError(100361, "Unknown encoding in Transfer-Encoding header");
							Output = SBStrUtils.sbCopy(Input);
							Processed = Input != null ? Input.length : 0;
						}
						else {
							int[] ProcessedRA = new int[] {Processed};
							Output = Processor.decodeData(Input, 0, BufLen, ProcessedRA, NoMoreDataTrans);
							Processed = ProcessedRA[0];
						}
					}
					// Unconsumed input moves to the front of its slot: BufLen 100 with Processed
					// 60 keeps the last 40 bytes for the next call.
					if (BufLen > Processed)
					{
						SBUtils.sbMove(Input, Processed, Input, 0, BufLen - Processed);
						byte[][] InputRA = new byte[1][];
						InputRA[0] = Input;
						SBUtils.setLength(InputRA, BufLen - Processed);
						Input = InputRA[0];
					}
					else
					{
						byte[][] InputRA = new byte[1][];
						InputRA[0] = Input;
						SBUtils.setLength(InputRA, 0);
						Input = InputRA[0];
					}
					FTransferEncodingStates[K-1] = Input;
					FTransferEncodingStates[K] = SBUtils.sbConcatArrays(FTransferEncodingStates[K], Output);
					K++;
					// Only the first stage run, for the last token, clears the caller's buffer,
					// since its bytes are now in slot 0.
					if (FTransferEncodings.getCount() - 1 == J)
					{
						byte[][] BufferRA = new byte[1][];
						BufferRA[0] = Buffer[0];
						SBUtils.setLength(BufferRA, 0);
						Buffer[0] = BufferRA[0];
					}
				}
				while (!(J-- <= 0));
			}
		}
		if (!HasTransEnc)
			Output = Buffer[0];
		else
		{
			// The last slot holds fully transfer-decoded bytes; it is handed out and emptied.
			Output = FTransferEncodingStates[(FTransferEncodingStates != null ? FTransferEncodingStates.length : 0) - 1];
			FTransferEncodingStates[(FTransferEncodingStates != null ? FTransferEncodingStates.length : 0) - 1] = SBUtils.emptyArray();
		}
		if ((Output != null ? Output.length : 0) != 0)
		{
			// Without content encoding, the content side counts as finished, so the end depends on
			// the transfer stages alone.
			TSBBoolean.assign(!HasContEnc).fpcDeepCopy(NoMoreDataCont);
			if (HasContEnc)
			{
				Input = Output;
				BufLen = Input != null ? Input.length : 0;
				int[] ProcessedRA = new int[] {Processed};
				// Without transfer encoding, the raw buffer went straight into the content
				// decoder, so it is cleared here.
				Output = FRespCompressedProcessor.decodeData(Input, 0, BufLen, ProcessedRA, NoMoreDataCont);
				Processed = ProcessedRA[0];
				if (!HasTransEnc)
				{
					byte[][] BufferRA = new byte[1][];
					BufferRA[0] = Buffer[0];
					SBUtils.setLength(BufferRA, 0);
					Buffer[0] = BufferRA[0];
				}
			}
			if ((Output != null ? Output.length : 0) > 0)
				handleReadyData(Output);
			// With no encodings at all, the bytes were delivered as they are and the buffer is
			// emptied.
			if (!HasContEnc && !HasTransEnc)
			{
				byte[][] BufferRA = new byte[1][];
				BufferRA[0] = Buffer[0];
				SBUtils.setLength(BufferRA, 0);
				Buffer[0] = BufferRA[0];
			}
			TSBBoolean.assign(TSBBoolean.and(NoMoreDataTrans, NoMoreDataCont)).fpcDeepCopy(NoMoreData);
			byte[][] InputRA = new byte[1][];
			InputRA[0] = Input;
			SBUtils.releaseArray(InputRA);
			Input = InputRA[0];
			byte[][] OutputRA = new byte[1][];
			OutputRA[0] = Output;
			SBUtils.releaseArray(OutputRA);
			Output = OutputRA[0];
		}
		else
			NoMoreDataTrans.fpcDeepCopy(NoMoreData);
	}

	/**
	 * Joins the credentials as "user:password" and encodes them in Base64, so "a" and "b" give
	 * "YTpi".
	 */
	protected final String encodeUsername(final String AUsername, final String APassword)
	{
		String result = "";
		String Tmp = "";
		String[] TmpRA = new String[] {Tmp};
		system.fpc_unicodestr_concat_multi(TmpRA, new String[] {AUsername, ":", APassword});
		Tmp = TmpRA[0];
		result = SBEncoding.base64EncodeString(Tmp, false);
		return result;
	}

	/**
	 * Returns Value unchanged when every character lies between 32 and 126 (a null Value also
	 * comes back unchanged); otherwise it returns an encoded word "=?charset?b?base64?=" using
	 * Charset, or UTF-8 when Charset is empty. For example, "é" with no charset becomes UTF-8
	 * bytes C3 A9, which gives "=?utf-8?b?w6k=?=".
	 */
	protected final String encodeFieldValue(final String Value, final String Charset)
	{
		String result = "";
		boolean NeedsEncoding = false;
		int I = 0;
		byte[] Tmp = new byte[0];
		String EncID = "";
		int ValueLen = Value != null ? Value.length() : 0;

		NeedsEncoding = false;
		I = 1;
		// The scan uses 1-based positions and stops at the first character outside the printable
		// ASCII range.
		if (ValueLen >= I)
		{
			do
			{
				if (Value.charAt(I - 1) < 32 || Value.charAt(I - 1) > 126)
				{
					NeedsEncoding = true;
					break;
				}
			}
			while (!(ValueLen <= I++ ));
		}

		if (!NeedsEncoding)
			result = Value;
		else
		{
			if ((Charset != null ? Charset.length() : 0) != 0)
			{
				Tmp = SBStrUtils.encodeString(Value, Charset);
				EncID = Charset;
			}
			else {
				Tmp = SBStrUtils.strToUTF8(Value);
				EncID = "utf-8";
			}
			result = "".concat(result).concat("=?").concat(EncID).concat("?b?").concat(SBEncoding.base64EncodeArray(Tmp, false)).concat("?=");
			byte[][] TmpRA = new byte[1][];
			TmpRA[0] = Tmp;
			SBUtils.releaseArray(TmpRA);
			Tmp = TmpRA[0];
		}

		return result;
	}

	protected final void authHeaderLoaded()
	{
		if (((getAuthorizationRequest().getCount() > 0 && SBStrUtils.stringIndexOf(
				getAuthorizationRequest().getString(0), ' ') < 1) || (getProxyAuthRequest().getCount() > 0 && SBStrUtils.stringIndexOf(
						getProxyAuthRequest().getString(0), ' ') < 1)) && FInAuth)
			FInAuth = false;

		FInAuth = FMoreAuth;
	}



	/**
	 * Takes one block of received bytes: it appends them to FBuffer, parses headers, handles
	 * redirections and challenges, feeds body bytes to the decoders, and detects the end of the
	 * document. performExchange also calls it with an empty array to finish bytes that are already
	 * buffered.
	 */
	protected void handleIncomingData(TObject Sender, byte[] Buffer)
	{
		TSBBoolean NoMoreData = new TSBBoolean(),
		AllowRedirection = new TSBBoolean();

		TSBString AReloc = new TSBString();
		int Size = 0;
		int OldLen = 0;
		boolean ReqWithBody = false;
		boolean ParseAgain = false;

		FLastOpTick = (int)SBUtils.getTickCount();
		Size = Buffer != null ? Buffer.length : 0;
		if (Size > 0)
		{
			// Bytes are added before parsing, so a header split across several blocks is parsed
			// once its last part arrives.
			FBuffer = SBUtils.sbConcatArrays(FBuffer, Buffer);
			// Header parsing repeats while an interim header (below 200, not 101 or 102) was dropped
			// and bytes remain, so the final header that follows a 1xx block is parsed as well.
			ParseAgain = !this.FHeaderParsed || this.FServerStatusCode < 200;
			while (ParseAgain)
			{
             ParseAgain = false;
             this.parseHeader(FBuffer);
            if (this.FHeaderParsed)
                {
                 // An interim response is dropped; its header bytes are still cut off at the end
                 // of this block, and parsing runs again only when bytes remain after that header.
                 if (((this.FServerStatusCode < 200)) && ((this.FServerStatusCode != 101))
                    && (this.FServerStatusCode != 102)) {
						this.FHeaderParsed = false;
						ParseAgain = (FBuffer != null ? FBuffer.length : 0) > this.FContentStart;
					} else if ((this.FServerStatusCode == 301) || (this.FServerStatusCode == 302)
							|| (this.FServerStatusCode == 303) || (this.FServerStatusCode == 307)
							|| (this.FServerStatusCode == 308))
						{
							// get the new location
                            TSBString.assign(getAbsPath(TElHTTPUtils.getHeaderByName(this.FResponseHeaders, "Location"))).fpcDeepCopy(AReloc);

							// Once the count reaches the limit, the redirection is refused without
							// consulting doRedirection; with the default limit of 10, the eleventh
							// redirection in one call is refused.
							if (((this.FMaxRedirections != -1)) && this.FMaxRedirections <= this.FRelocationCount) {
								TSBBoolean.assign(false).fpcDeepCopy(AllowRedirection);
							} else {
								// By default only 303 responses, or requests with methods 1 and 3,
								// follow a redirection automatically; the SAML adapter and the
								// redirection handler may change that decision.
								TSBBoolean.assign(this.FServerStatusCode == 303 ||
										this.FRequestMethod == 1 ||
										this.FRequestMethod == 3).fpcDeepCopy(AllowRedirection);
								this.doRedirection(FURL, AReloc, AllowRedirection);
							}

							if (TSBBoolean.assign(AllowRedirection)) {
								// A 303 redirection turns any method other than 1 and 3 into
								// method 1 and drops its body.
								if (this.FServerStatusCode == 303 && this.FRequestMethod != 1 &&
										this.FRequestMethod != 3) {
									this.FRequestMethod = 1;
								}

								// For other redirection codes, methods 0, 2 and 7 keep their body:
								// all streams are forced into the sent list so returnSentStreams
								// can rewind them for the next pass.
								if (this.FServerStatusCode != 303 && (this.FRequestMethod == 0 ||
										this.FRequestMethod == 2 || this.FRequestMethod == 7)) {
									this.FIntoDataRedirection = true;
									this.moveStreamsToSent(true, false);
								}

								this.FDoReconnect = true;
								this.FRelocationURL = TSBString.assign(AReloc);

								this.FRelocationCount++;
							}
						}
					// if should bypass the incoming response body
					if ((this.FServerStatusCode == 304) || (this.FServerStatusCode == 204)
							|| (this.FServerStatusCode == 205) )
					{
						// Status codes 304, 204 and 205 carry no body, so the document ends as
						// soon as the header is parsed.
						this.FSkipData = true;
						this.FEndOfDocument = true;
					}
					// performExchange waits for this flag when a 100-continue expectation was
					// sent.
					if (this.FServerStatusCode == 100)
					{
						F100ContinueReceived = true;
					}

					// The body of an NTLM challenge is skipped while FNTLMStep is below 2, the
					// Digest one while FDigestStep is 0 and the Basic one while FBasicStep is 0,
					// since a new request will follow.
					if (((this.FNTLMAuth || this.FHTTPProxyAuthentication == 3))
							&& (((this.FServerStatusCode == 401
							&& this.isHeaderByValue(this.FResponseHeaders,"www-authenticate: ntlm")))
							|| ((this.FServerStatusCode == 407
							&& this.isHeaderByValue(this.FResponseHeaders,"proxy-authenticate: ntlm"))))
							&& this.FNTLMStep < 2) {
						this.FSkipData = true;
					}

					if (((this.FDigestAuth || this.FHTTPProxyAuthentication == 2))
							&& (((this.FServerStatusCode == 401
							&& this.isHeaderByValue(this.FResponseHeaders,"www-authenticate: digest")))
							|| ((this.FServerStatusCode == 407
							&& this.isHeaderByValue(this.FResponseHeaders,"proxy-authenticate: digest"))))
							&& this.FDigestStep < 1) {
						this.FSkipData = true;
					}

					if ((((this.FNTLMAuth || this.FDigestAuth
							|| this.FHTTPProxyAuthentication == 2)
							|| this.FHTTPProxyAuthentication == 3))
							&& (((this.FServerStatusCode == 401
							&& this.isHeaderByValue(this.FResponseHeaders, "www-authenticate: basic"))) || ((this.FServerStatusCode == 407
							&& this.isHeaderByValue(this.FResponseHeaders,"proxy-authenticate: basic"))))
							&& this.FBasicStep < 1) {
						this.FSkipData = true;
					}

					// Responses to methods 3, 4 and 7, and codes 204 and 205, count as bodiless,
					// so no document-begin event is raised for them.
					if (this.FRequestMethod == 3
							|| this.FRequestMethod == 7
							|| this.FRequestMethod == 4
							|| this.FServerStatusCode == 204
							|| this.FServerStatusCode == 205) {
						ReqWithBody = false;
					} else {
						ReqWithBody = true;
					}

					// A document begins only for a final status whose body is neither skipped nor
					// known to be absent.
					if (!this.FSkipData && this.FServerStatusCode >= 200 && ReqWithBody) {
						this.FDocumentStarted = true;

						this.doDocumentBegin();
					}

					// drop the header bytes, keeping only the content in the buffer
					SBUtils.sbMove(this.FBuffer, this.FContentStart, this.FBuffer, 0,
							(FBuffer != null ? FBuffer.length : 0) - this.FContentStart);

					byte[][] bufferRef = new byte[1][];
					system.fpc_initialize_array_dynarr(bufferRef, 0);
					bufferRef[0] = FBuffer;

					// The buffer shrinks by the header length: 120 buffered bytes with
					// FContentStart 44 leave 76 body bytes.
					SBUtils.setLength(bufferRef, (FBuffer != null ? FBuffer.length : 0) - this.FContentStart);
					FBuffer = bufferRef[0];
				}
			}
		}


			// Runs for every block once a final header exists, including the block that completed
			// the header.
			if (this.FHeaderParsed) {
				TSBBoolean.assign(false).fpcDeepCopy(NoMoreData);
				OldLen = (FBuffer != null ? FBuffer.length : 0);

                if ((FBuffer != null ? FBuffer.length : 0) > 0) {

					byte[][] blockRef = new byte[1][];
					system.fpc_initialize_array_dynarr(blockRef, 0);
					blockRef[0] = FBuffer;
					// process AChunk
					this.processDataBlock(blockRef, NoMoreData);
					FBuffer = blockRef[0];


					// FPassedLength counts encoded bytes consumed from FBuffer, matching what
					// Content-Length measures; 76 bytes fully taken add 76.
					this.FPassedLength = this.FPassedLength + OldLen - (FBuffer != null ? FBuffer.length : 0);
				}

				// Methods 3 and 4, and method 5 without a Content-Length, end right after the
				// header, and a missing length is recorded as 0.
				if (this.FRequestMethod == 3
						|| this.FRequestMethod == 4
						|| (this.FRequestMethod == 5 && this.FContentLength == -1)) {
					// fix up the content length
					if (this.FContentLength == -1) {
						this.FContentLength = 0;
					}
					TSBBoolean.assign(true).fpcDeepCopy(NoMoreData);
				}

				// The end is tested unless body bytes are being skipped with streams still
				// pending; it comes when the decoders report the end or when, for example, 1000 of
				// 1000 announced bytes have passed.
				if (!this.FSkipData || this.FMoreAuth || this.FDataStreams.getCount() == 0) {
					if (TSBBoolean.or(NoMoreData, (this.FContentLength != -1) && (this.FContentLength <= this.FPassedLength))) {
						this.FEndOfDocument = true;
					}
				}
			}

			// At the end of a document, the challenge checks below may restart the request instead
			// of finishing it.
			if (this.FEndOfDocument) {
				this.FSkipData = false;

				this.authHeaderLoaded();

				// An NTLM challenge returns before the final cleanup, so the round counters
				// survive into the next pass.
				if (((this.FNTLMAuth || this.FHTTPProxyAuthentication == 3))
						&& (((this.FServerStatusCode == 401
						&& this.isHeaderByValue(this.FResponseHeaders, "www-authenticate: ntlm")))
						|| (((this.FServerStatusCode == 407) && this.isHeaderByValue(this.FResponseHeaders,"proxy-authenticate: ntlm"))))) {

					this.resetForAuth();
					return;
				}

				if (((this.FDigestAuth || this.FHTTPProxyAuthentication == 2))
						&& (((this.FServerStatusCode == 401
						&& this.isHeaderByValue(this.FResponseHeaders, "www-authenticate: digest")))
						|| (((this.FServerStatusCode == 407) && this.isHeaderByValue(this.FResponseHeaders,"proxy-authenticate: digest"))))) {
					// Digest challenges are answered up to three times; a fourth one raises an
					// error.
					this.FDigestStep = this.FDigestStep + 1;
					if (this.FDigestStep <= 3) {

						this.resetForAuth();
						return;
					} else {
						throw new EElHTTPSClientError(100358,
								"Cannot get valid Digest response from server.");
					}
				}

				if ((((this.FNTLMAuth || this.FDigestAuth
						|| this.FHTTPProxyAuthentication == 2)
						|| this.FHTTPProxyAuthentication == 3))
						&& (((this.FServerStatusCode == 401
						&& this.isHeaderByValue(this.FResponseHeaders, "www-authenticate: basic")))
						|| ((this.FServerStatusCode == 407
						&& this.isHeaderByValue(this.FResponseHeaders, "proxy-authenticate: basic"))))) {
					// A Basic challenge is retried once; a second one falls through and ends the
					// document.
					this.FBasicStep = this.FBasicStep + 1;
					if (this.FBasicStep <= 1) {

						this.resetForAuth();
						return;
					}
				}
			}

			// Final cleanup for a finished or failed document: the streams are disposed unless a
			// body redirection still needs them, the round counters are reset, and the
			// document-end event fires only if a document began.
			if (this.FEndOfDocument || this.FFatalIOError) {

				if (!this.FIntoDataRedirection) {
					this.moveStreamsToSent(true, true);
				}
				this.FNTLMStep = 0;
				this.FDigestStep = 0;
				this.FBasicStep = 0;
				if (this.FDocumentStarted) {
					this.doDocumentEnd();
				}
				this.FDocumentStarted = false;
				this.FEndOfDocument = true;
			}
	}

	/**
	 * Returns URL unchanged when it has a host; otherwise Path and Params are appended to FURLBase
	 * (the host root) when Path starts with '/', else to FURLBase2 (the current URL's directory).
	 */
	public final String getAbsPath(String URL) {
		String result = "";

		String Protocol = "", Host = "", Path = "", Anchor = "";
		String UName = "", Psswd = "", Params = "";

		int Port = 0;

		Protocol = "";
		UName = "";
		Psswd = "";
		Host = "";
		Port = 0;
		Path = "";
		Anchor = "";
		Params = "";

		String[] protocolRef = new String[1];
		system.fpc_initialize_array_unicodestring(protocolRef, 0);
		protocolRef[0] = Protocol;

		String[] userRef = new String[1];
		system.fpc_initialize_array_unicodestring(userRef, 0);
		userRef[0] = UName;

		String[] passwordRef = new String[1];
		system.fpc_initialize_array_unicodestring(passwordRef, 0);
		passwordRef[0] = Psswd;

		String[] hostRef = new String[1];
		system.fpc_initialize_array_unicodestring(hostRef, 0);
		hostRef[0] = Host;

		short[] portShort = new short[1];
		portShort[0] = (short)Port;

		String[] pathRef = new String[1];
		system.fpc_initialize_array_unicodestring(pathRef, 0);
		pathRef[0] = Path;

		String[] anchorRef = new String[1];
		system.fpc_initialize_array_unicodestring(anchorRef, 0);
		anchorRef[0] = Anchor;

		String[] paramsRef = new String[1];
		system.fpc_initialize_array_unicodestring(paramsRef, 0);
		paramsRef[0] = Params;

		// separate the input URL into its parts
		SBStrUtils.parseURL(URL, true, protocolRef, userRef, passwordRef, hostRef,
				portShort, pathRef, anchorRef, paramsRef);

		// The port is read back as an unsigned 16-bit value; protocol, credentials and anchor are
		// parsed but never reach the result, so an anchor is dropped.
		Protocol = protocolRef[0];
		UName = userRef[0];
		Psswd = passwordRef[0];
		Host = hostRef[0];
		Port = portShort[0] & 0xFFFF;

		Path = pathRef[0];
		Anchor = anchorRef[0];
		Params = paramsRef[0];

		// a URL without a host is resolved against the base URL
		if ((Host == null ? 0 : Host.length()) != 0) {
			result = URL;
		} else if (SBStrUtils.stringIndexOf(Path, '/') == 1) {
			String[] resultRef = new String[1];
			system.fpc_initialize_array_unicodestring(resultRef, 0);
			resultRef[0] = result;

			String[] parts = new String[3];
			system.fpc_initialize_array_unicodestring(parts, 0);
			parts[0] = FURLBase;
			parts[1] = Path;
			parts[2] = Params;

			system.fpc_unicodestr_concat_multi(resultRef, parts);
			result = resultRef[0];
		} else {
			String[] resultRef = new String[1];
			system.fpc_initialize_array_unicodestring(resultRef, 0);
			resultRef[0] = result;

			String[] parts = new String[3];
			system.fpc_initialize_array_unicodestring(parts, 0);
			parts[0] = FURLBase2;
			parts[1] = Path;
			parts[2] = Params;

			system.fpc_unicodestr_concat_multi(resultRef, parts);
			result = resultRef[0];
		}

		Protocol = "";
		Host = "";
		Path = "";
		Anchor = "";
		UName = "";
		Psswd = "";
		Params = "";
		return result;
	}

	/**
	 * Prepares another pass for an authentication round: the body streams are rewound for methods
	 * 0, 2 and 7, the connection is closed unless it is kept alive, and FDoReconnect makes
	 * performRequest loop.
	 */
	public final void resetForAuth() {
		this.returnSentStreams();
		if (!this.FCurrentKeepAlive) {
			super.doClose(false);
		}
		this.FDoReconnect = true;
	}

	/**
	 * Sends all pending streams and then receives until the document ends, cancellation happens or
	 * the connection fails. It returns 0 in the normal and cancelled cases, a fixed code when the
	 * message loop fails, and the error code of a connection loss otherwise. A connection loss
	 * that still ends the response cleanly also returns 0.
	 */
	protected final int performExchange() {

		TSBInteger Read = new TSBInteger();

		TSBBoolean Cancel = new TSBBoolean();
		byte[] Buf = new byte[0];
		byte[] Tmp = new byte[0];
		int result = 0;
		int Time = 0;
		int ToRead = 0;
		int ToSend = 0;
		int WasRead = 0;
		int LastRead = 0;
		TElDataStream dataStream = null;
		boolean SendError = false;
		boolean HeaderSent = false;
		boolean DataFinished = false;
		TElMemoryStream memStream = null;
		long sequenceNumber = 0;
		boolean CloseOK = false;
		boolean ReqWithBody = false;
		int Elapsed = 0;
		java.util.Date StartTime = null;

		TSBBoolean.assign(false).fpcDeepCopy(Cancel);
		TSBInteger.assign(0).fpcDeepCopy(Read);
		result = 0;
		sequenceNumber = 0;
		Tmp = SBUtils.emptyArray();
		SendError = false;
		HeaderSent = false;
		DataFinished = false;
		Elapsed = 0;

		// Buf is allocated once at the send buffer size and reused for every piece sent.
		byte[][] bufHolder = new byte[][] { Buf };
		SBUtils.setLength(bufHolder, getSendBufferSize());
		Buf = bufHolder[0];

		FLastOpTick = (int) SBUtils.getTickCount();
		// We start with two steps, send header + first part of data and continue
		// with the rest of the data
		try {
			WasRead = 0;

			// Upload progress starts at 0 out of FToUpload, and a cancel at this point stops
			// before anything is written.
			doProgress(FToUpload, 0, Cancel);

			if (TSBBoolean.assign(Cancel)) {
				cancelRequest();
				return result;
			}

			while (true) {
				// The end of the document is checked before anything else, so nothing more is sent
				// after a response has completed.
				if (FEndOfDocument) {
					if (FIntoDataRedirection) {
						returnSentStreams();
					}
					break;
				}

				if (!doMessageLoop(true)) {
					result = 73729;
					break;
				}

				// A parsed 101 response ends the exchange with the connection still open, which
				// startWS relies on.
				if (FEndOfDocument || FHeaderParsed
						&& this.FServerStatusCode == 101) {
					if (FIntoDataRedirection) {
						returnSentStreams();
					}
					break;
				}

				//in case of reading using user event we process request with the data from the user
				if (FReadUsingEvent && HeaderSent && !DataFinished) {
					doDynamicDataNeeded(Buf, (Buf == null) ? 0 : Buf.length,
							Read);
					// A read of 0 bytes marks the event-fed body as finished and still adds an
					// empty stream.
					DataFinished = TSBInteger.equal(Read, 0);
					memStream = new TElMemoryStream();
					if (TSBInteger.greater(Read, 0)) {
						memStream.write(Buf, 0, TSBInteger.assign(Read));
						memStream.setPosition(0);
					}
					FDataStreams.add(new TElDataStream(memStream, true));
				}

				try {

					// If we still have data (or we are in HTTP authentication
					// process) we have to sent it now
					if (((FDataStreams.getCount() > 0) && !SendError
							&& !(FMoreAuth && HeaderSent))) {
						// Data is always taken from the head of the list, and the header stream is
						// first after initiateRequest.
						dataStream = (TElDataStream) FDataStreams.getItem(0);
						// Without chunking, a read is capped by the space left in Buf and the
						// bytes left in the stream: 32768 buffer, 1000 already held and 500
						// remaining read 500.
						if (!FChunkedReq) {
							// Size of data we wan't to sent from this stream in
							// this message
							ToRead = (int) SBUtils
									.min(getSendBufferSize() - WasRead,
											SBStreams
													.streamSize(dataStream
															.getStream())
													- dataStream.getStream()
															.getPosition());
						} else {
							// Size of the part in chunked stream
							ToRead = getSendBufferSize() - WasRead;
						}
						LastRead = dataStream.getStream().read(Buf, WasRead,
								ToRead);
						WasRead += LastRead;
						// A fully read stream moves to the sent list; sequenceNumber counts
						// finished streams, and the first one finished marks the header as sent.
						if (SBStreams.streamPosition(dataStream.getStream()) == SBStreams
								.streamSize(dataStream.getStream())) {
							moveStreamsToSent(false, false);
							HeaderSent = true;
							sequenceNumber++;
						}

						// While space remains, Buf keeps filling from the next stream before
						// sending, so a 300-byte header and a 200-byte body go out in one write;
						// an authentication round, 100-continue or the final chunk forces an
						// immediate send.
						if (((FDataStreams.getCount() > 0) && !FMoreAuth)
								&& ((getSendBufferSize()) > (WasRead))
								&& !(FUsing100Continue)
								&& !(FChunkedReq && DataFinished)) {
							continue;
						}

						// If there is some space left but we are waiting for
						// server response to auth request
						// Sending what we got (if anything) to server
						try {
							Tmp = Buf;
							ToSend = WasRead;
							// Compression and chunk framing apply only once sequenceNumber exceeds
							// 1; the compressed bytes are then framed as a chunk.
							if ((FChunkedReq) && (sequenceNumber > 1)) {
								if ((getUseCompression())
										&& ((FRequCompressedProcessor
												.getDeflated()) || (FRequCompressedProcessor
												.getGzipped())) && (ToSend > 0)) {
									Tmp = FRequCompressedProcessor.encodeData(
											Tmp, 0, ToSend);
									ToSend = (Tmp == null) ? 0 : Tmp.length;
								}
								if ((FDataStreams.getCount() == 0)
										&& DataFinished) {
									// The terminating chunk is written when no streams remain and
									// the event-fed body has finished.
									Tmp = FReqChunkedProcessor.encodeLastData(
											Tmp, 0, ToSend);
								} else {
									Tmp = FReqChunkedProcessor.encodeData(Tmp,
											0, ToSend);
								}
								ToSend = (Tmp == null) ? 0 : Tmp.length;
							}

							if (ToSend > 0) {
								// The send-data handler receives exactly the bytes written, after
								// any encoding.
								doSendData(Tmp, 0, ToSend);
								sendData(Tmp, 0, ToSend);

								// Only buffers produced by the encoders are released; Buf is kept
								// for the next piece.
								if (Buf != Tmp) {
									byte[][] tmpHolder = new byte[][] { Tmp };
									SBUtils.releaseArray(tmpHolder);
									Tmp = tmpHolder[0];
								}

								// Only a request with body streams after its header counts, so a
								// header-only request may be retried on a fresh connection.
								this.FDataSentInRequest = this.FDataSentInRequest || sequenceNumber + FDataStreams.getCount() > 1;
								// FUploaded counts bytes actually written, including chunk framing
								// and compression output.
								FUploaded += ToSend;
								doProgress(FToUpload, FUploaded, Cancel);
								if (TSBBoolean.assign(Cancel)) {
									cancelRequest();
								}
							}
							WasRead = 0;
						} catch (EObnoRixError error) {
							result = error.getErrorCode();
							SendError = true;
						} catch (Exception ex) {
							if (SBUtils.defaultExceptionHandler(ex)) {
								throw ex;
							}
							SendError = true;
						}

						// We also may wait for a 100 continue response if that
						// was requested for.
						if (FUsing100Continue) {
							{
								// Polls in steps of 200 ms until a 100 Continue arrives or the
								// socket timeout has elapsed, and waits without limit when the
								// timeout is 0; a 1000 ms timeout allows about five empty polls.
								while (!(F100ContinueReceived)
										&& ((getSocketTimeout() > Elapsed) || (getSocketTimeout() == 0))) {
									StartTime = SBUtils.now();

									if (!doMessageLoop(true)) {
										throw new EElSSLClientConnectionLostError(
												73729, "");
									}
									// Wait up to 200 ms for incoming data
									Time = 200;
									if (!(FSocket.canReceive(Time))) {
										// We have nothing to receive and some
										// error occured while sending
										if (SendError) {
											throw new EElSSLClientConnectionLostError(
													result, "");
										}
									} else {
										// We have something in socket's read
										// buffer
										FClient.dataAvailable();
									}

									// increase elapsed time
									Elapsed += java.lang.Math.round(SBUtils
											.now().getTime()
											- StartTime.getTime() + 0.5F);
								}
							}
						}

						// All request data has been sent; switch to receiving
						// the response
						if ((FDataStreams.getCount() == 0)
								&& !((FReadUsingEvent) && !(DataFinished))) {
							// Once everything is sent, the stage switches to receiving; a header
							// that already arrived during sending is processed right away with an
							// empty block.
							dataRequestSent();
							FConnStage = TSBHTTPClientConnStage.csResponse;

							if (this.FHeaderParsed) {
								handleIncomingData(FClient, SBUtils
										.emptyArray());
							}
						}
					} // If Docs.Count > 0

					// The stage with ordinal 2 waits up to 200 ms for data; other stages poll
					// without waiting so sending continues.
					if (FConnStage.fpcOrdinal() == 2) {
						Time = 200;
					} else {
						Time = 0;
					}

					// With nothing to read, the loop goes on sending unless an earlier send
					// failed.
					if (!(FSocket.canReceive(Time))) {
						// We have nothing to receive and some error occured
						// while sending or there was no data received in socket
						// receive buffer
						if (SendError) {
							throw new EElSSLClientConnectionLostError(result, "");
						} else {
							continue;
						}
					}

					// We have something in socket's read buffer
					FClient.dataAvailable();

				} catch (EElSSLClientConnectionLostError error) {
					// Methods 3, 4 and 7 are treated as having no response body when deciding
					// whether a closed connection still ends the response cleanly.
					switch (FRequestMethod) {
					case 3:
					case 4:
					case 7:
						ReqWithBody = false;
						break;
					default:
						ReqWithBody = true;
						break;
					}

					// A close counts as the normal end when no keep-alive was agreed and the
					// length is unknown or there is no body, or when a kept-alive bodiless
					// response already has its header; a server without Content-Length that closes
					// after the body therefore ends cleanly.
					CloseOK = ((!this.FCurrentKeepAlive
							&& ((this.FContentLength == -1) || !ReqWithBody))
							|| (this.FCurrentKeepAlive && !ReqWithBody
									&& this.FHeaderParsed));

					// A pending redirection also accepts the close, since the next pass reconnects
					// anyway.
					if (!CloseOK) {
						if (FDoReconnect
								&& ((FRelocationURL == null) ? 0
										: FRelocationURL.length()) != 0) {
							CloseOK = true;
						}
					}

					if (CloseOK) {
						FEndOfDocument = true;
						FNTLMStep = 0;
						FDigestStep = 0;
						FBasicStep = 0;

						if (FDocumentStarted) {
							doDocumentEnd();
						}

						FDocumentStarted = false;
					}

					if (!(FIntoDataRedirection)) {
						moveStreamsToSent(true, true);
					}
					freeAfterReceiving();

					close(true);

					// The error code is returned only when the close did not count as the end of
					// the document.
					if (!FEndOfDocument) {
						result = error.getErrorCode();
					}

					if (FIntoDataRedirection) {
						returnSentStreams();
					}
					break;
				} catch (Exception ex1) {
					// Any other exception disposes the streams and closes the connection before it
					// is rethrown.
					moveStreamsToSent(true, true);
					freeAfterReceiving();
					close(true);

					throw ex1;
				}
			}

		} finally {
			// Buf is released on every exit path.
			byte[][] releaseHolder = new byte[][] { Buf };
			SBUtils.releaseArray(releaseHolder);
			Buf = releaseHolder[0];
		}
		return result;
	}

	/**
	 * Resets the state of a single exchange but keeps the redirection count and URL and the
	 * 100-continue flags, so a redirected or re-authenticated pass can continue; FDate restarts at
	 * the current time.
	 */
	protected final void resetConnectionPartial() {
		FChunked = false;
		FChunkedReq = false;
		FReqChunkedProcessor.initialize(true);
		FRespChunkedProcessor.initialize(false);
		byte[][] bufferHolder = new byte[][] { FBuffer };
		SBUtils.setLength(bufferHolder, 0);
		FBuffer = bufferHolder[0];
		FRespCompressedProcessor.reset();
		FRespTransCompressedProcessor.reset();
		FRequCompressedProcessor.reset();
		this.FDataSentInRequest = false;
		FHeaderParsed = false;
		FContentStart = 0;
		FPassedLength = 0;
		FEndOfDocument = false;
		FDownloaded = 0;
		FUploaded = 0;
		FMoreAuth = false;

		FIntoDataRedirection = false;

		FDate = new java.util.Date();
	}

	/**
	 * Adds to the partial reset the clearing of the redirection count, the relocation URL and the
	 * 100-continue flags, starting a request from scratch.
	 */
	protected final void resetConnectionComplete() {
		resetConnectionPartial();
		FRelocationCount = 0;
		FRelocationURL = "";
		F100ContinueReceived = false;
		FUsing100Continue = false;
	}

	// Need to send document body data again
	protected final void returnSentStreams() {
		int i = 0;
		int ix = 0;

		TElDataStream dataStream = null;
		// Only methods 0, 2 and 7 carry a body; the other methods leave both lists untouched.
		switch (FRequestMethod) {
		case 0:
		case 2:
		case 7:
			final int stop = FDataStreams.getCount() - 1;
			i = 0;
			if (stop >= i) {
				ix = i - 1;
				while (true) {
					ix++;
					FSentStreams.add(FDataStreams.getItem(ix));
					if (!(stop > ix)) {
						break;
					}
				}
			}
			FDataStreams.clear();
			// The first sent stream is the old header, which is dropped and freed if it owns its
			// stream, because initiateRequest inserts a new header for the next pass.
			dataStream = (TElDataStream) FSentStreams.getItem(0);
			if (dataStream.getFreeOnSent()) {
				dataStream.getStream().Free();
			}
			FSentStreams.removeAt(0);

			final int stop1 = FSentStreams.getCount() - 1;
			i = 0;
			if (stop1 >= i) {
				ix = i - 1;
				while (true) {
					ix++;
					dataStream = (TElDataStream) FSentStreams.getItem(ix);
					// Each body stream rewinds to its recorded start rather than to 0, so a stream
					// that began at an offset resends from that offset; for a header H and a body
					// B, only B returns to the pending list.
					dataStream.getStream().setPosition(dataStream.getStart());
					FDataStreams.add(dataStream);
					if (!(stop1 > ix)) {
						break;
					}
				}
			}

			FSentStreams.clear();
		}
	}

	protected final String getRequestHeader(String Header) {
		String result = "";
		result = getHeaderByName(FRequestHeaders, Header);
		return result;
	}

	/**
	 * Delivers decoded body bytes to the SAML adapter, the data handler and the output stream, in
	 * that order, then counts them and reports progress, where a cancel stops the request.
	 */
	protected final void handleReadyData(byte[] Buf) {

		TSBBoolean Cancel = new TSBBoolean();

		TSBBoolean.assign(false).fpcDeepCopy(Cancel);

		if (FSkipData) {
			return;
		}

		// With the default setting true, bodies of redirection responses are not delivered.
		if (FSuppressRedirectionContent) {
			if ((FServerStatusCode == 301) || (FServerStatusCode == 302)
					|| (FServerStatusCode == 303) || (FServerStatusCode == 307)
					|| (FServerStatusCode == 308)) {
				return;
			}
		}

		if (FSAMLAdapter != null) {
			FSAMLAdapter.handleReadyData(Buf);
		}

		if (FOnData.method.code != null) {
			FOnData.invoke(this, Buf);
		}

		if (FOutputStream != null) {
			FOutputStream.write(Buf, 0, (Buf == null) ? 0 : Buf.length);
		}

		// FDownloaded counts decoded bytes, while the progress total is the encoded
		// Content-Length, so the two can differ for compressed responses.
		FDownloaded += (Buf == null) ? 0 : Buf.length;
		doProgress(FContentLength, FDownloaded, Cancel);
		if (TSBBoolean.assign(Cancel)) {
			cancelRequest();
		}
	}

    /**
     Parses the URL, prepares the request headers and upload streams
     and sets the connection target.
     @param(Method HTTP method to use.) 
     @param(URL URL to send the request to.) 
    */
    protected void initiateRequest(int Method, String URL) {
        String Protocol = "";
        String Host = "";
        String Path = "";
        String Anchor = "";
        String Params = "";
        byte[] Request;
        String DefaultProtocol = "";
        int Port = 0;
        TElMemoryStream HeaderStream = null;
        int i = 0;
        long Size = 0;
        boolean IsHTTPProto = false;
        boolean IsHTTPS = false;
        Port = 0;
        Protocol = "";
        // The credentials start empty and are taken from the URL; the request parameters fill in
        // whichever is still empty further down.
        FCurUsername = "";
        FCurPassword = "";
        Host = "";
        Path = "";
        Anchor = "";
        if (FSAMLAdapter != null)
            FSAMLAdapter.reset();
        // The default scheme for a URL without one comes from the SSLEnabled property.
        if (!getSSLEnabled())
            DefaultProtocol = "http";
        else
            DefaultProtocol = "https";
        {
            String[] protocolRef = new String[1];
            protocolRef[0] = Protocol;
            String[] userRef = new String[1];
            userRef[0] = FCurUsername;
            String[] passwordRef = new String[1];
            passwordRef[0] = FCurPassword;
            String[] hostRef = new String[1];
            hostRef[0] = Host;
            short[] portRef = new short[1];
            portRef[0] = (short) Port;
            String[] pathRef = new String[1];
            pathRef[0] = Path;
            String[] anchorRef = new String[1];
            anchorRef[0] = Anchor;
            String[] paramsRef = new String[1];
            paramsRef[0] = Params;
            SBStrUtils.parseURL(URL, false, protocolRef, userRef, passwordRef, hostRef, portRef, pathRef, anchorRef, paramsRef, DefaultProtocol);
            Protocol = protocolRef[0];
            FCurUsername = userRef[0];
            FCurPassword = passwordRef[0];
            Host = hostRef[0];
            Port = portRef[0] & 0xffff;
            Path = pathRef[0];
            Anchor = anchorRef[0];
            Params = paramsRef[0];
        }
        // https and wss mean TLS; http and ws, together with those two, count as HTTP schemes.
        if (SBStrUtils.stringEquals(Protocol, "https", true) || SBStrUtils.stringEquals(Protocol, "wss", true))
            IsHTTPS = true;
        else
            IsHTTPS = false;
        if (SBStrUtils.stringEquals(Protocol, "http", true) || SBStrUtils.stringEquals(Protocol, "ws", true) || IsHTTPS)
            IsHTTPProto = true;
        else
            IsHTTPProto = false;
        // A non-HTTP scheme such as ftp is accepted only through an HTTP proxy.
        if (!IsHTTPProto && !getUseHTTPProxy())
            throw new EElHTTPSClientError(100355, "Unsupported protocol name (%s) specified in URL", Protocol);
        if (SBStrUtils.stringIsEmpty(FCurUsername)) {
            FCurUsername = FRequestParameters.getUsername();
        }
        if (SBStrUtils.stringIsEmpty(FCurPassword)) {
            FCurPassword = FRequestParameters.getPassword();
        }
        FUseEncryption = IsHTTPS;
        // An explicit scheme decides TLS; a URL without a scheme, or with a non-HTTP scheme, falls
        // back to SSLEnabled; https through a proxy enables TLS.
        if (!IsHTTPS || !getUseHTTPProxy()) {
            if (!IsHTTPProto)
                this.setEnabled(FSSLEnabled);
            else {
                if (!SBStrUtils.stringIsEmpty(Protocol))
                    this.setEnabled(FUseEncryption);
                else
                    this.setEnabled(FSSLEnabled);
            }
        }
        else
            this.setEnabled(FUseEncryption);
        // Default ports: 443 for TLS schemes, 80 for HTTP or no scheme, 21 for ftp; any other
        // scheme keeps port 0.
        if (Port == 0) {
            if (!IsHTTPS) {
                if (IsHTTPProto || SBStrUtils.stringIsEmpty(Protocol))
                    Port = 80;
                else if (SBStrUtils.stringEquals(Protocol, "ftp", true))
                    Port = 21;
            }
            else
                Port = 443;
        }
        if (SBStrUtils.stringIsEmpty(Path))
            Path = "/";
        FTargetHost = Host;
        FTargetPort = Port;
        FURL = URL;
        if (Port == 0) {
            String[] urlBaseRef = new String[1];
            urlBaseRef[0] = FURLBase;
            String[] parts = new String[3];
            parts[0] = Protocol;
            parts[1] = "://";
            parts[2] = Host;
            system.fpc_unicodestr_concat_multi(urlBaseRef, parts);
            FURLBase = urlBaseRef[0];
        }
        else {
            String[] urlBaseRef = new String[1];
            urlBaseRef[0] = FURLBase;
            String[] parts = new String[5];
            parts[0] = Protocol;
            parts[1] = "://";
            parts[2] = Host;
            parts[3] = ":";
            parts[4] = SBStrUtils.intToStr(Port);
            system.fpc_unicodestr_concat_multi(urlBaseRef, parts);
            FURLBase = urlBaseRef[0];
        }
        if (system.fpc_unicodestr_compare_equal(Path, "/") != 0) {
            String[] urlBase2Ref = new String[1];
            urlBase2Ref[0] = FURLBase2;
            system.fpc_unicodestr_concat(urlBase2Ref, FURLBase, initiateRequestGetDirStr(this, Path));
            FURLBase2 = urlBase2Ref[0];
        }
        else {
            String[] urlBase2Ref = new String[1];
            urlBase2Ref[0] = FURLBase2;
            system.fpc_unicodestr_concat(urlBase2Ref, FURLBase, Path);
            FURLBase2 = urlBase2Ref[0];
        }
        {
            String[] pathRef = new String[1];
            pathRef[0] = Path;
            system.fpc_unicodestr_concat(pathRef, Path, Params);
            Path = pathRef[0];
        }
        // setUpHeaders runs after FTargetHost and FTargetPort are set, because the Host header is
        // built from them.
        setUpHeaders();
        FChunkedReq = false;
        // Framing applies only to methods 0, 2 and 7 with body streams or event-fed data; chunking
        // is chosen for event data of unknown length or for a stream of unknown size.
        if ((FRequestMethod == 0 || FRequestMethod == 2 || FRequestMethod == 7) && 
                (FDataStreams.getCount() > 0 || FReadUsingEvent)) {
            // During an authentication round the body is withheld and Content-Length 0 is sent.
            if (!FMoreAuth) {
                FChunkedReq = 
                        (FReadUsingEvent && 
                        FRequestParameters.getContentLength() == 
                        -1) || initiateRequestGotUndefLengthDataStream(this);
                // Without request compression, a known length gives Content-Length: the
                // parameter's value, or the sum of each stream's size minus its start, so streams
                // of 100 and 250 bytes give 350.
                if (!getUseCompression() || !FRequCompressedProcessor.getDeflated() && !FRequCompressedProcessor.getGzipped()) {
                    if (!FChunkedReq) {
                        if (FRequestParameters.getContentLength() != 
                                -1) {
                            FToUpload = FRequestParameters.getContentLength();
                            if (FReadUsingEvent)
                                setRequestHeader("Content-Length", SBStrUtils.intToStr(FRequestParameters.getContentLength()));
                        }
                        else {
                            FToUpload = 0;
                            for (int last = FDataStreams.getCount() - 1; i <= last; i++) {
                                long start = ((TElDataStream) (FDataStreams.getItem(i))).getStart();
                                Size = SBStreams.streamSize(((TElDataStream) (FDataStreams.getItem(i))).getStream()) - start;
                                FToUpload += Size;
                            }
                            setRequestHeader("Content-Length", SBStrUtils.intToStr(FToUpload));
                        }
                    }
                    else {
                        FToUpload = -1;
                        setRequestHeader("Transfer-Encoding", "chunked");
                    }
                }
                else {
                    // A compressed request body is always chunked, and the header names both
                    // codings.
                    FChunkedReq = true;
                    FToUpload = -1;
                    if (!FRequCompressedProcessor.getDeflated())
                        setRequestHeader("Transfer-Encoding", "chunked,gzip");
                    else
                        setRequestHeader("Transfer-Encoding", "chunked,deflate");
                }
                // The expectation header is added only to body requests, and performExchange then
                // waits for the 100 response.
                if (FUse100Continue) {
                    setRequestHeader("Expect", "100-continue");
                    FUsing100Continue = true;
                }
            }
            else {
                FToUpload = 0;
                setRequestHeader("Content-Length", SBStrUtils.intToStr(FToUpload));
            }
        }
        // Plain HTTP through a proxy connects to the proxy and puts the full URL in the request
        // line.
        if (FUseHTTPProxy && !FUseEncryption && !getUseWebTunneling()) {
            Host = FHTTPProxyHost;
            Port = FHTTPProxyPort & 0xffff;
            Path = URL;
        }
        // The prepared-headers handler sees the complete list, request line and cookies included,
        // before it is turned into bytes.
        composeRequest(Method, Path);
        doPreparedHeaders(FRequestHeaders);
        {
        	String[] requestRef = new String[1];
        	requestRef[0] = "";
        	// One more CR LF is appended after the header text so the header block is closed.
        	system.fpc_unicodestr_concat(requestRef, getRequestHeaders().getText(), "\r\n");
        	Request = SBUtils.bytesOfString(requestRef[0]);
        }
        FRequestMethod = Method;
        HeaderStream = new TElMemoryStream();
        HeaderStream.write(Request, 0, (Request != null) ? Request.length : 0);
        HeaderStream.setPosition(0);
        // The header stream goes in front of any body streams and is owned by its wrapper.
        FDataStreams.insert(0, new TElDataStream(HeaderStream, true));
        // FToUpload includes the header size unless the body is chunked, in which case it stays
        // -1.
        if (!FChunkedReq)
            FToUpload += HeaderStream.getLength();
        // A connection open to a different host or port is closed, and the previous target is
        // forgotten, so the next open connects to the new one.
        if (this.getActive() && 
                (system.fpc_unicodestr_compare_equal(SBStrUtils.upperCase(FPrevHost), SBStrUtils.upperCase(FTargetHost)) != 0 || (FPrevPort & 0xffff) != FTargetPort)) {
            this.close(false);
            FPrevHost = "";
            FPrevPort = 0;
        }
        this.setAddress(Host);
        this.setPort(Port);
        Protocol = "";
        Host = "";
        Path = "";
        Anchor = "";
        Params = "";
        {
            byte[][] requestRef = new byte[1][];
            requestRef[0] = Request;
            SBUtils.releaseArray(requestRef);
            Request = requestRef[0];
        }
    }
    
    
    /**
     Returns the part of Path up to and including its last '/', or an empty string.
    */
    public static final String initiateRequestGetDirStr(TElHTTPSClient owner, String Path) {
        String result = "";
        int li = 0;
        // sbRightPos gives a 1-based position, so "/a/b.html" gives "/a/" and "page" gives "".
        li = SBStrUtils.sbRightPos("/", Path);
        if (li < 1)
            result = "";
        else
            result = 
                    SBStrUtils.stringSubstring(Path, 1, li);
        return result;
    }
    
    
    /**
     Returns true if any of the data streams reports an undefined (negative) size.
    */
    public static final boolean initiateRequestGotUndefLengthDataStream(TElHTTPSClient owner) {
        boolean result = false;
        int K = 0;
        result = false;
        for (int last = owner.FDataStreams.getCount() - 1, i = 0; i <= last; i++)
        {
            K = i;
            try 
            {
                if (((TElDataStream) (owner.FDataStreams.getItem(K))).getStream().getSize() < 0) {
                    result = true;
                    return result;
                }
            }
            catch(Exception e) 
            {
                // A stream whose size query fails counts as having an undefined size unless
                // defaultExceptionHandler asks for a rethrow.
                if (!SBUtils.defaultExceptionHandler(e)) {
                    result = true;
                    return result;
                } 
                else
                    throw e; 
            }
        }
        return result;
    }
    
    
    /**
     Returns true if any header line starts with HeaderStr (case-insensitive).
    */
    protected final boolean isHeaderByValue(TElStringList Headers, String HeaderStr) {
        String UpperHeaderStr = "";
        String UpperLineStart = "";
        boolean result = false;
        int i = 0;
        result = false;
        UpperHeaderStr = SBStrUtils.stringToUpper(HeaderStr);
        for (int last = Headers.getCount() - 1; i <= last; i++)
        {
            String line = Headers.getString(i);
            int lineLen = (line == null) ? 0 : line.length();
            int upperHeaderStrLen = (UpperHeaderStr == null) ? 0 : UpperHeaderStr.length();
            // Only a prefix match is made, so "WWW-Authenticate: NTLM abc" matches
            // "www-authenticate: ntlm", while "WWW-Authenticate:NTLM" without the space does not.
            if (upperHeaderStrLen <= lineLen) {
                UpperLineStart = SBStrUtils.stringToUpper(SBStrUtils.stringSubstring(Headers.getString(i), 1, upperHeaderStrLen));
                if (system.fpc_unicodestr_compare_equal(UpperHeaderStr, UpperLineStart) != 0)
                    result = false;
                else
                    result = true;
                if (result)
                    break;
            }
        }
        UpperHeaderStr = "";
        UpperLineStart = "";
        return result;
    }
    
    
    /**
     * Clears the Digest and Basic counters, the authentication flags and both challenge lists;
     * FNTLMStep is left as it is.
     */
    protected final void resetAuth() {
        FDigestStep = 0;
        FBasicStep = 0;
        FMoreAuth = false;
        FSkipData = false;
        getAuthorizationRequest().clear();
        getProxyAuthRequest().clear();
    }
    
    
    protected TElStringList getAuthorizationRequest() {
        TElStringList result = null;
        result = FDoAuthor;
        return result;
    }
    
    
    protected TElStringList getProxyAuthRequest() {
        TElStringList result = null;
        result = FPDoAuthor;
        return result;
    }

    /**
     * Builds the Cookie request header line from the cookie manager, the request
     * parameters and the request cookies.
     */
    protected final String aGetRequestCookies(String Path, int[] Format) {
        // Joins three cookie sources with "; " in fixed order: the cookie manager's cookies for
        // FURLBase2, the request parameters' cookie string and each request cookie. Manager "a=1"
        // plus request cookie "b=2" give "Cookie: a=1; b=2", and no cookies at all give an empty
        // string, which adds no header.
        String result = "";
        String mgrCookie = "";
        Format[0] = 0;
        int index = 0;
        StringBuilder strbuf = null;
        int CookiesAdded = 0;
        try {
            Format[0] = 0;
            strbuf = new StringBuilder();
            CookiesAdded = 0;
            if (FCookieManager != null) {
                int[] cookieFormat = new int[1];
                mgrCookie = FCookieManager.getCookiesForURL(FURLBase2, getEnabled(), cookieFormat);
                Format[0] = cookieFormat[0];
                if (!SBStrUtils.stringIsEmpty(mgrCookie)) {
                    if (CookiesAdded > 0) {
                        strbuf.append("; ");
                    }

                    strbuf.append(mgrCookie);
                    CookiesAdded++;
                }
            }

            if (FRequestParameters.getCookies().getCount() > 0) {
                if (CookiesAdded > 0) {
                    strbuf.append("; ");
                }

                strbuf.append(FRequestParameters.getCookie());
                CookiesAdded++;
            }

            if (FRequestCookies.getCount() > 0) {
                int last = FRequestCookies.getCount() - 1;
                index = 0;
                if (last >= index) {
                    index--;
                    do {
                        index++;
                        if (CookiesAdded > 0) {
                            strbuf.append("; ");
                        }

                        strbuf.append(FRequestCookies.getString(index));
                        CookiesAdded++;
                    } while (!(last == index));
                }
            }

            // Format comes only from the cookie manager; formats 2 and 3 add the version attribute
            // in front.
            if (CookiesAdded <= 0) {
                result = "";
            } else {
                // formats 2 and 3 carry a cookie version attribute
                if (Format[0] > 1 && Format[0] < 4) {
                    result = "Cookie: $Version=\"1\"; " + strbuf.toString();
                } else {
                    result = "Cookie: " + strbuf.toString();
                }

            }

        }
        finally {
            strbuf = null;
        }

        return result;
    }

    protected final void doUnsupportedTransferEncoding(String Encoding, TSBHTTPEncodingProcessorRef Processor, TSBBoolean Success) {
        // the handler receives a copy of the processor reference; the processor it sets is copied back
        TSBHTTPEncodingProcessorRef _Processor = new TSBHTTPEncodingProcessorRef();

        Processor.fpcDeepCopy(_Processor);
        // With no handler assigned, Success stays as the caller set it, which processDataBlock
        // sets to false, so the encoding counts as unsupported.
        if (FOnUnsupportedTransferEncoding.method.code != null) {
            FOnUnsupportedTransferEncoding.invoke(this, Encoding, _Processor, Success);
            _Processor.fpcDeepCopy(Processor);
        }
    }

    @Override
    protected boolean getWebTunnelSettings(String[] Address, int[] Port, int[] Auth, String[] UserId, String[] Password, TElStringList Headers) {
        Address[0] = null;
        UserId[0] = null;
        Password[0] = null;
        Port[0] = 0;
        Auth[0] = 0;
        boolean result = false;
        // the HTTP proxy settings are used only for encrypted connections without web tunneling
        if (!FUseHTTPProxy || !FUseEncryption || getUseWebTunneling()) {
            String[] tempRef_Address = new String[1];
            int[] tempRef_Port = new int[1];
            int[] tempRef_Auth = new int[1];
            String[] tempRef_UserId = new String[1];
            String[] tempRef_Password = new String[1];
            result = super.getWebTunnelSettings(tempRef_Address, tempRef_Port, tempRef_Auth, tempRef_UserId, tempRef_Password, Headers);
            Address[0] = tempRef_Address[0];
            Port[0] = tempRef_Port[0];
            Auth[0] = tempRef_Auth[0];
            UserId[0] = tempRef_UserId[0];
            Password[0] = tempRef_Password[0];
        } else {
            // Through an HTTP proxy with encryption, the proxy's host, port, mode and credentials
            // are returned, and Headers is replaced with the proxy request headers.
            result = true;
            Address[0] = getHTTPProxyHost();
            Port[0] = getHTTPProxyPort();
            Auth[0] = getHTTPProxyAuthentication();
            UserId[0] = getHTTPProxyUsername();
            Password[0] = getHTTPProxyPassword();
            if (Headers != null) {
                Headers.assign(getHTTPProxyRequestHeaders());
            }

        }

        return result;
    }

    /**
     * Sets the cookie manager whose cookies are added to requests. It may be
     * left unset.
     */
    public final void setCookieManager(TElCookieManager AManager) {
        if (FCookieManager != AManager) {
            FCookieManager = AManager;
        }
    }

    /**
     * Sets the send buffer size in bytes; values that are not positive are ignored.
     */
    public final void setSendBufferSize(int Value) {
        if (Value != FSendBufferSize && Value > 0) {
            FSendBufferSize = Value;
        }
    }

    /**
     * Sets the port of the HTTP proxy; values outside 1..65535 are ignored.
     */
    public final void setHTTPProxyPort(int Value) {
        if (Value != FHTTPProxyPort && Value > 0 && Value < 65536) {
            FHTTPProxyPort = Value;
        }
    }

    /**
     * Sets how many consecutive redirections are allowed during a request;
     * values below -1 are ignored.
     */
    public final void setMaxRedirections(int Value) {
        if (Value != FMaxRedirections && Value >= -1) {
            FMaxRedirections = Value;
        }
    }

    /**
     * The values are loaded into the existing parameters object through assign, so
     * getRequestParameters keeps returning the same instance.
     */
    public final void setRequestParameters(TElHTTPRequestParams Value) {
        FRequestParameters.assign(Value);
    }

    /**
     * Sets the stream that receives incoming data.
     */
    public void setOutputStream(TElStream Stream) {
        FOutputStream = Stream;
    }

    /**
     * The cookie is recorded before the handler runs; handler exceptions are dropped unless
     * defaultExceptionHandler asks for a rethrow.
     */
    protected final void doCookie(String Cookie) {
        FResponseCookies.add(Cookie);
        if (FOnCookie.method.code != null) {
            try {
                FOnCookie.invoke(this, Cookie);

            } catch (Exception e) {
                if (SBUtils.defaultExceptionHandler(e)) {
                    throw e;
                }
            }

        }

    }

    protected final void doDocumentBegin() {
        if (FOnDocumentBegin.method.code != null) {
            try {
                FOnDocumentBegin.invoke(this);

            } catch (Exception e) {
                if (SBUtils.defaultExceptionHandler(e)) {
                    throw e;
                }
            }

        }

    }

    /**
     * Raises the document-end event, frees the response's transfer-encoding list so the next
     * response starts without one, and gives the SAML adapter a chance to change the client state.
     */
    protected final void doDocumentEnd() {
        TElHTTPSClientParams Params = null;
        if (FOnDocumentEnd.method.code != null) {
            try {
                FOnDocumentEnd.invoke(this);

            } catch (Exception e) {
                if (SBUtils.defaultExceptionHandler(e)) {
                    throw e;
                }
            }

        }

        if (FTransferEncodings != null) {
            Object[] tempRef_FTransferEncodings = new Object[1];
            tempRef_FTransferEncodings[0] = FTransferEncodings;
            SBUtils.freeAndNil(tempRef_FTransferEncodings);
            FTransferEncodings = (TElStringList) tempRef_FTransferEncodings[0];
        }

        if (FSAMLAdapter != null) {
            Params = new TElHTTPSClientParams();
            try {
                createSAMLParams(Params);
                FSAMLAdapter.handleDocumentEnd(Params);
                applySAMLParams(Params);
            }
            finally {
                Object[] tempRef_Params = new Object[1];
                tempRef_Params[0] = Params;
                SBUtils.freeAndNil(tempRef_Params);
                Params = (TElHTTPSClientParams) tempRef_Params[0];
            }

        }

    }

    /**
     * Read is 0 when no handler is assigned, which performExchange takes as the end of the
     * event-fed body.
     */
    protected final void doDynamicDataNeeded(byte[] Buffer, int ToRead, TSBInteger Read) {
        TSBInteger.assign(0).fpcDeepCopy(Read);
        if (FOnDynamicDataNeeded.method.code != null) {
            FOnDynamicDataNeeded.invoke(this, Buffer, ToRead, Read);
        }

    }

    /**
     * Cancel is reset to false before each report, so only the handler can set it.
     */
    protected final void doProgress(long Total, long Current, TSBBoolean Cancel) {
        TSBBoolean.assign(false).fpcDeepCopy(Cancel);
        if (FOnProgress.method.code != null) {
            FOnProgress.invoke(this, Total, Current, Cancel);
        }

    }

    /**
     * The SAML adapter may rewrite the new URL and the decision first; the redirection handler
     * then sees and may change that result.
     */
    protected final void doRedirection(String OldURL, TSBString NewURL, TSBBoolean AllowRedirection) {
        TElHTTPSClientParams Params = null;
        if (FSAMLAdapter != null) {
            Params = new TElHTTPSClientParams();
            try {
                createSAMLParams(Params);
                Params.setNewURL(TSBString.assign(NewURL));
                Params.setAllowRedirection(TSBBoolean.assign(AllowRedirection));
                FSAMLAdapter.handleRedirection(Params);
                applySAMLParams(Params);
                TSBString.assign(Params.getNewURL()).fpcDeepCopy(NewURL);
                TSBBoolean.assign(Params.getAllowRedirection()).fpcDeepCopy(AllowRedirection);
            }
            finally {
                Object[] tempRef_Params = new Object[1];
                tempRef_Params[0] = Params;
                SBUtils.freeAndNil(tempRef_Params);
                Params = (TElHTTPSClientParams) tempRef_Params[0];
            }

        }

        if (FOnRedirection.method.code != null) {
            FOnRedirection.invoke(this, OldURL, NewURL, AllowRedirection);
        }

    }

    /**
     * The handler receives a copy of the slice being written, not Buf itself.
     */
    protected final void doSendData(byte[] Buffer, int StartIndex, int Size) {
        if (FOnSendData.method.code != null) {
            FOnSendData.invoke(this, SBUtils.cloneArray(Buffer, StartIndex, Size));
        }

    }

    protected final void doPreparedHeaders(TElStringList Headers) {
        if (FOnPreparedHeaders.method.code != null) {
            try {
                FOnPreparedHeaders.invoke(this, Headers);

            } catch (Exception e) {
                if (SBUtils.defaultExceptionHandler(e)) {
                    throw e;
                }
            }

        }

    }

    protected final void doReceivingHeaders(TElStringList Headers) {
        if (FOnReceivingHeaders.method.code != null) {
            try {
                FOnReceivingHeaders.invoke(this, Headers);

            } catch (Exception e) {
                if (SBUtils.defaultExceptionHandler(e)) {
                    throw e;
                }
            }

        }

    }

    protected final void doBeforeWebSocketClientUsed(TElWebSocketClient Client, TElHTTPSClient HTTPClient) {
        if (FOnBeforeWebSocketClientUsed.method.code != null) {
            FOnBeforeWebSocketClientUsed.invoke(this, Client, HTTPClient);
        }

    }

    protected final void doWebSocketConnectionEstablished(TElWebSocketClient Client) {
        if (FOnWebSocketConnectionEstablished.method.code != null) {
            FOnWebSocketConnectionEstablished.invoke(this, Client);
        }

    }

    /**
     * createSAMLParams and applySAMLParams round-trip the client state through the adapter; the
     * stream lists go out to the adapter but are not read back.
     */
    protected final void createSAMLParams(TElHTTPSClientParams Params) {
        Params.setDoReconnect(FDoReconnect);
        Params.setIntoDataRedirection(FIntoDataRedirection);
        Params.setRelocationURL(FRelocationURL);
        Params.setRequestMethod(FRequestMethod);
        Params.setContentLength(FRequestParameters.getContentLength());
        Params.setContentType(FRequestParameters.getContentType());
        Params.setSentStreams(FSentStreams);
        Params.setDataStreams(FDataStreams);
        Params.setServerStatusCode(FServerStatusCode);
        Params.setURL(FURL);
    }

    protected final void applySAMLParams(TElHTTPSClientParams Params) {
        FDoReconnect = Params.getDoReconnect();
        FIntoDataRedirection = Params.getIntoDataRedirection();
        FRelocationURL = Params.getRelocationURL();
        FRequestMethod = Params.getRequestMethod();
        FRequestParameters.setContentLength(Params.getContentLength());
        FRequestParameters.setContentType(Params.getContentType());
    }

    /**
     * Defaults: proxy port 3128, server port 80, HTTP version hvHTTP10, compression on, send
     * buffer 32768, at most 10 redirections, redirection bodies suppressed, and NTLM then Digest
     * as authentication preferences.
     */
    public TElHTTPSClient() {
        super();
        FOnDocumentBegin = new TNotifyEvent();
        FOnDocumentEnd = new TNotifyEvent();
        FOnData = new TSBDataEvent();
        FOnReceivingHeaders = new TSBHTTPHeadersEvent();
        FOnPreparedHeaders = new TSBHTTPHeadersEvent();
        FOnRedirection = new TSBHTTPRedirectionEvent();
        FOnCookie = new TSBHTTPCookieEvent();
        FOnProgress = new TSBProgressEvent();
        FOnSendData = new TSBDataEvent();
        FOnDynamicDataNeeded = new TSBHTTPDynamicDataNeededEvent();
        FOnUnsupportedTransferEncoding = new TSBHTTPUnsupportedTransferEncoding();
        FOnBeforeWebSocketClientUsed = new TSBHTTPBeforeWebSocketClientUsedEvent();
        FOnWebSocketConnectionEstablished = new TSBHTTPWebSocketConnectionEstablishedEvent();
        FUseOAuth2 = false;
        FHTTPProxyHost = "";
        FHTTPProxyPort = 3128;
        FHTTPProxyUsername = "";
        FHTTPProxyPassword = "";
        FHTTPProxyAuthentication = 0;
        FUseHTTPProxy = false;
        FRequestHeaders = new TElStringList();
        FResponseHeaders = new TElStringList();
        FRequestCookies = new TElStringList();
        FResponseCookies = new TElStringList();
        FDataStreams = new TSBObjectList();
        FSentStreams = new TSBObjectList();
        setPort(80);
        FDate = new Date();
        byte[][] tempRef_FBuffer = new byte[1][];
        tempRef_FBuffer[0] = FBuffer;
        SBUtils.setLength(tempRef_FBuffer, 0);
        FBuffer = tempRef_FBuffer[0];
        FDelimiter = TByteArrayConst.assign(SBConstants.CRLFByteArray);
        FRequestParameters = new TElHTTPRequestParams();
        FKeepAlivePolicy = TSBHTTPKeepAlivePolicy.kapStandardDefined;
        FReqChunkedProcessor = new TElHTTPChunkedProcessor();
        FRespChunkedProcessor = new TElHTTPChunkedProcessor();
        FReadUsingEvent = false;
        FChunked = false;
        FChunkedReq = false;
        FReqChunkedProcessor.initialize(true);
        FRespChunkedProcessor.initialize(false);
        FUseCompression = true;
        FRespCompressedProcessor = new TElHTTPCompressedProcessor();
        FRespCompressedProcessor.initialize(false);
        FRespTransCompressedProcessor = new TElHTTPCompressedProcessor();
        FRespTransCompressedProcessor.initialize(false);
        FRequCompressedProcessor = new TElHTTPCompressedProcessor();
        FRequCompressedProcessor.initialize(true);
        FSendBufferSize = 32768;
        FMaxRedirections = 10;
        FAuthPrefs = new TElStringList();
        FDoAuthor = new TElStringList();
        FPDoAuthor = new TElStringList();
        FUse100Continue = false;
        resetAuth();
        FAuthPrefs.add("NTLM");
        FAuthPrefs.add("Digest");
        new TSBHTTPHeadersEvent().fpcDeepCopy(FOnPreparedHeaders);
        new TSBHTTPHeadersEvent().fpcDeepCopy(FOnReceivingHeaders);
        FCustomRequestMethod = "";
        FHTTPProxyRequestHeaders = new TElStringList();
        FSuppressRedirectionContent = true;
        FVersion = TSBHTTPVersion.hvHTTP10;
        FIgnoreUnknownTransferEncodings = false;
    }

	@Override
	public void Destroy()
	{
		Object[] proxyRequestHeadersHolder = new Object[1];
		proxyRequestHeadersHolder[0] = FHTTPProxyRequestHeaders;
		SBUtils.freeAndNil(proxyRequestHeadersHolder);
		FHTTPProxyRequestHeaders = (TElStringList)proxyRequestHeadersHolder[0];
		Object[] requestHeadersHolder = new Object[1];
		requestHeadersHolder[0] = FRequestHeaders;
		SBUtils.freeAndNil(requestHeadersHolder);
		FRequestHeaders = (TElStringList)requestHeadersHolder[0];
		Object[] responseHeadersHolder = new Object[1];
		responseHeadersHolder[0] = FResponseHeaders;
		SBUtils.freeAndNil(responseHeadersHolder);
		FResponseHeaders = (TElStringList)responseHeadersHolder[0];
		Object[] requestCookiesHolder = new Object[1];
		requestCookiesHolder[0] = FRequestCookies;
		SBUtils.freeAndNil(requestCookiesHolder);
		FRequestCookies = (TElStringList)requestCookiesHolder[0];
		Object[] responseCookiesHolder = new Object[1];
		responseCookiesHolder[0] = FResponseCookies;
		SBUtils.freeAndNil(responseCookiesHolder);
		FResponseCookies = (TElStringList)responseCookiesHolder[0];
		Object[] doAuthorHolder = new Object[1];
		doAuthorHolder[0] = FDoAuthor;
		SBUtils.freeAndNil(doAuthorHolder);
		FDoAuthor = (TElStringList)doAuthorHolder[0];
		Object[] pDoAuthorHolder = new Object[1];
		pDoAuthorHolder[0] = FPDoAuthor;
		SBUtils.freeAndNil(pDoAuthorHolder);
		FPDoAuthor = (TElStringList)pDoAuthorHolder[0];
		Object[] authPrefsHolder = new Object[1];
		authPrefsHolder[0] = FAuthPrefs;
		SBUtils.freeAndNil(authPrefsHolder);
		FAuthPrefs = (TElStringList)authPrefsHolder[0];
		// The pending and sent streams are disposed before the lists that hold them are freed.
		moveStreamsToSent(true, true);
		Object[] dataStreamsHolder = new Object[1];
		dataStreamsHolder[0] = FDataStreams;
		SBUtils.freeAndNil(dataStreamsHolder);
		FDataStreams = (TSBObjectList)dataStreamsHolder[0];
		Object[] sentStreamsHolder = new Object[1];
		sentStreamsHolder[0] = FSentStreams;
		SBUtils.freeAndNil(sentStreamsHolder);
		FSentStreams = (TSBObjectList)sentStreamsHolder[0];
		Object[] requestParametersHolder = new Object[1];
		requestParametersHolder[0] = FRequestParameters;
		SBUtils.freeAndNil(requestParametersHolder);
		FRequestParameters = (TElHTTPRequestParams)requestParametersHolder[0];
		Object[] reqChunkedHolder = new Object[1];
		reqChunkedHolder[0] = FReqChunkedProcessor;
		SBUtils.freeAndNil(reqChunkedHolder);
		FReqChunkedProcessor = (TElHTTPChunkedProcessor)reqChunkedHolder[0];
		Object[] respChunkedHolder = new Object[1];
		respChunkedHolder[0] = FRespChunkedProcessor;
		SBUtils.freeAndNil(respChunkedHolder);
		FRespChunkedProcessor = (TElHTTPChunkedProcessor)respChunkedHolder[0];
		Object[] respCompressedHolder = new Object[1];
		respCompressedHolder[0] = FRespCompressedProcessor;
		SBUtils.freeAndNil(respCompressedHolder);
		FRespCompressedProcessor = (TElHTTPCompressedProcessor)respCompressedHolder[0];
		Object[] respTransCompressedHolder = new Object[1];
		respTransCompressedHolder[0] = FRespTransCompressedProcessor;
		SBUtils.freeAndNil(respTransCompressedHolder);
		FRespTransCompressedProcessor = (TElHTTPCompressedProcessor)respTransCompressedHolder[0];
		Object[] requCompressedHolder = new Object[1];
		requCompressedHolder[0] = FRequCompressedProcessor;
		SBUtils.freeAndNil(requCompressedHolder);
		FRequCompressedProcessor = (TElHTTPCompressedProcessor)requCompressedHolder[0];
		if (FTransferEncodings != null)
		{
			Object[] transferEncodingsHolder = new Object[1];
			transferEncodingsHolder[0] = FTransferEncodings;
			SBUtils.freeAndNil(transferEncodingsHolder);
			FTransferEncodings = (TElStringList)transferEncodingsHolder[0];
		}
		this.FCustomRequestMethod = "";
		byte[][] bufferHolder = new byte[1][];
		system.fpc_initialize_array_dynarr(bufferHolder, 0);
		bufferHolder[0] = FBuffer;
		SBUtils.releaseArray(bufferHolder);
		FBuffer = bufferHolder[0];
		this.FHTTPProxyHost = "";
		this.FHTTPProxyUsername = "";
		this.FHTTPProxyPassword = "";
		this.FServerReasonPhrase = "";
		this.FPrevHost = "";
		this.FTargetHost = "";
		this.FURL = "";
		this.FURLBase = "";
		this.FURLBase2 = "";
		this.FRelocationURL = "";
		this.FOutputStream = null;
		byte[][] delimiterHolder = new byte[1][];
		system.fpc_initialize_array_dynarr(delimiterHolder, 0);
		delimiterHolder[0] = FDelimiter;
		SBUtils.releaseArray(delimiterHolder);
		FDelimiter = delimiterHolder[0];
		super.Destroy();
	}
	
	/**
	 * Opens a WebSocket by running an upgrade GET on a separate client that copies this client's
	 * connection, proxy, SOCKS, tunnel and certificate settings. On a matching status with valid
	 * Upgrade, Connection and Sec-WebSocket-Accept headers, Session receives the WebSocket client
	 * and the transport's socket; otherwise the transport is closed, the WebSocket client is freed
	 * and -1 or the status is returned.
	 */
	public final int startWS(String URL, TSBWebSocketClientSession Session)
	{
		int result = 0;
		TElHTTPSClient Transport = null;
		TElWebSocketClient TempClient = null;
		String Key = "";
		String Upgrade = "";
		String Connection = "";
		String Ext = "";
		result = -1;
		TempClient = null;
		Key = "";
		Upgrade = "";
		Connection = "";
		Ext = "";
		Transport = new TElHTTPSClient();
		try
		{
			// The handshake runs on a separate client that inherits this client's connection settings
			Transport.setCertStorage(this.getCertStorage());
			Transport.setClientCertStorage(this.getClientCertStorage());
			Transport.setCookieManager(this.getCookieManager());
			Transport.getDNS().assign(this.getDNS());
			Transport.setOnDNSKeyNeeded(this.getOnDNSKeyNeeded());
			Transport.setOnDNSKeyValidate(this.getOnDNSKeyValidate());
			Transport.setOnDNSResolve(this.getOnDNSResolve());
			Transport.setHTTPProxyAuthentication(this.getHTTPProxyAuthentication());
			Transport.setHTTPProxyHost(this.getHTTPProxyHost());
			Transport.setHTTPProxyPassword(this.getHTTPProxyPassword());
			Transport.setHTTPProxyPort(this.getHTTPProxyPort());
			Transport.setHTTPProxyUsername(this.getHTTPProxyUsername());
			Transport.getHTTPProxyRequestHeaders().assign(this.getHTTPProxyRequestHeaders());
			Transport.setUseHTTPProxy(this.getUseHTTPProxy());
			// The upgrade always uses hvHTTP11, whatever this client's version is.
			Transport.setHTTPVersion(TSBHTTPVersion.hvHTTP11);
			Transport.setLocalAddress(this.getLocalAddress());
			Transport.setLocalPort(this.getLocalPort());
			Transport.setMaxRedirections(this.getMaxRedirections());
			Transport.setRenegotiationAttackPreventionMode(this.getRenegotiationAttackPreventionMode());
			Transport.getRequestParameters().setUserAgent(
				this.getRequestParameters().getUserAgent());
			Transport.getSocketBinding().assign(this.getSocketBinding());
			Transport.setSocketTimeout(this.getSocketTimeout());
			Transport.setSocksAuthentication(this.getSocksAuthentication());
			Transport.setSocksPassword(this.getSocksPassword());
			Transport.setSocksPort(this.getSocksPort());
			Transport.setSocksResolveAddress(this.getSocksResolveAddress());
			Transport.setSocksServer(this.getSocksServer());
			Transport.setSocksUseIPv6(this.getSocksUseIPv6());
			Transport.setSocksUserCode(this.getSocksUserCode());
			Transport.setSocksVersion(this.getSocksVersion());
			Transport.setUseSocks(this.getUseSocks());
			Transport.setSSLEnabled(this.getSSLEnabled());
			Transport.setSuppressRedirectionContent(this.getSuppressRedirectionContent());
			Transport.setUseDigestAuth(this.getUseDigestAuth());
			Transport.setUseIPv6(this.getUseIPv6());
			Transport.setUseNTLMAuth(this.getUseNTLMAuth());
			Transport.setVersions(this.getVersions());
			Transport.setWebTunnelAddress(this.getWebTunnelAddress());
			Transport.setWebTunnelAuthentication(this.getWebTunnelAuthentication());
			Transport.setWebTunnelPassword(this.getWebTunnelPassword());
			Transport.setWebTunnelPort(this.getWebTunnelPort());
			Transport.getWebTunnelRequestHeaders().assign(this.getWebTunnelRequestHeaders());
			Transport.setWebTunnelUserId(this.getWebTunnelUserId());
			Transport.setUseWebTunneling(this.getUseWebTunneling());
			Transport.setOnCertificateChoose(this.getOnCertificateChoose());
			Transport.setOnCertificateNeededEx(this.getOnCertificateNeededEx());
			Transport.setOnCertificateStatus(this.getOnCertificateStatus());
			Transport.setOnCertificateValidate(this.getOnCertificateValidate());
			Transport.setOnBeforeWebSocketClientUsed(this.getOnBeforeWebSocketClientUsed());
			Transport.setOnWebSocketConnectionEstablished(this.getOnWebSocketConnectionEstablished());
			// The before-use handler runs before the key and headers are built, so the protocol
			// and extensions it sets on the WebSocket client are advertised.
			TempClient = new TElWebSocketClient();
			TempClient.setParentObject(Transport);
			this.doBeforeWebSocketClientUsed(TempClient, Transport);
			// The key is kept so the server's Sec-WebSocket-Accept can be checked against the
			// value computed from it.
			Key = TElWebSocketClient.createWebSocketKey(TElWebSocketClient.class);
			Transport.getRequestParameters().setConnection("Upgrade");
			Transport.getRequestParameters().getCustomHeaders().add("Upgrade: websocket");
			Transport.getRequestParameters().getCustomHeaders().add(
				"Sec-WebSocket-Version: 13");
			TElStringList customHeaders = Transport.getRequestParameters().getCustomHeaders();
			String keyHeader = "";
			String[] keyHeaderRef = new String[1];
			system.fpc_initialize_array_unicodestring(keyHeaderRef, 0);
			keyHeaderRef[0] = keyHeader;
			system.fpc_unicodestr_concat(keyHeaderRef, "Sec-WebSocket-Key: ", Key);
			customHeaders.add(keyHeaderRef[0]);
			Ext = TempClient.getProtocolStr();
			int protocolLen = 0;
			if (Ext == null)
			{
				protocolLen = 0;
			}
			else
			{
				protocolLen = Ext.length();
			}
			if (protocolLen > 0)
			{
				String protocolHeader = "";
				String[] protocolHeaderRef = new String[1];
				system.fpc_initialize_array_unicodestring(protocolHeaderRef, 0);
				protocolHeaderRef[0] = protocolHeader;
				system.fpc_unicodestr_concat(protocolHeaderRef, "Sec-WebSocket-Protocol: ", Ext);
				customHeaders.add(protocolHeaderRef[0]);
			}
			Ext = TempClient.getExtensionsStr();
			int extensionsLen = 0;
			if (Ext == null)
			{
				extensionsLen = 0;
			}
			else
			{
				extensionsLen = Ext.length();
			}
			if (extensionsLen > 0)
			{
				String extensionsHeader = "";
				String[] extensionsHeaderRef = new String[1];
				system.fpc_initialize_array_unicodestring(extensionsHeaderRef, 0);
				extensionsHeaderRef[0] = extensionsHeader;
				system.fpc_unicodestr_concat(extensionsHeaderRef, "Sec-WebSocket-Extensions: ", Ext);
				customHeaders.add(extensionsHeaderRef[0]);
			}
			result = Transport.get(URL);
			if (result == SBHTTPSClient.SB_WEBSOCKET_SUCCESS)
			{
				Upgrade = TElHTTPUtils.getHeaderByName(Transport.getResponseHeaders(), "Upgrade" );
				Connection = TElHTTPUtils.getHeaderByName(Transport.getResponseHeaders(), 
					"Connection");
				// The upgrade succeeds only if Upgrade contains WEBSOCKET, Connection contains
				// UPGRADE and the accept value equals the one computed from Key.
				if (!((SBStrUtils.stringIndexOf(
					SBStrUtils.upperCase(Upgrade), "WEBSOCKET") < 1) || ((SBStrUtils.stringIndexOf(
					SBStrUtils.upperCase(Connection), "UPGRADE") < 1) || !
					SBStrUtils.stringEquals(
					TElHTTPUtils.getHeaderByName(Transport.getResponseHeaders(), 
					"Sec-WebSocket-Accept"), 
					TElWebSocketBase.createWebSocketAccept(TempClient.getClass(), 
					Key)))))
				{
					TempClient.setPeerSubProtocolStr(
						TElHTTPUtils.getHeaderByName(Transport.getResponseHeaders(), 
						"Sec-WebSocket-Protocol"));
					TempClient.setPeerExtensionsStr(
						TElHTTPUtils.getHeaderByName(Transport.getResponseHeaders(), 
						"Sec-WebSocket-Extensions"));
					TempClient.setControl(Transport.getClient());
					this.doWebSocketConnectionEstablished(TempClient);
					// On success the transport is not closed here, because its socket now belongs
					// to the session.
					Session.WSClient = TempClient;
					Session.Socket = Transport.getInternalSocket();
				}
				else
				{
					result = -1;
				}
			}
		}
		catch (Throwable e)
		{
			// An exception after a successful upgrade leaves the transport open; otherwise it is
			// closed and the WebSocket client freed before the rethrow.
			if (result != SBHTTPSClient.SB_WEBSOCKET_SUCCESS)
			{
				Transport.close(true);
				Object[] TempClientHolder = new Object[1];
				TempClientHolder[0] = TempClient;
				SBUtils.freeAndNil(TempClientHolder);
				TempClient = (TElWebSocketClient)TempClientHolder[0];
			}
			throw e;
		}
		if (result != SBHTTPSClient.SB_WEBSOCKET_SUCCESS)
		{
			Transport.close(true);
			Object[] TempClientHolder = new Object[1];
			TempClientHolder[0] = TempClient;
			SBUtils.freeAndNil(TempClientHolder);
			TempClient = (TElWebSocketClient)TempClientHolder[0];
		}
		return result;
	}
	
	/**
	 * Sends FCustomRequestMethod as method 0 without a body; a length of -1 keeps setUpHeaders
	 * from adding Content-Length.
	 */
	public final int customRequest(String URL, String Method)
	{
		int result = 0;
		FDataStreams.clear();
		this.FRequestParameters.setContentLength(-1L);
		this.FCustomRequestMethod = Method;
		result = this.performRequest(0, URL);
		return result;
	}
	
	/**
	 * The stream's full length becomes Content-Length, and CloseStream decides whether it is freed
	 * once sent.
	 */
	public final int customRequest(String URL, String Method, TElStream Content, boolean CloseStream)
	{
		int result = 0;
		FDataStreams.clear();
		this.FDataStreams.add(new TElDataStream(Content, CloseStream));
		this.FRequestParameters.setContentLength(Content.getLength());
		this.FCustomRequestMethod = Method;
		result = this.performRequest(0, URL);
		return result;
	}
	
	/**
	 * Method 1 with no body; pending streams from an earlier call are dropped first.
	 */
	public final int get(String URL)
	{
		int result = 0;
		FDataStreams.clear();
		this.FRequestParameters.setContentLength(-1L);
		result = this.performRequest(1, URL);
		return result;
	}
	
	/**
	 * Method 3 without a body; handleIncomingData ends the document right after the header.
	 */
	public final int head(String URL)
	{
		int result = 0;
		FDataStreams.clear();
		this.FRequestParameters.setContentLength(-1L);
		result = this.performRequest(3, URL);
		return result;
	}
	
	/**
	 * Method 4 without a body; like method 3, it ends right after the header.
	 */
	public final int options(String URL)
	{
		int result = 0;
		FDataStreams.clear();
		this.FRequestParameters.setContentLength(-1L);
		result = this.performRequest(4, URL);
		return result;
	}
	
	/**
	 * Method 5; its response ends after the header only when no Content-Length is given.
	 */
	public final int delete(String URL)
	{
		int result = 0;
		FDataStreams.clear();
		this.FRequestParameters.setContentLength(-1L);
		result = this.performRequest(5, URL);
		return result;
	}
	
	/**
	 * Method 6 without a body.
	 */
	public final int trace(String URL)
	{
		int result = 0;
		FDataStreams.clear();
		this.FRequestParameters.setContentLength(-1L);
		result = this.performRequest(6, URL);
		return result;
	}
	
	/**
	 * The body comes from the dynamic-data handler; with the length at -1, initiateRequest sends
	 * it chunked.
	 */
	public final int post(String URL)
	{
		int result = 0;
		FReadUsingEvent = true;
		FDataStreams.clear();
		this.FRequestParameters.setContentLength(-1L);
		result = performRequest(2, URL);
		return result;
	}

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
    // The text is encoded as UTF-8 into an owned memory stream, so "hé" sends 3 bytes and
    // Content-Length is computed from the stream.
    String TempS = "";
    int Result = 0;
    byte[] Tmp = new byte[0];
    TElMemoryStream Stream = null;
    Stream = new TElMemoryStream();
    TempS = Content;
    Tmp = SBStrUtils.strToUTF8(TempS);
    Stream.write(Tmp, 0, Tmp != null ? Tmp.length : 0);
    {
      byte[][] tempRef = new byte[1][];
      system.fpc_initialize_array_dynarr(tempRef, 0);
      tempRef[0] = Tmp;
      SBUtils.releaseArray(tempRef);
      Tmp = tempRef[0];
    }
    Stream.setPosition(0);
    FDataStreams.clear();
    FDataStreams.add(new TElDataStream(Stream, true));
    FRequestParameters.setContentLength(-1);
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
    // The bytes are copied into an owned memory stream, so the caller's array may change after the
    // call.
    int Result = 0;
    TElMemoryStream Stream = null;
    Stream = new TElMemoryStream();
    Stream.write(Content, 0, Content != null ? Content.length : 0);
    Stream.setPosition(0);
    FDataStreams.clear();
    FDataStreams.add(new TElDataStream(Stream, true));
    FRequestParameters.setContentLength(-1);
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
    // The stream is sent from its current position, and CloseStream decides whether it is freed
    // afterwards.
    int Result = 0;
    FDataStreams.clear();
    FDataStreams.add(new TElDataStream(Content, CloseStream));
    FRequestParameters.setContentLength(-1);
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
    // Without FileStream, the fields are sent URL-encoded as one body, so pairs (a, 1) and (b, 2)
    // give "a=1&b=2". With FileStream, it sends multipart form data as separate streams: all
    // fields, the file part header, the file itself and the closing delimiter.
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
    byte[] OldBuf = new byte[0];
    byte[] PieceBuf = new byte[0];
    TSBBoolean.assign(false).fpcDeepCopy(ValueExists);
    FDataStreams.clear();
    FRequestParameters.setContentLength(-1);
    // A caller-given content type replaces the URL-encoded default only in this branch.
    if ( FileStream == null )
    {
      if ( !SBStrUtils.stringIsEmpty(ContentType) )
        FRequestParameters.setContentType(ContentType);
      else
        FRequestParameters.setContentType("application/x-www-form-urlencoded");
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
            // a name ending with '=' keeps the '=' unencoded; an empty name gives an empty piece
            if ( SBStrUtils.stringIsEmpty(ParamName) || ParamName.charAt(((ParamName == null) ? 0 : ParamName.length()) - 1) != '=' )
              EncVal = SBEncoding.urlEncode(ParamName, Charset);
            else
              EncVal = SBEncoding.urlEncode(SBStrUtils.stringSubstring(ParamName, 1, ((ParamName == null) ? 0 : ParamName.length()) - 1), Charset) + '=';
          }
          else
          {
            EncVal = SBEncoding.urlEncode(ParamName, Charset) + '=' + SBEncoding.urlEncode(ParamValue, Charset);
          }
          // '&' separates pieces and is never put before the first one.
          OldBuf = Buf;
          if ( i != 0 )
            PieceBuf = SBUtils.bytesOfString("&" + EncVal);
          else
            PieceBuf = SBUtils.bytesOfString(EncVal);
          Buf = SBUtils.sbConcatArrays(OldBuf, PieceBuf);
          byte[][] oldBufRef = new byte[1][];
          system.fpc_initialize_array_dynarr(oldBufRef, 0);
          oldBufRef[0] = OldBuf;
          SBUtils.releaseArray(oldBufRef);
          OldBuf = oldBufRef[0];
          byte[][] pieceBufRef = new byte[1][];
          system.fpc_initialize_array_dynarr(pieceBufRef, 0);
          pieceBufRef[0] = PieceBuf;
          SBUtils.releaseArray(pieceBufRef);
          PieceBuf = pieceBufRef[0];
        }
        MemStream = new TElMemoryStream();
        MemStream.write(Buf, 0, Buf != null ? Buf.length : 0);
        byte[][] fieldsBufRef = new byte[1][];
        system.fpc_initialize_array_dynarr(fieldsBufRef, 0);
        fieldsBufRef[0] = Buf;
        SBUtils.releaseArray(fieldsBufRef);
        Buf = fieldsBufRef[0];
        MemStream.setPosition(0);
        FDataStreams.add(new TElDataStream(MemStream, true));
      }
    }
    else
    {
      // The file part falls back to application/octet-stream when no type is given.
      if ( SBStrUtils.stringIsEmpty(ContentType) )
        ContentType = "application/octet-stream";
      Boundary = "-----------------------------114782935826962";
      // the header boundary omits the two leading dashes that the body delimiters carry
      FRequestParameters.setContentType("multipart/form-data; boundary=" + SBStrUtils.stringSubstring(Boundary, 3, ((Boundary == null) ? 0 : Boundary.length()) - 2));
      byte[][] bufRef = new byte[1][];
      system.fpc_initialize_array_dynarr(bufRef, 0);
      bufRef[0] = Buf;
      SBUtils.setLength(bufRef, 0);
      Buf = bufRef[0];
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
            // A field without a value becomes an empty form field rather than being dropped.
            if ( TSBBoolean.not(ValueExists) )
              ParamValue = "";
            EncVal = encodeFormData(ParamName, ParamValue, Boundary);
            OldBuf = Buf;
            PieceBuf = SBUtils.bytesOfString(EncVal);
            Buf = SBUtils.sbConcatArrays(OldBuf, PieceBuf);
            byte[][] oldBufRef = new byte[1][];
            system.fpc_initialize_array_dynarr(oldBufRef, 0);
            oldBufRef[0] = OldBuf;
            SBUtils.releaseArray(oldBufRef);
            OldBuf = oldBufRef[0];
            byte[][] pieceBufRef = new byte[1][];
            system.fpc_initialize_array_dynarr(pieceBufRef, 0);
            pieceBufRef[0] = PieceBuf;
            SBUtils.releaseArray(pieceBufRef);
            PieceBuf = pieceBufRef[0];
          }
      }
      MemStream = new TElMemoryStream();
      MemStream.write(Buf, 0, Buf != null ? Buf.length : 0);
      byte[][] fieldsBufRef = new byte[1][];
      system.fpc_initialize_array_dynarr(fieldsBufRef, 0);
      fieldsBufRef[0] = Buf;
      SBUtils.releaseArray(fieldsBufRef);
      Buf = fieldsBufRef[0];
      MemStream.setPosition(0);
      FDataStreams.add(new TElDataStream(MemStream, true));
      MemStream = new TElMemoryStream();
      // Field and file names pass through encodeFieldValue, so non-ASCII names become encoded
      // words in the chosen charset.
      s = Boundary + "\r\n" + "Content-Disposition: form-data; name=\"" + encodeFieldValue(FileField, Charset) + "\"; filename=\"" + encodeFieldValue(FileName, Charset) + '"' + "\r\n" + "Content-Type: " + ContentType + "\r\n\r\n";
      Buf = SBUtils.bytesOfString(s);
      MemStream.write(Buf, 0, Buf != null ? Buf.length : 0);
      MemStream.setPosition(0);
      FDataStreams.add(new TElDataStream(MemStream, true));
      // The file stream is sent as it is, between the part header and the closing delimiter,
      // without being copied.
      FDataStreams.add(new TElDataStream(FileStream, CloseStream));
      // The closing delimiter is the boundary followed by "--".
      s = "\r\n" + Boundary + "--" + "\r\n";
      Buf = SBUtils.bytesOfString(s);
      MemStream = new TElMemoryStream();
      MemStream.write(Buf, 0, Buf != null ? Buf.length : 0);
      byte[][] closingBufRef = new byte[1][];
      system.fpc_initialize_array_dynarr(closingBufRef, 0);
      closingBufRef[0] = Buf;
      SBUtils.releaseArray(closingBufRef);
      Buf = closingBufRef[0];
      MemStream.setPosition(0);
      FDataStreams.add(new TElDataStream(MemStream, true));
    }
    // Since the length is -1, the body length is summed from the streams, or chunked framing is
    // used if the file stream's size is unknown.
    Result = performRequest(2, URL);
    String[] boundaryRef = new String[1];
    system.fpc_initialize_array_unicodestring(boundaryRef, 0);
    boundaryRef[0] = Boundary;
    SBUtils.releaseString(boundaryRef);
    Boundary = boundaryRef[0];
    String[] paramNameRef = new String[1];
    system.fpc_initialize_array_unicodestring(paramNameRef, 0);
    paramNameRef[0] = ParamName;
    SBUtils.releaseString(paramNameRef);
    ParamName = paramNameRef[0];
    String[] paramValueRef = new String[1];
    system.fpc_initialize_array_unicodestring(paramValueRef, 0);
    paramValueRef[0] = ParamValue;
    SBUtils.releaseString(paramValueRef);
    ParamValue = paramValueRef[0];
    String[] encValRef = new String[1];
    system.fpc_initialize_array_unicodestring(encValRef, 0);
    encValRef[0] = EncVal;
    SBUtils.releaseString(encValRef);
    EncVal = encValRef[0];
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
    Result = postMultipart(URL, MultipartMode, RelatedStart, RelatedStartInfo, RelatedType, PartsList, "");
    return Result;
  }

    /**
     * State of a {@code postMultipart} call shared with {@code formatPartHeaders}.
     */
    public static final class PostMultipartContext {
        public TElHTTPSClient owner;
        public TSBHTTPMultipartMode MultipartMode;
        public String Charset;
    }


    /**
     * Initiates POST request with MIME multipart contents.
     * 
     * @param URL 
     * Complete address of the page being accessed.
     * @param MultipartMode 
     * The desired mode of multipart message (related or form-data).
     * @param RelatedStart 
     * For multipart/related messages, this parameter holds the value of [start] string.
     * @param RelatedStartInfo 
     * For multipart/related messages, this parameter holds the value of [start-info] string.
     * @param RelatedType 
     * For multipart/related messages, this parameter holds the value of [type] string.
     * @param PartsList 
     * This parameter contains the list of MIME message parts, that are being uploaded to the server.
     * @param Charset 
     * The charset used to encode field names and file names of the parts.
     * 
     * @return The result of the request.
     */
    public final int postMultipart(String URL, TSBHTTPMultipartMode MultipartMode, String RelatedStart, String RelatedStartInfo, String RelatedType, TElHTTPMultipartList PartsList, String Charset) {
        int result = 0;
        String Boundary;
        String S;
        byte[] Buf;
        int I = 0;
        TElHTTPMultipartPart Part;
        PostMultipartContext ctx = new PostMultipartContext();
        ctx.MultipartMode = MultipartMode;
        ctx.Charset = Charset;
        ctx.owner = this;
        Boundary = "";
        S = "";
        Part = null;
        Buf = new byte[0];
        FDataStreams.clear();
        FRequestParameters.setContentLength(-1);
        // An empty or missing part list fails before anything is sent.
        if ((PartsList == null) || (PartsList.getCount() == 0)) {
            throw new EElHTTPSError("Invalid PartsList parameter");
        }
        // Mode ordinal 1 builds a related content type with start, start-info and type; ordinal 0
        // builds form data; any other ordinal leaves the content type from the request parameters
        // as it was.
        Boundary = "-----------------------------114781935816962";
        if (ctx.MultipartMode.fpcOrdinal() == 1) {
            // multipart/related
            S = "multipart/related; boundary=" + SBStrUtils.stringSubstring(Boundary, 3, ((Boundary == null) ? (0) : (Boundary.length())) - 2) + "; start=\"" + ((RelatedStart == null) ? "" : RelatedStart) + "\"";
            if (((RelatedStartInfo == null) ? (0) : (RelatedStartInfo.length())) > 0) {
                S = S + "; start-info=\"" + RelatedStartInfo + "\"";
            }
            if (((RelatedType == null) ? (0) : (RelatedType.length())) > 0) {
                S = S + "; type=\"" + RelatedType + "\"";
            }
            FRequestParameters.setContentType(S);
        } else if (ctx.MultipartMode.fpcOrdinal() == 0) {
            // multipart/form-data
            FRequestParameters.setContentType("multipart/form-data; boundary=" + SBStrUtils.stringSubstring(Boundary, 3, ((Boundary == null) ? (0) : (Boundary.length())) - 2));
        }
        for (I = 0; I <= PartsList.getCount() - 1; I++) {
            Part = PartsList.getPart(I);
            // Each part is the boundary, the header text and a CR LF; every part after the first
            // is preceded by a CR LF that ends the previous part's data.
            S = Boundary + "\r\n" + formatPartHeaders(ctx, Part) + "\r\n";
            if (I > 0) S = "\r\n" + S;
            // A part without a stream sends its field value inline; otherwise the header and the
            // part's stream are added as separate data streams.
            if (Part.getStream() == null) {
                S = S + ((Part.getFieldValue() == null) ? "" : Part.getFieldValue());
                Buf = SBUtils.bytesOfString(S);
                FDataStreams.add(new TElDataStream(Buf));
            } else {
                Buf = SBUtils.bytesOfString(S);
                FDataStreams.add(new TElDataStream(Buf));
                FDataStreams.add(new TElDataStream(Part.getStream(), Part.getCloseStream()));
            }
        }
        S = "\r\n" + Boundary + "--" + "\r\n";
        Buf = SBUtils.bytesOfString(S);
        FDataStreams.add(new TElDataStream(Buf));
        byte[][] BufRef = new byte[][] { Buf };
        SBUtils.releaseArray(BufRef);
        Buf = BufRef[0];
        String[] StrRef = new String[] { Boundary };
        SBUtils.releaseString(StrRef);
        Boundary = StrRef[0];
        StrRef[0] = S;
        SBUtils.releaseString(StrRef);
        S = StrRef[0];
        // 2: POST
        result = performRequest(2, URL);
        return result;
    }

    /**
     * Builds the header text of one part: a default form-data Content-Disposition when none is
     * given and the mode is form data, then Content-Type, Content-ID, Content-Transfer-Encoding,
     * Content-Description, an explicit disposition and the part's custom headers.
     */
    public static final String formatPartHeaders(PostMultipartContext context, TElHTTPMultipartPart Part) {
        String result = "";
        String S = "";
        TElStringList PartRequestHeaders = null;
        PartRequestHeaders = new TElStringList();
        try {
            if (((Part.getContentDisposition() == null) ? (0) : (Part.getContentDisposition().length())) == 0) {
                if (context.MultipartMode.fpcOrdinal() == 0) {
                    S = "form-data; name=\"" + (context.owner.encodeFieldValue(Part.getFieldName(), context.Charset)) + "\"";
                    if (((Part.getFilename() == null) ? (0) : (Part.getFilename().length())) > 0) {
                        S = S + "; filename=\"" + context.owner.encodeFieldValue(Part.getFilename(), context.Charset) + "\"";
                    }
                    context.owner.setHeaderByName(PartRequestHeaders, "Content-Disposition", S);
                    String[] StrRef = new String[] { S };
                    SBUtils.releaseString(StrRef);
                    S = StrRef[0];
                }
            }
            // Each optional header is added only when its value is not empty.
            if (((Part.getContentType() == null) ? (0) : (Part.getContentType().length())) > 0) {
                context.owner.setHeaderByName(PartRequestHeaders, "Content-Type", Part.getContentType());
            }

            if (((Part.getContentID() == null) ? (0) : (Part.getContentID().length())) > 0) {
                context.owner.setHeaderByName(PartRequestHeaders, "Content-ID", Part.getContentID());
            }

            if (((Part.getContentTransferEncoding() == null) ? (0) : (Part.getContentTransferEncoding().length())) > 0) {
                //NOTE: WARNING: the encoding of the data should be done elsewhere, not here.
                context.owner.setHeaderByName(PartRequestHeaders, "Content-Transfer-Encoding", Part.getContentTransferEncoding());
            }

            if (((Part.getContentDescription() == null) ? (0) : (Part.getContentDescription().length())) > 0) {
                context.owner.setHeaderByName(PartRequestHeaders, "Content-Description", Part.getContentDescription());
            }

            if (((Part.getContentDisposition() == null) ? (0) : (Part.getContentDisposition().length())) > 0) {
                context.owner.setHeaderByName(PartRequestHeaders, "Content-Disposition", Part.getContentDisposition());
            }
            if (Part.getCustomHeaders().getCount() > 0) {
                TElHTTPUtils.mergeHeaders(Part.getCustomHeaders(), PartRequestHeaders);
            }
            result = PartRequestHeaders.getText();
        } finally {
            {
                Object[] partRequestHeadersHolder = new Object[] { PartRequestHeaders };
                SBUtils.freeAndNil(partRequestHeadersHolder);
                PartRequestHeaders = (TElStringList) partRequestHeadersHolder[0];
            }
        }
        return result;
    }

    /**
     * Initiates PUT request without preparing the contents of a request.
     * 
     * The request data is read using an event.
     * 
     * @param URL Complete address of the page being accessed.
     * 
     * @return The result of the request.
     */
    public final int put(String URL) {
        int result = 0;
        result = put(URL, -1);
        return result;
    }

    /**
     * Initiates PUT request with the given content length.
     * 
     * The request data is read using an event.
     * 
     * @param URL Complete address of the page being accessed.
     * @param ContentLength The amount of data that is going to be uploaded to the server.
     * 
     * @return The result of the request.
     */
    public final int put(String URL, long ContentLength) {
        // The body comes from the dynamic-data handler: a length of -1 sends it chunked, and any
        // other length is sent as Content-Length.
        int result = 0;
        FReadUsingEvent = true;
        FDataStreams.clear();
        FRequestParameters.setContentLength(ContentLength);
        // 7: PUT
        result = performRequest(7, URL);
        return result;
    }

    /**
     * Initiates PUT request and uploads text data, encoded as UTF-8, to the server. 
     * 
     * @param URL Complete address of the page being accessed.
     * @param Content Contents of the page being uploaded.
     * 
     * @return The result of the request.
     */
    public final int put(String URL, String Content) {
        int result = 0;
        TElMemoryStream S = null;
        byte[] Tmp;
        S = new TElMemoryStream();
        Tmp = new byte[0];
        Tmp = SBStrUtils.strToUTF8(Content);
        S.write(Tmp, 0, (Tmp == null) ? (0) : (Tmp.length));
        byte[][] TmpRef = new byte[][] { Tmp };
        SBUtils.releaseArray(TmpRef);
        Tmp = TmpRef[0];
        S.setPosition(0);
        FDataStreams.clear();
        FRequestParameters.setContentLength(-1);
        FDataStreams.add(new TElDataStream(S, true));
        result = performRequest(7, URL);
        return result;
    }

    /**
     * Initiates PUT request and uploads binary data to the server. This version of PUT method
     * takes the entire buffer and uploads it to the remote server.
     * 
     * @param URL Complete address of the page being accessed.
     * @param Content Contents of the page being uploaded.
     * 
     * @return The result of the request.
     */
    public final int put(String URL, byte[] Content) {
        int result = 0;
        TElMemoryStream S = null;
        S = new TElMemoryStream();
        S.write(Content, 0, (Content == null) ? (0) : (Content.length));
        S.setPosition(0);
        FDataStreams.clear();
        FRequestParameters.setContentLength(-1);
        FDataStreams.add(new TElDataStream(S, true));
        result = performRequest(7, URL);
        return result;
    }

    /**
     * Initiates PUT request and uploads binary data to the server. This version of PUT method
     * takes a specific region from the buffer and uses it as request data.
     * 
     * @param URL Complete address of the page being accessed.
     * @param Content Contents of the page being uploaded.
     * @param StartIndex Index of the buffer's element from which the contents 
     * will be uploaded to the server. Computed from zero.
     * @param Count Number of bytes to be uploaded to the server from the buffer, starting with
     * position denoted by {@code StartIndex} parameter.
     * 
     * @return The result of the request.
     */
    public final int put(String URL, byte[] Content, int StartIndex, int Count) {
        int result = 0;
        TElMemoryStream S = null;
        S = new TElMemoryStream();
        // Only Count bytes from StartIndex are copied into an owned memory stream.
        S.write(Content, StartIndex, Count);
        S.setPosition(0);
        FDataStreams.clear();
        FRequestParameters.setContentLength(-1);
        FDataStreams.add(new TElDataStream(S, true));
        result = performRequest(7, URL);
        return result;
    }

    /**
     * Initiates PUT request and uploads binary data to the server. This version of PUT
     * method uses a specific data stream as a source of data.
     * 
     * @param URL Complete address of the page being accessed.
     * @param Content Contents of the page being uploaded.
     * @param CloseStream Use this parameter to define whether the library must automatically free 
     * the specified stream when the request is complete.
     * 
     * @return The result of the request.
     */
    public final int put(String URL, TElStream Content, boolean CloseStream) {
        int result = 0;
        FRequestParameters.setContentLength(-1);
        FDataStreams.clear();
        // The stream is sent from its current position, and CloseStream decides whether it is
        // freed once sent.
        FDataStreams.add(new TElDataStream(Content, CloseStream));
        result = performRequest(7, URL);
        return result;
    }

    /**
     * Cancels the current request and closes the connection.
     */
    public final void cancelRequest() {
        // Disposes every stream and closes the connection; clearing FDoReconnect stops
        // performRequest from starting another pass.
        moveStreamsToSent(true, true);
        freeAfterReceiving();
        close(false);
        FDoReconnect = false;
    }

    /**
     * Returns the value of a header by its name.
     * 
     * @param Headers Specifies the list of headers to search the parameter at.
     * @param Header Specifies the name of the header whose value needs to be returned.
     * 
     * @return The value of the header.
     */
    public final String getHeaderByName(TElStringList Headers, String Header) {
        String result = "";
        result = TElHTTPUtils.getHeaderByName(Headers, Header);
        return result;
    }

    /**
     * Returns the list of values for named headers.
     * 
     * @param Headers Specifies the list of headers to search the parameter at.
     * @param Header Specifies the name of the header whose value needs to be returned.
     * @param Res Contains a list of values for the specified header name.
     */
    public final void getHeadersByName(TElStringList Headers, String Header, TElStringList Res) {
        TElHTTPUtils.getHeadersByName(TElHTTPUtils.class, Headers, Header, Res);
    }

    /**
     * Assigns the value for a particular HTTP request header.
     * 
     * Example:
     * 
     * <pre class="auto-links:true decorate:true">
     * // assigning the value for the "Cookie" header
     * Header.setRequestHeader("Cookie", "USER_ID=101");
     * </pre>
     * 
     * @param Header Specifies the name of the header whose value needs to be set.
     * @param Value Specifies the value that must be set for the header.
     * @see ObnoRix.HTTPClient.TElHTTPSClient#setHeaderByName
     * setHeaderByName
     */
    public final void setRequestHeader(String Header, String Value) {
        // setUpHeaders clears this list at the start of each request, so headers that must last
        // belong in the request parameters' custom headers, which are merged on every pass.
        setHeaderByName(FRequestHeaders, Header, Value);
    }

    /**
     * Assigns the value for particular header.
     * 
     * Example:
     * 
     * <pre class="auto-links:true decorate:true">
     * // assigning the value for the "Cookie" header
     * Headers.setHeaderByName(Instance.getResponseHeaders(), "Cookie", "USER_ID=101");
     * </pre>
     * 
     * @param Headers Specifies the list of headers to search the parameter at.
     * @param Header Specifies the name of the header whose value needs to be set.
     * @param Value Specifies the value that must be set for the header.
     * @see ObnoRix.HTTPClient.TElHTTPSClient#setRequestHeader
     * setRequestHeader
     */
    public final void setHeaderByName(TElStringList Headers, String Header, String Value) {
        TElHTTPUtils.setHeaderByName(Headers, Header, Value);
    }

    /**
     * Clears the request headers and cookies.
     */
    public final void clearRequest() {
        FRequestHeaders.clear();
        FRequestCookies.clear();
    }

    /**
     * Clears the response headers and cookies.
     */
    public final void clearResponse() {
        FResponseHeaders.clear();
        FResponseCookies.clear();
    }

    /**
     * Returns the list of request headers for this instance.
     */
    public TElStringList getRequestHeaders() {
        TElStringList result = null;
        result = FRequestHeaders;
        return result;
    }

    /**
     * Returns the list of response headers for this instance.
     */
    public TElStringList getResponseHeaders() {
        TElStringList result = null;
        result = FResponseHeaders;
        return result;
    }

    /**
     * Returns the list of request cookies for this instance.
     */
    public TElStringList getRequestCookies() {
        TElStringList result = null;
        result = FRequestCookies;
        return result;
    }

    /**
     * Returns the list of response cookies for this instance.
     */
    public TElStringList getResponseCookies() {
        TElStringList result = null;
        result = FResponseCookies;
        return result;
    }

    /**
     * Retrieves the status code returned by the server.
     */
    public int getServerStatusCode() {
        int result = 0;
        result = FServerStatusCode;
        return result;
    }

    /**
     * Retrieves the reason phrase returned by the server.
     */
    public String getServerReasonPhrase() {
        String result = "";
        result = FServerReasonPhrase;
        return result;
    }

    /**
     * Retrieves the content length of the response.
     */
    public long getContentLength() {
        // -1 while the length is unknown; it becomes 0 for responses that end right after the
        // header.
        long result = 0;
        result = FContentLength;
        return result;
    }

    /**
     * Retrieves the date of the response.
     */
    public Date getDate() {
        // Holds the parsed Date header, or the time of the last reset when the response had none.
        Date result = null;
        result = FDate;
        return result;
    }

    /**
     * Returns the output stream.
     */
    public TElStream getOutputStream() {
        TElStream result = null;
        result = FOutputStream;
        return result;
    }

    /**
     * Whether SSL or TLS encryption is enabled for the connection.
     * 
     */
    public boolean getSSLEnabled() {
        boolean result = false;
        result = FSSLEnabled;
        return result;
    }

    public void setSSLEnabled(boolean value) {
        FSSLEnabled = value;
    }

    /**
     * Returns the request parameters of this component.
     * 
     * See the {@link ObnoRix.HTTPClient.TElHTTPRequestParams TElHTTPRequestParams} topic.
     * 
     */
    public TElHTTPRequestParams getRequestParameters() {
        TElHTTPRequestParams result = null;
        result = FRequestParameters;
        return result;
    }

    /**
     * This property holds the compression level of data in the client's request.
     *   
     * @see ObnoRix.HTTPClient.TElHTTPSClient#getRequestCompressionGZip
     * getRequestCompressionGZip
     */
    public int getRequestCompressionLevel() {
        int result = 0;
        result = FRequestCompressionLevel;
        return result;
    }

    /**
     * The request body is compressed only when this level is above 0 and compression is enabled,
     * and a compressed body is always sent chunked.
     */
    public void setRequestCompressionLevel(int value) {
        FRequestCompressionLevel = value;
    }

    /**
     * Whether GZip is used to compress data in the client's request.
     * 
     * @see ObnoRix.HTTPClient.TElHTTPSClient#getRequestCompressionLevel
     * getRequestCompressionLevel
     */
    public boolean getRequestCompressionGZip() {
        boolean result = false;
        result = FRequestCompressionGZip;
        return result;
    }

    public void setRequestCompressionGZip(boolean value) {
        FRequestCompressionGZip = value;
    }

    /**
     * Holds the keep-alive policy.
     * 
     * @see ObnoRix.HTTPClient.TSBHTTPKeepAlivePolicy
     */
    public TSBHTTPKeepAlivePolicy getKeepAlivePolicy() {
        TSBHTTPKeepAlivePolicy result = null;
        result = FKeepAlivePolicy;
        return result;
    }

    /**
     * Enabling NTLM or Digest authentication overwrites this policy during the next request.
     */
    public void setKeepAlivePolicy(TSBHTTPKeepAlivePolicy value) {
        FKeepAlivePolicy = value;
    }

    /**
     * -1 allows any number of redirections; 0 refuses the first one.
     */
    public int getMaxRedirections() {
        int result = 0;
        result = FMaxRedirections;
        return result;
    }

    public boolean getSuppressRedirectionContent() {
        boolean result = false;
        result = FSuppressRedirectionContent;
        return result;
    }

    public void setSuppressRedirectionContent(boolean value) {
        FSuppressRedirectionContent = value;
    }

    public TSBHTTPVersion getHTTPVersion() {
        TSBHTTPVersion result = null;
        result = FVersion;
        return result;
    }

    public void setHTTPVersion(TSBHTTPVersion value) {
        FVersion = value;
    }
    
    public boolean getUseNTLMAuth() {
        boolean result = false;
        result = FNTLMAuth;
        return result;
    }
    
    public void setUseNTLMAuth(boolean value) {
        FNTLMAuth = value;
    }
    
    public boolean getUseDigestAuth() {
        boolean result = false;
        result = FDigestAuth;
        return result;
    }
    
    public void setUseDigestAuth(boolean value) {
        FDigestAuth = value;
    }
    
    public boolean getForceNTLMAuth() {
        boolean result = false;
        result = FForceNTLMAuth;
        return result;
    }
    
    public void setForceNTLMAuth(boolean value) {
        FForceNTLMAuth = value;
    }
    
    public boolean getUseOAuth2() {
        boolean result = false;
        result = FUseOAuth2;
        return result;
    }
    
    public void setUseOAuth2(boolean value) {
        FUseOAuth2 = value;
    }
    
    public int getSendBufferSize() {
        int result = 0;
        result = FSendBufferSize;
        return result;
    }
    
    public boolean getUseCompression() {
        boolean result = false;
        result = FUseCompression;
        return result;
    }
    
    /**
     * Controls the Accept-Encoding header, the decoding of Content-Encoding in responses, and
     * request body compression.
     */
    public void setUseCompression(boolean value) {
        FUseCompression = value;
    }
    
    public TElCookieManager getCookieManager() {
        TElCookieManager result = null;
        result = FCookieManager;
        return result;
    }
    
    public boolean getUse100Continue() {
        boolean result = false;
        result = FUse100Continue;
        return result;
    }
    
    /**
     * The expectation is sent only on requests with a body, and sending then waits for a 100
     * response or the socket timeout.
     */
    public void setUse100Continue(boolean value) {
        FUse100Continue = value;
    }
    
    public TElCustomSAMLAdapter getSAMLAdapter() {
        TElCustomSAMLAdapter result = null;
        result = FSAMLAdapter;
        return result;
    }
    
    /**
     * The adapter is consulted after each exchange, on redirections, at document end and for every
     * block of decoded data.
     */
    public void setSAMLAdapter(TElCustomSAMLAdapter value) {
        FSAMLAdapter = value;
    }
    
    public String getHTTPProxyUsername() {
        String result = "";
        result = FHTTPProxyUsername;
        return result;
    }
    
    public void setHTTPProxyUsername(String value) {
        FHTTPProxyUsername = value;
    }
    
    public String getHTTPProxyPassword() {
        String result = "";
        result = FHTTPProxyPassword;
        return result;
    }
    
    public void setHTTPProxyPassword(String value) {
        FHTTPProxyPassword = value;
    }
    
    public String getHTTPProxyHost() {
        String result = "";
        result = FHTTPProxyHost;
        return result;
    }
    
    public void setHTTPProxyHost(String value) {
        FHTTPProxyHost = value;
    }
    
    public int getHTTPProxyPort() {
        int result = 0;
        result = FHTTPProxyPort;
        return result;
    }
    
    public TElStringList getHTTPProxyRequestHeaders() {
        TElStringList result = null;
        result = FHTTPProxyRequestHeaders;
        return result;
    }
    
    public int getHTTPProxyAuthentication() {
        int result = 0;
        result = FHTTPProxyAuthentication;
        return result;
    }
    
    /**
     * Values 1, 2 and 3 select Basic proxy credentials and the Digest and NTLM challenge handling
     * respectively.
     */
    public void setHTTPProxyAuthentication(int value) {
        FHTTPProxyAuthentication = value;
    }
    
    public boolean getUseHTTPProxy() {
        boolean result = false;
        result = FUseHTTPProxy;
        return result;
    }
    
    public void setUseHTTPProxy(boolean value) {
        FUseHTTPProxy = value;
    }
    
    public boolean getIgnoreUnknownTransferEncodings() {
        boolean result = false;
        result = FIgnoreUnknownTransferEncodings;
        return result;
    }
    
    /**
     * When true, data under an unknown transfer coding with no processor from the handler passes
     * through unchanged instead of raising an error.
     */
    public void setIgnoreUnknownTransferEncodings(boolean value) {
        FIgnoreUnknownTransferEncodings = value;
    }
    
    /**
     * Each event getter returns a new object filled by fpcDeepCopy, and each setter copies into
     * the stored field, so neither side shares the caller's object.
     */
    public TSBHTTPBeforeWebSocketClientUsedEvent getOnBeforeWebSocketClientUsed() {
        TSBHTTPBeforeWebSocketClientUsedEvent result = new TSBHTTPBeforeWebSocketClientUsedEvent();
        FOnBeforeWebSocketClientUsed.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnBeforeWebSocketClientUsed(TSBHTTPBeforeWebSocketClientUsedEvent value) {
        value.fpcDeepCopy(FOnBeforeWebSocketClientUsed);
    }
    
    public TSBHTTPWebSocketConnectionEstablishedEvent getOnWebSocketConnectionEstablished() {
        TSBHTTPWebSocketConnectionEstablishedEvent result = new TSBHTTPWebSocketConnectionEstablishedEvent();
        FOnWebSocketConnectionEstablished.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnWebSocketConnectionEstablished(TSBHTTPWebSocketConnectionEstablishedEvent value) {
        value.fpcDeepCopy(FOnWebSocketConnectionEstablished);
    }
    
    public TSBHTTPCookieEvent getOnCookie() {
        TSBHTTPCookieEvent result = new TSBHTTPCookieEvent();
        FOnCookie.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnCookie(TSBHTTPCookieEvent value) {
        value.fpcDeepCopy(FOnCookie);
    }
    
    public TSBDataEvent getOnData() {
        TSBDataEvent result = new TSBDataEvent();
        FOnData.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnData(TSBDataEvent value) {
        value.fpcDeepCopy(FOnData);
    }
    
    public TNotifyEvent getOnDocumentBegin() {
        TNotifyEvent result = new TNotifyEvent();
        FOnDocumentBegin.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnDocumentBegin(TNotifyEvent value) {
        value.fpcDeepCopy(FOnDocumentBegin);
    }
    
    public TNotifyEvent getOnDocumentEnd() {
        TNotifyEvent result = new TNotifyEvent();
        FOnDocumentEnd.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnDocumentEnd(TNotifyEvent value) {
        value.fpcDeepCopy(FOnDocumentEnd);
    }
    
    public TSBHTTPHeadersEvent getOnReceivingHeaders() {
        TSBHTTPHeadersEvent result = new TSBHTTPHeadersEvent();
        FOnReceivingHeaders.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnReceivingHeaders(TSBHTTPHeadersEvent value) {
        value.fpcDeepCopy(FOnReceivingHeaders);
    }
    
    public TSBHTTPHeadersEvent getOnPreparedHeaders() {
        TSBHTTPHeadersEvent result = new TSBHTTPHeadersEvent();
        FOnPreparedHeaders.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnPreparedHeaders(TSBHTTPHeadersEvent value) {
        value.fpcDeepCopy(FOnPreparedHeaders);
    }
    
    public TSBProgressEvent getOnProgress() {
        TSBProgressEvent result = new TSBProgressEvent();
        FOnProgress.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnProgress(TSBProgressEvent value) {
        value.fpcDeepCopy(FOnProgress);
    }
    
    public TSBHTTPRedirectionEvent getOnRedirection() {
        TSBHTTPRedirectionEvent result = new TSBHTTPRedirectionEvent();
        FOnRedirection.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnRedirection(TSBHTTPRedirectionEvent value) {
        value.fpcDeepCopy(FOnRedirection);
    }
    
    public TSBDataEvent getOnSendData() {
        TSBDataEvent result = new TSBDataEvent();
        FOnSendData.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnSendData(TSBDataEvent value) {
        value.fpcDeepCopy(FOnSendData);
    }
    
    public TSBHTTPDynamicDataNeededEvent getOnDynamicDataNeeded() {
        TSBHTTPDynamicDataNeededEvent result = new TSBHTTPDynamicDataNeededEvent();
        FOnDynamicDataNeeded.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnDynamicDataNeeded(TSBHTTPDynamicDataNeededEvent value) {
        value.fpcDeepCopy(FOnDynamicDataNeeded);
    }
    
    public TSBHTTPUnsupportedTransferEncoding getOnUnsupportedTransferEncoding() {
        TSBHTTPUnsupportedTransferEncoding result = new TSBHTTPUnsupportedTransferEncoding();
        FOnUnsupportedTransferEncoding.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnUnsupportedTransferEncoding(TSBHTTPUnsupportedTransferEncoding value) {
        value.fpcDeepCopy(FOnUnsupportedTransferEncoding);
    }
    
    public static void fpc_init_typed_consts_helper() {
    }
    
    // Gives nested code access to the inherited doClose.
    private void super$doClose(boolean silent) {
        super.doClose(silent);
    }
}
