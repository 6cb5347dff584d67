/*
 * Provides a direct route bean whose instance name is kept equal to its node name, together with
 * concrete content-map types. setNodeName runs only on a bean that is still new. It swaps the last
 * path segment of the config bean name for the node name, then lets the base class store the
 * NODE_NAME attribute. Because of this order, the bean name and the attribute always change
 * together.
 */
package com.bradetec.mq.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IRouteDirectBean;
import com.bradetec.mq.mgmtapi.config.gen.impl.AbstractRouteDirectBean;

public class RouteDirectBean extends AbstractRouteDirectBean implements IRouteDirectBean
{

    public RouteDirectBean(MgmtBeanFactory mgmtBeanFactory)
    {
        super(mgmtBeanFactory);
    }

    /* (non-Javadoc)
     * @see com.bradetec.mq.mgmtapi.config.IRouteDirectBean#setNodeName(java.lang.String)
     */
    public void setNodeName(String nodeName) throws MgmtException
    {
        // isNewBean is checked before anything is changed, so an existing bean keeps both its name
        // and its attribute.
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
            // Keeps everything up to and including the last '/' and replaces the tail, so
            // "/a/b/old" with node "x" becomes "/a/b/x". With no '/', lastIndexOf gives -1, the
            // base is empty and the whole name becomes the node name.
            String beanNameBase     = beanName.substring( 0, beanName.lastIndexOf('/') + 1 );
            String fullBeanName     = beanNameBase + nodeName;
            getConfigBean().setName( fullBeanName );
        
            // Do a super call to set the NODE_NAME attribute 
            super.setNodeName(nodeName);
        }
        catch (Throwable t)
        {
            // Any failure, including a runtime one, comes back as MgmtException with the cause
            // attached. If only the super call fails, the rename has already taken place.
            throw new MgmtException("Failed setNodeName - " + t.getMessage(), t );
        }
    }
    
    public static class RoutingDirectContentMapType extends AbstractRoutingDirectContentMapType
    							implements IRoutingDirectContentMapType
    {
        public RoutingDirectContentMapType(IMgmtBase mgmtBeanHelper, String attributeName, boolean readOnly)
        	throws MgmtException
        {
            super(mgmtBeanHelper, attributeName, readOnly);
        }
        
        /**
         * Passes straight to the base addItem, but its signature accepts only content map items.
         */
        public void addItem(String key, IRoutingDirectContentMapItemType item) throws MgmtException
        {
        	super.addItem(key, item);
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
