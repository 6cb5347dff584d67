/*
 * Refreshes a broker's peer information whenever its watched configuration element is modified,
 * whatever the delta contains. It delegates to
 * ClusterPeerBrokerReferencesChangeHandler.refreshPeerInfo with the context, element and broker
 * name captured at construction.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IElement;

public class ClusterPeerAcceptorChangeHandler implements IAttributeChangeHandler
{
    private String m_configElemName = "";

    private String m_bname;

    private IElement m_primarybce;

    private IComponentContext m_context = null;

	private BrokerComponent m_component;

    ClusterPeerAcceptorChangeHandler(IComponentContext context, IElement primarybce,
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
    

	/**
	 * The delta is not inspected. Every modification triggers a full refresh, and deletion of the
	 * item does nothing.
	 */
	@Override
	public void itemModified(Object newValue)
    {
		ClusterPeerBrokerReferencesChangeHandler.refreshPeerInfo(m_component, m_context, m_primarybce, m_bname);
    }
}
