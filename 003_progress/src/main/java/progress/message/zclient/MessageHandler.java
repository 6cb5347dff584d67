package progress.message.zclient;

import com.bradetec.ws.util.WSAClusteringHelper;
import progress.message.broker.AbortGlobalTransaction;
import progress.message.broker.AbortTransaction;
import progress.message.broker.AgentAdminConnection;
import progress.message.broker.AgentQueueProcessor;
import progress.message.broker.BeginGlobalTransaction;
import progress.message.broker.BeginTransaction;
import progress.message.broker.CheckUnsubscribeDurable;
import progress.message.broker.ClientLGSettingHandler;
import progress.message.broker.CommitChannelTransactionNoDup;
import progress.message.broker.CommitGlobalTransaction;
import progress.message.broker.CommitTransaction;
import progress.message.broker.CommitTransactionNoDup;
import progress.message.broker.DelDurableSubscriptions;
import progress.message.broker.DelDynamicRoutes;
import progress.message.broker.DelRouting;
import progress.message.broker.DeleteChannelTransactionNoDup;
import progress.message.broker.GetConnectionID;
import progress.message.broker.GetConnectionInfo;
import progress.message.broker.GetConnections;
import progress.message.broker.GetDurableSubscriptionUserIds;
import progress.message.broker.GetDurableSubscriptions;
import progress.message.broker.GetDynamicRoutes;
import progress.message.broker.GetInDoubtTransactions;
import progress.message.broker.GetInterbrokerConfig;
import progress.message.broker.GetNeighborSubscriptions;
import progress.message.broker.GetPreparedBranchesInfo;
import progress.message.broker.GetPreparedGlobalTransactions;
import progress.message.broker.GetRemoteSubscriptions;
import progress.message.broker.GetRoutingNodeName;
import progress.message.broker.GetStats;
import progress.message.broker.GetStatsInfo;
import progress.message.broker.GetSubjects;
import progress.message.broker.GetSubscriptions;
import progress.message.broker.GetSubscriptionsInfo;
import progress.message.broker.IsOperationAllowed;
import progress.message.broker.IsThereXid;
import progress.message.broker.JoinGlobalTransaction;
import progress.message.broker.PrepareGlobalTransaction;
import progress.message.broker.PrepareTransaction;
import progress.message.broker.ReportPublisherBlocked;
import progress.message.broker.ReportPublisherUnblocked;
import progress.message.broker.ReportSenderBlocked;
import progress.message.broker.ReportSenderUnblocked;
import progress.message.broker.ResetBrokerLog;
import progress.message.broker.ResetStats;
import progress.message.broker.ResolveError;
import progress.message.broker.ResumeGlobalTransaction;
import progress.message.broker.SetRouting;
import progress.message.broker.StartDelivery;
import progress.message.broker.StopDelivery;
import progress.message.broker.Subscribe;
import progress.message.broker.SubscribeP28;
import progress.message.broker.SuspendGlobalTransaction;
import progress.message.broker.TunnelingChannel;
import progress.message.broker.Unsubscribe;
import progress.message.broker.UnsubscribeAll;
import progress.message.broker.UnsubscribeDurable;
import progress.message.broker.UnsubscribeP28;
import progress.message.broker.UpdateChannelTransactionNoDup;
import progress.message.broker.stomp.agent.StompSubscriptionHandler;
import progress.message.dd.ClearAdminHandler;

public class MessageHandler implements IMessageHandler
{
    private String m_name;
    private boolean m_guaranteed;
    private int m_numSMPThreads;
    private boolean m_okToInterrupt;
    private boolean m_interrupted;
    private IMessageHandler m_ctorArg0;
    private boolean m_ctorArg1;
    private boolean m_ctorArg2;

    public MessageHandler(IMessageHandler arg0, boolean arg1, boolean arg2)
    {
        m_ctorArg0 = arg0;
        m_ctorArg1 = arg1;
        m_ctorArg2 = arg2;
    }

    public MessageHandler(Object arg0, boolean arg1, boolean arg2)
    {
        m_ctorArg0 = arg0;
        m_ctorArg1 = arg1;
        m_ctorArg2 = arg2;
    }

    public MessageHandler(Object arg0)
    {
        m_ctorArg0 = arg0;
    }

    public MessageHandler(AgentAdminConnection arg0)
    {
        m_ctorArg0 = arg0;
    }

    public MessageHandler(Object arg0)
    {
        m_ctorArg0 = arg0;
    }

    public MessageHandler(Object arg0)
    {
        m_ctorArg0 = arg0;
    }

    public MessageHandler(Session arg0)
    {
        m_ctorArg0 = arg0;
    }

    public void setName(String arg0)
    {
        m_name = arg0;
    }

    public void setGuaranteed(boolean arg0)
    {
        m_guaranteed = arg0;
    }

    public IJobResolver getSession()
    {
        return null;
    }

    public boolean isGuaranteed()
    {
        return m_guaranteed;
    }

    public boolean isJMS()
    {
        return false;
    }

    public Object bind(String arg0)
    {
        return null;
    }

    public void assignConnection(Connection arg0)
    {
    }

    public MessageHandler deassignConnection()
    {
        return null;
    }

    public boolean isVisible()
    {
        return false;
    }

    public Object unbind(String arg0)
    {
        return null;
    }

    public void bind(String arg0, Object arg1)
    {
    }

    public void bind(String arg0, IMessageHandler arg1)
    {
    }

    public void unbind(String arg0, IMessageHandler arg1)
    {
    }

    public void bind(String arg0, Subscribe arg1)
    {
    }

    public Object bind(String arg0, SubscribeP28 arg1)
    {
        return null;
    }

    public Object bind(String arg0, ResolveError arg1)
    {
        return null;
    }

    public Object bind(String arg0, GetSubscriptions arg1)
    {
        return null;
    }

    public Object bind(String arg0, GetSubscriptionsInfo arg1)
    {
        return null;
    }

    public Object bind(String arg0, GetRemoteSubscriptions arg1)
    {
        return null;
    }

    public Object bind(String arg0, GetNeighborSubscriptions arg1)
    {
        return null;
    }

    public void bind(String arg0, Unsubscribe arg1)
    {
    }

    public Object bind(String arg0, UnsubscribeP28 arg1)
    {
        return null;
    }

    public Object bind(String arg0, UnsubscribeAll arg1)
    {
        return null;
    }

    public Object bind(String arg0, UnsubscribeDurable arg1)
    {
        return null;
    }

    public Object bind(String arg0, CheckUnsubscribeDurable arg1)
    {
        return null;
    }

    public Object bind(String arg0, GetInDoubtTransactions arg1)
    {
        return null;
    }

    public Object bind(String arg0, GetStats arg1)
    {
        return null;
    }

    public Object bind(String arg0, GetStatsInfo arg1)
    {
        return null;
    }

    public void bind(String arg0, GetSubjects arg1)
    {
    }

    public Object bind(String arg0, ResetStats arg1)
    {
        return null;
    }

    public Object bind(String arg0, IsOperationAllowed arg1)
    {
        return null;
    }

    public void bind(String arg0, StartDelivery arg1)
    {
    }

    public void bind(String arg0, StopDelivery arg1)
    {
    }

    public Object bind(String arg0, ClearAdminHandler arg1)
    {
        return null;
    }

    public void bind(String arg0, ReportPublisherBlocked arg1)
    {
    }

    public void bind(String arg0, ReportPublisherUnblocked arg1)
    {
    }

    public void bind(String arg0, ReportSenderBlocked arg1)
    {
    }

    public void bind(String arg0, ReportSenderUnblocked arg1)
    {
    }

    public Object bind(String arg0, SetRouting arg1)
    {
        return null;
    }

    public Object bind(String arg0, DelRouting arg1)
    {
        return null;
    }

    public Object bind(String arg0, GetDynamicRoutes arg1)
    {
        return null;
    }

    public Object bind(String arg0, DelDynamicRoutes arg1)
    {
        return null;
    }

    public Object bind(String arg0, GetConnections arg1)
    {
        return null;
    }

    public Object bind(String arg0, GetInterbrokerConfig arg1)
    {
        return null;
    }

    public Object bind(String arg0, TunnelingChannel arg1)
    {
        return null;
    }

    public Object bind(String arg0, GetConnectionInfo arg1)
    {
        return null;
    }

    public Object bind(String arg0, ResetBrokerLog arg1)
    {
        return null;
    }

    public Object bind(String arg0, GetConnectionID arg1)
    {
        return null;
    }

    public Object bind(String arg0, GetDurableSubscriptionUserIds arg1)
    {
        return null;
    }

    public Object bind(String arg0, GetDurableSubscriptions arg1)
    {
        return null;
    }

    public Object bind(String arg0, DelDurableSubscriptions arg1)
    {
        return null;
    }

    public Object bind(String arg0, GetRoutingNodeName arg1)
    {
        return null;
    }

    public void bind(String arg0, ClientLGSettingHandler arg1)
    {
    }

    public void setNumSMPThreads(int arg0)
    {
        m_numSMPThreads = arg0;
    }

    public void bind(String arg0, BeginTransaction arg1)
    {
    }

    public void bind(String arg0, AbortTransaction arg1)
    {
    }

    public void bind(String arg0, CommitTransaction arg1)
    {
    }

    public void bind(String arg0, CommitTransactionNoDup arg1)
    {
    }

    public Object bind(String arg0, CommitChannelTransactionNoDup arg1)
    {
        return null;
    }

    public Object bind(String arg0, UpdateChannelTransactionNoDup arg1)
    {
        return null;
    }

    public Object bind(String arg0, DeleteChannelTransactionNoDup arg1)
    {
        return null;
    }

    public void bind(String arg0, PrepareTransaction arg1)
    {
    }

    public void bind(String arg0, BeginGlobalTransaction arg1)
    {
    }

    public void bind(String arg0, ResumeGlobalTransaction arg1)
    {
    }

    public void bind(String arg0, JoinGlobalTransaction arg1)
    {
    }

    public void bind(String arg0, SuspendGlobalTransaction arg1)
    {
    }

    public void bind(String arg0, PrepareGlobalTransaction arg1)
    {
    }

    public void bind(String arg0, CommitGlobalTransaction arg1)
    {
    }

    public void bind(String arg0, AbortGlobalTransaction arg1)
    {
    }

    public void bind(String arg0, GetPreparedGlobalTransactions arg1)
    {
    }

    public void bind(String arg0, GetPreparedBranchesInfo arg1)
    {
    }

    public void bind(String arg0, IsThereXid arg1)
    {
    }

    public int getQueueSize()
    {
        return 0;
    }

    public void setOkToInterrupt(boolean arg0)
    {
        m_okToInterrupt = arg0;
    }

    public boolean wasInterrupted()
    {
        return false;
    }

    public void setInterrupted(boolean arg0)
    {
        m_interrupted = arg0;
    }

    public void replaceHandler(MessageHandler arg0)
    {
    }

    public void bind(ISubject arg0, StompSubscriptionHandler arg1)
    {
    }

    public void bind(Subject arg0)
    {
    }

    public void getMessageQueue()
    {
    }
}
