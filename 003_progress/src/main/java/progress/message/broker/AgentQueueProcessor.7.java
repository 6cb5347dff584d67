package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import progress.message.broker.parser.ParseException;
import progress.message.broker.parser.TokenMgrError;
import progress.message.client.EExclusiveQueueOpen;
import progress.message.client.EGeneralException;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.EUnauthorizedClient;
import progress.message.util.QueueUtil;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

/**
 * Serves admin, receiver, sender and browser requests against the broker's agent queues.
 */
public class AgentQueueProcessor extends DebugObject implements IUndeliveredMessageProcessor, IStateListener, QueueTypeConstants
{
    /**
     * Queues keyed by queue name. Every read of this table in the handlers is done while holding
     * m_queues_lock, and only the found reference is used after the lock is released.
     */
    private Hashtable<String, IAgentQueue> m_queues;
    private final Object m_queues_lock = new Object();
    /**
     * Handlers pick these texts by position: 2 takes one format argument, 3 and 4 take none, and 5
     * takes the handler class name. Reordering the array changes which text each handler logs.
     */
    private static final String[] ERROR_MESSAGES = {"Exception while attempting to send close receiver notification...",
            "Message discarded for tid; %1$s %2$s ", "Unable to write %1$s reply", "Unable to read the request",
            "Exception while composing reply message", "Error while processing message in '%1$s'",
            "Exception while attempting to send open receiver notification..."};
    
    /**
     * Handler class for processing QueueBrowser close requests
     */
    private class CloseBrowserHandler extends DebugObject implements IMessageHandler
    {
        /**
         * Constructor which just initializes the debug object
         */
        CloseBrowserHandler()
        {
            super("AgentQueueProcessor.CloseBrowserHandler");
        }
        /**
         * Closes the client's browser on the named queue and replies with the outcome.
         * 
         * @param session the session on which the message was received
         * @param env the request message
         */
        public void handleMessage(Session session, Envelope env)
        {
            if (DEBUG)
                debug("received closeBrowser message");
            
            boolean success = false;
            String errmsg = null;
            long clientId = 0;
            
            try
            {
                // The client id comes from the admin subject the request arrived on, not from the
                // message body. The browser is closed and unregistered for that id.
                clientId = AddrUtil.getIdFromAdmin(env.getSubject());
                if (DEBUG)
                    debug("CID: " + clientId);
            } catch (EInvalidAdminAddress e)
            {
                errmsg = "Invalid admin subject: " + env.getSubject();
                if (DEBUG)
                    AgentQueueProcessor.this.logException(errmsg, null, e);
                // Returns without sending a reply when the subject is not a valid admin address,
                // so the requester receives no answer.
                return;
            }
            Message reply = new Message();
               
            Message msg = env.getMessage();
            try
            {
                String queueName = msg.readUTF();
                
                if (DEBUG)
                    debug("Name: " + queueName);
                
                if ((queueName == null) || (("").equals(queueName)))
                {
                    errmsg = "Null or empty queue name";
                }
                else
                {
                    IAgentQueue iaq = null;
                    synchronized (m_queues_lock)
                    {
                        // Only the lookup is done under the lock. closeBrowser and the unregister
                        // call below run outside it.
                        iaq = (IAgentQueue)m_queues.get(queueName);
                    }
                    
                    if (iaq != null)
                    {
                        iaq.closeBrowser(clientId);
                        // Runs only after the queue was found and its browser closed. This undoes
                        // the registerQueueBrowser call that OpenBrowserHandler makes on a
                        // successful open.
                        unregisterQueueBrowser(clientId);
                        success = true;
                        if (DEBUG)
                            debug("closed browser");
                    }
                    else
                        errmsg = "Queue not found" + queueName;
                }
            } catch (IOException e)
            {
                errmsg = "Exception while reading request:" + e.getMessage();
                if (DEBUG)
                    AgentQueueProcessor.this.logException(errmsg, null, e);
            }
            
            try
            {
                // The close reply layout is a boolean, followed by the error text only on failure.
                // There is no error code, unlike the open handlers. On every failure path above,
                // errmsg has been set.
                if (success)
                {
                    reply.writeBoolean(true);
                } else
                {
                    reply.writeBoolean(false);
                    reply.writeUTF(errmsg);
                    if (DEBUG)
                        debug("request failed: " + errmsg);
                }
                // send reply
                session.reply(reply, env);
                if (DEBUG)
                    debug("reply sent");
            } catch (IOException e)
            {
                if (DEBUG)
                    AgentQueueProcessor.this.logException(ERROR_MESSAGES[5], new Object[] { getClass().getName()}, e);
            }
        }
    }  

    /**
     * Handler class for processing QueueReceiver close requests
     */
    private class CloseReceiverHandler extends DebugObject implements IMessageHandler
    {
        /**
         * Constructor which just initializes the debug object
         */
        CloseReceiverHandler()
        {
            super("AgentQueueProcessor.CloseReceiverHandler");
        }
        /**
         * Closes the client's receiver on the named queue and replies with the outcome.
         * 
         * @param session the session on which the message was received
         * @param env the request message
         */
        public void handleMessage(Session session, Envelope env)
        {
            if (DEBUG)
                debug("received CloseReceiver message");
            
            boolean success = false;
            String errmsg = null;
            long clientId = 0;
            
            try
            {
                clientId = AddrUtil.getIdFromAdmin(env.getSubject());
                if (DEBUG)
                    debug("CID: " + clientId);
            } catch (EInvalidAdminAddress e)
            {
                errmsg = "Invalid admin subject for closeReceiver request: " + env.getSubject();
                if (DEBUG)
                    AgentQueueProcessor.this.logException(errmsg, null, e);
                // Unlike the other handlers that read the admin subject, this one logs the failure
                // and goes on, leaving clientId at 0.
                BrokerComponent.getComponentContext().logMessage(errmsg, 2);
            }
            Message reply = new Message();
               
            Message msg = env.getMessage();
            try
            {
                String queueName = msg.readUTF();
                
                if (DEBUG)
                    debug("Name: " + queueName);
                
                if ((queueName == null) || (("").equals(queueName)))
                {
                    errmsg = "Null or empty queue name";
                }
                else
                {
                    IAgentQueue iaq = null;
                    synchronized (m_queues_lock)
                    {
                        iaq = (IAgentQueue)m_queues.get(queueName);
                    }
                    
                    if (iaq != null)
                    {
                        // The queue lookup only confirms that the named queue exists. The receiver
                        // is closed by client id alone.
                        closeReceiver(clientId);
                        success = true;
                        if (DEBUG)
                            debug("Closed Receiver");
                    }
                    else
                        errmsg = "Queue not found" + queueName;
                }
            } catch (IOException e)
            {
                errmsg = "Exception while reading request:" + e.getMessage();
                if (DEBUG)
                    AgentQueueProcessor.this.logException(errmsg, null, e);
            }
            
            try
            {
                if (success)
                {
                    reply.writeBoolean(true);
                } else
                {
                    reply.writeBoolean(false);
                    reply.writeUTF(errmsg);
                    if (DEBUG)
                        debug("request failed: " + errmsg);
                }
                // send reply
                session.reply(reply, env);
                if (DEBUG)
                    debug("reply sent");
            } catch (IOException e)
            {
                if (DEBUG)
                    AgentQueueProcessor.this.logException(ERROR_MESSAGES[4], null, e);
            }
        }
    }    

    /**
     * Handler class for processing QueueSender open requests
     */
    private class OpenSenderHandler extends DebugObject implements IMessageHandler
    {
        /**
         * Constructor which just initializes the debug object
         */
        OpenSenderHandler()
        {
            super("AgentQueueProcessor.OpenSenderHandler");
        }
        /**
         * Checks that a sender may be opened on the named queue and replies with the outcome.
         * 
         * @param session the session on which the message was received
         * @param env the request message
         */
        public void handleMessage(Session session, Envelope env)
        {
            if (DEBUG)
                debug("received message");
            
            boolean success = false;
            String errmsg = null;
            int errcode = 0;
            Message reply = new Message();
               
            Message msg = env.getMessage();
            try
            {
                String queueName = msg.readUTF();
                
                String node = null;
                // Request layout is the queue name, then a remote flag, then the routing node name
                // only when the flag is true.
                boolean isRemote = msg.readBoolean();
                if (isRemote){
                    node = msg.readUTF();
                }
                
                if (DEBUG)
                    debug("Name: " + queueName + " Routing Node: " + node);
                
                // The null check comes first so the startsWith and equals calls never see null.
                // Routing-queue names and the delayed-delivery queue are refused with the same
                // text as an empty name.
                if ((queueName == null) || 
                    (("").equals(queueName)) ||
                    (queueName.startsWith("SonicMQ.routingQueue")) ||
                    (queueName.equals("SonicMQ.delayedDeliveryQueue")))
                {
                    errmsg = prAccessor.getString("NULL_Q_NAME");
                }
                else if (node == null) // local sender
                {
                    IAgentQueue iaq = null;
                    synchronized (m_queues_lock)
                    {
                        iaq = (IAgentQueue)m_queues.get(queueName);
                    }
                    
                    if (iaq != null)
                    {
                        success = true;
                        if (DEBUG)
                            debug("Opened sender");
                    }
                    else
                    {
                        errmsg = prAccessor.getString("Q_NOT_FOUND") + queueName;
                        // 3005 marks a missing queue. Every other failure from this handler
                        // carries code 0.
                        errcode = 3005;
                    }    
                }
                else // remote sender
                {
                    // A remote sender is accepted without any lookup in the local table.
                    success = true;
                    if (DEBUG)
                        debug("Opened remote sender");
                }
            } catch (IOException e)
            {
                errmsg = prAccessor.getString("EXCEPTION_READING_REQUEST") + e.getMessage();
                if (DEBUG)
                    AgentQueueProcessor.this.logException(errmsg, null, e);
            }
            
            try
            {
                if (success)
                {
                    reply.writeBoolean(true);
                } else
                {
                    reply.writeBoolean(false);
                    reply.writeUTF(errmsg);
                    // The open reply adds an int error code after the text, so clients must read
                    // three fields on failure.
                    reply.writeInt(errcode);
                    if (DEBUG)
                        debug("request failed: " + errmsg);
                }
                // send reply
                session.reply(reply, env);
                if (DEBUG)
                    debug("reply sent");
            } catch (IOException e)
            {
                if (DEBUG)
                    AgentQueueProcessor.this.logException(ERROR_MESSAGES[4], null, e);
            }
        }
    }    
    

    /**
     * Handler class for processing QueueReceiver requests
     */
    private class OpenReceiverHandler extends DebugObject implements IMessageHandler
    {
        /**
         * Constructor which just initializes the debug object
         */
        OpenReceiverHandler()
        {
            super("AgentQueueProcessor.OpenReceiverHandler");
        }
        /**
         * Creates a receiver on the named queue for the client and replies with the outcome.
         * 
         * @param session the session on which the message was received
         * @param env the request message
         */
        public void handleMessage(Session session, Envelope env)
        {
            if (DEBUG)
                debug("received message");
            
            boolean success = false;
            String errmsg = null;
            String queueName = null;
            int errcode = 0;
            long clientId = 0;
            
            try
            {
                clientId = AddrUtil.getIdFromAdmin(env.getSubject());
                if (DEBUG)
                    debug("CID: " + clientId);
            } catch (EInvalidAdminAddress e)
            {
                errmsg = "Invalid admin subject: " + env.getSubject();
                if (DEBUG)
                    AgentQueueProcessor.this.logException(errmsg, null, e);
                return;
            }

            Message reply = new Message();
               
            Message msg = env.getMessage();
            try
            {
                // Assigned outside the try block so the EUnauthorizedClient catch can put the
                // queue name into its message.
                queueName = msg.readUTF();
                String selector = msg.readUTF();
                
                if (DEBUG)
                    debug("Name: " + queueName + ", Selector: " + selector);
                
                // createQueueReceiver returns null on success and error text otherwise. It can
                // also throw the exceptions caught below, which map to codes as follows: 3 for an
                // exclusive queue already open, 2 for not authorized, and 1 for a selector that
                // fails to parse.
                errmsg = createQueueReceiver(clientId, queueName, selector);
                if (errmsg == null)
                    success = true;
            } catch (EExclusiveQueueOpen eqo)
            {
                errmsg = eqo.getMessage();
                errcode = 3;
                if (DEBUG)
                    AgentQueueProcessor.this.logException(errmsg, null, eqo);
            } catch (EUnauthorizedClient ucex)
            {
                errmsg = progress.message.client.prAccessor.getString("NOT_AUTH_RECV") + queueName;
                errcode = 2;
                if (DEBUG)
                    AgentQueueProcessor.this.logException(errmsg, null, ucex);
            } catch (IOException e)
            {
                errmsg = "Exception while reading request:" + e.getMessage();
                if (DEBUG)
                    AgentQueueProcessor.this.logException(errmsg, null, e);
            } catch (ParseException pe)
            {
                errmsg = pe.getMessage();
                errcode = 1;
                if (DEBUG)
                    AgentQueueProcessor.this.logException(errmsg, null, pe);
            } catch (TokenMgrError tme)
            {
                errmsg = tme.getMessage();
                errcode = 1;
                if (DEBUG)
                    AgentQueueProcessor.this.logException(errmsg, null, tme);               
            }
            
            try
            {
                if (success)
                {
                    reply.writeBoolean(true);
                } else
                {
                    // A missing queue is only reported as text, so the code is recovered by
                    // searching errmsg for the not-found string. This replaces any code set by a
                    // catch above.
                    if (errmsg.indexOf(prAccessor.getString("Q_NOT_FOUND")) >= 0)
                    {
                        // a missing queue is reported with the destination-not-found code
                        errcode = 3005;
                    }
                    reply.writeBoolean(false);
                    reply.writeUTF(errmsg);
                    reply.writeInt(errcode);
                    if (DEBUG)
                        debug("request failed: " + errmsg);
                }
                // send reply
                session.reply(reply, env);
                if (DEBUG)
                    debug("reply sent");
            } catch (IOException e)
            {
                if (DEBUG)
                    AgentQueueProcessor.this.logException(ERROR_MESSAGES[4], null, e);
            }
        }
    }    
    
    /**
     * Handler class for processing QueueBrowser requests
     */
    private class OpenBrowserHandler extends DebugObject implements IMessageHandler
    {
        /**
         * Constructor which just initializes the debug object
         */
        OpenBrowserHandler()
        {
            super("AgentQueueProcessor.OpenBrowserHandler");
        }
        /**
         * Opens a browser on the named queue for the client and replies with the outcome.
         * 
         * @param session the session on which the message was received
         * @param env the request message
         */
        public void handleMessage(Session session, Envelope env)
        {
            if (DEBUG)
                debug("processing an open browser request...");
                
            boolean success = false;
            String errmsg = null;
            int errcode = 0;
            long clientId = 0;
            
            try
            {
                clientId = AddrUtil.getIdFromAdmin(env.getSubject());
                if (DEBUG)
                    debug("CID: " + clientId);
            } catch (EInvalidAdminAddress e)
            {
                errmsg = "Invalid admin subject: " + env.getSubject();
                if (DEBUG)
                    AgentQueueProcessor.this.logException(errmsg, null, e);
                return;
            }
            Message reply = new Message();
               
            Message msg = env.getMessage();
            try
            {
                String queueName = msg.readUTF();
                String selector = msg.readUTF();
                
                if (DEBUG)
                    debug("Queue Name: " + queueName + ", Selector: " + selector);
                
                if ((queueName == null) || (("").equals(queueName)))
                {
                    errmsg = "Null or empty queue name";
                }
                else
                {
                    IAgentQueue iaq = null;
                    String pendingQueueName = null;
                    synchronized (m_queues_lock)
                    {
                        //allow browsing of a pending queue, for a routing queue by appending the queueName to
                        // the routingQueueName. e.g. "SonicMQ.routingQueue$QN":
                        if(queueName.startsWith("SonicMQ.routingQueue"))
                        {
                            // With no "$" in the name, iaq stays null and the request fails as
                            // queue not found with 3005. Any name starting with the routing-queue
                            // prefix is mapped to the single routing queue.
                            int index = queueName.indexOf("$");
                            if(index != -1)
                            {
                                iaq = (IAgentQueue)m_queues.get("SonicMQ.routingQueue");
                                // For example, "SonicMQ.routingQueue$Q1" has "$" at index 20, so
                                // the routing queue is browsed for pending queue "Q1".
                                pendingQueueName = queueName.substring(index+1);   
                            }         
                        }
                        else
                        {
                            iaq = (IAgentQueue)m_queues.get(queueName);
                        }
                    }
                    
                    if (iaq != null)
                    {
                        
                        // An empty selector is treated as no selector before it is combined with
                        // the pending-queue filter.
                        if (("").equals(selector))
                            selector = null;
                            
                        if(pendingQueueName != null)
                        {
                            // Narrows browsing of the shared routing queue to the messages pending
                            // for the named queue, keeping any client selector.
                            selector = QueueUtil.createRoutingQueueBrowserSelector(selector, pendingQueueName);
                        }
                        // The browser is registered only when openBrowser reports success, so a
                        // failed open leaves nothing for CloseBrowserHandler to unregister.
                        if(iaq.openBrowser(clientId,selector))
                        {
                            registerQueueBrowser(clientId, iaq);
                            success = true;
                        }
                        else
                        {
                            errmsg  = "Unable to create queue browser for " + queueName;
                        }
                    }
                    else
                    {
                        errmsg = prAccessor.getString("Q_NOT_FOUND") + queueName;
                        // Only the missing-queue case carries 3005. Any other non-parse failure is
                        // sent with code 0.
                        errcode = 3005;
                    }
                }
            } catch (IOException e)
            {
                errmsg = "Exception while reading request:" + e.getMessage();
                if (DEBUG)
                    AgentQueueProcessor.this.logException(errmsg, null, e);
            } catch (ParseException pe)
            {
                errmsg = pe.getMessage();
                errcode = 1;
                if (DEBUG)
                    AgentQueueProcessor.this.logException(errmsg, null, pe);
            } catch (TokenMgrError tme)
            {
                errmsg = tme.getMessage();
                errcode = 1;
                if (DEBUG)
                    AgentQueueProcessor.this.logException(errmsg, null, tme);               
            }
            
            try
            {
                if (success)
                {
                    if (DEBUG)
                        debug("request succeeded.");
                    reply.writeBoolean(true);
                } else
                {
                    if (DEBUG)
                        debug("request failed: " + errmsg);
                    reply.writeBoolean(false);
                    reply.writeUTF(errmsg);
                    reply.writeInt(errcode);
                }
                // send reply
                session.reply(reply, env);
                if (DEBUG)
                    debug("reply sent");
            } catch (IOException e)
            {
                if (DEBUG)
                    AgentQueueProcessor.this.logException(ERROR_MESSAGES[4], null, e);
            }
        }
    }


    /**
     * Handler class for admin requests without a dedicated handler
     */
    private class AdminDefaultHandler extends DebugObject implements IMessageHandler
    {
        /**
         * Constructor which just initializes the debug object
         */
        AdminDefaultHandler()
        {
            super("AgentQueueProcessor.AdminDefaultHandler");
        }
        /**
         * Only traces the subject of the received message.
         * 
         * @param session the session on which the message was received
         * @param env the request message
         */
        public void handleMessage(Session session, Envelope env)
        {
            // No reply is sent, so a requester that waits for one gets nothing.
            if (DEBUG)
                debug("Default handler received message: " + env.getMessage().getSubject());
        }
    }


    /**
     * Handler class for processing AdminClearQueue requests
     */
    private class AdminClearQueueHandler extends DebugObject implements IMessageHandler
    {
        /**
         * Constructor which just initializes the debug object
         */
        AdminClearQueueHandler()
        {
            super("AgenQueueProcessor.AdminClearQueueHandler");
        }
        /**
         * Clears the named queue and replies with the outcome.
         * 
         * @param session the session on which the message was received
         * @param env the request message
         */
        public void handleMessage(Session session, Envelope env)
        {
            if (DEBUG)
                debug("AdminClearQueueHandler received message");
            
            // Only request messages are served, since the outcome is sent with session.reply.
            if (!env.isRequest())
                return;
            
            Message msg = env.getMessage();
            Message reply = new Message();
            try
            {
                // Use agent queue to do the clear
                IAgentQueue iaq = null;
                try
                {
                    String queueName = msg.readUTF();
                    
                    if (DEBUG) 
                        debug("Clear Queue NAME: " + queueName + ", ADDR:" + 
                            "$Q." + queueName);
    
                    synchronized (m_queues_lock)
                    {
                        iaq = m_queues.get(queueName);
                    }
                    // The clear reply layout is a boolean, followed on failure by a serialized
                    // exception object rather than a text and a code.
                    if (iaq == null) // otherwise error 
                    {
                        reply.writeBoolean(false);
                        // A missing queue is reported as a general exception with code 0 and empty
                        // text.
                        EGeneralException re = new EGeneralException(0, "");
                        reply.writeObject(re);
                        session.reply(reply, env);
                        return;
                    }
                } catch (IOException e)
                {
                    if (DEBUG) 
                        AgentQueueProcessor.this.logException(ERROR_MESSAGES[3], null, e);
            
                    try
                    {
                        reply.writeBoolean(false);
                        reply.writeObject(e);
                        session.reply(reply, env);
                    } catch (IOException ioe)
                    {
                        if (DEBUG)
                            AgentQueueProcessor.this.logException(ERROR_MESSAGES[2], new Object[] { "error"}, ioe);
                    }
                    return;
                }
                try
                {
                    // The clear itself runs outside m_queues_lock, on the reference found above.
                    iaq.clear();
                } catch (InterruptedException ex)
                {
                    try
                    {
                        reply.writeBoolean(false);
                        // An interrupted clear is reported by sending the InterruptedException
                        // itself back to the requester.
                        reply.writeObject(ex);
                        session.reply(reply, env);
                        return;
                    } catch (IOException ioe)
                    {
                        if (DEBUG)
                            AgentQueueProcessor.this.logException(ERROR_MESSAGES[2], new Object[] { "error"}, ioe);
                    }
                }
                reply.writeBoolean(true);
                session.reply(reply, env);
            } catch (ESecurityPolicyViolation e)
            {
                if (DEBUG)
                    AgentQueueProcessor.this.logException(ERROR_MESSAGES[5], new Object[] { getClass().getName()}, e);
            } catch (EGeneralException e)
            {
                if (DEBUG)
                    AgentQueueProcessor.this.logException(ERROR_MESSAGES[5], new Object[] { getClass().getName()}, e);
            }
            
            if (DEBUG)
                debug("AdminClearQueueHandler: processed message");
            
        }
    }

    /**
     * Handler class for processing AdminGetQueues requests
     */
    private class AdminGetQueuesHandler extends DebugObject implements IMessageHandler
    {
        /**
         * Constructor which just initializes the debug object
         */
        AdminGetQueuesHandler()
        {
            super("AgentQueueProcessor.AdminGetQueuesHandler");
        }
        /**
         * Replies with the queues whose names start with the requested prefix,
         * together with their attributes and statistics.
         * 
         * @param session the session on which the message was received
         * @param env the request message
         */
        public void handleMessage(Session session, Envelope env)
        {
            if (!env.isRequest())
                return;
            
            Message msg = env.getMessage();
            Message reply = new Message();
            try
            {
                String prefix = msg.readUTF();
            
                // The success flag is written before any queue data, so the reply layout starts
                // with the flag even when no queue matches.
                reply.writeBoolean(true);
            
                // An empty prefix selects every queue.
                boolean useFilter = prefix.length() > 0;            
                Vector<IAgentQueue> matches = new Vector<IAgentQueue>();
                IAgentQueue iaq = null;
                // The matches are copied while holding the lock, so the per-queue attribute calls
                // and reply writes below happen outside it.
                synchronized (m_queues_lock)
                {
                    for (Enumeration<IAgentQueue> test = m_queues.elements(); test.hasMoreElements();)
                    {
                        iaq = test.nextElement();
                        if (!useFilter || iaq.getQueueName().startsWith(prefix))
                            matches.addElement(iaq);
                    }                
                }
                int numQueues = matches.size();
            
                Enumeration<IAgentQueue> enu = matches.elements();
            
                // The count comes from the snapshot taken under the lock, not from the live table.
                reply.writeInt(numQueues);
                iaq = null;
                while (enu.hasMoreElements())
                {
                    iaq = enu.nextElement();
                    try
                    {
                        // Per-queue layout, in order: name, global, clustered, read-exclusive,
                        // read-only, write-exclusive, write-only, an int 0, the save threshold in
                        // KB, the max size in KB, and the total enqueued. Readers must consume the
                        // fields in exactly this order.
                        reply.writeUTF(iaq.getQueueName());
                        // Add metadata system attributes
                        reply.writeBoolean(iaq.isGlobal());
                        reply.writeBoolean(iaq.isClustered());
                        reply.writeBoolean(iaq.isReadExclusive());
                        reply.writeBoolean(iaq.isReadOnly());
                        reply.writeBoolean(iaq.isWriteExclusive());
                        reply.writeBoolean(iaq.isWriteOnly());
                        
                        // Removing this int would shift every later field for readers that expect
                        // it.
                        reply.writeInt(0); // placeholder
                    
                        // Add statistics
                        if (iaq instanceof ISavableAgentQueue)
                            reply.writeInt(((ISavableAgentQueue)iaq).getSaveThresholdInKiloBytes());
                        else
                            reply.writeInt(0); // no save threshold
                        
                        // A queue that is not savable reports a save threshold of 0, so 0 cannot
                        // tell "no threshold" apart from a zero setting.
                        reply.writeInt(iaq.getMaxQueueSizeInKiloBytes());
                        reply.writeInt(iaq.getTotalEnqueued());
                    } catch (IOException ioe)
                    {
                        // Logged only when DEBUG is on. The loop carries on with the next queue.
                        logErrorMessages(ioe);
                    }
                }
                session.reply(reply, env);
            } catch (ESecurityPolicyViolation e)
            {
                if (DEBUG)
                    AgentQueueProcessor.this.logException(ERROR_MESSAGES[5], new Object[] { getClass().getName()}, e);
            } catch (EGeneralException e)
            {
                if (DEBUG)
                    AgentQueueProcessor.this.logException(ERROR_MESSAGES[5], new Object[] { getClass().getName()}, e);
            } catch (IOException ioe)
            {
                reply.writeBoolean(false);
                logErrorMessages(ioe);
            }
        }
        private void logErrorMessages(IOException ioe)
        {
            if (DEBUG)
                AgentQueueProcessor.this.logException(ERROR_MESSAGES[5], new Object[] { getClass().getName()}, ioe);
        }
    }

}
