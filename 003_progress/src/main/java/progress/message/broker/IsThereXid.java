package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.util.DebugState;
import progress.message.xa.XidImpl;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

/**
 * <p>
 * Handler to process requests about distributed XA transactions. It asks the
 * Broker's {@link TransactionMgr} whether it knows a given xid and replies
 * with the result.</p>
 */
final class IsThereXid extends DebugObject implements IMessageHandler
{
	
	IsThereXid(AgentRegistrar reg)
	{
		super(DebugState.GLOBAL_DEBUG_ON?"IsThereXid":null); //$NON-NLS-1$
		m_reg = reg;
	}
	
	@Override
	public void handleMessage(Session s, Envelope env)
	{
		try
		{
			Message req = env.getMessage();
			AddrUtil.getIdFromAdmin(env.getSubject());
			
			boolean ret = false;	// assume there is no such xid
			Object xid = null;
			try
			{
				xid = req.readObject(XidImpl.SERIAL_FILTER);
				ret = m_reg.getTransactionMgr().isThereXid(xid);
			}
			catch (Exception e) 
			{
				if(DEBUG) debug("Exception: " + e);
			}
			
			Message rep = new Message();
			rep.writeBoolean(ret);
			// then just reply with the result

			if(DEBUG) debug("sending reply: " + ret); //$NON-NLS-1$
			s.reply(rep, env);
			if(DEBUG) debug("done"); //$NON-NLS-1$
		}
		catch(EInvalidAdminAddress e)
		{
			BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
		}
		catch(IOException e)
		{
			if(Broker.isInShutdown())
			{ return; } // don't print any annoying error if shutting down
			BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
		}
	}

	
	private AgentRegistrar m_reg;
}
