/*
 * Commits a transaction for a broker request and replies with a status code. The handler reads an
 * xid, a transaction id and a start-new flag from the request, then commits through the
 * registrar's transaction manager. If the flag is set, it begins a new transaction for the same
 * xid. Each failure maps to its own status in the reply, which is sent in a separate step so error
 * outcomes still reach the client.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.client.EGeneralException;
import progress.message.client.EXADuplicateXidException;
import progress.message.client.EXAThereIsNoXidException;
import progress.message.xa.XidImpl;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.ISubject;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

/**
 * Commit Message Handler.
 */
public final class CommitGlobalTransaction implements IMessageHandler {
    /**
     * agent registrar.
     */
    private AgentRegistrar m_reg = null;

    /**
     * constructor.
     */
    CommitGlobalTransaction(AgentRegistrar reg)
    {
        m_reg = reg;
    }

    public void handleMessage(Session s, Envelope env) {
        Message rep = new Message();

        try {
            Message req = env.getMessage();

            // The client id is parsed from the envelope's admin subject; a bad address yields
            // TXN_PARAM_ERR.
            long clientId = AddrUtil.getIdFromAdmin(env.getSubject());

            // The fields must be read in the sender's write order: xid object, int transaction id,
            // then boolean flag.
            Object xid = req.readObject(XidImpl.SERIAL_FILTER); // use to identify branch

            int tid = req.readInt();

            boolean startTx = req.readBoolean();

            m_reg.getTransactionMgr().commitTxn(tid, xid, clientId );

            //
            //  commit successful and new starttx flag set, so start new txn
            //
            int newTx = 0;
            if(startTx)
            {
                ISubject subj = req.getSubject();
                // Levels 2 and 3 of the request subject supply the user and application ids for
                // the new transaction.
                String uid = subj.extractSubjectLevel(2);
                String appid = subj.extractSubjectLevel(3);
                newTx = m_reg.getTransactionMgr().beginTxn(uid, appid, xid);
            }
            rep.writeShort(Config.TXN_SUCCESS);
            // The new transaction id follows the success code only when the flag was set, so the
            // reply's length depends on the request.
            if(startTx)
            {
                rep.writeInt(newTx);
            }

        } catch (InterruptedException e) {
        	// The interrupt flag is restored, and the method returns without sending any reply.
        	Thread.currentThread().interrupt();
            return;
        } catch (EInvalidAdminAddress e) {
        	rep.writeShort(Config.TXN_PARAM_ERR);
        } catch (ClassNotFoundException e) {
        	rep.writeShort(Config.TXN_PARAM_ERR);
        } catch (EXAThereIsNoXidException e) {
            rep.writeShort(Config.TXN_XA_NO_XID);
        } catch (ETxnNotFound e) {
            rep.writeShort(Config.TXN_NOT_FOUND);
        } catch (ETxnSequenceError e) {
            rep.writeShort(Config.TXN_SEQ_ERR);
        } catch (ETxnAborted e) {
            rep.writeShort(Config.TXN_ABORT);
        } catch (ETxnAccessViolation e) {
            rep.writeShort(Config.TXN_ACC_VIOL);
        } catch (EXADuplicateXidException e) {
        	rep.writeShort(Config.TXN_XA_DUPLICATE_XID);
        } catch (IOException e) {
            rep.writeShort(Config.TXN_PARAM_ERR);
        }

        try {
            s.reply(rep, env);
        } catch (EGeneralException e) {
        	// Reply failures are logged only when the broker is not shutting down.
        	if (! Broker.isInShutdown() )
        	{
        		BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
        	}
        }
    }

}
