package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.MFException;
import com.bradetec.mq.common.runtime.IBrowseToken;
import com.bradetec.mq.common.runtime.IDurableSubscriptionData;
import com.bradetec.mq.common.runtime.IMessage;
import com.bradetec.mq.common.runtime.IMessageHeader;
import com.bradetec.mq.common.runtime.IMessageHeaderToken;
import com.bradetec.mq.common.runtime.impl.RuntimeDataFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import progress.message.broker.AddrUtil;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.BrokerSubscription;
import progress.message.broker.DurableManager;
import progress.message.broker.EClientNotRegistered;
import progress.message.broker.ICCSizeTracker;
import progress.message.broker.IClientContext;
import progress.message.broker.durable.EDurableOperationException;
import progress.message.broker.durable.IDurableHeaderInfo;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.zclient.SessionConfig;

/**
 * The broker component's management operations on durable subscriptions: listing the users and
 * their subscriptions, deleting subscriptions, and browsing, searching, reading, removing and
 * trimming the messages stored for a subscription. A subscription is identified by its user, JMS
 * client id, subscription name and whether it belongs to a connection consumer; these give the
 * id of the broker's client context for the subscription.
 */
public final class DurableOperationsHelper
{
    /**
     * Set by init and cleared by destroy.
     */
    private static volatile IComponentContext m_mfContext;

    /**
     * Only static methods; no instances.
     */
    private DurableOperationsHelper()
    {
    }

    /**
     * The field is written under the class lock but read without it in getDurableManager; volatile
     * makes the write visible there.
     */
    static synchronized void init(IComponentContext mfContext)
    {
        m_mfContext = mfContext;
    }

    static synchronized void destroy()
    {
        m_mfContext = null;
    }

    // ------------------------------------------------------------------
    // subscriptions
    // ------------------------------------------------------------------

    /**
     * The users with durable subscriptions whose name starts with the prefix (all users for a
     * null or empty prefix), sorted.
     */
    public static ArrayList getUsersWithDurableSubscriptions(String userPrefix) throws MFException
    {
        DurableManager dm = getDurableManager();
        ArrayList result = new ArrayList();
        Collection uids = dm.getDurableUids();
        // The whole iteration holds the collection's monitor. Sorting happens after the lock is
        // released, on the private result list.
        synchronized (uids)
        {
            for (Iterator it = uids.iterator(); it.hasNext();)
            {
                String uid = (String)it.next();
                // A null or empty prefix matches every user.
                if (userPrefix == null || userPrefix.length() == 0 || uid.startsWith(userPrefix))
                    result.add(uid);
            }
        }
        // Natural String order, which is case-sensitive.
        Collections.sort(result);
        return result;
    }

    /**
     * The IDurableSubscriptionData of every durable subscription of the user.
     */
    public static ArrayList getDurableSubscriptions(String user) throws MFException
    {
        if (user == null)
            throw new IllegalArgumentException("null argument not supported");

        ArrayList result = new ArrayList();
        for (Iterator it = getDurableClients(getDurableManager(), user).iterator(); it.hasNext();)
        {
            IClientContext cc = (IClientContext)it.next();
            // Group subscriptions are left out of the list.
            if (cc.isGroupSubscription())
                continue;

            String appid = cc.getAppid();
            String clientID = SessionConfig.getDurableJMSClientIDFromAppid(appid);
            String subscriptionName = SessionConfig.getDurableSubNameFromAppid(appid);
            // The appid encodes the connection consumer flag. Rebuilding it with true and
            // comparing tells whether this subscription is a connection consumer's.
            boolean connectionConsumer = appid.equals(SessionConfig.createDurableAppid(clientID, subscriptionName, true));

            BrokerSubscription bs = cc.getDurableBrokerSubscription();
            // Without a broker subscription, subject and selector are null and selectorAtBroker is
            // false.
            byte[] subject = (bs == null) ? null : bs.getSubject().toByteArray();
            String selector = (bs == null) ? null : bs.getSelectorString();
            boolean selectorAtBroker = bs != null && bs.getSelectorAtBroker();

            long messageCount = 0;
            long messageSize = 0;
            // Without a size tracker the count and size stay 0. Index 0 holds the message count
            // and index 1 the total size.
            ICCSizeTracker tracker = cc.getCCSizeTracker();
            if (tracker != null)
            {
                long[] countAndSize = tracker.getMessageCountAndSize();
                messageCount = countAndSize[0];
                messageSize = countAndSize[1];
            }

            result.add(RuntimeDataFactory.createDurableSubscriptionData(cc.getUid(), clientID, subscriptionName,
                                                                       subject, selector, selectorAtBroker,
                                                                       connectionConsumer, messageCount, messageSize,
                                                                       cc.getLastConnectedTime()));
        }
        return result;
    }

    /**
     * Deletes the given subscriptions of the user (all of them when the list is null). A
     * subscription whose subscriber is connected is not deleted: after the others are deleted
     * the operation fails.
     */
    public static void deleteDurableSubscriptions(String user, ArrayList durableSubscriptions) throws MFException
    {
        if (user == null)
            throw new IllegalArgumentException("null argument not supported");

        DurableManager dm = getDurableManager();
        AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();

        // All ids are gathered before any subscription is terminated. A null list stands for every
        // durable client of the user.
        ArrayList ids = new ArrayList();
        if (durableSubscriptions == null)
        {
            for (Iterator it = getDurableClients(dm, user).iterator(); it.hasNext();)
            {
                IClientContext cc = (IClientContext)it.next();
                ids.add(Long.valueOf(cc.getId()));
            }
        }
        else
        {
            for (Iterator it = durableSubscriptions.iterator(); it.hasNext();)
            {
                IDurableSubscriptionData dsd = (IDurableSubscriptionData)it.next();
                // The id is computed from the four values and not checked. A subscription that
                // does not exist is skipped below when its client is not registered.
                ids.add(Long.valueOf(getClientId(user, dsd.getClientID(), dsd.getSubscriptionName(),
                                                 dsd.isConnectionConsumer())));
            }
        }

        ArrayList active = new ArrayList();
        for (Iterator it = ids.iterator(); it.hasNext();)
        {
            long id = ((Long)it.next()).longValue();
            IClientContext cc;
            try
            {
                cc = reg.getClient(id);
            }
            catch (EClientNotRegistered e)
            {
                continue; // already gone
            }
            // Connected and disconnecting subscribers both count as active. The loop goes on, so
            // the inactive ones are still terminated before the exception.
            if (cc.isConnected() || cc.isDisconnecting())
            {
                active.add(SessionConfig.getDurableSubNameFromAppid(cc.getAppid()));
                continue;
            }
            reg.terminateClient(id);
        }

        // The message lists the subscription names of the active subscribers only.
        if (!active.isEmpty())
            throw new MFException("Unable to delete the active durable subscriptions " + active + " of user " + user);
    }

    // ------------------------------------------------------------------
    // browsing
    // ------------------------------------------------------------------

    public static IBrowseToken createDurableBrowseTokenFromDSD(IDurableSubscriptionData dsd, Boolean isLocal) throws MFException
    {
        if (dsd == null)
            throw new IllegalArgumentException("null argument not supported");
        return createDurableBrowseToken(dsd.getUser(), dsd.getClientID(), dsd.getSubscriptionName(),
                                        Boolean.valueOf(dsd.isConnectionConsumer()), isLocal);
    }

    /**
     * Reserves a browser on the subscription's stored messages; local browses this broker's
     * store only, otherwise the browse goes on to the other brokers of the cluster.
     */
    public static IBrowseToken createDurableBrowseToken(String userId, String jmsClientId, String uniqueName,
                                                        Boolean isConnectionConsumer, Boolean local) throws MFException
    {
        // jmsClientId may be null; it is passed on into the appid.
        if (userId == null || uniqueName == null)
            throw new IllegalArgumentException("null argument not supported");

        DurableManager dm = getDurableManager();
        long clientId = getClientId(userId, jmsClientId, uniqueName,
                                    isConnectionConsumer != null && isConnectionConsumer.booleanValue());
        try
        {
            String tracking = dm.reserveBrowser(clientId, local != null && local.booleanValue());
            return RuntimeDataFactory.createBrowseToken(clientId, tracking);
        }
        catch (EDurableOperationException e)
        {
            throw mfException(e);
        }
    }

    /**
     * The next headers (IMessageHeader) of the browse, at most maxMessages; empty at the end.
     */
    public static ArrayList getBrowseMessages(IBrowseToken ibt, Integer maxMessages) throws MFException
    {
        if (ibt == null || maxMessages == null)
            throw new IllegalArgumentException("null argument not supported");

        DurableManager dm = getDurableManager();
        ArrayList result = new ArrayList();
        try
        {
            Collection infos = dm.browse(RuntimeDataFactory.getBrowseTokenClientId(ibt),
                                         RuntimeDataFactory.getBrowseTokenTracking(ibt), maxMessages.intValue());
            // A null result from the manager gives an empty list, as at the end of the browse.
            if (infos != null)
            {
                for (Iterator it = infos.iterator(); it.hasNext();)
                {
                    result.add(RuntimeDataFactory.createMessageHeaderFromDurableHeader((IDurableHeaderInfo)it.next()));
                }
            }
        }
        catch (EDurableOperationException e)
        {
            throw mfException(e);
        }
        catch (InterruptedException e)
        {
            throw interrupted(e);
        }
        return result;
    }

    /**
     * There is no null check; a null timeout fails on intValue. The manager takes tracking before
     * client id here and in unreserveBrowser, the other way round from reserve and browse.
     */
    public static void setBrowseInactiveTimeout(IBrowseToken bt, Integer timeout) throws MFException
    {
        DurableManager dm = getDurableManager();
        try
        {
            dm.setBrowserInactivityTimeout(RuntimeDataFactory.getBrowseTokenTracking(bt),
                                           RuntimeDataFactory.getBrowseTokenClientId(bt), timeout.intValue());
        }
        catch (EDurableOperationException e)
        {
            throw mfException(e);
        }
    }

    /**
     * The same tracking-then-client-id order as setBrowseInactiveTimeout.
     */
    public static void closeBrowser(IBrowseToken token) throws MFException
    {
        DurableManager dm = getDurableManager();
        try
        {
            dm.unreserveBrowser(RuntimeDataFactory.getBrowseTokenTracking(token),
                                RuntimeDataFactory.getBrowseTokenClientId(token));
        }
        catch (EDurableOperationException e)
        {
            throw mfException(e);
        }
    }

    /**
     * Deletes the subscription's messages stored up to and including the given time.
     */
    public static void trimMessages(IBrowseToken ibt, Long dateTime) throws MFException
    {
        if (ibt == null || dateTime == null)
            throw new IllegalArgumentException("null argument not supported");

        DurableManager dm = getDurableManager();
        try
        {
            dm.trimMessages(RuntimeDataFactory.getBrowseTokenClientId(ibt), dateTime.longValue());
        }
        catch (EDurableOperationException e)
        {
            throw mfException(e);
        }
        catch (InterruptedException e)
        {
            throw interrupted(e);
        }
    }

    // ------------------------------------------------------------------
    // single messages
    // ------------------------------------------------------------------

    public static IMessageHeaderToken createDurableMessageHeaderToken(String userId, String jmsClientId, String uniqueName,
                                                                      Boolean isConnectionConsumer, String messageId)
        throws MFException
    {
        if (userId == null || uniqueName == null || messageId == null)
            throw new IllegalArgumentException("null argument not supported");

        long clientId = getClientId(userId, jmsClientId, uniqueName,
                                    isConnectionConsumer != null && isConnectionConsumer.booleanValue());
        // no origination broker: the message is searched for across the cluster
        return RuntimeDataFactory.createMessageHeaderToken(messageId, clientId, null);
    }

    public static IMessageHeaderToken createDurableMessageHeaderTokenDSD(IDurableSubscriptionData dsd, String messageId)
        throws MFException
    {
        if (dsd == null)
            throw new IllegalArgumentException("null argument not supported");
        return createDurableMessageHeaderToken(dsd.getUser(), dsd.getClientID(), dsd.getSubscriptionName(),
                                               Boolean.valueOf(dsd.isConnectionConsumer()), messageId);
    }

    /**
     * The stored message (header and body) the token names.
     */
    public static IMessage getMessage(IMessageHeaderToken ht) throws MFException
    {
        if (ht == null)
            throw new IllegalArgumentException("null argument not supported");

        DurableManager dm = getDurableManager();
        try
        {
            IMgram mgram = dm.getMgram(RuntimeDataFactory.getMHTJMSMessageID(ht),
                                       RuntimeDataFactory.getMHTClientId(ht),
                                       RuntimeDataFactory.getMHTOriginationBroker(ht));
            // The message is written into memory and returned as bytes. An IOException from that
            // write becomes an MFException naming the message id.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            MgramFactory.getMgramConverter(26).deliver(mgram, out);
            return RuntimeDataFactory.createBrowseMessage(out.toByteArray());
        }
        catch (EDurableOperationException e)
        {
            throw mfException(e);
        }
        catch (InterruptedException e)
        {
            throw interrupted(e);
        }
        catch (IOException e)
        {
            MFException mfe = new MFException("Unable to read the message " + RuntimeDataFactory.getMHTJMSMessageID(ht));
            mfe.setLinkedException(e);
            throw mfe;
        }
    }

    public static void removeMessage(IMessageHeaderToken ht) throws MFException
    {
        if (ht == null)
            throw new IllegalArgumentException("null argument not supported");

        DurableManager dm = getDurableManager();
        try
        {
            dm.remove(RuntimeDataFactory.getMHTJMSMessageID(ht),
                      RuntimeDataFactory.getMHTClientId(ht),
                      RuntimeDataFactory.getMHTOriginationBroker(ht));
        }
        catch (EDurableOperationException e)
        {
            throw mfException(e);
        }
        catch (InterruptedException e)
        {
            throw interrupted(e);
        }
    }

    /**
     * The header of the stored message the token names.
     */
    public static IMessageHeader searchMessage(IMessageHeaderToken ht) throws MFException
    {
        if (ht == null)
            throw new IllegalArgumentException("null argument not supported");

        DurableManager dm = getDurableManager();
        try
        {
            IDurableHeaderInfo info = dm.search(RuntimeDataFactory.getMHTJMSMessageID(ht),
                                                RuntimeDataFactory.getMHTClientId(ht),
                                                RuntimeDataFactory.getMHTOriginationBroker(ht));
            return RuntimeDataFactory.createMessageHeaderFromDurableHeader(info);
        }
        catch (EDurableOperationException e)
        {
            throw mfException(e);
        }
        catch (InterruptedException e)
        {
            throw interrupted(e);
        }
    }

    // ------------------------------------------------------------------
    // helpers
    // ------------------------------------------------------------------

    /**
     * The durable operations need an online component and an active broker.
     */
    private static DurableManager getDurableManager() throws MFException
    {
        BrokerComponent component = BrokerComponent.getBrokerComponent();
        // A null context means init has not run or destroy has already run.
        if (component == null || m_mfContext == null)
            throw new IllegalStateException("The broker component is not initialized");
        component.validateState((short) 3);
        component.validateBrokerActive();
        return AgentRegistrar.getAgentRegistrar().getDurableManager();
    }

    /**
     * A copy of the user's durable client contexts (the manager's list changes as subscribers
     * register).
     */
    private static List getDurableClients(DurableManager dm, String user)
    {
        Collection ccs = dm.getDurableSubscriptions(user);
        // A user without durable subscriptions gives an empty list.
        if (ccs == null)
            return new ArrayList();
        // The copy is taken under the collection's monitor, so callers iterate it without holding
        // any lock.
        synchronized (ccs)
        {
            return new ArrayList(ccs);
        }
    }

    /**
     * The id of the client context of the durable subscription.
     */
    private static long getClientId(String user, String jmsClientId, String subscriptionName, boolean connectionConsumer)
    {
        // The id comes from the user and the durable appid. Every method builds it this way, so
        // the same four values always name the same client context.
        String appid = SessionConfig.createDurableAppid(jmsClientId, subscriptionName, connectionConsumer);
        return AddrUtil.stringToClientId(user, appid);
    }

    private static MFException mfException(EDurableOperationException e)
    {
        String text;
        // Known error codes get fixed text, and other codes keep the exception's own message. The
        // original exception is always linked.
        switch (e.getErrorCode())
        {
            case EDurableOperationException.UNABLE_TO_COMPLETE:
                text = "The durable operation could not be completed";
                break;
            case EDurableOperationException.SUBSCRIBER_ACTIVE:
                text = "The durable subscriber is active";
                break;
            case EDurableOperationException.MESSAGE_NOT_FOUND:
                text = "Message not found";
                break;
            case EDurableOperationException.SUBSCRIBER_NOT_FOUND:
                text = "Durable subscription not found";
                break;
            case EDurableOperationException.BROWSER_NOT_FOUND:
                text = "Browser not found or timed out";
                break;
            case EDurableOperationException.REQUEST_CANCELLED:
                text = "The durable operation was cancelled";
                break;
            default:
                text = e.getMessage();
        }
        MFException mfe = new MFException(text);
        mfe.setLinkedException(e);
        return mfe;
    }

    private static MFException interrupted(InterruptedException e)
    {
        // The interrupt status is set again so callers up the stack can still see the
        // interruption.
        Thread.currentThread().interrupt();
        MFException mfe = new MFException("The durable operation was interrupted");
        mfe.setLinkedException(e);
        return mfe;
    }
}
