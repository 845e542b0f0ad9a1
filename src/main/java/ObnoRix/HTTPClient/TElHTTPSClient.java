package ObnoRix.HTTPClient;

import ObnoRix.Base.ArrayList;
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
import ObnoRix.HTTPCommon.TSBHTTPHeadersEvent;
import ObnoRix.SSLClient.EElSSLClientConnectionLostError;
import ObnoRix.SSLClient.EElSimpleSSLClientError;
import ObnoRix.SSLClient.TElCustomSimpleSSLClient;
import ObnoRix.SSLCommon.TSBDataEvent;

import java.util.Date;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElHTTPSClient extends TElCustomSimpleSSLClient {
   protected String FCustomRequestMethod;
   protected byte[] FBuffer;
   protected TSBHTTPVersion FVersion;
   protected TElHTTPRequestParams FRequestParameters;
   protected TElStringList FRequestHeaders;
   protected TElStringList FResponseHeaders;
   protected TElStringList FRequestCookies;
   protected TElStringList FResponseCookies;
   protected String FHTTPProxyHost;
   protected int FHTTPProxyPort;
   protected String FHTTPProxyUsername;
   protected String FHTTPProxyPassword;
   protected int FHTTPProxyAuthentication;
   protected TElStringList FHTTPProxyRequestHeaders;
   protected boolean FUseHTTPProxy;
   protected boolean FUseEncryption;
   protected TSBHTTPVersion FServerVersion;
   protected int FServerStatusCode;
   protected String FServerReasonPhrase;
   protected boolean FHeaderParsed;
   protected int FContentStart;
   protected long FContentLength;
   protected Date FDate;
   protected TElCustomSAMLAdapter FSAMLAdapter;
   protected boolean FUseCompression;
   protected TElHTTPCompressedProcessor FRespCompressedProcessor;
   protected TElHTTPCompressedProcessor FRespTransCompressedProcessor;
   protected TElHTTPCompressedProcessor FRequCompressedProcessor;
   protected TElStringList FTransferEncodings;
   protected byte[][] FTransferEncodingStates;
   protected boolean FIgnoreUnknownTransferEncodings;
   protected boolean FReadUsingEvent;
   protected boolean FChunked;
   protected boolean FChunkedReq;
   protected TElHTTPChunkedProcessor FReqChunkedProcessor;
   protected TElHTTPChunkedProcessor FRespChunkedProcessor;
   protected TSBHTTPKeepAlivePolicy FKeepAlivePolicy;
   protected boolean FCurrentKeepAlive;
   protected boolean FEndOfDocument;
   protected boolean FFatalIOError;
   protected String FPrevHost;
   protected short FPrevPort;
   protected boolean FNTLMAuth;
   protected boolean FForceNTLMAuth;
   protected boolean FDigestAuth;
   protected int FNTLMStep;
   protected int FDigestStep;
   protected int FBasicStep;
   protected TElStringList FDoAuthor;
   protected TElStringList FPDoAuthor;
   protected TElStringList FAuthPrefs;
   protected boolean FInAuth;
   protected boolean FMoreAuth;
   protected boolean FSkipData;
   protected boolean FUseOAuth2;
   protected boolean FIntoDataRedirection;
   protected TSBHTTPClientConnStage FConnStage;
   protected String FTargetHost;
   protected int FTargetPort;
   protected String FURL;
   protected String FURLBase;
   protected String FURLBase2;
   protected TSBObjectList FDataStreams;
   protected TSBObjectList FSentStreams;
   protected int FSendBufferSize;
   protected String FRelocationURL;
   protected int FRelocationCount;
   protected int FMaxRedirections;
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
   protected byte[] FDelimiter;
   protected long FToUpload;
   protected long FDownloaded;
   protected long FUploaded;
   protected String FCurUsername;
   protected String FCurPassword;
   protected boolean FUse100Continue;
   protected boolean FUsing100Continue;
   protected boolean F100ContinueReceived;
   protected boolean FSuppressRedirectionContent;
   protected boolean FSSLEnabled;
   protected boolean FDataSentInRequest;
   protected TElCookieManager FCookieManager;
   protected TSBHTTPBeforeWebSocketClientUsedEvent FOnBeforeWebSocketClientUsed;
   protected TSBHTTPWebSocketConnectionEstablishedEvent FOnWebSocketConnectionEstablished;
   static String setUpHeaders$$195$SB_EVAL_CONTENT_TPL = "Mozilla/5.0 (ObnoRix; This is a TIME-LIMITED version that will expire in %d days)";

   static {
      fpc_init_typed_consts_helper();
   }

   /**
    * Runs one request and returns the server status code. The loop repeats while the exchange sets
    * FDoReconnect, and a failed exchange on a reused connection gets one more pass. Every failure
    * path closes the connection before rethrowing.
    */
   protected final int performRequest(int Method, final String URL) {
      $SBHTTPSClient$$_fpc_nestedvars$184 nestedVars = new $SBHTTPSClient$$_fpc_nestedvars$184();
      String CurURL = "";
      nestedVars.$self = this;
      SBUtils.checkLicenseKey(12);
      if (!SBUtils.swSPackageIncluded(11) && !SBUtils.swSPackageIncluded(12)) {
         throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
      } else {
         boolean IsKeepAliveRetry = false;
         boolean Closed = false;
         int result = -1;
         int PExRes = 0;
         SBRandom.sbRndSeed(SBUtils.emptyArray());
         this.FDocumentStarted = false;
         this.resetConnectionComplete();
         this.resetAuth();
         IsKeepAliveRetry = false;
         this.FRequestMethod = Method;
         Closed = false;

         try {
            try {
               boolean IsActive;
               do {
                  result = -1;
                  // A relocation URL from the previous pass takes precedence over the caller's
                  // URL. It is read here before initBeforeSending clears it.
                  if (SBStrUtils.stringIsEmpty(this.FRelocationURL)) {
                     CurURL = SBStrUtils.stringTrim(URL);
                  } else {
                     CurURL = this.FRelocationURL;
                  }

                  // A socket that is still active and already readable before any request has been
                  // written is treated as dropped by the peer, so it is closed quietly and
                  // reopened below.
                  if (this.getActive() && this.FSocket.canReceive(0)) {
                     $performRequest$761$resetClosedSocket(nestedVars);
                  }

                  this.initiateRequest(this.FRequestMethod, CurURL);
                  this.initBeforeSending();
                  // Captured before open(), so the keep-alive retry below applies only when an
                  // existing connection was reused, not a freshly opened one.
                  IsActive = this.getActive();
                  // Cleared on every pass; only the exchange itself can set it again to request
                  // another iteration.
                  this.FDoReconnect = false;
                  if (!this.getActive()) {
                     try {
                        this.open();
                     } catch (EElSSLClientConnectionLostError e) {
                        this.close(true);
                        Closed = true;
                        throw new EElHTTPSConnectionShutdownError(100353, "Connection failed due to error %d", ((EObnoRixError)e).getErrorCode());
                     } catch (EElSimpleSSLClientError e) {
                        this.close(true);
                        Closed = true;
                        // This error code keeps its own code and message. Every other open failure
                        // becomes 100353, with the original code in the message.
                        if (((EObnoRixError)e).getErrorCode() == 73740) {
                           throw new EElHTTPSConnectionShutdownError(((EObnoRixError)e).getErrorCode(), "Certificate validation handler is not assigned. Please handle the OnCertificateValidate event and implement proper certificate validation code there.");
                        }

                        throw new EElHTTPSConnectionShutdownError(100353, "Connection failed due to error %d", ((EObnoRixError)e).getErrorCode());
                     }
                  }

                  this.FConnStage = TSBHTTPClientConnStage.csRequest;
                  this.FPrevHost = this.FTargetHost;
                  // The port is kept as a 16-bit value. Ports above 32767 wrap negative, for
                  // example 65535 is stored as -1.
                  this.FPrevPort = (short)(this.FTargetPort & '\uffff');
                  PExRes = this.performExchange();
                  // Zero means the exchange completed. Any other value is reported as a lost
                  // connection carrying that value.
                  if (PExRes == 0) {
                     if (this.FHeaderParsed) {
                        result = this.FServerStatusCode;
                     }

                     // If the server did not keep the connection alive, it is closed. Otherwise a
                     // pending reconnect keeps partial state for the next pass, and anything else
                     // gets a full reset.
                     if (!this.FCurrentKeepAlive && this.getActive()) {
                        this.close(false);
                     } else if (!this.FDoReconnect) {
                        this.resetConnectionComplete();
                     } else {
                        this.resetConnectionPartial();
                     }

                     // The SAML adapter sees the client parameters after every completed exchange
                     // and may change them before the loop condition is tested.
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
                     // In a do-while, continue jumps to the FDoReconnect test, so another pass
                     // happens only if the exchange asked for a reconnect.
                     continue;
                  }

                  // a kept-alive connection may have been dropped by the server: retry once on a fresh one
                  if (IsActive && !IsKeepAliveRetry && !this.FDataSentInRequest) {
                     IsKeepAliveRetry = true;
                     this.resetConnectionPartial();
                     continue;
                  }
                  break;
               } while(this.FDoReconnect);

               // The result stays -1 unless a response header was parsed.
               if (result != -1) {
                  return result;
               }

               // The exchange completed but produced no parsed header, which is reported as a lost
               // connection.
               if (PExRes == 0) {
                  throw new EElHTTPSConnectionShutdownError(100363, "Connection lost due to error %d", 100354);
               }

               throw new EElSSLClientConnectionLostError(100363, "Connection lost due to error %d", PExRes);
            } finally {
               // Runs on success and on failure, so queued data streams never outlive the request.
               this.freeDataStreams();
               this.FReadUsingEvent = false;
               CurURL = "";
            }
         } catch (Exception e) {
            // Closed is set where open() already closed the connection, so it is not closed a
            // second time.
            if (!Closed) {
               this.close(true);
            }

            throw e;
         }
      }
   }

   // Closes a connection the server has already shut down, without reporting the closing
   public static final void $performRequest$761$resetClosedSocket($SBHTTPSClient$$_fpc_nestedvars$184 parentFrame) {
      ((TElCustomSimpleSSLClient)parentFrame.$self).FReportClosing = false;

      try {
         ((TElCustomSimpleSSLClient)parentFrame.$self).close(false);
      } catch (Exception e) {
         // An exception from close is rethrown only if the default handler asks for it. Otherwise
         // it is ignored, because the connection is being discarded anyway.
         if (SBUtils.defaultExceptionHandler(e)) {
            throw e;
         }
      }

      ((TElCustomSimpleSSLClient)parentFrame.$self).FReportClosing = true;
   }

   protected final void dataRequestSent() {
   }

   /**
    * Resets all per-response and per-request state before each send. FContentLength of -1 marks
    * the length as unknown until headers say otherwise.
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
      // The array is passed in a one-element holder because setLength replaces the reference
      // rather than changing the array in place.
      SBUtils.setLength(buffer, 0);
      this.FBuffer = buffer[0];
      this.FResponseHeaders.clear();
      this.FResponseCookies.clear();
      this.FPassedLength = 0L;
      this.FFatalIOError = false;
      this.FChunked = false;
      // The request-side processor is initialized with true and the response-side processor with
      // false.
      this.FReqChunkedProcessor.initialize(true);
      this.FRespChunkedProcessor.initialize(false);
      this.FRespCompressedProcessor.reset();
      this.FRespTransCompressedProcessor.reset();
      this.FRequCompressedProcessor.reset();
      // Request bodies are compressed only when compression is on and the level is above zero.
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
    * Resizes the state table to Count and sets every slot, old or new, to an empty array. A Count
    * of 0 leaves no states.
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
    * Inserts the request line as header 0 and any cookie line as header 1, directly after it.
    * Method 0 uses FCustomRequestMethod, and any other value indexes HTTPCommandStrings at Method
    * - 1.
    */
   protected final void composeRequest(int Method, String Path) {
      String Cookies = "";
      String Tmp = "";
      String Tmp2 = "";
      int Format;
      if (Method == 0) {
         Tmp2 = this.FCustomRequestMethod;
      } else {
         Tmp2 = SBHTTPSConstants.HTTPCommandStrings[Method - 1];
      }

      String[] tmpRef = new String[1];
      system.fpc_initialize_array_unicodestring(tmpRef, 0);
      tmpRef[0] = Tmp;
      String[] parts = new String[5];
      system.fpc_initialize_array_unicodestring(parts, 0);
      parts[0] = Tmp2;
      parts[1] = " ";
      parts[2] = SBHTTPSClient.safePath(Path);
      parts[3] = " ";
      // Joined as method, space, path, space, version. For example, "GET", "/a" and "HTTP/1.1"
      // give "GET /a HTTP/1.1".
      parts[4] = SBHTTPSConstants.HTTPVersionStrings[this.FVersion.fpcOrdinal()];
      system.fpc_unicodestr_concat_multi(tmpRef, parts);
      Tmp = tmpRef[0];
      this.getRequestHeaders().insert(0, Tmp);
      tmpRef = new String[1];
      system.fpc_initialize_array_unicodestring(tmpRef, 0);
      tmpRef[0] = Tmp;
      SBUtils.releaseString(tmpRef);
      Tmp = tmpRef[0];
      String[] tmp2Ref = new String[1];
      system.fpc_initialize_array_unicodestring(tmp2Ref, 0);
      tmp2Ref[0] = Tmp2;
      SBUtils.releaseString(tmp2Ref);
      Tmp2 = tmp2Ref[0];
      int[] formatRef = new int[1];
      Cookies = this.aGetRequestCookies(Path, formatRef);
      Format = formatRef[0];
      int cookiesLength = Cookies == null ? 0 : Cookies.length();
      // No cookie line is inserted when there are no cookies for the path, so header 1 is then
      // whatever followed the request line.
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
    * Frees only the entries that are TElDataStream instances, but clears the whole list. A null or
    * empty list is left untouched.
    */
   protected final void freeDataStreams() {
      TElDataStream DS = null;
      if (this.FDataStreams != null && ((ArrayList)this.FDataStreams).getCount() > 0) {
         int I = 0;

         for(int last = ((ArrayList)this.FDataStreams).getCount() - 1; last >= I; ++I) {
            if (((ArrayList)this.FDataStreams).getItem(I) instanceof TElDataStream) {
               DS = (TElDataStream)((ArrayList)this.FDataStreams).getItem(I);
               Object[] os = new Object[]{DS};
               SBUtils.freeAndNil(os);
               DS = (TElDataStream)os[0];
            }
         }

         ((java.util.ArrayList)this.FDataStreams).clear();
      }

   }

   /**
    * Moves streams that are fully read (position equals length), or all of them when ForceToSent
    * is set, from FDataStreams to FSentStreams. With DisposeSent, the sent wrappers are freed
    * along with any stream marked FreeOnSent.
    */
   protected final void moveStreamsToSent(boolean ForceToSent, boolean DisposeSent) {
      TElDataStream DS = null;
      int I = 0;

      while(true) {
         if (((ArrayList)this.FDataStreams).getCount() <= I) {
            if (DisposeSent) {
               int j = 0;

               for(int last = ((ArrayList)this.FSentStreams).getCount() - 1; last >= j; ++j) {
                  DS = (TElDataStream)((ArrayList)this.FSentStreams).getItem(j);
                  if (DS.getFreeOnSent()) {
                     ((TObject)DS.getStream()).Free();
                  }

                  DS.setStream(null);
                  Object[] os = new Object[]{DS};
                  SBUtils.freeAndNil(os);
                  DS = (TElDataStream)os[0];
                  ((ArrayList)this.FSentStreams).setItem(j, null);
               }

               ((java.util.ArrayList)this.FSentStreams).clear();
            }
            break;
         }

         DS = (TElDataStream)((ArrayList)this.FDataStreams).getItem(I);
         if (ForceToSent || DS.getStream().getLength() == DS.getStream().getPosition()) {
            ((ArrayList)this.FDataStreams).removeAt(I);
            ((ArrayList)this.FSentStreams).add(DS);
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

   protected final String encodeFormData(final String Name, final String Value, final String Boundary) {
      String result = "";
      // The boundary is written exactly as given, so the caller supplies any leading dashes. For
      // example, "--b", "a", "1" give "--b\r\nContent-Disposition: form-data;
      // name=\"a\"\r\n\r\n1\r\n".
      result = SBStrUtils.format("%s\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s\r\n", new Object[]{Boundary, Name, Value});
      return result;
   }

   /**
    * Returns the name and value through one-element arrays. When the split fails, ValueExists is
    * false and the name is the whole Param.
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
}
