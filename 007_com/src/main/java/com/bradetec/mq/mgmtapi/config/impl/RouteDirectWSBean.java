/*
 * Provides the web-service direct route bean and the concrete WSS, WSRM, credentials and
 * content-map types it exposes. setNodeName follows the same rule as the other direct routes: only
 * a new bean can take a node name, and the node name also becomes the last segment of the bean's
 * instance name before NODE_NAME is stored. RoutesBean.validateRouteBean calls getWssParameters on
 * this bean by reflection and then reads the credentials type to check the token passwords.
 */
package com.bradetec.mq.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IRouteDirectWSBean;
import com.bradetec.mq.mgmtapi.config.gen.impl.AbstractRouteDirectWSBean;

public class RouteDirectWSBean extends AbstractRouteDirectWSBean implements IRouteDirectWSBean
{

    public RouteDirectWSBean(MgmtBeanFactory mgmtBeanFactory)
    {
        super(mgmtBeanFactory);
    }

    /* (non-Javadoc)
     * @see com.bradetec.mq.mgmtapi.config.IRouteDirectWSBean#setNodeName(java.lang.String)
     */
    public void setNodeName(String nodeName) throws MgmtException
    {
        // Checked first, so an existing bean's name and NODE_NAME are both left unchanged.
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
            // Swaps only the segment after the last '/', so "/p/q/old" with node "ws1" becomes
            // "/p/q/ws1". With no '/', the whole name is replaced.
            String beanNameBase     = beanName.substring( 0, beanName.lastIndexOf('/') + 1 );
            String fullBeanName     = beanNameBase + nodeName;
            getConfigBean().setName( fullBeanName );
        
            // Do a super call to set the NODE_NAME attribute 
            super.setNodeName(nodeName);
        }
        catch (Throwable t)
        {
            // Every failure in the rename or the super call is wrapped here, and the rename may
            // already be done when the super call throws.
            throw new MgmtException("Failed setNodeName - " + t.getMessage(), t );
        }
    }

    public static class WssType  extends AbstractWssType implements IWssType
    {
        /**
         * The third argument is named isNew here but is passed on unchanged in the base's third
         * position.
         */
        public WssType(IMgmtBase base, String name, boolean isNew ) throws MgmtException
        {
            super(base, name, isNew );
        }
    }
    
    public static class WsrmType  extends AbstractWsrmType implements IWsrmType
    {
        public WsrmType(IMgmtBase base, String name, boolean isNew ) throws MgmtException
        {
            super(base, name, isNew );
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
    }
    
    /**
     * RoutesBean reads the user name, alias and password getters through this type. A getter that
     * throws is taken there as an unset value.
     */
    public static class CredentialsType extends AbstractCredentialsType implements ICredentialsType
    {
        public CredentialsType(IMgmtBase base, String name, boolean isNew ) throws MgmtException
        {
            super(base, name, isNew );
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
