/*
 * Response type codes 0 to 2, lower-case XML and JSON content type names, and a substring test.
 */
package ObnoRix.HTTPClient;

import ObnoRix.Base.SBStrUtils;

public final class SBRESTClient
{
	public static final short rrtUnknown = 0;
	public static final short rrtXML = 1;
	public static final short rrtJSON = 2;

	/**
	 * Returns true only when stringIndexOf returns 1 or more for Sub in S, and any result below 1
	 * gives false. The content types below are lower case, so a mixed-case header needs folding
	 * before this test.
	 */
	final static boolean contains(String S, String Sub)
	{
		boolean result = false;
		if (SBStrUtils.stringIndexOf(S, Sub) < 1)
		{
			result = false;
		}
		else
		{
			result = true;
		}
		return result;
	}
	static final String SXMLContent1 = "application/xml";
	static final String SXMLContent2 = "text/xml";
	static final String SJSONContent1 = "application/json";
	static final String SJSONContent2 = "application/x-javascript";
	static final String SJSONContent3 = "text/javascript";
	static final String SJSONContent4 = "text/x-javascript";
	static final String SJSONContent5 = "text/x-json";
	static final String SJSONContent6 = "text/json";
}
