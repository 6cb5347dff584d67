/*
 * Returns a detailed listing of the requesting client's subscriptions that match a subject
 * pattern, with the same request handling, count, error codes and version rules as the plain
 * subscription listing. After the subject and label, each entry adds an optional selector string
 * and whether the selector is evaluated at the broker. It also adds an optional subscription name
 * derived from the owning client's application id.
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

public final class GetSubscriptionsInfo
implements IMessageHandler {
    private AgentRegistrar m_reg;

    GetSubscriptionsInfo(AgentRegistrar reg) {
        this.m_reg = reg;
    }

    public void handleMessage(Session s, Envelope env) {
        try {
            long requestor = AddrUtil.getIdFromAdmin(env.getSubject());
            String pattern = env.getMessage().readUTF();
            Message rep = new Message();
            try {
                byte clientVer = this.m_reg.getClient(requestor).getClientSessionVer();
                BrokerSubscription bs = null;
                String subName = null;
                String selector = null;
                Vector v = this.m_reg.subscriptions(requestor, pattern);
                int size = v.size();
                // The reader parses entries strictly in this field order, so a new field has to be
                // added on both sides in the same place and, for older clients, behind a
                // session-version check.
                rep.writeInt(size);
                for (int i = 0; i < size; ++i) {
                    bs = (BrokerSubscription)v.elementAt(i);
                    rep.writeUTF(bs.getSubject().getSubjectString());
                    bs.getLabel().serialize(rep);
                    // Optional strings are sent as a boolean presence flag, followed by the string
                    // only when the flag is true.
                    if ((selector = bs.getSelectorString()) == null) {
                        rep.writeBoolean(false);
                    } else {
                        rep.writeBoolean(true);
                        rep.writeUTF(selector);
                    }
                    rep.writeBoolean(bs.getSelectorAtBroker());
                    subName = null;
                    // No name is sent when the subscription has no client or the client has no
                    // application id.
                    if (bs.getClient() != null && bs.getClient().getAppid() != null) {
                        subName = DurableSubscriptionUtil.getSubscriptionName(bs.getClient().getAppid());
                    }
                    if (subName == null) {
                        rep.writeBoolean(false);
                    } else {
                        rep.writeBoolean(true);
                        rep.writeUTF(subName);
                    }
                    // Version 25 and above get the strict-order flag; 27 and above also get the
                    // flow-to-disk int.
                    if (clientVer >= 25) {
                        rep.writeBoolean(bs.getDurableStrictMessageOrder());
                    }
                    if (clientVer < 27) continue;
                    rep.writeInt(bs.getFlowToDisk());
                }
            }
            catch (EInvalidSubjectSyntax e) {
                // -1 marks an invalid pattern, while 0 for an unregistered client cannot be told
                // apart from no matches.
                rep.writeInt(-1);
            }
            catch (EClientNotRegistered e) {
                rep.writeInt(0);
            }
            s.reply(rep, env);
        }
        catch (EInvalidAdminAddress e) {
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
