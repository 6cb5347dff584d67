package com.bradetec.wsdl.extensions.wsp;

import java.io.PrintWriter;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * DOM helpers for the WS-Policy WSDL extension (de)serializers; the
 * qualified-name and attribute printing come from WSDL4J's own DOM utilities.
 */
public class DOMUtils
{
   /**
    * The prefixed name ("prefix:localPart") of a name in the given namespace, using
    * the prefix the definition declares for it.
    */
   public static String getQualifiedValue(String namespaceURI, String localPart, Definition def)
      throws WSDLException
   {
      // Errors from the WSDL4J prefix lookup surface as its WSDLException.
      return com.ibm.wsdl.util.xml.DOMUtils.getQualifiedValue(namespaceURI, localPart, def);
   }

   /**
    * Prints ' name="value"' with the value XML-escaped; nothing for a null value.
    */
   public static void printAttribute(String name, String value, PrintWriter pw)
   {
      com.ibm.wsdl.util.xml.DOMUtils.printAttribute(name, value, pw);
   }

   /**
    * The value of the attribute, or null if the element does not have it.
    */
   public static String getAttributeValue(Element el, String attrName)
   {
      // getAttributeNode tells a missing attribute (null) apart from an empty one ("");
      // getAttribute would report both as "".
      Attr attr = el.getAttributeNode(attrName);
      return attr == null ? null : attr.getValue();
   }
}
