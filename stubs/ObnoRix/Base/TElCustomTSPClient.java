// Stand-in for outside code: a time-stamp client base that builds DER time-stamp queries (with a nonce), reads
// time-stamp replies, matches the token against the query and fires an error event. Hands on to BouncyCastle bcpkix (tsp).
package ObnoRix.Base;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public abstract class TElCustomTSPClient extends TSBBaseObject
{
    // Values of FHashAlgorithm (0 = not set).
    public static final int TSP_HASH_SHA1 = 1;
    public static final int TSP_HASH_SHA256 = 2;
    public static final int TSP_HASH_SHA384 = 3;
    public static final int TSP_HASH_SHA512 = 4;

    // Codes returned by processReply and matchTSPRequirements.
    public static final int TSP_ERROR_BAD_REPLY = 1;       // not a parseable TimeStampResp
    public static final int TSP_ERROR_NO_TOKEN = 2;        // no token to match
    public static final int TSP_ERROR_IMPRINT = 3;         // the token's message imprint differs from the hashed data
    public static final int TSP_ERROR_NONCE = 4;           // the token's nonce differs from the query's

    // The error event: Sender and the error code.
    public static final class TSBTSPErrorEvent extends FpcBaseProcVarType
    {
        public TSBTSPErrorEvent()
        {
        }

        public TSBTSPErrorEvent(TMethod meth)
        {
            super(meth);
        }

        public TSBTSPErrorEvent(Object inst, String methodName, Class<?>[] argTypes)
        {
            super(inst, methodName, argTypes);
        }

        public final void invoke(TObject Sender, int ErrorCode)
        {
            invokeObjectFunc(new Object[] { Sender, ErrorCode });
        }
    }

    protected int FHashAlgorithm;
    protected TSBTSPErrorEvent FOnTSPError = new TSBTSPErrorEvent();
    private TimeStampRequest FRequest;
    private TimeStampToken FToken;

    public TElCustomTSPClient()
    {
        super();
    }

    public TElCustomTSPClient(TSBBaseObject Owner)
    {
        this();
    }

    public void setHashAlgorithm(int Value)
    {
        FHashAlgorithm = Value;
    }

    public void setOnTSPError(TSBTSPErrorEvent Value)
    {
        Value.fpcDeepCopy(FOnTSPError);
    }

    public abstract int timestamp(byte[] HashedData, TElTSPReply Reply);

    protected void doTSPError(int ErrorCode)
    {
        if (FOnTSPError.method.code != null)
            FOnTSPError.invoke(this, ErrorCode);
    }

    private static ASN1ObjectIdentifier hashOID(int Alg)
    {
        switch (Alg)
        {
            case TSP_HASH_SHA1: return TSPAlgorithms.SHA1;
            case TSP_HASH_SHA256: return TSPAlgorithms.SHA256;
            case TSP_HASH_SHA384: return TSPAlgorithms.SHA384;
            case TSP_HASH_SHA512: return TSPAlgorithms.SHA512;
            default: return null;
        }
    }

    protected int createRequest(byte[] HashedData, byte[][] Request)
    {
        ASN1ObjectIdentifier oid = hashOID(FHashAlgorithm);
        if (oid == null)
            throw new EObnoRixError("Unknown time-stamp hash algorithm " + FHashAlgorithm);
        try
        {
            TimeStampRequestGenerator g = new TimeStampRequestGenerator();
            g.setCertReq(true);
            FRequest = g.generate(oid, HashedData, new BigInteger(63, new SecureRandom()));
            // Checks the hash length against the algorithm.
            FRequest.validate(TSPAlgorithms.ALLOWED, null, null);
            Request[0] = FRequest.getEncoded();
            FToken = null;
            return 0;
        }
        catch (Exception e)
        {
            FRequest = null;
            throw new EObnoRixError("Cannot build the time-stamp query: " + e.getMessage());
        }
    }

    protected int processReply(byte[] Reply, int[] ServerResult, int[] FailureInfo, byte[][] ReplyCMS)
    {
        FToken = null;
        try
        {
            TimeStampResponse resp = new TimeStampResponse(Reply);
            ServerResult[0] = resp.getStatus();
            FailureInfo[0] = 0;
            // The number of the first bit set in the PKIFailureInfo bit string.
            if (resp.getFailInfo() != null)
            {
                byte[] bits = DERBitString.getInstance(resp.getFailInfo()).getBytes();
                for (int i = bits.length * 8 - 1; i >= 0; i--)
                    if ((bits[i / 8] & (0x80 >> (i % 8))) != 0)
                        FailureInfo[0] = i;
            }
            FToken = resp.getTimeStampToken();
            ReplyCMS[0] = FToken == null ? new byte[0] : FToken.toCMSSignedData().getEncoded();
            return 0;
        }
        catch (Exception e)
        {
            return TSP_ERROR_BAD_REPLY;
        }
    }

    protected int matchTSPRequirements(byte[] HashedData)
    {
        if (FToken == null || FRequest == null)
            return TSP_ERROR_NO_TOKEN;
        TimeStampTokenInfo info = FToken.getTimeStampInfo();
        if (!info.getMessageImprintAlgOID().equals(FRequest.getMessageImprintAlgOID())
            || !Arrays.equals(info.getMessageImprintDigest(), HashedData))
            return TSP_ERROR_IMPRINT;
        if (FRequest.getNonce() != null && !FRequest.getNonce().equals(info.getNonce()))
            return TSP_ERROR_NONCE;
        return 0;
    }
}
