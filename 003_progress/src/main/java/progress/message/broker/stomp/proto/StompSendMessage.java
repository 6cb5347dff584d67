/*
 * Turns a client SEND frame into a broker envelope. The STOMP destination decides between a Topic
 * and a Queue, the content type decides between a text, XML or bytes message, and each custom
 * header becomes a string property. Checked JMS failures are rethrown as StompException, which
 * callers do not have to declare.
 */
package progress.message.broker.stomp.proto;

import com.google.gson.Gson;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;

import org.springframework.messaging.simp.stomp.StompCommand;

import progress.message.broker.stomp.StompUtils;
import progress.message.jimpl.BytesMessage;
import progress.message.jimpl.Destination;
import progress.message.jimpl.Message;
import progress.message.jimpl.Queue;
import progress.message.jimpl.TextMessage;
import progress.message.jimpl.Topic;
import progress.message.jimpl.xmessage.XMLMessage;
import progress.message.zclient.Envelope;

public class StompSendMessage extends StompClientMessage {

    public StompSendMessage() {
        super(StompCommand.SEND);
    }

    /**
     * @return the destination
     */
    public StompDestination getDestination() {
        return destination;
    }

    /**
     * @param topic the destination to set
     */
    public void setDestination(StompDestination topic) {
        this.destination = topic;
    }    
    
    @Override
    public String toString() {
        // Only the byte count of the body is printed, never the body itself.
        return "SEND: destination [" + getDestination() + "] payload length[" + getContent().length + "]";
    }
    
    @Override
    public Envelope convertToJmsMessage() {
        try {
            // isTopic is kept in a local because it is checked again at the end to decide whether
            // the envelope gets the Ptp byte.
            boolean isTopic = getDestination().isTopicDestination();
            String jmsDestinationName = getDestination().getJmsTopic();
            
            Destination jmsDestination;
            if (isTopic) {
                jmsDestination = new Topic(jmsDestinationName);
            } else {
                jmsDestination = new Queue(jmsDestinationName);
            }

            Message jmsMessage;
            // Only the top-level type is compared, case-sensitively, so text/plain and text/html
            // both become text messages.
            if (    getContentType() != null && 
                    getContentType().getType().equals("text")) { 
                // Text message type: inspect the charset to construct the message string
                TextMessage textMessage = new TextMessage();
                Charset charset = getContentType().getCharset();
                // Without a charset parameter the bytes are decoded with
                // StompUtils.STOMP_DEFAULT_CHARSET.
                textMessage.setText(new String(getContent(), charset != null ? charset : StompUtils.STOMP_DEFAULT_CHARSET));
                jmsMessage = textMessage;
            } else if (   getContentType() != null && 
                    getContentType().getType().equals("application") &&
                    getContentType().getSubtype().contains("xml")) {
                // XML message type: inspect the charset to construct the message string
                XMLMessage xmlMessage = new XMLMessage();
                // This branch takes application types whose subtype contains xml, so
                // application/xml and application/atom+xml both land here; decoding follows the
                // same charset rule as text.
                Charset charset = getContentType().getCharset();
                xmlMessage.setText(new String(getContent(), charset != null ? charset : StompUtils.STOMP_DEFAULT_CHARSET));
                jmsMessage = xmlMessage;
            } else { // Bytes message
                // Any other case, including a missing content type, keeps the raw body bytes
                // unchanged.
                BytesMessage bytesMessage = new BytesMessage();
                bytesMessage.writeBytes(getContent());
                jmsMessage = bytesMessage;
            }

            jmsMessage.setJMSDestination(jmsDestination);
            
            Map<String, List<String>> customHeaders = getCustomHeaders();
            if (customHeaders != null) {
                for(Map.Entry<String, List<String>> e : customHeaders.entrySet()) {
                    List<String> values = e.getValue();
                    if (values != null && !values.isEmpty()) {
                        // A single value is stored with StompUtils.ifNullOrEmpty supplying an
                        // empty-string fallback; two or more are stored as one JSON array string,
                        // so values a and b give the property ["a","b"].
                        if (values.size() == 1) {
                            jmsMessage.setStringProperty(e.getKey(), StompUtils.ifNullOrEmpty(values.get(0), ""));
                        } else {
                            String multiValueHeaderJson = (new Gson()).toJson(values);
                            jmsMessage.setStringProperty(e.getKey(), multiValueHeaderJson);
                        }
                    } else {
                        // A header whose value list is null or empty is still kept, as an empty
                        // string.
                        jmsMessage.setStringProperty(e.getKey(), "");
                    }
                }
            }
            
            Envelope env = jmsMessage.getEnvelope();
            // Only queue destinations get the Ptp byte set; topic envelopes are returned without
            // it.
            if (!isTopic) {
                env.setPtp((byte) 12);
            }
            return env;
        } catch (JMSException e1) {
            throw new StompException(e1);
        }
    }    
}
