package com.bradetec.ws.util.xml;

import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPathExpressionException;

import net.sf.saxon.Configuration;
import net.sf.saxon.TransformerFactoryImpl;
import net.sf.saxon.dom.DocumentWrapper;
import net.sf.saxon.dom.NodeOverNodeInfo;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.xpath.JAXPXPathStaticContext;
import net.sf.saxon.xpath.XPathEvaluator;
import net.sf.saxon.xpath.XPathExpressionImpl;

import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import org.apache.xerces.jaxp.SAXParserFactoryImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XMLUtils
{

	/**
	 * @throws TransformerConfigurationException
	 */
	public XMLUtils()
		throws TransformerConfigurationException
	{
		super();
		m_namespaceContext 	= new NamespaceContextImpl();
		// m_configuration is already set here because field initializers run before the
		// constructor body, so transformers share the configuration used for parsing.
		m_tfrmFactory      	= new TransformerFactoryImpl(m_configuration);
		m_tfrmFactory.setAttribute("http://saxon.sf.net/feature/version-warning", Boolean.FALSE);
		// Whitespace-only text nodes are kept in source documents.
		m_tfrmFactory.setAttribute("http://saxon.sf.net/feature/strip-whitespace", "none");
	}
    
    public void setNamespaces(Map nameSpaces)
	{
	    // Declarations are added to the existing ones; a prefix already present gets the new URI.
	    if (nameSpaces == null) return;
	        
		Iterator namespaceIter = nameSpaces.keySet().iterator();
		while (namespaceIter.hasNext())
		{
			String prefix = (String) namespaceIter.next();
		    String uri    = (String) nameSpaces.get(prefix);
		    // Keys and values must be Strings. A null value throws part way through, and entries
		    // declared before it stay declared.
		    m_namespaceContext.declareNamespace(prefix, uri);
		}
		
	}
	
	public void setNamespaces(List   nameSpaces)
	{
	    if (nameSpaces == null) return;
	    
	    Iterator namespaceIter = nameSpaces.iterator();
		while (namespaceIter.hasNext())
		{
		    Namespace ns = (Namespace) namespaceIter.next();
		    m_namespaceContext.declareNamespace(ns.getPrefix(), ns.getNamespaceUri());
		}    
	}

	public SequenceExtent computeXPath(String value, String xpathExpression)
		throws TransformerException
	{
		InputSource is = new InputSource(new StringReader(value));
		SAXSource ss = new SAXSource(is);
		// The string is parsed on every call and must be a complete XML document.
		NodeInfo node = m_configuration.buildDocument(ss);
		
		return computeXPath(node, xpathExpression);
	}

	public SequenceExtent computeXPath(Element value, String xpathExpression)
		throws TransformerException
	{
        // Wraps the whole owner document with an empty base URI, then evaluates from the given
        // element as context node.
        DocumentWrapper node = new DocumentWrapper(value.getOwnerDocument(), "", m_configuration);

		return computeXPath(node.wrap(value), xpathExpression);
	}

    public SequenceExtent computeXPath(NodeInfo nodeInfo, String xpathExpression)
        throws TransformerException 
    { 
        XPathEvaluator xpe = new XPathEvaluator(nodeInfo.getConfiguration());
        
        JAXPXPathStaticContext staticContext = xpe.getStaticContext();
        // XPath 1.0 compatibility rules apply to the expression.
        staticContext.setBackwardsCompatibilityMode(true);
        // The shared context means prefixes from setNamespaces resolve in every expression.
        staticContext.setNamespaceContext(m_namespaceContext);

        try {
            XPathExpressionImpl expr = (XPathExpressionImpl)xpe.compile(xpathExpression);
            XPathContextMajor context = new XPathContextMajor(nodeInfo, new Executable(m_configuration));
            // The frame must be opened before iterating so the expression's local variable slots
            // exist.
            context.openStackFrame(expr.getStackFrameMap());
            
            // The whole result is read into memory here, not left as a lazy iterator.
            return new SequenceExtent(expr.getInternalExpression().iterate(context));
        } catch (XPathExpressionException xpee) {
            // Callers handle compile errors and transform errors as one exception type.
            throw new TransformerException(xpee);
        }
    }
	
	public String computeXSLT(String doc, StreamSource xsltSS)
		throws TransformerException
	{
		StreamSource xsltDoc = new StreamSource(new StringReader(doc));
		// The stylesheet is compiled again on every call.
		Transformer transformer = m_tfrmFactory.newTransformer(xsltSS);
		StringWriter result	= new StringWriter();
		transformer.transform(xsltDoc, new StreamResult(result));
		
		return result.toString();
	}

	/**
	 * Transforms (XSLT) the document passed in with the XSLT script
	 * given. The returned string is "result tree" and not guaranteed to be an XML.
	 * If 'result tree' is required to be XML, non-well-formed result trees require
	 * that one or more extra elements must be added by the caller for example <RESULTS>.
	 * 
	 * @param  doc the document to transform
	 * @param  xsltExpression transformation script
	 * @return "result tree" in the String form 
	 */
	public String computeXSLT(String doc, String xsltExpression)
		throws TransformerException
	{
		StreamSource xsltDoc = new StreamSource(new StringReader(doc));
		StreamSource xsltSS = new StreamSource(new StringReader(xsltExpression));
		Transformer transformer = m_tfrmFactory.newTransformer(xsltSS);
		StringWriter result	= new StringWriter();
		transformer.transform(xsltDoc, new StreamResult(result));
		
		return result.toString();
	}

	/**
	 * Transforms (XSLT) the document passed in with the XSLT script
	 * given. The returned string is "result tree" and not guaranteed to be an XML.
	 * If 'result tree' is required to be XML, non-well-formed result trees require
	 * that one or more extra elements must be added by the caller for example <RESULTS>.
	 * 
	 * @param  docSource the document to transform
	 * @param  inputStream reader supplying the transformation script
	 * @return "result tree" in the String form 
	 */
	public String computeXSLT(Source docSource, Reader inputStream)
		throws TransformerException
	{
		InputSource xslt = new InputSource(inputStream);

        SAXSource xsltSS = new SAXSource(xslt);

		Transformer transformer = m_tfrmFactory.newTransformer(xsltSS);
		StringWriter result	= new StringWriter();
		transformer.transform(docSource, new StreamResult(result));
		
		return result.toString();
	}

    /**
     * Creates a Document Object Model (DOM) document from the reader stream.
     * NodeInfo is created first and then wrapped to DOM Node. 
     * @param rdr the reader from which the document is read 
     * @return the DOM document
     */
	public Document createDOMDocument(Reader rdr) throws TransformerException
	{
		NodeInfo n = createNodeInfo(rdr);
        // The parsed tree is reached through a DOM wrapper and is not copied into a separate DOM.
        Node node = (Node)NodeOverNodeInfo.wrap(n);
		return node.getOwnerDocument();
	}
	
     /**
	 * Builds a Saxon document tree from the reader stream.
	 * @param rdr the reader from which the document is read
	 * @return the root node of the built tree
	 */
	public NodeInfo createNodeInfo(Reader rdr) throws TransformerException
	{
	    SAXSource inputDocSource = new SAXSource(new InputSource(rdr));
		return m_configuration.buildDocumentTree(inputDocSource).getRootNode();
	}		

    /**
     * Wrap the nodeInfo to DOM node (for external clients)
     */
    public static Node getDOMNode(NodeInfo n){
        return (Node)NodeOverNodeInfo.wrap(n);
    }
    
    /**
     * This is a helper method to return a proper transformer factory 
     * to Saxon
     */
    public static TransformerFactory getTransformerFactory() {
        // A new factory with its own configuration. It shares nothing with XMLUtils instances, and
        // whitespace stripping is left at its default.
        TransformerFactoryImpl factory = new TransformerFactoryImpl(); 
        factory.setAttribute("http://saxon.sf.net/feature/version-warning", Boolean.FALSE);
        return factory;
    }
    
    
    /**
     * This is a helper method to return a proper SAX Parser factory 
     * based on the Xerces implementation
     */
    public static SAXParserFactory getSAXParserFactory() {
        SAXParserFactoryImpl factory = new SAXParserFactoryImpl();
        
        return factory;
    }

    /**
     * This is a helper method to return a proper DOM document builder factory 
     * based on the Xerces implementation
     */
    public static DocumentBuilderFactory getDocumentBuilderFactory() {
        return new DocumentBuilderFactoryImpl();
    }

	/**
	 * Factory for the XSLT transformers
	 */
	private TransformerFactory m_tfrmFactory;

    private NamespaceContextImpl m_namespaceContext;
    private Configuration m_configuration = new Configuration();
}
