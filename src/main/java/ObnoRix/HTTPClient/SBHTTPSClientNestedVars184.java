package ObnoRix.HTTPClient;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Record type holding one client reference, null until assigned.
 */
final class SBHTTPSClientNestedVars184 extends FpcBaseRecordType
{
	public TElHTTPSClient client;
	public SBHTTPSClientNestedVars184()
	{
	}
};
