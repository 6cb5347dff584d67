package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

import progress.message.broker.durable.CWADSInfoOp;
import progress.message.broker.durable.CWADSListXferOp;
import progress.message.broker.durable.CWADSListXferReplyOp;
import progress.message.broker.durable.CWADSPingOp;
import progress.message.broker.durable.CWADSPingReplyOp;
import progress.message.broker.durable.EDurableOperationException;
import progress.message.broker.durable.IDurableReplyOperation;
import progress.message.interbroker.Interbroker;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

/**
 * Keeps the brokers of a cluster agreed on where each clusterwide accessible
 * durable subscription (CWADS) is active.
 * <p>
 * Outgoing, it tells the other brokers (through the interbroker hook) when a
 * durable subscriber becomes active here, disconnects, starts or stops
 * delivery, when this broker becomes its previous (message holding) broker,
 * and it pings the active broker of an idle remote subscriber. Incoming, it
 * takes the "CWADSUpdate" admin messages of the other brokers (their body:
 * event type, client id, uid, appid, then whether a subscription follows and
 * its subject and label), the first/last message, delivery finished and
 * remote restore done notifications a proxy broker pushes to the active
 * broker, and the durable subscription lists exchanged when a neighbor
 * connects. Durable client ids are the same on every broker (they come from
 * uid and appid), so the id names the subscriber on both sides.
 */
public class CWADSMessageHandler extends DebugObject implements IMessageHandler
{
    /** the durable subscriber became active on the sending broker */
    public static final int CWADS_UPDATE = 1;
    /** the durable subscriber disconnected from the sending broker */
    public static final int CWADS_DISCONNECT = 2;
    /** the durable subscriber started delivery on the sending broker */
    public static final int CWADS_STARTDELIVERY = 3;
    /** the durable subscriber stopped delivery on the sending broker */
    public static final int CWADS_STOPDELIVERY = 4;
    /** the sending broker is now the previous (message holding) broker of the subscriber */
    public static final int CWADS_NEW_PREVIOUS_BROKER = 5;

    /** phase of a list transfer sent when a neighbor connects */
    private static final byte LIST_XFER_HANDSHAKE = 0;

    /**
     * Source of the local client contexts and of the durable manager.
     */
    private final AgentRegistrar m_reg;

    public CWADSMessageHandler(AgentRegistrar reg)
    {
        super(DebugState.GLOBAL_DEBUG_ON ? "CWADSMessageHandler" : null);
        m_reg = reg;
    }

    // ------------------------------------------------------------------
    // outgoing events
    // ------------------------------------------------------------------

    /** Tells every neighbor that the subscriber is active on this broker. */
    public void sendCWADSUpdate(IClientContextWrapper cc)
    {
        // Sends nothing when no interbroker hook is set.
        notifyAll(CWADS_UPDATE, cc);
    }

    /** Tells every neighbor that this broker now holds the subscriber's messages. */
    public void sendNewPreviousBrokerNotification(IClientContextWrapper cc)
    {
        notifyAll(CWADS_NEW_PREVIOUS_BROKER, cc);
    }

    /** Tells every neighbor that the subscriber started delivery here. */
    public void sendCWADSStartDelivery(IClientContextWrapper cc)
    {
        notifyAll(CWADS_STARTDELIVERY, cc);
    }

    /** Tells every neighbor that the subscriber stopped delivery here. */
    public void sendCWADSStopDelivery(IClientContextWrapper cc)
    {
        notifyAll(CWADS_STOPDELIVERY, cc);
    }

    /** Tells every neighbor that the subscriber disconnected from this broker. */
    public void sendCWADSDisconnect(IClientContextWrapper cc) throws EGeneralCWADSException
    {
        if (!InterbrokerHook.isSet())
            return;
        // Unlike the other events, a disconnect goes through sendCWADSEventExcluding and carries
        // no subscription.
        InterbrokerHook.sendCWADSEventExcluding(CWADS_DISCONNECT, cc, -1L);
    }

    private void notifyAll(int eventType, IClientContext cc)
    {
        if (!InterbrokerHook.isSet())
            return;
        if (DEBUG)
            debug("sending CWADS event " + eventType + " for " + cc);
        // The subscriber's durable subscription travels along with the event.
        InterbrokerHook.notifyCWADSEvent(eventType, cc, cc.getDurableBrokerSubscription());
    }

    /**
     * Tells the broker the restore ran for (the active broker of the subscriber)
     * that all remote restore phases are done.
     */
    public void sendRemoteRestorePhasesDone(IClientContext activeBroker, IClientContextWrapper cc)
    {
        // With no known active broker, no notification is sent.
        if (activeBroker == null)
            return;
        if (DEBUG)
            debug("sending remote restore phases done for " + cc + " to " + activeBroker);
        activeBroker.sendPriorityPush(MgramFactory.getMgramFactory().buildRemoteRestorePhasesDoneMgram(cc.getId()),
                                      0, 9);
    }

    /**
     * Pings the broker the idle durable subscriber clientId is active on; that
     * broker preempts the subscriber's connection when it may (see CWADSPingOp).
     * @throws EGeneralCWADSException when the active broker cannot be reached
     */
    public void sendCWADSPingRequest(long clientId, IClientContext activeBroker, long preemptingRootId)
        throws EGeneralCWADSException, InterruptedException
    {
        // Null when activeBroker is null, when no interbroker hook is set, or when it is not a
        // known neighbor. Every one of these is reported as "not active".
        String brokerName = getBrokerName(activeBroker);
        if (brokerName == null)
            throw new EGeneralCWADSException("Broker is not active");
        try
        {
            Collection replies = m_reg.getDurableManager().performCWADSRequest(brokerName,
                                                                               CWADSPingOp.makeMgram(clientId, preemptingRootId));
            // Replies are only logged here. Replies other than CWADSPingReplyOp are skipped.
            if (DEBUG && replies != null)
            {
                for (Iterator it = replies.iterator(); it.hasNext(); )
                {
                    Object reply = it.next();
                    if (reply instanceof CWADSPingReplyOp)
                        debug("ping reply for " + clientId + ": " + reply);
                }
            }
        }
        catch (EDurableOperationException e)
        {
            // Wrapped so that callers handle a single exception type. The original is kept as the
            // cause.
            throw new EGeneralCWADSException(e.getMessage(), e);
        }
    }

    /**
     * Exchanges the durable subscription lists with a neighbor that just
     * connected, and takes its view of where its subscribers are active.
     */
    public void CWADSNeighborHandshake(IClientContext neighbor) throws EGeneralCWADSException, InterruptedException
    {
        if (!InterbrokerHook.isSet())
            return;
        String brokerName = getBrokerName(neighbor);
        if (brokerName == null)
            throw new EGeneralCWADSException("Broker is not active");

        // The request carries every local durable subscriber, so the neighbor can take this
        // broker's view the same way this broker takes its own.
        IMgram request = CWADSListXferOp.makeMgram(LIST_XFER_HANDSHAKE,
                                                   m_reg.getDurableManager().getAllDurableCCs().iterator());
        Collection replies;
        try
        {
            replies = m_reg.getDurableManager().performCWADSRequest(brokerName, request);
        }
        catch (EDurableOperationException e)
        {
            throw new EGeneralCWADSException(e.getMessage(), e);
        }
        // With no replies, the local view stays unchanged.
        if (replies == null)
            return;
        for (Iterator it = replies.iterator(); it.hasNext(); )
        {
            Object reply = it.next();
            if (!(reply instanceof CWADSListXferReplyOp))
                continue;
            Enumeration infos = ((CWADSListXferReplyOp) reply).infoMgramsEnum();
            while (infos.hasMoreElements())
                reconcile((CWADSInfoOp) infos.nextElement(), neighbor);
        }
    }

    /**
     * A neighbor sent its durable subscription list: takes its view and answers
     * with this broker's list.
     */
    public IDurableReplyOperation handleCWADSListXferOp(CWADSListXferOp op)
    {
        Enumeration mgrams = op.getInfoMgrams();
        while (mgrams.hasMoreElements())
        {
            CWADSInfoOp info = new CWADSInfoOp((IMgram) mgrams.nextElement());
            // The sender is found by its broker uid among the current neighbors. An unknown sender
            // gives null, and reconcile then ignores the info.
            reconcile(info, findNeighborClient(info.getSenderUid()));
        }
        // The answer always reports success and carries this broker's full list, so both sides end
        // with each other's view.
        return new CWADSListXferReplyOp(true, m_reg.getDurableManager().getAllDurableCCs().iterator());
    }

    /**
     * Brings the local view of one durable subscriber in line with what the
     * neighbor that sent info says about it.
     */
    private void reconcile(CWADSInfoOp info, IClientContext neighbor)
    {
        // Info that cannot be tied to a neighbor changes nothing.
        if (neighbor == null)
            return;
        IClientContext cc;
        try
        {
            cc = m_reg.getClient(info.getId());
        }
        catch (EClientNotRegistered e)
        {
            if (DEBUG)
                debug("reconcile: no local subscriber " + info.getUid() + "/" + info.getAppid());
            return;
        }
        // The subscriber counts as active on the neighbor only if it is connected and the neighbor
        // names itself as the active broker. When it is connected elsewhere, clearActive runs,
        // which changes something only if that neighbor was recorded as active.
        boolean activeOnNeighbor = info.getIsConnected()
                                   && info.getSenderUid() != null
                                   && info.getSenderUid().equals(info.getActiveUid());
        if (activeOnNeighbor)
            setActive(cc, neighbor);
        else
            clearActive(cc, neighbor);
    }

    // ------------------------------------------------------------------
    // incoming events
    // ------------------------------------------------------------------

    /**
     * A CWADSUpdate admin message of another broker.
     */
    public void handleMessage(Session session, Envelope env)
    {
        Message msg = env.getMessage();
        try
        {
            // The fields must be read in the order the sender wrote them. The subscription fields
            // that may follow are not read here.
            int eventType = msg.readInt();
            long clientId = msg.readLong();
            String uid = msg.readUTF();
            String appid = msg.readUTF();

            // The sender is resolved first. An unregistered sender reaches the outer catch, and
            // the whole message is dropped.
            IClientContext sender = m_reg.getClient(env.getMgram().getBrokerHandle().getSenderID());
            IClientContext cc;
            try
            {
                // Durable client ids are the same on every broker, so the sender's id names the
                // local context.
                cc = m_reg.getClient(clientId);
            }
            catch (EClientNotRegistered e)
            {
                if (DEBUG)
                    debug("CWADS event " + eventType + " for unknown subscriber " + uid + "/" + appid);
                return;
            }
            if (DEBUG)
                debug("CWADS event " + eventType + " for " + uid + "/" + appid + " from " + sender);

            switch (eventType)
            {
                case CWADS_UPDATE:
                    setActive(cc, sender);
                    break;
                case CWADS_DISCONNECT:
                    clearActive(cc, sender);
                    break;
                case CWADS_STARTDELIVERY:
                    // A subscriber without a proxying handle ignores start and stop delivery.
                    if (cc.getProxyingHandle() != null)
                        cc.getProxyingHandle().addStartedInboundProxy(sender.getId());
                    break;
                case CWADS_STOPDELIVERY:
                    if (cc.getProxyingHandle() != null)
                        cc.getProxyingHandle().removeStartedInboundProxy(sender.getId());
                    break;
                case CWADS_NEW_PREVIOUS_BROKER:
                    cc.handleNewPreviousBrokerNotification(sender.getId());
                    break;
                // Unknown event types are logged only, and nothing else changes.
                default:
                    if (DEBUG)
                        debug("unknown CWADS event " + eventType);
                    break;
            }
        }
        catch (EClientNotRegistered e)
        {
            // the sending broker is gone
            if (DEBUG)
                debug("CWADS event from unregistered broker", e);
        }
        catch (IOException e)
        {
            // A malformed body is logged as a warning and not rethrown.
            BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
        }
        catch (InterruptedException e)
        {
            // The interrupt flag is restored, so the thread's owner still sees the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    /** A proxy broker sends the subscriber its first live message. */
    public void handleFirstMessageNotification(IMgram m) throws IOException
    {
        IClientContext cc = getSubscriber(m);
        if (cc != null && cc.getProxyingHandle() != null)
            cc.getProxyingHandle().addLiveInboundProxy(m.getBrokerHandle().getSenderID());
    }

    /** A proxy broker sent the subscriber its last live message. */
    public void handleLastMessageNotification(IMgram m) throws IOException
    {
        IClientContext cc = getSubscriber(m);
        if (cc != null && cc.getProxyingHandle() != null)
            cc.getProxyingHandle().removeLiveInboundProxy(m.getBrokerHandle().getSenderID());
    }

    /** The restoring broker finished all remote restore phases for the subscriber. */
    public void handleRemoteRestorePhasesDoneMgram(IMgram m) throws IOException, InterruptedException
    {
        IClientContext cc = getSubscriber(m);
        if (cc != null)
            cc.handleRemoteRestoreDone();
    }

    /** The subscriber disconnected from the sending broker, which delivers no more. */
    public void handleDeliveryFinishedNotification(IMgram m) throws IOException
    {
        IClientContext cc = getSubscriber(m);
        if (cc != null && cc.getProxyingHandle() != null)
            cc.getProxyingHandle().removeStartedInboundProxy(m.getBrokerHandle().getSenderID());
    }

    // ------------------------------------------------------------------
    // helpers
    // ------------------------------------------------------------------

    /**
     * @return the local subscriber whose id the notification carries, or null
     */
    private IClientContext getSubscriber(IMgram m) throws IOException
    {
        // The client id is the first field of the notification payload.
        long clientId = m.getPayloadInputStreamHandle().readLong();
        try
        {
            return m_reg.getClient(clientId);
        }
        catch (EClientNotRegistered e)
        {
            if (DEBUG)
                debug("notification for unregistered subscriber " + clientId);
            return null;
        }
    }

    private static void setActive(IClientContext cc, IClientContext broker)
    {
        IProxyingHandle handle = cc.getProxyingHandle();
        if (handle == null)
            return;
        // The check and the change happen under the proxy lock, so concurrent updates for the same
        // subscriber do not interleave.
        handle.lockProxy();
        try
        {
            IClientContext active = cc.getCWADSActiveBroker();
            // This broker is already recorded as active, so nothing changes.
            if (active != null && active.getId() == broker.getId())
                return;
            // locally connected subscribers stay where they are: the ping settles who wins
            if (active != null && active.getId() == cc.getId())
                return;
            if (active != null)
                cc.setCWADSActiveBroker(null, false);
            cc.setCWADSActiveBroker(broker, false);
        }
        finally
        {
            handle.unlockProxy();
        }
    }

    private static void clearActive(IClientContext cc, IClientContext broker)
    {
        IProxyingHandle handle = cc.getProxyingHandle();
        if (handle == null)
            return;
        handle.lockProxy();
        try
        {
            IClientContext active = cc.getCWADSActiveBroker();
            // Only the broker recorded as active can clear it. A disconnect from any other broker
            // is ignored.
            if (active != null && active.getId() == broker.getId())
                cc.setCWADSActiveBroker(null, false);
        }
        finally
        {
            handle.unlockProxy();
        }
    }

    /**
     * @return the name of the neighbor broker whose interbroker client cc is, or null
     */
    private static String getBrokerName(IClientContext cc)
    {
        if (cc == null || !InterbrokerHook.isSet())
            return null;
        // The neighbor is looked up by the id of its interbroker client.
        INeighbor n = Interbroker.getInterbroker().getNeighborByID(cc.getId());
        return (n == null) ? null : n.getName();
    }

    /**
     * @return the interbroker client of the neighbor whose broker uid is brokerUid, or null
     */
    private static IClientContext findNeighborClient(String brokerUid)
    {
        if (brokerUid == null || !InterbrokerHook.isSet())
            return null;
        INeighbor[] neighbors = Interbroker.getInterbroker().getAllNeighbors();
        if (neighbors == null)
            return null;
        for (int i = 0; i < neighbors.length; i++)
        {
            // Null entries and neighbors without a client are skipped.
            IClientContext client = (neighbors[i] == null) ? null : neighbors[i].getClient();
            if (client != null && brokerUid.equals(client.getUid()))
                return client;
        }
        return null;
    }
}
