package ObnoRix.HTTPClient;

import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.HTTPCommon.TElHTTPChunkedProcessor;
import ObnoRix.HTTPCommon.TElHTTPCompressedProcessor;
import ObnoRix.HTTPCommon.TElHTTPEncodingProcessor;
import ObnoRix.SSLClient.TElCustomSimpleSSLClient;
import org.freepascal.rtl.system;

public class TElHTTPSClient extends TElCustomSimpleSSLClient
{
	protected TElHTTPCompressedProcessor FRespCompressedProcessor;
	protected TElHTTPCompressedProcessor FRespTransCompressedProcessor;
	protected TElStringList FTransferEncodings;
	protected byte[][] FTransferEncodingStates;
	protected boolean FIgnoreUnknownTransferEncodings;
	protected TElHTTPChunkedProcessor FRespChunkedProcessor;
	protected boolean FInAuth;
	protected boolean FMoreAuth;
	
	/**
	 * Undoes the response's transfer encodings and then its content encoding, and passes decoded
	 * bytes to handleReadyData. Buffer[0] is emptied once its bytes are taken, and bytes a decoder
	 * has not consumed wait in FTransferEncodingStates for the next call.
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
		
		// An empty block returns at once and leaves NoMoreData as it was.
		if ((Buffer[0] != null ? Buffer[0].length : 0) == 0)
				return;
		HasTransEnc = FTransferEncodings != null 
				&& FTransferEncodings.getCount() > 0;
		HasContEnc = FRespCompressedProcessor.getGzipped() || FRespCompressedProcessor.getDeflated();
		// With no transfer encoding this stays false, so NoMoreData is never set true when the
		// body has no encodings at all.
		TSBBoolean.assign(false).fpcDeepCopy(NoMoreDataTrans);
		if (HasTransEnc)
		{
			// Slot 0 holds raw bytes not yet decoded. Slot K holds the output of stage K. The
			// array needs one slot more than the number of listed encodings.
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
					if (SBStrUtils.stringEquals(FTransferEncodings.getString(J), "CHUNKED"))
					{
						int[] ProcessedRA = new int[] {Processed};
						Output = FRespChunkedProcessor.decodeData(Input, 0, BufLen, ProcessedRA, NoMoreDataTrans);
						Processed = ProcessedRA[0];
					}
					else if (SBStrUtils.stringEquals(FTransferEncodings.getString(J), "GZIP") 
							|| SBStrUtils.stringEquals(FTransferEncodings.getString(J), "DEFLATED"))
					{
						// A gzip or deflate transfer coding is decoded only if the transfer
						// decompressor has been set to match. Otherwise decoding fails.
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
						// The handler must report success and supply a processor. If it does not,
						// the block either raises an error or, when unknown codings are ignored,
						// passes the bytes through unchanged.
						if (!TSBBoolean.and(Success, Processor != null ? true : false))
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
					// Unconsumed bytes move to the front and stay in the stage's input slot. For
					// example, with BufLen 10 and Processed 7, the last 3 bytes are kept.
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
					// This is true only on the first pass, once slot 0 has taken a copy of
					// Buffer[0].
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
			// The last slot holds fully decoded transfer output. It is cleared so the same bytes
			// are not delivered twice.
			Output = FTransferEncodingStates[(FTransferEncodingStates != null ? FTransferEncodingStates.length : 0) - 1];
			FTransferEncodingStates[(FTransferEncodingStates != null ? FTransferEncodingStates.length : 0) - 1] = SBUtils.emptyArray();
		}
		if ((Output != null ? Output.length : 0) != 0)
		{
			// Without a content encoding this is true, so NoMoreData depends only on the transfer
			// stage.
			TSBBoolean.assign(!HasContEnc).fpcDeepCopy(NoMoreDataCont);
			if (HasContEnc)
			{
				Input = Output;
				BufLen = Input != null ? Input.length : 0;
				int[] ProcessedRA = new int[] {Processed};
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
	 * Builds Basic credentials. For example, "a" and "b" give "a:b", which encodes as "YTpi".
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
		if (ValueLen >= I)
		{
			do
			{
				// Any character outside printable ASCII, 32 to 126, forces encoding.
				if ((int)Value.charAt(I - 1) < 32 || (int)Value.charAt(I - 1) > 126)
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
			// An empty charset falls back to UTF-8. For example, "é" becomes "=?utf-8?b?w6k=?=".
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

}
