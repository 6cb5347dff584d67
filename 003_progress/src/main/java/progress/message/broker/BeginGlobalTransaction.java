package progress.message.broker;

import java.io.IOException;

import progress.message.client.EXADuplicateXidException;
import progress.message.xa.XidImpl;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.ISubject;
import progress.message.zclient.Message;
import progress.message.zclient.Session;
import progress.message.zclient.SessionConfig;

/**
 * IMessageHandler implementation for BeginGlobalTransaction.
 * The request contains the XID; the reply contains a status code
 * followed by the transaction id (-1 on a duplicate XID).
 */
public final class BeginGlobalTransaction implements IMessageHandler {

    BeginGlobalTransaction(AgentRegistrar reg) {
        m_reg = reg;
    }
    
    /**
     * BeginGlobalTransaction received
     * @see IMessageHandler#handleMessage(Session, Envelope)
     */
    public void handleMessage(Session s, Envelope env) {
        try {
            Message     req  = env.getMessage();
            ISubject    subj = req.getSubject();
            
            Object xid  = req.readObject(XidImpl.SERIAL_FILTER);
            String uid  = subj.extractSubjectLevel(2);
            String appid = subj.extractSubjectLevel(3);

            // now create the reply
            Message rep = new Message();
            
            try {
                int tid = m_reg.getTransactionMgr().beginTxn(uid, appid, xid);
                rep.writeShort(Config.TXN_SUCCESS);
                rep.writeInt(tid);
            } catch (InterruptedException e2) {
            	Thread.currentThread().interrupt();
            	return;
            } catch (EXADuplicateXidException e3) {
                rep.writeShort(Config.TXN_XA_DUPLICATE_XID);
                rep.writeInt(-1);
            }
            // reuse the old reply Envelope
            s.reply(rep, env);
            
        } catch (IOException e) {
            // client timeouts or other errors in the connection result in errors
            // here. We don't want to log errors in this case.
            if (!Broker.isInShutdown()) {
                SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
            }
        } catch (ClassNotFoundException e) {
            SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
        }
    }
    
    /**
     * reference to the AgentRegistrar
     */
    private AgentRegistrar m_reg;
}
