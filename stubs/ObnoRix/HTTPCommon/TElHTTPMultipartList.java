// Stand-in for outside code: the ordered list of parts of a multipart request; it holds the parts the caller adds.
package ObnoRix.HTTPCommon;

import java.util.ArrayList;

import ObnoRix.Base.TSBBaseObject;

public class TElHTTPMultipartList extends TSBBaseObject
{
    protected final ArrayList<TElHTTPMultipartPart> FParts = new ArrayList<>();

    public TElHTTPMultipartList() { super(); }

    public int add(TElHTTPMultipartPart Part)
    {
        FParts.add(Part);
        return FParts.size() - 1;
    }

    public int getCount() { return FParts.size(); }
    public TElHTTPMultipartPart getPart(int Index) { return FParts.get(Index); }
}
