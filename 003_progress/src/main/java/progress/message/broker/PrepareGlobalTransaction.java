/*
 * Prepares a global transaction when a request arrives. It reads the xid and then the transaction
 * id from the request. It asks the registrar's transaction manager to prepare that transaction for
 * the client named by the envelope subject, then replies with a status short. Most failures map to
 * a status code; an interrupt sends no reply.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.client.EGeneralException;
import progress.message.client.EXAThereIsNoXidException;
import progress.message.xa.XidImpl;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

public final class PrepareGlobalTransaction 
                                   implements IMessageHandler
{
  private AgentRegistrar m_reg;

  PrepareGlobalTransaction(AgentRegistrar reg)
  {
    m_reg = reg;
  }

  public void handleMessage(Session s, Envelope env)
  {
    Message req = env.getMessage();
    Message rep = new Message();
    
    try
    {
      // An address this call cannot parse throws EInvalidAdminAddress, which is only logged below.
      long clientId = AddrUtil.getIdFromAdmin(env.getSubject());
      
      // Get the xid of the transaction to prepare
      Object xid = req.readObject(XidImpl.SERIAL_FILTER);

      // The int follows the xid, so this read order must match how the request was written.
      int tid = req.readInt();
      
      m_reg.getTransactionMgr().prepareTxn(tid, xid, clientId);

      rep.writeShort(Config.TXN_SUCCESS);
    }
    catch(InterruptedException e)
    { 
      // Restores the interrupt flag; returning here skips the reply entirely.
      Thread.currentThread().interrupt();
      
      return;
    }
    catch(ClassNotFoundException e)
    { rep.writeShort(Config.TXN_PARAM_ERR); }
    catch(EXAThereIsNoXidException e)
    { rep.writeShort(Config.TXN_XA_NO_XID); }
    catch(ETxnNotFound e)
    { rep.writeShort(Config.TXN_NOT_FOUND); }
    catch(ETxnSequenceError e)
    { rep.writeShort(Config.TXN_SEQ_ERR); }
    catch(ETxnAborted e)
    { rep.writeShort(Config.TXN_ABORT); }
    catch(ETxnAccessViolation e)
    { rep.writeShort(Config.TXN_ACC_VIOL); }
    catch(EInvalidAdminAddress e)
    { BrokerComponent.getComponentContext().logMessage(e, Config.WARNING); }
    catch(EBrokerTxnFailure e)
    { rep.writeShort(Config.TXN_PARAM_ERR); }
    catch(java.io.IOException e)
    { rep.writeShort(Config.TXN_PARAM_ERR); }

    // Every path but the interrupt reaches this reply, including the logged address failure, whose
    // reply carries no status.
    try { s.reply(rep, env); }
    catch(EGeneralException e)
    {
      // don't worry about the case when the Session has been closed
      if (!Broker.isInShutdown())
      {
        BrokerComponent.getComponentContext()
          .logMessage(e, Config.WARNING);
      }
    }
  }
}
