/*
 * Holds the status, headers and undelivery details of an outbound HTTP response and turns its body
 * into the inherited m_message. Subclasses fill it in through buildResponse from a URLConnection,
 * storing headers with setProperty and the status with setResponseCode and setResponseMessage. The
 * body goes through handleContent and handleEncodedContent, then either the multipart path or
 * handleSinglepartContent, which reads bytes with contentFromStream under the
 * SessionConfig.MAX_MSG_SIZE limit. setMessageProperties sets the destination and delivery fields,
 * then handleCopyAllProperties copies the shared table and status onto the message, so table
 * entries added after that call are not copied by it.
 */
package com.bradetec.net.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.JMSException;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Config;
import progress.message.broker.IAgentQueue;
import progress.message.jclient.Message;
import progress.message.zclient.EMsgTooBigException;
import progress.message.zclient.SessionConfig;

abstract public class HttpOutResponse extends Http2Mgram
{
  /**
   * Header-style properties keyed by name, filled by setProperty, saveUndeliveredHeaders and
   * contentFromStream and copied onto the message by handleCopyAllProperties; lookups are exact,
   * case-sensitive String matches.
   */
  private Hashtable table = new Hashtable();
  /**
   * Stays -1 until setResponseCode is called; handleCopyAllProperties writes it to
   * X-HTTP-ResponseCode whether or not it was set.
   */
  private int responseCode = -1;
  private String responseMessage = null;
  /**
   * Copied to the message only when greater than zero, so the -1 default and 0 both leave the
   * reason code property unset.
   */
  private int m_undeliverdReason = -1;
  private String m_undeliverdExplanation = null;
    private boolean m_isInternal = true;

  public HttpOutResponse()
  {
    super();
  }

    public boolean isInternal () {
        return m_isInternal;
    }

    public void setIsInternal (boolean isInteranl) {
        m_isInternal = isInteranl;
    }





  /**
   * Returns the stored value, or null when absent; with required true, absence throws
   * PropertyMissingException instead.
   */
  public String getProperty(String name, boolean required)
    throws PropertyMissingException
  {
    String value = (String) table.get(name);

    if (required    &&    (value == null))
    {
      throw new PropertyMissingException(name);
    }

    return value;
  }

  /**
   * An absent, non-required property yields -1, so callers cannot tell it from a stored "-1"; text
   * such as "12a" throws PropertyBadValueException naming the key and the value.
   */
  public int getPropertyInt(String name, boolean required)
    throws PropertyMissingException,
           PropertyBadValueException
  {
    String value = getProperty(name,
                               required);

    if (value == null)
    {
      return -1;
    }
    else
    {
      try
      {
        return Integer.parseInt(value);
      }
      catch (Exception e)
      {
        throw new PropertyBadValueException(name, value);
      }
    }
  }

  /**
   * Same rules as getPropertyInt over the long range, so "5000000000" parses here but would fail
   * there.
   */
  public long getPropertyLong(String name, boolean required)
    throws PropertyMissingException,
           PropertyBadValueException
  {
    String value = getProperty(name,
                               required);

    if (value == null)
    {
      return -1;
    }
    else
    {
      try
      {
        return Long.parseLong(value);
      }
      catch (Exception e)
      {
        throw new PropertyBadValueException(name, value);
      }
    }
  }

  /**
   * Returns null when absent and not required; present text gives TRUE only for "true" in any
   * letter case, and anything else gives FALSE.
   */
  public Boolean getPropertyBoolean (String name, boolean required)
    throws PropertyMissingException,
           PropertyBadValueException
  {
    String value = getProperty(name, required);

    if (value == null)
    {
      return null;
    }
    else
    {
      try
      {
        return Boolean.valueOf(value);
      }
      catch (Exception e)
      {
        throw new PropertyBadValueException(name, value);
      }
    }
  }





  /**
   * Returns the live table, not a copy, so a caller's changes show up in later lookups and in
   * handleCopyAllProperties.
   */
  public Hashtable getPropertySet()
  {
    return table;
  }






  /**
   * Replaces any earlier value under the same key; a null key or value makes Hashtable throw
   * NullPointerException.
   */
  public void setProperty(String key, String value)
  {
    table.put(key, value);
  }

  public int getResponseCode()
  {
    return responseCode;
  }

  public void setResponseCode(int code)
  {
    responseCode = code;
  }

  public String getResponseMessage()
  {
    return responseMessage;
  }

  public void setResponseMessage(String message)
  {
    responseMessage = message;
  }

  public int getUndeliverdReason()
  {
    return m_undeliverdReason;
  }

  public void setUndeliverdReason( int reason )
  {
    m_undeliverdReason = reason;
  }

  public String getUndeliverdExplanation()
  {
    return m_undeliverdExplanation;
  }

  public void setUndeliverdExplanation(  String text )
  {
    m_undeliverdExplanation = text;
  }



  /**
   * Implemented by subclasses to read the status, headers and body from the connection into
   * response, reporting failures as HttpServiceException.
   */
  public abstract void buildResponse(HttpOutResponse response,
                                     URLConnection connection,
                                     HttpOutboundHandler hdlr)
    throws HttpServiceException;

  /**
   * Reads the body in 1024-byte chunks and returns exactly contentLength bytes when it is
   * positive. Example with contentLength 1500: full reads give totals of 1024 then 2048, the loop
   * breaks at 2048 and the copy below trims the result to 1500. With -1 the stream is read to its
   * end and the result size is stored as Content-Length; other negative values also read to the
   * end but store nothing. A null stream or a zero length returns an empty array without reading.
   */
  protected byte[] contentFromStream(InputStream in, int contentLength)
    throws IOException
  {
    byte[] content = null;

    if (in == null || contentLength == 0)
      return new byte[0];

    ByteArrayOutputStream result = new ByteArrayOutputStream();

    byte[] buf = new byte[1024];
    int totalRead=0;
    int len=0;

    while ((len = in.read(buf, 0, buf.length)) >= 0)
    {
      result.write(buf, 0, len);

      // With a known content length, stop once that many bytes have been read;
      // otherwise read until the end of the stream.
      totalRead=totalRead+len;
      if (contentLength > 0) {
          if (totalRead >= contentLength)
              break;
      }
      // Checked after each chunk against the running total; the exception carries the declared
      // contentLength rather than the bytes read, and a limit of zero or less turns the check off.
      if (SessionConfig.MAX_MSG_SIZE > 0 && totalRead > SessionConfig.MAX_MSG_SIZE)
          throw new EMsgTooBigException(contentLength, SessionConfig.MAX_MSG_SIZE);
    }

    int outSize = result.size();
    if (contentLength == -1)
    {
        setProperty("Content-Length", Integer.toString(outSize));
        HttpConstants.DEBUG( "Outbound handler setting CONTENT_LENGTH for fault response, length =  " + outSize, 1);
    }

    // The last chunk can run past the declared length, so the surplus bytes are dropped here.
    if (contentLength > 0 && outSize > contentLength)
    {
        byte[] toobig = result.toByteArray();
        content = new byte[contentLength];
        System.arraycopy(toobig,
                     0,
                     content,
                     0,
                     contentLength);
    }
    else
    {
      content = result.toByteArray();
    }



    // new String uses the platform default charset and only builds the debug text; the returned
    // bytes are left as read.
    HttpConstants.DEBUG("Outbound response handler read from input stream, content: " +
                                    "\n" + new String(content), 1);

    return content;
  }

  /**
   * EMsgTooBigException is caught ahead of the IOException clause so it reaches the caller
   * unchanged, while other read failures become MessageHandlingException.
   */
  protected void handleSinglepartContent(InputStream in, int contentLength)
    throws PropertyBadValueException,
           JMSException,
           MessageHandlingException,
           UnsupportedEncodingException,
           EMsgTooBigException
  {

    byte[] buffer = null;
    try
    {
      buffer = contentFromStream(in, contentLength);
    }
    catch(EMsgTooBigException ex )
    {
        throw ex;
    }
    catch (IOException ioex)
    {
      throw new MessageHandlingException(ioex.getMessage(),
                                         ioex);
    }

    super.handleSinglepartContent(buffer);
  }

  /**
   * Rejects a declared length above SessionConfig.MAX_MSG_SIZE before any byte is read; an unknown
   * length of -1 passes here and is limited while reading in contentFromStream.
   * UnsupportedEncodingException is wrapped in MessageHandlingException.
   */
  public void handleContent(InputStream in, int contentLength)
    throws PropertyBadValueException,
           JMSException,
           MessageHandlingException,
           EMsgTooBigException
  {
    if(SessionConfig.MAX_MSG_SIZE > 0 && contentLength > SessionConfig.MAX_MSG_SIZE)
    {
        throw new EMsgTooBigException(contentLength,SessionConfig.MAX_MSG_SIZE);
    }

    {
      try
      {
        handleEncodedContent(in, contentLength);
      }
      catch (UnsupportedEncodingException e)
      {
        throw new MessageHandlingException(e.getMessage(),
                                           e);
      }
    }
  }

  public void handleEncodedContent(InputStream in, int contentLength)
    throws PropertyBadValueException,
           JMSException,
           MessageHandlingException,
           UnsupportedEncodingException,
           EMsgTooBigException
  {
    // m_multipart is inherited state set before this call; the multipart path reads the stream
    // without contentLength.
    if (m_multipart)
    {
      handleMultipartContent(in);
    }
    else
    {
      handleSinglepartContent(in, contentLength);
    }
  }

  /**
   * Each table entry not rejected by isIgnoredHTTPProperty becomes a string property; a failure on
   * one key is logged and the loop goes on with the rest.
   */
  protected void handleCopyAllProperties()
  {
    Enumeration keys = table.keys();

    while (keys.hasMoreElements())
    {
      String key = (String) keys.nextElement();
      try
      {
          if ( !isIgnoredHTTPProperty( key ) )
          {
             m_message.setStringProperty(key,
                                         (String)table.get(key));
          }
      }
      catch (Exception e)
      {
        HttpConstants.DEBUG(e,
                            0);
      }
    }

    // Set response code and response message in properties
    try
    {
    	// The status fields are written after the copied headers, so they replace any table entry
    	// with the same name.
    	m_message.setIntProperty("X-HTTP-ResponseCode",
				 responseCode);

      if(responseMessage!=null)
    		m_message.setStringProperty("X-HTTP-ResponseMessage",
				 responseMessage);

      if( m_undeliverdReason > 0 )
        m_message.setIntProperty( "JMS_SonicMQ_undeliveredReasonCode",
                                  m_undeliverdReason );

      if( m_undeliverdExplanation != null )
        m_message.setStringProperty( "JMS_SonicMQ_undeliveredExplanationText",
                                     m_undeliverdExplanation );
    }
    catch (Exception e) {
      HttpConstants.DEBUG(e, 0);
    }
  }


  /**
   * Resolves the destination name, then sets delivery mode, priority, content length, time to
   * live, correlation ID and the undelivered options, and finally copies all properties. Any
   * exception in the try block, including one from a null destination, is logged and skips the
   * steps after it, while the property copy below still runs.
   */
  public void setMessageProperties(String destination,
                                   String deliveryMode,
                                   int priority,
                                   long timeToLive,
                                   String correlationID,
                                   boolean preserveUndelv,
                                   boolean notifyUndelv,
                                   String destinationUndelivType,
                                   String destinationUndelivName)
  {
    try
    {
         // A "$Q." prefix marks a queue, and a leading node part is dropped only when it equals
         // Config.ROUTING_NODE_NAME. Example with that name being nodeA: "$Q.nodeA::orders"
         // becomes "orders" if orders is a known non-global agent queue and stays "nodeA::orders"
         // if it is global or not found, while "$Q.nodeA::nodeB::orders" becomes "nodeB::orders".
         if( destination.startsWith("$Q." ))
         {
             String qname = destination.substring(3);
             int index = qname.indexOf("::");
             if( index != -1 )
             {
                String node = qname.substring(0, index);
                if( node!=null && node.equals(Config.ROUTING_NODE_NAME) )
                {
                   String queue = qname.substring(index +2);
                   boolean hasAnotherNode = queue.indexOf("::")!=-1;
                   if( hasAnotherNode )
                   {
                       qname = queue;
                   }
                   else
                   {
                     AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();
                     IAgentQueue iaq = reg.getQueueProc().getAgentQueue(queue);
                     if( iaq != null )
                     {
                         if( !iaq.isGlobal() )
                         {
                          qname = queue;
                         }
                     }
                 }

               }
             }
             handleDestination(qname, null , true);
         }
         else
         {
             // Any other destination is a topic; "nodeA::news" becomes "news" when nodeA is the
             // routing node name, and any other prefix is kept.
             String tname = destination;

             int index = tname.indexOf("::");
             if( index != -1)
             {
                 String node = tname.substring(0, index);
                 if(node !=null && node.equals(Config.ROUTING_NODE_NAME))
                 {
                    tname = tname.substring(index+2);
                 }
             }

             handleDestination(null , tname, true );
         }
      handleDeliveryMode(deliveryMode,
                         "deliveryMode");
      handlePriority(priority,
                     "priority");

      m_message.setIntProperty("X-HTTP-ContentLength",
                               getContentLength());

      handleTimeToLive(timeToLive);
      handleCorrelationID(correlationID);
      handlePreserveUndeliv(preserveUndelv);
      handleNotifyUndeliv(notifyUndelv) ;
      handleDestinationUndeliv(destinationUndelivType,
                               destinationUndelivName);

    }
    catch (Exception e)
    {
      HttpConstants.DEBUG(e,
                          0);
    }

    handleCopyAllProperties();
  }

  /**
   * Maps the Content-Type header to a message type using contentMap and builds m_message from it;
   * any failure clears m_message, so the caller gets null.
   */
  public Message createMessage(Hashtable contentMap)
  {
    try
    {
      String contentType =
        contentTypeToMessageType(getContentType(),contentMap);
      super.createMessage(contentType,
                          "Content-Type");
    }
    catch (Exception e)
    {
      m_message = null;
    }

    return m_message;
  }




  /**
   * Caches the charset from the Content-Type header in m_charset; once set it is returned even if
   * the header changes, and a missing header returns null without caching anything.
   */
  public String getCharacterEncoding()
    throws UnsupportedEncodingException
  {
    if (m_charset != null)
    {
      return m_charset;
    }

    String contentType = getContentType();

    if (contentType == null)
    {
      return null;
    }

    m_charset = HttpHelper.extractCharset(contentType);

    return m_charset;
  }






  /**
   * Copies every header into the table, overwriting equal keys; an entry whose value is not a
   * String fails the cast, is logged and skipped.
   */
  protected void saveUndeliveredHeaders(Hashtable headers)
  {
    Enumeration keys = headers.keys();

    while (keys.hasMoreElements())
    {
      String key = (String) keys.nextElement();
      try
      {
        table.put(key,
                  (String)headers.get(key));
      }
      catch (Exception e)
      {
        HttpConstants.DEBUG(e,
                            0);
      }
    }
  }
}
