package progress.message.broker;

import progress.message.broker.loadbalancing.IBrokerContext;
import progress.message.broker.loadbalancing.IConnectionContext;

/**
 * RoundRobin class to round robin load balance client connections to a set 
 * of neighboring weighted brokers that an acceptor URL exists on in ROUND ROBIN order 
 * 
 */

class RoundRobin extends LoadBalancer {

    //Global counters 
    //Service list counter
    private int scounter = -1;
    //Weight counter
    private int wcounter = -1;
    //Acceptor URL counter
    private int acounter = 1 ;
    
    /**
     * package-private constructor
     */
    RoundRobin() {
      super("RoundRobin");
    }

    /** 
     * determines if and where to re-direct this connection to
     * 
     * @param cctx the connection context
     * @return always true
     *
     * Round Robin algorithm  
     *
     * [Iterate through brokers in the list of neighboring brokers]
     * [If the acceptor URL exists in that list of URLs ]
     * [If the weight of the broker permits us to hand this URL out from the list]
     * [If through the entire list then no redirection] 
     * [else we re-direct]
     */
    
    
    public synchronized boolean onConnect(IConnectionContext cctx)
    {
      // The counters persist across calls, which is why this is synchronized: scounter -1 is the
      // local broker and 0 or more indexes the neighbors, wcounter is that broker's remaining
      // turns, acounter the 1-based URL position.
      String newBrokerURL = null;

      
      // Neighbors without weight are left out of the rotation.
      boolean excludeWeightless = true; 
      IBrokerContext[] m_blist = m_brokerContext.getNeighborBrokerContexts(excludeWeightless);
      
    
      
      String acceptorName = cctx.getAcceptorName();


      if (DEBUG) {
      	String printAcceptor = acceptorName;
      	if (printAcceptor == null) {
      		printAcceptor = "NONE";
      	}
        String d = "RoundRobin: onConnect: " + "counters = " + "s:" + scounter + " w:" + wcounter + " a:"
        + acounter + " from acceptor = " + printAcceptor + " Neighbors:";
        if (( m_blist != null) && (m_blist.length != 0)) {
        	String printURLs = m_brokerContext.getAcceptorURLs(acceptorName);
        	if (printURLs == null) {
          		printURLs = "NONE";
        	}
        	d +=  "\n Local = " + m_brokerContext.getBrokerName() +  " weight = " + 
        	m_brokerContext.getLoadBalancingWeight() + " URLs = " + printURLs  +  " Cluster = " + m_brokerContext.getClusterName();
        	for (int i= 0; i < m_blist.length; i++) {
        	   printURLs = m_blist[i].getAcceptorURLs(acceptorName);
        	   if (printURLs == null) {
           		printURLs = "NONE";
        	  }
        	  d +=  "\n Member " + i + " = " +  m_blist[i].getBrokerName() +  " weight = " + 
             m_blist[i].getLoadBalancingWeight() + " URLs = " + printURLs  +  " Cluster = " + m_blist[i].getClusterName();
        	}
        }
        else 
        {
           d += " NONE";
        }

        debug(d);
      }
      
      
      
      if ( m_blist != null && m_blist.length > 0 ) {
      
      	   boolean endOfListReached = false;

      	   while (newBrokerURL == null) {

      		   // Past the end, the rotation restarts at the local broker; a second overrun within
      		   // one call stops with no redirect.
      		   if (scounter > (m_blist.length - 1)) {
      			   if (endOfListReached) {
      				   break;
      			   }
      			   // Go through the list once more in case another acceptor of
      			   // interest is detected
      			   endOfListReached = true;
      			   scounter = -1;
      			   acounter = 1;
      			   wcounter = -1;
      		   }
      		   //scounter < 0 stands for the local broker
      		   if (scounter < 0) {
      			   //Compute the weight of the local broker
      			   if (wcounter < 0)
      			   {
      				   // The local share is weight times numTokens of its URLs, minus one because
      				   // the count runs down to 0. Weight 2 and 3 gives 5, so 6 connections in a
      				   // row stay local.
      				   wcounter = m_brokerContext.getLoadBalancingWeight() * 
      				   numTokens(m_brokerContext.getAcceptorURLs(acceptorName)) - 1;
      				   if (wcounter < 0) {
      					   //local broker has no weight, so move on to the neighbors
      					   scounter = 0;
      					   //don't break here since another weighted broker may support this URL
      					   continue;
      				   }
      			   }
      			   //Decrement the member's weight and shift the service counter when spent			
      			   if (wcounter-- == 0) {
      				   // The test uses the value before the decrement, so wcounter ends at -1 and
      				   // the next broker recomputes its own.
      				   scounter = 0;
      			   }
      			   if (DEBUG) {
      				   debug("Counters = " + "s:" + scounter + " w:" + wcounter + " a:" + acounter + ": No redirection");
      			   }
      			   // the local broker keeps this connection
      			   break;

      		   }
      		   else {


      			   if (wcounter < 0) {	
      				   // A neighbor's share is its weight alone, not multiplied by its URL count.
      				   wcounter = m_blist[scounter].getLoadBalancingWeight() - 1;
      			   }
      			   // acounter is the last number in the list of URLs that this broker supports on this acceptor 
      			   // We want to examine whether this broker should handle connections for URL #acounter yet.
      			   // Continue to examine the brokers after this one which support this URL (and other URLs on this acceptor)
      			   String URLList = m_blist[scounter].getAcceptorURLs(acceptorName);
      			   // Each connection takes the next URL from this broker. When none comes back,
      			   // one turn is spent and acounter restarts at 1. Weight 2 with u1 u2 hands out
      			   // u1, u2, u1, u2, then moves on.
      			   newBrokerURL = getToken(URLList, acounter++);

      			   if (DEBUG && (newBrokerURL != null)) {
      				   String printAcceptor = acceptorName;
      				   if (printAcceptor == null) {
      					   printAcceptor = "NONE";
      				   }  
      				   debug("Counters = " + "s:" + scounter + " w:" + wcounter + " a:" + acounter + ": Re-directing to broker: " + m_blist[scounter].getBrokerName() + " URL = " + newBrokerURL);
      			   }

      			   if (newBrokerURL == null) {
      				   //check brokers next URL within weight otherwise change broker in the following iteration:
      				   if (wcounter-- == 0) {
      					   scounter = scounter + 1;
      				   }
      				   acounter = 1;
      			   }
      		   }
      	   }
      	 } 
      	// A null URL means the connection stays on this broker; the result is always true.
      	cctx.setNewBrokerURL(newBrokerURL);
	return true;
    }
 }
