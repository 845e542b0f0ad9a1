// Stand-in for outside code: an object list with index helpers. Hands on to java.util.ArrayList.
package ObnoRix.Base;

public class ArrayList extends java.util.ArrayList<Object>
{
    public int getCount()
    {
        return size();
    }

    public Object getItem(int Index)
    {
        return get(Index);
    }

    public void setItem(int Index, Object Value)
    {
        set(Index, Value);
    }

    public void removeAt(int Index)
    {
        remove(Index);
    }

    public void insert(int Index, Object Value)
    {
        add(Index, Value);
    }
}
