// Stand-in for outside code: the HTTP/1.1 chunked transfer coding, decoding across arbitrary splits and encoding.
package ObnoRix.HTTPCommon;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import ObnoRix.Base.TSBBoolean;

public class TElHTTPChunkedProcessor extends TElHTTPEncodingProcessor
{
    private static final int stSize = 0, stData = 1, stDataEnd = 2, stTrailer = 3, stDone = 4;
    private int FState;
    private long FRemaining;

    public TElHTTPChunkedProcessor() { super(); }

    @Override
    public void reset()
    {
        FState = stSize;
        FRemaining = 0;
    }

    // Index of the LF ending the line that starts at From, or -1 when the line is incomplete.
    private static int lineEnd(byte[] Buffer, int From, int End)
    {
        for (int I = From; I < End; I++)
            if (Buffer[I] == 10)
                return I;
        return -1;
    }

    private static String lineText(byte[] Buffer, int From, int LF)
    {
        int E = (LF > From && Buffer[LF - 1] == 13) ? LF - 1 : LF;
        return new String(Buffer, From, E - From, StandardCharsets.ISO_8859_1);
    }

    // Consumes only complete size lines, CRLFs and trailer lines; chunk data passes through as it comes.
    @Override
    public byte[] decodeData(byte[] Buffer, int StartIndex, int Count, int[] Processed, TSBBoolean NoMoreData)
    {
        ByteArrayOutputStream Out = new ByteArrayOutputStream();
        int Pos = StartIndex, End = StartIndex + Count;
        boolean More = true;
        while (More && FState != stDone)
        {
            switch (FState)
            {
                case stSize:
                {
                    int LF = lineEnd(Buffer, Pos, End);
                    if (LF < 0) { More = false; break; }
                    String S = lineText(Buffer, Pos, LF);
                    int Semi = S.indexOf(';');
                    if (Semi >= 0)
                        S = S.substring(0, Semi);
                    S = S.trim();
                    try
                    {
                        FRemaining = Long.parseLong(S, 16);
                    }
                    catch (NumberFormatException E)
                    {
                        throw new EElHTTPSError("Invalid chunk size: \"" + S + "\"");
                    }
                    if (FRemaining < 0)
                        throw new EElHTTPSError("Invalid chunk size: \"" + S + "\"");
                    Pos = LF + 1;
                    FState = FRemaining == 0 ? stTrailer : stData;
                    break;
                }
                case stData:
                {
                    int N = (int) Math.min(FRemaining, End - Pos);
                    Out.write(Buffer, Pos, N);
                    Pos += N;
                    FRemaining -= N;
                    if (FRemaining == 0)
                        FState = stDataEnd;
                    else
                        More = false;
                    break;
                }
                case stDataEnd:
                {
                    if (Pos >= End) { More = false; break; }
                    if (Buffer[Pos] == 10)
                        Pos++;
                    else if (Buffer[Pos] == 13)
                    {
                        if (Pos + 1 >= End) { More = false; break; }
                        if (Buffer[Pos + 1] != 10)
                            throw new EElHTTPSError("Chunk data not followed by CRLF");
                        Pos += 2;
                    }
                    else
                        throw new EElHTTPSError("Chunk data not followed by CRLF");
                    FState = stSize;
                    break;
                }
                case stTrailer:
                {
                    int LF = lineEnd(Buffer, Pos, End);
                    if (LF < 0) { More = false; break; }
                    boolean Empty = lineText(Buffer, Pos, LF).isEmpty();
                    Pos = LF + 1;
                    if (Empty)
                        FState = stDone;
                    break;
                }
            }
        }
        Processed[0] = Pos - StartIndex;
        TSBBoolean.assign(FState == stDone).fpcDeepCopy(NoMoreData);
        return Out.toByteArray();
    }

    // One chunk for Count > 0, nothing for Count == 0.
    @Override
    public byte[] encodeData(byte[] Buffer, int StartIndex, int Count)
    {
        if (Count <= 0)
            return new byte[0];
        ByteArrayOutputStream Out = new ByteArrayOutputStream(Count + 12);
        byte[] Head = (Integer.toHexString(Count) + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
        Out.write(Head, 0, Head.length);
        Out.write(Buffer, StartIndex, Count);
        Out.write(13);
        Out.write(10);
        return Out.toByteArray();
    }

    // The last chunk (if any data) followed by the terminating zero-size chunk.
    public byte[] encodeLastData(byte[] Buffer, int StartIndex, int Count)
    {
        byte[] Chunk = encodeData(Buffer, StartIndex, Count);
        byte[] Result = new byte[Chunk.length + 5];
        System.arraycopy(Chunk, 0, Result, 0, Chunk.length);
        System.arraycopy(new byte[] { '0', 13, 10, 13, 10 }, 0, Result, Chunk.length, 5);
        return Result;
    }
}
