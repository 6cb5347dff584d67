// Stand-in for the runtime base of the generated XML binding classes (org.xmlsoap.schemas.ws.*) we do not have.
package org.xmlsoap.schemas.ws;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

import org.apache.xmlbeans.QNameSet;
import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlDocumentProperties;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.xml.stream.XMLInputStream;
import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

/**
 * A typed view of one node of an untyped XMLBeans store. The XML itself lives in the store (parsed
 * with XmlObject.Factory); this object only adds the typed accessors of its binding class and
 * answers schemaType() with the schema type it stands for. Objects found below it by selectPath or
 * selectChildren come back typed by their element name when the schemas declare a binding class for
 * that name (see the table below), otherwise as the store's own untyped objects.
 */
public abstract class BoundXmlObject implements XmlObject
{
    /** element name -> binding class whose objects stand for elements of that name; filled once */
    private static final Map s_bindings = new HashMap();

    private static final String WSP = "http://schemas.xmlsoap.org/ws/2004/09/policy";
    private static final String WSSP = "http://schemas.xmlsoap.org/ws/2002/12/secext";
    private static final String WSRMP = "http://schemas.xmlsoap.org/ws/2005/02/rm/policy";

    static
    {
        // The element declarations of the schemas: each element name with its binding class.
        bind(WSP, "Policy", org.xmlsoap.schemas.ws.x2004.x09.policy.PolicyDocument.Policy.class);
        bind(WSP, "All", org.xmlsoap.schemas.ws.x2004.x09.policy.OperatorContentType.class);
        bind(WSP, "ExactlyOne", org.xmlsoap.schemas.ws.x2004.x09.policy.OperatorContentType.class);
        bind(WSP, "PolicyReference", org.xmlsoap.schemas.ws.x2004.x09.policy.PolicyReferenceDocument.PolicyReference.class);
        bind(WSSP, "Integrity", org.xmlsoap.schemas.ws.x2002.x12.secext.ChallengeOrIntegrity.class);
        bind(WSSP, "Confidentiality", org.xmlsoap.schemas.ws.x2002.x12.secext.Confidentiality.class);
        bind(WSSP, "SecurityToken", org.xmlsoap.schemas.ws.x2002.x12.secext.SecurityTokenType.class);
        bind(WSSP, "MessageAge", org.xmlsoap.schemas.ws.x2002.x12.secext.MessageAgeType.class);
        bind(WSSP, "Algorithm", org.xmlsoap.schemas.ws.x2002.x12.secext.AlgorithmType.class);
        bind(WSSP, "KeyInfo", org.xmlsoap.schemas.ws.x2002.x12.secext.KeyInfoType.class);
        bind(WSSP, "MessageParts", org.xmlsoap.schemas.ws.x2002.x12.secext.XPathSoap.class);
        bind(WSSP, "UsePassword", org.xmlsoap.schemas.ws.x2002.x12.secext.impl.UsePasswordTypeImpl.class);
        bind(WSSP, "X509Extension", org.xmlsoap.schemas.ws.x2002.x12.secext.X509ExtensionType.class);
        bind(WSSP, "SubjectName", org.xmlsoap.schemas.ws.x2002.x12.secext.SubjectNameType.class);
        bind(WSSP, "TokenType", org.xmlsoap.schemas.ws.x2002.x12.secext.TokenTypeOpenEnum.class);
        bind(WSSP, "TokenIssuer", BoundXmlString.class);
        bind(WSSP, "Claims", BoundAnyType.class);
        bind(WSRMP, "RMAssertion", org.xmlsoap.schemas.ws.x2005.x02.rm.policy.RMAssertionDocument.RMAssertion.class);
        bind(WSRMP, "AcknowledgementInterval",
             org.xmlsoap.schemas.ws.x2005.x02.rm.policy.RMAssertionDocument.RMAssertion.AcknowledgementInterval.class);
        bind(WSRMP, "BaseRetransmissionInterval",
             org.xmlsoap.schemas.ws.x2005.x02.rm.policy.RMAssertionDocument.RMAssertion.BaseRetransmissionInterval.class);
        bind(WSRMP, "ExponentialBackoff",
             org.xmlsoap.schemas.ws.x2005.x02.rm.policy.RMAssertionDocument.RMAssertion.ExponentialBackoff.class);
        bind(WSRMP, "InactivityTimeout",
             org.xmlsoap.schemas.ws.x2005.x02.rm.policy.RMAssertionDocument.RMAssertion.InactivityTimeout.class);
    }

    private static void bind(String uri, String localName, Class bindingClass)
    {
        s_bindings.put(new QName(uri, localName), bindingClass);
    }

    protected final XmlObject m_xml;

    protected BoundXmlObject(XmlObject xml)
    {
        m_xml = xml;
    }

    /**
     * Makes a schema type that answers its name, the document element of a document type, and the
     * Java class bound to it. The other questions of a compiled schema have no answer here.
     */
    protected static SchemaType schemaType(final QName name, final QName documentElement, final Class javaClass)
    {
        InvocationHandler handler = new InvocationHandler()
        {
            public Object invoke(Object proxy, Method method, Object[] args)
            {
                String m = method.getName();
                if (m.equals("getName"))
                {
                    return name;
                }
                if (m.equals("getDocumentElementName"))
                {
                    return documentElement;
                }
                if (m.equals("isDocumentType"))
                {
                    return Boolean.valueOf(documentElement != null);
                }
                if (m.equals("isAnonymousType"))
                {
                    return Boolean.valueOf(name == null);
                }
                if (m.equals("getJavaClass"))
                {
                    return javaClass;
                }
                if (m.equals("getFullJavaName"))
                {
                    return javaClass.getName();
                }
                if (m.equals("equals"))
                {
                    return Boolean.valueOf(proxy == args[0]);
                }
                if (m.equals("hashCode"))
                {
                    return Integer.valueOf(System.identityHashCode(proxy));
                }
                if (m.equals("toString"))
                {
                    if (name != null)
                    {
                        return "T=" + name.getLocalPart() + "@" + name.getNamespaceURI();
                    }
                    if (documentElement != null)
                    {
                        return "D=" + documentElement.getLocalPart() + "@" + documentElement.getNamespaceURI();
                    }
                    return javaClass.getName();
                }
                // Any other SchemaType question throws here, unlike a compiled XMLBeans schema
                // type, which answers all of them.
                throw new UnsupportedOperationException("SchemaType." + m + " of " + javaClass.getName());
            }
        };
        return (SchemaType)Proxy.newProxyInstance(BoundXmlObject.class.getClassLoader(),
                                                 new Class[] { SchemaType.class }, handler);
    }

    /**
     * Returns the typed view of a store object: the binding class registered for its element name,
     * or the store object itself.
     */
    public static XmlObject wrap(XmlObject xml)
    {
        if (xml == null || xml instanceof BoundXmlObject)
        {
            return xml;
        }
        QName name = elementName(xml);
        Class c = (name == null) ? null : (Class)s_bindings.get(name);
        // Only element names in the table come back typed, whereas XMLBeans types every element
        // its compiled schemas declare.
        return (c == null) ? xml : newBinding(c, xml);
    }

    protected static XmlObject[] wrap(XmlObject[] xml)
    {
        XmlObject[] result = new XmlObject[xml.length];
        for (int i = 0; i < xml.length; i++)
        {
            result[i] = wrap(xml[i]);
        }
        return result;
    }

    protected static BoundXmlObject newBinding(Class c, XmlObject xml)
    {
        try
        {
            Constructor ctor = c.getDeclaredConstructor(new Class[] { XmlObject.class });
            ctor.setAccessible(true);
            return (BoundXmlObject)ctor.newInstance(new Object[] { xml });
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Cannot bind " + c.getName() + ": " + e);
        }
    }

    /** the store object behind a typed view, or the object itself */
    protected static XmlObject unwrap(XmlObject o)
    {
        return (o instanceof BoundXmlObject) ? ((BoundXmlObject)o).m_xml : o;
    }

    /** the element name of a store object, null for a document or attribute */
    protected static QName elementName(XmlObject xml)
    {
        XmlCursor c = xml.newCursor();
        try
        {
            return c.isStart() ? c.getName() : null;
        }
        finally
        {
            c.dispose();
        }
    }

    //
    // Helpers for the typed accessors of the binding classes.
    //

    /** parses a document and checks that its root element is the one the document type names */
    protected static XmlObject parseDocument(XmlObject xml, QName root) throws XmlException
    {
        XmlCursor c = xml.newCursor();
        try
        {
            QName found = c.toFirstChild() ? c.getName() : null;
            if (!root.equals(found))
            {
                throw new XmlException("Element " + (found == null ? "(none)" : found.getLocalPart() + "@"
                                       + found.getNamespaceURI()) + " is not a valid " + root.getLocalPart()
                                       + "@" + root.getNamespaceURI() + " document or a valid substitution.");
            }
        }
        finally
        {
            c.dispose();
        }
        return xml;
    }

    /** the child elements of the given name, each as an object of the given binding class */
    protected XmlObject[] children(QName name, Class c)
    {
        XmlObject[] raw = m_xml.selectChildren(name);
        XmlObject[] result = (XmlObject[])java.lang.reflect.Array.newInstance(c, raw.length);
        for (int i = 0; i < raw.length; i++)
        {
            result[i] = newBinding(c, raw[i]);
        }
        return result;
    }

    /** the i-th child element of the given name; throws IndexOutOfBoundsException if there is none */
    protected XmlObject child(QName name, Class c, int i)
    {
        XmlObject[] raw = m_xml.selectChildren(name);
        if (i < 0 || i >= raw.length)
        {
            throw new IndexOutOfBoundsException();
        }
        return newBinding(c, raw[i]);
    }

    /** the first child element of the given name, or null */
    protected XmlObject firstChild(QName name, Class c)
    {
        XmlObject[] raw = m_xml.selectChildren(name);
        return (raw.length == 0) ? null : newBinding(c, raw[0]);
    }

    /** appends a new empty child element of the given name and returns it */
    protected XmlObject addNewChild(QName name, Class c)
    {
        XmlCursor cursor = m_xml.newCursor();
        try
        {
            cursor.toEndToken();
            cursor.beginElement(name);
            cursor.toParent();
            return newBinding(c, cursor.getObject());
        }
        finally
        {
            cursor.dispose();
        }
    }

    /** the text of an unqualified attribute, or null */
    protected String attributeText(String localName)
    {
        XmlCursor c = m_xml.newCursor();
        try
        {
            return c.getAttributeText(new QName("", localName));
        }
        finally
        {
            c.dispose();
        }
    }

    protected boolean isSetAttribute(String localName)
    {
        return attributeText(localName) != null;
    }

    /** an attribute of QName type, its prefix resolved at this element; null if absent */
    protected QName attributeQName(String localName)
    {
        String text = attributeText(localName);
        return (text == null) ? null : resolveQName(text.trim());
    }

    protected BigInteger attributeInteger(String localName)
    {
        String text = attributeText(localName);
        return (text == null) ? null : new BigInteger(text.trim());
    }

    /** the text content of this element */
    protected String text()
    {
        XmlCursor c = m_xml.newCursor();
        try
        {
            return c.getTextValue();
        }
        finally
        {
            c.dispose();
        }
    }

    /** resolves prefix:local against the namespaces in scope at this element */
    protected QName resolveQName(String text)
    {
        int colon = text.indexOf(':');
        String prefix = (colon < 0) ? "" : text.substring(0, colon);
        String local = text.substring(colon + 1);
        XmlCursor c = m_xml.newCursor();
        try
        {
            // An unbound prefix gives the empty namespace here, where XMLBeans rejects the QName
            // value.
            String uri = c.namespaceForPrefix(prefix);
            return new QName(uri == null ? "" : uri, local, prefix);
        }
        finally
        {
            c.dispose();
        }
    }

    //
    // XmlObject, on the store object
    //

    public abstract SchemaType schemaType();

    /**
     * This validates the untyped store object against its own type, not against this class's
     * schemaType() as a generated XMLBeans class would.
     */
    public boolean validate()
    {
        return m_xml.validate();
    }

    public boolean validate(XmlOptions options)
    {
        return m_xml.validate(options);
    }

    public XmlObject[] selectPath(String path)
    {
        return wrap(m_xml.selectPath(path));
    }

    public XmlObject[] selectPath(String path, XmlOptions options)
    {
        return wrap(m_xml.selectPath(path, options));
    }

    public XmlObject[] execQuery(String query)
    {
        return wrap(m_xml.execQuery(query));
    }

    public XmlObject[] execQuery(String query, XmlOptions options)
    {
        return wrap(m_xml.execQuery(query, options));
    }

    /**
     * The result comes from the store object and is not wrapped as a typed view, unlike XMLBeans,
     * which returns an object of the new type's Java class.
     */
    public XmlObject changeType(SchemaType newType)
    {
        return m_xml.changeType(newType);
    }

    public XmlObject substitute(QName name, SchemaType newType)
    {
        return m_xml.substitute(name, newType);
    }

    public boolean isNil()
    {
        return m_xml.isNil();
    }

    public void setNil()
    {
        m_xml.setNil();
    }

    public String toString()
    {
        return m_xml.toString();
    }

    public boolean isImmutable()
    {
        return m_xml.isImmutable();
    }

    /** replaces the content (attributes and children) of this element with a copy of the other's */
    public XmlObject set(XmlObject source)
    {
        m_xml.set(unwrap(source));
        return this;
    }

    /** a copy of this object's content in a new store, typed as this object */
    public XmlObject copy()
    {
        return newBinding(getClass(), m_xml.copy());
    }

    public XmlObject copy(XmlOptions options)
    {
        return newBinding(getClass(), m_xml.copy(options));
    }

    public boolean valueEquals(XmlObject obj)
    {
        return m_xml.valueEquals(unwrap(obj));
    }

    public int valueHashCode()
    {
        return m_xml.valueHashCode();
    }

    public int compareTo(Object obj)
    {
        return m_xml.compareTo((obj instanceof XmlObject) ? unwrap((XmlObject)obj) : obj);
    }

    public int compareValue(XmlObject obj)
    {
        return m_xml.compareValue(unwrap(obj));
    }

    public XmlObject[] selectChildren(QName elementName)
    {
        return wrap(m_xml.selectChildren(elementName));
    }

    public XmlObject[] selectChildren(String elementUri, String elementLocalName)
    {
        return wrap(m_xml.selectChildren(elementUri, elementLocalName));
    }

    public XmlObject[] selectChildren(QNameSet elementNameSet)
    {
        return wrap(m_xml.selectChildren(elementNameSet));
    }

    /**
     * Attributes come back as the store's untyped objects, not typed as XMLBeans would give them.
     */
    public XmlObject selectAttribute(QName attributeName)
    {
        return m_xml.selectAttribute(attributeName);
    }

    public XmlObject selectAttribute(String attributeUri, String attributeLocalName)
    {
        return m_xml.selectAttribute(attributeUri, attributeLocalName);
    }

    public XmlObject[] selectAttributes(QNameSet attributeNameSet)
    {
        return m_xml.selectAttributes(attributeNameSet);
    }

    //
    // XmlTokenSource, on the store object
    //

    public Object monitor()
    {
        return m_xml.monitor();
    }

    public XmlDocumentProperties documentProperties()
    {
        return m_xml.documentProperties();
    }

    public XmlCursor newCursor()
    {
        return m_xml.newCursor();
    }

    public XMLInputStream newXMLInputStream()
    {
        return m_xml.newXMLInputStream();
    }

    public XMLStreamReader newXMLStreamReader()
    {
        return m_xml.newXMLStreamReader();
    }

    public String xmlText()
    {
        return m_xml.xmlText();
    }

    public InputStream newInputStream()
    {
        return m_xml.newInputStream();
    }

    public Reader newReader()
    {
        return m_xml.newReader();
    }

    public Node newDomNode()
    {
        return m_xml.newDomNode();
    }

    public Node getDomNode()
    {
        return m_xml.getDomNode();
    }

    public void save(ContentHandler ch, LexicalHandler lh) throws SAXException
    {
        m_xml.save(ch, lh);
    }

    public void save(File file) throws IOException
    {
        m_xml.save(file);
    }

    public void save(OutputStream os) throws IOException
    {
        m_xml.save(os);
    }

    public void save(Writer w) throws IOException
    {
        m_xml.save(w);
    }

    public XMLInputStream newXMLInputStream(XmlOptions options)
    {
        return m_xml.newXMLInputStream(options);
    }

    public XMLStreamReader newXMLStreamReader(XmlOptions options)
    {
        return m_xml.newXMLStreamReader(options);
    }

    public String xmlText(XmlOptions options)
    {
        return m_xml.xmlText(options);
    }

    public InputStream newInputStream(XmlOptions options)
    {
        return m_xml.newInputStream(options);
    }

    public Reader newReader(XmlOptions options)
    {
        return m_xml.newReader(options);
    }

    public Node newDomNode(XmlOptions options)
    {
        return m_xml.newDomNode(options);
    }

    public void save(ContentHandler ch, LexicalHandler lh, XmlOptions options) throws SAXException
    {
        m_xml.save(ch, lh, options);
    }

    public void save(File file, XmlOptions options) throws IOException
    {
        m_xml.save(file, options);
    }

    public void save(OutputStream os, XmlOptions options) throws IOException
    {
        m_xml.save(os, options);
    }

    public void save(Writer w, XmlOptions options) throws IOException
    {
        m_xml.save(w, options);
    }

    public void dump()
    {
        m_xml.dump();
    }
}
