/*
 * Adds two ways to send to a single broker. Each builds the default envelope, rewrites the message
 * subject into a direct address made from the broker's swizzled id, and then hands the envelope to
 * the base session's publish or solicit path.
 */
package progress.message.gr;

import progress.message.broker.AddrUtil;
import progress.message.broker.AgentAdminConnection;
import progress.message.broker.AgentAdminSession;
import progress.message.client.EGeneralException;
import progress.message.zclient.Envelope;
import progress.message.zclient.Message;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Publication;
import progress.message.zclient.Solicitation;

/**
 * A 'router access' session.
 */
class RouterSession extends AgentAdminSession {
    RouterSession(AgentAdminConnection aac) throws EGeneralException {
        super(aac);
    }

    /**
     * Publish a message to be consumed only by the specified broker.
     */
    Publication publish(long swizzledBrokerUID, Message msg, int tmo, boolean hot)
            throws EGeneralException {
        Envelope env = buildDefaultEnvelope(msg);

        // setSubject is called on the caller's message, so that message keeps the direct subject
        // after the call.
        String directAddr = AddrUtil.getSwizzleString(swizzledBrokerUID);
        msg.setSubject(msg.getSubject().direct(directAddr));

        return publishInternal(env, tmo, hot, false);
    }

    /**
     * Solicit the specified broker for a message.
     */
    Solicitation solicit(long swizzledBrokerUID, Message msg, MessageHandler mh, int tmo)
            throws EGeneralException {
        Envelope env = buildDefaultEnvelope(msg);

        String directAddr = AddrUtil.getSwizzleString(swizzledBrokerUID);
        msg.setSubject(msg.getSubject().direct(directAddr));

        return solicitInternal(env, mh, tmo);
    }
}
