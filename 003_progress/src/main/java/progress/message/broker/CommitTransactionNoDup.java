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
import progress.message.zclient.SessionConfig;

/**
 * Commit Message Handler.
 */
public final class CommitTransactionNoDup implements IMessageHandler {
    /**
     * agent registrar.
     */
    private AgentRegistrar m_reg = null;

    /**
     * constructor.
     */
    CommitTransactionNoDup(AgentRegistrar reg)
    {
        m_reg = reg;
    }

    public void handleMessage(Session s, Envelope env) {
        boolean commitSuccess = false;
    	boolean aborted = false;

        try {
            Message rep = new Message();
            Message req = env.getMessage();
            int tid = req.readInt();
            boolean startTx = req.readBoolean();
            String transactionId = req.readUTF();
            long lifespan = req.readLong();

            int uid = AddrUtil.getUidFromAdmin(env.getSubject());

            try {
        		if( m_reg.getTransactionMgr().commit(tid, uid, transactionId, lifespan) )
        		{	
        			rep.writeShort(0);	
        			commitSuccess = true;
        		}
                else
                {
                	rep.writeShort(7);
                	aborted = true;
                }

            } catch (InterruptedException e) {
            	Thread.currentThread().interrupt();
            	return;
            } catch (EDatabaseException e) {
            	rep.writeShort(8);
            	aborted = true;
            } catch (EInvalidConfiguration e) {
            	rep.writeShort(10);
            	aborted = true;
            } catch (IllegalArgumentException e) {
                rep.writeShort(9);
            	aborted = true;
            } catch (ETxnNotFound e) {
                rep.writeShort(2);
            } catch (ETxnSequenceError e) {
                rep.writeShort(3);
            } catch (ETxnAborted e) {
                rep.writeShort(4);
            	aborted = true;
            } catch (ETxnAccessViolation e) {
                rep.writeShort(6);
            } catch (EGeneralException e) {
                rep.writeShort(5);
            } catch (IOException e) {
                rep.writeShort(1);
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
                newTx = m_reg.getTransactionMgr().beginTxn(tid, id, appid);
                rep.writeInt(newTx);
            }

            s.reply(rep, env);

        } catch (InterruptedException e) {
        	Thread.currentThread().interrupt();
            return;
        } catch (EInvalidAdminAddress e) {
            BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
        } catch (IOException e) {
        	/* not logged while the broker is shutting down */
        	if (!Broker.isInShutdown())
        	{
        		SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
        	}
        }
    }
}
