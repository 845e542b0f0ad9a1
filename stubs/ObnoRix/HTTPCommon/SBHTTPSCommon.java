// Stand-in for outside code: finds the end of an HTTP header block (CRLF or bare-LF lines) in received bytes.
package ObnoRix.HTTPCommon;

public final class SBHTTPSCommon
{
    private SBHTTPSCommon() { }

    // False while no blank line has arrived; else Delimiter[0] is the line terminator and
    // EndHeaderIndex[0] the index where the double terminator starts.
    public static boolean httpHeaderGetDelimiter(byte[] Buffer, int StartIndex, int Count, byte[][] Delimiter, int[] EndHeaderIndex)
    {
        int End = StartIndex + Count;
        int LF = -1;
        for (int I = StartIndex; I < End; I++)
            if (Buffer[I] == 10) { LF = I; break; }
        if (LF < 0)
            return false;
        byte[] Delim = (LF > StartIndex && Buffer[LF - 1] == 13) ? new byte[] { 13, 10 } : new byte[] { 10 };
        int N = Delim.length;
        for (int I = LF - N + 1; I + 2 * N <= End; I++)
        {
            boolean Match = true;
            for (int J = 0; J < 2 * N && Match; J++)
                Match = Buffer[I + J] == Delim[J % N];
            if (Match)
            {
                Delimiter[0] = Delim;
                EndHeaderIndex[0] = I;
                return true;
            }
        }
        return false;
    }
}
