/*
 * Handles a transaction prepare request. It reads an int and then a UTF string from the request
 * and passes them, together with a uid parsed from the message subject, to the transaction
 * manager's prepare. It then replies with a short status code: each transaction exception maps to
 * its own code, and a failed read of the request gives TXN_PARAM_ERR.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.client.EGeneralException;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

public final class PrepareTransaction 
                                   implements IMessageHandler
{
  private AgentRegistrar m_reg;

  PrepareTransaction(AgentRegistrar reg)
  {
    m_reg = reg;
  }

  public void handleMessage(Session s, Envelope env)
  {
    try
    {
      Message req = env.getMessage();
      Message rep = new Message();

      // use the Uid as id for the mom->agent session
      int uid = AddrUtil.getUidFromAdmin(env.getSubject());
      
      try
      {
        m_reg.getTransactionMgr().prepare(req.readInt(), uid, req.readUTF());

        rep.writeShort(Config.TXN_SUCCESS);
      }
      catch(InterruptedException e)
      { 
        // Restores the interrupt flag for the caller and sends no reply.
        Thread.currentThread().interrupt();
        
        return;
      }
      catch(ETxnNotFound e)
      { rep.writeShort(Config.TXN_NOT_FOUND); }
      catch(ETxnSequenceError e)
      { rep.writeShort(Config.TXN_SEQ_ERR); }
      catch(ETxnAborted e)
      { rep.writeShort(Config.TXN_ABORT); }
      catch(ETxnAccessViolation e)
      { rep.writeShort(Config.TXN_ACC_VIOL); }
      catch(EGeneralException e)
      { rep.writeShort(Config.TXN_REQDATA_ERR); }
      catch(java.io.IOException e)
      { rep.writeShort(Config.TXN_PARAM_ERR); }

      // An IOException from sending the reply is not mapped to a status; it reaches the outer
      // handler.
      s.reply(rep, env);
    }
    catch(EInvalidAdminAddress e)
    { BrokerComponent.getComponentContext().logMessage(e, Config.WARNING); }
    catch(java.io.IOException e)
    {
      // don't worry about the case when the Session has been closed
      if (!Broker.isInShutdown())
      {
        // A reply that fails while the broker is shutting down is ignored; otherwise it is logged
        // as a warning.
        BrokerComponent.getComponentContext()
          .logMessage(e, Config.WARNING);
      }
    }
  }
}
