/*
 * Lists the subscriptions of the requesting client that match a subject pattern. The client id
 * comes from the admin subject the request was addressed to, and the pattern comes from the
 * request body. The registrar supplies the matching subscriptions and the client's session
 * version, which decides which fields each entry carries.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.util.Vector;

import progress.message.client.EGeneralException;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

public final class GetSubscriptions
implements IMessageHandler {
    private AgentRegistrar m_reg;

    GetSubscriptions(AgentRegistrar reg) {
        this.m_reg = reg;
    }

    public void handleMessage(Session s, Envelope env) {
        try {
            long requestor = AddrUtil.getIdFromAdmin(env.getSubject());
            String pattern = env.getMessage().readUTF();
            Message rep = new Message();
            try {
                byte clientVer = this.m_reg.getClient(requestor).getClientSessionVer();
                // The reply is the count followed by each subject and label. Clients at session
                // version 25 or higher also get the strict-order flag, and 27 or higher also the
                // flow-to-disk int, so version 26 receives the flag but not the int.
                Vector v = this.m_reg.subscriptions(requestor, pattern);
                int size = v.size();
                rep.writeInt(size);
                for (int i = 0; i < size; ++i) {
                    BrokerSubscription bs = (BrokerSubscription)v.elementAt(i);
                    rep.writeUTF(bs.getSubject().getSubjectString());
                    bs.getLabel().serialize(rep);
                    if (clientVer >= 25) {
                        rep.writeBoolean(bs.getDurableStrictMessageOrder());
                    }
                    if (clientVer < 27) continue;
                    rep.writeInt(bs.getFlowToDisk());
                }
            }
            catch (EInvalidSubjectSyntax e) {
                // -1 in place of the count tells the client the pattern was invalid. The 0 sent
                // for an unregistered client looks the same as an empty list.
                rep.writeInt(-1);
            }
            catch (EClientNotRegistered e) {
                rep.writeInt(0);
            }
            s.reply(rep, env);
        }
        catch (EInvalidAdminAddress e) {
            // A request whose subject yields no client id is logged and gets no reply.
            BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
        }
        catch (EGeneralException e) {
            if (!Broker.isInShutdown()) {
                BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
            }
        }
        catch (IOException e) {
            if (!Broker.isInShutdown()) {
                BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
            }
        }
    }
}
