/*
 * Deletes a persistent routing connection from the registrar's routing configuration when its
 * config item is deleted. The connection is identified by the routing node name of the
 * RoutingConnectionInfo given at construction, and modifications are ignored.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.RoutingConnectionInfo;

/**
 *          This class deletes a persistent routing connection.
 *
 */
public class RemoveRouteChangeHandler implements IAttributeChangeHandler
    {

    /**
     * The routing connection to delete.
     */     
    private RoutingConnectionInfo          m_rci                  = null;

    /**
     * Constructor.
     * 
     * @param   rci
     */
    public RemoveRouteChangeHandler(RoutingConnectionInfo rci)
        {
        m_rci               = rci;
        }
    
    public void itemDeleted( )
        {
    	// Only the node name is used as the key for the deletion; the rest of the connection info
    	// is not consulted.
    	AgentRegistrar.getAgentRegistrar().getRoutingConfig().deleteRoutingConnection( m_rci.getRoutingNodeName() );
        // Clearing the reference means itemDeleted can run only once per handler, because a second
        // call would dereference null.
        m_rci = null;
                
        }

    public void itemModified( Object newValue )
        {
        //empty method
        }
    }
