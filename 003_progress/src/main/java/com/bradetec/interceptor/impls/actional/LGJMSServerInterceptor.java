package com.bradetec.interceptor.impls.actional;

import com.actional.lg.interceptor.sdk.Interaction;
import com.actional.lg.interceptor.sdk.UplinkConfig;
import com.bradetec.interceptor.IInterceptor;
import com.bradetec.interceptor.pointcuts.JMSPointCut;
import com.bradetec.mq.components.BrokerComponent;

import java.util.Properties;

/**
 * This sample implements an interceptor which intercepts JMS messaging occuring
 * on a broker.
 */
public class LGJMSServerInterceptor extends JMSPointCut implements IInterceptor
{
    /**
     * Reads the agent's liveness from the current uplink configuration on every call, so the
     * answer can change between calls.
     */
    public static boolean isAgentAlive()
    {
    return(UplinkConfig.getCurrent().getAlive());
    }

    private JMSPointCut m_p2pDelegate = null;
    private JMSPointCut m_pubSubDelegate = null;
    /**
     * Starts true so that an agent already down at the first check produces a single "unable to
     * reach" message; init overwrites it with the real state.
     */
    private transient boolean m_agentAvailable = true;


    /**
     * Constructor: Create the necessary delegates to handle P2P and PubSub messages.
     */
    public LGJMSServerInterceptor()
    {
        // Queue callbacks go only to this delegate and topic callbacks only to the pub/sub one;
        // each delegate throws AssertionError for the other kind.
        m_p2pDelegate = new P2PInterceptor();
        m_pubSubDelegate = new PubSubInterceptor();
    }

    /**
     * Initializes this interceptor from its parameters and logs the payload
     * capture mode and the availability of the agent.
     * @param params the interceptor parameters
     * @return always true
     */
    public boolean init(Properties params)
    {
        // Must run before the payload checks below, which read Config.LG_INCLUDE_PAYLOAD. An
        // unmatched value logs no payload message and is not rejected.
        Config.loadConfig(params);

        if (Config.LG_INCLUDE_PAYLOAD.equalsIgnoreCase("PAYLOAD_CAPTURE_ATTR_NONE"))
        {
            BrokerComponent.getComponentContext().logMessage("Actional instrumentation is enabled with payload capture disabled", progress.message.broker.Config.INFO);
        } else if (Config.LG_INCLUDE_PAYLOAD.equalsIgnoreCase("PAYLOAD_CAPTURE_ATTR_HEADER"))
       
        {
                BrokerComponent.getComponentContext().logMessage("Actional instrumentation is enabled with payload capture enabled for message header", progress.message.broker.Config.INFO);
        } else if (Config.LG_INCLUDE_PAYLOAD.equalsIgnoreCase("PAYLOAD_CAPTURE_ATTR_BODY"))
        {
                BrokerComponent.getComponentContext().logMessage("Actional instrumentation is enabled with payload capture enabled for message body", progress.message.broker.Config.INFO);
        } else if (Config.LG_INCLUDE_PAYLOAD.equalsIgnoreCase("PAYLOAD_CAPTURE_ATTR_ALL"))
           {
                BrokerComponent.getComponentContext().logMessage("Actional instrumentation is enabled with payload capture enabled for message header & body", progress.message.broker.Config.INFO);
        }


        // The SDK version comes from the jar manifest and may print as null when the manifest
        // carries none.
        BrokerComponent
            .getComponentContext()
            .logMessage("Loaded Actional SDK " + Interaction.class.getPackage().getImplementationVersion(),
                        progress.message.broker.Config.INFO);
        // Seeds the cached state so that checkOnAgent logs only transitions from here on.
        m_agentAvailable = isAgentAlive();
        if (m_agentAvailable)
            {
                // Message if all is well
                BrokerComponent
                    .getComponentContext()
                    .logMessage("Successfully connected to Actional agent", progress.message.broker.Config.INFO);
            }
            else
            {
                // Message if the agent cannot be reached
                BrokerComponent
                    .getComponentContext()
                    .logMessage("Unable to reach Actional agent", progress.message.broker.Config.WARNING);
            }
        return(true);
    }

    /* Checks on the Agent.
     * Only changes to the availability are logged.
     */
    private void checkOnAgent()
    {	
	    // Any exception is logged at level 2 and swallowed, so a failing liveness check never
	    // stops message delivery.
	    try
	    {
	        // Logging only on a flip keeps a long outage to one warning, not one per message.
	        boolean agentAvailabilityChanged = false;
	        // Check on the Agent
	
	        if (isAgentAlive() == false)
	        {
	        	// agent not available
	        	if (m_agentAvailable == true)
	            {
	                agentAvailabilityChanged = true;
	            }
	        	m_agentAvailable = false;
	        	
	        	if (agentAvailabilityChanged)
	            {
	                // Message if the Agent availability changes
	                BrokerComponent
	                    .getComponentContext()
	                    .logMessage("Unable to reach Actional agent", progress.message.broker.Config.WARNING);
	            }
	        }
	        else
	        {
	        	// agent is available
	            if (m_agentAvailable == false)
	            {
	            	agentAvailabilityChanged = true;
	            }
	            m_agentAvailable = true;
	            
	            if (agentAvailabilityChanged)
	            {
	                // Message if all is well
	                BrokerComponent
	                    .getComponentContext()
	                    .logMessage("Successfully connected to Actional agent", progress.message.broker.Config.INFO);
	            }
	        }
	    }
	    catch (Exception e)
	    {
	    	BrokerComponent
            .getComponentContext()
            .logMessage(e, progress.message.broker.Config.WARNING);
	    }
    }

    /**
     * onTopicMessageReceived - Invoked by the broker to tell interceptor a message has been received.
     * @param context associated with message
     */
    public void onTopicMessageReceived(IJMSMessageContext context)
    {
        // The agent is polled on every message before delegating, so availability is tracked per
        // message, not on a timer.
        checkOnAgent();

        // Always true after construction; the null checks only matter if the fields are cleared.
        if (m_pubSubDelegate != null)
        {
            m_pubSubDelegate.onTopicMessageReceived(context);
            return;

        }
    }

    /**
     * onTopicMessageSent
     * @param context associated with message
     */
    public void onTopicMessageSent(IJMSMessageContext context)
    {
        checkOnAgent();

        if (m_pubSubDelegate != null)
        {
            m_pubSubDelegate.onTopicMessageSent(context);

            return;
        }
    }

    /**
     * onQueueMessageSent
     * @param context associated with message
     */
    public void onQueueMessageSent(IJMSMessageContext context)
    {
        checkOnAgent();

        if (m_p2pDelegate != null)
        {
            m_p2pDelegate.onQueueMessageSent(context);

            return;
        }
    }

    /**
     * onQueueMessageReceived
     * @param context associated with message
     */
    public void onQueueMessageReceived(IJMSMessageContext context)
    {
        checkOnAgent();

        if (m_p2pDelegate != null)
        {
            m_p2pDelegate.onQueueMessageReceived(context);

            return;
        }
    }
}
