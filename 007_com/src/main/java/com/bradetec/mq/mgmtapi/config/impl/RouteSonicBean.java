package com.bradetec.mq.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IRouteSonicBean;
import com.bradetec.mq.mgmtapi.config.gen.impl.AbstractRouteSonicBean;

/**
 * Route bean for a Sonic route; its instance name is tied to the node name.
 */
public class RouteSonicBean extends AbstractRouteSonicBean implements IRouteSonicBean
{

    public RouteSonicBean(MgmtBeanFactory mgmtBeanFactory)
    {
        super(mgmtBeanFactory);
    }

    /* (non-Javadoc)
     * @see com.bradetec.mq.mgmtapi.config.IRouteSonicBean#setNodeName(java.lang.String)
     */
    public void setNodeName(String nodeName) throws MgmtException
    {
        // Only new beans may take a node name, as it also becomes the instance name.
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
            // Folder prefix up to the last '/' is kept; e.g. "/r/old" with "b2" becomes "/r/b2".
            String beanNameBase     = beanName.substring( 0, beanName.lastIndexOf('/') + 1 );
            String fullBeanName     = beanNameBase + nodeName;
            getConfigBean().setName( fullBeanName );
        
            // Do a super call to set the NODE_NAME attribute 
            super.setNodeName(nodeName);
        }
        catch (Throwable t)
        {
            // Failures from either step come back as MgmtException; the rename is not reverted.
            throw new MgmtException("Failed setNodeName - " + t.getMessage(), t );
        }
    }

}
