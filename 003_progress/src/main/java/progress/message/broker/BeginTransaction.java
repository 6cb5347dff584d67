package progress.message.broker;

import java.io.IOException;

import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.ISubject;
import progress.message.zclient.Message;
import progress.message.zclient.Session;
import progress.message.zclient.SessionConfig;

/**
 * IMessageHandler implementation for BeginTransaction
 */
public final class BeginTransaction implements IMessageHandler {

    BeginTransaction(AgentRegistrar reg) {
        m_reg = reg;
    }
    
    /**
     * BeginTransaction notification received.
     * @see IMessageHandler#handleMessage(Session, Envelope)
     */
    public void handleMessage(Session s, Envelope env) {
        
        try {
            Message     req  = env.getMessage();
            ISubject    subj = req.getSubject();
            // Subject levels 2 and 3 carry uid and appid.
            String uid  = subj.extractSubjectLevel(2);
            String appid = subj.extractSubjectLevel(3);
            // now create the reply
            Message rep = new Message();
            // The reply is just the int transaction id, with no status short in front, unlike
            // BeginGlobalTransaction.
            rep.writeInt(m_reg.getTransactionMgr().beginTxn(uid, appid));
            // reuse the old reply Envelope
            s.reply(rep, env);
        } catch (InterruptedException e2) {
            // Restores the interrupt flag; no reply is sent.
            Thread.currentThread().interrupt();
            return;
        } catch (IOException e) {
            // client timeouts or other errors in the connection result in errors
            // here. We don't want to log errors in this case.
            if (!Broker.isInShutdown()) {
                SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
            }
        }
    }
    
    /**
     * reference to the AgentRegistrar
     */
    private AgentRegistrar m_reg;
    
}
