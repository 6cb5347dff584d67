/*
 * Handles a request to join a global XA transaction by reading a filtered serialized xid and an
 * int transaction id from the request, and taking the user and application ids from subject levels
 * 2 and 3. It asks the transaction manager to join them and replies with one short status code.
 * Known transaction errors become codes in the reply, while I/O and class-loading failures are
 * logged instead.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.client.EXAThereIsNoXidException;
import progress.message.xa.XidImpl;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.ISubject;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

/**
 * <p>
 * Handler to process requests about distributed XA transactions. It asks the
 * Broker's {@link TransactionMgr} to join a global xid and replies with a
 * status code.</p>
 */
public final class JoinGlobalTransaction implements IMessageHandler {
    
    // constructor
    JoinGlobalTransaction(AgentRegistrar reg) {
        m_reg = reg;
    }

	@Override
	public void handleMessage(Session s, Envelope env) {
		try {
            Message req = env.getMessage();
            ISubject subj = req.getSubject();

  			// Fields are read in stream order, so the xid must come before the int transaction id.
  			Object xid = req.readObject(XidImpl.SERIAL_FILTER);
			int tid = req.readInt();
			String uid = subj.extractSubjectLevel(2);
			String appid = subj.extractSubjectLevel(3);
			
            // Each of the join outcomes below writes exactly one status short into this reply.
            Message rep = new Message();
			try { 
				m_reg.getTransactionMgr().joinTxn(uid, appid, xid, tid);
				rep.writeShort(Config.TXN_SUCCESS);
            } catch (EXAThereIsNoXidException e) {
                rep.writeShort(Config.TXN_XA_NO_XID);
            } catch (ETxnNotFound e) {
                rep.writeShort(Config.TXN_NOT_FOUND);
            } catch (ETxnSequenceError e) {
                rep.writeShort(Config.TXN_SEQ_ERR);
            } 
			
			s.reply(rep, env);
		} catch(IOException e) {
			if(Broker.isInShutdown())
			{ return; } // don't print any annoying error if shutting down
			BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
		}
			catch (ClassNotFoundException e)
			{ BrokerComponent.getComponentContext().logMessage(e, Config.WARNING); }
        catch(InterruptedException e)
        {
            // Restores the thread's interrupt flag so code up the stack still sees it; no reply is
            // sent on this path.
            Thread.currentThread().interrupt();
		}
	}


	private AgentRegistrar m_reg;
}
