// Stand-in for outside code: gzip/deflate coding of HTTP bodies. Hands on to java.util.zip (Inflater, Deflater, CRC32).
package ObnoRix.HTTPCommon;

import java.io.ByteArrayOutputStream;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import ObnoRix.Base.TSBBoolean;

public class TElHTTPCompressedProcessor extends TElHTTPEncodingProcessor
{
    protected boolean FGzipped;
    protected boolean FDeflated;
    protected int FCompressionLevel = 6;
    private Inflater FInflater;
    private Deflater FDeflater;
    private CRC32 FCrc;
    private long FSize;
    private ByteArrayOutputStream FHead;    // gzip header or zlib sniff bytes, then gzip trailer bytes
    private boolean FHeaderDone;
    private boolean FEnded;

    public TElHTTPCompressedProcessor() { super(); }

    @Override
    public void Destroy()
    {
        reset();
        super.Destroy();
    }

    public boolean getGzipped() { return FGzipped; }
    public void setGzipped(boolean Value) { FGzipped = Value; }
    public boolean getDeflated() { return FDeflated; }
    public void setDeflated(boolean Value) { FDeflated = Value; }
    public void setCompressionLevel(int Value) { FCompressionLevel = Value; }

    // Drops the codec state; the gzip/deflate flags stay.
    @Override
    public void reset()
    {
        if (FInflater != null) FInflater.end();
        if (FDeflater != null) FDeflater.end();
        FInflater = null;
        FDeflater = null;
        FCrc = new CRC32();
        FSize = 0;
        FHead = new ByteArrayOutputStream();
        FHeaderDone = false;
        FEnded = false;
    }

    // Length of a complete gzip header at the start of H, or -1 while it is incomplete.
    private static int gzipHeaderLength(byte[] H)
    {
        if (H.length < 10)
            return -1;
        if ((H[0] & 0xFF) != 0x1F || (H[1] & 0xFF) != 0x8B || H[2] != 8)
            throw new EElHTTPSError("Invalid gzip header");
        int Flags = H[3] & 0xFF, P = 10;
        if ((Flags & 4) != 0)
        {
            if (H.length < P + 2) return -1;
            P += 2 + ((H[P] & 0xFF) | ((H[P + 1] & 0xFF) << 8));
        }
        for (int Bit : new int[] { 8, 16 })
            if ((Flags & Bit) != 0)
            {
                while (P < H.length && H[P] != 0) P++;
                if (P >= H.length) return -1;
                P++;
            }
        if ((Flags & 2) != 0) P += 2;
        return P <= H.length ? P : -1;
    }

    // Consumes all input; partial headers, trailers and codec state are kept between calls.
    @Override
    public byte[] decodeData(byte[] Buffer, int StartIndex, int Count, int[] Processed, TSBBoolean NoMoreData)
    {
        Processed[0] = Count;
        ByteArrayOutputStream Out = new ByteArrayOutputStream();
        if (!FEnded && Count > 0)
        {
            byte[] In = Buffer;
            int Off = StartIndex, Len = Count;
            if (!FHeaderDone)
            {
                FHead.write(Buffer, StartIndex, Count);
                byte[] H = FHead.toByteArray();
                int HLen;
                if (FGzipped)
                {
                    HLen = gzipHeaderLength(H);
                    FInflater = new Inflater(true);
                }
                else
                {
                    // zlib (RFC 1950) when the first two bytes form a zlib header, raw deflate otherwise
                    HLen = H.length < 2 ? -1 : 0;
                    boolean Zlib = H.length >= 2 && (H[0] & 0x0F) == 8 && (((H[0] & 0xFF) << 8) | (H[1] & 0xFF)) % 31 == 0;
                    FInflater = new Inflater(!Zlib);
                }
                if (HLen < 0)
                {
                    FInflater.end();
                    FInflater = null;
                    TSBBoolean.assign(false).fpcDeepCopy(NoMoreData);
                    return new byte[0];
                }
                FHeaderDone = true;
                FHead.reset();
                In = H;
                Off = HLen;
                Len = H.length - HLen;
            }
            inflate(In, Off, Len, Out);
        }
        TSBBoolean.assign(FEnded).fpcDeepCopy(NoMoreData);
        return Out.toByteArray();
    }

    private void inflate(byte[] In, int Off, int Len, ByteArrayOutputStream Out)
    {
        if (!FInflater.finished())
        {
            FInflater.setInput(In, Off, Len);
            byte[] Buf = new byte[16384];
            try
            {
                while (!FInflater.finished())
                {
                    int N = FInflater.inflate(Buf);
                    if (N > 0)
                    {
                        Out.write(Buf, 0, N);
                        FCrc.update(Buf, 0, N);
                        FSize += N;
                    }
                    else if (FInflater.needsDictionary())
                        throw new EElHTTPSError("Compressed data needs a preset dictionary");
                    else if (FInflater.needsInput())
                        break;
                }
            }
            catch (DataFormatException E)
            {
                throw new EElHTTPSError("Invalid compressed data: " + E.getMessage());
            }
            if (!FInflater.finished())
                return;
            Off = Off + Len - FInflater.getRemaining();
            Len = FInflater.getRemaining();
            if (!FGzipped)
            {
                FEnded = true;
                return;
            }
        }
        // gzip trailer: CRC32 and ISIZE, little-endian
        FHead.write(In, Off, Math.min(Len, 8 - FHead.size()));
        if (FHead.size() < 8)
            return;
        byte[] T = FHead.toByteArray();
        long Crc = (T[0] & 0xFFL) | (T[1] & 0xFFL) << 8 | (T[2] & 0xFFL) << 16 | (T[3] & 0xFFL) << 24;
        long Size = (T[4] & 0xFFL) | (T[5] & 0xFFL) << 8 | (T[6] & 0xFFL) << 16 | (T[7] & 0xFFL) << 24;
        if (Crc != FCrc.getValue() || Size != (FSize & 0xFFFFFFFFL))
            throw new EElHTTPSError("gzip trailer does not match the data");
        FEnded = true;
    }

    // Compresses and flushes what is available now (SYNC_FLUSH); gzip output starts with its header.
    @Override
    public byte[] encodeData(byte[] Buffer, int StartIndex, int Count)
    {
        ByteArrayOutputStream Out = new ByteArrayOutputStream();
        if (Count <= 0)
            return new byte[0];
        if (FDeflater == null)
        {
            FDeflater = new Deflater(FCompressionLevel, FGzipped);
            if (FGzipped)
                Out.write(new byte[] { 0x1F, (byte) 0x8B, 8, 0, 0, 0, 0, 0, 0, (byte) 0xFF }, 0, 10);
        }
        FCrc.update(Buffer, StartIndex, Count);
        FSize += Count;
        FDeflater.setInput(Buffer, StartIndex, Count);
        byte[] Buf = new byte[16384];
        int N;
        do
        {
            N = FDeflater.deflate(Buf, 0, Buf.length, Deflater.SYNC_FLUSH);
            Out.write(Buf, 0, N);
        }
        while (N == Buf.length);
        return Out.toByteArray();
    }
}
