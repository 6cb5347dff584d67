/*
 * Admin session that addresses a message to a single neighbor broker. It applies direct() to the
 * message subject with the neighbor's swizzle string, then publishes through publishInternal.
 */
package progress.message.broker.gs;

import progress.message.broker.AddrUtil;
import progress.message.broker.AgentAdminConnection;
import progress.message.broker.AgentAdminSession;
import progress.message.client.EGeneralException;
import progress.message.zclient.Envelope;
import progress.message.zclient.Message;
import progress.message.zclient.Publication;

// Admin session that publishes messages directed at a single neighbor broker.
class NeighborSwizzlerSession extends AgentAdminSession
{
  NeighborSwizzlerSession(AgentAdminConnection aac) throws EGeneralException
  {
    super(aac);
  }

  /**
   * See the docs at Session.publish too.
   */
  Publication publish(long neighbor, Message msg, int timeout, boolean ret)
    throws EGeneralException
  {
    Envelope env = buildDefaultEnvelope(msg);
    msg.setSubject(msg.getSubject().direct(AddrUtil.getSwizzleString(neighbor)));
    // Following the argument order used for the admin session in GSTransport, ret fills the
    // passthrough position and the message is published non-persistent.
    return publishInternal(env, timeout, ret, false);
  }

}
