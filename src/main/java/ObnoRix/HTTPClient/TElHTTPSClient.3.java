package ObnoRix.HTTPClient;

import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBHTTPSConstants;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElStringTokenizer;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBHTTPVersion;
import ObnoRix.HTTPCommon.SBHTTPSCommon;
import ObnoRix.HTTPCommon.TElCookieManager;
import ObnoRix.HTTPCommon.TElHTTPCompressedProcessor;
import ObnoRix.HTTPCommon.TElHTTPUtils;
import ObnoRix.SSLClient.TElCustomSimpleSSLClient;

import java.util.Date;
import org.freepascal.rtl.system;

public class TElHTTPSClient extends TElCustomSimpleSSLClient
	{
	protected TElStringList FResponseHeaders;
	protected TElStringList FResponseCookies;
	protected boolean FUseHTTPProxy;
	protected TSBHTTPVersion FServerVersion;
	protected int FServerStatusCode;
	protected String FServerReasonPhrase;
	protected boolean FHeaderParsed;
	protected int FContentStart;
	protected long FContentLength;
	protected Date FDate;
	protected TElHTTPCompressedProcessor FRespCompressedProcessor;
	protected TElHTTPCompressedProcessor FRespTransCompressedProcessor;
	protected TElStringList FTransferEncodings;
	protected boolean FChunked;
	protected TSBHTTPKeepAlivePolicy FKeepAlivePolicy;
	protected boolean FCurrentKeepAlive;
	protected TElStringList FDoAuthor;
	protected TElStringList FPDoAuthor;
	protected String FURLBase2;
	protected byte[] FDelimiter;
	protected TElCookieManager FCookieManager;

	/**
	 * Parses the status line and headers, resetting and then filling the response state. A
	 * malformed status line raises EElHTTPSClientError.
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
		TElCookieManager CookieMgr = null;
		TElStringList CookieList = null;
		TElStringList CookieList2 = null;
		TElStringList ActualCookieList = null;
		TElStringTokenizer Tokenizer = null;



		{
			EndHeaderIndex = 0;
			{
				byte[][] tmpSHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(tmpSHolder, 0);
				byte[][] tmpSCell = tmpSHolder;
				tmpSCell[0] = TmpS;
				SBUtils.setLength(tmpSCell, 0);
				TmpS = tmpSCell[0];
			}
			{
				byte[][] verHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(verHolder, 0);
				byte[][] verCell = verHolder;
				verCell[0] = Ver;
				SBUtils.setLength(verCell, 0);
				Ver = verCell[0];
			}
			// the delimiter and the end-of-header index are returned through one-element arrays
			byte[][] delimiterCell = new byte[1][];
			system.fpc_initialize_array_dynarr(delimiterCell, 0);
			delimiterCell[0] = FDelimiter;
			int[] endHeaderIndexCell = new int[]{ EndHeaderIndex };
			boolean delimiterFound = SBHTTPSCommon.httpHeaderGetDelimiter(Header, 0, Header != null ? Header.length : 0, delimiterCell, endHeaderIndexCell);
			FDelimiter = delimiterCell[0];
			EndHeaderIndex = endHeaderIndexCell[0];
			// Without a delimiter the header is incomplete; return before any state changes, so
			// FHeaderParsed is not set.
			if (!delimiterFound)
			{
				return;
			}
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
			// Only the two version constants are accepted; any other protocol token is treated as
			// a non-HTTP response.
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
			// The reason phrase is optional. Without a second space, the whole remainder is the
			// status code.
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
				// A non-numeric status code becomes an invalid-response error unless the default
				// handler asks for the original exception.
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
				splitHeaders(Header);
				doReceivingHeaders(FResponseHeaders);
				CookieList = null;
				CookieList2 = null;
				// The cookie format defaults to 4 and becomes 3 once any Set-Cookie2 header is
				// seen.
				CookieFormat = 4;
				// Reset all per-response state so nothing from a previous parse carries over into
				// this one.
				FContentLength = -1;
				FChunked = false;
				FRespCompressedProcessor.setGzipped(false);
				FRespCompressedProcessor.setDeflated(false);
				FRespTransCompressedProcessor.setGzipped(false);
				FRespTransCompressedProcessor.setDeflated(false);
				{
					if (FTransferEncodings != null)
					{
						java.lang.Object[] tempObj10 = new java.lang.Object[1];
						tempObj10[0] = FTransferEncodings;
						SBUtils.freeAndNil(tempObj10);
						FTransferEncodings = (TElStringList)tempObj10[0];
					}
					{
						{
							FChunked = false;
							// Set the keep-alive default from the policy before scanning headers.
							// Ordinals 0 and 2 follow the server version, 1 always keeps alive and
							// 3 never does. A later Connection header can override all but ordinal
							// 3.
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
						// The status line is also the first entry in FResponseHeaders. Names are
						// uppercased, so matching below is case-insensitive.
						for (i = 0; i <= (FResponseHeaders.getCount() - 1); i++)
						{
							FCurHeader = FResponseHeaders.getString(i);
							{
								String[] nameHolder = new String[1];
								system.fpc_initialize_array_unicodestring(nameHolder, 0);
								String[] nameParts = nameHolder;
								String[] valueHolder = new String[1];
								system.fpc_initialize_array_unicodestring(valueHolder, 0);
								String[] valueParts = valueHolder;
								// Split on the first colon. A line without one keeps its trimmed,
								// uppercased text as the name, and its value stays as the split
								// returned it.
								boolean stringSplitPV = SBStrUtils.stringSplitPV(FCurHeader, nameParts, valueParts, (char) 58);
				HeaderName = nameParts[0];
				HeaderValue = valueParts[0];
								if (!stringSplitPV)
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
									// An unparseable Date falls back to the current UTC time
									// unless the default handler says to rethrow.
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
							// Cookies are only collected here and applied after all headers are
							// read, once the winning header kind is known.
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
										HeaderValue = SBStrUtils.stringToUpper(HeaderValue);
										Tokenizer = new TElStringTokenizer();
										try 
										{
											Tokenizer.setDelimiters(",");
											Tokenizer.setTrimSpaces(true);
											Tokenizer.setReturnEmptyTokens(false);
											Tokenizer.setSourceString(HeaderValue);
											FTransferEncodings = Tokenizer.getAll();
											// The value is uppercased before tokenizing, so the
											// exact token lookups below compare against uppercase
											// names. Empty tokens are dropped.
											initTransferEncodingStates(FTransferEncodings.getCount() + 1);
											int i2 = 0;
										}
										finally
										{
											{
												java.lang.Object[] tempObj12 = new java.lang.Object[1];
												tempObj12[0] = Tokenizer;
												SBUtils.freeAndNil(tempObj12);
												Tokenizer = (TElStringTokenizer)tempObj12[0];
											}
										}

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
											if (getUseCompression())
											{
												HeaderValue = SBStrUtils.stringToUpper(HeaderValue);
												// Content-Encoding is searched as a substring, not
												// as a token list, and only when compression is
												// enabled.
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
												// Proxy-Connection is honoured only through a proxy,
												// and it can only turn keep-alive off, never on.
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
														// Authentication challenges are appended, so every
														// challenge header is kept in order.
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
																// A malformed Content-Length is not caught here. If
																// the header repeats, the last value wins.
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
						// Set-Cookie2 takes precedence: when any Set-Cookie2 header is present,
						// the Set-Cookie values are not applied.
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
								doCookie(ActualCookieList.getString(i));
							}
						}
						// Cookies gathered into FResponseCookies are stored for FURLBase2 using
						// the response date and the chosen format.
						if (FCookieManager != null)
						{
							CookieMgr = FCookieManager;
							CookieMgr.setCookiesForURL(FURLBase2, FResponseCookies, FDate, CookieFormat);
						}
						HeaderName = "";
						HeaderValue = "";
						FCurHeader = "";
						{
							byte[][] tmpSHolder2 = new byte[1][];
							system.fpc_initialize_array_dynarr(tmpSHolder2, 0);
							byte[][] tmpSCell2 = tmpSHolder2;
							tmpSCell2[0] = TmpS;
							SBUtils.releaseArray(tmpSCell2);
							TmpS = tmpSCell2[0];
						}
						{
							byte[][] verHolder2 = new byte[1][];
							system.fpc_initialize_array_dynarr(verHolder2, 0);
							byte[][] verCell2 = verHolder2;
							verCell2[0] = Ver;
							SBUtils.releaseArray(verCell2);
							Ver = verCell2[0];
						}
						// The header counts as parsed before the progress handler runs. If the
						// handler cancels, FContentStart is not set and the processors are not
						// initialized.
						FHeaderParsed = true;
						TSBBoolean.assign(false).fpcDeepCopy(Cancel);
						doProgress(FContentLength, 0, Cancel);
						if (!TSBBoolean.assign(Cancel))
						{
							// The body begins after the blank line, at EndHeaderIndex plus two
							// delimiter lengths. With a 2-byte delimiter and EndHeaderIndex 100,
							// content starts at 104.
							FContentStart = EndHeaderIndex + ((FDelimiter != null ? FDelimiter.length : 0) << 1);
							FRespCompressedProcessor.initialize(false);
							FRespTransCompressedProcessor.initialize(false);
						}
						else
						{
							cancelRequest();
						}
					}
				}
			}
		}
	}

	/**
	 * Rebuilds FResponseHeaders, one string per header line including the status line. It expects
	 * FDelimiter to be set already.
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
				// Cut the input just past the double delimiter so body bytes are never split into
				// header lines.
				Headers = SBStrUtils.sbCopy(Headers, 0, EndIndex + ((FDelimiter != null ? FDelimiter.length : 0) << 1));
				while (Index >= 0)
				{
					FResponseHeaders.add(SBUtils.stringOfBytes(SBStrUtils.sbCopy(Headers, 0, Index)));
					Headers = SBStrUtils.sbCopy(Headers, Index + (FDelimiter != null ? FDelimiter.length : 0), Headers != null ? Headers.length : 0);
					Index = SBStrUtils.sbPos(FDelimiter, Headers, 0);
					EndIndex = SBStrUtils.sbPos(DoubleDelim, Headers, 0);
					// Once the remainder no longer holds the double delimiter, the last header
					// line has been taken. For example, "A", delimiter, "B", two delimiters yields
					// "A" and "B", and then stops on the lone trailing delimiter.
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
					byte[][] doubleDelimCell = doubleDelimHolder;
					doubleDelimCell[0] = DoubleDelim;
					SBUtils.releaseArray(doubleDelimCell);
					DoubleDelim = doubleDelimCell[0];
				}
			}

		}
	}

} // class TElHTTPSClient
