/*
 * Handles a commit request that carries channel details: it reads the transaction number, a
 * start-new flag, a transaction id, a lifespan, a channel state and a channel id from the request,
 * then commits through the agent registrar's transaction manager. The status in the returned
 * CommitResult, or the exception thrown, becomes a short status code at the head of the reply.
 * Some outcomes mark the transaction as aborted. When the commit succeeded or was aborted and the
 * request asked for it, a new transaction is begun and its number is appended after the status.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.client.EGeneralException;
import progress.message.db.EDatabaseException;
import progress.message.db.EInvalidConfiguration;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.ISubject;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

public final class CommitChannelTransactionNoDup implements IMessageHandler {
    /**
     * agent registrar.
     */
    private AgentRegistrar m_reg = null;

    /**
     * constructor.
     */
    CommitChannelTransactionNoDup(AgentRegistrar reg)
    {
        m_reg = reg;
    }

    /**
     * The request fields are read in a fixed order, so the sender must write them in that same
     * order; reading them in any other order would misread every later field.
     */
    public void handleMessage(Session s, Envelope env) {
        // These two flags decide whether a follow-up transaction is begun once the commit has been
        // handled.
        boolean commitSuccess = false;
    	boolean aborted = false;

        try {
            Message rep = new Message();
            Message req = env.getMessage();
            int tid = req.readInt();
            boolean startTx = req.readBoolean();
            String transactionId = req.readUTF();
            long lifespan = req.readLong();
            int channelState = req.readInt();
            String channelID = req.readUTF();

            int uid = AddrUtil.getUidFromAdmin(env.getSubject());

            try {
            	CommitResult result = m_reg.getTransactionMgr().commit(tid, uid, transactionId, lifespan, true, channelState, channelID);
            	int status = result.getResult();
            	// There is no default branch, so a status other than the three handled ones writes
            	// no status code and leaves both flags false.
            	switch(status) {
					case CommitResult.TXN_SUCCESS:
						rep.writeShort(Config.TXN_SUCCESS);
						commitSuccess = true;
						break;
					case CommitResult.TXN_ACTIVE:
						// The literal 13 written here is the same value as
						// CommitResult.TXN_ACTIVE.
						rep.writeShort(13);
						// Sends the time left until the result's timestamp, for example a
						// timestamp 5000 ms ahead of now gives 5000; a timestamp already past
						// gives a negative value.
						rep.writeLong(result.getTimeStamp() - System.currentTimeMillis());
						aborted = true;
						break;
					case CommitResult.TXN_COMPLETE:
						rep.writeShort(Config.TXN_INDEX_ALREADY_EXISTS);
						aborted = true;
						break;
            	}

            } catch (InterruptedException e) {
            	// Restores the interrupt flag and returns without sending any reply.
            	Thread.currentThread().interrupt();
            	return;
            } catch (EDatabaseException e) {
            	rep.writeShort(Config.TXN_DATABASE_EXCEPTION);
            	aborted = true;
            } catch (EInvalidConfiguration e) {
            	rep.writeShort(Config.TXN_INDICES_NOT_SUPPORTED);
            	aborted = true;
            } catch (IllegalArgumentException e) {
                rep.writeShort(Config.TXN_INVALID_DATA);
            	aborted = true;
            } catch (ETxnNotFound e) {
                // Not-found, sequence, access-violation, general and parameter errors leave both
                // flags false, so no new transaction is begun even when the start flag is set.
                rep.writeShort(Config.TXN_NOT_FOUND);
            } catch (ETxnSequenceError e) {
                rep.writeShort(Config.TXN_SEQ_ERR);
            } catch (ETxnAborted e) {
                rep.writeShort(Config.TXN_ABORT);
            	aborted = true;
            } catch (ETxnAccessViolation e) {
                rep.writeShort(Config.TXN_ACC_VIOL);
            } catch (EGeneralException e) {
                rep.writeShort(Config.TXN_REQDATA_ERR);
            } catch (IOException e) {
                rep.writeShort(Config.TXN_PARAM_ERR);
            }

            //
            // commit/abort successful and new starttx flag set, so start new txn
            //
            if( (commitSuccess || aborted) && startTx)
            {
                int newTx = 0;
                ISubject subj = req.getSubject();
                String id = Config.getUidFromAdminSubject(subj);
                String appid = Config.getAppidFromAdminSubject(subj);
                // The new transaction is begun with the same transaction number that was just
                // committed, for the user and application id taken from the request subject.
                newTx = m_reg.getTransactionMgr().beginTxn(tid, id, appid);
                // The new transaction number follows the status code and is present only when this
                // branch runs.
                rep.writeInt(newTx);
            }

            s.reply(rep, env);

        } catch (InterruptedException e) {
        	Thread.currentThread().interrupt();
            return;
        } catch (EInvalidAdminAddress e) {
            // An invalid admin address is logged as a warning and no reply is sent.
            BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
        } catch (IOException e) {
        	/* not logged while the broker is shutting down */
        	if (!Broker.isInShutdown())
        	{
        		// The outer IOException covers reading the request and sending the reply; it is
        		// logged only when the broker is not shutting down.
        		BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
        	}
        }
    }
}
