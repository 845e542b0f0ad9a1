package ObnoRix.HTTPClient;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Record type holding one client reference, null until assigned.
 */
final class SBHTTPSClientPerformRequestVars extends FpcBaseRecordType
{
	public TElHTTPSClient client;
	public SBHTTPSClientPerformRequestVars()
	{
	}
};
