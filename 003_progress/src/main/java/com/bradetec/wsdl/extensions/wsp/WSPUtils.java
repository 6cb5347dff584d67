/*
 * Adds WS-Policy support to a WSDL extension registry. Service, port and binding-side components
 * get a PolicyReference child element, read and written by WSPPolicyReferenceSerializer. Port
 * types, operations, messages, inputs, outputs and faults instead get a PolicyURIs attribute.
 * Callers pass a registry before parsing or writing, so that these extensions are recognised.
 */
package com.bradetec.wsdl.extensions.wsp;

import javax.wsdl.Binding;
import javax.wsdl.BindingFault;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Fault;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Output;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.extensions.ExtensionRegistry;

public class WSPUtils 
{     
   /**
    * Register the WS-Policy extensions with the specified registry.
    */
   public static void register(ExtensionRegistry extreg)
   {     
      registerPolicyReferenceElem(extreg, Service.class);
      registerPolicyReferenceElem(extreg, Port.class);
      registerPolicyReferenceElem(extreg, Binding.class);
      
      registerPolicyURIsAttr(extreg, PortType.class);
      registerPolicyURIsAttr(extreg, Operation.class);
      
      registerPolicyReferenceElem(extreg, BindingOperation.class);
      
      registerPolicyURIsAttr(extreg, Message.class);
      
      registerPolicyReferenceElem(extreg, BindingInput.class);
      registerPolicyURIsAttr(extreg, Input.class);
      
      registerPolicyReferenceElem(extreg, BindingOutput.class);
      registerPolicyURIsAttr(extreg, Output.class);
      
      registerPolicyReferenceElem(extreg, BindingFault.class);
      registerPolicyURIsAttr(extreg, Fault.class);
   }
   
   
   /* Register a WSP PolicyReference element extension with the specified registry.
    */
   public static void registerPolicyReferenceElem(ExtensionRegistry reg, Class parentType)
   {
      // The deserializer, the serializer and the implementation class are all keyed by the same
      // parent type and element QName, so the createExtension call in unmarshall returns a
      // WSPPolicyReferenceImpl.
      reg.registerDeserializer(parentType,
                               WSPConstants.QNAME_ELEMENT_WSP_POLICYREFERENCE,
                               new WSPPolicyReferenceSerializer());

      reg.registerSerializer(parentType,
                             WSPConstants.QNAME_ELEMENT_WSP_POLICYREFERENCE,
                             new WSPPolicyReferenceSerializer());

      reg.mapExtensionTypes(parentType,
                            WSPConstants.QNAME_ELEMENT_WSP_POLICYREFERENCE,
                            WSPPolicyReferenceImpl.class);
   }
   
   
   /* Register the PolicyURIs attribute as a list-of-strings extension attribute (type 2).
    */
   public static void registerPolicyURIsAttr(ExtensionRegistry reg, Class parentType)
   {
      // Type 2 is the registry's list-of-strings code, so an attribute value such as "#p1 #p2" is
      // read as two separate URIs.
      reg.registerExtensionAttributeType(parentType,
                                         WSPConstants.QNAME_ATTRIBUTE_WSP_POLICYURIS,
                                         2);
   }
}
