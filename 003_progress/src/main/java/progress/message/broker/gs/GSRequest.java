/*
 * Holds one global subscription request (topic, selectors, opcode, home and receiving names,
 * virtual clock) and converts it to and from a binary stream. There are two layouts: a short one
 * with just topic, selector count, selectors and clock, and a full one that adds a version byte,
 * opcode, home node, home broker, receiving broker and suppress flag in front. A reader must use
 * the same full flag as the writer, or every later field is misread. When the request is queued
 * for a node, its topic is its queue key, and createMgram hands the request to the GS transport to
 * build the outgoing message.
 */
package progress.message.broker.gs;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

import progress.message.broker.AgentRegistrar;
import progress.message.msg.IMgram;
import progress.message.util.IndexedList;

public class GSRequest implements IGSRemoteRequest
{
	//format:
	//   topic name
	//   list of selectors
	//   GSVC
	private static final byte CURRENT_VERSION = 0x00;

	private String  m_homeNodeName;
	private String  m_remoteNodeName; 
	private String  m_homeBrokerName;
	private String  m_receivingBrokerName;
	private boolean m_suppressNotification;
	private String  m_topic;
	private String[] m_selectors;
	private int      m_opcode;
	private GSVirtualClock m_virtualClock;
	private GSTransport m_transport;

	
	/**
	 * Only deserialize calls this constructor; it fills every field directly, so nothing is set
	 * here.
	 */
	GSRequest()
	{
	}
	
	/** fixed format constructor
	 *  
	 *  @param clock the virtual clock of this request
	 *                   
	 */
	public GSRequest(String homeNodeName, String homeBrokerName,
	    		         String remoteNodeName, String topic, String[] selectors, 
	    		         int opcode, GSVirtualClock clock)
	{
		m_homeNodeName = homeNodeName;
		m_homeBrokerName = homeBrokerName;
		m_remoteNodeName = remoteNodeName;
		// The receiving broker starts as an empty string rather than null, so the full serialize
		// form always has a value to write for it.
		m_receivingBrokerName = "";
		m_suppressNotification = false;
		m_topic = topic;
		m_selectors = selectors;
		m_opcode = opcode;

		m_virtualClock = clock;
	}
	
	public void setHomeNodeName(String s)         { m_homeNodeName = s; } 
	public void setHomeBrokerName(String s)       { m_homeBrokerName = s; } 
	public void setRemoteNodeName(String s)       { m_remoteNodeName = s; } 
	public void setReceivingBrokerName(String s)  { m_receivingBrokerName = s; } 
	public void setSuppressNotification(boolean b){ m_suppressNotification = b; } 
	public void setTopic(String s)                { m_topic = s; }
	public void setOpCode(int i)                  { m_opcode = i; }
	public void setSelectors(String[] s)          { m_selectors = s; }
	public void setVirtualClock(GSVirtualClock c) { m_virtualClock = c; }
	
	public String getHomeNodeName()         { return m_homeNodeName; } 
	public String getHomeBrokerName()       { return m_homeBrokerName; } 
	public String getRemoteNodeName()       { return m_remoteNodeName; }
	public String getReceivingBrokerName()  { return m_receivingBrokerName; } 
	public boolean getSuppressNotification(){ return m_suppressNotification; } 
	public String getTopic()                { return m_topic; }	
	public int getOpCode()                  { return m_opcode; }
	public String[] getSelectors()          { return m_selectors; }
	public GSVirtualClock getVirtualClock() { return m_virtualClock; }
	    
    public String toString()
    {
    	String selectors = null;
    	if(m_selectors != null)
    	{
    		selectors = "";
        	for(int ii = 0; ii < m_selectors.length; ii++)
        	{
        		// Empty selector strings print as "empty"; a null selector array prints as "sel =
        		// null" instead.
        		selectors += (m_selectors[ii].length() > 0 ? m_selectors[ii] : "empty") + " ";
        	}
        }
        return opStr() + ":homeNode=" + m_homeNodeName + ",homeBroker=" 
                       + m_homeBrokerName + ",topic=" + m_topic     
                       + ",sel = " + selectors 
                       + ",vc=" + getVirtualClockStr(); 
    }

   public String opStr()
   {
     // Any opcode other than the three GSTransport constants gives "???", which is also what a
     // default-constructed request shows before its opcode is read.
     switch( m_opcode)
     {
        case GSTransport.GS_UPDATE:                     return "update";
        case GSTransport.GS_SUBSCRIBE:                     return "subscribe";
        case GSTransport.GS_UNSUBSCRIBE:                     return "unsubscribe";
        default:                    return "???";
     }
   }
	         
   String getVirtualClockStr()
   {
       if (m_virtualClock==null) 
          return "UNASSIGNED";
       else
          return m_virtualClock.toString();
   }
        
   void dump()
   {
       System.out.println( "[req #] " + getVirtualClockStr() + " [topic] " + m_remoteNodeName + "::" + m_topic);
       if (m_selectors != null)
       {
           for (int ii=0; ii < m_selectors.length; ii++)
               if (m_selectors[ii].equals("")==false)
                   System.out.println("     [selector] " + m_selectors[ii]);
       }
       if (m_opcode == GSTransport.GS_UNSUBSCRIBE)
           System.out.println("     [operation] " + opStr());
   }


   
 // ------------------------------------------------------------------------
 // State Dump/Restore
 // ------------------------------------------------------------------------
    
   /** serialize this abstraction   
    *  @param out an output stream
    *  @param full true or false.  if false, only serialize the topic, vc, and selectors
    **/
   public void serialize(DataOutput out) 
   throws IOException
   {
	   serialize(out, true);
   }
   
   
   /**
    * The order of writes here must match the reads in deserialize exactly. Example: with
    * full=false only the topic, selector count, selectors and clock are written, and a reader with
    * full=true would then take the topic bytes as the version and opcode.
    */
   public void serialize(DataOutput out, boolean full) 
   throws IOException
   { 
	    if (full)
	    {
		    out.writeByte(CURRENT_VERSION);  // version of this code.
		    
		    out.writeInt( getOpCode());
		    out.writeUTF( getHomeNodeName());
		    out.writeUTF( getHomeBrokerName());
		    out.writeUTF( getReceivingBrokerName());
		    out.writeBoolean( getSuppressNotification());
	    }
	    
	    out.writeUTF( getTopic());    
	    
	    String[] sel = getSelectors();               // serialize selector pattern
	    // A null array and an empty array are both written as count 0, and deserialize turns 0
	    // back into null, so an empty array comes back as null.
	    if (sel != null)
	    {
	        out.writeInt( sel.length);               
	        for (int ii=0; ii < sel.length; ii++)
	            out.writeUTF( sel[ii]);              // serialize each selector path
	    }
	    else
	        out.writeInt(0);
	    
	    // Topic and selectors are already written when a null clock throws, so the stream ends
	    // with a partial record.
	    if (m_virtualClock==null)                   // serialize virtual clock
	        throw new IOException("Can't serialize null virtual clock");
	    else
	        m_virtualClock.serialize(out);
  }

   /** 
    *   @param in     input stream
    *   @return GSRequest
    */
  public static GSRequest deserialize(DataInput in) 
  throws IOException 
  {
	 return deserialize(in,true);
  }
  /**
   * GSReconciliationHandler and GSReconciliationRejectsHandler read list entries with full=false;
   * each call reads one record and stops at its clock. Reaching the end of the input before a
   * record surfaces as EOFException, which those callers use to detect the end of the list.
   */
  public static GSRequest deserialize(DataInput in, boolean full) 
  throws IOException 
  {
      GSRequest req = new GSRequest();
       
      if (full)
      {
	      in.readByte(); // version
	       
	      req.m_opcode = in.readInt();
	      req.m_homeNodeName = in.readUTF();
	      req.m_homeBrokerName = in.readUTF();
	      req.m_receivingBrokerName = in.readUTF();
	      req.m_suppressNotification = in.readBoolean();
      }
      
      req.m_topic = in.readUTF();
      
      int numSelectors = in.readInt();
      // A zero or negative count leaves the selectors null and reads no selector strings.
      if (numSelectors > 0)
      {
          // grow with the data actually read rather than the announced count
          ArrayList<String> selectors = new ArrayList<String>();
          for(int ii=0; ii< numSelectors; ii++)
              selectors.add(in.readUTF());
          req.m_selectors = selectors.toArray(new String[selectors.size()]);
      }
      else
          req.m_selectors = null;
      
      req.m_virtualClock = GSVirtualClock.unserialize(in);
      return req;
  }
  

   /**
    *  Create the mgram to be delivered to the actual node.
    * 
    * @return the mgram to be delivered to the node.
    * @exception IOException if the message could not be created
    * @see progress.message.broker.gs.IGSRemoteRequest#createMgram()
    */
   public IMgram createMgram() throws IOException
   {
	   // The transport is looked up on first use through the global registrar and cached, so later
	   // calls reuse the same instance.
	   if(m_transport == null)
	   {
		   m_transport = AgentRegistrar.getAgentRegistrar().getGSManager().getTransport();
	   }
	   return m_transport.createMgram(this);
   }
   
   /**
    *  Create the wrapped delivery's unique key that will be 
    * used for duplicate deliveries.
    *
    *  @return the unique key
	* @see progress.message.broker.gs.IGSRemoteRequest#getUniqueKey()
	*/
   public String getUniqueKey()
   {
	   // The key is only the topic, so a subscribe and an unsubscribe on the same topic share one
	   // key in the node queue.
	   return m_topic;
   }

	/**
	 * When a request with the same topic is already queued it is removed, so the newer request
	 * replaces it; insertion always proceeds because the result is always true.
	 */
	public boolean preNodeQueueInsertionInterceptor(IndexedList list)
	{
		if ( list.get(m_topic) != null )
		{
			//remove the request from the list;
			list.remove(m_topic);
		}
		return true;
	}

} // class
