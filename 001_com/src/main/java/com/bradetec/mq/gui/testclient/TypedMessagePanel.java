/*
 * Shows a JMS message body as text in a text area and, for text message types, copies edited text
 * back into the message being built. When a message is repopulated, messageAsString picks a
 * rendering from the message's runtime type: hex dumps for bytes and stream bodies, name=value
 * lines for maps, indented XML for XML messages, and headers plus bodies for each multipart part,
 * recursing into nested messages. The text area is shared between the inner UI, which wraps it in
 * a scroll pane, and the outer panel's get, clear and repopulate methods. Producers of XML
 * messages start with a sample document in the area.
 */
package com.bradetec.mq.gui.testclient;

import java.awt.BorderLayout;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageNotWriteableException;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.PlainDocument;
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
import progress.message.util.Hex;

/*
 * TypedMessagePanel is a generic message panel that is used to send and
 * display messages. It operates differently depending on the message type.
 */
public class TypedMessagePanel extends MessagePanel {

    /**
     * Upper bound on how many body bytes the bytes and stream renderings convert to text; longer
     * bodies are cut and marked with a count.
     */
    private static final int MAX_MSG_BYTES = StaticConstants.MAX_MSG_BYTES;

    public TypedMessagePanel(TreePanel parent, MessageHelper msgHelper, boolean hasUpdateableProperties, boolean isTopicSession) {
        super(parent, msgHelper, hasUpdateableProperties, isTopicSession);
    }

    JPanel getUI(boolean hasUpdateableProperties) {
        ui = new UI(hasUpdateableProperties);
        return ui;
    }

    /**
     * Builds the message through the superclass, then, for text types, stores the text area
     * content as its body; a JMS error shows a dialog and the message field is still returned.
     */
    public Message getMessage() {
        try {
            super.getMessage();
            if (m_msgHelper.isTextType())
                ((TextMessage) message).setText(textArea.getText());
        }
        catch (MessageNotWriteableException e) {
        }
        catch (JMSException jmse) {
            JOptionPane.showMessageDialog(m_parent, jmse.toString());
        }

        return message;
    }

    public String getText() {
        return textArea.getText();
    }

    public void clear() {
        super.clear();
        textArea.setText("");
    }

    /**
     * After the superclass has repopulated, renders the inherited message field and replaces the
     * text area content with it.
     */
    public void repopulate(Message msg, boolean hasUpdateableProperties, boolean isTopicSession) {
        super.repopulate(msg, hasUpdateableProperties, isTopicSession);
        String body = messageAsString(message);
        textArea.setText(body);
    }

    /*
     * Attempt to recreate the original message body as displayable text,
     * based on the runtime type of the message.
     */
    private String messageAsString(Message message) {
        StringBuffer body = new StringBuffer();

        try {
            if (message instanceof BytesMessage) {
                // Buffer sized to the display cap, so at most MAX_MSG_BYTES are read however long
                // the body is.
                byte bytes[] = new byte[MAX_MSG_BYTES];
                long totalLen = ((BytesMessage) message).getBodyLength();
                int length = ((BytesMessage) message).readBytes(bytes, MAX_MSG_BYTES);
                for (int i = 0; i < length; i++) {
                    String s = Hex.byteToString(bytes[i]);
                    body.append(s + " ");
                }
                // Marks a truncated dump: a 5000-byte body with a cap of 4096 ends with "(4096 of
                // 5000 bytes displayed)", while a 3-byte body ends with "(3 bytes)".
                if (length < totalLen) {
                    body.append("...\n(" + length + " of " + totalLen + " bytes displayed)");
                }
                else {
                    body.append("\n(" + length + " bytes)");
                }
                ((BytesMessage) message).reset();
            }
            else if (message instanceof MapMessage) {
                Enumeration enumeration = ((MapMessage) message).getMapNames();
                while (enumeration.hasMoreElements()) {
                    String name = (String) enumeration.nextElement();
                    // Every map value is read with getString, so numeric and boolean entries
                    // appear in their string form.
                    String value = ((MapMessage) message).getString(name);
                    body.append(name + "=" + value + "\r\n");
                }
            }
            else if (message instanceof ObjectMessage) {
                body.append(String.valueOf(((ObjectMessage) message).getObject()));
            }
            else if (message instanceof StreamMessage) {
                // The raw encoded body is read through the provider's implementation class rather
                // than the StreamMessage read methods, so the read position is not changed and the
                // dump shows the encoded bytes, not the typed values.
                byte bytes[] = ((progress.message.jimpl.StreamMessage) message).getEnvelope().getMessage().getRawBody();
                int length;
                int totalLen = ((progress.message.jimpl.StreamMessage) message).getEnvelope().getMessage().getRawBodyLength();
                // Caps the number of bytes shown at MAX_MSG_BYTES, the same limit as for bytes
                // messages.
                if (totalLen < MAX_MSG_BYTES) {
                    length = totalLen;
                }
                else {
                    length = MAX_MSG_BYTES;
                }
                for (int i = 0; i < length; i++) {
                    String s = Hex.byteToString(bytes[i]);
                    body.append(s + " ");
                }
                if (length < totalLen) {
                    body.append("...\n(" + length + " of " + totalLen + " bytes displayed)");
                }
                else {
                    body.append("\n(" + length + " bytes)");
                }
            }
            else if (message instanceof TextMessage) {
                // XMLMessage is tested inside the TextMessage branch, so XML messages get
                // pretty-printed while other text messages are shown as they are.
                if (message instanceof XMLMessage) {
                    String text = ((TextMessage) message).getText();
                    body.append(XMLMessageAsString(text));
                }
                else {
                    body.append(((TextMessage) message).getText());
                }
            }
            else if (message instanceof MultipartMessage) {
            	MultipartMessage mpMessage = (MultipartMessage)message;
            	for (int ip = 0; ip < mpMessage.getPartCount(); ++ip) {
            		Part prt = mpMessage.getPart(ip);
            		Header hdr = prt.getHeader();
            		// Parts are numbered from 1 in the display although getPart is indexed from 0.
            		body.append("---- Part " + (ip+1) + " ----\r\n");
            		Enumeration hdrFldNames = hdr.getHeaderFieldNames();
            		while (hdrFldNames.hasMoreElements()) {
            			String fld = (String)(hdrFldNames.nextElement());
            			body.append("  " + fld + ": " + hdr.getHeaderField(fld) + "\r\n");
            		}
            		String bodyText = null;
            		// A part holding a whole message is rendered by recursing into this method;
            		// otherwise only parts whose content type starts with "text" and whose content
            		// is a String get a body section, and other parts show their headers only.
            		if (mpMessage.isMessagePart(ip))
            			bodyText = messageAsString(mpMessage.getMessageFromPart(ip));
            		else if (hdr.getContentType().startsWith("text")) {
            			Object content = prt.getContent();
            			if (content instanceof String)
            				bodyText = (String)content;
            		}
            		if (bodyText != null) {
            			body.append("---- Body ----\r\n");
            			body.append(bodyText);
            		}
        			body.append("\r\n");
            	}
            }
            else {
                body.append("Unsupported message type: " + message.getJMSType());
            }
        }
        catch (JMSException jmse) {
            // On a JMS error the dialog is shown and whatever text was built before the failure is
            // still returned.
            JOptionPane.showMessageDialog(m_parent, "Unable to get message body: " + jmse.toString());
        }
        return body.toString();
    }

    /**
     * Parses the XML and serializes its root element again with indentation and a 160-character
     * line width, keeping the encoding named in the declaration. Any exception returns an error
     * line followed by the raw content, so the user still sees the body.
     */
    private String XMLMessageAsString(String content) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setValidating(false);
            factory.setNamespaceAware(true);
            // Do not resolve external entities or DTDs from message content
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            }
            catch (ParserConfigurationException pce) {
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(new InputSource(new StringReader(content)));
            OutputFormat format = new OutputFormat(document);
            String enc = getEncoding(content);
            if (enc != null)
                format.setEncoding(enc);
            format.setIndenting(true);
            format.setLineWidth(160);
            StringWriter writer = new StringWriter();
            XMLSerializer serial = new XMLSerializer(writer, format);
            serial.asDOMSerializer();
            // Only the document element is serialized, so the XML declaration, DOCTYPE and
            // processing instructions before the root are not part of the output.
            serial.serialize(document.getDocumentElement());
            return writer.toString();
        }
        catch (Exception e) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("Unable to parse XML content: ");
            buffer.append(e.getMessage());
            buffer.append("\r\n");
            buffer.append("Content:\r\n");
            buffer.append(content);
            return buffer.toString();
        }
    }

    /**
     * Takes the text between the first "<?" and the first "?>", finds "encoding" in it and returns
     * the second token split on quote characters. For <?xml version="1.0" encoding="UTF-8"?> the
     * tokens are encoding=, UTF-8 and ?, so UTF-8 is returned; null comes back when either marker
     * or the word is absent.
     */
    private String getEncoding(String xml) {
        int start = xml.indexOf("<?");
        int end = xml.indexOf("?>");

        if (start != -1 && end != -1) {
            // end + 1 keeps the trailing '?' as well, which shows up as a harmless third token.
            String processInstr = xml.substring(start, end + 1);
            start = processInstr.indexOf("encoding");
            if (start == -1)
                return null;

            processInstr = processInstr.substring(start);
            StringTokenizer ts = new StringTokenizer(processInstr, "'\"");
            String enc = null;
            // The first token is the text "encoding=" and the second is the quoted value; the loop
            // stops early if fewer tokens exist.
            for (int count = 0; ts.hasMoreTokens() && count < 2; count++)
                enc = ts.nextToken();
            return enc;
        }
        else
            return null;
    }

    /**
     * Places the shared text area in the body panel and starts it read-only with line wrapping, so
     * editing is only enabled through setReadOnly(false).
     */
    final class UI extends MessagePanel.UI {
        UI(boolean hasUpdateableProperties) {
            super(hasUpdateableProperties);
            bodyInsetPanel.add(scrollPane, BorderLayout.CENTER);
            TypedMessagePanel.this.textArea.setEditable(false);
            TypedMessagePanel.this.textArea.setLineWrap(true);

            // Only a producer panel for the XML message type starts with the sample document;
            // every other panel starts empty.
            if (m_msgHelper.isProducer() && m_msgHelper.isXMLMessageType())
                textArea.setText(XMLString);
        }

        void setReadOnly(boolean readonly) {
            if (readonly)
                textArea.setEditable(false);
            else
                textArea.setEditable(true);
        }

        /**
         * Initialized before the constructor body runs, so it already wraps the text area when the
         * constructor adds it to the body panel.
         */
        JScrollPane scrollPane = new JScrollPane(textArea);
    }

    /**
     * A single text area shared by the outer panel and its UI, so the getters, clear and
     * repopulate always act on the area on screen.
     */
    private JTextArea textArea = new JTextArea(new PlainDocument());

    /**
     * Sample XML with an internal DTD, a processing instruction, attributes and a comment, whose
     * element name and text come from prAccessor lookups. It is used as the starting body for XML
     * producers.
     */
    private String XMLString =
        "<?xml version=\"1.0\" ?>\n"
            + "<?trb stuff_n_such=\"yes\" ?>\n"
            + "<!DOCTYPE "
            + prAccessor.getString("HelloWorld")
            + " ["
            + "\n"
            + "<!ELEMENT "
            + prAccessor.getString("HelloWorld")
            + " (Message)+ >"
            + "\n"
            + "<!ELEMENT Message (#PCDATA) >"
            + "\n"
            + "<!ATTLIST Message attribute1 CDATA #IMPLIED >"
            + "\n"
            + "<!ATTLIST Message Emphasize (true|false) #IMPLIED >"
            + "\n"
            + "]>"
            + "\n"
            + "<"
            + prAccessor.getString("HelloWorld")
            + ">"
            + "\n"
            + "<Message>"
            + prAccessor.getString("Mr Client says, 'Hello XML World!'")
            + "</Message>"
            + "\n"
            + "<Message attribute1=\""
            + prAccessor.getString("Wow!")
            + "\" >"
            + prAccessor.getString("How are you?")
            + "</Message>"
            + "\n"
            + "<!-- "
            + prAccessor.getString("this is a comment")
            + " -->"
            + "\n"
            + "<Message>"
            + prAccessor.getString("I am ")
            + "</Message>"
            + "<Message Emphasize=\"true\">"
            + prAccessor.getString("fine")
            + "</Message>"
            + "<Message>.</Message>"
            + "\n"
            + "<Message>"
            + prAccessor.getString("Hope you are too!")
            + "</Message>"
            + "\n"
            + "</"
            + prAccessor.getString("HelloWorld")
            + ">";

}
