/*
 * Checks that an outbound JMS message holds SOAP before it is sent over HTTP. The method copies
 * the SOAPAction property, or an empty quoted string when it is missing. It then extracts the SOAP
 * bytes in a way that depends on the message type and parses them with SonicSoapVerifier to learn
 * the version. Only after that does it hand off to DirectHttpOutRequest.buildRequest. The
 * verifier's result is used only to set the SOAP version.
 */
package com.bradetec.net.http.soap;

import com.bradetec.net.http.HttpOutboundHandler;
import com.bradetec.net.http.InvalidSoapContentException;
import com.bradetec.net.http.MessageHandlingException;
import com.bradetec.net.http.UnsupportedJMSMessageTypeException;
import com.bradetec.net.http.direct.DirectHttpOutRequest;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.TextMessage;

import progress.message.jclient.MessagePart;
import progress.message.jclient.Part;
import progress.message.jimpl.xmessage.MultipartMessage;
import progress.message.msg.IMgram;
import progress.message.util.EAssertFailure;
import progress.message.zclient.Envelope;
import progress.message.zclient.ISidebandData;
import progress.message.zclient.Message;

public class SoapHttpOutRequest extends DirectHttpOutRequest
{
	public void buildRequest(IMgram mgram, HttpOutboundHandler handler) 
	throws MessageHandlingException 
	{
		String messageType = getMessageType(mgram);
		if (messageType == null) {
    		String errstr = com.bradetec.net.http.prAccessor.getString("HTTP_ROUTING_UNSUPPORTED_JMS_MESSAGE_TYPE");
  			throw new UnsupportedJMSMessageTypeException(errstr);
		}

		ISidebandData side = mgram.getSidebandData();
		Hashtable table = side.getProperties();
		// When the property is missing, the header value becomes "" (two quote characters).
		Object soapactionProperty = table.get(SoapHttpConstants.SOAP_ACTION);
		if(soapactionProperty != null)
			setProperty(SoapHttpConstants.SOAP_ACTION, soapactionProperty.toString());
		else
			setProperty(SoapHttpConstants.SOAP_ACTION, "\"\"");
		InputStream is = null;
		
		// For XML and TEXT, the first 4 bytes of the raw body are skipped. The length comes from
		// getBodyLength, or from the array length when that call throws EAssertFailure.
		if ("XML".equals(messageType) || "TEXT".equals(messageType)) {
			byte[] body = mgram.getRawBody();
			if (body == null) {
				throw new MessageHandlingException(prAccessor.getString("SOAP_DIRECT_INVALID_SOAP_CONTENT"));
			}
			int bodyLength = 0;
			try {
				bodyLength = mgram.getBodyLength();
			}
			catch (EAssertFailure e) {
				bodyLength = body.length;
			}
			
			int offset = 4;
			// For example, bodyLength 100 on a 120-byte array streams bytes 4 to 99, which is 96
			// bytes. A bodyLength of 3 or of 130 is rejected.
			if ((bodyLength < offset) || (bodyLength > body.length)) {
				throw new MessageHandlingException(
						prAccessor.getString("SOAP_DIRECT_INVALID_SOAP_CONTENT") +
						"Invalid message body length");
			}
		    is = new ByteArrayInputStream(body, offset, bodyLength-offset);
		} 
		else if ( "MULTIPART".equals(messageType) ) {
			try {
		    	// The multipart structure is rebuilt from the raw body.
		    	MultipartMessage multiMessage = new MultipartMessage(new Envelope(new Message(mgram.getRawBody())));
		        int count = multiMessage.getPartCount();
		        if (count < 1) {
		        	throw new MessageHandlingException(prAccessor.getString("SOAP_DIRECT_INVALID_SOAP_CONTENT"));
				}
				// the 1st part contains SOAP content
				Part part = multiMessage.getPart(0);
				// A plain part is read as it is. A message part must hold a TextMessage, whose
				// body also has its first 4 bytes skipped.
				if ( !part.isMessagePart() ) {
					is = part.getInputStream();
				} else {
					MessagePart mp = (MessagePart)part;
					javax.jms.Message jmsMsg = mp.getMessage();
					if (!(jmsMsg instanceof TextMessage)) {
						throw new MessageHandlingException( prAccessor.getString("SOAP_DIRECT_INVALID_SOAP_CONTENT") );
					}
					try {
						TextMessage textJmsMsg = (TextMessage)jmsMsg;
						byte[] body = ((progress.message.jimpl.TextMessage) textJmsMsg).getEnvelope().getMessage().getBody();

						is = new ByteArrayInputStream(body, 4, body.length-4);
					} catch (Exception e) {
						throw new MessageHandlingException( prAccessor.getString("SOAP_DIRECT_INVALID_SOAP_CONTENT") + e.getMessage());
					}
				}
			} catch (ClassCastException e) {
				throw new MessageHandlingException( prAccessor.getString("SOAP_DIRECT_INVALID_SOAP_CONTENT") );
			} catch (JMSException jmse) {
				throw new MessageHandlingException( prAccessor.getString("SOAP_DIRECT_INVALID_SOAP_CONTENT") );
			}
		}
		else if ( "BYTES".equals(messageType) ) {
			byte[] body = mgram.getRawBody();
			int offset = 0;
			// With offset 0, only a null body is rejected here.
			if (body == null || body.length < offset)
				throw new MessageHandlingException( prAccessor.getString("SOAP_DIRECT_INVALID_SOAP_CONTENT"));
		    is = new ByteArrayInputStream(body, offset, body.length-offset);
		}
	
		try
		{
			// If the message type matched none of the branches above, is is still null when it
			// reaches the verifier.
			SonicSoapVerifier verifier = new SonicSoapVerifier(is, "text/xml");	
			setSoapVersion(verifier.getSoapVersionString());
		}
		catch(Exception e)
		{
			// The stack trace is printed before the error is rethrown as invalid SOAP content.
			e.printStackTrace();
			throw new InvalidSoapContentException(prAccessor.getString("SOAP_DIRECT_INVALID_SOAP_CONTENT") +	e.getMessage());
		}
		
		super.buildRequest(mgram, handler);
	}
	/**
	 * Defaults to SOAP 1.1; the setter ignores null.
	 */
	private String m_soapVersion = SoapHttpConstants.SOAP_VERSION_11;
	
	public void setSoapVersion(String version)
	{
		if(version != null)
			m_soapVersion = version;
	}
	public String getSoapVersion()
	{
		return m_soapVersion;
	}
}
