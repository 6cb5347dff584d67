/*
 * Fills the servlet response for an incoming JMS-over-HTTP request with X-JMS-* headers and a
 * status code. createOKResponse calls createResponse to set the version header, the reference-ID
 * header and the 200 code. It then copies the JMS timestamp, expiration, message ID, priority,
 * delivery mode and destination from the given message, or stamps the current time when there is
 * no message. createContentResponse copies headers read from a received IMgram before the
 * superclass writes the content.
 */
package com.bradetec.net.http.jms;

import com.bradetec.net.http.HttpInResponse;
import com.bradetec.net.http.MessageHandlingException;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.jms.Destination;
import javax.jms.Queue;
import javax.servlet.http.HttpServletResponse;

import progress.message.jclient.Message;
import progress.message.msg.IMgram;

public class JmsHttpInResponse extends HttpInResponse
{
    // Constructor.
    public JmsHttpInResponse(HttpServletResponse res)
    {
        super(res);
    }

    protected void createOKResponse(long id) throws IOException
    {
      createOKResponse(id, null);
    }

    // Create 200 generic OK response code.
    protected void createOKResponse(long id, Message message)     
    {
           // Passing null as the description sets only the code, with no reason phrase and no
           // X-JMS-Description header.
           createResponse(id, HttpURLConnection.HTTP_OK, null);
           
        if (message != null) {           
          
        // If any getter throws, copying stops there; headers already set stay and the response
        // keeps its 200 code.
        try {

			setProperty("X-JMS-Timestamp",         message.getJMSTimestamp());
			setProperty("X-JMS-Expiration",        message.getJMSExpiration());

			setProperty("X-JMS-MessageID",         message.getJMSMessageID());
			setProperty("X-JMS-Priority",          message.getJMSPriority());
			setProperty("X-JMS-DeliveryMode",      message.getJMSDeliveryMode());

			Destination dest = message.getJMSDestination();
			if (dest != null) {
				// A Queue destination gets the queue header, and any other destination type is
				// reported as a topic.
				if (dest instanceof Queue) {
					setProperty("X-JMS-DestinationQueue", dest.toString());
				} else {
					setProperty("X-JMS-DestinationTopic", dest.toString());
				}
			}

      } catch (Exception e) {
      

      }       
        } else {
          setProperty("X-JMS-Timestamp",         System.currentTimeMillis());

        }
    }


    

    // Create any response (shortcut to setting title also)
    protected void createResponse(
        long    id,
        int     code,
        String  message)
    {
        setProperty("X-JMS-Version", "jmshttp/1.0");

        // An id of zero or below, such as the -1 default, adds no reference header.
        if (id > 0)
        {
            setProperty("X-JMS-SonicMQ_ReferenceUniqueID", id);
        }

        if (message != null)
        {
            setProperty("X-JMS-Description", message);
            setStatusWithReason(code, message);
        }

        // This runs after setStatusWithReason, so the code is set whether or not a description was
        // given.
        setCode(code);
    }

    /**
     * @see com.bradetec.net.http.HttpInResponse#createContentResponse(IMgram)
     */
    @Override
    public void createContentResponse(IMgram mgram) throws MessageHandlingException, Exception {
        // Default versions make JMS message properties into HTTP headers.
		// Some JMS properties have to be handled explicitly.
        setProperty("X-JMS-CorrelationID", getCorrelationID(mgram));
        setProperty("X-JMS-DeliveryMode",  getDeliveryMode(mgram)   );
		setProperty("X-JMS-MessageID",	   getMessageID(mgram)	  );    
		setProperty("X-JMS-MessageType",   getMessageType(mgram)    );
		setProperty("X-JMS-Priority",      getPriority(mgram)       );
		setProperty("X-JMS-Timestamp",     getTimestamp(mgram)      );
		setProperty("X-JMS-Type",          getType(mgram)           ); 

        super.createContentResponse(mgram);
    }

}
