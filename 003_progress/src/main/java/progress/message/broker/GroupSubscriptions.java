package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import progress.message.broker.parser.ParseException;
import progress.message.client.EConnectFailure;
import progress.message.client.EConnectionLimitExceeded;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.EUserAlreadyConnected;
import progress.message.client.Username;
import progress.message.msg.IMgram;
import progress.message.net.ISocket;
import progress.message.util.EAssertFailure;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.FastVector;
import progress.message.zclient.ISubject;
import progress.message.zclient.Listener;
import progress.message.zclient.ProgressSecureRandom;
import progress.message.zclient.Sender;
import progress.message.zclient.SubjectUtil;

/**
 * Tracks one GroupSubscription per group name and owns the timer that runs periodic receiver
 * maintenance. Changes to m_groups are made under a lock on m_groups itself.
 */
class GroupSubscriptions extends DebugObject
{

  private HashMap m_groups = new HashMap();
  private AgentRegistrar m_reg = null;
  private Timer m_timer = null;
  private boolean m_receiverAffinityReduction = false;
  
  
  GroupSubscriptions(AgentRegistrar reg)
  {
    super("GroupSubscriptions");
    m_reg = reg;

    // Maintenance runs only when interbroker is enabled, the license is enterprise edition and
    // dynamic group subscription distribution is not disabled; otherwise start() does nothing.
    m_receiverAffinityReduction = (Config.ENABLE_INTERBROKER && BrokerLicenseMgr.getLicenseMgr().isEnterpriseEdition() && !Config.DISABLE_DYNAMIC_GROUP_SUBSCRIPTION_DISTRIBUTION);
   
  }

  /**
   * Get the subscriptiongroups for a subject
   * <p>
   */
  GroupSubscription getGroup( ISubject groupSub )
  {
    if (DEBUG)
    {
      debug("[" + new Date(System.currentTimeMillis()) + "] get " + groupSub);
    }

    GroupSubscription group = null;
    String groupName = getGroupNameFromSubject(groupSub);

    return getGroupByName(groupName);

  }

  /**
   * Get the subscriptiongroup for a group name.
   * <p>
   */
  GroupSubscription getGroupByName( String groupName )
  {
    if (DEBUG)
    {
      debug("[" + new Date(System.currentTimeMillis()) + "] get " + groupName + " by name ");
    }
    GroupSubscription group=null;
    synchronized(m_groups)
    {
      group = (GroupSubscription) m_groups.get(groupName);
    }
    // Returns null when no group is registered under the name.
    return  group == null ? null : group;
  }

  /**
   * Finds the group for the subscription's subject, creating the group and its
   * client context if it does not exist yet.
   */
  private GroupSubscription lookupGroup(BrokerSubscription bs) throws EInvalidSubjectSyntax
  {

    ISubject groupSubject = bs.getSubject();

    if (DEBUG)
    {
      debug("[" + new Date(System.currentTimeMillis()) + "] addGroup: " + groupSubject);
    }

    // look for an existing client context for the group subscription
    GroupSubscription group=null;
    // A multi-subject subscription is keyed by its wrapped group name, any other subscription by
    // its subject string, so both kinds share one map without collisions between the two forms.
    String groupName = getGroupNameFromSubject(groupSubject);
    group = getGroupByName(groupName);
    GroupSubscriptionClientContext groupcc = null;

    // if no group context exists then we must create one
    if (group == null)
    {
      // The client context is created and connected before the group object exists, so a connect
      // failure leaves nothing in m_groups or the subject space.
      groupcc=createSubscriptionGroupCC(groupName);
      if (groupcc == null)
      {
        throw new EAssertFailure("Internal failure initializing GroupSubscription.");
      }

      try
      {
        // The context stays locked until the group is linked both ways and registered, so it never
        // sees a half-built group.
        groupcc.lock();
        if (groupSubject.isMultiSubject())
        {
          group = new GroupMultiTopicSubscription(groupSubject, m_reg); //subscription for multiple subjects 
        }
        else
        {
          group = new GroupSubscription(groupSubject, m_reg);           // subscription for a single subject
        }
        group.setGroupCC(groupcc); // set groupCC on the group
        groupcc.setGroup(group);
        m_reg.getSubjectSpace().put( groupSubject, group );
        m_groups.put( group.getGroupName(), group );
      }
      finally
      {
        groupcc.unlock();
      }
    }
    else
    {
      // otherwise, if there is an existing GroupSub, grab the GroupCC from it
      groupcc = group.getGroupCC();
    }

    // for a client-side or intergroup subscription, fish out the
    // subscription group cc and set it on the client conn.
    if (!bs.getClient().isInterbroker())
    {
      bs.getClient().setGroupSubscriptionCC(groupcc);
    }

    return (group);
  }

  /**
   * Remove the group for a subject
   * <p>
   * This must hold an m_groups lock.
   */
  void removeGroup( ISubject groupSub )
  {
    if ( DEBUG )
    {
      debug( "[" + new Date(System.currentTimeMillis()) + "] removeGroup: " + groupSub );
    }

    // Callers may already hold this lock; the re-entrant monitor makes the nested acquire
    // harmless.
    synchronized(m_groups)
    {
      String groupName = getGroupNameFromSubject(groupSub);

      GroupSubscription group = (GroupSubscription) m_groups.remove(groupName);
      if (DEBUG)
      {
        debug("[" + new Date(System.currentTimeMillis()) + "] removeSubscription --> " + "empty group --> remove the Group Sub.");
      }
      // The removed group, or null if the name was not present, is passed to the subject space.
      m_reg.getSubjectSpace().removeSubjectObject( groupSub, group );
    }
  }

  /**
   * Add a subscription to the a group
   */
  void addGroupSubscription( BrokerSubscription bs ) throws EInvalidSubjectSyntax, ParseException
  {

    // should not ever be trying to add a group sub to this module if
    // there is not a group at this point
    if (!bs.getSubject().hasGroup())
    {
      throw new EInvalidSubjectSyntax( "The subject " + bs.getSubject() + " is not a valid group topic" );
    }

    // any changes to this global data structure needs to be protected
    // to avoid inconsistent status with registry
    synchronized(m_groups)
    {
      // look up exist GroupSub targeting to the client, if it exists, it will be sent when there's a new coming message.
      GroupSubscription gs = null;
      // Lookup and create happen under the same lock as addSubscription, so two concurrent adds
      // for a new group build only one group and one context.
      gs = lookupGroup( bs );

      // add the subscription to the group subscription
      gs.addSubscription( bs );
      
      // update the group cc state for the new subscription
      GroupSubscriptionClientContext groupcc = gs.getGroupCC();
      if (groupcc!=null) {
        try {
          // Interruption is not propagated; the interrupt flag is restored so the caller can still
          // see it.
          groupcc.checkState();
        }catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }

    }
  }

  /**
   *  Update the subscription when the group subject has changed due to 
   *  subscription subject modification or durable detach
   */
  void groupSubjectModified(ISubject oldSubject,
                             BrokerSubscription bs, 
                             ISubject added,
                             ISubject removed)
    throws EInvalidSubjectSyntax
  {

      GroupSubscription gs = getGroup( oldSubject );
      if (gs!=null) {
        gs.subjectModified(added, removed);
      }
  }
  
  /**
   * Remove the specified subscription from the list of subscriptions
   * used for mapping from subject to GroupAttachedHashSet
   */
  void removeSubscription( BrokerSubscription bs )
  {
    if ( DEBUG )
      debug("[" + new Date(System.currentTimeMillis()) + "] removeSubscription: " + bs);

    synchronized(m_groups)
    {
      ISubject groupSub = bs.getSubject();
      GroupSubscription gs = getGroup(groupSub);
      //work on the GroupSubscriptions before removing a group subscription from Subject-Object mapping
      if (gs!=null)
      {
        gs.removeSubscription(bs);
        if(gs.isEmpty() )  // removed the last subscriber in the group
        {
          // The group leaves the map before its context is torn down, so a later add for the same
          // subject builds a fresh group and context.
          removeGroup(groupSub); //remove the GroupSubscription from the gourp map, and subscription mapping.
          GroupSubscriptionClientContext groupcc = gs.getGroupCC();
          if (groupcc!=null)
          {
            boolean cclocked = false;
            try
            {
              // Waits until the context is unfrozen and then holds it locked; cclocked records
              // whether the unlock in finally is owed, since an interrupt here means no lock was
              // taken.
              groupcc.waitForGroupCCUnfreeze(false);
              cclocked = true;
              removeSubscriptionGroupCC(groupcc);
              // Cleared only after the client is terminated, so the group never points at a live
              // context it no longer owns.
              gs.setGroupCC(null);
            } catch (InterruptedException iex)
            {
                Thread.currentThread().interrupt();
            } finally
            {
                if (cclocked)
                {
                    groupcc.unlockGroupCC();
                }
            }
          }
        }
        else
        {  //otherwise, there are still group subscribers there, so just update the groupcc state.
          GroupSubscriptionClientContext groupcc = gs.getGroupCC();
          if (groupcc!=null)
          {
            groupcc.notifyGroup();
          }
        }
        gs=null;
      }
    }
  }

  /**
   * Look up reveiver subscriptions.
   */
  GSLookupResult lookUpSubscribers(LBSTrackingInfo groups, boolean batchAtomicIfNonDurable)
  {
    FastVector matches = new FastVector();
    // The return value is discarded.
    groups.getHopCount();
    boolean isBatchable = true;
    boolean isBatchAtomic= true;
    for (int i = 0; i < groups.getTargetCount(); i++)
    {
      String groupname = (String) groups.getTargetGroups().m_data[i];
      GroupSubscription gs = getGroupByName(groupname);
      if (gs !=null)
      {
        matches.addElement(gs);
        if (DEBUG)
        {
          debug("[" + new Date(System.currentTimeMillis()) + "] lookUpSubscribers: selecting " + gs + " from " + groupname);
        }
        
        // One non-batchable group makes the whole result non-batchable; both flags start true and
        // stay true for no matches.
        if  (!gs.isBatchable()) isBatchable=false;
        //if any of the groups would deliver this msg in non-batch mode, then this message
        //will be to be delivered as non-batched
        if  (!gs.isBatchAtomic(batchAtomicIfNonDurable)) isBatchAtomic=false; 
      } 
    }
    GSLookupResult result = new GSLookupResult();
    
    result.m_matches= matches;
    result.m_isBatchable=isBatchable;
    result.m_isBatchAtomic=isBatchAtomic;
    return result;
  }

  /**
   * GSLookupResult - results from looking for GroupSubscriptions
   */
  public static class GSLookupResult
  {
    public FastVector m_matches = null;
    public boolean m_isBatchable = false;
    public boolean m_isBatchAtomic= false;
    
  }

  /**
   * Reads the hop count from element 0; a null vector yields 0 hops, and an empty non-null vector
   * is not guarded.
   */
  static int lookUpHops(FastVector groups)
  {
    if (groups == null)
    {
      return 0;
    }
    return ((Integer) groups.m_data[0]).intValue();
  }

  
  /**
   * return all the group subscriptions.
   */
  Collection getGroupSubscriptions()
  {
    return m_groups.values();
  }

   /**
    * groupname is subject for single subject Subscription;
    * groupname is wrapped subject for Wildcard Subscription
    * groupname is groupname for group subscription
    */
  private String getGroupNameFromSubject(ISubject subject)
  {
    String key=null;

    if(subject.isMultiSubject())
    {
      key = SubjectUtil.wrapSubjectGroupPrefix(subject.getGroupName());
    }
    else
    {
      // client-level subscription using wildcard syntax
      key = subject.getSubjectString();
    }
    return key;

  }

  private GroupSubscriptionClientContext createSubscriptionGroupCC(String groupName) throws EInvalidSubjectSyntax
  {
    // The group's client id is derived from its name, so the same group name always maps to the
    // same client id.
    long groupClientID = AddrUtil.stringToClientId(groupName, "$GROUPSUBSCRIPTION$");
    GroupSubscriptionClientContext groupCC = null;
    try
    {
      Username pr = new Username(groupName);
      ClientSecurityContext csc = new ClientSecurityContext(pr, groupName , "$GROUPSUBSCRIPTION$", groupClientID, false, false, null, null, -1L);

      // The group context needs a connection to register; this one has no sender or listener.
      AgentConnection dummyConnection = createDummyConnection();

      dummyConnection.connectSuccess(0, csc, groupClientID);
      long ccid = m_reg.connect(groupClientID, dummyConnection, csc, false, (short) -1);
      groupCC = (GroupSubscriptionClientContext) m_reg.getClient(ccid);

      return groupCC;
    }
    catch(EUserAlreadyConnected ex)
    {
      throw new EInvalidSubjectSyntax("EUserAlreadyConnected error creating group for " + groupName + ":" + ex.getMessage());
    }
    catch(EConnectionLimitExceeded ex)
    {
      throw new EInvalidSubjectSyntax("EConnectionLimitExceeded error creating group for " + groupName + ":" + ex.getMessage());
    }
    catch(EConnectFailure ex)
    {
      throw new EInvalidSubjectSyntax("EConnectFailure error creating group for " + groupName + ":" + ex.getMessage());
    }
    catch(InterruptedException ex)
    {
      throw new EInvalidSubjectSyntax("InterruptedException error creating group for " + groupName + ":" + ex.getMessage());
    }
    catch (EClientNotRegistered ex)
    {
      throw new EInvalidSubjectSyntax("EClientNotRegistered error creating group for " + groupName + ":" + ex.getMessage());
    }
  }

  private void removeSubscriptionGroupCC( GroupSubscriptionClientContext groupcc ) throws InterruptedException
  {
    if (groupcc == null)
    {
      return;
    }

    long groupccid = groupcc.getId();
    // Delivery is stopped and in-flight publish dispatches drained before the client is
    // terminated.
    groupcc.stopDelivery();
    groupcc.waitForPubDispatches();

    m_reg.terminateClient( groupccid );

  }

   final private AgentConnection createDummyConnection() throws EConnectFailure
   {
      try
      {
         PipeSocket socket = new PipeSocket();
         AgentConnection agentConn = new GroupSubscriptionDummyConnection( (ISocket)socket,
                                                                           ProgressSecureRandom.theSecureRandom().nextLong());
         return agentConn;
      }
      catch(IOException e)
      {
         BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
         // An IOException from the pipe socket is logged and reported as a connect failure with
         // code -1.
         throw new EConnectFailure(-1, e.getMessage());
      }
   }

  /**
   * Periodically runs receiver maintenance on a snapshot of all groups.
   */
  class GroupSubscriptionMaintenanceTask extends TimerTask
  {
    public void run()
    {
        HashMap groups = null;

        synchronized(m_groups)
        {
            // Maintenance works on a copy of the map so the lock is not held while each group does
            // its work.
            groups = (HashMap) m_groups.clone();
        }

        for (Iterator i = groups.values().iterator(); i.hasNext(); )
        {

            ((GroupSubscription) i.next()).performReceiverMaintenance();
        }
    }

  }


  class GroupSubscriptionDummyConnection extends AgentConnection
  {

    public GroupSubscriptionDummyConnection( ISocket socket, long socketId) throws IOException
    {
       super( socket, socketId, false);
    }


    boolean isAdminConnection()
    {
        return false;
    }


    public AgentSender getAgentSender()
    {
        return null;
    }


    public AgentListener getAgentListener()
    {
        return null;
    }


    public Sender getSender()
    {
        return null;
    }


    public Listener getListener()
    {
        return null;
    }


    public boolean getFaultTolerant()
    {
      return false;
    }
  }
  

  public void start()
  {

    // A restart cancels any previous timer first, so only one maintenance timer is ever active.
    if (m_receiverAffinityReduction==false) return;
    
    if (m_timer != null)
    {
        m_timer.cancel();
    }
    
    m_timer = new Timer();

    // The interval is configured in seconds; for example 30 gives a 30000 ms delay and period.
    m_timer.schedule(new GroupSubscriptionMaintenanceTask(),  Config.GROUP_SUBSCRIPTIONS_MAINTENANCE_INTERVAL*1000, Config.GROUP_SUBSCRIPTIONS_MAINTENANCE_INTERVAL*1000);
  }
  
  public void stop()
  {
      if (m_timer!=null)
      {
          m_timer.cancel();
      }
  }


  /**
  * This will be called when the broker has been restarted and the log
  * records have all been read. It will make all clientcontext append to
  * tje entries those messages that have not been acknowledged.
  */

   public void recoveryComplete()
   {
     FastVector groupSubCCs;
     synchronized(m_groups)
     {
       // Contexts are collected under the lock, then called without it; entries may be null for a
       // group whose context was cleared.
       groupSubCCs = addSubsElements();
     }

     for (int i=0; i<groupSubCCs.m_count; i++)
     {
       GroupSubscriptionClientContext gscc = (GroupSubscriptionClientContext) groupSubCCs.m_data[i];
       if (gscc != null)
       {
          gscc.recoveryComplete();
       }
     }

   }

    /**
    * Is the message in the event a type-25 LoggableByteArray with a wrapped group message inside.
    * @param m
    * @return boolean
    */
  public static final boolean isLBSWrappedMessage(IMgram m)
  {
    // Type 25 with operation type 13 or 14 is treated as a wrapped group message; a null message
    // returns false.
    if ((m != null) && (m.getType() == 25))
    {
        if ((m.getOperationHandle().getOperationType() == 14) ||
            (m.getOperationHandle().getOperationType() == 13))
        {
            return true;
        }
    }
    return false;
  }

  public void writeSyncRecords( ) throws ECannotFlushEvents
  {
    FastVector groupSubCCs;
    synchronized(m_groups)
    {
      groupSubCCs = addSubsElements();
    }

    for (int i=0; i<groupSubCCs.m_count; i++)
    {
      GroupSubscriptionClientContext gscc = (GroupSubscriptionClientContext) groupSubCCs.m_data[i];
      if (gscc != null)
      {
        gscc.writeSyncRecords();
      }
    }
  }

  /**
  * Method addSubsElements. This will add the clientContext for each group
  * subscription to a vector and return the vector to caller.
  */
  private FastVector addSubsElements()
  {
    // Sized to the group count; each group adds one entry, which may be null.
    FastVector groupSubCCs = new FastVector(m_groups.size());
    Iterator subs = m_groups.values().iterator();
    while (subs.hasNext())
    {
       groupSubCCs.addElement(((GroupSubscription)subs.next()).getGroupCC());
    }
    return groupSubCCs;
  }
}
// GroupSubscriptions end.
