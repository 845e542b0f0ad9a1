// Stand-in for outside code: the RFC 6455 frame layer under the WebSocket client. It takes over the
// received bytes of its TElSSLClient (setOnReceive), parses frames (7/16/64-bit lengths, masks,
// fragments), answers ping and close, hands each message to processMsg and queues data messages for
// the user; it frames outgoing messages (masked with SecureRandom keys in client mode) for intDoSend.
// Hands on to java.security (SHA-1, SecureRandom) and java.util.Base64.
package ObnoRix.HTTPCommon;

import ObnoRix.Base.EObnoRixError;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.SSLClient.TElSSLClient;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBDataEvent;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Base64;
import org.freepascal.rtl.TObject;

public abstract class TElWebSocketBase extends TSBBaseObject
{
    private static final String AcceptGUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    private static final SecureRandom FRandom = new SecureRandom();

    protected TElSSLClass FControl;
    private int FMode;
    private TObject FParentObject;
    private String FProtocolStr = "";
    private String FExtensionsStr = "";
    private String FPeerSubProtocolStr = "";
    private String FPeerExtensionsStr = "";
    private byte[] FBuffer = new byte[0];      // received bytes not yet parsed
    private ByteArrayOutputStream FFragments;  // payload of an unfinished fragmented message
    private int FFragOpcode;
    private boolean FFragMask;
    private boolean FCloseSent;
    private boolean FClosed;
    private final ArrayDeque<TElWebSocketMessage> FReceived = new ArrayDeque<>();

    public TElWebSocketBase()
    {
    }

    public TElWebSocketBase(TElSSLClass Control)
    {
        setControl(Control);
    }

    public int getMode() { return FMode; }

    public void setMode(int Value) { FMode = Value; }

    public void setParentObject(TObject Value) { FParentObject = Value; }

    // The offer sent in the handshake: comma-separated, "" for none.
    public String getProtocolStr() { return FProtocolStr; }

    public void setProtocolStr(String Value) { FProtocolStr = Value == null ? "" : Value; }

    public String getExtensionsStr() { return FExtensionsStr; }

    public void setExtensionsStr(String Value) { FExtensionsStr = Value == null ? "" : Value; }

    public void setPeerSubProtocolStr(String Value)
    {
        FPeerSubProtocolStr = Value == null ? "" : Value;
        if (!FPeerSubProtocolStr.isEmpty() && !offered(FProtocolStr, FPeerSubProtocolStr, false))
            optionNotFound();
    }

    public void setPeerExtensionsStr(String Value)
    {
        FPeerExtensionsStr = Value == null ? "" : Value;
        for (String Ext : FPeerExtensionsStr.split(","))
            if (!Ext.isBlank() && !offered(FExtensionsStr, Ext, true))
                optionNotFound();
    }

    // Binds the connection: from now on its received bytes come to this object's frame parser.
    public void setControl(TElSSLClass Value)
    {
        if (FControl instanceof TElSSLClient && FControl != Value)
            ((TElSSLClient)FControl).setOnReceive(new TSBDataEvent());
        FControl = Value;
        if (Value instanceof TElSSLClient)
            ((TElSSLClient)Value).setOnReceive(new TSBDataEvent(this, "handleReceivedData", new Class<?>[] { TObject.class, byte[].class }));
    }

    public static String createWebSocketAccept(Class<? extends TElWebSocketBase> c, String Key)
    {
        try
        {
            byte[] Hash = MessageDigest.getInstance("SHA-1").digest(((Key == null ? "" : Key) + AcceptGUID).getBytes(StandardCharsets.ISO_8859_1));
            return Base64.getEncoder().encodeToString(Hash);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new EObnoRixError("SHA-1 is not available", e);
        }
    }

    public void sendText(String Text)
    {
        sendFrame(1, (Text == null ? "" : Text).getBytes(StandardCharsets.UTF_8));
    }

    public void sendBinary(byte[] Data)
    {
        sendFrame(2, Data == null ? new byte[0] : Data.clone());
    }

    // The oldest received text or binary message not yet taken, or null.
    public TElWebSocketMessage receiveMessage()
    {
        return FReceived.poll();
    }

    protected void optionNotFound()
    {
    }

    // Handles one complete message: data is queued, ping answered with pong, close answered and the control closed.
    protected void processMsg(TElWebSocketMessage Msg)
    {
        switch (Msg.getOpcode())
        {
            case 1:
            case 2:
                FReceived.add(Msg);
                break;
            case 8:
                byte[] Status = Msg.getData();
                try
                {
                    if (!FCloseSent)
                        sendFrame(8, Status.length >= 2 ? Arrays.copyOf(Status, 2) : new byte[0]);
                }
                finally
                {
                    closeControl(false);
                }
                break;
            case 9:
                sendFrame(10, Msg.getData());
                break;
            case 10:
                break;
            default:
                doCloseConnection(false, 1002);
        }
    }

    // Sends a Close frame with Code (once) and closes the control.
    protected void doCloseConnection(boolean Silent, int Code)
    {
        try
        {
            if (!FCloseSent && !FClosed)
                sendFrame(8, new byte[] { (byte)(Code >> 8), (byte)Code });
        }
        finally
        {
            closeControl(Silent);
        }
    }

    protected abstract void intDoSend(byte[] Buffer);

    protected abstract void intCloseControl(boolean Silent);

    // Receives the control's plaintext (bound in setControl) and parses every complete frame in it.
    protected void handleReceivedData(TObject Sender, byte[] Buffer)
    {
        byte[] B = new byte[FBuffer.length + Buffer.length];
        System.arraycopy(FBuffer, 0, B, 0, FBuffer.length);
        System.arraycopy(Buffer, 0, B, FBuffer.length, Buffer.length);
        FBuffer = B;
        while (!FClosed && FBuffer.length >= 2)
        {
            int Len = FBuffer.length;
            int B0 = FBuffer[0] & 0xFF;
            int B1 = FBuffer[1] & 0xFF;
            long Size = B1 & 0x7F;
            int Pos = 2;
            if (Size == 126)
            {
                if (Len < 4)
                    return;
                Size = ((FBuffer[2] & 0xFF) << 8) | (FBuffer[3] & 0xFF);
                Pos = 4;
            }
            else if (Size == 127)
            {
                if (Len < 10)
                    return;
                Size = 0;
                for (int i = 2; i < 10; i++)
                    Size = (Size << 8) | (FBuffer[i] & 0xFF);
                Pos = 10;
            }
            if (Size < 0 || Size > Integer.MAX_VALUE - 16)
            {
                doCloseConnection(false, 1009); // too big to hold
                return;
            }
            boolean Masked = (B1 & 0x80) != 0;
            int KeyPos = Pos;
            if (Masked)
                Pos += 4;
            if (Len < Pos + Size)
                return;
            byte[] Payload = Arrays.copyOfRange(FBuffer, Pos, Pos + (int)Size);
            if (Masked)
                for (int i = 0; i < Payload.length; i++)
                    Payload[i] ^= FBuffer[KeyPos + (i & 3)];
            FBuffer = Arrays.copyOfRange(FBuffer, Pos + (int)Size, Len);
            frameReceived((B0 & 0x80) != 0, B0 & 0x0F, Payload, Masked);
        }
    }

    // Control frames pass at once (also between fragments); data frames are joined until FIN.
    private void frameReceived(boolean Fin, int Opcode, byte[] Payload, boolean Masked)
    {
        if (Opcode >= 8)
        {
            processMsg(new TElWebSocketMessage(Opcode, Payload, Masked));
            return;
        }
        if ((Opcode == 0) == (FFragments == null))
        {
            doCloseConnection(false, 1002); // continuation without a start, or a new message inside one
            return;
        }
        if (Opcode != 0)
        {
            FFragments = new ByteArrayOutputStream();
            FFragOpcode = Opcode;
            FFragMask = false;
        }
        FFragments.writeBytes(Payload);
        FFragMask |= Masked;
        if (Fin)
        {
            TElWebSocketMessage Msg = new TElWebSocketMessage(FFragOpcode, FFragments.toByteArray(), FFragMask);
            FFragments = null;
            processMsg(Msg);
        }
    }

    // One unfragmented frame; in client mode (0) masked with a fresh random key.
    private void sendFrame(int Opcode, byte[] Payload)
    {
        boolean Mask = FMode == 0;
        int N = Payload.length;
        int Pos = N < 126 ? 2 : N < 65536 ? 4 : 10;
        byte[] F = new byte[Pos + (Mask ? 4 : 0) + N];
        F[0] = (byte)(0x80 | Opcode);
        if (N < 126)
            F[1] = (byte)N;
        else if (N < 65536)
        {
            F[1] = 126;
            F[2] = (byte)(N >> 8);
            F[3] = (byte)N;
        }
        else
        {
            F[1] = 127;
            for (int i = 0; i < 8; i++)
                F[2 + i] = (byte)((long)N >>> (56 - 8 * i));
        }
        if (Mask)
        {
            F[1] |= (byte)0x80;
            byte[] Key = new byte[4];
            FRandom.nextBytes(Key);
            System.arraycopy(Key, 0, F, Pos, 4);
            Pos += 4;
            for (int i = 0; i < N; i++)
                F[Pos + i] = (byte)(Payload[i] ^ Key[i & 3]);
        }
        else
            System.arraycopy(Payload, 0, F, Pos, N);
        if (Opcode == 8)
            FCloseSent = true;
        intDoSend(F);
    }

    private void closeControl(boolean Silent)
    {
        if (!FClosed)
        {
            FClosed = true;
            intCloseControl(Silent);
        }
    }

    private static boolean offered(String Offer, String Name, boolean IgnoreCase)
    {
        String Wanted = Name.split(";", 2)[0].trim();
        for (String Item : Offer.split(","))
        {
            String Have = Item.split(";", 2)[0].trim();
            if (IgnoreCase ? Have.equalsIgnoreCase(Wanted) : Have.equals(Wanted))
                return true;
        }
        return false;
    }
}
