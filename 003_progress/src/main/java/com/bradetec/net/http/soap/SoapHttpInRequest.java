/*
 * Turns an incoming HTTP SOAP request into a JMS message. handleMessage first parses the request
 * body with SonicSoapVerifier, through createSoapMessage, which also records the charset and the
 * SOAP version. It then calls createJMSMessage, which chooses the message type, copies the common
 * properties, fills in the content and stores the version as a string property. Both createMessage
 * and handleContent read m_soapMessage, so createSoapMessage must succeed before createJMSMessage
 * is called.
 */
package com.bradetec.net.http.soap;

import com.bradetec.net.http.HttpConstants;
import com.bradetec.net.http.MessageHandlingException;
import com.bradetec.net.http.PropertyBadValueException;
import com.bradetec.net.http.PropertyMissingException;
import com.bradetec.net.http.direct.DirectHttpInConfig;
import com.bradetec.net.http.direct.DirectHttpInRequest;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Iterator;

import javax.activation.DataHandler;
import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.TextMessage;
import javax.servlet.http.HttpServletRequest;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.SOAPMessage;

import org.apache.axis.SOAPPart;

import progress.message.jclient.Header;
import progress.message.jclient.Message;
import progress.message.jclient.MultipartMessage;
import progress.message.jclient.Part;

public class SoapHttpInRequest extends DirectHttpInRequest
{
    /**
     * Stays null until createSoapMessage succeeds.
     */
    protected SOAPMessage m_soapMessage = null;

    public SoapHttpInRequest(HttpServletRequest req)
    {
        super(req); 
    }

    protected Message handleMessage(DirectHttpInConfig config)
        throws   JMSException, PropertyBadValueException, PropertyMissingException, MessageHandlingException
    {
        // The order matters: createJMSMessage works on the parsed m_soapMessage.
        createSoapMessage();
        return createJMSMessage(config);
    }

    public Message createJMSMessage(DirectHttpInConfig config)
        throws JMSException, PropertyBadValueException, PropertyMissingException, MessageHandlingException
    {
        Hashtable contentMaps = config.getContentMappings();
        // handleContent below writes into m_message, so the message has to be created before
        // content is added.
        createMessage(contentMaps);

        handleCommonProperties(config);
        // The argument is not used; the content always comes from m_soapMessage.
        handleContent((byte[]) null);
		// The version is SOAP 1.1 unless the verifier reported one.
		m_message.setStringProperty("X-HTTP-SOAPVersion", getSoapVersion());
        return m_message;
    }

    public SOAPMessage createSoapMessage()
        throws MessageHandlingException
    {
        try {
            InputStream in      =   getInputStream();
            getContentLength();
            String contentType  =   getContentType();

            // handleContent uses this charset when it encodes the envelope as bytes.
            m_charset = getCharacterEncoding();
            SonicSoapVerifier verifier = new SonicSoapVerifier(in, contentType);
            m_soapMessage = verifier.getSoapMessage();
            setSoapVersion(verifier.getSoapVersionString());
            return m_soapMessage;

        } catch (Exception e)
        {
            // Only the message of the original exception survives.
            throw new MessageHandlingException(e.getMessage());
        }
    }

    protected Message createMessage(Hashtable contentMaps)
        throws PropertyMissingException, PropertyBadValueException, JMSException, MessageHandlingException
    {
        // Any attachment forces MULTIPART. Otherwise the Content-Type header is mapped through the
        // configured content mappings, with XML as the fallback.
        String messageType = "XML";
        try {
            int attCount = m_soapMessage.countAttachments();
            if(attCount > 0)
            {
                messageType = "MULTIPART";
            }
            else {
                String contentType = getProperty("Content-Type", false);
                messageType = contentTypeToMessageType(contentType, contentMaps, "XML");
            }

        } catch (Exception e) {
            // Every failure gets the same generic message, including a null m_soapMessage when
            // createSoapMessage has not run.
            throw new MessageHandlingException("Failed to decode SOAP content");
        }

        return super.createMessage(messageType, "Content-Type");
    }

 private void handleContent(byte[] soapcontent)
 throws PropertyBadValueException, JMSException, MessageHandlingException
 {
     try {
         // The SOAP part becomes the first part, each attachment is appended in iterator order,
         // and the message is then marshalled.
         if(m_multipart)
         {
             MultipartMessage mMessage = (MultipartMessage)m_message;
             SOAPPart       soapPart = (SOAPPart) m_soapMessage.getSOAPPart();
             handleMessagePart0( mMessage, soapPart );

             Iterator iterator = m_soapMessage.getAttachments();
             while(iterator.hasNext())
             {
                 AttachmentPart ap = (AttachmentPart)iterator.next();
                 handleMessagePart(mMessage, ap);
             }

             ( (progress.message.jimpl.xmessage.MultipartMessage)mMessage).marshal();
         }
         else
         {
             // The cast requires the verifier to have produced an Axis Message.
             org.apache.axis.Message axisMessage = ( org.apache.axis.Message) m_soapMessage;
             String contentString = axisMessage.getSOAPPartAsString();
             // The envelope string is encoded with m_charset, or the platform default charset when none was given.
             if(m_message instanceof BytesMessage)
                 ((BytesMessage)m_message).writeBytes(m_charset != null ? contentString.getBytes(m_charset) : contentString.getBytes());
             else
                 ((TextMessage)m_message).setText(contentString);

         }
     } catch (Exception e) {
         throw new MessageHandlingException("Failed to decode SOAP content");
     }
 }
 /**
  * Creates a part from the attachment's DataHandler, then copies its content id and every MIME
  * header not listed in getIgnoreInMimePart.
  */
 private void handleMessagePart(MultipartMessage multiMessage,  AttachmentPart mimePart)
 throws JMSException, MessageHandlingException
 {
     try {

         Part messagePart           =   multiMessage.createPart(mimePart.getDataHandler());
         multiMessage.addPart(messagePart);
         Header msgHeader           =   messagePart.getHeader();
         mimePart.getContentId();
         msgHeader.setContentId(mimePart.getContentId());

         Iterator iterator = mimePart.getNonMatchingMimeHeaders(getIgnoreInMimePart());
         copyHttpPartToMGram(iterator, msgHeader);

     } catch (Exception e) {
         throw new MessageHandlingException("Failed to handle a MIME Message Part");
     }
 }

 /**
  * The envelope text is wrapped in a text/xml DataHandler, so the first part holds the SOAP XML as
  * a string rather than the original bytes.
  */
 private void handleMessagePart0(MultipartMessage multiMessage,
     SOAPPart  part0)
 throws  JMSException, MessageHandlingException
 {
     // A missing SOAP part is rejected before any part is added.
     if(part0 == null) throw new MessageHandlingException("Failed to handle a MIME Message Part");

     try {

         String str = part0.getAsString();
         DataHandler dh = new DataHandler(str, "text/xml");

         Part messagePart           =   multiMessage.createPart(dh);
         multiMessage.addPart(messagePart);
         Header msgHeader           =   messagePart.getHeader();
         part0.getContentId();
         msgHeader.setContentId(part0.getContentId());

         Iterator iterator = part0.getNonMatchingMimeHeaders(getIgnoreInMimePart());
         copyHttpPartToMGram(iterator, msgHeader);

     } catch (Exception e) {
         throw new MessageHandlingException("Failed to handle a MIME Message Part");
     }
 }

 /**
  * Copies each header in iterator order; a repeated name is passed to setHeaderField again.
  */
 private static void copyHttpPartToMGram(Iterator iterator, Header msgHeader)
 throws JMSException
 {
     MimeHeader mimeHeader;

     while(iterator.hasNext())
     {
         mimeHeader = (MimeHeader)iterator.next();
         msgHeader.setHeaderField(mimeHeader.getName(), mimeHeader.getValue());
         HttpConstants.DEBUG("Copying " + mimeHeader.getName() + "=" +mimeHeader.getValue()+ " from HTTP part to MGRAM part",1);
     }
 }
 /**
  * Defaults to SOAP 1.1; the setter ignores null, so the default survives when no version is
  * given.
  */
 private String m_soapVersion = SoapHttpConstants.SOAP_VERSION_11;
 public final void setSoapVersion(String version)
 {
     if(version != null)
         m_soapVersion = version;
 }
 public String getSoapVersion()
 {
     return m_soapVersion;
 }
	public SOAPMessage getSoapMessage() {
		return m_soapMessage;
	}
}
