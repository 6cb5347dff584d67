/*
 * Turns a broker message (IMgram) into a SAAJ SOAPMessage by selecting the bytes that hold the
 * SOAP envelope and passing them to SonicSoapVerifier as text/xml. The message type from
 * Mgram2Http decides where the envelope sits: after a 4-byte prefix for XML and TEXT bodies, the
 * whole body for BYTES, and the first part for MULTIPART. Failures are reported with localized
 * texts, as MessageHandlingException or as the more specific unsupported-type and invalid-content
 * exceptions.
 */
package com.bradetec.net.http.ws;

import com.bradetec.net.http.InvalidSoapContentException;
import com.bradetec.net.http.MessageHandlingException;
import com.bradetec.net.http.Mgram2Http;
import com.bradetec.net.http.UnsupportedJMSMessageTypeException;
import com.bradetec.net.http.soap.SonicSoapVerifier;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.TextMessage;
import javax.xml.soap.SOAPMessage;

import progress.message.jclient.MessagePart;
import progress.message.jclient.Part;
import progress.message.jimpl.xmessage.MultipartMessage;
import progress.message.msg.IMgram;
import progress.message.zclient.Envelope;
import progress.message.zclient.ISidebandData;
import progress.message.zclient.Message;

public class SOAPUtils {
    
    public static SOAPMessage createSOAPMessage(IMgram message) throws MessageHandlingException {

        String contextType = Mgram2Http.getMessageType(message);
        
        // A null type means the message type has no SOAP mapping, and the message is rejected
        // before its body is read.
        if (contextType == null) {
            throw new UnsupportedJMSMessageTypeException(com.bradetec.net.http.prAccessor.getString("HTTP_ROUTING_UNSUPPORTED_JMS_MESSAGE_TYPE"));
        } 

        ISidebandData sbd = message.getSidebandData();
        Hashtable props = sbd.getProperties();
        props.get("SOAPAction");
        byte[] bodyBytes = null;
        InputStream is = null;
        int soapStartIndex = 0;
        int size = 0;
        
        // Depending on the jms message type, create the soap message in
        // soap form (text/xml)...
        //
        if ("XML".equals(contextType) || "TEXT".equals(contextType)) {
            bodyBytes = message.getRawBody();
            // A 10-byte body, for example, yields a stream over bytes 4 to 9, 6 bytes long. A body
            // of exactly 4 bytes passes the check and gives an empty stream.
            soapStartIndex = 4;//look for real soap envelop.
            // the SOAP envelope starts after the first 4 bytes of the raw body
            if (bodyBytes == null || bodyBytes.length < soapStartIndex)
                throw new MessageHandlingException(com.bradetec.net.http.soap.prAccessor.getString("SOAP_DIRECT_INVALID_SOAP_CONTENT"));
            
            size = bodyBytes.length - soapStartIndex;
            is = new ByteArrayInputStream(bodyBytes, soapStartIndex, size);

        } 
        else if ("BYTES".equals(contextType)) {
            bodyBytes = message.getRawBody();
            // soapStartIndex is still 0 here, so the whole body is parsed, and only a null body is
            // rejected because no length is below 0.
            if (bodyBytes == null || bodyBytes.length < soapStartIndex)
                throw new MessageHandlingException(com.bradetec.net.http.soap.prAccessor.getString("SOAP_DIRECT_INVALID_SOAP_CONTENT"));
            
            size = bodyBytes.length - soapStartIndex;
            is = new ByteArrayInputStream(bodyBytes, soapStartIndex, size);
        } 
        else if ("MULTIPART".equals(contextType)) {
            try {
                // The raw body is decoded as a multipart message, and only part 0 is used; later
                // parts are ignored.
                MultipartMessage mpm = new MultipartMessage(new Envelope(new Message(message.getRawBody())));
                int cnt = mpm.getPartCount();
                if (cnt < 1)
                    throw new MessageHandlingException(com.bradetec.net.http.soap.prAccessor.getString("SOAP_DIRECT_INVALID_SOAP_CONTENT"));
                
                Part p = mpm.getPart(0);
                // A plain part supplies its content stream directly, with no prefix skipped.
                if (!p.isMessagePart()) {
                    is = p.getInputStream();
                }
                else {
                    // A message part must wrap a TextMessage. Its envelope body is read with the
                    // first 4 bytes skipped, as for XML and TEXT messages. Any failure, including
                    // a short body or the cast to the implementation class, is reported with the
                    // cause's text appended.
                    MessagePart mp = (MessagePart)p;
                    javax.jms.Message tmpM = mp.getMessage();
                    if (tmpM instanceof TextMessage) {
                        try {
                            progress.message.jimpl.TextMessage tmp = (progress.message.jimpl.TextMessage)tmpM;
                            bodyBytes = tmp.getEnvelope().getMessage().getBody();
                            is = new ByteArrayInputStream(bodyBytes, 4, bodyBytes.length - 4);//look for real soap envelop.
                        }
                        catch(Exception e){
                            throw new MessageHandlingException(com.bradetec.net.http.soap.prAccessor.getString("SOAP_DIRECT_INVALID_SOAP_CONTENT") + e.getMessage());

                        }
                    }
                    else
                        throw new MessageHandlingException(com.bradetec.net.http.soap.prAccessor.getString("SOAP_DIRECT_INVALID_SOAP_CONTENT"));
                }
            } 
            catch (ClassCastException cce) {
                // Cast and JMS errors while reading the parts are reported as invalid SOAP
                // content.
                throw new MessageHandlingException(com.bradetec.net.http.soap.prAccessor.getString("SOAP_DIRECT_INVALID_SOAP_CONTENT"));
            } 
            catch (JMSException jmse) {
                throw new MessageHandlingException(com.bradetec.net.http.soap.prAccessor.getString("SOAP_DIRECT_INVALID_SOAP_CONTENT"));
            }
        } 
        
        try {
            // A type string that matches no branch leaves the stream null when it reaches the
            // verifier. Any exception from parsing becomes an InvalidSoapContentException with the
            // cause's text appended.
            SonicSoapVerifier sv = new SonicSoapVerifier(is, "text/xml");
            return sv.getSoapMessage();
        }
        catch (Exception e) {
            throw new InvalidSoapContentException(com.bradetec.net.http.soap.prAccessor.getString("SOAP_DIRECT_INVALID_SOAP_CONTENT") + e.getMessage());
        }
    }
}
