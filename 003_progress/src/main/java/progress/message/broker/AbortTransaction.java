/*
 * Handles an admin request to abort a local transaction by id and, if asked, begin a new one,
 * replying with a status short. The user id comes from the admin subject, and the body holds the
 * int transaction id followed by the startTx boolean. Each abort outcome maps to a reply code. A
 * new transaction is begun only when the abort succeeded and startTx is set, using the old id and
 * subject levels 2 and 3.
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
 *  Abort transaction
 */

public final class AbortTransaction implements IMessageHandler {
    private AgentRegistrar m_reg;

    AbortTransaction(AgentRegistrar reg) {
        m_reg = reg;
    }

    /**
     Abort transaction
    */
    @Override
    public void handleMessage(Session s, Envelope env) {
        // Stays false on any abort error, which keeps a failed abort from starting a new
        // transaction.
        boolean abortSuccess = false;
        int tid = 0;

        try {
            Message rep = new Message();

            int uid = AddrUtil.getUidFromAdmin(env.getSubject());
            tid = env.getMessage().readInt();
            // if client set startTx field, start a tx in the broker and
            // get the txid to return in the reply
            boolean startTx = env.getMessage().readBoolean();

            try {
                m_reg.getTransactionMgr().abort(tid, uid);
                rep.writeShort(Config.TXN_SUCCESS);
                abortSuccess = true;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt(); // reset interrupt status
                return;
            } catch (ETxnNotFound e) {
                // These inner catches still fall through to send a reply carrying the error code.
                rep.writeShort(Config.TXN_NOT_FOUND);
            } catch (ETxnSequenceError e) {
                rep.writeShort(Config.TXN_SEQ_ERR);
            } catch (ETxnAccessViolation e) {
                rep.writeShort(Config.TXN_ACC_VIOL);
            } catch (EGeneralException e) {
                rep.writeShort(Config.TXN_REQDATA_ERR);
            } catch (IOException e) {
                rep.writeShort(Config.TXN_PARAM_ERR);
            }
            if (abortSuccess && startTx) {
                int newTx = 0;
                ISubject subj = env.getMessage().getSubject();
                String suid = subj.extractSubjectLevel(2);
                String appid = subj.extractSubjectLevel(3);
                newTx = m_reg.getTransactionMgr().beginTxn(tid, suid, appid);
                rep.writeInt(newTx);
            }
            s.reply(rep, env);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt(); // reset interrupt status
            return;
        } catch (EInvalidAdminAddress e) {
            BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
        } catch (EGeneralException e) {
            if (!Broker.isInShutdown()) {
                BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
            }
        } catch (IOException e) {
            if (!Broker.isInShutdown()) {
                BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
            }
        }
    }
}
