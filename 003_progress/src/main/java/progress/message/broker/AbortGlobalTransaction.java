/*
 * Handles an admin request to abort a global transaction identified by an xid, optionally start a
 * new one, and reply with a status code. The body is read in a fixed order: an xid deserialized
 * through XidImpl.SERIAL_FILTER, an int transaction id, then a boolean startTx; the client id
 * comes from the admin subject. The transaction manager aborts first, and when startTx is set a
 * new transaction is begun for the user and application found at subject levels 2 and 3. Each
 * failure maps to its own reply code and the reply is still sent; only an interrupt ends without
 * one.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.client.EGeneralException;
import progress.message.client.EXADuplicateXidException;
import progress.message.client.EXAThereIsNoXidException;
import progress.message.util.DebugState;
import progress.message.xa.XidImpl;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.ISubject;
import progress.message.zclient.Message;
import progress.message.zclient.Session;
import progress.message.zclient.SessionConfig;

public final class AbortGlobalTransaction extends DebugObject implements IMessageHandler {
    private AgentRegistrar m_reg;

    AbortGlobalTransaction(AgentRegistrar reg) {
        // The debug name is passed only when global debugging is on; otherwise the object gets a
        // null name.
        super(DebugState.GLOBAL_DEBUG_ON ? "AbortGT" : null);
        m_reg = reg;
    }

    /**
     Abort transaction
    */
    @Override
    public void handleMessage(Session s, Envelope env) {
        Message rep = new Message();
        try {
            long clientId = AddrUtil.getIdFromAdmin(env.getSubject());

            Message req = env.getMessage();
            Object xid = req.readObject(XidImpl.SERIAL_FILTER);
            int tid = req.readInt();
            // if client set startTx field, start a tx in the broker and
            // get the txid to return in the reply
            boolean startTx = req.readBoolean();
            if (DEBUG) {
                debug("startTx=" + startTx);
            }

            m_reg.getTransactionMgr().abortTxn(tid, xid, clientId);
            int newTx = 0;
            if (startTx) {
                ISubject subj = env.getMessage().getSubject();
                String uid = subj.extractSubjectLevel(2);
                String appid = subj.extractSubjectLevel(3);
                // If beginTxn throws, the abort has already taken effect but the reply carries
                // only the error code and no new id.
                newTx = m_reg.getTransactionMgr().beginTxn(uid, appid, xid);
            }
            // The success code is written only after both calls return, so a reply holds exactly
            // one status short, followed by the new id when startTx is set.
            rep.writeShort(Config.TXN_SUCCESS);
            if (startTx) {
                rep.writeInt(newTx);
            }
        } catch (InterruptedException e) {
            // Restoring the interrupt flag and returning leaves the interrupt visible to the
            // caller's thread; the requester gets no reply.
            Thread.currentThread().interrupt(); // reset interrupt status
            return;
        } catch (EInvalidAdminAddress e) {
            // An invalid admin subject is always logged; the failures below are logged only when
            // DEBUG is on.
            BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
            rep.writeShort(Config.TXN_PARAM_ERR);
        } catch (ClassNotFoundException e) {
            if (DEBUG) {
                BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
            }
            // An xid whose class cannot be loaded is reported as a parameter error, the same code
            // used for I/O failures reading the body.
            rep.writeShort(Config.TXN_PARAM_ERR);
        } catch (EXAThereIsNoXidException e) {
            if (DEBUG) {
                BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
            }
            rep.writeShort(Config.TXN_XA_NO_XID);
        } catch (ETxnNotFound e) {
            if (DEBUG) {
                BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
            }
            rep.writeShort(Config.TXN_NOT_FOUND);
        } catch (ETxnSequenceError e) {
            if (DEBUG) {
                BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
            }
            rep.writeShort(Config.TXN_SEQ_ERR);
        } catch (ETxnAccessViolation e) {
            if (DEBUG) {
                BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
            }
            rep.writeShort(Config.TXN_ACC_VIOL);
        } catch (EXADuplicateXidException e) {
            if (DEBUG) {
                BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
            }
            rep.writeShort(Config.TXN_XA_DUPLICATE_XID);
        } catch (IOException e) {
            if (DEBUG) {
                BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
            }
            rep.writeShort(Config.TXN_PARAM_ERR);
        }

        try {
            s.reply(rep, env);
        } catch (EGeneralException e) {
            // Reply failures while the broker is shutting down are not logged.
            if (!Broker.isInShutdown()) {
                SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
            }
        }
    }
}
