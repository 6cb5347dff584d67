/*
 * Replays a neighbor broker's known topic set as local subscriptions. After the active check, it
 * reads a type byte, a mask, a sequence number and the neighbor name. It then deserializes request
 * records until the stream ends. For each record it ensures a client context exists for the home
 * node and broker pair, then subscribes the topic with the record's selectors and virtual clock,
 * waiting for the flush. A failure on one record is logged or debug-noted and the next record is
 * read. Only EOF, an interrupt or another I/O error ends the loop.
 */
package progress.message.broker.gs;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.BrokerStateManager;
import progress.message.broker.EClientNotRegistered;
import progress.message.broker.EOldVirtualClockException;
import progress.message.broker.parser.ParseException;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.EInvalidTTLException;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.msg.IMgram;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Session;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;

/**
 * This message handler is called when neighbor brokers
 * send their known topic set.
 */
class GSIBReconciliationHandler extends DebugObject implements IMessageHandler
{
    // our reference to 'super'
    private AgentRegistrar m_reg;
    private GSTransport    m_transport;
    private GSManager      m_manager;
    
    GSIBReconciliationHandler(AgentRegistrar reg, GSManager manager, GSTransport transport)
    {
	super("GSIBReconciliationHandler");
	m_reg = reg;
        m_manager = manager;
        m_transport = transport;        
    }
    


    /**
     * parse and execute a reconciliation request
     *
     */
    public void handleMessage(Session s, Envelope env)
    {

        if (BrokerStateManager.getBrokerStateManager().isActive() == false)
        {
            return;
        }

        try
        {
            // pull out the message bean info
            IMgram mgram = env.getMgram();
            DataInput in = mgram.getPayloadInputStreamHandle();

            mgram.getSubject().getSubjectString();

            // Type byte skipped; the mask and sequence number that follow are used only in debug
            // output.
            in.readByte(); // ignore
                          
            int mask = in.readInt();
            int seqnr = in.readInt();
            String neighbor = in.readUTF();

            GSRequest req = null;
 	    // Selector polarity is not carried in the packet; assume true.

            boolean isSelectorAtBroker = true;
            
            if (DEBUG)
            {
                debug("Received: globalIBReconcile from neighbor "+neighbor+",mask="+mask+",seqnr="+seqnr);
            }

	    // Runs until end of stream; an IOException other than EOF leaves the loop and is logged by
	    // the outer handler as a corrupt message.
	    while (true)
	    {
		GSSubscribeEvt evt = null;
		try 
		{
		    req = GSRequest.deserialize(in);
		    if (DEBUG)
		    {
			debug("Xfer:" + req.toString());
		    }

		    // The ID is looked up first, and the context is created next so that the subscribe
		    // call finds a registered client.
		    long clientID = m_reg.getRouterManager().getRemoteBrokerGSClientID(req.getHomeNodeName(),req.getHomeBrokerName());

		    // create broker's client context if it does not yet exist..
		    m_reg.getGSManager().createRemoteBrokerCC(req.getHomeNodeName(), req.getHomeBrokerName());

		    // create the subscribe event and cause subscribe logic to be executed
		    evt = new GSSubscribeEvt(env, clientID,
			new Subject(req.getTopic()), m_reg.getGSManager().getLabel(), 
			req.getSelectors(), isSelectorAtBroker, req.getVirtualClock());

		    // hand up
		    m_reg.subscribeAndWaitForFlush (evt, true, false, null);

		    if (DEBUG)
		    {
			debug("Subscribe was successful");
		    }
  		}
		catch (InterruptedException e)
		{
		    Thread.currentThread().interrupt();
		    // Keeps the interrupt flag and stops processing the remaining records.
		    return;
		}
		catch (EOFException e)
		{
		    // EOF is the normal end of the record list.
		    return;
                }
		catch (EOldVirtualClockException e)
		{
		    if (DEBUG)
		    {
			// A request whose virtual clock is older than the state already held is rejected; the
			// record is skipped and the loop continues.
			debug("re-subscribe rejected stale vc:"+e);
		    }
		}
		catch (EClientNotRegistered e)
		{
		    // Record-level failures like this are logged and do not stop the remaining records.
		    SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
		}
		catch (ESecurityPolicyViolation e)
		{
		    if (DEBUG)
		    {
			debug("re-subscribe rejected not authorised:"+e);
		    }
		}
		catch (EInvalidSubjectSyntax e)
		{
		    SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
		}
		catch (EInvalidTTLException e)
		{
		    SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
		}
		catch (ParseException e)
		{
		    SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
                }
	    }
        }
        catch (EClientNotRegistered e)
        {
            SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
        }
        catch (IOException ioe)
        {
            // Covers a payload that ends before the header is complete or cannot be parsed.
            SessionConfig.logMessage("Corrupt globalIBReconcile reconciliation message:", ioe, 
                                     SessionConfig.getLevelWarning());
        }
    }
}
