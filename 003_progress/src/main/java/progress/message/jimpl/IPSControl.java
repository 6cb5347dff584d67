package progress.message.jimpl;

import java.security.Principal;

import progress.message.client.EDefaultHandlerNotSet;
import progress.message.client.EGeneralException;
import progress.message.client.EInvalidApplicationId;
import progress.message.client.EInvalidUserId;
import progress.message.jclient.RejectionListener;
import progress.message.zclient.MessageHandler;

/**
 * The local store of a connection whose messages are saved on the client
 * while the broker cannot be reached (see ConnectionFactory.setEnableLocalStore).
 * It is loaded by class name.
 */
public interface IPSControl
{
    /**
     * Creates the broker connection for a recoverable connection.
     */
    public progress.message.zclient.Connection createZConnection(String appId, Principal principal,
                                                                 MessageHandler defaultMessageHandler,
                                                                 RejectionProcessor rejectionProc)
        throws EGeneralException, EDefaultHandlerNotSet, EInvalidApplicationId, EInvalidUserId;

    /**
     * Sets the listener for rejected messages, in addition to the rejection processor given to
     * createZConnection.
     */
    public void setRejectionListener(RejectionListener listener);
}
