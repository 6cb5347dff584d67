package progress.message.broker;

import progress.message.msg.IMgram;
import progress.message.util.EDuplicateKey;
import progress.message.util.IndexedList;
import progress.message.zclient.Label;

/**
 * Forwards published messages to a proxy and tracks inbound proxies through their restore and
 * disconnect.
 */
public interface IProxyingHandle
{
    /**
     * Throws EDuplicateKey when a restored message repeats one already forwarded.
     */
    public boolean forwardRestored(IMgram m)
        throws InterruptedException, EDuplicateKey;

    /**
     * Forwards under the given label and publish limiter and returns an int result.
     */
    public int forward(IMgram mesg, Label lab, PublishLimiter plim);

    public void addLiveInboundProxy(long psid);

    /**
     * Returns true when messages should go to the proxy.
     */
    public boolean redirectToProxy();

    public void removeLiveInboundProxy(long psid);

    public void onInboundProxyDisconnect(IClientContext c);

    public void addStartedInboundProxy(long psid);

    public void removeStartedInboundProxy(long psid);

    public boolean isProxyRestoreComplete(long psid);

    /**
     * lockProxy and unlockProxy are meant to be called in pairs.
     */
    public void lockProxy();

    public void unlockProxy();

    /**
     *  Method to freeze the sending of new published messages to the proxy.
     *  
     *  The method is only needed for the COMPLETE proxy disconnect case, as
     *  this involves messages starting to flow to the local recipients again
     *  immediately.
     */
    public void freezeProxy();

    /**
     *  Method to unfreeze the sending of new published messages to the proxy.
     *  
     *  Only required and used in the COMPLETE proxy FT case.
     */
    public void unfreezeProxy();

    public void notifyProxyDoubtResolved(IClientContext disc);

    public void notifyProxyInDoubt(IClientContext disc);

    /**
     * Blocks until the proxy acknowledgements arrive and can be interrupted.
     */
    public void waitForProxyAcks() throws InterruptedException;

    public void saveUnsentProxyMessages();

    public void addInDoubtProxyMessages(IClientContext disc,
                                        IndexedList inDoubtQMsgs);

    public void removeInDoubtProxyMessage(long inDoubtTracking);

    public void addDisconnectingProxy(IClientContext proxy);

    public void removeDisconnectingProxy(IClientContext proxy);

    public void addSubscribeEvt(SubscribeEvt sub);

    public void removeSubscribeEvt(SubscribeEvt unsub);

    public void notifyProxyRestoreComplete(IClientContext disc);

    /**
     * preDisconnect returns the proxy context that is passed back to postDisconnect.
     */
    public IClientContext preDisconnect(boolean local);

    public void postDisconnect(boolean local, IClientContext proxy);
}
