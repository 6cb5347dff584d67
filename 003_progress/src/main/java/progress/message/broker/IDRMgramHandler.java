package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import progress.message.client.EGeneralException;
import progress.message.msg.IMgram;
import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;
import progress.message.zclient.IDirectSender;
import progress.message.zclient.xonce.IDRInboundAdapter;
import progress.message.zclient.xonce.IDROutboundAdapter;
import progress.message.zclient.xonce.IDoubtResolver;
import progress.message.zclient.xonce.IDoubtResolverCompletionListener;
import progress.message.zclient.xonce.IIDRInboundSupport;
import progress.message.zclient.xonce.IIDROutboundSupport;
import progress.message.zclient.xonce.IIDRTransport;
import progress.message.zclient.xonce.MgramIDRTransport;

/**
 * Handler class for receiving IDR messages.
 * It maintains the map of client appids to IDRTransport 
 * instances for all Transports that are active.
 */
public class IDRMgramHandler extends DebugObject {

    private AgentRegistrar m_reg;
    /**
     * The map is static, so every handler shares it. It is keyed by appid rather than connection
     * id, so a client returning with the same appid finds its existing transport.
     */
    private static Hashtable m_transports = new Hashtable();

    IDRMgramHandler(AgentRegistrar reg)
        throws EStartupFailure
    {
        // A debug name is passed only when global debugging is on; otherwise null.
        super((DebugState.GLOBAL_DEBUG_ON ? "IDRMgramHandler" : null));
        m_reg = reg;
    }
        
    void processIDR(IMgram m) 
        throws IOException
    {

        // Messages whose sender id is -1 are ignored, and no transport is created for them.
        long cid = m.getBrokerHandle().getSenderID();
        if ( cid == -1L ) return;

        IIDRTransport transport = null;
        try {
            // Reuse the transport registered for this client's appid, or build and register one.
            transport = locateTransport(cid);
            if ( transport == null ) {
                transport = constructTransport(cid);
            }

            transport.handleIDR(m);
        }
        catch (IOException e) {
            // EClientNotRegistered from the lookups is also an IOException. It lands here with
            // transport still null, so nothing is removed. In every case the exception is
            // rethrown.
            BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
            if (transport != null) {
                // something is wrong, remove the floor
                // the peer should retry to shutdown gracefully
                removeTransport(cid);
            }
            throw e;
        }
    }
    
    AgentRegistrar getAgentRegistrar() {
        return m_reg;
	}


    /**
     * The new transport is keyed by the client's appid. Hashtable.put replaces any entry already
     * held for that appid.
     */
    private IIDRTransport constructTransport(long cid) 
        throws EClientNotRegistered
    {
        IClientContext cc = m_reg.getClient(cid);
        String appid = cc.getAppid();
                
        // Set up outbound/inbound handlers
        IIDROutboundSupport outbound = new IDROutboundAdapter(cc);
        IIDRInboundSupport inbound   = new IDRInboundAdapter(cc);

        // Sender for the doubt resolver
        IDirectSender sender = new AgentSenderWrapper(cc.getConnection().getAgentSender());

        // Create the transport
        IIDRTransport transport = new MgramIDRTransport(true, cc.getChannel(), cc.getAppid(),
                                                        sender, outbound, inbound);

        // create and register the completion listener
        BrokerIDRListener listener = new BrokerIDRListener(cid, outbound, inbound);
        // One listener serves both directions, so it can tell when both have finished.
        outbound.setCompletionListener(listener);
        inbound.setCompletionListener(listener);

        // This is the only put into the map, so every stored transport is a MgramIDRTransport.
        m_transports.put(appid, transport);

        return transport;
    }

    private IIDRTransport locateTransport(long cid) 
        throws EClientNotRegistered 
    {
        IClientContext cc = m_reg.getClient(cid);
        String appid = cc.getAppid();

        // An existing transport gets a fresh sender from the client's current connection. Sends
        // then go through the connection the client has now, not the one the transport was built
        // with.
        IIDRTransport transport = (IIDRTransport)m_transports.get(appid);
        if (transport != null) {
            // Refresh the sender side
            IDirectSender sender = new AgentSenderWrapper(cc.getConnection().getAgentSender());
            ((MgramIDRTransport)transport).setSender(sender);
        }
        return transport;
    }

    private void removeTransport(long cid) 
        throws EClientNotRegistered 
    {
        IClientContext cc = m_reg.getClient(cid);
        String appid = cc.getAppid();
        // Removes whatever transport is registered under this client's appid.
        m_transports.remove(appid);
    }

    /**
     * An AgentSender wrapper
     * sends through AgentSender and translates exception
     */
    class AgentSenderWrapper implements IDirectSender {
        AgentSender m_as = null;

        AgentSenderWrapper(AgentSender as) {
            m_as = as;
        }

        /**
         * An IOException is rethrown as EGeneralException with code 0 and the exception text. The
         * original exception is not attached as a cause.
         */
        public void sendDirect(IMgram m) throws EGeneralException {
            try {
                m_as.sendThrough(m);
            }
            catch (IOException ioe) {
                throw new EGeneralException(0, ioe.toString());
            }                
        }
    }

    class BrokerIDRListener implements IDoubtResolverCompletionListener {
        
        private Vector m_dependents = null;
        private long m_cid = 0L;

        /**
         * Both dependents must report completion before the transport is removed.
         */
        BrokerIDRListener(long cid, IIDROutboundSupport outbound, IIDRInboundSupport inbound) 
        {
            m_cid = cid;
            m_dependents = new Vector();
            m_dependents.add(outbound);
            m_dependents.add(inbound);
        }

        /**
         * Clearing the dependents means that any later completed() call on this listener finds the
         * list empty. That call goes straight on to transport removal.
         */
        public void failed(IDoubtResolver res,IOException ioe) {
            
            BrokerComponent.getComponentContext().logMessage(ioe, Config.WARNING);

            // OK: Transport should be removed already
            // since the errored resolver must have called cleanUpAndClose
            m_dependents.clear();
        }

        // Perform receive complete 
        public void completed(IDoubtResolver res,int status)
        {
            // Vector.remove uses equals, so only a resolver equal to the outbound or inbound
            // support added above shrinks the list.
            m_dependents.remove(res);
            if ( ! m_dependents.isEmpty() ) return;

            // both outbound and inbound have notified completion
            try {
                // Any IOException in this block, including EClientNotRegistered from getClient, is
                // ignored and skips the delivery restart.
                removeTransport(m_cid);

                IClientContext cc = m_reg.getClient(m_cid);
                // Delivery is restarted, with a null Envelope, only if the connection reports that
                // it had been started from this cid.
                if (cc.getConnection().getDeliveryStartedFromId(m_cid)) {
                    // at this point, it does not matter whether startDeliveryThread
                    // throws an exception because this is the best effort the DR
                    // is doing. At this point, it is already too late for the
                    // client application to be updated about the status of the 
                    // exceptions
                    cc.startDelivery(null);
                }

            } catch (IOException e) {}
        } 
    }
}
