package progress.message.jimpl;

import java.io.IOException;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.jms.ConnectionConsumer;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;

import progress.message.client.prAccessor;
import progress.message.jclient.Channel;
import progress.message.jclient.DeliveryMode;
import progress.message.jclient.DestinationFactory;
import progress.message.util.DestinationInfo;
import progress.message.util.DraDestUtil;
import progress.message.util.EAssertFailure;
import progress.message.util.EPropertyCheckFailed;
import progress.message.util.PropertyChecker;
import progress.message.util.StringUtil;
import progress.message.zclient.Envelope;
import progress.message.zclient.ISubject;

/**
 * A SonicMQ JMS Message
 *
 */
public class Message implements progress.message.jclient.Message, Cloneable
{
  //***********************************************************************
  // final static Fields
  //***********************************************************************

  private static final String  MESSAGE_CANNOT_CONVERT_STREAM_MESSAGE = "Cannot invoke getBody() on StreamMessage";
  private static final String MESSAGE_BODY_CANNOT_BE_CONVERTED_TO = "Message body cannot be converted to ";

  private static final int LENGTH_ZERO = 0;
  
  //***********************************************************************
  // static Fields
  //***********************************************************************

  /**
   * debug flag
   */
  static boolean DEBUG = false;

  //***********************************************************************
  // instance Fields
  //***********************************************************************

  private final static String XMESSAGE_FACTORY_CLASS =
    "progress.message.jimpl.xmessage.XMessageFactory";
  /**
   * the SonicMQ channel
   */
  private Channel    m_channel    =  null;

  /**
   * the SonicMQ replyTo
   */
  private javax.jms.Destination     m_replyTo    =  null;

  int m_reenqueueCt = 1;

  /**
   * the message envelope, including provider header
   */
  protected Envelope m_zenvelope = null;

  /**
   * indicates if the message's memory has already been freed
   */
  boolean m_didFreeMem = false;

  /**
   * indicate if the properties of this message are read-only
   */
  boolean m_propertiesReadOnly = false;

  /**
   * indicate if the body of this message is read-only
   */
  protected boolean m_bodyReadOnly = false;

  /**
   * The JMS message ID string of this message.
   */
  String m_messageID = null;

  /**
   * the message consumer that consumes this message
   */
  MessageConsumer m_consumer = null;

  /**
   * the connection consumer that consumes this message
   */
  ConnectionConsumer m_ccConsumer = null;

  /**
   * the jms session that consumes this message
   */
  Session m_jsession = null;

  short m_replyToType = 0;

  //***********************************************************************
  // final static fields which do not generate javadocs
  //***********************************************************************

  public static final short TYPE_UNDEFINED = 0;
  public static final short TYPE_QUEUE = 1;
  public static final short TYPE_TOPIC = 2;

  public static final short NATIVE_MESSAGE_TYPE  = 0;
  public static final short BASE_MESSAGE_TYPE    = 1;
  public static final short BYTES_MESSAGE_TYPE   = 2;
  public static final short MAP_MESSAGE_TYPE     = 3;
  public static final short OBJECT_MESSAGE_TYPE  = 4;
  public static final short STREAM_MESSAGE_TYPE  = 5;
  public static final short TEXT_MESSAGE_TYPE    = 6;
  public static final short XML_MESSAGE_TYPE     = 7;

  //***********************************************************************
  // constructors
  //***********************************************************************

  /**
   * default constructor for basic base message
   */
  public Message() {
      this(BASE_MESSAGE_TYPE);
  }

  /**
   * constructor for generic message
   *
   * @param bodyType describes the type of the message
   */
  public Message(short bodyType)
    {
    this.m_zenvelope = new Envelope(new progress.message.zclient.Message());
    this.m_zenvelope.setBodyType(bodyType);
  }

  /**
   * constructor for a client message
   *
   * @param envelope from a decoded message
   */
  public Message(Envelope envelope)
    {
    this.m_zenvelope = envelope;
  }
  
  /**
   * copy constructor.
   * @param msg Message
   */
  protected Message(Message msg) {
      // This is a shallow copy. Both messages share the same envelope.
      this.m_bodyReadOnly = msg.m_bodyReadOnly;
      this.m_ccConsumer = msg.m_ccConsumer;
      this.m_channel = msg.m_channel;
      this.m_consumer = msg.m_consumer;
      this.m_didFreeMem = msg.m_didFreeMem;
      this.m_jsession = msg.m_jsession;
      this.m_messageID = msg.m_messageID;
      this.m_propertiesReadOnly = msg.m_propertiesReadOnly;
      this.m_replyTo = msg.m_replyTo;
      this.m_replyToType = msg.m_replyToType;

      this.m_zenvelope = msg.m_zenvelope;
  }  

  /**
   * Create a message of a particular body type.
   *
   * @param envelope from a decoded message
   * @exception JMSException 
   *                     if this subclass of Message cannot be created
   * @exception MessageFormatException
   *                     if the envelope body type cannot be identified
   */
  public static Message createMessage(Envelope envelope)
    throws JMSException {
    switch (envelope.getBodyType()) {
        case Message.NATIVE_MESSAGE_TYPE:
            return new NativeMessage(envelope);
        case Message.BASE_MESSAGE_TYPE:
            String extType = envelope.getExtendedType();
            if (extType != null && !"".equals(extType)) {
                return createExtMessage(extType, envelope);
            }
            return new Message(envelope);
        case Message.BYTES_MESSAGE_TYPE:
            return new BytesMessage(envelope);
        case Message.MAP_MESSAGE_TYPE:
            try {
                return new MapMessage(envelope);
            } catch (IOException ioe) {
                throw JMSExceptionUtil.createJMSException(ioe);
            }
        case Message.OBJECT_MESSAGE_TYPE:
            return new ObjectMessage(envelope);
        case Message.STREAM_MESSAGE_TYPE:
            return new StreamMessage(envelope);
        case Message.TEXT_MESSAGE_TYPE:
            return new TextMessage(envelope);
        case Message.XML_MESSAGE_TYPE:
            return createExtMessage(
                "XMLMessageType", envelope);
        default:
            throw new MessageFormatException(
                            prAccessor.getString("MSG_INVALID_BODY_TYPE"));
    }
  }

  /**
   * getClone, returns a deep clone of the Message.
   * Clones the message and its envelope.
   *
   * @return the cloned object
   */
  public Object clone() {
    // The envelope is deep-cloned, so the copy's header, properties and body are independent. The
    // other fields stay shared with the original.
    try
      {
      // clone the entire message
      Message msg = (Message)super.clone();

      // clone the envelope
      msg.m_zenvelope = (Envelope)this.m_zenvelope.deepClone();
      return msg;
    }
    catch (CloneNotSupportedException e)
      {
      throw new InternalError(e.getMessage());  // should never happen
    }
  }

  public int getBodySize() throws JMSException {
      marshal();
      return m_zenvelope.getMessage().getRawBodyLength();
  }

  /** Clones the message with a protected clone of the envelope. */
  public Object protectedClone() {
    try
      {
      // clone the entire message
      Message msg = (Message)super.clone();
      // clone the envelope
      msg.m_zenvelope = (Envelope)this.m_zenvelope.protectedClone();
      return msg;
    }
    catch (CloneNotSupportedException e) {
      throw new InternalError(e.getMessage());  // should never happen
    }
  }

  /**
   * @see protectedClone
   */
  void unprotectSuccessor() {
    m_zenvelope.unprotectSuccessor();
  }

  /**
   * Two JMS Messages are equal if they have identical message ids.
   * @param obj Object 
   * @return boolean true if two JMS Messages have identical Message ID;false otherwise
   */
  public boolean equals(Object obj) {
    if ( obj == null || getClass() != obj.getClass()) {
        return false;
    }
    Message msg = (Message)obj;
    try {
      // Equality and hashCode use the original message ID only. A missing ID makes equals false,
      // but it makes hashCode throw.
      if ( false == m_zenvelope.getOriginalMessageID().equals(
                                 msg.getEnvelope().getOriginalMessageID()
                            )
         )
      {
        return false;
      }
    } catch(Exception e) {
        return false;
    }
    
    return true;
  }
  
  public int hashCode() {
      return m_zenvelope.getOriginalMessageID().hashCode();
  }
  
 //***********************************************************************
 // JMS header methods
 //***********************************************************************

  /**
   * Gets the message ID for a SonicMQ Message
   *
   * @return the message ID string that has "ID:" prepended to it
   */
  public String getJMSMessageID() throws JMSException {
    // The ID is cached on first read. After setJMSMessageID, the envelope ID is no longer
    // consulted.
    if (m_messageID == null)
      m_messageID = m_zenvelope.getMessageID("ID:");
    return m_messageID;
  }


  /**
   * Sets the message ID for a SonicMQ Message
   *
   * @param id the string set as the JMS Message ID for this message
   */
  public void setJMSMessageID(String id) throws JMSException {
    this.m_messageID = id;
  }


  /**
   * Gets the message timestamp for a SonicMQ Message
   *
   * @return a long number of milliseconds since 1970 (yes, unix timestamp)
   */
  public long getJMSTimestamp() throws JMSException {
    return this.m_zenvelope.getTimestamp();
  }


  /**
   * Sets the message timestamp for a SonicMQ Message
   *
   * @param timestamp the timestamp as a long value
   */
  public void setJMSTimestamp(long timestamp) throws JMSException {
    this.m_zenvelope.setTimestamp(timestamp);
  }


  /**
   * Gets the correlation ID bytes for a SonicMQ Message
   *
   * @return an array of the bytes for the CorrelationID
   */
  public byte[] getJMSCorrelationIDAsBytes() throws JMSException {
    if (this.m_zenvelope.getCorrelationID() == null)
      {
      return null;
    }
    else
      {
      return this.m_zenvelope.getCorrelationID().getBytes();
    }
  }


  /**
   * Sets the correlation ID bytes for a SonicMQ Message
   *
   * @param correlationID an array of the bytes for the CorrelationID
   */
  public void setJMSCorrelationIDAsBytes(byte[] correlationID)
    throws JMSException {
    // This uses the platform default charset, both here and in getJMSCorrelationIDAsBytes. A null
    // array throws.
    this.m_zenvelope.setCorrelationID(new String(correlationID));
  }


  /**
   * Sets the correlation ID for a SonicMQ Message
   *
   * @param correlationID the CorrelationID as a string
   */
  public void setJMSCorrelationID(String correlationID) throws JMSException {
    m_zenvelope.setCorrelationID(correlationID);
  }


  /**
   * Gets the correlation ID for a SonicMQ Message
   *
   * @return the CorrelationID as a string
   */
  public String getJMSCorrelationID() throws JMSException {
    return m_zenvelope.getCorrelationID();
  }


  /**
   * Gets the destination for messages to be replied to for a SonicMQ Message.
   *
   * @return a SonicMQ Queue or Topic, or null if no reply destination is set
   */
  public javax.jms.Destination getJMSReplyTo() throws JMSException {
    return getReplyTo(false, false);
  }

  /**
   * Resolves the reply-to from the envelope unless an explicit destination was set. When saveToEnv
   * is true, a rewritten multi-hop name is written back to the envelope, with the "$Q." prefix for
   * queues. As a side effect, m_replyToType is recomputed from the envelope string.
   */
  javax.jms.Destination getReplyTo(boolean internal, boolean saveToEnv) throws JMSException {
    if (m_replyTo != null)
      {
      return m_replyTo;
    }
    ISubject replySubject =
      m_zenvelope.getReplySubject();
    if (replySubject != null && replySubject.isMultiSubject()) {
      throw new javax.jms.IllegalStateException(
                     prAccessor.getString("MULTI_TOPIC_NOT_ALLOWED"));
    }

    String replyTo1 = m_zenvelope.getReplyTo();
    String replyTo2 = "";
    

    m_replyToType = getDestinationType(replyTo1);

    if(m_replyToType == TYPE_UNDEFINED) {
       return null;
    }
    

    if (m_replyToType == TYPE_QUEUE){
      // The envelope stores queue reply-tos with a "$Q." prefix. It is stripped here and put back
      // when saving.
      replyTo1 = replyTo1.substring("$Q.".length());
    }
    

    Vector allRouting = m_zenvelope.getAllRouting();

    if(DEBUG) {
        debug("getAllRouing returned nodes : " + allRouting);
    }

    // Prefixes the current node when the reply-to's first routing node differs from it, so the
    // receiving side resolves the reply path from here. Example: current node "A", replyTo2 "B::q"
    // gives "A::B::q". This applies only to internal callers.
    replyTo2 = getJMSReplyToInternal(replyTo1,adjustAllRouting(allRouting));

    if (DEBUG) {
      debug("message.getReplyTo(), replyTo2: " + replyTo2 + " replyTo1 = " +replyTo1);
    }

    
    if (internal &&
        allRouting != null && !allRouting.isEmpty()) {
        String currentNode = (String)allRouting.firstElement();
        
        if(currentNode.length() > 0 && 
           DestUtil.hasRoutingNode(replyTo2)) {
            String firstNodeInReplyTo = 
                replyTo2.substring(0,replyTo2.indexOf("::"));

            if(!currentNode.equals(firstNodeInReplyTo)) {
                replyTo2 = currentNode+"::"+replyTo2;
                if (DEBUG) {
                    debug("message.getReplyTo() internal, replyTo2: " + 
                          replyTo2 + " replyTo1 = " +replyTo1);
                }
            }

        }

    }

    if (m_replyToType == TYPE_QUEUE)
      {
      if (saveToEnv && !replyTo2.equals(replyTo1)) {
          m_zenvelope.setReplyTo("$Q."+replyTo2);
          if (DEBUG) {
              debug("message.getReplyTo() save to env, : $Q."+replyTo2);
          }
          
      }
      return new Queue(replyTo2, true);
    }
    else
      {
      if (saveToEnv && !replyTo2.equals(replyTo1)) {
          m_zenvelope.setReplyTo(replyTo2);
          if (DEBUG) {
              debug("message.getReplyTo() save to env, : "+ replyTo2);
          }
      }
      return new Topic(replyTo2, true);
    }
  }

  /**
   * Trims leading path entries until the local routing node is first, so that
   * getJMSReplyToInternal skips exactly the local node. It mutates the Vector in place and does
   * nothing when the local node is unknown, absent, or already first.
   */
  private Vector adjustAllRouting(Vector allRouting) {
      if (allRouting == null || allRouting.size() <= 1) { // only have local node
          return allRouting;
      }

      String localRoutingNodeName = null;
      if(m_jsession != null) {
          localRoutingNodeName = 
              m_jsession.getJconnection().getRoutingNodeName();
      }
      else if(m_consumer != null) {
          localRoutingNodeName = 
              m_consumer.getSession().getJconnection().getRoutingNodeName();
      }
          
      if(localRoutingNodeName != null &&
         allRouting.contains(localRoutingNodeName) && 
         allRouting.indexOf(localRoutingNodeName) > 0) {
          
          // This loop terminates because contains() above guarantees the element is present.
          while(!((String)allRouting.firstElement()).
                equals(localRoutingNodeName)) {
              allRouting.removeElementAt(0);
          }
      }

      if(DEBUG) {
          debug("adjustAllRouing for localRoutingNodeName: "+localRoutingNodeName
                +", allRouting : "+allRouting);
      }

      return allRouting;
  }

  public static short getDestinationType(String destination) {
      if(destination == null || destination.length() == 0) {
          return TYPE_UNDEFINED;
      }
    
      if (destination.startsWith("$Q.")) {
          return TYPE_QUEUE;
      }
    
      return TYPE_TOPIC;
  }


  /**
   * Builds a multi-hop reply-to from the routing path. Element 0 is taken as the local node and
   * skipped, so the nodes after it are joined with "::" in front of the destination. Example:
   * ["A","B","C"] with reply-to "q" gives "B::C::q". A path with fewer than two nodes returns the
   * reply-to unchanged.
   */
  public static String getJMSReplyToInternal(String replyTo, Vector allRouting) {
      if(allRouting == null || allRouting.size() < 2) {
          return replyTo;
      }


      if(DEBUG) {
          debug("in Message.getJMSReplyToInternal(), getallrouting v = "+allRouting
                + " replyTo = "+replyTo);
      }



      String routing = DestUtil.getRoutingName(replyTo);

      if(routing != null) {

          int multihopIdx= routing.indexOf("::");
          if(multihopIdx != -1) {
              routing = routing.substring(0,multihopIdx);              
              if(DEBUG) {
                  debug("in Message.getJMSReplyToInternal(), multihop replyto, "+
                        "routing= "+routing);
              }  
          }

          // If the reply-to already names the last node of the path, that node is dropped so it is
          // not repeated. Note that this mutates the caller's Vector.
          if(routing.equals((String)allRouting.lastElement())) {
              allRouting.removeElement(allRouting.lastElement());

              if(DEBUG) {
                  debug("in Message.getJMSReplyToInternal(), after remove last allRouting = "
                        +allRouting);
              }

              if(allRouting.size() < 2) {
                  return replyTo;
              }
          }

      }
      


      StringBuilder nodes = new StringBuilder();
      for(int i=1; i < allRouting.size(); i++) {
          nodes.append((String)allRouting.elementAt(i));
          nodes.append("::");

      }
      nodes.append(replyTo);

      if(DEBUG) {
          debug("message.getJMSReplyToInternal(), adjust routing to: "+replyTo);
      }

      return nodes.toString();
  }

  /**
   * Sets the destination for messages to be replied to for a SonicMQ Message
   *
   * @param replyTo a SonicMQ Destination.  This allows Temporary Queues to
   *                be set as the JMSReplyTo Destination.
   */
  public void setJMSReplyTo(javax.jms.Destination replyTo)
    throws JMSException {
    String dest = null;
    
    if (replyTo == null)
      {
      m_zenvelope.setReplyTo(null);
      m_replyTo = null;
      return;
    }

    if (replyTo instanceof MultiTopic) {
        throw new InvalidDestinationException(
                        prAccessor.getString("MULTI_TOPIC_NOT_ALLOWED"));        
    }

    if (replyTo instanceof javax.jms.Topic)
      {
      if (!(replyTo instanceof progress.message.jclient.Topic)) {
        dest = ((javax.jms.Topic)replyTo).getTopicName();
        // constructing a SonicMQ Topic validates the foreign topic name
        new Topic(dest);
      }
      else {
        dest = ((javax.jms.Topic)replyTo).getTopicName();
      }
      m_zenvelope.setReplyTo(dest);
      m_replyToType = TYPE_TOPIC;
    }
    else if (replyTo instanceof javax.jms.Queue)
      {
      if (replyTo instanceof Queue)
        dest = ((Queue)replyTo).getFullName();
      else
        {
        dest = ((javax.jms.Queue)replyTo).getQueueName();
      }
      m_zenvelope.setReplyTo("$Q." + dest);
      m_replyToType = TYPE_QUEUE;
    }
    else
      {
      throw new InvalidDestinationException(
        prAccessor.getString("MSG_UNKNOWN_DEST_TYPE") +
        replyTo.getClass().getName()
      );
    }
    m_replyTo = replyTo;
  }
  
  /**
   * This method need to be called whenever a message is sent, or forwarded.
   * @param destination  the destination to which we will send the message
   * @param session the session from which we will forward the message
   * @param replyTo the javax.jms.Destination set via a setJMSReplyTo call
   */
  void adjustJMSReplyTo(javax.jms.Destination destination, Session session,
                        javax.jms.Destination replyTo) throws JMSException {
       if(replyTo == null) {
          return;
       }

       if(replyTo instanceof TemporaryQueue) {
           return;
       }

       String replyToRoutingNodeName = null;

       if (replyTo instanceof TemporaryTopic)
       {
           Topic replyToTopic = (Topic)replyTo;
           replyToRoutingNodeName = replyToTopic.getRoutingNodeName();
           if(replyToRoutingNodeName != null) {
               m_zenvelope.setReplyTo(replyToRoutingNodeName
                                      +"::"+replyToTopic.getTopicName());
               
               if(DEBUG) {
                   debug("in Message.adjustJMSReplyTo() for tempT, setReplyTo: "
                         +replyToRoutingNodeName+"::"+replyToTopic.getTopicName());
               }
           }
           return;           
       }

       String routingNodeName = DestUtil.getRoutingName(destination);
       String localRoutingNodeName = 
           session.getJconnection().getRoutingNodeName();


       
       if( routingNodeName != null &&
           !routingNodeName.equals(localRoutingNodeName)) {
           

           // This relies on m_replyToType matching the class of replyTo. A mismatch would throw
           // ClassCastException.
           if(m_replyToType == TYPE_QUEUE) {
               
               javax.jms.Queue replyToQueue = (javax.jms.Queue)replyTo;
               
               String routingNodeNameFromReplyTo =
                   DestUtil.getRoutingName(replyToQueue.getQueueName());
               if(routingNodeNameFromReplyTo == null && localRoutingNodeName != null) {
                   // add the local routing node 
                   replyToRoutingNodeName = localRoutingNodeName;
                   if(replyToRoutingNodeName != null) {
                       m_zenvelope.setReplyTo("$Q."+replyToRoutingNodeName+
                                              "::"+replyToQueue.getQueueName());

                       if(DEBUG) {
                           debug("in Message.adjustJMSReplyTo() for Queue, setReplyTo: $Q."
                                 +replyToRoutingNodeName+"::"+replyToQueue.getQueueName());
                       }
                       

                   }
                                      
               }

               return;

           }
           
           if(m_replyToType == TYPE_TOPIC) {
               javax.jms.Topic replyToTopic = (javax.jms.Topic)replyTo;
               
               String routingNodeNameFromReplyTo =
                   DestUtil.getRoutingName(replyToTopic.getTopicName());

               if(routingNodeNameFromReplyTo == null && localRoutingNodeName != null) {

                   // add the local routing node 
                   replyToRoutingNodeName = localRoutingNodeName;
                   if(replyToRoutingNodeName != null) {
                       m_zenvelope.setReplyTo(replyToRoutingNodeName
                                              +"::"+replyToTopic.getTopicName());

                       if(DEBUG) {
                           debug("in Message.adjustJMSReplyTo() for Topic, setReplyTo: "
                                 +replyToRoutingNodeName+"::"+replyToTopic.getTopicName());
                       }
                   }
               }

               return;
           }
       }
  }

  /**
   * Gets the destination for messages to be sent for a SonicMQ Message
   *
   * @return the destination of the message, or null if none is set
   */
  public javax.jms.Destination getJMSDestination() throws JMSException {

    ISubject subject =  m_zenvelope.getMessage().getSubject();
    if(subject == null) subject = m_zenvelope.getSubject();
    if(subject != null)
        return DestUtil.createDestination(m_zenvelope.getRouting(),
                                          subject);
    else
        return null;
  }


  /**
   * validate that the undelivered destination in the message property 
   * is valid.
   * @param dest destination to be validated.
   * @param localNodeName the local nodeName.
   */
  void validateUndeliveredDestination(javax.jms.Destination dest, String localNodeName) 
      throws JMSException  {
      String undelDestStr ;
      try {
          undelDestStr = (String)m_zenvelope.getProperties()
              .get("JMS_SonicMQ_destinationUndelivered");
      }
      catch(ClassCastException e) {
          throw new javax.jms.InvalidDestinationException(
                   prAccessor.getString("MSG_INVALID_OBJ_TYPE"));     
      }
      if(undelDestStr == null)
          return;
      DestinationInfo undelDest = 
        new DestinationInfo(undelDestStr, localNodeName);
      String undelRouting = undelDest.getRouting();

      // default to the local node if null or length of zero
      if (undelRouting == null || undelRouting.length() == 0) {
        undelRouting = localNodeName;
      }

      if(undelDest.isQueue()) {

          if(undelDest.getSubject().equals(
                               "SonicMQ.routingQueue")) {
              throw new javax.jms.InvalidDestinationException 
                  (prAccessor.getString("UNDEL_DEST_ROUTING_QUEUE"));
          }

          if(undelDest.getSubject().equals(
                               "SonicMQ.delayedDeliveryQueue")) {
              throw new javax.jms.InvalidDestinationException 
                  (prAccessor.getString("UNDEL_DEST_DELAYED_DELIVERY_QUEUE"));
          }

          if(undelDest.getSubject().equals(
                               "SonicMQ.deadMessage") &&
             !undelRouting.equals(localNodeName))
              {
                  throw new javax.jms.InvalidDestinationException 
                      (prAccessor.getString("UNDEL_DEST_DEAD_MESSAGE_QUEUE"));
              }
      }

      Destination sonicDest = 
          (Destination)DestinationFactory.createSonicDestination(dest);
      if(sonicDest != null && 
         !sonicDest.getSubject().isMultiSubject() &&
         (sonicDest.getSubject().isQueue() == undelDest.isQueue()) &&
         sonicDest.getSubject().getJMSName().equals(undelDest.getSubject())             ) {

          String destRouting = sonicDest.getRouting();
          // default to the local node if null or length of zero
          if (destRouting == null || destRouting.length() == 0) {
              destRouting = localNodeName;
          }

          if(destRouting.equals(undelRouting)) {
              throw new javax.jms.InvalidDestinationException 
                  (prAccessor.getString("UNDEL_DEST_SAME_AS_MESSAGE_DEST"));
          }

      }


  }

  /**
   * Example: TYPE_QUEUE, routing "N", subject "$Q.q" gives "N::q". A null routing adds no prefix.
   * For queues, the subject must start with "$Q.", otherwise the substring is wrong.
   */
  public static String createDestinationString(short type, 
                                               String routingParam,
                                               String subject ) {
      String routing = routingParam;

      routing = (routing == null 
                 ? "" 
                 : routing + "::");
      if (type == Message.TYPE_QUEUE) {
          return routing + subject.substring("$Q.".length());
      }
      else {
          return routing + subject;
      }


      
  }


  /**
   * Sets the destination for messages to be sent for a SonicMQ Message
   *
   * @param destination the destination of the message
   */
  public void setJMSDestination(javax.jms.Destination destination)
    throws JMSException {

    if(destination instanceof Destination) {
     
      Destination d = (Destination)destination;
      m_zenvelope.setRouting(d.getRouting());
      m_zenvelope.getMessage().setSubject((d.getSubject()).protectedClone());
      return;

    }

    String routing = DestUtil.getRoutingName(destination);
    m_zenvelope.setRouting(routing);

    try {
      if(destination instanceof javax.jms.Topic) {
        // Do not prepend prefix to topic
        m_zenvelope.getMessage().setSubject(
          DestUtil.getDestinationName(destination));
      }
      else {
        m_zenvelope.getMessage().setSubject("$Q." +
          DestUtil.getDestinationName(destination));
      }
    }
    catch (ClassCastException cce) {
      throw new InvalidDestinationException(
        prAccessor.getString("MSG_DEST_NOT_Q")
      );
    }
  }


  /**
   * Gets the delivery mode for a SonicMQ Message
   *
   * @return an int representing the DELIVERY_MODE for the message
   */
  public int getJMSDeliveryMode() throws JMSException {
      
    return getJMSDeliveryMode(m_zenvelope.isPersistent(), 
                              m_zenvelope.isDiscardable(),
                              m_zenvelope.isNonPersistentReplicated());
  }

  /**
   * Precedence order is replicated, then persistent, then discardable, then non-persistent. A flag
   * earlier in that order wins when several are set.
   */
  public static int getJMSDeliveryMode
  (boolean isPersistent, boolean isDiscardable,
   boolean isNonPersistentReplicated) {
      if(isNonPersistentReplicated) {
          return progress.message.jclient.DeliveryMode.NON_PERSISTENT_REPLICATED;
      }

      if(isPersistent) {
          return javax.jms.DeliveryMode.PERSISTENT;
      }

      if(isDiscardable) {
          return progress.message.jclient.DeliveryMode.DISCARDABLE;
      }

      return javax.jms.DeliveryMode.NON_PERSISTENT;
  }

    
  /**
   * Sets the delivery mode for a SonicMQ Message
   *
   * @param deliveryMode the DELIVERY_MODE for the message
   */
  public void setJMSDeliveryMode(int deliveryMode) throws JMSException {      
      
      boolean isPersistent = (deliveryMode == javax.jms.DeliveryMode.PERSISTENT);
      boolean isDiscardable = (deliveryMode == progress.message.jclient.DeliveryMode.DISCARDABLE);
      boolean isNonPersistentReplicated =
          (deliveryMode == progress.message.jclient.DeliveryMode.NON_PERSISTENT_REPLICATED);

      m_zenvelope.getLabel().setPersistent(isPersistent);
      m_zenvelope.setDiscardable(isDiscardable);
      m_zenvelope.getMgram().setNonPersistentReplicated(isNonPersistentReplicated);
  }


  /**
   * Returns whether this Message has been marked as being redelivers
   * assuming that the chaining of the successors works correctly
   *
   * @return true if this message has previously been received by this consumer
   */
  public boolean getJMSRedelivered() throws JMSException {
    return m_zenvelope.isSuccessor();
  }


  /**
   * Sets the JMSRedelivered flag for this Message
   *
   * @param redelivered boolean specifying that this Message has
   *                    already been delivered
   */
  public void setJMSRedelivered(boolean redelivered)
    throws JMSException {
    this.m_zenvelope.setSuccessor(redelivered);
  }

  /**
   * setJMSRedelivered
   *
   * Sets the redelivered flag only when called by an internal user.
   *
   * @param redelivered boolean
   * @param internalUser boolean
   * @throws JMSException
   */
  public void setJMSRedelivered(boolean redelivered, boolean internalUser)
    throws JMSException
    {
    if (internalUser) {
      this.m_zenvelope.setSuccessor(redelivered);
    }
  }


  /**
   * Gets the JMSType of the message for a SonicMQ Message
   *
   * @return the JMSType as a string
   */
  public String getJMSType() throws JMSException {
    return this.m_zenvelope.getType();
  }


  /**
   * Sets the JMSType of the message for a SonicMQ Message
   *
   * @param type the JMSType to be set
   */
  public void setJMSType(String type) throws JMSException {
    m_zenvelope.setType(type);
  }


  /**
   * Gets the JMSExpiration time of the message for a SonicMQ Message
   *
   * @return the JMSExpiration time as a long
   */
  public long getJMSExpiration() throws JMSException {
    return this.m_zenvelope.getExpirationTime();
  }


  /**
   * Sets the JMSExpiration time of the message for a SonicMQ Message
   *
   * @param expiration the JMSExpiration time to be set
   */
  public void setJMSExpiration(long expiration)
    throws JMSException
    {
    this.m_zenvelope.setExpirationTime(expiration);
  }


  /**
   * Sets the JMSDeliveryTime of the message for a SonicMQ Message
   *
   * @param deliveryTime the JMSDeliveryTime time to be set
   */
  public void setJMSDeliveryTime(long deliveryTime)
    throws JMSException
  {
    this.m_zenvelope.setDeliveryTime(deliveryTime);
  }


  /**
   * Gets the JMSDeliveryTime time of the message for a SonicMQ Message
   *
   * @return the JMSDeliveryTime time as a long
   */
  public long getJMSDeliveryTime() throws JMSException
  {
    return this.m_zenvelope.getDeliveryTime();
  }


  /**
   * Gets the JMSPriority of the message for a SonicMQ Message
   *
   * @return the JMSPriority as an int
   */
  public int getJMSPriority() throws JMSException {
    return ((int)this.m_zenvelope.getPriority());
  }


  /**
   * Sets the JMSPriority of the message for a SonicMQ Message
   *
   * @param priority the JMSPriority for this message
   */
  public void setJMSPriority(int priority) throws JMSException {
    // Only the low 8 bits are kept. Example: 257 is stored as 1, and 255 becomes -1 as a byte but
    // is read back as int -1.
    this.m_zenvelope.setPriority((byte)(priority & 255));
  }


  /**
   * Clears out the properties from this Message
   */
  public void clearProperties() throws JMSException {
    m_propertiesReadOnly = false;
    m_zenvelope.getProperties().clear();
  }


  /**
   * Checks if a property value exists
   *
   * @param  name  the name of the property to check
   * @return  true if a property with the specified name exists;
   *              false otherwise
   */
  public boolean propertyExists(String name) throws JMSException {
    return this.m_zenvelope.getProperty(name) != null;
  }


  /**
   * Getter for a boolean property
   *
   * @param  name  the name of the property to fetch
   * @return   a boolean extracted from the specified property
   */
  public boolean getBooleanProperty(String name)
    throws JMSException
    {
    Object property = this.m_zenvelope.getProperty(name);

    try
      {
      return PropertyChecker.checkBooleanProperty(property);
    }
    catch (EPropertyCheckFailed e)
      {
      throw new
        MessageFormatException(prAccessor.getString("MSG_TYPE_CONVERSN_INVALID"));
    }
  }


  /**
   * Getter for a byte property
   *
   * @param  name  the name of the property to fetch
   * @return a byte extracted from the specified property
   */
  public byte getByteProperty(String name) throws JMSException {
    Object property = this.m_zenvelope.getProperty(name);

    try
      {
      return PropertyChecker.checkByteProperty(property);
    }
    catch (EPropertyCheckFailed e)
      {
      throw new
        MessageFormatException(prAccessor.getString("MSG_TYPE_CONVERSN_INVALID"));
    }
  }


  /**
   * Getter for a short property
   *
   * @param  name  the name of the property to fetch
   * @return a short extracted from the specified property
   */
  public short getShortProperty(String name) throws JMSException {
    Object property = this.m_zenvelope.getProperty(name);

    try
      {
      return PropertyChecker.checkShortProperty(property);
    }
    catch (EPropertyCheckFailed e)
      {
      throw new
        MessageFormatException(prAccessor.getString("MSG_TYPE_CONVERSN_INVALID"));
    }
  }


  /**
   * Getter for an int property
   *
   * @param  name  the name of the property to fetch
   * @return an int extracted from the specified property
   */
  public int getIntProperty(String name) throws JMSException {
    Object property = this.m_zenvelope.getProperty(name);

    // A missing JMSXDeliveryCount reads as the default count of 1 rather than failing the int
    // conversion on null.
    if (property == null && name != null && "JMSXDeliveryCount".equals(name)) {
      return getJMSXDeliveryCount();
    }
    try
      {
      return PropertyChecker.checkIntProperty(property);
    }
    catch (EPropertyCheckFailed e)
      {
      throw new
        MessageFormatException(prAccessor.getString("MSG_TYPE_CONVERSN_INVALID"));
    }
  }


  /**
   * Getter for a long property
   *
   * @param  name  the name of the property to fetch
   * @return a long extracted from the specified property
   */
  public long getLongProperty(String name) throws JMSException {
    Object property = this.m_zenvelope.getProperty(name);

    try
      {
      return PropertyChecker.checkLongProperty(property);
    }
    catch (EPropertyCheckFailed e)
      {
      throw new
        MessageFormatException(prAccessor.getString("MSG_TYPE_CONVERSN_INVALID"));
    }
  }


  /**
   * Getter for a float property
   *
   * @param  name  the name of the property to fetch
   * @return a float extracted from the specified property
   */
  public float getFloatProperty(String name) throws JMSException {
    Object property = this.m_zenvelope.getProperty(name);

    try
      {
      return PropertyChecker.checkFloatProperty(property);
    }
    catch (EPropertyCheckFailed e)
      {
      throw new
        MessageFormatException(prAccessor.getString("MSG_TYPE_CONVERSN_INVALID"));
    }
  }


  /**
   * Getter for a double property
   *
   * @param  name  the name of the property to fetch
   * @return a double extracted from the specified property
   */
  public double getDoubleProperty(String name) throws JMSException {
    Object property = this.m_zenvelope.getProperty(name);

    try
      {
      return PropertyChecker.checkDoubleProperty(property);
    }
    catch (EPropertyCheckFailed e)
      {
      throw new
        MessageFormatException(prAccessor.getString("MSG_TYPE_CONVERSN_INVALID"));
    }
  }


  /**
   * Getter for a string property
   *
   * @param  name  the name of the property to fetch
   * @return a string extracted from the specified property
   */
  public String getStringProperty(String name) throws JMSException {
    Object property = this.m_zenvelope.getProperty(name);

    try
      {
      return PropertyChecker.checkStringProperty(property);
    }
    catch (EPropertyCheckFailed e)
      {
      throw new
        MessageFormatException(prAccessor.getString("MSG_TYPE_CONVERSN_INVALID"));
    }
  }


/**
* Getter for an object property
*
* @param  name  the name of the property to fetch
* @return an object extracted from the specified property
*/
public Object getObjectProperty(String name) throws JMSException {
  return this.m_zenvelope.getProperty(name);
}


  public boolean isDestinationProperty(String name) {
      return name.equals("JMS_SonicMQ_destinationUndelivered") ||
          name.equals("JMS_SonicMQ_undeliveredOriginalJMSDestination");
  }


  /**
   * Getter for an destination property
   *
   * @param  name  the name of the property to fetch
   * @return an object extracted from the specified property
   */
  public javax.jms.Destination getDestinationProperty(String name) throws JMSException {

    Object property = this.m_zenvelope.getProperty(name);

    try {
      if(!isDestinationProperty(name)) {
          throw new
              MessageFormatException(prAccessor.getString("MSG_TYPE_CONVERSN_INVALID"));
      }           

      return PropertyChecker.checkDestinationProperty(property);
    }
    catch (EPropertyCheckFailed e)
      {
      throw new
        MessageFormatException(prAccessor.getString("MSG_TYPE_CONVERSN_INVALID"));
    }
  }


  /**
   * Gets an enumeration of the property names currently set on this Message
   *
   * @return an enumeration of the names currently set on this Message
   */
  public Enumeration getPropertyNames() throws JMSException {
    return this.m_zenvelope.getProperties().keys();
  }


  /**
   * Setter for a boolean property
   *
   * @param  name  the name of the property to set
   * @param  value a boolean to be set in the specified property
   */
  public void setBooleanProperty(String name, boolean value)
    throws JMSException {
    if (m_propertiesReadOnly)
    {
      throw new MessageNotWriteableException(
        prAccessor.getString("MSG_PROPS_READ_ONLY")
      );
    }
    // JMSX names other than JMSXGroupID and JMSXGroupSeq are silently ignored, not rejected. A
    // null or empty name throws IllegalArgumentException.
    if (!isClientSettableProperty(name)) {
      return;
    }
    this.m_zenvelope.getProperties().put(name, value);
  }


    /**
 * Setter for a byte property
 *
 * @param  name  the name of the property to set
 * @param  value a byte to be set in the specified property
*/
  public void setByteProperty(String name, byte value)
    throws JMSException
    {
    if (m_propertiesReadOnly)
    {
      throw new MessageNotWriteableException(
        prAccessor.getString("MSG_PROPS_READ_ONLY")
      );
    }
    if (!isClientSettableProperty(name)) {
      return;
    }
    this.m_zenvelope.getProperties().put(name, value);
  }


  /**
   * Setter for a short property
   *
   * @param  name  the name of the property to set
   * @param  value a short to be set in the specified property
   */
  public void setShortProperty(String name, short value)
    throws JMSException
    {
    if (m_propertiesReadOnly)
    {
      throw new MessageNotWriteableException(
        prAccessor.getString("MSG_PROPS_READ_ONLY")
      );
    }
    if (!isClientSettableProperty(name)) {
      return;
    }
    this.m_zenvelope.getProperties().put(name, value);

  }


  /**
   * Setter for an int property
   *
   * @param  name  the name of the property to set
   * @param  value an int to be set in the specified property
   */
  public void setIntProperty(String name, int value)
    throws JMSException
    {
    if (m_propertiesReadOnly)
    {
      throw new MessageNotWriteableException(
        prAccessor.getString("MSG_PROPS_READ_ONLY")
      );
    }
    if (!isClientSettableProperty(name)) {
      return;
    }
    this.m_zenvelope.getProperties().put(name, value);
  }


  /**
   * Setter for a long property
   *
   * @param  name  the name of the property to set
   * @param  value a long to be set in the specified property
   */
  public void setLongProperty(String name, long value)
    throws JMSException
    {
    if (m_propertiesReadOnly)
    {
      throw new MessageNotWriteableException(
        prAccessor.getString("MSG_PROPS_READ_ONLY")
      );
    }
    if (!isClientSettableProperty(name)) {
      return;
    }
    this.m_zenvelope.getProperties().put(name, value);
  }


  /**
   * Setter for a float property
   *
   * @param  name  the name of the property to set
   * @param  value a float to be set in the specified property
   */
  public void setFloatProperty(String name, float value)
    throws JMSException
    {
    if (m_propertiesReadOnly)
    {
      throw new MessageNotWriteableException(
        prAccessor.getString("MSG_PROPS_READ_ONLY")
      );
    }
    if (!isClientSettableProperty(name)) {
      return;
    }
    this.m_zenvelope.getProperties().put(name, value);
  }


  /**
   * Setter for a double property
   *
   * @param  name  the name of the property to set
   * @param  value a double to be set in the specified property
   */
  public void setDoubleProperty(String name, double value)
    throws JMSException
    {
    if (m_propertiesReadOnly)
    {
      throw new MessageNotWriteableException(
        prAccessor.getString("MSG_PROPS_READ_ONLY")
      );
    }
    if (!isClientSettableProperty(name)) {
      return;
    }
    this.m_zenvelope.getProperties().put(name, value);
  }


  /**
   * Setter for a string property
   *
   * @param  name  the name of the property to set
   * @param  value a string to be set in the specified property
   */
  public void setStringProperty(String name, String value)
    throws JMSException {
    if (m_propertiesReadOnly)
    {
      throw new MessageNotWriteableException(
        prAccessor.getString("MSG_PROPS_READ_ONLY")
      );
    }
    // A null value removes the property before the name check, so a null or empty name here does
    // not throw from isClientSettableProperty.
    if (value == null) {
      zEnvelopeRemoveName(name);
    } else {
      if (!isClientSettableProperty(name)) {
        return;
      }

      // lengthUTF counts the 2-byte length prefix, so it is subtracted. A string that encodes to
      // more than 65535 bytes is rejected.
      int utfLen = StringUtil.lengthUTF(value) - 2; // Remove the UTF length from the computed length
      checkUtfLength(utfLen);
      checkAndConfigDestinationDelivered(name);

      this.m_zenvelope.getProperties().put(name, value);
    }
  }



  /**
   * Setter for an object property
   *
   * @param  name  the name of the property to set
   * @param  value an Object to be set in the specified property
   */
  public void setObjectProperty(String name, Object value)
    throws JMSException
    {
    if (m_propertiesReadOnly)
    {
      throw new MessageNotWriteableException(
        prAccessor.getString("MSG_PROPS_READ_ONLY")
      );
    }

    if (!(value instanceof Boolean)
         && !(value instanceof Byte)
         && !(value instanceof Short)
         && !(value instanceof Integer)
         && !(value instanceof Long)
         && !(value instanceof Float)
         && !(value instanceof Double)
         && !(value instanceof String))
    {
      // A null value removes the property. Any non-primitive-wrapper object is refused.
      if (value == null) {
        zEnvelopeRemoveName(name);
      }
      else {
        throw new
          MessageFormatException(
            prAccessor.getString("MSG_INVALID_OBJ_TYPE"));
      }
    } else {
        if (!isClientSettableProperty(name)) {
            return;
        }
        if (value instanceof String) {
            int utfLen = StringUtil.lengthUTF((String)value) - 2; // Remove the UTF length from the computed length
            checkUtfLength(utfLen);
        }
        checkAndConfigDestinationDelivered(name);

        this.m_zenvelope.getProperties().put(name, value);
    }
  }


  private void checkUtfLength(int utfLen) throws JMSException {
    if (utfLen > 65535) {
        throw new javax.jms.JMSException(
            prAccessor.getString("STRING_PROPERTY_TOO_LARGE"),
            "-27");
    }
  }

  /**
   * Setter for a destination property
   * @param name of the property to set
   * @param value of the property to set
   * @exception javax.jms.MessageFormatException
   *                            thrown if object is invalid
   * @exception javax.jms.MessageNotWriteableException
   *                            thrown if properties are read-only
   */
  public void setDestinationProperty(String name, javax.jms.Destination value)
    throws JMSException
    {    
    if (m_propertiesReadOnly)
    {
      throw new MessageNotWriteableException(
        prAccessor.getString("MSG_PROPS_READ_ONLY")
      );
    }    
    if(value == null) {
        zEnvelopeRemoveName(name);
    }
    else {    
        if(!isDestinationProperty(name)) {
            throw new
                MessageFormatException(prAccessor.getString("MSG_INVALID_OBJ_TYPE"));
        }
        
        if (!isClientSettableProperty(name)) {
            return;
        }
        
        value = DestinationFactory.createSonicDestination(value);
        
        if (value instanceof MultiTopic) {
            throw new InvalidDestinationException(
                                              prAccessor.getString("MULTI_TOPIC_NOT_ALLOWED"));
        }
        
        // Stored as a string. Queues get a "$Q." prefix so the kind can be recovered when read
        // back.
        String destStr =
            ((Destination)DestinationFactory.createSonicDestination(value)).getFullName();
        
        if(value instanceof Queue)
            destStr = "$Q." + destStr;
        
        this.m_zenvelope.getProperties().put(name, destStr);
        
        checkAndConfigDestinationDelivered(name);
    }
  }
  
  private void checkAndConfigDestinationDelivered(String name) {
      if(name.equals("JMS_SonicMQ_destinationUndelivered")) {
          m_zenvelope.setUndeliveredDestination(true);
      }
  }

  private void zEnvelopeRemoveName(String name) {
    removeNameProperty(name);
    if(name.equals("JMS_SonicMQ_destinationUndelivered")) {
      m_zenvelope.setUndeliveredDestination(false);
    }
  }

  private void removeProperty(String name) {
    removeNameProperty(name);
  }

  private void removeNameProperty(String name) {
    if(m_zenvelope.getProperties().get(name) != null) {
      m_zenvelope.getProperties().remove(name);
    }
  }
  
  
  /**
   * Acknowledges a consumed message and then forwards it to a specified
   * queue using the delivery qos, priority and expiration of the consumed message.
   * @param destination queue to forward to
   */
  public void acknowledgeAndForward(javax.jms.Destination destination) throws JMSException {
    acknowledgeAndForwardInternal(destination, 
                                  this.getJMSDeliveryMode(),
                                  this.getJMSPriority(),
                                  this.getJMSExpiration());
  }
  
  /**
   * Acknowledges a consumed message and then forwards it to a specified
   * queue.
   * @param destination queue to forward to
   * @param deliveryMode delivery mode
   * @param priority 0 to 9
   * @param timeToLive milliseconds or 0 for none
   */
  public void acknowledgeAndForward(javax.jms.Destination destination, 
                                    int deliveryMode, 
                                    int priority, 
                                    long timeToLive) throws JMSException {
    long expiration = 0;
    // A timeToLive of 0 or less means no expiration, which is 0.
    if(timeToLive > 0) expiration = System.currentTimeMillis() + timeToLive;
    acknowledgeAndForwardInternal(destination, deliveryMode, priority, expiration);
  }
  
  
  /**
   * Acknowledge and forward internal implementation.
   * 
   * @param dest
   * @param deliveryModeParam
   * @param priority
   * @param expiration
   * @throws JMSException
   */
  private void acknowledgeAndForwardInternal(javax.jms.Destination dest, 
                                             int deliveryModeParam, 
                                             int priority,
                                             long expiration)
                                                throws JMSException {

    int deliveryMode = deliveryModeParam;
    // Forwarding is allowed only for messages received by a QueueReceiver in single-message
    // acknowledge mode, and only before they are acknowledged.
    if (m_consumer == null || !(m_consumer instanceof javax.jms.QueueReceiver)) {
      throw new javax.jms.IllegalStateException(
                prAccessor.getString("NON_Q_RECEIVER"));
    }

    /*
     * 1. Check that the receiver is not closed and that the session
     *    uses single message acknowledgement
     */

    if (m_consumer.isClosing()) {
      throw new javax.jms.IllegalStateException(
                prAccessor.getString("Q_RECEIVER_CLOSED"));
    }

    // 1004: single message acknowledge mode
    if (m_consumer.getSession().getAcknowledgeMode() != 1004) {
      throw new javax.jms.IllegalStateException(
                prAccessor.getString("SINGLE_MSG_ACK_ONLY"));
    }
    
    /*
     * 2. Check that destination is not null and is a class
     *    instanceof Queue
     */
    if (dest == null) {
      throw new javax.jms.InvalidDestinationException(
                prAccessor.getString("DEST_Q_NULL"));
    }
    if (!(dest instanceof javax.jms.Queue)) {
      throw new javax.jms.InvalidDestinationException(
                prAccessor.getString("DEST_MUST_BE_Q"));
    }
    
    
    // a message that has already been acknowledged cannot be forwarded
    if (m_consumer.getSession().isAcknowledged(this) ) {
      throw new javax.jms.IllegalStateException(
                   prAccessor.getString("MESSAGE_ALREADY_ACKNOWLEDGED"));
    }
    
    
    // On fault-tolerant connections, the forward must keep the same persistence and replication
    // class as the received message, otherwise it is refused. Elsewhere, replicated mode falls
    // back to plain non-persistent.
    if(m_consumer.getSession().getJconnection().isFaultTolerant()) {
        boolean nonPersistentReplicated = m_zenvelope.isNonPersistentReplicated();
        boolean ackPersistent = 
            (m_zenvelope.getLabel().isPersistent() && !nonPersistentReplicated);
        boolean forwardPersistent = 
            (deliveryMode == javax.jms.DeliveryMode.PERSISTENT);
        boolean forwardNonPersistentReplicated =
            (deliveryMode == progress.message.jclient.DeliveryMode.NON_PERSISTENT_REPLICATED);

        if(nonPersistentReplicated ^ forwardNonPersistentReplicated) {
            throw new javax.jms.IllegalStateException(
               prAccessor.getString("UNSUPPORTED_NPTF_AAF"));
        }

        if(ackPersistent ^ forwardPersistent) {
            throw new javax.jms.IllegalStateException(
               prAccessor.getString("UNSUPPORTED_AAF"));
        }

    }
    else {
        if(deliveryMode == 
           progress.message.jclient.DeliveryMode.NON_PERSISTENT_REPLICATED) 
            {
                deliveryMode = javax.jms.DeliveryMode.NON_PERSISTENT;
            }
    }
    // The envelope is marked before sending, and the acknowledge follows only after sendAckForward
    // returns. If the send throws, the message stays unacknowledged.
    m_zenvelope.setAcknowledgeAndForward();

    /*
     * 3. Forward the message to the new destination, passing
     *    in the delivery mode, priority and expiration.
     */
    QueueSender.sendAckForward(m_consumer.getSession(), (javax.jms.Queue)dest,
                          ((QueueReceiver)m_consumer).getClientID(),
                          m_zenvelope.getGuarTracking(),
                          m_zenvelope.getLabel().isPersistent() || m_zenvelope.isNonPersistentReplicated(),
                          getReplyTo(true,false), deliveryMode, priority, expiration);
    
    /*
     * 4. Acknowledge the message
     */
    m_consumer.getSession().acknowledge(this);
  }


  /**
   * Acknowledges a consumed message through the session of its consumer.
   * Does nothing if the message has no consumer.
   */
  public void acknowledge() throws JMSException {
    if( m_consumer != null ) {
      if( m_consumer.getSession().isClosing() )
        throw m_consumer.getSession().getJMSObjectClosedException();

      m_consumer.getSession().acknowledge(this);
    }
  }


  /**
   * Clear out the message body.
   * Clearing a message's body does not clear its header values or property entries
   */
  public void clearBody() throws JMSException {
    // Replaces the whole body and drops the CTS marker property. Headers and other properties are
    // kept.
    m_bodyReadOnly = false;
	m_zenvelope.setMessage(new progress.message.zclient.Message());
    m_zenvelope.getMgram().setBody(null);
    removeProperty("JMS_SonicMQ_CTS_Message");
  }

    
	/**
	 * Body conversion per message kind. StreamMessage always throws. Empty bytes or map bodies, a
	 * null text, or a null object return null for any class. Other kinds, including the base
	 * message, return null.
	 */
	public <T> T getBody(Class<T> clazz) throws JMSException {

		if (this instanceof javax.jms.StreamMessage) {
			throw new MessageFormatException("Cannot invoke getBody() on StreamMessage");
		}
		if (this instanceof TextMessage) {
			String body = ((TextMessage) this).getText();
			if (body == null) {
				return (T) body;// For the null object this should return as it is
			}
			if (!clazz.isAssignableFrom(String.class)) {
				throw new MessageFormatException(MESSAGE_BODY_CANNOT_BE_CONVERTED_TO + clazz);
			}
			return (T) body;
		}
		if (this instanceof ObjectMessage) {

			Serializable body = ((ObjectMessage) this).getObject();
			
			boolean isAssignable = true;
			
			if(body == null || clazz.isAssignableFrom(body.getClass())) {
                            isAssignable = true;
                        } else {
                            isAssignable = false;
                        }

			if (isAssignable) {
				return (T) body;
			}
			throw new MessageFormatException(MESSAGE_BODY_CANNOT_BE_CONVERTED_TO + clazz);

		}
		if (this instanceof BytesMessage) {
			BytesMessage bytesMessage = (BytesMessage) this;
			// The reset before reading starts at the body's beginning, and the reset after leaves
			// the message readable again from the start.
			bytesMessage.reset();
			long bodyLength = bytesMessage.getBodyLength();
			// an empty bytes message returns null for any requested class
                        if (bodyLength == LENGTH_ZERO) {
				return null;
			}
			if (!clazz.isAssignableFrom(byte[].class)) {
				throw new MessageFormatException(MESSAGE_BODY_CANNOT_BE_CONVERTED_TO + clazz);
			}
			byte[] body = new byte[(int) bodyLength];
			bytesMessage.readBytes(body);
			bytesMessage.reset();
			return (T) body;
		}
		if (this instanceof MapMessage) {
			MapMessage mapMessage = (MapMessage) this;
			Enumeration<String> mapNamesEnum = mapMessage.getMapNames();
			// an empty map message returns null instead of an empty map
                        if (!mapNamesEnum.hasMoreElements()) {
				return null;
			}
			if (!clazz.isAssignableFrom(Map.class)) {
				throw new MessageFormatException(MESSAGE_BODY_CANNOT_BE_CONVERTED_TO + clazz);
			}
			Map<String, Object> body = new HashMap<String, Object>();
			while (mapNamesEnum.hasMoreElements()) {
				String propName = mapNamesEnum.nextElement();
				body.put(propName, mapMessage.getObject(propName));
			}
			return (T) body;
		}
		return null;
	}

	/**
	 * Only MessageFormatException means not assignable. Other JMSExceptions propagate.
	 */
	public boolean isBodyAssignableTo(Class clazz) throws JMSException {
		try {
			getBody(clazz);
		} catch (MessageFormatException mfe) {
			return false;
		}
		return true;
	}
    
  /**
   * Getter for the channel object
   */
  public Channel getChannel() throws JMSException {
    // if we have no channel, but we have a channel property,
    // create one
    
    if (m_channel == null  &&  hasChannel()) {
      try {
        // A channel may be built from the property only after the message was acknowledged by the
        // user. This needs a consumer with its connection.
        if (! m_zenvelope.isUserAcked()) {
          throw new javax.jms.IllegalStateException(prAccessor.getString("MESSAGE_UNACKED"));
        }
        ChannelAdmin channelAdmin =
          ChannelAdminFactory.getChannelAdminFactory().createChannelAdmin();
  
        channelAdmin.initChannelFromMessage(this, getConsumer().m_jconnection);
        m_channel = channelAdmin.getChannel();
      
    }
    catch (java.lang.ClassNotFoundException cnfe) {
      throw JMSExceptionUtil.createJMSException(
        prAccessor.getString("CHANNEL_CLASS_NOT_FOUND"),
        "-2000",
        cnfe
      );
    }
    catch (IllegalAccessException iae) {
      throw JMSExceptionUtil.createJMSException(
        prAccessor.getString("CHANNEL_CLASS_PERMISSION_DENIED"),
        "-2003",
        iae
      );
    }
    catch (InstantiationException ie) {
      throw JMSExceptionUtil.createJMSException(
        prAccessor.getString("CHANNEL_CLASS_LOAD_EXCEPTION"),
        "-2002",
        ie
      );
    }
  }
    return m_channel;
  }


  /**
   * Setter for the channel object
   */
  public void setChannel(Channel channel) throws JMSException {
    m_channel = channel;
  }


  /**
   * Add channel properties to this message
   */

  public void setChannel(progress.message.jclient.Message message) throws JMSException {

    Message m = (progress.message.jimpl.Message)message;

    if(m.m_channel != null) {
      throw new javax.jms.IllegalStateException(prAccessor.getString("CHANNEL_IS_ACTIVE"));
    }

    if(m.propertyExists("JMS_SonicMQ_channel")) {
      // The channel property is copied only if this message has no channel yet and the source has
      // one but no active channel object.
      if(propertyExists("JMS_SonicMQ_channel") || m_channel != null) {
      throw new javax.jms.IllegalStateException(prAccessor.getString("MESSAGE_ALREADY_HAS_CHANNEL"));
      }
    }
    else {
      throw new javax.jms.IllegalStateException(prAccessor.getString("NO_CHANNEL_INFO"));
    }

    getProperties().put("JMS_SonicMQ_channel", m.getStringProperty("JMS_SonicMQ_channel"));

  }


  /**
   * does the message contain a channel property
   * @return true, if message contains a channel property; false, - otherwise
   */

  public boolean hasChannel() throws JMSException {
    if (m_channel == null)
      return propertyExists("JMS_SonicMQ_channel");
    else
      return true;
  }
  
  public boolean hasChannelReference() {
  	return (m_channel != null);
  }


  //***********************************************************************
  // package-private methods
  //***********************************************************************

  /**
   * adjusts the message for user handling
   */
  void clearInternalBodyData() {
    m_zenvelope.clearInternalBodyData();
  }


  //***********************************************************************
  // public methods
  //***********************************************************************

  public Hashtable getProperties() {
    return this.m_zenvelope.getProperties();
  }


  /**
   * Setter for the read only state for properties
   *
   * @param readOnly true iff properties should be readonly
   */
  public void setPropertiesReadOnly(boolean readOnly) {
    m_propertiesReadOnly = readOnly;
  }


  /**
   * Setter for the read only state for message body
   *
   * @param readOnly true iff body should be readonly
   */
  public void setBodyReadOnly(boolean readOnly) {
    m_bodyReadOnly = readOnly;
  }
  

  /**
   * No-Op for a generic message.
   * 
   */
  public void marshal() throws JMSException {
      // NO-OP
  }
  
  /**
   * Returns the message envelope.
   */
  public final Envelope getEnvelope() {
    return this.m_zenvelope;
  }


  void setMessageID(long brokerID, long messageID, String prefix) {
    m_zenvelope.setMessageID(brokerID, messageID, prefix);
  }


  void setConsumer(MessageConsumer consumer) {
    this.m_consumer = consumer;
  }


  /**
   * Getter for the <code>MessageConsumer</code> that receives this
   * <code>Message</code>.
   *
   * @return the <code>MessageConsumer</code> that receives this
   * <code>Message</code>, or <CODE>null</CODE> if the message was not
   * received by a <code>MessageConsumer</code>
   */
  public MessageConsumer getConsumer() {
    return m_consumer;
  }


  public void setConnectionConsumer(ConnectionConsumer ccConsumer, Session session,
                                    MessageConsumer consumer) {
    m_ccConsumer = ccConsumer;
    m_jsession = session;
    m_consumer = consumer;
  }


  public ConnectionConsumer getConnectionConsumer() {
    return m_ccConsumer;
  }


  public Session getSession() {
    return m_jsession;
  }
  
  private boolean isClientSettableProperty(String name) throws IllegalArgumentException {
      if (name == null || name.length() == 0) {
          throw new IllegalArgumentException("Property names cannot be null or empty strings");
      }
      if (name.startsWith("JMSX") 
              && !isClientSettableJMSXProperty(name)) {
          return false;
      }
      return true;
  }

  private boolean isClientSettableJMSXProperty(String name)
  {
      if(name == null)
          return false;
    return ("JMSXGroupID".equals(name) ||
            "JMSXGroupSeq".equals(name));
  }

  public boolean isBodyReadOnly() { return m_bodyReadOnly; }

  /**
   * Factory method to create XML message or Multipart;
   * the factory class is loaded by name.
   * @param  extType  XMessageFactory defined extended message type
   * @param env Envelope
   * @return an XMLMessage or Multipart object as an instance of javax.jms.Message
   */
  static private Message createExtMessage(String extType, Envelope env)
    throws JMSException
    {
    if (extType == null)
      return null;
    // Only the multipart and XML extended types are created. Any other extType yields null, so
    // createMessage returns null for it.
    if (! (extType.equals("x-sonicmq-multipart") || "XMLMessageType".equals(extType)))
      return null;

    IXMessageFactory factory = null;
    try {
      Class factoryClass = Class.forName(XMESSAGE_FACTORY_CLASS);
      factory = (IXMessageFactory)factoryClass.newInstance();
    } catch (Exception e) {
      throw new EAssertFailure(
        prAccessor.getString("LOAD_CLASS_FAILED") + XMESSAGE_FACTORY_CLASS, e
      );
    }
    if (factory == null)
      return null;
    if (extType.equals("x-sonicmq-multipart")) 
    return (Message)factory.createMultipartMessage(env);
    else if ("XMLMessageType".equals(extType))
    	return (Message)factory.createXMLMessage(env);
    else 
    	return null;
  }


  public String getExtendedType()
    throws JMSException
    {
    return this.m_zenvelope.getExtendedType();
  }

  final public void setExtendedType(String type)
    throws JMSException
    {
    if (type == null)
    {
      // Clearing the extended type removes its property directly rather than going through the
      // envelope setter.
      if (m_zenvelope.getExtendedType() != null)
    {
        m_zenvelope.getProperties().remove("JMS_SonicMQ_ExtendedType");
    }
    }
    else
    {
        m_zenvelope.setExtendedType(type);
    }
  }
  
  private static void debug(String s) {
      System.out.println(s);
  }

  /**
   * With a connection consumer, the count is read from the property. Otherwise the local counter
   * is used. Either way, the stored value becomes that count plus one.
   */
  void incrementReenqueue() {
      m_reenqueueCt = getReenqueued();
      setJMSXDeliveryCount(++m_reenqueueCt);
  }

  int getReenqueued() {
      if(getConnectionConsumer() != null) {
          return getJMSXDeliveryCount();
      }
      return m_reenqueueCt;
  }

  void setJMSXDeliveryCount(int count) {
      m_zenvelope.getProperties().put
          ("JMSXDeliveryCount", count);
  }
  
  int getJMSXDeliveryCount() {
      
      Object count = m_zenvelope.getProperty("JMSXDeliveryCount");
      if(count == null) return 1;

      // Assumes the property holds an Integer. Any other type throws ClassCastException.
      return ((Integer)count).intValue();

  }  

  protected void setDefaultRoutingForURLDestination(javax.jms.Destination dest) 
      throws JMSException{
  // Only URL-named destinations without a routing node get the HTTP routing default.
  if(DestUtil.getRoutingName(dest) == null &&                         
      DraDestUtil.isHttpOrHttps(
          DestUtil.getDestinationName(dest))) {
          m_zenvelope.setRouting(DraDestUtil.SONIC_HTTP);
  }
}

}
