package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.mq.components.BrokerManagementNotificationsHelper;

import java.io.IOException;

import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.ISubject;
import progress.message.zclient.Message;
import progress.message.zclient.Session;
import progress.message.zclient.SessionConfig;

/**
 * report sender blocked, incoming message on an administrative subject.
 * the message will contain a string list of queue names where the sender may be blocking.
 * 
 */
class ReportSenderBlocked extends DebugObject implements IMessageHandler {

  private AgentRegistrar m_reg;

  /**
   * constructor
   * 
   * @param reg
   *          AgentRegistrar
   */
  ReportSenderBlocked(AgentRegistrar reg) {
    super(!DebugState.GLOBAL_DEBUG_ON ? null : "ReportPublisherBlocked");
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
    ISubject subject = null;
    String[] blockingQueues = null;
    try {
      Message msg = env.getMessage();
      subject = msg.getSubject();
      
      // The body is an int count followed by that many UTF queue names; a count of zero still
      // sends the notification with an empty list.
      blockingQueues = new String[msg.readInt()];
      
      for (int i=0; i<blockingQueues.length; i++) {
        blockingQueues[i] = msg.readUTF();
      }

      // notify that the sender may block
      String senderUid = SessionConfig.getUidFromAdminSubject(subject);
      // The sender is identified by the admin subject the message arrived on, not by anything in
      // the body.
      String senderAppid = SessionConfig.getAppidFromAdminSubject(subject);

      try {
        // The connect id in the notification comes from the appid taken from the subject.
        IClientContext senderCC = m_reg.getClient(SessionConfig.stringToClientId(senderUid, senderAppid));
        BrokerManagementNotificationsHelper.sendFlowControlSendPauseNotification(Config.BROKER_NAME,
            senderCC, SessionConfig.getConnectIDFromSessionAppID(senderAppid), blockingQueues);
      } catch (EClientNotRegistered e) {
        //client must have already disconnected, so don't do anything;
      }
    } catch (IOException e) {
      // A read failure part way through the list aborts before any notification, so a partial list
      // is never reported.
      BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
    }
  }

}
