/*
 * Passes routing-queue add and remove events to the GSTracker matching the message's routing, but
 * only for pub/sub messages whose routing handle marks them as GSA publications. clear resets the
 * tracker found by node name. When no tracker matches, each call does nothing.
 */
package progress.message.broker.gs;

import progress.message.msg.IMgram;

/** Interface between the per-routing-server queue and GSTracker. */

public class GSRoutingQueueListener 
{
	
	GSManager m_gsman = null;
	
	GSRoutingQueueListener(GSManager  gsman)
	{
		m_gsman = gsman;
	}
 
   public void messageAdded( IMgram mg)
   {
      GSTracker tracker = locateGSTracker(mg);
      if (tracker == null)      
         return;

      tracker.messageAdded( mg);
   }
   
   public void messageRemoved( IMgram mg)
   {
      GSTracker tracker = locateGSTracker(mg);
      if (tracker == null)      
         return;

      tracker.messageRemoved( mg);
   }
      
   public void clear(String node)
   {
      GSTracker tracker = m_gsman.locateGSTracker(node);
      if (tracker == null)      
         return;

      tracker.reset();
   }
   
 
   /**
    * A null result means either the message is not a GSA publication or the manager has no tracker
    * for its routing.
    */
   private GSTracker locateGSTracker(IMgram mg)
   {
      if (! isGSAMessage(mg))
         return null;
      return m_gsman.locateGSTracker( mg.getRouting());
   }

   private boolean isGSAMessage(IMgram m)
   {
       // only pub/sub messages can be GSA publications
       if (! m.isPubSub())
           return false;
       return m.getRoutingHandle().isGSAPublication();
   }

}
