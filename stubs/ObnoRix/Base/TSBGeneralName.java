// Stand-in for outside code: the general-name kinds a certificate location can have. Only
// ordinal 4 (a URI) is tested by the project; the other names are placeholders.
package ObnoRix.Base;

public enum TSBGeneralName
{
    gnOrdinal0, gnOrdinal1, gnOrdinal2, gnOrdinal3, gnOrdinal4;

    public int fpcOrdinal() { return ordinal(); }
}
