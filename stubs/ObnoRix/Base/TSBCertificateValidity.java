// Stand-in for outside code: the outcome of a certificate check.
package ObnoRix.Base;

public enum TSBCertificateValidity
{
	cvOk, cvInvalid;

	public int fpcOrdinal() { return ordinal(); }
}
