package com.bradetec.mq.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IRouteDirectJmsBean;
import com.bradetec.mq.mgmtapi.config.gen.impl.AbstractRouteDirectJmsBean;

/**
 * Route bean for JMS; its instance name follows the node name, as in the other direct routes.
 */
public class RouteDirectJmsBean extends AbstractRouteDirectJmsBean implements IRouteDirectJmsBean
{

    public RouteDirectJmsBean(MgmtBeanFactory mgmtBeanFactory)
    {
        super(mgmtBeanFactory);
    }

    /* (non-Javadoc)
     * @see com.bradetec.mq.mgmtapi.config.IRouteDirectJmsBean#setNodeName(java.lang.String)
     */
    public void setNodeName(String nodeName) throws MgmtException
    {
        if( !isNewBean() )
        {
            // The node name is also the bean's instance name, so it can only
            // be set on a new bean.
            
            throw new MgmtException("Can't change node name for an existing bean");
        }
        
        try
        {
            // The node/instance name of the bean is set to the node name
            String beanName         = getConfigBean().getName();
            // Same renaming as the other route beans: the folder part of the current name is kept
            // and the last segment becomes the node name.
            String beanNameBase     = beanName.substring( 0, beanName.lastIndexOf('/') + 1 );
            String fullBeanName     = beanNameBase + nodeName;
            getConfigBean().setName( fullBeanName );
        
            // Do a super call to set the NODE_NAME attribute 
            super.setNodeName(nodeName);
        }
        catch (Throwable t)
        {
            // The rename may already have happened when this fires.
            throw new MgmtException("Failed setNodeName - " + t.getMessage(), t );
        }
    }
}
