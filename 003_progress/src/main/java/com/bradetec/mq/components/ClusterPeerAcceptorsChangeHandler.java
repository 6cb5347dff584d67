/*
 * Refreshes a broker's peer information when the acceptor lists on its configuration element
 * change. Only modified attribute names are examined. New or deleted names, and changes to any
 * other attribute, leave the peer information as it is. The refresh itself is
 * ClusterPeerBrokerReferencesChangeHandler.refreshPeerInfo.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.IElement;

public class ClusterPeerAcceptorsChangeHandler implements IAttributeChangeHandler
{
    private String m_configElemName = "";

    private String m_bname;

    private IElement m_primarybce;

    private IComponentContext m_context = null;

	private BrokerComponent m_component;

    ClusterPeerAcceptorsChangeHandler(IComponentContext context, IElement primarybce,
							 String bname, boolean primary, String configElemName)
    {
        m_context = context;
        m_primarybce = primarybce;
		m_bname = bname;
		m_configElemName = configElemName;
		m_component = BrokerComponent.getBrokerComponent();
    }

    @Override
    public void itemDeleted()
    {
    }
    

	@Override
	public void itemModified(Object newValue)
    {
        IDeltaAttributeSet delta = (IDeltaAttributeSet) newValue;

        String[] modifiedAttributes = delta.getModifiedAttributesNames();


        for (int i = 0; i < modifiedAttributes.length; i++)
        {
            // The refresh rebuilds the whole peer entry from current configuration, so it runs
            // once and returns even if both ACCEPTORS and DEFAULT_ACCEPTORS changed.
            if (modifiedAttributes[i].equals("ACCEPTORS") ||
                modifiedAttributes[i].equals("DEFAULT_ACCEPTORS"))
            {
                ClusterPeerBrokerReferencesChangeHandler.refreshPeerInfo(m_component, m_context, m_primarybce, m_bname);
                return;
            }
        }
    }

}
