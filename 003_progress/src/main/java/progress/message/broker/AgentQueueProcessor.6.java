package progress.message.broker;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;
import progress.message.client.EGeneralException;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.gr.RouteForwarder;
import progress.message.gr.RouterManager;
import progress.message.msg.IMgram;
import progress.message.util.DestinationInfo;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.ISidebandData;
import progress.message.zclient.Message;
import progress.message.zclient.Session;
import progress.message.zclient.Subject;

/**
 * Handles admin requests that create, update and delete agent queues, and restores undelivered
 * messages to their original destination. Access to m_queues is guarded by m_queues_lock.
 */
public class AgentQueueProcessor
    extends DebugObject
    implements IUndeliveredMessageProcessor, IStateListener, QueueTypeConstants
{
  private AgentRegistrar    m_agentReg    = null;

  private Hashtable<String, IAgentQueue> m_queues = null;
  private final Object      m_queues_lock = new Object();
  private QueueFactory      m_qfactory    = null;

  private final static String[] ERROR_MESSAGES = 
  {
    /*  0 */  "Exception while attempting to send close receiver notification...",
    /*  1 */  "Message discarded for tid; %1$s %2$s ",
    /*  2 */  "Unable to write %1$s reply",
    /*  3 */  "Unable to read the request",
    /*  4 */  "Exception while composing reply message",
    /*  5 */  "Error while processing message in '%1$s'",
    /*  6 */  "Exception while attempting to send open receiver notification..."
  };

  private DestinationInfo preserveUndelivered(
      IMgram          mgram,
      int             reason,
      boolean         delete,
      Map<String, Object> dmqprops)
      throws InterruptedException
  {
    return new PreserveUndeliveredResolver(
        reason, dmqprops, mgram).preserveUndelivered(delete);
  }


  /**
   * Returns true when the message's routing and subject match the undelivered destination. On a
   * match it restores the original expiration, timestamp and destination from the message
   * properties when they exist. It still returns true when they are missing.
   */
  private boolean checkPreviouslyUndelivered(
      DestinationInfo undelDestInfo
    , IMgram          mgram
    , Hashtable       props
    , ISidebandData   sd)
  {
    long          origExpiration;
    long          origTimestamp;
    String        origDest;

    String  routing     = mgram.getRoutingHandle().getRouting();
    String  undelRouting = undelDestInfo.getRouting();

    // For a GSA publication the routing handle is ignored and the subscription is compared as
    // local.
    if (mgram.isPubSub() && (routing != null)) {
      if (mgram.getRoutingHandle().isGSAPublication())
        routing = null; 
    }

    // An empty or null routing on either side means the local node, so "" and the node name
    // compare equal.
    if ((routing==null) || (routing.length()==0))
      routing = Config.ROUTING_NODE_NAME;

    if ((undelRouting==null) || (undelRouting.length()==0))
      undelRouting = Config.ROUTING_NODE_NAME;

    if (routing.equals(undelRouting) &&
        mgram.getSubject().getSubjectString().equals(undelDestInfo.getFullSubject()))
    {
      boolean origValuesFound = true;

      origExpiration = 0;
      origTimestamp  = 0;
      origDest       = null;

      // Unboxing a missing expiration or timestamp throws NullPointerException. That is how an
      // absent property is detected here.
      try
      {
        origExpiration = ((Long)props.get("JMS_SonicMQ_undeliveredOriginalJMSExpiration")).longValue();
        origTimestamp  = ((Long)props.get("JMS_SonicMQ_undeliveredOriginalJMSTimestamp")).longValue();

        // The original destination is optional. A value of the wrong type leaves origDest null,
        // while expiration and timestamp are still restored.
        try
        {
          origDest = (String)props.get("JMS_SonicMQ_undeliveredOriginalJMSDestination");
        }
        catch (ClassCastException cce)
        {
        }

      }
      // a missing original expiration or timestamp leaves the message as it is
      catch (NullPointerException npe)
      {
        origValuesFound = false;
      }

      if (origValuesFound)
      {
        mgram.setTTE(origExpiration);
        sd.setTimestamp(origTimestamp);

        DestinationInfo origDestInfo = new DestinationInfo(origDest,Config.ROUTING_NODE_NAME);

        mgram.getRoutingHandle().setRouting(origDestInfo.getRouting());
        mgram.setSubject(new Subject(origDestInfo.getFullSubject()), 5);
        // The message type follows whether the original destination was a queue or a topic.
        if (origDestInfo.isQueue())
          mgram.setType((byte) 12);
        else
          mgram.setType((byte) 2);

        mgram.getBrokerHandle().setLocalQueueName(null); 
      }

      return true;
    }

    return false;
  } 


  /**
   * Accepts a Boolean or a String, where only "true" in any case counts as true. A missing key or
   * any other type gives false.
   */
  public boolean getBooleanProperty(IMgram m, String p)
  {
    Hashtable h = m.getSidebandData().getProperties();

    if (h.containsKey(p))
    {
      Object v = h.get(p);

      if (v instanceof Boolean)
      {
        return ((Boolean)v).booleanValue();
      }
      else if (v instanceof String)
      {
        return Boolean.valueOf(v.toString()).booleanValue();
      }
    }

    return false;
  }


  /**
   * Only the timestamp part is upper-cased. Broker 255, connection 16 and timestamp 1000 give
   * "ID:ff:10:3E8".
   */
  String getMessageID(IMgram m)
  {
    String          sep = ":";
    ISidebandData   sd = m.getSidebandData();
    StringBuffer    id = new StringBuffer();

    id.append("ID:");
    id.append(Long.toHexString(sd.getBrokerID()));
    id.append(sep);
    id.append(Long.toHexString(sd.getConnectionAndLocalID()));
    id.append(sep);
    id.append(Long.toHexString(sd.getTimestamp()).toUpperCase());

    return id.toString();
  }


  String formatReason(int reason)
  {
    return "Reason = "  + reason;
  }


  void writeExceptionDetails(Envelope envelope,
                             Message  reply,
                             Exception e,
                             int errcode) throws IOException
  {
    // This is the session version used when the reply subject cannot be parsed or the client is
    // not registered.
    byte clientSessionVer = 32;

    // fall back to the default session version when the client cannot be found
    try
    {
      long clientID = AddrUtil.getIdFromDirectedSubject(envelope.getReplySubject());
      clientSessionVer = m_agentReg.getClient(clientID).getClientSessionVer();
    }
    catch (Exception ignore)
    { }

    String classname = e.getClass().getName();
    String errmsg    = e.getMessage();

    // Error code -42 sends the exception message as is. Any other code prefixes the class name,
    // e.g. "java.io.IOException: disk", or just the class name when the message is null.
    if (errcode != -42) 
      errmsg = (classname + (errmsg == null ? "" : ": " + errmsg));

    // Sessions of version 22 expect a serialized Exception. Other versions read a UTF string
    // followed by an int code.
    if (clientSessionVer == 22)
    {
      reply.writeObject(new Exception (errmsg));
    }
    else
    {
      reply.writeUTF(errmsg);
      reply.writeInt(errcode);
    }
  }


  private ITempQueueDeleteListener  m_tempQDeleteListener = null;
  public ITempQueueDeleteListener getTempQueueDeleteListener()
  {
    return m_tempQDeleteListener;
  }
  public void setTempQueueDeleteListener(ITempQueueDeleteListener listener)
  {
    m_tempQDeleteListener = listener;
  }

  /**
   * A null envelope sends nothing. Without a session the admin session replies, and if that is
   * also null no reply goes out. Write failures are logged only in debug mode.
   */
  private final void sendSuccessReply(Envelope env, Session session)
  {
    if (null == env)
      return;
    try
    {
      Message reply = new Message ();
      reply.writeBoolean(true);
      if (null != session)
      {
        session.reply(reply, env);
      }
      else 
      {
        AgentAdminSession adminSession = AgentRegistrar.getAgentRegistrar().getAdminSession();
        if (null != adminSession)
          adminSession.reply(reply, env, false);
      }
    }
    catch (IOException ioe)
    {
      if (DEBUG)
        logException(ERROR_MESSAGES[2], new Object[] {"success"}, ioe);
    }
  }
  /**
   * The session is used unchecked, so callers must pass a non-null one.
   */
  private final void sendErrorReply(Session session, Envelope env,
                                    Exception e, int errorCode)
  {
    try
    {
      Message reply = new Message();
      reply.writeBoolean(false);
      writeExceptionDetails(env, reply, e, errorCode);
      session.reply(reply, env);
    }
    catch (IOException ioe)
    {
      if (DEBUG)
        logException(ERROR_MESSAGES[2], new Object[] {"error"}, ioe);
    }
  }
  private class AdminCreateQueueHandler extends DebugObject implements IMessageHandler
  {
    private static final int KILOBYTE = 1024;

    AdminCreateQueueHandler(){ super("AgentQueueProcessor.AdminCreateQueueHandler"); }

    @Override
    public void handleMessage(Session session, Envelope env)
    {
      if (!env.isRequest())
        return ; 

      Message msg = env.getMessage();
      Message reply = new Message ();

      try
      {
        try
        {
          handleMessageInternal(msg);
        }
        catch (IOException e)
        {
          if (DEBUG)
            logException(ERROR_MESSAGES[3], null, e);

          try
          {
            reply.writeBoolean(false);
            reply.writeObject(e);

            session.reply(reply, env);
            return;
          }
          catch (IOException ioe)
          {
            if (DEBUG)
              logException(ERROR_MESSAGES[2], new Object[] {"error"}, ioe);
          }
        }

        reply.writeBoolean(true);
        session.reply(reply, env);
      }
      catch (EGeneralException e)
      {
        if (DEBUG)
          logException(ERROR_MESSAGES[5], new Object[] {this.getClass().getName()}, e);
      }

    } 

    /**
     * The request is the queue name, an attribute count, then that many name/value pairs. The
     * lookup holds m_queues_lock, and the lock is released before the queue is updated or created.
     */
    private void handleMessageInternal(Message msg) throws IOException
    {
      String  queueName = msg.readUTF();
      int     numAttrs = msg.readInt();

      if (DEBUG)
        debug("Set Queue NAME: " + queueName +
                ", ADDR:" + "$Q." + queueName);

      IAgentQueue iaq;
      synchronized (m_queues_lock)
      {
        iaq = m_queues.get(queueName);
      }

      if (iaq == null) 
      {
        handleMessageWhenQueueNotFound(msg, queueName, numAttrs);
      }
      else
      {
        handleMessage(msg, iaq, queueName, numAttrs);
      }
    } 

    private void handleMessage(Message msg, IAgentQueue iaq, String queueName, int numAttrs)
        throws IOException
    {
      int     ival;
      boolean saveSet  = false;
      int     saveValue = 0;

      for (int i = 0; i < numAttrs; i++)
      {
        String name = msg.readUTF();

        // Values are ints for retrieveThreshold, saveThreshold and maxQueueSize and booleans for
        // the rest. A new attribute must read its value here and in
        // handleMessageWhenQueueNotFound, so that both stay in step with the sender's layout.
        switch(name)
        {
          case "clustered":
            setClusteredQueueMode(msg, iaq, queueName);
            break;
          case "global":
            setGlobalQueueMode(msg, iaq, queueName);
            break;
          case "readExclusive":
            setReadExclusiveMode(msg, iaq);
            break;
          case "readOnly":
            setReadOnlyMode(msg, iaq);
            break;
          case "writeExclusive":
            setWriteExclusiveMode(msg, iaq);
            break;
          case "writeOnly":
            setWriteOnlyMode(msg, iaq);
            break;
          case "retrieveThreshold":
            setRetrieveThresholdMode(msg);
            break;
          case "saveThreshold":
            ival = msg.readInt();
            if (DEBUG)
              debug("Setting save threshold = " + ival);

            // queues of type 1 are not savable
            if (iaq.getQueueType() != 1) 
            {
              saveSet = true;
              saveValue = ival;
            }

            break;
          case "maxQueueSize":
            setMaxQueueSizeMode(msg, iaq);
            break;
        }
      } 

      // The threshold is applied once after the loop. If the attribute repeats, the last value
      // wins.
      if (saveSet) 
      {
        ((ISavableAgentQueue) iaq).setSaveThresholdInKiloBytes(saveValue);
        if (DEBUG)
          debug("Checking save threshold = " +
            (((ISavableAgentQueue) iaq).getSaveThresholdInKiloBytes()));
      }

      if (DEBUG)
        debug("updated attributes in Queue Registry");
    }

    private void setMaxQueueSizeMode(Message msg, IAgentQueue iaq) throws IOException
    {
      int ival;

      ival = msg.readInt();
      if (DEBUG)
        debug("Setting max queue size = " + ival);
      iaq.setMaxQueueSizeInKiloBytes(ival);
      if (DEBUG)
        debug("Checking max queue size = " + iaq.getMaxQueueSizeInKiloBytes());
    }

    /**
     * The value is read only to keep the stream in step and is never applied to the queue.
     */
    private void setRetrieveThresholdMode(Message msg) throws IOException
    {
      int ival;
      ival = msg.readInt();
      if (DEBUG)
        debug("Setting retrieve threshold = " + ival);
    }

    private void setWriteOnlyMode(Message msg, IAgentQueue iaq) throws IOException
    {
      boolean bval;

      bval = msg.readBoolean();
      if (DEBUG)
        debug("Setting WRITE_ONLY = " + bval);
      iaq.setWriteOnlyMode(bval);
    }

    private void setWriteExclusiveMode(Message msg, IAgentQueue iaq) throws IOException
    {
      boolean bval;

      bval = msg.readBoolean();
      if (DEBUG)
        debug("Setting WRITE_EXCLUSIVE = " + bval);
      iaq.setWriteExclusiveMode(bval);
    }

    private void setReadOnlyMode(Message msg, IAgentQueue iaq) throws IOException
    {
      boolean bval;

      bval = msg.readBoolean();
      if (DEBUG)
        debug("Setting READ_ONLY = " + bval);
      iaq.setReadOnlyMode(bval);
    }

    private void setReadExclusiveMode(Message msg, IAgentQueue iaq) throws IOException
    {
      boolean bval;

      bval = msg.readBoolean();
      if (DEBUG)
        debug("Setting READ_EXCLUSIVE = " + bval);
      iaq.setReadExclusiveMode(bval);
    }

    private void setClusteredQueueMode(Message msg, IAgentQueue iaq, String queueName) throws IOException
    {
      boolean clusteredval;
      clusteredval = msg.readBoolean();
      debug("Setting CLUSTERED_QUEUE = " + clusteredval);
      if (isDeadDelayedOrRoutingQueue(queueName))
      {
        final boolean wasClustered = iaq.isClustered();
        // The clustered flag is only set when it changes.
        if (wasClustered != clusteredval)
        {
          iaq.setClustered(clusteredval);
        }
      }
    }

    private void setGlobalQueueMode(Message msg, IAgentQueue iaq, String queueName) throws IOException
    {
      boolean gval;

      gval = msg.readBoolean();
      if (DEBUG)
        debug("Setting GLOBAL_QUEUE = " + gval);

      if (isDeadDelayedOrRoutingQueue(queueName))
      {
        final boolean wasGlobal = iaq.isGlobal();

        // The advertisement only changes on an actual transition, so repeating the current value
        // neither re-advertises nor withdraws.
        if (wasGlobal != gval)
        {
          iaq.setGlobal(gval);

          if (gval)
            advertiseGlobal(queueName);
          else
            unadvertiseGlobal(queueName);
        } 
      } 
    }

    private boolean isDeadDelayedOrRoutingQueue(String queueName)
    {
      // True only for names other than the three system queues, so clustered and global changes
      // reach ordinary queues alone and the system queues keep their settings.
      return (!"SonicMQ.deadMessage".equals(queueName) &&
          !"SonicMQ.routingQueue".equals(queueName) &&
          !"SonicMQ.delayedDeliveryQueue".equals(queueName));
    }

    private void handleMessageWhenQueueNotFound(Message msg, String queueName, int numAttrs)
        throws IOException
    {
      IAgentQueue iaq;

      boolean readOnly          = false;
      boolean readExclusive     = false;
      boolean writeOnly         = false;
      boolean writeExclusive    = false;
      // The default save threshold is 1536 KB, i.e. 1.5 MB, unless the request overrides it.
      int  saveThreshold        = 1536;
      int     maxQSize          = Config.MAX_ADMINISTRATIVELY_CREATED_QUEUE_SIZE;
      boolean global            = false;
      boolean clustered         = false;

      logQueueNotExist();

      for (int i = 0; i < numAttrs; i++)
      {
        String name = msg.readUTF();
        switch(name)
        {
          case "global":
            global = msg.readBoolean();
            break;
          case "readExclusive":
            readExclusive = msg.readBoolean();
            break;
          case "readOnly":
            readOnly      = msg.readBoolean();
            break;
          case "writeExclusive":
            writeExclusive  = msg.readBoolean();
            break;
          case "writeOnly":
            writeOnly       = msg.readBoolean();
            break;
          case "retrieveThreshold":
            // read and ignored
            msg.readInt();    
            break;
          case "saveThreshold":
            saveThreshold = msg.readInt();
            break;
          case "maxQueueSize":
            maxQSize = msg.readInt();
            break;
          case "clustered":
            clustered = msg.readBoolean();
            break;
        }
      } 

      iaq = createQueue(queueName, saveThreshold, maxQSize, global, clustered);

      // Access modes are set before startQueue, so the queue starts with them already in force.
      iaq.setReadExclusiveMode(readExclusive);
      iaq.setReadOnlyMode(readOnly);
      iaq.setWriteExclusiveMode(writeExclusive);
      iaq.setWriteOnlyMode(writeOnly);

      startQueue(queueName, global, iaq);
    } 

    /**
     * The queue is connected and started before it is advertised as global, so it only becomes
     * visible once running.
     */
    private void startQueue(String queueName, boolean global, IAgentQueue iaq)
    {
      connectQueue(iaq);

      iaq.start();

      if (global)
        advertiseGlobal(queueName);
      if (DEBUG)
        debug("Queue started.");
    }

    private void logQueueNotExist()
    {
      if (DEBUG)
        debug("Queue does not exist, creating...");
    }

    /**
     * Routing and delayed delivery queues are never global. The dead message queue keeps the
     * requested global flag but has flow control off. Only ordinary queues take the clustered
     * flag.
     */
    private IAgentQueue createQueue(String queueName, int saveThreshold, int maxQSize, boolean global, boolean clustered)
    {
      IAgentQueue iaq;

      switch(queueName)
      {
        case "SonicMQ.routingQueue":
          iaq = m_qfactory.createAgentQueue(4, "SonicMQ.routingQueue", maxQSize);
          ((ISavableAgentQueue) iaq).setSaveThresholdInKiloBytes(saveThreshold);
          iaq.setGlobal(false); 
          break;
        case "SonicMQ.delayedDeliveryQueue":
          iaq = m_qfactory.createAgentQueue(6, "SonicMQ.delayedDeliveryQueue", maxQSize);
          ((ISavableAgentQueue) iaq).setSaveThresholdInKiloBytes(saveThreshold);
          iaq.setGlobal(false); 
          break;
        case "SonicMQ.deadMessage":
          iaq = m_qfactory.createAgentQueue(3, "SonicMQ.deadMessage", maxQSize);
          ((ISavableAgentQueue) iaq).setSaveThresholdInKiloBytes(saveThreshold);
          iaq.setGlobal(global); 
          iaq.setFlowControl(false);    
          break;
        default:
          iaq = m_qfactory.createAgentQueue(0, queueName, maxQSize);
          ((ISavableAgentQueue) iaq).setSaveThresholdInKiloBytes(saveThreshold);
          iaq.setGlobal(global);
          iaq.setClustered(clustered);
          break;
      }
      return iaq;
    }

  }   

  private class AdminDeleteHandler extends DebugObject implements IMessageHandler
  {
    AdminDeleteHandler(){ super("AgentQueueProcessor.AdminDeleteHandler"); }

    @Override
    public void handleMessage(Session session, Envelope env)
    {
      if (DEBUG)
        debug("AgentQueueProcessor.AdminDeleteHandler starting");

      if (!env.isRequest())
        return ; 

      Message msg = env.getMessage();
      Message reply = new Message ();

      try 
      {
        IAgentQueue iaq = null;
        String      queueName = null;

        try
        {
          queueName = msg.readUTF();

          // system queues are never deleted
          if (queueName.equals("SonicMQ.routingQueue"))
            return;    

          if (queueName.equals("SonicMQ.deadMessage"))
            return;    

          if (queueName.equals("SonicMQ.delayedDeliveryQueue"))
            return;    

          if (DEBUG)
            debug("Delete Queue NAME: " + queueName +
                    ", ADDR:" + "$Q." + queueName);

          synchronized (m_queues_lock)
          {
            iaq = m_queues.get(queueName);
          }

          // An unknown queue gets a failure reply carrying an EGeneralException.
          if (iaq == null)
          {
            reply.writeBoolean(false);
            EGeneralException re = new EGeneralException(0, "");
            reply.writeObject(re);
            session.reply(reply, env);
            return;
          }
        }
        catch (IOException e)
        {
          if (DEBUG)
            logException(ERROR_MESSAGES[3], null, e);

          try
          {
            reply.writeBoolean(false);
            reply.writeObject(e);

            session.reply(reply, env);
            return;
          }
          catch (IOException ioe)
          {
            if (DEBUG)
              logException(ERROR_MESSAGES[2], new Object[] {"error"}, ioe);

            return;
          }

        } 

        // Teardown disconnects, closes and clears the queue, then tells flow control. A global
        // queue is also withdrawn from routing when a router manager exists.
        try
        {
          disconnectQueue(queueName);

          iaq.close();

          iaq.clear();

          m_agentReg.getFlowControlManager().onQueueDelete(iaq.getQueueAddress());

          // Global routes are only withdrawn for queues that are global.
          if (iaq.isGlobal())
          {
            RouterManager rm = m_agentReg.getRouterManager();
            if (rm != null)
            {
              RouteForwarder rf = rm.getRouteForwarder();
              rf.onRemoveGlobal(Config.ROUTING_NODE_NAME, queueName);
            }
          }

        } 
        catch (InterruptedException ex)
        {
          try
          {
            reply.writeBoolean(false);
            reply.writeObject(ex);

            session.reply(reply, env);
            return;
          }
          catch (IOException ioe)
          {
            if (DEBUG)
              logException(ERROR_MESSAGES[2], new Object[] {"error"}, ioe);
          }

        } 

        reply.writeBoolean(true);
        session.reply(reply, env);
      } 
      catch (ESecurityPolicyViolation e)
      {
        if (DEBUG)
          logException(ERROR_MESSAGES[5], new Object[] {this.getClass().getName()}, e);
      }
      catch (EGeneralException e)
      {
        if (DEBUG)
          logException(ERROR_MESSAGES[5], new Object[] {this.getClass().getName()}, e);
      }

    } 

  }   
}
