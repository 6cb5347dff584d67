/*
 * Provides the SOAP direct route bean, with concrete content-map types that add nothing to their
 * generated bases. Its setNodeName ties the bean's instance name to the node name. It works only
 * while the bean is new, renames the config bean's last path segment, and then lets the base class
 * store NODE_NAME.
 */
package com.bradetec.mq.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IRouteDirectSoapBean;
import com.bradetec.mq.mgmtapi.config.gen.impl.AbstractRouteDirectSoapBean;

public class RouteDirectSoapBean extends AbstractRouteDirectSoapBean implements IRouteDirectSoapBean
{

    public RouteDirectSoapBean(MgmtBeanFactory mgmtBeanFactory)
    {
        super(mgmtBeanFactory);
    }

    /* (non-Javadoc)
     * @see com.bradetec.mq.mgmtapi.config.IRouteDirectSoapBean#setNodeName(java.lang.String)
     */
    public void setNodeName(String nodeName) throws MgmtException
    {
        // An existing bean is rejected before any change is made, because its name can no longer
        // follow the node name.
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
            // Everything through the last '/' is kept, so "/r/x/old" with node "n1" becomes
            // "/r/x/n1". A name with no '/' gives an empty base, and the result is just the node
            // name.
            String beanNameBase     = beanName.substring( 0, beanName.lastIndexOf('/') + 1 );
            String fullBeanName     = beanNameBase + nodeName;
            getConfigBean().setName( fullBeanName );
        
            // Do a super call to set the NODE_NAME attribute 
            super.setNodeName(nodeName);
        }
        catch (Throwable t)
        {
            // Any Throwable, including an Error, is wrapped with its message and cause. A failure
            // in the super call leaves the rename already applied.
            throw new MgmtException("Failed setNodeName - " + t.getMessage(), t );
        }
    }
    
    /**
     * Concrete map type created through the generated base. This class adds no behavior of its
     * own.
     */
    public static class RoutingDirectContentMapType extends AbstractRoutingDirectContentMapType
    							implements IRoutingDirectContentMapType
    {
        public RoutingDirectContentMapType(IMgmtBase mgmtBeanHelper, String attributeName, boolean readOnly)
        	throws MgmtException
        {
            super(mgmtBeanHelper, attributeName, readOnly);
        }
        
        
    }

    public static class RoutingDirectContentMapItemType extends AbstractRoutingDirectContentMapItemType
    							implements IRoutingDirectContentMapItemType
    {
        public RoutingDirectContentMapItemType(IMgmtBase mgmtBeanHelper, String attributeName, boolean readOnly)
        	throws MgmtException
        {
            super(mgmtBeanHelper, attributeName, readOnly);
        }
    }
}
