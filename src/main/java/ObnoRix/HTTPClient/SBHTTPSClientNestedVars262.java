/*
 * Holder for a client reference, a multipart mode that starts as hmpFormData, and a Charset that
 * starts null.
 */
package ObnoRix.HTTPClient;

import ObnoRix.HTTPCommon.TSBHTTPMultipartMode;

import org.freepascal.rtl.FpcBaseRecordType;

final class SBHTTPSClientNestedVars262 extends FpcBaseRecordType
{
	public TElHTTPSClient client;
	public TSBHTTPMultipartMode MultipartMode = TSBHTTPMultipartMode.hmpFormData;
	public String Charset;
	public SBHTTPSClientNestedVars262()
	{
	}
};
