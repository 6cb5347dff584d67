package progress.message.interbroker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.broker.BrokerSubscription;
import progress.message.broker.Config;
import progress.message.broker.IClientContext;
import progress.message.broker.durable.ESubscriptionNotFound;
import progress.message.client.EGeneralException;
import progress.message.zclient.Label;
import progress.message.zclient.Message;

/**
 * A change of a clusterwide accessible durable subscription (CWADS) that the other brokers of
 * the cluster are told of. It is queued on the interbroker event loop (processed for every
 * collective group) or sent straight to one neighbor.
 * <p>
 * The update message goes to the "CWADSUpdate" admin subject of the target broker (its
 * CWADSMessageHandler). Its body: the event type (int), the durable client's id (long), user id
 * and application id (UTF), then whether a subscription follows (boolean) and, if so, its
 * subject (UTF) and its label.
 */
final class CWADSEvent extends IBEvent
{
    private final int m_eventType;
    private final long m_clientId;
    private final String m_uid;
    private final String m_appid;
    private final String m_subject;
    private final Label m_label;

    /**
     * @param eventType the CWADS event
     * @param cc        the client context of the durable subscriber
     * @param bs        its durable subscription, null to take the client's
     * @throws ESubscriptionNotFound if there is no durable subscriber to report
     */
    CWADSEvent(int eventType, IClientContext cc, BrokerSubscription bs)
        throws ESubscriptionNotFound
    {
        // The null context is rejected before anything is read from it.
        if (cc == null)
            throw new ESubscriptionNotFound("no durable subscriber for CWADS event " + eventType);

        // A given subscription takes precedence over the client's durable one. With neither, the
        // event reports no subscription.
        BrokerSubscription sub = (bs != null) ? bs : cc.getDurableBrokerSubscription();

        m_eventType = eventType;
        m_clientId = cc.getId();
        m_uid = cc.getUid();
        m_appid = cc.getAppid();
        // Subject and label are either both set or both null. getMessage relies on this when it
        // serializes the label after the subject.
        m_subject = (sub == null) ? null : sub.getSubject().getSubjectString();
        m_label = (sub == null) ? null : sub.getLabel();
    }

    public void process(Interbroker ib)
    {
        try {
            ib.processCWADSUpdate(this);
        } catch (EGeneralException e) {
            // A failed send is only logged as a warning, so the event loop goes on with its next
            // event.
            BrokerComponent.getComponentContext().logMessage("Error sending cwads event", e, Config.WARNING);
        }
    }

    int getEventType()
    {
        return m_eventType;
    }

    long getClientId()
    {
        return m_clientId;
    }

    /**
     * @return a new update message of this event, addressed to the CWADSUpdate admin subject
     */
    Message getMessage() throws EGeneralException
    {
        // The message is addressed to the CWADSUpdate subject under the admin prefix of the broker
        // uid and the broker connect app id.
        Message msg = new Message(Config.getAdminPrefix(Config.BROKER_UID,
                                                        InterbrokerConfig.BROKER_CONNECT_APPID)
                                  + ".CWADSUpdate");
        try {
            // This field order is the wire format the receiving handler reads.
            msg.writeInt(m_eventType);
            msg.writeLong(m_clientId);
            msg.writeUTF(m_uid);
            msg.writeUTF(m_appid);
            // The flag tells the receiver whether a subject and label follow.
            msg.writeBoolean(m_subject != null);
            if (m_subject != null) {
                msg.writeUTF(m_subject);
                m_label.serialize(msg);
            }
        } catch (IOException e) {
            // The IOException becomes an EGeneralException with code 0 and the exception's text.
            throw new EGeneralException(0, e.toString());
        }
        return msg;
    }

    public String toString()
    {
        return "CWADSEvent: type= " + m_eventType + ", client= " + m_uid + "/" + m_appid
               + ", subject= " + m_subject;
    }
}
