/*
 * Upper-case media type names for timestamp queries and replies, so a header must be compared
 * without regard to case, or upper-cased first, to match them.
 */
package ObnoRix.HTTPClient;

public final class SBHTTPTSPClient
{
	static final String sTimestampReply = "APPLICATION/TIMESTAMP-REPLY";
	static final String sTimestampResponse = "APPLICATION/TIMESTAMP-RESPONSE";
	static final String sTimestampQuery = "APPLICATION/TIMESTAMP-QUERY";
	static final String sTimestampOctetStream = "APPLICATION/OCTET-STREAM";
	static final String sTimestampResult = "APPLICATION/TIMESTAMP-RESULT";
	static final String sTimestampBinaryOctetStream = "BINARY/OCTET-STREAM";
}
