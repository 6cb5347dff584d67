/*
 * Handles a notice on an administrative subject that a sender may resume. It takes the sender's
 * uid and appid from the message subject, resolves the registered client, and sends a flow-control
 * send-resume notification for that client's connection id. The blocked counterpart reads a queue
 * list from the body; this one reads no body.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerManagementNotificationsHelper;

import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.ISubject;
import progress.message.zclient.Message;
import progress.message.zclient.Session;
import progress.message.zclient.SessionConfig;

class ReportSenderUnblocked extends DebugObject implements IMessageHandler {
  private AgentRegistrar m_reg;

  /**
   * constructor
   * 
   * @param reg
   *          AgentRegistrar
   */
  ReportSenderUnblocked(AgentRegistrar reg) {
    super(!DebugState.GLOBAL_DEBUG_ON ? null : "ReportSenderUnblocked");
    m_reg = reg;
  }

  /**
   * handle this message
   * 
   * @param context
   *          the broker session
   * @param env
   *          the message envelope
   */
  public void handleMessage(Session context, Envelope env) {
    Message msg = env.getMessage();
    // Only the subject is used. The message body is never read, so this handler has no IOException
    // path.
    ISubject subject = msg.getSubject();

    // notify that the sender may resume sending
    String senderUid = SessionConfig.getUidFromAdminSubject(subject);
    String senderAppid = SessionConfig.getAppidFromAdminSubject(subject);
    try {
      // The uid and appid are combined into the registrar's client id. If that client is no longer
      // registered, no resume notification is sent.
      IClientContext senderCC = m_reg.getClient(SessionConfig.stringToClientId(senderUid, senderAppid));
      BrokerManagementNotificationsHelper.sendFlowControlSendResumeNotification(Config.BROKER_NAME,
          senderCC, SessionConfig.getConnectIDFromSessionAppID(senderAppid));
    } catch (EClientNotRegistered e) {
      // must have already disconnected
    }
  }
}
