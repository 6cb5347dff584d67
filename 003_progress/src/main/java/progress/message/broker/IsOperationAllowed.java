package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.util.DebugState;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.ISubject;
import progress.message.zclient.Message;
import progress.message.zclient.Session;
import progress.message.zclient.Subject;

/**
 * Handler to process client requests for running the ACL to see if an operation
 * is allowed.
 * 
 */
final class IsOperationAllowed extends DebugObject implements IMessageHandler
{
	

	IsOperationAllowed(AgentRegistrar reg)
	{
		super(DebugState.GLOBAL_DEBUG_ON ? "IsOperationAllowed handler" : null); //$NON-NLS-1$
		m_reg = reg;
	}

	@Override
	public void handleMessage(Session s, Envelope env)
	{
		try
		{
			Message req = env.getMessage();
			// Throws EInvalidAdminAddress when the subject is not an admin address. In that case
			// no reply is sent and only a warning is logged.
			long requestor = AddrUtil.getIdFromAdmin(env.getSubject());
			
			// With security disabled, the reply is always true, even if the request cannot be
			// read.
			boolean ret = true;	// assume all operations allowed (skipping ACL)
			String op = null;
			ISubject sub = null;
			try
			{
				op = req.readUTF();
				sub = new Subject(req.readUTF());
				//ACLs only checked if security is enabled
				if (Config.ENABLE_SECURITY)
				{
					if(DEBUG) debug ("Operation: " + op + ", Subject: " + sub);
					// The codes are PUBLISH 1, SUBSCRIBE 2 and GUARANTEE 4. Any other operation
					// name is passed to checkPermission as 0.
					int operation = 0;		// default is invalid operation
					if ("PUBLISH".equals(op))
						operation = 1;
					else if ("SUBSCRIBE".equals(op))
						operation = 2;
					else if ("GUARANTEE".equals(op))
						operation = 4;
					ClientSecurityContext csc = m_reg.getClientSecurityContext(requestor);
					ret = Authorize.checkPermission(csc.getPrincipal(), sub, operation);
				}
			}
			catch (Exception e)
			{
				if(DEBUG) debug("Exception: " + e);
				// With security enabled, any failure while reading the request or checking the ACL
				// is answered as denied.
				if (Config.ENABLE_SECURITY)
					ret = false;
			}
			
			Message rep = new Message();
			rep.writeBoolean(ret);
			// then just reply with the result

			if(DEBUG) debug("sending reply"); //$NON-NLS-1$
			s.reply(rep, env);
			if(DEBUG) debug("done"); //$NON-NLS-1$
		}
		catch(EInvalidAdminAddress e)
		{
			BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
		}
		catch(IOException e)
		{
			// don't log if shutting down
			if (!Broker.isInShutdown())
				BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
		}
	}

	
	private AgentRegistrar m_reg;
}
