/*
 * Keeps a local map of an attribute set's values in step with delta notifications. When the
 * EXTERNAL or AUTH_SPI attribute is touched, it pushes the result into the registrar's
 * external-domain authentication SPI config. itemModified applies deletions, then modifications,
 * then additions to the map, and records whether either key appeared in any of those name lists. A
 * changed EXTERNAL of true is treated as an AUTH_SPI change. The AUTH_SPI reference is then
 * resolved through the broker component context, its definition is copied into the config, the SPI
 * is re-initialised and a handler is bound to the definition element.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.Reference;

import java.util.ArrayList;
import java.util.HashMap;

import progress.message.broker.AgentRegistrar;

/**
 * ExternalDomainAuthSPINameChangeHandler will react to the change of external domain attributes 
 * and update the external domain configuration accordingly
 * 
 *
 */
class ExternalDomainAuthSPINameChangeHandler implements IAttributeChangeHandler {

	/**
	 * Attribute name to value map taken from the set given at construction. It stays null if that
	 * set was null, which makes itemModified a no-op. Every delta is applied to it, so the later
	 * lookups of EXTERNAL and AUTH_SPI see current values.
	 */
	private HashMap	m_attributeSet;
	
	ExternalDomainAuthSPINameChangeHandler(IAttributeSet attributeSet) {
		if (attributeSet != null) {
	        m_attributeSet = attributeSet.getAttributes();
		}
	}
	
	public void itemDeleted() {
	}

	/**
	 * Only IDeltaAttributeSet arguments are processed; any other non-null object is ignored. The
	 * three name lists are applied in a fixed order, so a name that is both deleted and newly
	 * added ends up present with its new value.
	 */
	public void itemModified(Object as) {
		if (as == null || m_attributeSet == null)
	        return;

		boolean isExternalDomainChanged = false;
		boolean isAuthSpiChanged = false;
		if (as instanceof IDeltaAttributeSet) {
            IDeltaAttributeSet das = (IDeltaAttributeSet)as;
            String[] deletedAttrNames = das.getDeletedAttributesNames();
            if (deletedAttrNames != null && deletedAttrNames.length > 0) {
                for (int i = 0; i < deletedAttrNames.length; i++) {
                    // A deleted name counts as a change only if the map held it, so deleting an
                    // EXTERNAL that was never stored triggers no reconfiguration.
                    if (m_attributeSet.containsKey(deletedAttrNames[i])) {
                    	m_attributeSet.remove(deletedAttrNames[i]);
                    	isExternalDomainChanged = checkIsIsExternalDomainChanged(deletedAttrNames, i, isExternalDomainChanged);
                    	isAuthSpiChanged = checkAuthSpiAttributeChanged(deletedAttrNames, i, isAuthSpiChanged);
                    }
                }
            }
            String[] modifiedAttrNames = das.getModifiedAttributesNames();
            if (modifiedAttrNames != null && modifiedAttrNames.length > 0) {
                for (int i = 0; i < modifiedAttrNames.length; i++) {
                    // If reading the new value throws, the name is skipped entirely: the map keeps
                    // its old value and neither flag is set from it.
                    try {
						m_attributeSet.put(modifiedAttrNames[i], das.getNewValue(modifiedAttrNames[i]));
                    	isExternalDomainChanged = checkIsIsExternalDomainChanged(modifiedAttrNames, i, isExternalDomainChanged);
                    	isAuthSpiChanged = checkAuthSpiAttributeChanged(modifiedAttrNames, i, isAuthSpiChanged);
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
                    	isExternalDomainChanged = checkIsIsExternalDomainChanged(newAttrNames, i, isExternalDomainChanged);
                    	isAuthSpiChanged = checkAuthSpiAttributeChanged(newAttrNames, i, isAuthSpiChanged);
					} catch (Exception e) {
						// ignore
					}
                }
            }
            
			// Fetched once for the EXTERNAL branch, which checks it for null; the AUTH_SPI branch
			// fetches the config again on its own.
			ExternalDomainAuthSPIConfig authConfig = AgentRegistrar.getExternalDomainAuthSPIConfig();
            String authSPIRefrenceName = null;
            String authSPIName = null;
            String	className = null;
            ArrayList classpath = null;
            
			if (isExternalDomainChanged) {
				Object obj = m_attributeSet.get("EXTERNAL");
				if (obj != null) {
					String value = (String) obj;
					// The comparison ignores case, so TRUE also enables. Enabling forces the
					// AUTH_SPI branch, so the SPI definition is loaded even when AUTH_SPI itself
					// did not change; any other non-null value clears the external domain flag.
					if (value.equalsIgnoreCase("true")) {
						isAuthSpiChanged = true;
					} else {
						if (authConfig != null) {
							authConfig.setExternalDomainFlag(false);
						}
					}
				}
			}
            
			if (isAuthSpiChanged) {
				Object obj = m_attributeSet.get("AUTH_SPI");
				if (obj != null) {
					Reference ref = null;
					IComponentContext context = BrokerComponent.getComponentContext();
					if (context != null) {
						ref = (Reference)obj;
						authSPIRefrenceName = ref == null? null : ref.getElementName();
						if (authSPIRefrenceName != null) {
							// A null element skips both the config update and the rebind below.
							IElement element = context.getConfiguration(authSPIRefrenceName, true);
							if (element != null) {
								IAttributeSet attributeSet = element.getAttributes();
								if (attributeSet != null) {
									HashMap map = attributeSet.getAttributes();
									if (map != null) {
										authSPIName = (String)map.get("AUTH_SPI_NAME");
										className = (String)map.get("CLASS_NAME");
										// CLASSPATH is expected to be an IAttributeList. A value
										// of another type prints the cast failure and leaves
										// classpath null, and that null is still stored in the
										// config.
										Object o = map.get("CLASSPATH");
										if (o != null) {
											try {
												com.bradetec.mf.common.config.IAttributeList list = (IAttributeList)o;
												if (list != null) {
													classpath = list.getItems();
												}
											} catch (ClassCastException ex) {
												ex.printStackTrace();
											}
										}
										
										// All four fields are set before initAuthenticationSPI, so
										// the SPI is initialised from the new definition. The name
										// and class are null if absent from the map.
										ExternalDomainAuthSPIConfig externalDomainAuthSPIConfig = AgentRegistrar.getExternalDomainAuthSPIConfig();
										externalDomainAuthSPIConfig.setReferenceName(authSPIRefrenceName);
										externalDomainAuthSPIConfig.setAuthSPIName(authSPIName);
										externalDomainAuthSPIConfig.setClassName(className);
										externalDomainAuthSPIConfig.setClasspath(classpath);

										AgentRegistrar.initAuthenticationSPI();
									}
								}

                                // rebind on change to get updates to SPI definition
						        ConfigurationChangeBindHelper bindHelper = BrokerComponent.getBrokerComponent().getChangeBindHelper();
						        // Rebinding runs whenever the definition element was found, even
						        // if its attribute map was missing, so later edits to the SPI
						        // definition reach a handler.
						        bindHelper.bindAuthSPIDefinationChangeHandler(attributeSet);
							}
						}
					}
				} else {
					// AUTH_SPI has no value here, so only the SPI name is cleared; the reference
					// name, class name and classpath keep their previous values.
					ExternalDomainAuthSPIConfig externalDomainAuthSPIConfig = AgentRegistrar.getExternalDomainAuthSPIConfig();
					externalDomainAuthSPIConfig.setAuthSPIName(null); // set the authSPI Name to null
				}
			}
		}	
	}

	/**
	 * Returns true if the name at index i equals EXTERNAL ignoring case, otherwise the flag passed
	 * in, so once set the flag stays set for the rest of the loops. It is called for all three
	 * name lists, not only deleted names.
	 */
	private boolean checkIsIsExternalDomainChanged(String[] deletedAttrNames, int i, boolean isExternalDomainChangedParam) {
    	boolean isExternalDomainChanged = isExternalDomainChangedParam;
		if (deletedAttrNames[i].equalsIgnoreCase("EXTERNAL")) {
    		isExternalDomainChanged = true;
    	}
		return isExternalDomainChanged;
	}
	
	/**
	 * Same sticky-flag pattern for AUTH_SPI: a false input stays false unless this name matches,
	 * and a true input is returned unchanged.
	 */
	private boolean checkAuthSpiAttributeChanged(String[] attributes, int i, boolean isAuthSpiChangedParam) {
		boolean isAuthSpiChanged = isAuthSpiChangedParam;
		if (attributes[i].equalsIgnoreCase("AUTH_SPI")) {
			isAuthSpiChanged = true;
    	}
		return isAuthSpiChanged;
	}
}
