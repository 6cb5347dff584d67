/*
 * Turns a JMS message body into display text by testing the message's interface in a fixed order,
 * so the first match wins. Byte-based bodies become space-separated hex, and map bodies become
 * name=value lines. XML text is reparsed and indented, and multipart messages are walked part by
 * part, with message parts formatted recursively. A JMSException stops formatting and is reported
 * to the console, and whatever text was built so far is returned.
 */
package com.bradetec.mq.gui.runtime.browser;

import com.bradetec.ma.gui.MgmtConsole;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Enumeration;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import progress.message.jclient.Header;
import progress.message.jclient.MultipartMessage;
import progress.message.jclient.Part;
import progress.message.jclient.XMLMessage;

/**
 * Construct string representation of JMS message body
 */
public class BodyFormatter {

	/**
	 * Returns the String representation of the JMS message
	 */
	public static String messageAsString(Message message)
	{
		StringBuffer sb = new StringBuffer();
		try
		{
			if (message instanceof BytesMessage){
				// At most 256 bytes are read. The reset afterwards rewinds the body so a later
				// reader sees it from the start. Each byte prints without padding; for example,
				// byte 10 prints as "a ".
				byte[] b = new byte[256];
				int read = ((BytesMessage) message).readBytes(b,256);
				// A return of -1 for an empty body makes this loop run zero times.
				for (int i = 0; i < read ; i++){
					String hex = Integer.toHexString(b[i]);
					sb.append(hex+" ");
				}
				((BytesMessage) message).reset();
			}
			else if (message instanceof MapMessage){
				Enumeration n = ((MapMessage) message).getMapNames();
				while (n.hasMoreElements()){
					String name = (String) n.nextElement();
					// getString applies the JMS string conversion to each value.
					String value = ((MapMessage) message).getString(name);
					sb.append(name + "=" + value + "\r\n");
				}
			}
			else if (message instanceof ObjectMessage){
				sb.append(String.valueOf(((ObjectMessage) message).getObject()));
			}
			else if (message instanceof StreamMessage){
				// Reads one bytes field into a 15000-byte buffer but shows only the first 256
				// bytes; a -1 result skips the loop.
				byte[] b = new byte[15000];
				int read = ((StreamMessage) message).readBytes(b);
				for (int i = 0; i < read && i < 256; i++){
					String hex = Integer.toHexString(b[i]);
					sb.append(hex+" ");
				}
				((StreamMessage) message).reset();
			}
			else if (message instanceof TextMessage){
				// XMLMessage is tested inside the TextMessage branch, so its text is
				// pretty-printed while other text is shown as is.
				if (message instanceof XMLMessage) {
					String content = ((TextMessage) message).getText();
					sb.append(XMLMessageAsString(content));
				} else {
					sb.append(((TextMessage) message).getText());
				}
			}
			else if (message instanceof MultipartMessage) {
				MultipartMessage multipart = (MultipartMessage)message;
				for (int i = 0; i < multipart.getPartCount(); i++) {
					Part part = multipart.getPart(i);
					Header pHeader = part.getHeader();
					sb.append("---- Part " + (i + 1) + " : ContentType=" +
							  pHeader.getContentType() +
							  " ----\r\n");
					//dump header fields
					for (Enumeration hfields = pHeader.getHeaderFieldNames();
						hfields.hasMoreElements(); ) {
						String name = (String)hfields.nextElement();
						sb.append("  " + name + ": " +
								  pHeader.getHeaderField(name) + "\r\n");
					}
					//dump body
					String body = null;
					// A nested message part is formatted by calling messageAsString again. Other
					// parts show a body only when the content type starts with "text" and the
					// content is a String.
					if (multipart.isMessagePart(i)) {
						Message msg = multipart.getMessageFromPart(i);
						body = messageAsString(msg);
					} else if (pHeader.getContentType().startsWith("text")) {
						Object content = part.getContent();
						if (content instanceof String) {
							body = (String)content;
						}
					}
					// Parts with no printable body still get their header lines and a trailing
					// line break.
					if (body != null) {
						sb.append("---- Body ----\r\n");
						sb.append(body);
					}
					sb.append("\r\n");
				}
			}
			else {
				sb.append("Unsupported message type: " + message.getJMSType());
			}
		}
		catch (JMSException e)
		{
			MgmtConsole.getMgmtConsole().notifyMessage( 4, "Error while constructing the message text.", e, true );	
		}
		return sb.toString();
	}

	/**
	 * Formats XML content with indentations
	 *
	 * @param content Input XML to format
	 * @return Formatted XML, or the original content preceded by the parse error
	 */
	private static String XMLMessageAsString(String content)
	{
		StringBuffer formattedContent = null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setValidating(false);
			dbf.setNamespaceAware(true);
			// keep external entities and DTDs from being resolved
			setFeatureIfSupported(dbf, "http://xml.org/sax/features/external-general-entities", false);
			setFeatureIfSupported(dbf, "http://xml.org/sax/features/external-parameter-entities", false);
			setFeatureIfSupported(dbf, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			DocumentBuilder db = dbf.newDocumentBuilder();
			StringReader sr = new StringReader(content);
			Document doc = db.parse(new InputSource(sr));

			// Output is indented with lines wrapped at 160 characters, and only the document
			// element is serialized.
			OutputFormat format = new OutputFormat(doc);
			format.setIndenting(true);
			format.setLineWidth(160);

			StringWriter s = new StringWriter();
			XMLSerializer serializer = new XMLSerializer(s, format);
			serializer.asDOMSerializer();
			serializer.serialize( doc.getDocumentElement() );

			formattedContent = new StringBuffer(s.toString());

		} catch (Exception ex) { // on error, show the parse error followed by the original content
			formattedContent = new StringBuffer();
			formattedContent.append("Unable to parse XML content: ");
			formattedContent.append(ex.getMessage());
			formattedContent.append("\r\n");
			formattedContent.append("Content:\r\n");
			formattedContent.append(content);
		}

		return formattedContent.toString();
	}

	/**
	 * Applies one parser feature and ignores ParserConfigurationException, so a parser lacking the
	 * feature still builds documents.
	 */
	private static void setFeatureIfSupported(DocumentBuilderFactory dbf, String feature, boolean value)
	{
		try {
			dbf.setFeature(feature, value);
		} catch (ParserConfigurationException ex) {
			// parser does not know this feature
		}
	}

}
