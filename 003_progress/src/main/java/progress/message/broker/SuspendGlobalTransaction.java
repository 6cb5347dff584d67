/*
 * Handles a client's request to suspend a global transaction: it reads an xid object and a
 * transaction id, asks the registrar's transaction manager to suspend that transaction, and
 * replies with a short status code. Read or reply failures are logged instead, and no status is
 * returned to the caller.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.client.EXAThereIsNoXidException;
import progress.message.xa.XidImpl;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

/**
 * <p>
 * SuspendGlobalTransaction services:
 * </p>
 * <ul>
 * <li> Handler CTL_TXN_SUSPEND_REQ
 * <li> Reply CTL_TXN_SUSPEND_REP
 * </ul>
 */
public final class SuspendGlobalTransaction implements IMessageHandler {
    private AgentRegistrar m_reg;

    SuspendGlobalTransaction(AgentRegistrar reg) {
        m_reg = reg;
    }

    /**
     * Handle an CTL_TXN_SUSPEND_REQ message
     */
    @Override
    public void handleMessage(Session s, Envelope env) {
        try {
            Message req = env.getMessage();
            // The xid is read first and the int second, so this order must match how the request
            // was written; SERIAL_FILTER limits which classes may be deserialized.
            Object xid = req.readObject(XidImpl.SERIAL_FILTER);
            int tid = req.readInt();

            Message rep = new Message();
            try {
                // Each of the three listed exceptions maps to its own status code; any other
                // exception from suspendTxn is not caught here.
                m_reg.getTransactionMgr().suspendTxn(tid, xid);
                rep.writeShort(Config.TXN_SUCCESS); // return code
            } catch (EXAThereIsNoXidException e) {
                rep.writeShort(Config.TXN_XA_NO_XID); // return code
            } catch (ETxnNotFound e) {
                rep.writeShort(Config.TXN_NOT_FOUND); // return code
            } catch (ETxnSequenceError e) {
                rep.writeShort(Config.TXN_SEQ_ERR); // return code
            }

            s.reply(rep, env);
        } catch (IOException e) {
            // I/O errors during broker shutdown are expected, so they are not logged.
            if(! Broker.isInShutdown())
                BrokerComponent.getComponentContext().logMessage(e,
                                                                 Config.WARNING);
        } catch (ClassNotFoundException e) {
            BrokerComponent.getComponentContext().logMessage(e,
                                                             Config.WARNING);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up the stack can still see the
            // interruption.
            Thread.currentThread().interrupt();
        }
    }
}
