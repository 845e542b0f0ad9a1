// Stand-in for outside code: the result record of a certificate check (validity and a reason code, 0 = none).
package ObnoRix.Base;

public class TElX509CertificateValidateResult extends TSBBaseObject
{
	public TSBCertificateValidity Validity = TSBCertificateValidity.cvInvalid;
	public int Reason;
}
