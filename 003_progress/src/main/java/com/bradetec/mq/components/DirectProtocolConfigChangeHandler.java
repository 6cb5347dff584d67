/*
 * Reacts to configuration changes for one HTTP direct protocol entry served by an HTTPAcceptor.
 * The constructor binds the entry name and the acceptor. itemDeleted then looks up the entry's
 * HttpConfigManager on that acceptor, tells it of the deletion, and logs through the broker
 * component context.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.net.http.HttpConfigManager;

import progress.message.broker.HTTPAcceptor;
import progress.message.broker.Config;

public class DirectProtocolConfigChangeHandler implements IAttributeChangeHandler  
{
    private String m_protocolEntryName = null;
    private HTTPAcceptor m_acceptor = null;

    /**
     * Taken from BrokerComponent once, when the handler is built, not again on each call.
     */
    private IComponentContext m_context = BrokerComponent.getComponentContext();
    /**
     * Never set anywhere else in this class, so the console trace lines do not print.
     */
    private boolean TRACE = false;

   //constructor
    public DirectProtocolConfigChangeHandler(String protocolEntryName,
        HTTPAcceptor acceptor) 
    {
        m_protocolEntryName = protocolEntryName;
        m_acceptor  = acceptor;
    }
    
    /* (non-Javadoc)
     * @see com.bradetec.mf.common.config.IAttributeChangeHandler#itemDeleted()
     */
    @Override
    public void itemDeleted() 
    {
        if(TRACE) System.out.println("DirectProtocolConfigChangeHandler.itemDeleted : protocl name = " + m_protocolEntryName);

        // notify the config manager of the deletion
        HttpConfigManager configMgr = m_acceptor.getConfigManager(m_protocolEntryName);
        
        // A missing manager is only logged at INFO level; the WARNING that the entry is removed is
        // logged in both cases.
        if (configMgr != null)
        {
            configMgr.onDeleted();
        } else
        {
            m_context.logMessage("HttpDirect protocol entry \"" + m_protocolEntryName + "\" not found", Config.INFO);
        }
        m_context.logMessage("HttpDirect protocol entry \"" + m_protocolEntryName + "\" is removed", Config.WARNING);
    }

    /* (non-Javadoc)
     * @see com.bradetec.mf.common.config.IAttributeChangeHandler#itemModified(java.lang.Object)
     */
    @Override
    public void itemModified(Object newValue) 
    {
        if(TRACE) System.out.println("Entering DirectProtocolConfigChangeHandler.itemModified : protocl name = " + m_protocolEntryName);

        if(newValue == null)
        {
            return;
        }
    }
}
