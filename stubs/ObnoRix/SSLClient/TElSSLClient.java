// Stand-in for outside code: the connection object of a TElCustomSimpleSSLClient. Sends, receives and
// closes on its owner's connection; received plaintext goes to OnReceive when that is assigned,
// otherwise to the owner's handleIncomingData.
package ObnoRix.SSLClient;

import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBDataEvent;

public class TElSSLClient extends TElSSLClass
{
	final TElCustomSimpleSSLClient FOwner;
	final TSBDataEvent FOnReceive = new TSBDataEvent();

	TElSSLClient(TElCustomSimpleSSLClient Owner)
	{
		FOwner = Owner;
	}

	public void setOnReceive(TSBDataEvent Value)
	{
		Value.fpcDeepCopy(FOnReceive);
	}

	public void sendData(byte[] Buffer)
	{
		FOwner.sendData(Buffer, 0, Buffer.length);
	}

	public void close(boolean Silent)
	{
		FOwner.close(Silent);
	}

	public void dataAvailable()
	{
		byte[] Data = FOwner.receive();
		if (Data.length == 0)
			return;
		if (FOnReceive.method.code != null)
			FOnReceive.invoke(this, Data);
		else
			FOwner.handleIncomingData(this, Data);
	}
}
