/*
 * Fetches a single X.509 certificate by HTTP GET from a URL and loads it with automatic format
 * detection. The HTTPS client comes from outside through setHTTPClient, or from a subclass, and is
 * not owned here: Destroy only drops the reference. retrieveCertificate routes the reply into a
 * temporary memory stream that is freed on every path. The static create methods build an instance
 * through a method looked up by name on a class argument.
 */
package ObnoRix.HTTPClient;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCertificateRetriever;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBGeneralName;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElHTTPCertificateRetriever extends TElCustomCertificateRetriever
{
    static
    {
        fpc_init_typed_consts_helper();
    }

    
    /**
     * May be null; retrieveCertificate then returns null without making any request.
     */
    protected TElHTTPSClient FHTTPClient;
    
    public final void setHTTPClient(TElHTTPSClient Value)
    {
        if (FHTTPClient != Value)
        {
            FHTTPClient = Value;
        }
    }

    @Override
    public void Destroy()
    {
        
        // Only drops the reference; the client is not freed here.
        FHTTPClient = null;
        super.Destroy();
    }

    public boolean supportsLocation(TSBGeneralName NameType, String URI)
    {
        boolean result;
        result = false;
        if ((!SBStrUtils.<String>stringStartsWith(URI, "http://", true)) && (!SBStrUtils.<String>stringStartsWith(URI, "https://", true)))
        {
            return result;
        };
        result = true;
        return result;
    }

    public TElX509Certificate retrieveCertificate(TElX509Certificate Certificate, TSBGeneralName NameType, String URL)
    {
        TElX509Certificate result;
        TElMemoryStream ReplyStream;
        int ReplyCode;
        result = null;
        ReplyStream = null;
        // A null or empty URL, or no client, yields null.
        if ((URL == null ? 0 : URL.length()) == 0 || (FHTTPClient == null))
        {
            return result;
        }
        ReplyCode = 0;
        ReplyStream = new TElMemoryStream();
        try
        {
            FHTTPClient.setOutputStream(ReplyStream);
            try
            {
                // A connection-shutdown error gives null instead of an exception, and the finally
                // block still frees the stream.
                ReplyCode = FHTTPClient.get(URL);
            }
            catch (EElHTTPSConnectionShutdownError e)
            {
                result = null;
                return result;
            }
            // Only 200 is accepted here, unlike the CRL retriever's below-400 rule, so a 404 and a
            // 301 both give null.
            if (ReplyCode == 200)
            {
                result = new TElX509Certificate(null);
                try
                {
                    // Rewinds to the start so the loader reads the reply from its first byte,
                    // wherever writing left the position.
                    ReplyStream.setPosition(0);
                    result.loadFromStreamAuto(ReplyStream, "", 0);
                }
                catch (Exception e)
                {
                    // Rethrows when the handler asks for it; otherwise the partly loaded
                    // certificate is freed and null is returned.
                    if (SBUtils.<Exception>defaultExceptionHandler(e))
                    {
                        throw e;
                    }
                    else
                    {
                        Object[] certHolder = new Object[1];
                        certHolder[0] = result;
                        SBUtils.freeAndNil(certHolder);
                        result = (TElX509Certificate) certHolder[0];
                    }
                }
            }
            else
            {
                result = null;
                return result;
            }
        }
        finally
        {
            Object[] streamHolder = new Object[1];
            streamHolder[0] = ReplyStream;
            SBUtils.freeAndNil(streamHolder);
            ReplyStream = (TElMemoryStream) streamHolder[0];
        }
        return result;
    }

    public TElHTTPSClient getHTTPClient()
    {
        TElHTTPSClient result;
        result = null;
        result = FHTTPClient;
        return result;
    }

    public TElHTTPCertificateRetriever(TSBBaseObject Owner)
    {
        super(Owner);
    }

    /**
     * Leaves FHTTPClient null, so setHTTPClient must be called before retrieveCertificate can do
     * anything.
     */
    public TElHTTPCertificateRetriever()
    {
        super();
    }

    /**
     * Ignores c and always builds this exact class.
     */
    public static TElHTTPCertificateRetriever create__fpcvirtualclassmethod__(Class<? extends TElHTTPCertificateRetriever> c)
    {
        TElHTTPCertificateRetriever result;
        result = null;
        result = new TElHTTPCertificateRetriever();
        return result;
    }

    public static TElHTTPCertificateRetriever create(Class<? extends TElHTTPCertificateRetriever> c)
    {
        CreateProcVar procVar;
        
        procVar = null;
        TElHTTPCertificateRetriever result;
        result = null;
        // Binds a method named create__fpcvirtualclassmethod__ with one Class parameter, resolved
        // against c, then calls it and returns its result.
        procVar = new CreateProcVar(c, "create__fpcvirtualclassmethod__", Class.class);
        result = procVar.invoke();
        return result;
    }


    public static void fpc_init_typed_consts_helper()
    {
    }

    /**
     * Typed wrapper over a method reference that casts the called method's result to
     * TElHTTPCertificateRetriever.
     */
    private static final class CreateProcVar extends FpcBaseProcVarType
    {
    
        public CreateProcVar(Object inst, String methodName, Class... argTypes)
        {
            super(inst, methodName, argTypes);
        }
    
        public CreateProcVar(TMethod meth)
        {
            super(meth);
        }
        
        public CreateProcVar()
        {
            super();
        }
    
        public final TElHTTPCertificateRetriever invoke()
        {
            TElHTTPCertificateRetriever result;
            result = null;
            result = (TElHTTPCertificateRetriever)invokeObjectFunc(new Object[] {  });
            return result;
        }
    }

}
