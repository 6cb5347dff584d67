/*
 * Carries Actional interaction data across broker messages (IMgram). On receipt,
 * beginServerInteractionOnReceived starts a server interaction and restores correlation from the
 * LG_Header sideband property. addParentInteractionToMessage then swaps that header for a
 * serialized parent site stub and marks the message instrumented. On delivery,
 * resumeServerInteractionOnDelivery rebuilds a server interaction from the stub.
 * writeLGHeaderToMessage does the reverse for client interactions: it writes the header, drops the
 * stub and clears the flag. populateInteraction and setPayload fill in addressing, NGSO names,
 * headers, body and size; the four correlation methods log errors through Config.logMessage
 * instead of throwing them.
 */
package com.bradetec.interceptor.impls.actional;

import static com.bradetec.interceptor.impls.actional.IConstants.*;

import com.actional.lg.interceptor.sdk.ClientInteraction;
import com.actional.lg.interceptor.sdk.Interaction;
import com.actional.lg.interceptor.sdk.MsgFieldTransportEvaluator;
import com.actional.lg.interceptor.sdk.ServerInteraction;
import com.actional.lg.interceptor.sdk.SiteStub;
import com.actional.lg.interceptor.sdk.helpers.InterHelpBase;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

import progress.message.broker.MgramURLHelper;
import progress.message.msg.IMgram;
import progress.message.util.DraDestUtil;
import progress.message.zclient.Envelope;
import progress.message.zclient.ISidebandData;
import progress.message.zclient.Message;

/**
 * Utility class to populate interactions
 *
 */
public class InteractionHelper {


	/**
	 * @param interaction
	 * @param mgram
	 */
	public static void setPayload(Interaction interaction, IMgram mgram, String includePayload) {

		// Maps the configured capture string onto a level. For example, "payload_capture_attr_all"
		// becomes ALL (3). A null or unknown value stays NONE.
		int payloadLevel = PAYLOAD_TYPE_NONE;

				
		if (includePayload != null)
		{
			if (includePayload.equalsIgnoreCase(PAYLOAD_CAPTURE_ATTR_HEADER))
			{
				payloadLevel = PAYLOAD_TYPE_HEADER;
			}
			else if (includePayload.equalsIgnoreCase(PAYLOAD_CAPTURE_ATTR_BODY))
			{
				payloadLevel = PAYLOAD_TYPE_BODY;
			}
			else if (includePayload.equalsIgnoreCase(PAYLOAD_CAPTURE_ATTR_ALL))
			{
				payloadLevel = PAYLOAD_TYPE_ALL;
			}
		}

		// Check to see if headers are supposed to be passed 
		if (payloadLevel == PAYLOAD_TYPE_HEADER || payloadLevel == PAYLOAD_TYPE_ALL)
		{
			// Headers are written before getIncludeMsg is checked, so ALL still yields headers
			// even if the body is dropped below.
			writeTransportHeaders(mgram, interaction);		
		}

		// Check if body is supposed to be passed
		if (payloadLevel == PAYLOAD_TYPE_BODY)
		{
			// If the interaction does not want the message, BODY drops to NONE and ALL drops to
			// HEADER (3 to 1). This skips the body capture while keeping any headers already
			// added.
			if (!interaction.getIncludeMsg()) 
			{
				payloadLevel = PAYLOAD_TYPE_NONE;
			}
		}
		else if (payloadLevel == PAYLOAD_TYPE_ALL)
		{
			if (!interaction.getIncludeMsg()) 
			{
				payloadLevel = PAYLOAD_TYPE_HEADER;
			}
		}		
		
		if (payloadLevel == PAYLOAD_TYPE_BODY || payloadLevel == PAYLOAD_TYPE_ALL)
		{
			traceInteraction("payload is needed", interaction);
			
			if ( mgram != null && mgram.hasBody() ) {
	            ISidebandData sideband = mgram.getSidebandDataReadOnly();
				short bodytype = sideband.getBodyType();
				// Only text and XML bodies are captured: the raw body is read as one UTF string
				// and re-encoded as UTF-8 bytes. Other body types set no payload. A read failure
				// is logged, and setSize below still runs.
				switch (bodytype) {
					// text body types
					case progress.message.jimpl.Message.TEXT_MESSAGE_TYPE:
					case progress.message.jimpl.Message.XML_MESSAGE_TYPE: {
				        Message zm = new Message(mgram.getRawBody());
				        try {
				        	byte[] payloadBytes = zm.readUTF().getBytes("UTF-8");
				            interaction.setPayload(payloadBytes);
						} catch (Exception ex) {
							Config.logMessage("Unable to capture the payload: " + ex.getMessage());
						}
				        break;
					}
			        default:
			            break;
				}
			}
			
		}
		
		// if the payload is set via interaction.setPayload, then no need to set JMS.Size
		// but if not, then still need to set JMS.Size.
		interaction.setSize( mgram != null ? mgram.networkLength() : 0);
	}
	
	
	
    /** 
     * Add the JMS transport headers from the sideband data of the mgram to the interaction
     * @param mgram the message
     * @param inter
     */
    private static void writeTransportHeaders ( IMgram mgram, Interaction inter ) {
        // Adds nothing when the interaction or message is null or the message has no sideband
        // data.
        if ( inter == null )
        	return;
        if ( mgram == null )
        	return;
        if (! mgram.hasSidebandData() )
        	return;
        
        ISidebandData sideband = mgram.getSidebandDataReadOnly();
		
        Hashtable sidebandProperties = sideband.getProperties();
        HashMap transportHeaders = new HashMap();
        
        // Populate the transportHeaders hashmap with information from the sidebandProperties
        Enumeration iter = sidebandProperties.keys();
        // Each remaining property is stored under its lowercased name. Strings, booleans and
        // numbers are turned into text, and any other type becomes "<unknown>". Names that differ
        // only in case collide, and the later one in enumeration order wins.
        while (iter.hasMoreElements()) {
        	String header = (String)iter.nextElement();
        	
        	// Skip correlation and cross site headers
        	if (JMS_LG_HEADER.equals(header) || 
        		JMS_LG_PARENT_SITE_STUB.equals(header) || 
        		JMS_PRODUCER_PEER_ADDRESS.equals(header))
        		continue;
        	
        	String val = null;

        	Object property = sidebandProperties.get(header);

        	if (property instanceof String) {
        		val = (String)property;
        	}
        	else if (property instanceof Boolean) {
        		val = ((Boolean)property).toString();
        	}
        	else if (property instanceof Number) {
        		val = ((Number)property).toString();
        	}
        	else {
        		val = "<unknown>";
        	}
            transportHeaders.put(header.toLowerCase(), val);
        }
        
        // Deliver mode
        int mode = progress.message.jimpl.Message.getJMSDeliveryMode(mgram.isJMSPersistent(), 
        		                              mgram.isDiscardable(), 
        		                              mgram.isNonPersistentReplicated() );
        // The JMS fields are put after the copied properties. So a property whose lowercased name
        // is, for example, "jmspriority" is replaced by the message's own value.
        transportHeaders.put("jmsdeliverymode", Integer.toString(mode));
        
        // Redelivered flag
        transportHeaders.put("jmsredelivered", Boolean.toString(mgram.isSuccessor()));

        // Expiration
        transportHeaders.put("jmsexpiration", Long.toString(mgram.getTTE()));
        
        // Timestamp
        transportHeaders.put("jmstimestamp", Long.toString(sideband.getTimestamp()));
        
        // Priority
        transportHeaders.put("jmspriority", Integer.toString(mgram.getPriority()));
        
        // Destination 
        transportHeaders.put("jmsdestination", mgram.getSubject().getJMSName());
        
        String val = null;
        val = sideband.getReplyTo();
        // Optional fields are added only when non-null, so a missing reply-to, message ID,
        // correlation ID or type is absent from the map rather than mapped to null.
        if (val != null)
        	transportHeaders.put("jmsreplyto", val);
        
        // MessageID
        val = Envelope.getMessageID(mgram);
        if (val != null)
        	transportHeaders.put("jmsmessageid", val);
        
        // Correlation ID
        val = sideband.getCorrelationID();
        if (val != null)
        	transportHeaders.put("jmscorrelationid", val);
        
        // Type
        val = sideband.getType();
        if (val != null)
        	transportHeaders.put("jmstype", sideband.getType());	

        // The fixed JMS fields above are always put first, so the map is never empty at this point
        // and the evaluator is always attached.
        if (!transportHeaders.isEmpty()) {
        	MsgFieldTransportEvaluator transportEval = new MsgFieldTransportEvaluator(transportHeaders);
        	inter._addMsgFieldEvaluator(transportEval);
        }
    }
	
	
	/**
	 * Filter to determine if <code>msg</code> should be instrumented.
	 * Messages routed to a remote HTTP node or to a DRA destination are not instrumented.
	 * @param msg - non-local message
	 * @return true if this message should not be instrumented. False otherwise.  
	 */
	private static boolean skip(IMgram msg) {

		// A message is skipped only if forRemoteNode says it is for a node other than
		// Config.BROKER_ROUTING_NODE_NAME, its routing is non-null, and either that node is a
		// valid remote HTTP node or its subject is a DRA URL.
		boolean skip = false;

		String remoteNode = null;
		if (msg.forRemoteNode(Config.BROKER_ROUTING_NODE_NAME))
			remoteNode = msg.getRouting();

		if (remoteNode != null) {
			skip = MgramURLHelper.isValidRemoteHttpNode(remoteNode)  || DraDestUtil.isSubjectURL(msg.getSubject());
		}
		return skip;
	}

	/** Begin a server interaction for a received message, restoring its correlation context */
	public static ServerInteraction beginServerInteractionOnReceived(IMgram msg) {
		// Returns null for skipped messages, so callers must accept a null interaction.
		if (skip(msg))
			return null;

		// begin without a parent site stub
		ServerInteraction si = ServerInteraction.begin();

		try {                            
			// Recreate Correlation context into new ServerInteraction instance
			//
			String lgHeader = (String) msg.getSidebandDataReadOnly().getProperty( JMS_LG_HEADER );

			// With no LG header, the interaction keeps fresh correlation. A parse failure is
			// logged and the interaction is still returned.
			if ( lgHeader != null )
				InterHelpBase.readHeader( lgHeader , si );
		}
		catch (Exception e) {
			Config.logMessage( e );
		}

		return  si;
	}
	
	/** Store the split site stub of the server interaction in the message */
	public static void addParentInteractionToMessage(ServerInteraction si, IMgram msg) {

		SiteStub stub = null;
		try {                            
			// The split stub replaces the LG header, so the message carries at most one of the
			// two. An ESB fault string is moved from the message onto the interaction as its
			// failure. The edited properties are set back, and the instrumented flag marks that a
			// stub is present. An exception at any step skips the remaining steps and is logged.
			stub = si.split();

			Hashtable properties = msg.getSidebandData().getProperties();
			properties.remove(JMS_LG_HEADER);

			Object esbFault = properties.remove(JMS_ESB_FAULT);
			if ((esbFault != null) && (esbFault instanceof String))
			{
				si.setFailure((String)esbFault);
			}

			properties.put(JMS_LG_PARENT_SITE_STUB, stub.serializeAsBytes());

			msg.setInstrumented(true);
			msg.getSidebandData().setProperties(properties); 
		}
		catch (Exception ex) {
			Config.logMessage( ex );				
		}
	}	
	
	
	public static ServerInteraction resumeServerInteractionOnDelivery(IMgram msg)
	{
		ServerInteraction si = null;

		// Returns null when the message has no stub or both ways of reading it fail.
		byte[] stub = (byte[]) msg.getSidebandDataReadOnly().getProperty( JMS_LG_PARENT_SITE_STUB );                            
		
		if (stub != null) 
		{
			try {                       
				si = ServerInteraction.begin( (SiteStub) SiteStub.deserialize(stub) );
			}
			// fall back to plain Java deserialization of the site stub
			catch ( IOException ioe ) {
				// Retried only when SiteStub.deserialize throws IOException; other exceptions are
				// just logged. The retry uses standard Java deserialization. resolveClass admits
				// only classes passing isSiteStubClass, and every proxy class is refused, so
				// anything else ends in a logged InvalidClassException and si stays null.
				try {
					SiteStub parent = null;
					ByteArrayInputStream bis = new ByteArrayInputStream(stub);
					synchronized (bis) {
						ObjectInputStream is = new ObjectInputStream(bis) {
							protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
								Class<?> c = super.resolveClass(desc);
								if (!isSiteStubClass(c))
									throw new InvalidClassException(desc.getName(), "unexpected class in site stub");
								return c;
							}
							protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
								throw new InvalidClassException("proxy", "unexpected class in site stub");
							}
						};
						parent = (SiteStub) is.readObject();
						is.close();
						bis.close();
					}
					si = ServerInteraction.begin(parent);
				}
				catch ( Exception ex ) {
					Config.logMessage( ex );
				}
			}
			catch ( Exception ex ) {
				Config.logMessage ( ex );
			}
		}	  	

		return si;
	}
	
	/** Classes that may appear in a Java-serialized site stub */
	private static boolean isSiteStubClass(Class<?> c) {
		// An array is judged by its innermost component type. Accepted classes are primitives,
		// String, Boolean, Character, numeric wrappers in java.lang (so java.math.BigInteger is
		// rejected), and any class whose name starts with SiteStub's package plus the dot, which
		// also admits subpackages.
		while (c.isArray())
			c = c.getComponentType();
		if (c.isPrimitive() || c == String.class || c == Boolean.class || c == Character.class
				|| (Number.class.isAssignableFrom(c) && c.getName().startsWith("java.lang.")))
			return true;
		String name = SiteStub.class.getName();
		String pkg = name.substring(0, name.lastIndexOf('.') + 1);
		return c.getName().startsWith(pkg);
	}

	/**
	 * The interaction is always marked one-way. A peer type is set only when a peer address is
	 * given and the type matches the queue or topic constant, ignoring case. Null arguments leave
	 * the matching field unset.
	 */
	public static void populateInteraction(Interaction interaction, String peerAddress, 
	        String peerType, String serviceURL, String groupName, String serviceName, String opName ) {
		// indicate that no reply is available
		interaction.setOneWay(true);        
	
		// Set the peer address, if any
		if ( peerAddress != null ) {
			interaction.setPeerAddr ( peerAddress );
			// Set the Actional peer type
			//
			if ( peerType != null ) { 
				if ( peerType.equalsIgnoreCase( PEER_TYPE_QUEUE ) )
					interaction.setPeerType ( (short) -256 );
				else if ( peerType.equalsIgnoreCase( PEER_TYPE_TOPIC ) )
					interaction.setPeerType ( (short) -250 );
			}
		}
		
		// service URL - optional
	    if (serviceURL != null) {
	    	interaction.setUrl ( serviceURL );
	    }
	    
	    // NGSO
	    if ( groupName != null ) {
	        interaction.setGroupName( groupName );
	    }
	    if ( serviceName != null ) {
	        interaction.setServiceName( serviceName );
	    }
	    if ( opName != null ) {
	        interaction.setOpName( opName );
	    }
		    
		// add RoutingNodeName and BrokerName as message fields
		interaction.setMsgField(MSGFIELD_ROUTING_NODE_NAME, Config.BROKER_ROUTING_NODE_NAME, true );
		// Both message fields are always set from the values Config.loadConfig cached, which stay
		// null if they were not configured.
		interaction.setMsgField(MSGFIELD_BROKER_NAME, Config.BROKER_NAME, true );
	}

	// Add the client interaction to the mgram
	public static void writeLGHeaderToMessage(ClientInteraction ci, IMgram msg) {

        try {
       	    // Writes the correlation header for the next hop's beginServerInteractionOnReceived.
       	    // It removes any parent stub and clears the instrumented flag, undoing what
       	    // addParentInteractionToMessage set. Errors are logged.
       	    String correlationHeader = InterHelpBase.writeHeader( ci );
            
            // Add correlation context to message
            Hashtable properties = msg.getSidebandData().getProperties();
            properties.put(JMS_LG_HEADER, correlationHeader);
            properties.remove(JMS_LG_PARENT_SITE_STUB);
            msg.setInstrumented(false);
            msg.getSidebandData().setProperties(properties);            
        }
        catch ( Exception ex ){
			Config.logMessage( ex );        	
        }
	}
	
    /**
     * Utility to add event (CI or SI) details to the log if debugging is enabled
     * @param tracePrefix
     * @param interaction
     */
    public static void traceInteraction(String tracePrefix, Interaction interaction) {

    	// Returns before any getter runs when debugging is off. A null interaction logs a fixed
    	// notice instead. The label is "SI" for a ServerInteraction and "CI" for any other
    	// interaction.
    	if (!Config.isInterceptorDebugEnabled())
    		return;

    	String intType = "";
    	String intID = "";
    	if (interaction != null) {
    		intType = (interaction instanceof ServerInteraction) ? "SI" : "CI";
    		intID = interaction.getInteractionID();
    		StringBuffer msgBuffer = new StringBuffer();
    		msgBuffer.append(tracePrefix)
    		.append(" ")
    		.append(intType)
    		.append("(")
    		.append(intID)
    		.append(") on thread: ")
    		.append(Thread.currentThread().getName());
    		if (interaction != null) {
    			msgBuffer.append(" ==>");
    			msgBuffer.append(" PeerAddr: [ " + interaction.getPeerAddr());
    			msgBuffer.append(" ] URL: [ " + interaction.getUrl());
    			msgBuffer.append(" ] Type: [ " + interaction.getSvcType());
    			msgBuffer.append(" ] Flow ID: [ " + interaction.getFlowID());
    			msgBuffer.append(" ] Op ID: [ " + interaction.getOpID());
    			msgBuffer.append(" ] Locus ID: [ " + interaction.getParentID());
    			msgBuffer.append(" ] Chain ID: [ " + interaction.getChainID());
    			msgBuffer.append(" ] OneWay: [ " + interaction.getOneWay());
    			msgBuffer.append(" ] isFault: [ " + (interaction.getFailure() != null));
    			msgBuffer.append(" ] G: "+ interaction.getGroupName());
    			msgBuffer.append(" S: "+ interaction.getServiceName());
    			msgBuffer.append(" O: "+ interaction.getOpName());
    		}
    		Config.logDebugMessage(msgBuffer.toString());
    	}
    	else
    		Config.logDebugMessage("traceInteraction called on a null Interaction");
    }
}
