// Stand-in for outside code: a 0-based list of strings with CRLF text conversion. Hands on to java.util.ArrayList.
package ObnoRix.Base;

public class TElStringList extends TSBBaseObject
{
    private final java.util.ArrayList<String> FList = new java.util.ArrayList<>();

    public TElStringList()
    {
        super();
    }

    public int add(String S)
    {
        FList.add(S == null ? "" : S);
        return FList.size() - 1;
    }

    public void insert(int Index, String S)
    {
        FList.add(Index, S == null ? "" : S);
    }

    public void clear()
    {
        FList.clear();
    }

    public int indexOf(String S)
    {
        return FList.indexOf(S == null ? "" : S);
    }

    public int getCount()
    {
        return FList.size();
    }

    public String getString(int Index)
    {
        return FList.get(Index);
    }

    // Every line, the last included, ends with CRLF.
    public String getText()
    {
        StringBuilder Sb = new StringBuilder();
        for (String S : FList)
            Sb.append(S).append("\r\n");
        return Sb.toString();
    }

    // Splits on CRLF, LF or CR; a final terminator adds no empty line.
    public void setText(String Value)
    {
        FList.clear();
        String S = Value == null ? "" : Value;
        int Start = 0, I = 0, Len = S.length();
        while (I < Len)
        {
            char C = S.charAt(I);
            if (C == '\r' || C == '\n')
            {
                FList.add(S.substring(Start, I));
                if (C == '\r' && I + 1 < Len && S.charAt(I + 1) == '\n')
                    I++;
                Start = I + 1;
            }
            I++;
        }
        if (Start < Len)
            FList.add(S.substring(Start));
    }

    public void assign(TElStringList Source)
    {
        if (Source == this)
            return;
        FList.clear();
        if (Source != null)
            FList.addAll(Source.FList);
    }
}
