// Stand-in for outside code: splits a string at delimiter characters into a TElStringList.
package ObnoRix.Base;

public class TElStringTokenizer extends TSBBaseObject
{
    private String FDelimiters = ",";
    private boolean FTrimSpaces;
    private boolean FReturnEmptyTokens = true;
    private String FSourceString = "";

    public TElStringTokenizer()
    {
        super();
    }

    public void setDelimiters(String Value) { FDelimiters = Value == null ? "" : Value; }

    public void setTrimSpaces(boolean Value) { FTrimSpaces = Value; }

    public void setReturnEmptyTokens(boolean Value) { FReturnEmptyTokens = Value; }

    public void setSourceString(String Value) { FSourceString = Value == null ? "" : Value; }

    // A new list the caller frees.
    public TElStringList getAll()
    {
        TElStringList Res = new TElStringList();
        int Start = 0;
        for (int I = 0; I <= FSourceString.length(); I++)
        {
            if (I == FSourceString.length() || FDelimiters.indexOf(FSourceString.charAt(I)) >= 0)
            {
                String Tok = FSourceString.substring(Start, I);
                if (FTrimSpaces)
                    Tok = Tok.trim();
                if (FReturnEmptyTokens || !Tok.isEmpty())
                    Res.add(Tok);
                Start = I + 1;
            }
        }
        return Res;
    }
}
