package progress.message.broker.mqtt.agent;

import com.bradetec.mq.components.BrokerComponent;

import progress.message.broker.mqtt.proto.MessageIdMessage;
import progress.message.client.EGeneralException;
import progress.message.zclient.IJobCompletionListener;
import progress.message.zclient.ISubject;
import progress.message.zclient.Job;
import progress.message.zclient.Publication;
import progress.message.zclient.Subject;
import progress.message.broker.Config;

/**
 * Implements Zclient listener for async MQTT PUB messages.
 * Acks MQTT messages upon successful Sonic publish.
 * 
 *
 */
public class MqttPublicationListener implements IJobCompletionListener
{
  private final MqttAgentSession m_session;
  private final MessageIdMessage m_ackMessage;  // ack for this PUB

  /**
   * 
   * @param session the MQTT session that published this message
   * @param ackMessage the pub ack message
   */
  public MqttPublicationListener(MqttAgentSession session, MessageIdMessage ackMessage)
  {
    m_session = session;
    m_ackMessage = ackMessage;
  }

  /**
   * A null ack message means nothing is acknowledged to the client, whatever the outcome of the
   * publish.
   */
  @Override
  public void onJobComplete(Job job)
  {
    if (m_ackMessage != null)
    {
      // ack only if sonic publish was successful
      Publication pub = (Publication)job;

      // A non-zero status is a failed publish: the error is logged at level 2, no ack goes to the
      // client, and its resend is published again.
      if (pub.getStatus() != 0) {
        ISubject subject = new Subject(pub.getSubject());
        EGeneralException exc = Publication.buildException(pub.getStatus(), subject, pub.getMessage());

        // log error
        StringBuilder bld = new StringBuilder();
        bld.append("Failed to publish MQTT message id = " + m_ackMessage);
        bld.append(", error = " + exc.toString());
        BrokerComponent.getComponentContext().logMessage(bld.toString(), Config.WARNING);
        m_session.publishFailed(m_ackMessage);
      }
      else {
        // The client gets its ack only after the publish has succeeded.
        m_session.ackPublish(m_ackMessage);
      }

    }
  }
}
