/*
 * Holds the broker's subscriptions, security policies and reverse-lookup routing entries, all
 * keyed by subject. removeSubscription takes a client's subscription off a subject, and for a
 * multi-subject it does so through each component subject. A set of multi-subject objects, filled
 * and emptied by the onAdd/onRemove callbacks, lets getAllSubscriptions skip those objects while
 * walking the table and then add each one once. loadPolicies copies QOP and ACL entries from the
 * security bean into the space, and securityUpdate hands later changes to the event itself. A
 * routing configuration change removes the old node's reverse-lookup entry before adding the new
 * one.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import progress.message.client.EInvalidSubjectSyntax;
import progress.message.resources.prMessageFormat;
import progress.message.security.SecurityBean;
import progress.message.security.SecurityEvent;
import progress.message.security.SecurityListener;
import progress.message.util.DebugState;
import progress.message.util.DraDestUtil;
import progress.message.zclient.ISubject;
import progress.message.zclient.ISubjectMatchObject;
import progress.message.zclient.QOP;
import progress.message.zclient.Subject;
import progress.message.zclient.SubjectLevel;
import progress.message.zclient.SubjectSpace;

/**
 * Extends SubjectSpace with broker specific data and
 * the ability to process Security Events.<p>
 *
 * @see SubjectSpace
 */

public final class AgentSubjectSpace extends SubjectSpace
   implements SecurityListener, IRoutingConfigListener
{
   /**
    * Multi-subject match objects now registered. It is changed by the
    * onAdd/onRemoveMultiSubjectObject callbacks and by the multi-subject branch of
    * removeSubscription.
    */
   private final HashSet m_multiSubjectObjects = new HashSet();

   public AgentSubjectSpace()
   {
      // Cache sizes come from the broker Config default and maximum.
      super(Config.DEFAULT_BROKER_SUBJECT_CACHE,
            Config.MAX_BROKER_SUBJECT_CACHE);

      if (DebugState.GLOBAL_DEBUG_ON) {
         debugName("AgentSubjectSpace");
      }
   }

   // from SubjectSpace
   //
   public void batchFlagsDirty()
   {
      // empty on the broker
   }

   // from SubjectSpace
   //
   public final void resetCache()
   {
      super.resetCache();
   }

   /**
    * Removes at most one BrokerSubscription per subject: the last one in the local values whose
    * client is the same object as the given client. It returns that subscription, or null if the
    * subject or its local values are absent or no entry matches.
    */
   public synchronized ISubjectMatchObject removeSubscription(ISubject subject,
                                                              IClientContext client)
   {
      ISubjectMatchObject result;
      ISubjectMatchObject removed = null;

      if (subject.isMultiSubject())
      {
         Iterator i = subject.getMultiSubjects();
         while (i.hasNext())
         {
            result = removeSubscription((ISubject) i.next(), client);
            if (result != null)
               removed = result;
         }
         // Each component subject is removed in turn by the recursive call. If several components
         // return an object, only the last non-null one is kept, returned and dropped from the
         // multi-subject set.
         if (removed != null)
            m_multiSubjectObjects.remove(removed);
         
         return removed;
      }

      // Looks up by lookup name, so an unknown pattern returns null before any cache change.
      SubjectLevel level = (SubjectLevel) m_subjectTable.m_expressions.get(subject.getLookupName());

      if (level == null)
         return null;

      Vector objects = level.getLocalValues();

      if (objects == null)
         return null;

      // The scan runs backwards, so removeElementAt does not shift the indexes still to be
      // visited. The break stops it after the first match.
      for (int i = objects.size() - 1;
           i >= 0;
           --i)
      {
         Object o = objects.elementAt(i);

         if (o instanceof BrokerSubscription &&
             ((BrokerSubscription) o).getClient() == client)
         {
            removed = (ISubjectMatchObject) o;

            if (DEBUG)
               debug("removing object " + objects.elementAt(i) +
                     " from pattern " + subject);

            objects.removeElementAt(i);

            break;
         }
      }

      // The subject leaves the table only when both its local and global values are empty, and
      // then the whole cache is reset. If any values remain, only the cache version is
      // incremented.
      if (objects.isEmpty() && (level.getGlobalValues() == null || level.getGlobalValues().isEmpty()))
      {
         m_subjectTable.removeSubject(subject);
         resetCache();
      }
      else
         incrementCacheVersion();

      if (DEBUG)
         debug("removed: " + removed +
               " pattern " + subject +
               " now has " + objects.size() +
               " matches");

      return removed;
   }

   /**
    * Builds a new Vector, so the returned enumeration does not reflect later table changes. Group
    * subscriptions are expanded into their members by appendBrkSubs.
    */
   Enumeration getAllSubscriptions()
   {
      Enumeration allSubs = m_subjectTable.getLocalObjects();
      //we must unroll any GroupSubscriptions
      Vector brkrSubs = new Vector();
      while (allSubs.hasMoreElements())
      {
         Object o = allSubs.nextElement();
         // Multi-subject objects can appear under several component subjects. Skipping them here
         // and adding them from the set below adds each one once, including ones with no matching
         // subject in the table.
         if (m_multiSubjectObjects.contains(o))
            continue;
         appendBrkSubs(brkrSubs, o);
      }
      //if we then grab the multi subject objects as well, but this time 
      //make sure not to unroll them. We must do this because some of the multisubjects may
      //have no matching subbable subjects. So we need to add them on directly
      Iterator msLocalObjects = m_multiSubjectObjects.iterator();
      while (msLocalObjects.hasNext())
      {
         Object o = msLocalObjects.next();
         appendBrkSubs(brkrSubs, o);
      }
      
      return brkrSubs.elements();
   }

   /**
    * A GroupSubscription contributes its member subscriptions, and any other object is added as it
    * is.
    */
   private static void appendBrkSubs(Vector brkrSubs, Object o)
   {
      if (o instanceof GroupSubscription)
      {
         GroupSubscription group = (GroupSubscription) o;
         group.appendAllSubscriptions(brkrSubs);
      }
      else
      {
         brkrSubs.add(o);
      }
   }

   /**
    * For each secure subject, puts its QOP, if one exists, and then each of its ACL entries under
    * a new Subject. A syntax failure logs a warning naming the subject and moves on to the next
    * entry, so one bad subject does not stop the load.
    */
   public synchronized void loadPolicies()
   {
      SecurityBean secbean = AgentRegistrar.getAgentRegistrar().
	 getSecurityBean();

      Vector subjects = secbean.getSecureSubjects();
      int size = subjects.size();
      for (int i = 0; i < size; ++i)
      {
	 String subject = (String) subjects.elementAt(i);

	 ISubject so = new Subject(subject);

	 QOP q = secbean.getQOP(subject);
	 if (q != null) {
            try {
               put(so, q);
            }
            catch (EInvalidSubjectSyntax e)
            {
               BrokerComponent.getComponentContext().logMessage(
     	          prAccessor.getString("STR036") + subject, Config.WARNING);
            }
         }

	 Vector acls = secbean.getAclEntries(subject);

	 for (int j = 0; j < acls.size(); ++j)
	 {
	    SubjectAclEntry sae = (SubjectAclEntry)
               acls.elementAt(j);
	    try {
               put(so, sae);
            }
            catch (EInvalidSubjectSyntax e)
            {
               BrokerComponent.getComponentContext().logMessage(
     	          prAccessor.getString("STR037") + subject, Config.WARNING);
            }
         }
      }
   }

   /**
    * Runs under this instance's lock, so the event's changes do not interleave with other
    * synchronized updates to the space.
    */
   public synchronized void securityUpdate(SecurityEvent evt)
   {
      if (DEBUG)
         debug("got security event: " + evt);

      evt.updateSubjectSpace(this);
      // note subject space cache is reset in the
      // above update method (as needed).
   }

   /**
    * The object is cast to RoutingConnectionInfo, so callers must pass one. If put rejects the
    * subject syntax, a warning with the node name and URLs is logged in place of the info message.
    */
   private synchronized void onNewRoutingNode(ISubject subject, ISubjectMatchObject object)
   {
      try {
         put(subject, object);
         
         Object[] parameters = new Object[]
                                         {
               ((RoutingConnectionInfo)object).getRoutingNodeName(),
               subject
                                         };
         String info = prMessageFormat.format(prAccessor.getString("ADD_REVERSE_LOOKUP_ROUTING_NODE"), parameters);
         BrokerComponent.getComponentContext().logMessage(info, Config.INFO);
      } catch (EInvalidSubjectSyntax e) {
         RoutingConnectionInfo rn = (RoutingConnectionInfo)object;
         Object[] parameters = new Object[]
                                         {
               rn.getRoutingNodeName(),
               rn.getConnectionURLs()
                                         };

         String info = prMessageFormat.format(prAccessor.getString("INVALID_ROUTING_DESTINATION_FOR_REVERSE_LOOKUP"), parameters);
         BrokerComponent.getComponentContext().logMessage(info, Config.WARNING);
      }
   }

   /**
    * Unlike removeSubscription, this always resets the whole cache after removing the object.
    */
   private synchronized void onRemoveRoutingNode(ISubject subject, ISubjectMatchObject object)
   {
      Object[] parameters = new Object[]  { 
            ((RoutingConnectionInfo)object).getRoutingNodeName()
            };
      String info = prMessageFormat.format(prAccessor.getString("REMOVE_REVERSE_LOOKUP_ROUTING_NODE"), parameters);
      BrokerComponent.getComponentContext().logMessage(info, Config.INFO);

      removeSubjectObject(subject, object);
      resetCache();
   }

   public String toString()
   {
      return "AgentSubjectSpace";
   }

   //from SubjectSpaceTable
   //
   protected final void onAddMultiSubjectObject(ISubjectMatchObject o)
   {
      m_multiSubjectObjects.add(o);
   }
   
   protected void onRemoveMultiSubjectObject(ISubjectMatchObject o)
   {
      m_multiSubjectObjects.remove(o);
   }
   
   /**
    * The old entry is removed before the new one is added, so an unchanged route is removed and
    * then added again. If the new route's URLs yield no subject, a warning is logged and nothing
    * is added, but the old entry is already gone. Example: with oldRouting null and a non-Sonic
    * newRouting whose URLs map to a subject, only the add step runs.
    */
   public void IRoutingConfigChanged(RoutingConnectionInfo newRouting, RoutingConnectionInfo oldRouting)
   {
      String subject = null;
      if ( oldRouting != null) {
         // Routes of type ROUTE_TYPE_SONIC have no reverse lookup subject, so nothing is
         // removed for them.
         subject = oldRouting.getRouteType() == RoutingConnectionInfo.ROUTE_TYPE_SONIC ? null :
               DraDestUtil.httpUrlToRoutingSubject(
               oldRouting.getConnectionURLs(), true);
         if (subject != null) {
            onRemoveRoutingNode(new Subject(subject), oldRouting);
         }
      }
      // Routes of type ROUTE_TYPE_SONIC are never added, just as they are never removed above.
      if (newRouting != null && newRouting.getRouteType() != RoutingConnectionInfo.ROUTE_TYPE_SONIC) {
         subject = DraDestUtil.httpUrlToRoutingSubject(newRouting.getConnectionURLs(), true);
         if (subject == null) {
            Object[] parameters = new Object[]
                                            {
                  newRouting.getRoutingNodeName(),
                  newRouting.getConnectionURLs()
                                            };
            String info = prMessageFormat.format(prAccessor.getString("INVALID_ROUTING_DESTINATION_FOR_REVERSE_LOOKUP"), parameters);
            BrokerComponent.getComponentContext().logMessage(info, Config.WARNING);
            return;
         }
         onNewRoutingNode(new Subject(subject), newRouting);
      }
   }

   public void setRoutingConfigIndex(int index)
   {
      //not needed by this class
   }

   /**
    * Always returns -1, and the matching setter ignores its index.
    */
   public int getRoutingConfigIndex()
   {
      return -1;
   }
}
