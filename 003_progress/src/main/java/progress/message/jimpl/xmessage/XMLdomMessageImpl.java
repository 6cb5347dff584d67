package progress.message.jimpl.xmessage;

import java.io.InputStream;
import java.io.OutputStream;

import javax.jms.JMSException;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

import progress.message.jimpl.JMSExceptionUtil;

/**
 * The DOM of an XML message, built with JAXP: parse reads a document, marshal
 * writes it as UTF-8 XML text. The DocumentBuilderFactory class can be chosen
 * by name; by default JAXP's own is used.
 */
public class XMLdomMessageImpl implements XMLdomMessage
{
    private Document m_document;
    private String m_documentBuilderFactory;
    private boolean m_namespaceAware = false;

    public XMLdomMessageImpl() {
    }

    public Document getDocument() throws JMSException {
        // An empty document is made on first use. So getDocument never returns null, even after
        // setDocument(null).
        if (m_document == null) {
            try {
                m_document = newBuilder().newDocument();
            } catch (Exception e) {
                throw JMSExceptionUtil.createJMSException(e);
            }
        }
        return m_document;
    }

    public void setDocument(Document doc) {
        m_document = doc;
    }

    public void marshal(OutputStream out) throws JMSException {
        try {
            // A new transformer is made for each call, so marshal keeps no transformer state
            // between calls.
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            t.transform(new DOMSource(getDocument()), new StreamResult(out));
        } catch (Exception e) {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    public void parse(InputStream in) throws JMSException {
        try {
            // The field is assigned only if parsing succeeds, so a failed parse leaves the
            // previous document in place.
            m_document = newBuilder().parse(in);
        } catch (Exception e) {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    private DocumentBuilder newBuilder() throws Exception {
        DocumentBuilderFactory f;
        // A factory given by class name is loaded with the current thread's context class loader,
        // not this class's loader.
        if (m_documentBuilderFactory == null)
            f = DocumentBuilderFactory.newInstance();
        else
            f = DocumentBuilderFactory.newInstance(m_documentBuilderFactory,
                                                   Thread.currentThread().getContextClassLoader());
        f.setNamespaceAware(m_namespaceAware);
        // Secure processing is required. A factory that does not support it throws here and no
        // builder is made. The three external-entity features below are only tried, and a factory
        // that lacks them still builds.
        f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        trySetFeature(f, "http://xml.org/sax/features/external-general-entities", false);
        trySetFeature(f, "http://xml.org/sax/features/external-parameter-entities", false);
        trySetFeature(f, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // A new factory and builder are made for each call. A change to the factory class name or
        // to namespace awareness takes effect on the next parse or getDocument.
        return f.newDocumentBuilder();
    }

    private static void trySetFeature(DocumentBuilderFactory f, String name, boolean value) {
        try {
            f.setFeature(name, value);
        } catch (ParserConfigurationException e) {
            // feature not supported by this factory
        }
    }

    public String getDocumentBuilderFactory() {
        return m_documentBuilderFactory;
    }

    public void setDocumentBuilderFactory(String classname) {
        m_documentBuilderFactory = classname;
    }

    public void setNamespaceAware(boolean aware) {
        m_namespaceAware = aware;
    }

    public boolean isNamespaceAware() {
        return m_namespaceAware;
    }
}
