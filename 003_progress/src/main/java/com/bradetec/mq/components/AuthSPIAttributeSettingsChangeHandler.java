package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeSet;

import java.util.HashMap;

import progress.message.broker.AgentRegistrar;

/**
 * AuthSPIAttributeSettingsChangeHandler reacts to changes of the connection parameters of the
 * external domain's authentication SPI (AUTH_SPI_CONNECTION_PARAMETERS): the external domain
 * configuration gets the new parameters and the SPI is created again with them.
 */
class AuthSPIAttributeSettingsChangeHandler implements IAttributeChangeHandler {

	/**
	 * Cached copy of the connection parameters, updated in place from each delta.
	 */
	private HashMap m_attributeSet;

	AuthSPIAttributeSettingsChangeHandler(IAttributeSet attributeSet) {
		if (attributeSet != null) {
			// With a null set, the map stays null and itemModified does nothing for the lifetime
			// of the handler.
			m_attributeSet = attributeSet.getAttributes();
		}
	}

	public void itemDeleted() {
	}

	public void itemModified(Object as) {
		// Values that are not an IDeltaAttributeSet are ignored.
		if (as == null || m_attributeSet == null)
			return;

		if (as instanceof IDeltaAttributeSet) {
			IDeltaAttributeSet das = (IDeltaAttributeSet)as;
			String[] deletedAttrNames = das.getDeletedAttributesNames();
			if (deletedAttrNames != null) {
				// Deletions are applied first, then modifications, then additions. A name that is
				// both deleted and new in one delta ends up present.
				for (int i = 0; i < deletedAttrNames.length; i++) {
					m_attributeSet.remove(deletedAttrNames[i]);
				}
			}
			String[] modifiedAttrNames = das.getModifiedAttributesNames();
			if (modifiedAttrNames != null) {
				for (int i = 0; i < modifiedAttrNames.length; i++) {
					// If a new value cannot be read, the old value stays in the map.
					try {
						m_attributeSet.put(modifiedAttrNames[i], das.getNewValue(modifiedAttrNames[i]));
					} catch (Exception e) {
						// ignore
					}
				}
			}
			String[] newAttrNames = das.getNewAttributesNames();
			if (newAttrNames != null) {
				for (int i = 0; i < newAttrNames.length; i++) {
					try {
						m_attributeSet.put(newAttrNames[i], das.getNewValue(newAttrNames[i]));
					} catch (Exception e) {
						// ignore
					}
				}
			}

			// The SPI is rebuilt on every delta, including one that changed nothing.
			ExternalDomainAuthSPIConfig externalDomainAuthSPIConfig = AgentRegistrar.getExternalDomainAuthSPIConfig();
			if (externalDomainAuthSPIConfig == null)
				return;
			// The whole cached map is handed over, not just the delta.
			externalDomainAuthSPIConfig.setAttributeSettings(m_attributeSet);
			AgentRegistrar.initAuthenticationSPI();
		}
	}
}
