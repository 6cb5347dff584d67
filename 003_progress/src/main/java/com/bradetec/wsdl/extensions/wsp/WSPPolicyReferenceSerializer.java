/*
 * Converts PolicyReference extension elements between WSDL XML and WSPPolicyReference objects,
 * acting as both serializer and deserializer in the extension registry. Writing emits a
 * self-closing element whose attributes are the URI plus, when needed, a namespace declaration;
 * reading asks the registry for an instance of the mapped class and copies the URI attribute into
 * it.
 */
package com.bradetec.wsdl.extensions.wsp;

import java.io.PrintWriter;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.ExtensionDeserializer;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.extensions.ExtensionSerializer;
import javax.xml.namespace.QName;

import org.w3c.dom.Element;

public class WSPPolicyReferenceSerializer implements ExtensionSerializer, ExtensionDeserializer
{
   public void marshall(Class parentType,
                        QName elementType,
                        ExtensibilityElement extension,
                        PrintWriter pw,
                        Definition def,
                        ExtensionRegistry extReg) throws WSDLException 
   {
      WSPPolicyReference    ref = (WSPPolicyReference) extension;
      
      String    tagname = null;
      String    prefix = def.getPrefix(WSPConstants.NS_URI_WSP);
      boolean   namespaceNeeded = false;

      // No prefix declared for the WS-Policy namespace: use a default one and declare it inline
      if (prefix == null || prefix.length() == 0)
      {
         // The fallback prefix is declared on this element itself, so the output is still
         // well-formed when the definition binds no prefix to the WS-Policy namespace.
         prefix = "pol";
         
         tagname = prefix + ":" + WSPConstants.ELEM_POLICYREFERENCE;
         namespaceNeeded = true;
      }
      else
      {
         tagname = DOMUtils.getQualifiedValue(WSPConstants.NS_URI_WSP,
                                              WSPConstants.ELEM_POLICYREFERENCE,
                                              def);
      }
      
      // The element is indented four spaces and written without a trailing newline; it is closed
      // with /> after the attributes.
      pw.print("    <" + tagname);

      if (namespaceNeeded)
      {
         String attrName = "xmlns:" + prefix;
         String attrValue = WSPConstants.NS_URI_WSP;
         DOMUtils.printAttribute(attrName, attrValue, pw);
      }
      
      
      String    attrValue = ref.getURI();
      
      DOMUtils.printAttribute(WSPConstants.ATTR_POLICYREF_URI, attrValue, pw);
      
      pw.print("/>");
   }

   public ExtensibilityElement unmarshall(Class parentType,
                                          QName elementType,
                                          Element el,
                                          Definition def,
                                          ExtensionRegistry extReg) throws WSDLException 
   {

      // The registry creates the class that WSPUtils.registerPolicyReferenceElem mapped for this
      // parent type and element; the cast fails if some other type was mapped.
      WSPPolicyReference  ref = (WSPPolicyReference) extReg.createExtension(parentType, elementType);
      
      String uri = DOMUtils.getAttributeValue(el, WSPConstants.ATTR_POLICYREF_URI);
      // With no URI attribute the returned reference keeps a null URI.
      if (uri != null)
      {
          ref.setURI(uri);
      }

      return ref;
   }
}
