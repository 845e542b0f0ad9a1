package ObnoRix.HTTPClient;

/**
 * Stage of a TElHTTPSClient connection: opening, sending the request, reading the response.
 */
public enum TSBHTTPClientConnStage
{
	csHandshake,
	csRequest,
	csResponse;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
