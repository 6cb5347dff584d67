package com.bradetec.wsdl.extensions.wsa;

/**
 * WS-Addressing namespaces under which a WSDL may carry the Action attribute.
 */
public class WSAConstants
{
    /** WS-Addressing core namespaces: 1.0 (2005/08), 2004/08 and 2004/03 submissions. */
    public static final String[] wsaNamespaces = {
        "http://www.w3.org/2005/08/addressing",
        "http://schemas.xmlsoap.org/ws/2004/08/addressing",
        "http://schemas.xmlsoap.org/ws/2004/03/addressing"
    };

    /** WS-Addressing WSDL binding namespaces (2006/05 recommendation and 2006/02 draft). */
    public static final String[] wsaWsdlBindingNamespaces = {
        "http://www.w3.org/2006/05/addressing/wsdl",
        "http://www.w3.org/2006/02/addressing/wsdl"
    };
}
