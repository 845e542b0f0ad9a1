// Stand-in for outside code: the role of the peer whose certificate is checked (only the server role is used).
package ObnoRix.Base;

public enum TSBHostRole
{
	hrServer;

	public int fpcOrdinal() { return ordinal(); }
}
