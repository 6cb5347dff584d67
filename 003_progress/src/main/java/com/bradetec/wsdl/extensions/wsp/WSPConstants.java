/*
 * Names, as strings and QNames in the 2004 WS-Policy namespace, the PolicyReference element, its
 * URI attribute, and the PolicyURIs and PolicyRefs attributes that WSDL components can carry.
 */
package com.bradetec.wsdl.extensions.wsp;

import javax.xml.namespace.QName;

/**
* A collection of WSP constants
*/
public class WSPConstants
{
   /* Namespace for 2004 WS-Policy
    */
   public static final String   NS_URI_WSP = "http://schemas.xmlsoap.org/ws/2004/09/policy";

   /* PolicyReference element
    */
   public static final String   ELEM_POLICYREFERENCE = "PolicyReference";
   /**
    * The serializer writes and reads this attribute under this bare name, with no namespace
    * prefix.
    */
   public static final String   ATTR_POLICYREF_URI   = "URI";

   public static final String   ATTR_POLICYURIS      = "PolicyURIs";

   public static final String ATTR_POLICYREFS="PolicyRefs";


   /* QName for getting PolicyReference element
    */
   public static final QName QNAME_ELEMENT_WSP_POLICYREFERENCE =
         new QName(NS_URI_WSP, ELEM_POLICYREFERENCE);

   /**
    * WSPUtils registers this QName on abstract WSDL components as a list-of-strings attribute.
    */
   public static final QName QNAME_ATTRIBUTE_WSP_POLICYURIS =
         new QName(NS_URI_WSP, ATTR_POLICYURIS);

   public static final QName QNAME_ATTRIBUTE_WSP_POLICYREFS =
         new QName(NS_URI_WSP, ATTR_POLICYREFS);
}
