/*
 * Keeps an XML message body in one of three models, recorded in m_xmlModel. In the text model the
 * XML lives in the envelope's message as a UTF string. In the DOM model the envelope body is
 * cleared and m_dom holds the only copy. In the SAX model the caller reads the text through an
 * InputSource. marshal writes the DOM back into the envelope as text, and getText and clone call
 * it first. setXmlModel releases the DOM whenever the model leaves XML_DOM.
 */
package progress.message.jimpl.xmessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import progress.message.client.prAccessor;
import progress.message.jimpl.JMSExceptionUtil;
import progress.message.jimpl.TextMessage;
import progress.message.zclient.Envelope;

/**
 * SonicMQ's implementation of XML Message
 * 
 */
public class XMLMessage extends TextMessage implements progress.message.jclient.XMLMessage
{
	/**
	 * One of XML_TEXT, XML_DOM or XML_SAX. While it is XML_DOM, m_dom is non-null and the envelope
	 * body may be empty.
	 */
	private int m_xmlModel = XML_TEXT;
	private XMLdomMessage m_dom = null;
	/**
	 * Loaded reflectively by createXMLdomMessage; setXMLdomMessageClassname refuses to change it
	 * while a DOM is active.
	 */
	private String m_XMLdomMessageClassname = 
			"progress.message.jimpl.xmessage.XMLdomMessageImpl";

	private static final String DEFAULT_SAX_PARSER = 
			"org.apache.xerces.jaxp.SAXParserFactoryImpl";
	private String m_SAXParserFactory;

	private static final int XML_TEXT = 0;
	private static final int XML_DOM = 1;
	private static final int XML_SAX = 2;
	
	private boolean m_namespaceAware =  false;

	public XMLMessage()
	{
		super();
		m_zenvelope.setBodyType((short) 0x07);
	}

	XMLMessage(Envelope envelope)
	{
		super(envelope);
	}


	/**
	 * Any DOM is marshalled to text first; the clone's XML model is reset to text so it does not
	 * share the original's DOM.
	 */
	public Object clone()
	{
		if (getXmlModel() == XML_DOM)
		{
			try
			{
				marshal();
			}
			catch (JMSException e)
			{
				throw new RuntimeException(e);
			}
		}
		XMLMessage msg = (XMLMessage) super.clone();
		msg.setXmlModel(XML_TEXT);
		return msg;
	}

	public void clearBody() throws JMSException
	{
		setXmlModel(XML_TEXT);
		super.clearBody();
	}

	public void setText(String string) throws JMSException
	{
		// The body is cleared before writeUTF, so the new text replaces the old one rather than
		// being appended; switching to the text model drops any DOM.
		if (m_bodyReadOnly) throw new MessageNotWriteableException("");
		try
		{
			m_zenvelope.getMessage().setBody(null);
			m_zenvelope.getMessage().writeUTF(string);
			setXmlModel(XML_TEXT);
		}
		catch (IOException e)
		{
			throw JMSExceptionUtil.createJMSException(e);
		}
	}

	public String getText() throws JMSException
	{
		//marshall the xml message if needed
		if (getXmlModel() == XML_DOM)
			marshal();
		

		return super.getText();
	}

	/**
	 * marshal DOM xml into text before send
	 */
	public void marshal() throws JMSException, MessageNotWriteableException
	{
		// The model is not changed here, so m_dom stays live and the envelope text is rewritten on
		// every call while in the DOM model.
		if (getXmlModel() == XML_DOM)
		{
			try
			{
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				m_dom.marshal(bout);
				// The plugin's output is decoded as UTF-8, so its marshal must write UTF-8 bytes.
				String string = bout.toString("UTF-8");
				m_zenvelope.getMessage().setBody(null);
				m_zenvelope.getMessage().writeUTF(string);
			}
			catch (IOException e)
			{
				throw JMSExceptionUtil.createJMSException(e);
			}

		}
	}

	private void setXmlModel(int model)
	{
		m_xmlModel = model;
		if (model != XML_DOM && m_dom != null)
			m_dom = null;
	}

	private int getXmlModel()
	{
		return m_xmlModel;
	}

	/**
	 * return an instance of DOM XML document model
	 */
	public Document getDocument() throws JMSException
	{
		String body = null;

		// A cached DOM is reused only if it was built with the current namespace setting.
		// Otherwise seekToBeginning calls getText, which marshals the old DOM to text, and the
		// text is reparsed.
		if (getXmlModel() == XML_DOM && 
				m_dom.isNamespaceAware() == m_namespaceAware)
			return m_dom.getDocument();

		try
		{
			body = seekToBeginning();
		}
		catch (Exception e)
		{
			throw JMSExceptionUtil.createJMSException(e);
		}

		try
		{
			m_dom = createXMLdomMessage();
			//set namespaceAware to XMLdomMessage instance.
			m_dom.setNamespaceAware(m_namespaceAware);
			// With no body text the new DOM is left unparsed, holding whatever empty document the
			// plugin starts with.
			if (body != null)
			{
				ByteArrayInputStream l_bis = new ByteArrayInputStream(
												body.getBytes("UTF-8"));
				m_dom.parse(l_bis);
			}

			// After parsing, the text copy is dropped; it is rebuilt only by marshal.
			m_zenvelope.getMessage().setBody(null);

			setXmlModel(XML_DOM);

			return m_dom.getDocument();
		}
		catch (Exception e)
		{
			throw JMSExceptionUtil.createJMSException(prAccessor.getString("XMLMESSAGE_002"), e);
		}
	}

	public void setDocument(Document aDoc) throws JMSException
	{
		if (m_bodyReadOnly)
			throw new MessageNotWriteableException("");

		m_zenvelope.getMessage().setBody(null);
		// An existing DOM object is reused and only its document replaced; a new plugin instance
		// is created only when switching into the DOM model.
		if (getXmlModel() != XML_DOM)
		{
			m_dom = createXMLdomMessage();
			setXmlModel(XML_DOM);
		}
		m_dom.setDocument(aDoc);
	}


	public void setNamespaceAware(boolean aware)
	{
		m_namespaceAware = aware;
	}

	public boolean isNamespaceAware()
	{
		return m_namespaceAware;
	}

	private XMLdomMessage createXMLdomMessage() throws JMSException
	{
		XMLdomMessage xdom = null;
		try
		{
			Class c = Class.forName(m_XMLdomMessageClassname);
			xdom = (XMLdomMessage) c.newInstance();
		}
		catch (Exception e)
		{
			throw JMSExceptionUtil.createJMSException(
				prAccessor.getString("XMLMESSAGE_005"), e);
		}
		return xdom;
	}

	public void setXMLdomMessageClassname(String classname)
		throws JMSException
	{
		// m_dom was already built from the old class, so a change now would not take effect.
		if (getXmlModel() == XML_DOM)
			throw JMSExceptionUtil.createJMSException(
				prAccessor.getString("XMLMESSAGE_006"), null);
		m_XMLdomMessageClassname = classname;
	}

	public String getXMLdomMessageClassname()
	{
		return m_XMLdomMessageClassname;
	}

	public InputSource getSAXInputSource() throws JMSException
	{
		// SAX input is only offered on a read-only body, for example a received message.
		if (!m_bodyReadOnly)
			throw new MessageNotReadableException("");

		InputSource saxInputsrc = null;
		ByteArrayInputStream l_bis = null;

		String body = null;
		try
		{
			body = seekToBeginning();
		}
		catch (Exception e)
		{
			throw JMSExceptionUtil.createJMSException(
				prAccessor.getString("XMLMESSAGE_007"), e);
		}

		if (body == null)
			return null;

		// create the InputSource
		try
		{
			l_bis = new ByteArrayInputStream(body.getBytes("UTF-8"));
			saxInputsrc = new InputSource(l_bis);
			// Entering the SAX model discards any DOM.
			setXmlModel(XML_SAX);

			// The factory comes from a value set earlier, then from the
			// javax.xml.parsers.SAXParserFactory system property, then from DEFAULT_SAX_PARSER.
			if (getSAXParserFactory() == null)
				setSAXParserFactory(DEFAULT_SAX_PARSER);

			return saxInputsrc;
		}
		catch (Exception e)
		{
			throw JMSExceptionUtil.createJMSException(
				prAccessor.getString("XMLMESSAGE_008"), e);
		}
	}

	private String seekToBeginning() throws IOException, JMSException
	{
		// rewind the body before reading the text
		if (m_zenvelope.getMessage().cap() != 0)
			m_zenvelope.getMessage().gotoByte(0);

		return getText();
	}

	public String getDocumentBuilderFactory()
	{
		initMDom();
		return m_dom.getDocumentBuilderFactory();
	}

	public void setDocumentBuilderFactory(String classname)
	{
		initMDom();
		m_dom.setDocumentBuilderFactory(classname);
	}

	private void initMDom()
	{
		// Creates the default plugin directly, without reflection and without changing the XML
		// model.
		if (m_dom == null)
			m_dom = new XMLdomMessageImpl();
	}

	public String getSAXParserFactory()
	{
		// A null property result is not cached, so the property is read again on the next call.
		if (m_SAXParserFactory != null)
			return m_SAXParserFactory;

		// read system property for javax.xml.parsers.SAXParserFactory
		m_SAXParserFactory =
			System.getProperty("javax.xml.parsers.SAXParserFactory");
		return m_SAXParserFactory;
	}

	public void setSAXParserFactory(String classname)
		throws JMSException
	{
		m_SAXParserFactory = classname;
	}
}
