// Stand-in for outside code: one complete WebSocket message (or control frame) as the frame parser
// of TElWebSocketBase assembled it: opcode, payload (unmasked) and whether the peer masked it.
package ObnoRix.HTTPCommon;

import ObnoRix.Base.TSBBaseObject;

public class TElWebSocketMessage extends TSBBaseObject
{
    private final int FOpcode;
    private final byte[] FData;
    private final boolean FMask;

    TElWebSocketMessage(int Opcode, byte[] Data, boolean Mask)
    {
        FOpcode = Opcode;
        FData = Data;
        FMask = Mask;
    }

    // 1 text, 2 binary, 8 close, 9 ping, 10 pong (RFC 6455)
    public int getOpcode() { return FOpcode; }

    public byte[] getData() { return FData.clone(); }

    public boolean getMask() { return FMask; }
}
