/*
 * Runs the client side of a WebSocket connection over a TElSSLClient control held by the base
 * class. Sending, closing and incoming-data handling all go through getClient, so each throws
 * EElWebSocketException when the control is of another type. Both constructors set mode 0, which
 * processMsg treats as client mode: a masked message closes the connection, and any other message
 * passes a license check before the base class handles it. Static helpers create the random
 * handshake key and build instances through a method looked up by name.
 */
package ObnoRix.HTTPClient;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBUtils;
import ObnoRix.HTTPCommon.EElWebSocketException;
import ObnoRix.HTTPCommon.TElWebSocketBase;
import ObnoRix.HTTPCommon.TElWebSocketMessage;
import ObnoRix.SSLClient.TElSSLClient;
import ObnoRix.SSLCommon.TElSSLClass;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElWebSocketClient extends TElWebSocketBase {


    /**
     *
     * Returns the underlying TElSSLClient control.
     *
     * Throws EElWebSocketException if the control is not a TElSSLClient.
     */
    protected final TElSSLClient getClient() {
        TElSSLClient result = null;
        if (!(FControl instanceof TElSSLClient)) {
            throw new EElWebSocketException("Wrong control type. Must be an instance of TElSSLClient.");
        }
        result = (TElSSLClient)FControl;
        return result;
    }

    protected void optionNotFound() {
        throw new EElWebSocketException("Server requested unsupported protocol or extension");
    }

    /**
     * Masked messages are turned away before the license check runs. Other messages throw
     * EElLicenseError unless at least one of the two package checks passes, and only then reach
     * the base class.
     */
    @Override
    protected void processMsg(TElWebSocketMessage Msg) {
        // in client mode, masked messages from the server close the connection
        if ((getMode() == 0) && Msg.getMask()) {
            doCloseConnection(false, 1002);
        } else {
            SBUtils.checkLicenseKey(12);
            if (!(SBUtils.swSPackageIncluded(11) || SBUtils.swSPackageIncluded(12))) {
                throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
            }
            super.processMsg(Msg);
        }
    }

    /**
     * Both this and intCloseControl throw EElWebSocketException through getClient when the control
     * is not a TElSSLClient.
     */
    protected void intDoSend(byte[] Buffer)  {
        getClient().sendData(Buffer);
    }

    protected void intCloseControl(boolean Silent)  {
    	getClient().close(Silent);
    }

    /**************************************************
     * Public methods
     **************************************************/

    /**
     *
     * Creates an instance of the TElWebSocketClient class.
     *
     * This constructor creates an instance of the TElWebSocketClient class.
     */
    public TElWebSocketClient() {
        super( );
    	// Mode 0 is the value processMsg checks before rejecting masked messages.
    	this.setMode(0);
    }

    /**
     *
     * Creates an instance of the TElWebSocketClient class.
     *
     * This constructor creates an instance of the TElWebSocketClient class bound to the specified control.
     *
     * @param Control Contains the control instance to be used.
     */
    public TElWebSocketClient(TElSSLClass Control) {
        super(Control);
    	// Sets the same mode as the no-argument constructor, with the control handed to the base
    	// class.
    	this.setMode(0);
    }

    /**
     *
     * Processes incoming data.
     *
     * This method passes the call on to the underlying TElSSLClient.
     */
    public final void dataAvailable() {
        // Forwards to the SSL client's dataAvailable, and getClient throws first if the control is
        // of the wrong type.
        getClient().dataAvailable();
    }

    /**
     * Produces a new key on each call from 16 bytes filled by SBRandom and base64-encoded. The
     * random bytes are released before returning.
     */
    public static String createWebSocketKey(Class<? extends TElWebSocketClient> c) {
        String result = "";
        byte[] Buf = new byte[0];

        result = "";
        // 16 random bytes, base64-encoded
        byte[][] bufRef = new byte[][] { Buf };
        SBUtils.setLength(bufRef, 16);
        Buf = bufRef[0];
        SBRandom.sbRndGenerate(Buf, Buf != null ? Buf.length : 0);
        result = SBEncoding.base64EncodeArray(Buf, false);

        byte[][] releaseRef = new byte[][] { Buf };
        SBUtils.releaseArray(releaseRef);
        Buf = releaseRef[0];
        return result;
    }

    /**
     * Default factory body, which builds a plain TElWebSocketClient whatever class is passed.
     */
    public static TElWebSocketClient create__fpcvirtualclassmethod__(Class<? extends TElWebSocketClient> c) {
        TElWebSocketClient result = null;
        result = new TElWebSocketClient();
        return result;
    }

    /**
     * Builds a proc-var on c for the method named create__fpcvirtualclassmethod__ that takes a
     * Class, invokes it and casts the result. The factory that runs is therefore chosen by that
     * name lookup rather than called directly.
     */
    public static TElWebSocketClient create(Class<? extends TElWebSocketClient> c) {
        TElWebSocketClient result = null;
        result = new CreateNoArgPv(c, "create__fpcvirtualclassmethod__", new Class[] { Class.class }).invoke();
        return result;
    }

    public static TElWebSocketClient create__fpcvirtualclassmethod__(Class<? extends TElWebSocketClient> c, TElSSLClass Control) {
        TElWebSocketClient result = null;
        result = new TElWebSocketClient(Control);
        return result;
    }

    /**
     * Uses the same lookup as create(c), matching the overload that also takes a TElSSLClass and
     * passing Control to it.
     */
    public static TElWebSocketClient create(Class<? extends TElWebSocketClient> c, TElSSLClass Control) {
        TElWebSocketClient result = null;
        result = new CreateControlPv(c, "create__fpcvirtualclassmethod__", new Class[] { Class.class, TElSSLClass.class }).invoke(Control);
        return result;
    }

    static {
        fpc_init_typed_consts_helper();
    }

    public static void fpc_init_typed_consts_helper() {
    }

    /**
     * Typed wrapper over the name-based invocation that casts the returned object to
     * TElWebSocketClient, so a non-null result of another type raises ClassCastException.
     */
    private static final class CreateNoArgPv extends FpcBaseProcVarType {
        public CreateNoArgPv(Object inst, String methodName, Class[] argTypes) {
            super(inst, methodName, argTypes);
        }

        public CreateNoArgPv(TMethod meth) {
            super(meth);
        }

        public CreateNoArgPv() {
        }

        public final TElWebSocketClient invoke() {
            TElWebSocketClient result = null;
            result = (TElWebSocketClient)invokeObjectFunc(new Object[0]);
            return result;
        }
    }

    /**
     * Works like CreateNoArgPv but forwards one TElSSLClass argument.
     */
    private static final class CreateControlPv extends FpcBaseProcVarType {
        public CreateControlPv(Object inst, String methodName, Class[] argTypes) {
            super(inst, methodName, argTypes);
        }

        public CreateControlPv(TMethod meth) {
            super(meth);
        }

        public CreateControlPv() {
        }

        public final TElWebSocketClient invoke(TElSSLClass Control) {
            TElWebSocketClient result = null;
            result = (TElWebSocketClient)invokeObjectFunc(new Object[] { Control });
            return result;
        }
    }
}
