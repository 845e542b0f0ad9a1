package ObnoRix.HTTPClient;

import ObnoRix.Base.EObnoRixError;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDataStream;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBObjectList;
import ObnoRix.HTTPCommon.TElCustomSAMLAdapter;
import ObnoRix.HTTPCommon.TElHTTPChunkedProcessor;
import ObnoRix.HTTPCommon.TElHTTPCompressedProcessor;
import ObnoRix.SSLClient.EElSSLClientConnectionLostError;
import ObnoRix.SSLClient.TElCustomSimpleSSLClient;
import ObnoRix.SSLCommon.TSBDataEvent;

/**
 * The implementation of the client HTTPS protocol.
 * Use TElHTTPSClient to retrieve documents from web servers.
 */
public class TElHTTPSClient extends TElCustomSimpleSSLClient {

	protected byte[] FBuffer;

	protected TElStringList FRequestHeaders;

	protected int FServerStatusCode;

	protected boolean FHeaderParsed;

	protected int FContentStart;

	protected long FContentLength;

	protected java.util.Date FDate;

	protected TElCustomSAMLAdapter FSAMLAdapter;

	protected TElHTTPCompressedProcessor FRespCompressedProcessor;

	protected TElHTTPCompressedProcessor FRespTransCompressedProcessor;

	protected TElHTTPCompressedProcessor FRequCompressedProcessor;

	protected boolean FReadUsingEvent;

	protected boolean FChunked;

	protected boolean FChunkedReq;

	protected TElHTTPChunkedProcessor FReqChunkedProcessor;

	protected TElHTTPChunkedProcessor FRespChunkedProcessor;

	protected boolean FCurrentKeepAlive;

	protected boolean FEndOfDocument;

	protected int FNTLMStep;

	protected int FDigestStep;

	protected int FBasicStep;

	protected boolean FMoreAuth;

	protected boolean FSkipData;

	protected boolean FIntoDataRedirection;

	protected TSBHTTPClientConnStage FConnStage;

	protected TSBObjectList FDataStreams;

	protected TSBObjectList FSentStreams;

	protected String FRelocationURL;

	protected int FRelocationCount;

	protected long FPassedLength;

	protected boolean FDocumentStarted;

	protected int FRequestMethod;

	protected TElStream FOutputStream;

	protected TSBDataEvent FOnData;

	protected boolean FDoReconnect;

	protected long FToUpload;

	protected long FDownloaded;

	protected long FUploaded;

	protected boolean FUsing100Continue;

	protected boolean F100ContinueReceived;

	protected boolean FSuppressRedirectionContent;

	protected boolean FDataSentInRequest;

	/**
	 * Runs one request/response cycle. It returns 0 on success, the error code of a lost
	 * connection, or 73729 when the message loop fails.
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

		byte[][] bufHolder = new byte[][] { Buf };
		// The send buffer is sized once and reused for every piece of the request. It is released
		// in the finally block.
		SBUtils.setLength(bufHolder, getSendBufferSize());
		Buf = bufHolder[0];

		FLastOpTick = (int) SBUtils.getTickCount();
		// We start with two steps, send header + first part of data and continue
		// with the rest of the data
		try {
			WasRead = 0;

			// Progress is reported once before anything is sent, so a cancel here sends nothing.
			doProgress(FToUpload, 0, Cancel);

			if (TSBBoolean.assign(Cancel)) {
				cancelRequest();
				return result;
			}

			while (true) {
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

				// A parsed 101 response ends the exchange, because the connection switches
				// protocols and no HTTP body follows.
				if (FEndOfDocument || FHeaderParsed
						&& this.FServerStatusCode == 101) {
					if (FIntoDataRedirection) {
						returnSentStreams();
					}
					break;
				}

				//in case of reading using user event we process request with the data from the user
				if (FReadUsingEvent && HeaderSent && !DataFinished) {
					// A read of 0 marks the end of user data. An empty stream is still queued so
					// the loop can emit the final chunk.
					doDynamicDataNeeded(Buf, (Buf == null) ? 0 : Buf.length,
							Read);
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
						dataStream = (TElDataStream) FDataStreams.getItem(0);
						// A non-chunked request reads at most the rest of the current stream. For
						// example, with a 16384 buffer, 10000 already filled and 2000 bytes left
						// in the stream, ToRead is 2000.
						if (!FChunkedReq) {
							// Size of data we wan't to sent from this stream in
							// this message
							ToRead = (int) SBUtils
									.min(getSendBufferSize() - WasRead,
											(long) SBStreams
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
						// An exhausted stream moves to the sent list. sequenceNumber counts
						// finished streams, and the first one is the header.
						if (SBStreams.streamPosition(dataStream.getStream()) == SBStreams
								.streamSize(dataStream.getStream())) {
							moveStreamsToSent(false, false);
							HeaderSent = true;
							sequenceNumber++;
						}

						// Room is left in the buffer, so it keeps filling from the next stream. A
						// pending auth, a 100-continue wait, or the final chunk forces a send
						// instead.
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
							// Chunk framing starts only after the header stream, so the header
							// goes out raw. Compression is applied before framing, so each chunk
							// carries compressed bytes.
							if ((FChunkedReq) && (sequenceNumber > 1)) {
								if ((getUseCompression())
										&& ((FRequCompressedProcessor
												.getDeflated()) || (FRequCompressedProcessor
												.getGzipped())) && (ToSend > 0)) {
									Tmp = FRequCompressedProcessor.encodeData(
											Tmp, 0, ToSend);
									ToSend = (Tmp == null) ? 0 : Tmp.length;
								}
								// The terminating chunk is written only when no streams remain and
								// the user has signalled the end of data.
								if ((FDataStreams.getCount() == 0)
										&& (DataFinished == true)) {
									Tmp = FReqChunkedProcessor.encodeLastData(
											Tmp, 0, ToSend);
								} else {
									Tmp = FReqChunkedProcessor.encodeData(Tmp,
											0, ToSend);
								}
								ToSend = (Tmp == null) ? 0 : Tmp.length;
							}

							if (ToSend > 0) {
								doSendData(Tmp, 0, ToSend);
								sendData(Tmp, 0, ToSend);

								// Encoded copies are released here. Buf itself is kept for reuse.
								if (Buf != Tmp) {
									byte[][] tmpHolder = new byte[][] { Tmp };
									SBUtils.releaseArray(tmpHolder);
									Tmp = tmpHolder[0];
								}

								this.FDataSentInRequest = true;
								FUploaded += ToSend;
								doProgress(FToUpload, FUploaded, Cancel);
								if (TSBBoolean.assign(Cancel)) {
									cancelRequest();
								}
							}
							// This is reset even after a failed send, so the next pass refills the
							// buffer from the start.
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
								// Polls in 200 ms steps until 100 Continue arrives. A socket
								// timeout of 0 means wait without limit, and Elapsed accumulates
								// milliseconds.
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
							dataRequestSent();
							FConnStage = TSBHTTPClientConnStage.csResponse;

							// If the response header was parsed while the request was still being
							// sent, the buffered response is processed now.
							if (this.FHeaderParsed) {
								handleIncomingData(FClient, SBUtils
										.emptyArray());
							}
						}
					} // If Docs.Count > 0

					// In the stage with ordinal 2 the socket is polled for up to 200 ms. Otherwise
					// it is checked without waiting.
					if (FConnStage.fpcOrdinal() == 2) {
						Time = 200;
					} else {
						Time = 0;
					}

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
					// Methods 3, 4 and 7 are treated as carrying no response body.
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

					// A dropped connection counts as a normal end in two cases. One is without
					// keep-alive when the length is unknown (-1) or no body is expected. The other
					// is with keep-alive when no body is expected and the header is parsed.
					CloseOK = ((!this.FCurrentKeepAlive
							&& ((this.FContentLength == -1) || !ReqWithBody))
							|| (this.FCurrentKeepAlive && !ReqWithBody
									&& this.FHeaderParsed));

					if (!CloseOK) {
						// A pending relocation with reconnect enabled also makes the drop
						// acceptable.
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

					// The error code is returned only when the document did not end normally.
					if (!FEndOfDocument) {
						result = error.getErrorCode();
					}

					if (FIntoDataRedirection) {
						returnSentStreams();
					}
					break;
				} catch (Exception ex1) {
					moveStreamsToSent(true, true);
					freeAfterReceiving();
					close(true);

					throw ex1;
				}
			}

		} finally {
			byte[][] releaseHolder = new byte[][] { Buf };
			SBUtils.releaseArray(releaseHolder);
			Buf = releaseHolder[0];
		}
		return result;
	}

	/**
	 * Relocation count, URL and 100-continue state survive this reset, so redirect limits hold
	 * across retries. resetConnectionComplete clears them.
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

	protected final void handleReadyData(byte[] Buf) {

		TSBBoolean Cancel = new TSBBoolean();

		TSBBoolean.assign(false).fpcDeepCopy(Cancel);

		// Data is dropped entirely while skipping, for example during authentication or redirect
		// rounds.
		if (FSkipData) {
			return;
		}

		// Bodies of redirect responses are not passed on when suppression is enabled.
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

		FDownloaded += (Buf == null) ? 0 : Buf.length;
		// FContentLength may be -1 when the length is unknown.
		doProgress(FContentLength, FDownloaded, Cancel);
		if (TSBBoolean.assign(Cancel)) {
			cancelRequest();
		}
	}
}
