/*
 * Reads a client id from an incoming message, looks up that client in the registrar, and has the
 * client's publish limiter raise an unblocked event. A client that is no longer registered is
 * skipped silently, and an IOException is logged as a warning.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

class ReportPublisherUnblocked extends DebugObject implements IMessageHandler {
  private AgentRegistrar m_reg;

  /**
   * constructor, just sets the topic registry for use later
   * 
   * @param reg
   *          AgentRegistrar
   */
  ReportPublisherUnblocked(AgentRegistrar reg) {
    super(!DebugState.GLOBAL_DEBUG_ON ? null : "ReportPublisherUnblocked");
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
    try {
      Message msg = env.getMessage();
      long cid = msg.readLong();
      // getClient throws EClientNotRegistered for an unknown id. The empty catch below turns that
      // into a no-op, so a client that has already gone causes no event and no log entry.
      IClientContext client = m_reg.getClient(cid);
      
      if (DEBUG) {
        debug("Processing unblocked event from " + cid);
      }

      client.getPublishLimiter().generateUnblockedEvent();
      
    } catch (EClientNotRegistered e) {

    } catch (IOException e) {
      BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
    }
  }
}
