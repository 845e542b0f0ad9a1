import ObnoRix.Base.TElMemoryStream;
import ObnoRix.HTTPClient.TElHTTPSClient;

import java.nio.charset.StandardCharsets;

/** Fetches the URL given as the argument with TElHTTPSClient and prints the status and body. */
public class GetExample
{
	public static void main(String[] args)
	{
		TElHTTPSClient client = new TElHTTPSClient();
		TElMemoryStream body = new TElMemoryStream();
		client.setOutputStream(body);
		try
		{
			int status = client.get(args[0]);
			byte[] data = new byte[(int)body.getLength()];
			body.setPosition(0L);
			body.read(data, 0, data.length);
			System.out.println("Status: " + status);
			System.out.println(new String(data, StandardCharsets.UTF_8));
		}
		catch (RuntimeException e)
		{
			System.out.println("Error: " + e.getMessage());
		}
		finally
		{
			client.Free();
		}
	}
}
