// Stand-in for outside code: a list of objects that does not free its items (callers free them). Hands on to ObnoRix.Base.ArrayList.
package ObnoRix.Base;

public class TSBObjectList extends ArrayList
{
    public TSBObjectList()
    {
        super();
    }
}
