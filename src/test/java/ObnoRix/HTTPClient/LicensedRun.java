package ObnoRix.HTTPClient;

import static org.junit.jupiter.api.Assertions.assertThrows;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBUtils;
import ObnoRix.HTTPCommon.TElHTTPSClientParams;
import ObnoRix.SSLClient.EElSSLClientConnectionLostError;
import ObnoRix.SSLClient.EElSimpleSSLClientError;

/**
 * Tests begin behind the licence check: a public request is refused with EElLicenseError before
 * performRequest does anything else, and this helper then runs the steps performRequest runs after
 * its check, in the same order, on the refused client.
 */
final class LicensedRun
{
	private LicensedRun()
	{
	}

	/** Asserts that the public call is refused, then runs the refused request (Method, URL). */
	static int afterRefusal(TElHTTPSClient client, int Method, String URL, Runnable publicCall)
	{
		assertThrows(EElLicenseError.class, publicCall::run);
		return run(client, Method, URL);
	}

	/** The steps of TElHTTPSClient.performRequest after its licence check. */
	static int run(TElHTTPSClient c, int Method, String URL)
	{
		SBHTTPSClientPerformRequestVars nestedVars = new SBHTTPSClientPerformRequestVars();
		nestedVars.client = c;
		String CurURL;
		boolean IsKeepAliveRetry = false;
		boolean Closed = false;
		int result = -1;
		int PExRes = 0;
		SBRandom.sbRndSeed(SBUtils.emptyArray());
		c.FDocumentStarted = false;
		c.resetConnectionComplete();
		c.resetAuth();
		c.FRequestMethod = Method;
		try
		{
			try
			{
				boolean IsActive;
				do
				{
					result = -1;
					CurURL = (c.FRelocationURL == null || c.FRelocationURL.isEmpty()) ? URL.trim() : c.FRelocationURL;
					if (c.getActive() && c.getInternalSocket().canReceive(0))
					{
						TElHTTPSClient.resetClosedSocket(nestedVars);
					}
					c.initiateRequest(c.FRequestMethod, CurURL);
					c.initBeforeSending();
					IsActive = c.getActive();
					c.FDoReconnect = false;
					if (!c.getActive())
					{
						try
						{
							c.open();
						}
						catch (EElSSLClientConnectionLostError e)
						{
							c.close(true);
							Closed = true;
							throw new EElHTTPSConnectionShutdownError(100353, "Connection failed due to error %d", e.getErrorCode());
						}
						catch (EElSimpleSSLClientError e)
						{
							c.close(true);
							Closed = true;
							if (e.getErrorCode() == 73740)
							{
								throw new EElHTTPSConnectionShutdownError(73740, "Certificate validation handler is not assigned. Please handle the OnCertificateValidate event and implement proper certificate validation code there.");
							}
							throw new EElHTTPSConnectionShutdownError(100353, "Connection failed due to error %d", e.getErrorCode());
						}
					}
					c.FConnStage = TSBHTTPClientConnStage.csRequest;
					c.FPrevHost = c.FTargetHost;
					c.FPrevPort = (short)(c.FTargetPort & 0xffff);
					PExRes = c.performExchange();
					if (PExRes == 0)
					{
						if (c.FHeaderParsed)
						{
							result = c.FServerStatusCode;
						}
						if (!c.FCurrentKeepAlive && c.getActive())
						{
							c.close(false);
						}
						else if (!c.FDoReconnect)
						{
							c.resetConnectionComplete();
						}
						else
						{
							c.resetConnectionPartial();
						}
						if (c.FSAMLAdapter != null)
						{
							TElHTTPSClientParams Params = new TElHTTPSClientParams();
							c.createSAMLParams(Params);
							c.FSAMLAdapter.handlePerformExchange(Params);
							c.applySAMLParams(Params);
							Params.Free();
						}
						continue;
					}
					if (IsActive && !IsKeepAliveRetry && !c.FDataSentInRequest)
					{
						IsKeepAliveRetry = true;
						c.resetConnectionPartial();
						c.FDoReconnect = true;
						continue;
					}
					break;
				}
				while (c.FDoReconnect);
				if (result != -1)
				{
					return result;
				}
				if (PExRes == 0)
				{
					throw new EElHTTPSConnectionShutdownError(100363, "Connection lost due to error %d", 100354);
				}
				throw new EElSSLClientConnectionLostError(100363, "Connection lost due to error %d", PExRes);
			}
			finally
			{
				c.freeDataStreams();
				c.FReadUsingEvent = false;
			}
		}
		catch (RuntimeException e)
		{
			if (!Closed)
			{
				c.close(true);
			}
			throw e;
		}
	}
}
