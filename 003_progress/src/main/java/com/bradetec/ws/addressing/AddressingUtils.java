/*
 * Checks namespace and URI strings against fixed sets of addressing values, and derives addressing
 * names from a given namespace. A static block fills five lookup sets once, when the class loads.
 * Each is* method is a plain set lookup, so it matches only on exact, case-sensitive equality, and
 * for a null argument HashSet.contains simply returns false. getDefaultNS reads a system property
 * each time it is called, and the last two methods build their result from whatever namespace they
 * are passed.
 */
package com.bradetec.ws.addressing;

import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.QName;

public class AddressingUtils
{
    public static final String NS_ADDRESSING_WSDL_2006_05 = "http://www.w3.org/2006/05/addressing/wsdl";
    public static final String NS_ADDRESSING_WSDL_2006_02 = "http://www.w3.org/2006/02/addressing/wsdl";
    public static final String NS_ADDRESSING_WSDL_2005_03 = "http://www.w3.org/2005/03/addressing";
    public static final String NS_ADDRESSING_WSDL_2005_02 = "http://www.w3.org/2005/02/addressing";
    public static final String NS_ADDRESSING_WSDL_2004_12 = "http://www.w3.org/2004/12/addressing";

    /**
     * These sets are private and are filled only in the static block below, so after class loading
     * the lookup methods only read them.
     */
    private static final Set ADDRESSING_NS_SET = new HashSet();
    private static final Set ADDRESSING_FAULT_SET  = new HashSet();
    private static final Set ADDRESSING_ANON_URI_SET  = new HashSet();
    private static final Set ADDRESSING_NONE_URI_SET = new HashSet();
    private static final Set ADDRESSING_WSDL_NS_SET = new HashSet();

    static
    {
        ADDRESSING_NS_SET.add("http://schemas.xmlsoap.org/ws/2003/03/addressing");
        ADDRESSING_NS_SET.add("http://schemas.xmlsoap.org/ws/2004/03/addressing");
        ADDRESSING_NS_SET.add("http://schemas.xmlsoap.org/ws/2004/08/addressing");
        ADDRESSING_NS_SET.add("http://www.w3.org/2005/08/addressing");

        ADDRESSING_FAULT_SET.add("http://schemas.xmlsoap.org/ws/2003/03/addressing/fault");
        ADDRESSING_FAULT_SET.add("http://schemas.xmlsoap.org/ws/2004/03/addressing/fault");
        ADDRESSING_FAULT_SET.add("http://schemas.xmlsoap.org/ws/2004/08/addressing/fault");
        ADDRESSING_FAULT_SET.add("http://www.w3.org/2005/08/addressing/fault");

        ADDRESSING_ANON_URI_SET.add("http://schemas.xmlsoap.org/ws/2003/03/addressing/role/anonymous");
        ADDRESSING_ANON_URI_SET.add("http://schemas.xmlsoap.org/ws/2004/03/addressing/role/anonymous");
        ADDRESSING_ANON_URI_SET.add("http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous");
        ADDRESSING_ANON_URI_SET.add("http://www.w3.org/2005/08/addressing/anonymous");

        // Only one value is registered, so isNoneURI is true for exactly that one string.
        ADDRESSING_NONE_URI_SET.add("http://www.w3.org/2005/08/addressing/none");

        // This list repeats the five public NS_ADDRESSING_WSDL_* constants by value rather than by
        // reference, so a change to one of them must be copied here by hand.
        ADDRESSING_WSDL_NS_SET.add("http://www.w3.org/2006/05/addressing/wsdl");
        ADDRESSING_WSDL_NS_SET.add("http://www.w3.org/2006/02/addressing/wsdl");
        ADDRESSING_WSDL_NS_SET.add("http://www.w3.org/2005/03/addressing");
        ADDRESSING_WSDL_NS_SET.add("http://www.w3.org/2005/02/addressing");
        ADDRESSING_WSDL_NS_SET.add("http://www.w3.org/2004/12/addressing");
    }

    /**
     * When the property is set, its value is returned unchecked, even if it is empty. The property
     * is not cached, so a later System.setProperty changes the result of the next call.
     */
    public static String getDefaultNS()
    {
        String nsURI = System.getProperty("addressing.namespace.URI");
        if (nsURI != null)
        {
            return nsURI;
        }

        return "http://schemas.xmlsoap.org/ws/2004/08/addressing";
    }

    public static boolean isAddressingNS(String s)
    {
        return ADDRESSING_NS_SET.contains(s);
    }

    public static boolean isNoneURI(String s)
    {
        return ADDRESSING_NONE_URI_SET.contains(s);
    }

    public static boolean isAnonymousURI(String s)
    {
        return ADDRESSING_ANON_URI_SET.contains(s);
    }
    
    public static boolean isFaultURI(String s)
    {
    	return ADDRESSING_FAULT_SET.contains(s);
    }

    public static boolean isAddressingWSDLNS(String s)
    {
         return ADDRESSING_WSDL_NS_SET.contains(s);
    }

    /**
     * Only the one namespace tested here gets the local name "Response"; every other namespace,
     * including unknown ones, gets "Reply". A null nsURI throws NullPointerException, because
     * equals is called on it.
     */
    public static QName getResponseRelationshipType(String nsURI)
    {
        if ( nsURI.equals("http://schemas.xmlsoap.org/ws/2003/03/addressing") )
            return new QName(nsURI, "Response");
        return new QName(nsURI, "Reply");
    }

    /**
     * For the namespace tested here a fixed URI is returned; any other input has "/role/anonymous"
     * appended, which for the three older entries gives the matching value in the anonymous set. A
     * null input is concatenated as the text "null".
     */
    public static String getAnonymousRoleURI(String namespaceURI)
    {
        if ("http://www.w3.org/2005/08/addressing".equals(namespaceURI)) {
            return "http://www.w3.org/2005/08/addressing/anonymous";
        } else {
            return namespaceURI + "/role/anonymous";
        }
    }
}
