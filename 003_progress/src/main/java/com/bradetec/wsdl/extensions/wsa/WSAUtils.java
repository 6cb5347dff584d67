package com.bradetec.wsdl.extensions.wsa;

import javax.wsdl.Input;
import javax.wsdl.Output;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.xml.namespace.QName;

/**
 * Adds WS-Addressing Action attribute types to a WSDL4J extension registry so the reader keeps
 * them as typed extension attributes.
 */
public class WSAUtils
{

/**
 * Register the WS-Addressing extensions with the specified registry.
 */
    public static void register(ExtensionRegistry extreg)
    {
        // register on the input element
        registerWSAActionAttr(extreg, Input.class);
        // register on the output element
        registerWSAActionAttr(extreg, Output.class);
    }


    /* Register all supported WSA Action attribute extensions with the specified registry.
     * The attribute is registered as a string-typed extension attribute (type 0).
     */
    private static void registerWSAActionAttr(ExtensionRegistry reg, Class parentType)
    {
        // One registration per supported namespace, so an Action attribute is recognized whichever
        // namespace version the document uses.
        for (String supportedNamespace : WSAConstants.wsaNamespaces)
        {
            reg.registerExtensionAttributeType(parentType,
                                               new QName(supportedNamespace, "Action"),
                                               0);
        }
        
        // Also register the attribute under the WSA WSDL binding namespaces.
        for (String supportedWsaWsdlBindingNamespace : WSAConstants.wsaWsdlBindingNamespaces)
        {
            // The same local name under each binding namespace; a namespace missing from both
            // lists leaves its attribute unregistered.
            reg.registerExtensionAttributeType(parentType,
                                               new QName(supportedWsaWsdlBindingNamespace, "Action"),
                                               0);
        }
    }

}
