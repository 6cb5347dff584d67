/*
 * Keeps prefix-to-URI bindings in one Hashtable and serves them through both JAXP NamespaceContext
 * lookups and Saxon's NamespaceResolver. Construction and clearNamespaces reset the table to a
 * fixed set of bindings: xml, xsl, saxon, xs and an empty prefix bound to an empty URI. After
 * that, declareNamespace adds or overwrites entries. Reverse lookups scan every entry.
 */
package com.bradetec.ws.util.xml;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

import net.sf.saxon.om.NamespaceResolver;

public class NamespaceContextImpl implements NamespaceContext, NamespaceResolver
{   
    public NamespaceContextImpl()
    {
        clearNamespaces();
    }
    
    public final void clearNamespaces()
    {
        // Any caller-declared bindings are dropped here before the defaults are restored.
        namespacesByPrefix_.clear();
        declareNamespace(XMLConstants.XML_NS_PREFIX, XMLConstants.XML_NS_URI);
        declareNamespace("xsl", "http://www.w3.org/1999/XSL/Transform");
        declareNamespace("saxon", "http://saxon.sf.net/");
        declareNamespace("xs", "http://www.w3.org/2001/XMLSchema");
        // Binding "" to "" makes a default-namespace lookup return an empty string rather than
        // null.
        declareNamespace("", "");
    }
    
    public void declareNamespace(String prefix, String uri) throws IllegalArgumentException
    {
        if (prefix != null && uri != null) 
        {
            // Redeclaring a prefix, including a built-in one, replaces its earlier URI.
            namespacesByPrefix_.put(prefix, uri);
        } 
        else 
        {
            throw new IllegalArgumentException("Namespace prefix or uri is null");
        }    
    }
 

/* Interface: NamespaceContext */

    /**
     * Not thread safe if user is adding new namespaces
     *
     * @param prefix to get the namespace for
     * @return namespace corresponding to the prefix or null if not found
     */
    public String getNamespaceURI(String prefix)
    {
        return (String) namespacesByPrefix_.get(prefix);
    } // end getNamespaceURI()

    /**
     * Not thread safe if user is adding new namespaces
     *
     * @param uri namespace to get a prefix for
     * @return a prefix bound to the namespace or null if not found
     */
    public String getPrefix(String  uri)
    {
        if (uri != null) 
        {
            // Hashtable key order is unspecified, so if several prefixes share a URI, which one is
            // returned is not fixed.
            Enumeration prefixes = namespacesByPrefix_.keys();
            while (prefixes.hasMoreElements()) 
            {
                String prefix = (String)prefixes.nextElement();
                String uriForPrefix = (String) namespacesByPrefix_.get(prefix);
                if (uriForPrefix.equals(uri)) 
                {
                    return prefix;
                }
            }
        }
        return null;
    } // end getPrefix()

    public Iterator getPrefixes(String uri)
    { 
        ArrayList prefixList = new ArrayList();
        // A null uri yields an empty iterator, not null.
        if (uri != null) 
        {
            Enumeration prefixes = namespacesByPrefix_.keys();
            while (prefixes.hasMoreElements()) 
            {
                String prefix = (String)prefixes.nextElement();
                String uriForPrefix = (String) namespacesByPrefix_.get(prefix);
                if (uriForPrefix.equals(uri)) 
                {
                    prefixList.add(prefix);
                }
            }
        } 
        return prefixList.iterator();
    } // end getPrefixes()

    
/* NamespaceResolver */
    
    public Iterator iteratePrefixes()
    { 
        ArrayList prefixList = new ArrayList();
        // The keys are copied into a list, so the returned iterator does not see later
        // declarations.
        Enumeration prefixes = namespacesByPrefix_.keys();
        while (prefixes.hasMoreElements()) 
        {
        	String prefix = (String)prefixes.nextElement();
            prefixList.add(prefix);
        }
        return prefixList.iterator();
    }
    
    public String getURIForPrefix(String prefix, boolean useDefault) 
    {
        // Prefix must be non-null. For "" with useDefault false, the answer is "" without a
        // lookup. Otherwise the table decides, which still gives "" unless the empty prefix was
        // redeclared.
        if (prefix.length() == 0 && !useDefault) 
        {
            return "";
        } 
        else
            return (String) namespacesByPrefix_.get(prefix);
    }

    private Hashtable namespacesByPrefix_ 	= new Hashtable();  
}
