package progress.message.broker.gs;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;
import progress.message.zclient.SessionConfig;

/**
 * Admin request handler for the global subscription propagation rules. The request is an op code
 * (IGSPropagationRule.GS_RULES_GET, GS_RULE_SET, GS_RULE_DELETE, GS_RULES_SET_FORWARDING)
 * followed by its arguments:
 *   GET: a topic prefix ("" for all); reply: forwarding flag, count, then id, topic and node
 *        list string of each rule
 *   SET: topic, node count, node names
 *   DELETE: topic
 *   SET_FORWARDING: boolean
 * Every reply starts with true, or with false and the error text.
 */
public class GSRulesAdmin implements IMessageHandler
{
    private AgentRegistrar m_reg;

    public GSRulesAdmin(AgentRegistrar reg)
    {
        m_reg = reg;
    }

    public void handleMessage(Session s, Envelope env)
    {
        // A message that is not a request has nothing to reply to, so it is ignored.
        if (!env.isRequest()) {
            return;
        }
        // Created before the try, so every path below ends in a reply.
        Message rep = new Message();
        try {
            Message request = env.getMessage();
            GSManager gsm = m_reg.getGSManager();
            int op = request.readInt();
            switch (op) {
                case IGSPropagationRule.GS_RULES_GET: {
                    Vector rules = gsm.getGSRules(request.readUTF());
                    // The success flag comes first, then the forwarding flag, as the class comment
                    // lays out.
                    rep.writeBoolean(true);
                    rep.writeBoolean(gsm.isForwardingEnabled());
                    rep.writeInt(rules.size());
                    Enumeration e = rules.elements();
                    while (e.hasMoreElements()) {
                        IGSPropagationRule r = (IGSPropagationRule)e.nextElement();
                        rep.writeInt(r.getID());
                        rep.writeUTF(r.getTopic());
                        rep.writeUTF(r.getToNodeListString());
                    }
                    break;
                }
                case IGSPropagationRule.GS_RULE_SET: {
                    String topic = request.readUTF();
                    Vector nodes = new Vector();
                    // The count is read once; zero or a negative count gives an empty node list.
                    for (int i = request.readInt(); i > 0; i--) {
                        nodes.addElement(request.readUTF());
                    }
                    gsm.setRule(topic, nodes);
                    rep.writeBoolean(true);
                    break;
                }
                case IGSPropagationRule.GS_RULE_DELETE:
                    gsm.deleteRule(request.readUTF());
                    rep.writeBoolean(true);
                    break;
                case IGSPropagationRule.GS_RULES_SET_FORWARDING:
                    gsm.enableForwading(request.readBoolean());
                    rep.writeBoolean(true);
                    break;
                default:
                    // Falls into the catch below, so the caller gets false and the text
                    // "java.io.IOException: Unknown global subscription rules operation" followed
                    // by the op code.
                    throw new IOException("Unknown global subscription rules operation " + op);
            }
        }
        catch (Exception e) {
            // A fresh message drops anything already written, such as the leading true of a GET
            // that failed part way.
            rep = new Message();
            String errmsg = e.getMessage();
            try {
                rep.writeBoolean(false);
                // Class name, then ": " and the message when there is one; a null message gives
                // the class name alone.
                rep.writeUTF(e.getClass().getName() + (errmsg == null ? "" : ": " + errmsg));
            }
            catch (IOException e1) {}
        }
        try {
            s.reply(rep, env);
        }
        catch (Exception e) {
            // Failed replies during broker shutdown are not logged.
            if (!Broker.isInShutdown()) {
                SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
            }
        }
    }
}
