/*
 * Declares the factory that supplies lists of change-handler delegates for a broker's references,
 * acceptor list and single acceptor settings. Each method takes the component context, the primary
 * broker element and a broker name. The two acceptor variants also take the primary flag and the
 * configuration element name, matching the FT pair handler constructors.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IElement;

import java.util.List;

/**
 * Factory for the creation of the IAttributeChangeHandlers to react to 
 * configuration changes.
 */
public interface IBrokerAcceptorChangeHandlerDelegateFactory
{   
    List createBrokerReferencesChangeHandlerDelegates(IComponentContext context, IElement primarybce, String bname);
    List createAcceptorsChangeHandlerDelegates(IComponentContext context, IElement primarybce, String bname, boolean primary, String configElemName);    
    List createAcceptorChangeHandlerDelegates(IComponentContext context, IElement primarybce, String bname, boolean primary, String configElemName);
}
