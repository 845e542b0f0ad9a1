// Stand-in for outside code: a client connection, plain TCP (java.net.Socket) or TLS through JSSE
// (javax.net.ssl) when enabled, optionally through an HTTP proxy by CONNECT. The server certificate chain
// goes to OnCertificateValidate (nothing is trusted without it); received data goes to handleIncomingData.
package ObnoRix.SSLClient;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElSocket;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElX509CertificateChain;
import ObnoRix.Base.TElX509CertificateValidateResult;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBCertificateValidateEvent;
import ObnoRix.Base.TSBCertificateValidity;
import org.freepascal.rtl.TObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

public class TElCustomSimpleSSLClient extends TSBBaseObject
{
	private static final int ERROR_NO_VALIDATION_HANDLER = 73740, ERROR_CONNECTION_LOST = 73741,
		ERROR_CONNECT = 73742, ERROR_TUNNEL = 73743, ERROR_HANDSHAKE = 73744, ERROR_CERTIFICATE_REJECTED = 73745;

	protected TElSocket FSocket = new TElSocket();
	protected TElSSLClient FClient = new TElSSLClient(this);
	protected boolean FReportClosing = true;
	protected int FLastOpTick;

	private Socket FRawSocket;   // the TCP connection (to the server or to the proxy)
	private Socket FDataSocket;  // FRawSocket, or the TLS socket over it
	private boolean FActive;
	private RuntimeException FValidationError;
	private String FAddress = "", FRemoteIP = "";
	private int FPort, FSocketTimeout;
	private boolean FEnabled;
	private final TSBCertificateValidateEvent FOnCertificateValidate = new TSBCertificateValidateEvent();
	private boolean FUseWebTunneling;
	private String FWebTunnelAddress = "", FWebTunnelUserId = "", FWebTunnelPassword = "";
	private int FWebTunnelPort, FWebTunnelAuthentication;
	private final TElStringList FWebTunnelRequestHeaders = new TElStringList();
	private final DNSSettingsType FDNS = new DNSSettingsType();
	private final SocketBindingType FSocketBinding = new SocketBindingType();
	// settings only carried (copied between clients), not acted on
	private Object FCertStorage, FClientCertStorage, FOnDNSKeyNeeded, FOnDNSKeyValidate, FOnDNSResolve,
		FRenegotiationAttackPreventionMode, FVersions, FOnCertificateChoose, FOnCertificateNeededEx, FOnCertificateStatus;
	private String FLocalAddress = "", FSocksPassword = "", FSocksServer = "", FSocksUserCode = "";
	private int FLocalPort, FSocksAuthentication, FSocksPort, FSocksVersion;
	private boolean FSocksResolveAddress, FSocksUseIPv6, FUseSocks, FUseIPv6;

	public TElCustomSimpleSSLClient()
	{
	}

	@Override
	public void Destroy()
	{
		doClose(true);
		super.Destroy();
	}

	public void open()
	{
		doClose(true);
		String[] Address = new String[1], UserId = new String[1], Password = new String[1];
		int[] Port = new int[1], Auth = new int[1];
		TElStringList Headers = new TElStringList();
		boolean Tunnel = getWebTunnelSettings(Address, Port, Auth, UserId, Password, Headers);
		Socket Raw = new Socket();
		try
		{
			try
			{
				Raw.connect(new InetSocketAddress(Tunnel ? Address[0] : FAddress, Tunnel ? Port[0] : FPort), FSocketTimeout);
				Raw.setSoTimeout(FSocketTimeout);
				Raw.setTcpNoDelay(true);
				FRemoteIP = Tunnel ? resolve(FAddress) : Raw.getInetAddress().getHostAddress();
			}
			catch (IOException e)
			{
				throw new EElSimpleSSLClientError(ERROR_CONNECT, "Cannot connect: " + e);
			}
			if (Tunnel)
				openTunnel(Raw, Auth[0], UserId[0], Password[0], Headers);
			FDataSocket = FEnabled ? startTLS(Raw) : Raw;
		}
		catch (RuntimeException e)
		{
			closeQuietly(Raw);
			throw e;
		}
		FRawSocket = Raw;
		FSocket.setSocket(FDataSocket);
		FActive = true;
		FLastOpTick = (int)SBUtils.getTickCount();
	}

	// Asks the proxy for a tunnel to Address:Port; only a 200 answer opens it.
	private void openTunnel(Socket Raw, int Auth, String UserId, String Password, TElStringList Headers)
	{
		String Target = (FAddress.indexOf(':') >= 0 ? "[" + FAddress + "]" : FAddress) + ":" + FPort;
		StringBuilder Request = new StringBuilder("CONNECT " + Target + " HTTP/1.1\r\nHost: " + Target + "\r\n");
		if (Auth == 1)
			Request.append("Proxy-Authorization: Basic ").append(Base64.getEncoder().encodeToString(
				(nz(UserId) + ":" + nz(Password)).getBytes(StandardCharsets.UTF_8))).append("\r\n");
		for (int i = 0; i < Headers.getCount(); i++)
			if (!nz(Headers.getString(i)).isEmpty())
				Request.append(Headers.getString(i)).append("\r\n");
		Request.append("\r\n");
		String Reply;
		try
		{
			OutputStream Out = Raw.getOutputStream();
			Out.write(Request.toString().getBytes(StandardCharsets.UTF_8));
			Out.flush();
			InputStream In = Raw.getInputStream();
			ByteArrayOutputStream Header = new ByteArrayOutputStream();
			while (!Header.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n"))
			{
				int b = In.read();
				if (b < 0)
					throw new EElSimpleSSLClientError(ERROR_TUNNEL, "The proxy closed the connection");
				Header.write(b);
			}
			Reply = Header.toString(StandardCharsets.ISO_8859_1);
		}
		catch (IOException e)
		{
			throw new EElSimpleSSLClientError(ERROR_TUNNEL, "The proxy tunnel failed: " + e);
		}
		String StatusLine = Reply.substring(0, Reply.indexOf("\r\n"));
		String[] Parts = StatusLine.split(" ", 3);
		if (Parts.length < 2 || !Parts[1].equals("200"))
			throw new EElSimpleSSLClientError(ERROR_TUNNEL, "The proxy refused the tunnel: " + StatusLine);
	}

	private Socket startTLS(Socket Raw)
	{
		FValidationError = null;
		try
		{
			SSLContext Context = SSLContext.getInstance("TLS");
			Context.init(null, new TrustManager[] { new HandlerTrustManager() }, null);
			SSLSocket S = (SSLSocket)Context.getSocketFactory().createSocket(Raw, FAddress, FPort, true);
			S.setUseClientMode(true);
			if (!FAddress.matches("[0-9.]+") && FAddress.indexOf(':') < 0)
			{
				SSLParameters Params = S.getSSLParameters();
				Params.setServerNames(List.of(new SNIHostName(FAddress)));
				S.setSSLParameters(Params);
			}
			S.startHandshake();
			return S;
		}
		catch (IOException | GeneralSecurityException | IllegalArgumentException e)
		{
			if (FValidationError != null)
				throw FValidationError;
			throw new EElSimpleSSLClientError(ERROR_HANDSHAKE, "TLS handshake failed: " + e);
		}
	}

	// Hands every certificate of the server's chain, leaf first, to OnCertificateValidate; any result
	// other than cvOk (or no handler at all) fails the handshake.
	private void validateServer(X509Certificate[] Chain) throws CertificateException
	{
		if (FOnCertificateValidate.method.code == null)
			FValidationError = new EElSimpleSSLClientError(ERROR_NO_VALIDATION_HANDLER, "No certificate validation handler is assigned");
		else
		{
			TElX509CertificateChain Certificates = new TElX509CertificateChain(Chain);
			for (int i = 0; i < Chain.length && FValidationError == null; i++)
			{
				TElX509CertificateValidateResult Result = new TElX509CertificateValidateResult();
				try
				{
					FOnCertificateValidate.invoke(this, Certificates.getCertificate(i), Result);
					if (Result.Validity != TSBCertificateValidity.cvOk)
						FValidationError = new EElSimpleSSLClientError(ERROR_CERTIFICATE_REJECTED,
							"The server certificate was rejected, reason %d", Result.Reason);
				}
				catch (RuntimeException e)
				{
					FValidationError = e;
				}
			}
		}
		if (FValidationError != null)
			throw new CertificateException(FValidationError.getMessage());
	}

	private final class HandlerTrustManager extends X509ExtendedTrustManager
	{
		public void checkServerTrusted(X509Certificate[] Chain, String AuthType) throws CertificateException { validateServer(Chain); }
		public void checkServerTrusted(X509Certificate[] Chain, String AuthType, Socket S) throws CertificateException { validateServer(Chain); }
		public void checkServerTrusted(X509Certificate[] Chain, String AuthType, SSLEngine E) throws CertificateException { validateServer(Chain); }
		public void checkClientTrusted(X509Certificate[] Chain, String AuthType) throws CertificateException { throw new CertificateException("Client role not supported"); }
		public void checkClientTrusted(X509Certificate[] Chain, String AuthType, Socket S) throws CertificateException { throw new CertificateException("Client role not supported"); }
		public void checkClientTrusted(X509Certificate[] Chain, String AuthType, SSLEngine E) throws CertificateException { throw new CertificateException("Client role not supported"); }
		public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
	}

	public void close(boolean Silent)
	{
		doClose(Silent);
	}

	// Silent (or FReportClosing false): the TCP connection is dropped without a TLS close_notify.
	protected void doClose(boolean Silent)
	{
		if (!FActive)
			return;
		FActive = false;
		FSocket.setSocket(null);
		try
		{
			if (!Silent && FReportClosing)
				FDataSocket.close();
		}
		catch (IOException e)
		{
			throw new EElSSLClientConnectionLostError(ERROR_CONNECTION_LOST, "Closing failed: " + e);
		}
		finally
		{
			closeQuietly(FRawSocket);
		}
	}

	private static void closeQuietly(Socket S)
	{
		try
		{
			S.close();
		}
		catch (IOException e)
		{
			// the connection is dropped anyway
		}
	}

	public boolean getActive()
	{
		return FActive;
	}

	protected boolean doMessageLoop(boolean Wait)
	{
		return FActive && (FSocketTimeout <= 0 || (int)SBUtils.getTickCount() - FLastOpTick <= FSocketTimeout);
	}

	public void sendData(byte[] Buffer, int StartIndex, int Count)
	{
		if (!FActive)
			throw new EElSSLClientConnectionLostError(ERROR_CONNECTION_LOST, "The connection is closed");
		try
		{
			OutputStream Out = FDataSocket.getOutputStream();
			Out.write(Buffer, StartIndex, Count);
			Out.flush();
		}
		catch (IOException e)
		{
			doClose(true);
			throw new EElSSLClientConnectionLostError(ERROR_CONNECTION_LOST, "Sending failed: " + e);
		}
		FLastOpTick = (int)SBUtils.getTickCount();
	}

	// Reads what has arrived (waiting up to SocketTimeout when nothing has); the end of the stream or
	// a reset closes the connection and raises the connection-lost error.
	byte[] receive()
	{
		if (!FActive)
			throw new EElSSLClientConnectionLostError(ERROR_CONNECTION_LOST, "The connection is closed");
		byte[] Buffer = new byte[16384];
		int Count = FSocket.receive(Buffer, FSocketTimeout);
		if (Count < 0)
		{
			doClose(true);
			throw new EElSSLClientConnectionLostError(ERROR_CONNECTION_LOST, "The connection was closed by the peer");
		}
		return Arrays.copyOf(Buffer, Count);
	}

	// Receives the data read on this connection (Sender is FClient); TElHTTPSClient overrides it.
	protected void handleIncomingData(TObject Sender, byte[] Buffer)
	{
	}

	protected boolean getWebTunnelSettings(String[] Address, int[] Port, int[] Auth, String[] UserId, String[] Password, TElStringList Headers)
	{
		Address[0] = FWebTunnelAddress;
		Port[0] = FWebTunnelPort;
		Auth[0] = FWebTunnelAuthentication;
		UserId[0] = FWebTunnelUserId;
		Password[0] = FWebTunnelPassword;
		if (Headers != null)
			Headers.assign(FWebTunnelRequestHeaders);
		return FUseWebTunneling;
	}

	private static String nz(String S) { return S == null ? "" : S; }

	// The address behind a tunnel, as this host resolves it ("" when it cannot).
	private static String resolve(String Host)
	{
		try
		{
			return InetAddress.getByName(Host).getHostAddress();
		}
		catch (IOException e)
		{
			return "";
		}
	}

	public boolean getEnabled() { return FEnabled; }
	public void setEnabled(boolean Value) { FEnabled = Value; }
	public void setAddress(String Value) { FAddress = nz(Value); }
	public void setPort(int Value) { FPort = Value; }
	public String getRemoteHost() { return FAddress; }
	public String getRemoteIP() { return FRemoteIP; }
	public TElSSLClient getClient() { return FClient; }
	public TElSocket getInternalSocket() { return FSocket; }
	public int getSocketTimeout() { return FSocketTimeout; }
	public void setSocketTimeout(int Value) { FSocketTimeout = Value; }

	public TSBCertificateValidateEvent getOnCertificateValidate()
	{
		TSBCertificateValidateEvent Result = new TSBCertificateValidateEvent();
		FOnCertificateValidate.fpcDeepCopy(Result);
		return Result;
	}

	public void setOnCertificateValidate(TSBCertificateValidateEvent Value) { Value.fpcDeepCopy(FOnCertificateValidate); }

	public boolean getUseWebTunneling() { return FUseWebTunneling; }
	public void setUseWebTunneling(boolean Value) { FUseWebTunneling = Value; }
	public String getWebTunnelAddress() { return FWebTunnelAddress; }
	public void setWebTunnelAddress(String Value) { FWebTunnelAddress = Value; }
	public int getWebTunnelAuthentication() { return FWebTunnelAuthentication; }
	public void setWebTunnelAuthentication(int Value) { FWebTunnelAuthentication = Value; }
	public String getWebTunnelPassword() { return FWebTunnelPassword; }
	public void setWebTunnelPassword(String Value) { FWebTunnelPassword = Value; }
	public int getWebTunnelPort() { return FWebTunnelPort; }
	public void setWebTunnelPort(int Value) { FWebTunnelPort = Value; }
	public String getWebTunnelUserId() { return FWebTunnelUserId; }
	public void setWebTunnelUserId(String Value) { FWebTunnelUserId = Value; }
	public TElStringList getWebTunnelRequestHeaders() { return FWebTunnelRequestHeaders; }
	public DNSSettingsType getDNS() { return FDNS; }
	public SocketBindingType getSocketBinding() { return FSocketBinding; }

	public Object getCertStorage() { return FCertStorage; }
	public void setCertStorage(Object Value) { FCertStorage = Value; }
	public Object getClientCertStorage() { return FClientCertStorage; }
	public void setClientCertStorage(Object Value) { FClientCertStorage = Value; }
	public Object getOnDNSKeyNeeded() { return FOnDNSKeyNeeded; }
	public void setOnDNSKeyNeeded(Object Value) { FOnDNSKeyNeeded = Value; }
	public Object getOnDNSKeyValidate() { return FOnDNSKeyValidate; }
	public void setOnDNSKeyValidate(Object Value) { FOnDNSKeyValidate = Value; }
	public Object getOnDNSResolve() { return FOnDNSResolve; }
	public void setOnDNSResolve(Object Value) { FOnDNSResolve = Value; }
	public String getLocalAddress() { return FLocalAddress; }
	public void setLocalAddress(String Value) { FLocalAddress = Value; }
	public int getLocalPort() { return FLocalPort; }
	public void setLocalPort(int Value) { FLocalPort = Value; }
	public Object getRenegotiationAttackPreventionMode() { return FRenegotiationAttackPreventionMode; }
	public void setRenegotiationAttackPreventionMode(Object Value) { FRenegotiationAttackPreventionMode = Value; }
	public int getSocksAuthentication() { return FSocksAuthentication; }
	public void setSocksAuthentication(int Value) { FSocksAuthentication = Value; }
	public String getSocksPassword() { return FSocksPassword; }
	public void setSocksPassword(String Value) { FSocksPassword = Value; }
	public int getSocksPort() { return FSocksPort; }
	public void setSocksPort(int Value) { FSocksPort = Value; }
	public boolean getSocksResolveAddress() { return FSocksResolveAddress; }
	public void setSocksResolveAddress(boolean Value) { FSocksResolveAddress = Value; }
	public String getSocksServer() { return FSocksServer; }
	public void setSocksServer(String Value) { FSocksServer = Value; }
	public boolean getSocksUseIPv6() { return FSocksUseIPv6; }
	public void setSocksUseIPv6(boolean Value) { FSocksUseIPv6 = Value; }
	public String getSocksUserCode() { return FSocksUserCode; }
	public void setSocksUserCode(String Value) { FSocksUserCode = Value; }
	public int getSocksVersion() { return FSocksVersion; }
	public void setSocksVersion(int Value) { FSocksVersion = Value; }
	public boolean getUseSocks() { return FUseSocks; }
	public void setUseSocks(boolean Value) { FUseSocks = Value; }
	public boolean getUseIPv6() { return FUseIPv6; }
	public void setUseIPv6(boolean Value) { FUseIPv6 = Value; }
	public Object getVersions() { return FVersions; }
	public void setVersions(Object Value) { FVersions = Value; }
	public Object getOnCertificateChoose() { return FOnCertificateChoose; }
	public void setOnCertificateChoose(Object Value) { FOnCertificateChoose = Value; }
	public Object getOnCertificateNeededEx() { return FOnCertificateNeededEx; }
	public void setOnCertificateNeededEx(Object Value) { FOnCertificateNeededEx = Value; }
	public Object getOnCertificateStatus() { return FOnCertificateStatus; }
	public void setOnCertificateStatus(Object Value) { FOnCertificateStatus = Value; }
}
