/*
 * Mirrors the external group map attributes in a local map, applies each delta to it and hands the
 * whole map to the registrar's external-domain SPI config as the group map. It then asks the
 * broker's security cache for its external users and, if there are any, has them updated so the
 * new mapping applies to them. Failures of that refresh are logged as warnings through the broker
 * component context instead of being thrown.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.security.pass.broker.ConnectionException;

import java.util.HashMap;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.Config;

/**
 * ExternalDomainGroupMapChangeHandler will react to the change of external group map attributes 
 * and update the external domain configuration accordingly
 * 
 * 
 */
class ExternalDomainGroupMapChangeHandler implements IAttributeChangeHandler {

	/**
	 * This reference is passed to setGroupMap on every change. It is null only when constructed
	 * with a null set, and then every change is ignored.
	 */
	private HashMap m_attributeSet;
	
	ExternalDomainGroupMapChangeHandler(IAttributeSet attributeSet) {
		if (attributeSet != null) {
	        m_attributeSet = attributeSet.getAttributes();
		}
	}
	
	public void itemDeleted() {
	}

	public void itemModified(Object as) {
		if (as == null || m_attributeSet == null)
	        return;

		// No attribute names are inspected, so any delta, even an empty one, leads to setGroupMap
		// and the user refresh.
		if (as instanceof IDeltaAttributeSet) {
            IDeltaAttributeSet das = (IDeltaAttributeSet)as;
            String[] deletedAttrNames = das.getDeletedAttributesNames();
            if (deletedAttrNames != null && deletedAttrNames.length > 0) {
                for (int i = 0; i < deletedAttrNames.length; i++) {
                    if (m_attributeSet.containsKey(deletedAttrNames[i])) {
                    	m_attributeSet.remove(deletedAttrNames[i]);
                    }
                }
            }
            String[] modifiedAttrNames = das.getModifiedAttributesNames();
            if (modifiedAttrNames != null && modifiedAttrNames.length > 0) {
                for (int i = 0; i < modifiedAttrNames.length; i++) {
                    try {
						// A name whose new value cannot be read is skipped and keeps its old entry
						// in the map.
						m_attributeSet.put(modifiedAttrNames[i], das.getNewValue(modifiedAttrNames[i]));
					} catch (Exception e) {
						// ignore
					}
                }
            }
            String[] newAttrNames = das.getNewAttributesNames();
            if (newAttrNames != null && newAttrNames.length > 0) {
                for (int i = 0; i < newAttrNames.length; i++) {
                    try {
						m_attributeSet.put(newAttrNames[i], das.getNewValue(newAttrNames[i]));
					} catch (Exception e) {
						// ignore
					}
                }
            }

			ExternalDomainAuthSPIConfig externalDomainAuthSPIConfig = AgentRegistrar.getExternalDomainAuthSPIConfig();
            externalDomainAuthSPIConfig.setGroupMap(m_attributeSet);
			
            // only if existing external users then update them
    		try {
                // The user list is fetched and passed straight back to updateExternalUsers; a null
                // or empty list means no update call.
                String[] extUsers = Broker.getBroker().getSecurityCache().getExternalUsers();
                if (extUsers != null && extUsers.length > 0) {
                    Broker.getBroker().getSecurityCache().updateExternalUsers(extUsers);
                }
			} catch (ConnectionException e) {
				BrokerComponent.getComponentContext().logMessage(e.getMessage(), e, Config.WARNING);
			} catch (Exception e) {
				BrokerComponent.getComponentContext().logMessage(e.getMessage(), e, Config.WARNING);
			} catch (Throwable e) {
				// Throwable is caught as well, so even Errors from the refresh are logged as
				// warnings and never propagate to the caller of itemModified.
				BrokerComponent.getComponentContext().logMessage(e.getMessage(), e, Config.WARNING);
			}
		}
	}
}
