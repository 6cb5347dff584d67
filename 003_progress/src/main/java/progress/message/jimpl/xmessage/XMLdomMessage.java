package progress.message.jimpl.xmessage;

import java.io.InputStream;
import java.io.OutputStream;

import javax.jms.JMSException;

import org.w3c.dom.Document;

/**
 * This interface is designed for allowing XML DOM plugin
 * 
 */

public interface XMLdomMessage
{

	/**
	 *  Return the XML document under the XML DOM message.
	 */
	public Document getDocument() throws JMSException;


	/**
	 *  Set the XML document to this XML DOM message.
	 */
	public void setDocument(Document doc);


	/**
	 *  Marshal the XML DOM message body to OutputStream.
	 */
	public void marshal(OutputStream out) throws JMSException;


	/**
	 *  Unmarshal the XML DOM message body from InputStream.
	 */
	public void parse(InputStream in) throws JMSException;


	/**
	 *  Return the DocumentBuilderFactory classname currently in use.
	 */
	public String getDocumentBuilderFactory();


	/**
	 *  Set the DocumentBuilderFactory class to use.
	 */
	public void setDocumentBuilderFactory(String classname);


	/**
	 *  Set this XML DOM message for use in a namespace aware
	 *  application.
	 */
	public void setNamespaceAware(boolean aware);
	
	/**
	 * getDocument compares this with the message's setting to decide whether to re-parse.
	 */
	public boolean isNamespaceAware();



}
