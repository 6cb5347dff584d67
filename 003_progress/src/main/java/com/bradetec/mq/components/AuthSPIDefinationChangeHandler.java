package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeSet;

import java.util.ArrayList;
import java.util.HashMap;

import progress.message.broker.AgentRegistrar;

/**
 * AuthSPIDefinationChangeHandler reacts to changes of the authentication SPI definition the
 * external domain references (AUTH_SPI_NAME, CLASS_NAME, CLASSPATH): the external domain
 * configuration gets the new definition and the SPI is created again from it.
 */
class AuthSPIDefinationChangeHandler implements IAttributeChangeHandler {

	/**
	 * Cached copy of the SPI definition attributes, updated in place from each delta.
	 */
	private HashMap m_attributeSet;

	AuthSPIDefinationChangeHandler(IAttributeSet attributeSet) {
		if (attributeSet != null) {
			m_attributeSet = attributeSet.getAttributes();
		}
	}

	public void itemDeleted() {
	}

	public void itemModified(Object as) {
		if (as == null || m_attributeSet == null)
			return;

		if (as instanceof IDeltaAttributeSet) {
			IDeltaAttributeSet das = (IDeltaAttributeSet)as;
			// This flag keeps the SPI from being rebuilt for a delta that changes nothing. A
			// deletion counts only if the name was present.
			boolean changed = false;
			String[] deletedAttrNames = das.getDeletedAttributesNames();
			if (deletedAttrNames != null) {
				for (int i = 0; i < deletedAttrNames.length; i++) {
					if (m_attributeSet.remove(deletedAttrNames[i]) != null)
						changed = true;
				}
			}
			String[] modifiedAttrNames = das.getModifiedAttributesNames();
			if (modifiedAttrNames != null) {
				for (int i = 0; i < modifiedAttrNames.length; i++) {
					try {
						m_attributeSet.put(modifiedAttrNames[i], das.getNewValue(modifiedAttrNames[i]));
						// Any successful put counts, even one that stores an equal value.
						changed = true;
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
						changed = true;
					} catch (Exception e) {
						// ignore
					}
				}
			}
			// The SPI is rebuilt only when the cached definition actually changed.
			if (!changed)
				return;

			ExternalDomainAuthSPIConfig externalDomainAuthSPIConfig = AgentRegistrar.getExternalDomainAuthSPIConfig();
			if (externalDomainAuthSPIConfig == null)
				return;

			ArrayList classpath = null;
			// If CLASSPATH is absent or not a list, the classpath is set to null.
			Object o = m_attributeSet.get("CLASSPATH");
			if (o instanceof IAttributeList) {
				classpath = ((IAttributeList)o).getItems();
			}
			// All three fields are set before initAuthenticationSPI so the new SPI is created from
			// one consistent definition.
			externalDomainAuthSPIConfig.setAuthSPIName((String)m_attributeSet.get("AUTH_SPI_NAME"));
			// A value that is not a String throws ClassCastException at this cast.
			externalDomainAuthSPIConfig.setClassName((String)m_attributeSet.get("CLASS_NAME"));
			externalDomainAuthSPIConfig.setClasspath(classpath);

			// This runs only after all three fields have been set.
			AgentRegistrar.initAuthenticationSPI();
		}
	}
}
