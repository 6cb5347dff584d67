/*
 * Handles a plain commit request, which holds a transaction number and a start-new flag. It
 * commits for the user id taken from the admin subject and replies with a success or error status
 * code. A new transaction is begun, with its number appended to the reply, only after a successful
 * commit when the flag is set. Interrupts end the handler without a reply, and addressing and I/O
 * failures are logged.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.client.EGeneralException;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.ISubject;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

/**
 * Commit Message Handler.
 */
public final class CommitTransaction implements IMessageHandler {
    /**
     * agent registrar.
     */
    private AgentRegistrar m_reg = null;

    /**
     * constructor.
     */
    CommitTransaction(AgentRegistrar reg)
    {
        m_reg = reg;
    }

    public void handleMessage(Session s, Envelope env) {
        boolean commitSuccess = false;
        int tid=0;       // real value may not have been set for all code paths below

        try {
            Message rep = new Message();

            // The user id is taken from the envelope subject before the body is read, so an
            // invalid admin address stops the handler before any commit.
            int uid = AddrUtil.getUidFromAdmin(env.getSubject());

            tid = env.getMessage().readInt();
            boolean startTx = env.getMessage().readBoolean();
            try {
                // The commit returns nothing used here; success is assumed whenever no exception
                // is thrown.
                m_reg.getTransactionMgr().commit(tid, uid);

                rep.writeShort(Config.TXN_SUCCESS);
                commitSuccess = true;

            } catch (InterruptedException e) {
            	Thread.currentThread().interrupt();
            	return;
            } catch (ETxnNotFound e) {
                rep.writeShort(Config.TXN_NOT_FOUND);
            } catch (ETxnSequenceError e) {
                rep.writeShort(Config.TXN_SEQ_ERR);
            } catch (ETxnAborted e) {
                // Unlike the handlers that carry a transaction id, an aborted transaction here
                // does not allow a new transaction to be begun.
                rep.writeShort(Config.TXN_ABORT);
            } catch (ETxnAccessViolation e) {
                rep.writeShort(Config.TXN_ACC_VIOL);
            } catch (EGeneralException e) {
                rep.writeShort(Config.TXN_REQDATA_ERR);
            } catch (IOException e) {
                rep.writeShort(Config.TXN_PARAM_ERR);
            }

            //
            // commit successful and new starttx flag set, so start new txn
            //
            if(commitSuccess && startTx)
            {
                int newTx = 0;
                ISubject subj = env.getMessage().getSubject();
                String id = Config.getUidFromAdminSubject(subj);
                String appid = Config.getAppidFromAdminSubject(subj);
                // The new transaction reuses the committed transaction number and the user and
                // application ids parsed from the request subject.
                newTx = m_reg.getTransactionMgr().beginTxn(tid, id, appid);
                rep.writeInt(newTx);
            }

            s.reply(rep, env);

        } catch (InterruptedException e) {
        	// Restores the interrupt flag and leaves without replying.
        	Thread.currentThread().interrupt();
            return;
        } catch (EInvalidAdminAddress e) {
            BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
        } catch (IOException e) {
        	/* not logged while the broker is shutting down */
        	if (!Broker.isInShutdown())
        	{
        		// I/O failures while reading or replying are logged as warnings unless the broker
        		// is shutting down.
        		BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
        	}
        }
    }
}
