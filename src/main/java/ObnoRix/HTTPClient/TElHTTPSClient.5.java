package ObnoRix.HTTPClient;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBObjectList;
import ObnoRix.Base.TSBString;
import ObnoRix.HTTPCommon.TElHTTPUtils;
import ObnoRix.SSLClient.TElCustomSimpleSSLClient;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElHTTPSClient extends TElCustomSimpleSSLClient
{

	// on response
	protected byte[] FBuffer;
	protected TElStringList FResponseHeaders;
	protected int FHTTPProxyAuthentication;
	protected int FServerStatusCode;
	protected boolean FHeaderParsed;

	protected int FContentStart;
	protected long FContentLength;

	protected boolean FEndOfDocument, FFatalIOError;

	// auth
	protected boolean FNTLMAuth, FDigestAuth;
	protected int FNTLMStep, FDigestStep, FBasicStep;
	protected boolean FMoreAuth, FSkipData;

	// redirections
	protected boolean FIntoDataRedirection;
	protected String FURL;

	protected TSBObjectList FDataStreams;

	protected String FRelocationURL;
	protected int FRelocationCount;
	protected int FMaxRedirections;

	protected long FPassedLength;
	protected boolean FDocumentStarted;
	protected int FRequestMethod;
	protected boolean FDoReconnect;

	protected boolean F100ContinueReceived;

	protected void handleIncomingData(TObject Sender, byte[] Buffer)
	{
		TSBBoolean NoMoreData = new TSBBoolean(),
		AllowRedirection = new TSBBoolean();

		TSBString AReloc = new TSBString();
		int Size = 0;
		int OldLen = 0;
		boolean ReqWithBody = false;

		int tick = (int)SBUtils.getTickCount();
		FLastOpTick = tick;
		Size = Buffer != null ? (int)Buffer.length : 0;
		if (Size > 0)
		{
			byte[] concatenated = SBUtils.sbConcatArrays(FBuffer, Buffer);
			FBuffer = concatenated;
			// Header parsing repeats while the last status was interim (below 200), so the final
			// header that follows a 1xx block is parsed as well.
			if (!this.FHeaderParsed || this.FServerStatusCode < 200)
			{
             this.parseHeader(FBuffer);
            if (this.FHeaderParsed)
                {
                 // Interim responses other than 101 and 102 clear FHeaderParsed so the next header
                 // block in the buffer is parsed; their header bytes are still dropped below.
                 if (((this.FServerStatusCode < 200)) && ((this.FServerStatusCode != 101))
                    && (this.FServerStatusCode != 102)) {
						this.FHeaderParsed = false;
					} else if ((this.FServerStatusCode == 301) || (this.FServerStatusCode == 302)
							|| (this.FServerStatusCode == 303) || (this.FServerStatusCode == 307)
							|| (this.FServerStatusCode == 308))
						{
							// get the new location
                            TSBString.assign(getAbsPath(TElHTTPUtils.getHeaderByName(this.FResponseHeaders, "Location"))).fpcDeepCopy(AReloc);

							// An FMaxRedirections of -1 means no limit. Once the count reaches the
							// limit, redirection is refused and doRedirection is not called.
							if (((this.FMaxRedirections != -1)) && this.FMaxRedirections <= this.FRelocationCount) {
								TSBBoolean.assign(false).fpcDeepCopy(AllowRedirection);
							} else {
								// By default a redirect is followed only for 303 or request
								// methods 1 and 3; doRedirection may change this.
								TSBBoolean.assign(this.FServerStatusCode == 303 ||
										this.FRequestMethod == 1 ||
										this.FRequestMethod == 3).fpcDeepCopy(AllowRedirection);
								this.doRedirection(FURL, AReloc, AllowRedirection);
							}

							if (TSBBoolean.assign(AllowRedirection)) {
								// A 303 switches the follow-up request to method 1.
								if (this.FServerStatusCode == 303 && this.FRequestMethod != 1 &&
										this.FRequestMethod != 3) {
									this.FRequestMethod = 1;
								}

								// Methods 0, 2 and 7 keep their request body for the next request,
								// so FIntoDataRedirection stops the streams being moved again at
								// end of document.
								if (this.FServerStatusCode != 303 && (this.FRequestMethod == 0 ||
										this.FRequestMethod == 2 || this.FRequestMethod == 7)) {
									this.FIntoDataRedirection = true;
									this.moveStreamsToSent(true, false);
								}

								this.FDoReconnect = true;
								this.FRelocationURL = TSBString.assign(AReloc);

								// Counts only redirections actually followed, which is what
								// FMaxRedirections limits.
								this.FRelocationCount++;
							}
						}
					// if should bypass the incoming response body
					if ((this.FServerStatusCode == 304) || (this.FServerStatusCode == 204)
							|| (this.FServerStatusCode == 205) )
					{
						this.FSkipData = true;
						this.FEndOfDocument = true;
					}
					if (this.FServerStatusCode == 100)
					{
						F100ContinueReceived = true;
					}

					// While the authentication handshake is unfinished, the challenge body is
					// skipped rather than reported.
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

					// Methods 3, 4 and 7 and statuses 204 and 205 get no document body to report.
					if (this.FRequestMethod == 3
							|| this.FRequestMethod == 7
							|| this.FRequestMethod == 4
							|| this.FServerStatusCode == 204
							|| this.FServerStatusCode == 205) {
						ReqWithBody = false;
					} else {
						ReqWithBody = true;
					}

					// doDocumentBegin fires only for a final response whose body is kept.
					if (!this.FSkipData && this.FServerStatusCode >= 200 && ReqWithBody) {
						this.FDocumentStarted = true;

						this.doDocumentBegin();
					}

					// drop the header bytes, keeping only the content in the buffer
					SBUtils.sbMove(this.FBuffer, this.FContentStart, this.FBuffer, 0,
							(int)(FBuffer != null ? FBuffer.length : 0) - this.FContentStart);

					byte[][] bufferRef = new byte[1][];
					system.fpc_initialize_array_dynarr(bufferRef, 0);
					bufferRef[0] = FBuffer;

					SBUtils.setLength(bufferRef, (int)(FBuffer != null ? FBuffer.length : 0) - this.FContentStart);
					FBuffer = bufferRef[0];
				}
			}
		}


			// Runs even when no new bytes arrived, so completion is still checked.
			if (this.FHeaderParsed) {
				TSBBoolean.assign(false).fpcDeepCopy(NoMoreData);
				OldLen = (int)(FBuffer != null ? FBuffer.length : 0);

                if ((((int)(FBuffer != null ? FBuffer.length : 0)) > 0)) {

					byte[][] blockRef = new byte[1][];
					system.fpc_initialize_array_dynarr(blockRef, 0);
					blockRef[0] = FBuffer;
					// process AChunk
					this.processDataBlock(blockRef, NoMoreData);
					FBuffer = blockRef[0];


					// Adds the bytes processDataBlock consumed, e.g. 380 in and 80 left adds 300.
					this.FPassedLength = this.FPassedLength + OldLen - ((int)(FBuffer != null ? FBuffer.length : 0));
				}

				// These cases expect no body: an unknown length (-1) becomes 0 and the document
				// ends.
				if (this.FRequestMethod == 3
						|| this.FRequestMethod == 4
						|| (this.FRequestMethod == 5 && this.FContentLength == -1)) {
					// fix up the content length
					if (this.FContentLength == -1) {
						this.FContentLength = 0;
					}
					TSBBoolean.assign(true).fpcDeepCopy(NoMoreData);
				}

				// A skipped body only ends the document when more authentication follows or there
				// are no data streams.
				if (!this.FSkipData || this.FMoreAuth || this.FDataStreams.getCount() == 0) {
					// An FContentLength of -1 means unknown length, so only NoMoreData can end the
					// document then.
					if (TSBBoolean.or(NoMoreData, (this.FContentLength != -1) && (this.FContentLength <= this.FPassedLength))) {
						this.FEndOfDocument = true;
					}
				}
			}

			if (this.FEndOfDocument) {
				this.FSkipData = false;

				this.authHeaderLoaded();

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
					// Digest is retried up to 3 times, after which error 100358 is raised.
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
					// Basic is retried once only.
					this.FBasicStep = this.FBasicStep + 1;
					if (this.FBasicStep <= 1) {

						this.resetForAuth();
						return;
					}
				}
			}

			// A fatal I/O error ends the document the same way, resetting the auth steps;
			// doDocumentEnd fires only if doDocumentBegin did.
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
	 * when stringIndexOf finds '/' at 1 or beyond, else to FURLBase2.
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

		Protocol = protocolRef[0];
		UName = userRef[0];
		Psswd = passwordRef[0];
		Host = hostRef[0];
		// Reads the port as unsigned 16-bit, so a short of -1 gives 65535.
		Port = (portShort[0] & 0xFFFF ) & 0xFFFF;

		Path = pathRef[0];
		Anchor = anchorRef[0];
		Params = paramsRef[0];

		// a URL without a host is resolved against the base URL
		if ((int)(Host == null ? 0 : Host.length()) != 0) {
			result = URL;
		} else if (SBStrUtils.stringIndexOf(Path, (char)47) >= 1) {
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
	 * Returns the sent streams so the request body can be sent again, and closes the connection
	 * unless it is kept alive.
	 */
	public final void resetForAuth() {
		this.returnSentStreams();
		if (!this.FCurrentKeepAlive) {
			super.doClose(false);
		}
		this.FDoReconnect = true;
	}
}
