package progress.message.zclient.xonce;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import progress.message.msg.IIDRHandle;
import progress.message.msg.IMgram;
import progress.message.msg.v26.MgramCreator;
import progress.message.zclient.IDirectSender;
import progress.message.zclient.SessionConfig;

/**
 * Carries the in-doubt resolution of one connection over IDR mgrams
 * (type 23). A side with doubts sends a request naming what it sent
 * without acknowledgement (UGA lists) and the requests still without a
 * reply (PREQ); the peer answers with what of it did not arrive (DNR
 * lists) and the requests whose reply is still to come (PREP); the asking
 * side takes the answer and acknowledges it (subtype 3).
 */
public class MgramIDRTransport implements IIDRTransport
{
    /**
     * The IDR subtypes; both sides switch on these values, so they must match the peer's.
     */
    private static final byte REQUEST = 1;
    private static final byte REPLY = 2;
    private static final byte ACK = 3;

    private final boolean m_inBroker;
    private final int m_channel;
    private final String m_appid;
    /**
     * Not final: setSender replaces it, and it is read under this object's lock.
     */
    private IDirectSender m_sender;
    private final IIDROutboundSupport m_outbound;
    private final IIDRInboundSupport m_inbound;

    /**
     * @param inBroker  true for the broker's side of the connection
     * @param channel   the channel the IDR mgrams go on
     * @param appid     the application id of the connection (diagnostics)
     * @param sender    sends the IDR mgrams
     * @param outbound  settles what this side sent
     * @param inbound   answers for what this side received
     */
    public MgramIDRTransport(boolean inBroker, int channel, String appid, IDirectSender sender,
                             IIDROutboundSupport outbound, IIDRInboundSupport inbound)
    {
        m_inBroker = inBroker;
        m_channel = channel;
        m_appid = appid;
        m_sender = sender;
        m_outbound = outbound;
        m_inbound = inbound;
    }

    /** Sends through another sender (the connection got a new socket). */
    public synchronized void setSender(IDirectSender sender)
    {
        m_sender = sender;
    }

    /** Asks the peer about what this side sent and has in doubt. */
    public void sendRequest() throws IOException
    {
        List none = new ArrayList();
        // The request carries no DNR lists and no PREP, only this side's UGA lists and pending
        // requests.
        send(MgramCreator.buildIDRMgramList(true, true, m_outbound.hasDoubt(), none, none,
                                            m_outbound.getUnackedPubSub(), m_outbound.getUnackedPTP(),
                                            m_outbound.getPendingRequests(), none));
    }

    public void handleIDR(IMgram m) throws IOException
    {
        IIDRHandle h = m.getIDRHandle();
        // The subtype decides the role: a request is answered, a reply is applied then
        // acknowledged, and an ack ends the exchange.
        switch (h.getSubType())
        {
            case REQUEST:
            {
                List none = new ArrayList();
                List dnrPubSub = m_inbound.notReceivedPubSub(h.getUGAPubSub());
                List dnrPTP = m_inbound.notReceivedPTP(h.getUGAPTP());
                List prep = m_inbound.repliesPending(h.getPREQ());
                // The reply also carries whether this side has doubts of its own.
                send(MgramCreator.buildIDRMgramList(false, false, m_outbound.hasDoubt(),
                                                    dnrPubSub, dnrPTP, none, none, none, prep));
                // Marked answered only after the reply was sent; if sending throws, the inbound
                // side is not told.
                m_inbound.requestAnswered();
                break;
            }
            case REPLY:
                // The answer is applied before it is acknowledged, so this side's state is settled
                // when the peer sees the ack.
                m_outbound.resolved(h.getDNRPubSub(), h.getDNRPTP(), h.getPREP());
                send(MgramCreator.buildIDRAckMgram());
                break;
            case ACK:
                // Nothing left to do: the ack closes the exchange.
                break;
            default:
                // Unknown subtypes are logged, not thrown, so handling goes on.
                SessionConfig.logMessage("Unexpected IDR mgram on " + m_appid + ": " + h.summaryString(),
                                         SessionConfig.getLevelWarning());
        }
    }

    private void send(IMgram m) throws IOException
    {
        IDirectSender sender;
        // Only the read of the sender is locked; the send runs outside the lock, so a slow send
        // does not block setSender.
        synchronized (this)
        {
            sender = m_sender;
        }
        // Every IDR mgram goes on this transport's channel.
        m.setChannel(m_channel);
        sender.sendDirect(m);
    }

    private void send(List mgrams) throws IOException
    {
        // Sent in list order; a failure stops the rest from being sent.
        for (Iterator i = mgrams.iterator(); i.hasNext(); )
            send((IMgram) i.next());
    }

    public String toString()
    {
        return "MgramIDRTransport[" + (m_inBroker ? "broker" : "client") + ", channel=" + m_channel + ", " + m_appid + "]";
    }
}
