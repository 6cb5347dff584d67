/*
 * Gives typed access to the settings of a direct SOAP route by mapping each property to a fixed
 * attribute key and passing it to the string, integer, boolean, set and metadata helpers inherited
 * from MgmtBeanBase. Several string properties have a second getter that catches
 * AttributeNotFoundException and returns the caller's backup value; every other MgmtException
 * still propagates. The direct content map is reached through a map wrapper built on each call,
 * and its entries are sub-beans that each hold a JMS type and an HTTP type. No fields are declared
 * here, so every value read or written goes through the inherited attribute store.
 */
package com.bradetec.mq.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtMapBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mq.mgmtapi.config.IRouteDirectSoapBean;
import com.bradetec.mq.mgmtapi.config.constants.IRouteDirectSoapConstants;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractRouteDirectSoapBean;
import com.bradetec.mq.mgmtapi.config.impl.RouteDirectSoapBean;

/**
 * Abstract base that the concrete RouteDirectSoapBean extends; the map accessors below build
 * RouteDirectSoapBean's nested types, so callers receive those concrete wrappers rather than the
 * abstract ones declared in this file.
 */
public abstract class AbstractRouteDirectSoapBean extends MgmtBeanBase implements IRouteDirectSoapConstants, IRouteDirectSoapBean
{
	/**
	 * Only forwards the factory to the base class; this class adds no state of its own to
	 * initialise.
	 */
	public AbstractRouteDirectSoapBean( MgmtBeanFactory beanFactory )
	{
		super(beanFactory);
	}
	
    public String getContentReplyUserName() throws MgmtException
    {
        return getStringAttribute( "CONTENT_REPLY_USER_NAME" );
    }
    
    /**
     * Only AttributeNotFoundException falls back to the backup, so getContentReplyUserName("anon")
     * returns "anon" when the attribute is absent, while any other MgmtException from the lookup
     * still reaches the caller.
     */
    public String getContentReplyUserName( String backup ) throws MgmtException
    {
        try
        {
            return getStringAttribute( "CONTENT_REPLY_USER_NAME" );   
        }
        catch ( AttributeNotFoundException ex )
        {
            return backup;
        }
    }
    
    public void setContentReplyUserName( String contentReplyUserName ) throws MgmtException
    {
        setStringAttribute("CONTENT_REPLY_USER_NAME", contentReplyUserName);
    }
    
    public IMgmtAttributeMetaData getContentReplyUserNameMetaData() throws MgmtException
    {
        return getAttributeMetaData("CONTENT_REPLY_USER_NAME");
    }
    /**
     * The proxy password is read and written as a plain string attribute; nothing in this class
     * transforms it.
     */
    public String getProxyPassword() throws MgmtException
    {
        return getStringAttribute( "PROXY_PASSWORD" );
    }
    
    /**
     * Same fallback rule as the other backup getters: only a missing attribute yields the backup.
     */
    public String getProxyPassword( String backup ) throws MgmtException
    {
        try
        {
            return getStringAttribute( "PROXY_PASSWORD" );   
        }
        catch ( AttributeNotFoundException ex )
        {
            return backup;
        }
    }
    
    public void setProxyPassword( String proxyPassword ) throws MgmtException
    {
        setStringAttribute("PROXY_PASSWORD", proxyPassword);
    }
    
    public IMgmtAttributeMetaData getProxyPasswordMetaData() throws MgmtException
    {
        return getAttributeMetaData("PROXY_PASSWORD");
    }
    /**
     * Integer properties return a primitive and have no backup overload, so a caller who wants a
     * default must catch the exception itself.
     */
    public int getContentReplyTimeout() throws MgmtException
    {
        return getIntegerAttribute( "CONTENT_REPLY_TIMEOUT" );
    }
    /**
     * The value is passed through unchanged; any range rule would have to come from the attribute
     * metadata or the base class, not from this setter.
     */
    public void setContentReplyTimeout( int contentReplyTimeout ) throws MgmtException
    {
        setIntegerAttribute("CONTENT_REPLY_TIMEOUT", contentReplyTimeout);
    }
    
    public IMgmtAttributeMetaData getContentReplyTimeoutMetaData() throws MgmtException
    {
        return getAttributeMetaData("CONTENT_REPLY_TIMEOUT");
    }
    public String getProxyUserName() throws MgmtException
    {
        return getStringAttribute( "PROXY_USER_NAME" );
    }
    
    public String getProxyUserName( String backup ) throws MgmtException
    {
        try
        {
            return getStringAttribute( "PROXY_USER_NAME" );   
        }
        catch ( AttributeNotFoundException ex )
        {
            return backup;
        }
    }
    
    public void setProxyUserName( String proxyUserName ) throws MgmtException
    {
        setStringAttribute("PROXY_USER_NAME", proxyUserName);
    }
    
    public IMgmtAttributeMetaData getProxyUserNameMetaData() throws MgmtException
    {
        return getAttributeMetaData("PROXY_USER_NAME");
    }
    /**
     * Boolean properties, like the integer ones, have no backup overload.
     */
    public boolean getContentReply() throws MgmtException
    {
        return getBooleanAttribute( "CONTENT_REPLY" );
    }
    public void setContentReply( boolean contentReply ) throws MgmtException
    {
        setBooleanAttribute("CONTENT_REPLY", contentReply);
    }
    
    public IMgmtAttributeMetaData getContentReplyMetaData() throws MgmtException
    {
        return getAttributeMetaData("CONTENT_REPLY");
    }
    /**
     * A new wrapper is built on every call, with this bean as container and false as the create
     * flag, so the DIRECT_CONTENT_MAP element is not created as needed. No setter exists; entries
     * are changed through the returned map's addItem and deleteItem.
     */
    public IRouteDirectSoapBean.IRoutingDirectContentMapType getDirectContentMap() throws MgmtException
    {
        return new RouteDirectSoapBean.RoutingDirectContentMapType(this, "DIRECT_CONTENT_MAP", false);
    }        
    
    public IMgmtAttributeMetaData getDirectContentMapMetaData() throws MgmtException
    {
        return getAttributeMetaData("DIRECT_CONTENT_MAP");
    }
    public boolean getGroupByUrl() throws MgmtException
    {
        return getBooleanAttribute( "GROUP_BY_URL" );
    }
    public void setGroupByUrl( boolean groupByUrl ) throws MgmtException
    {
        setBooleanAttribute("GROUP_BY_URL", groupByUrl);
    }
    
    public IMgmtAttributeMetaData getGroupByUrlMetaData() throws MgmtException
    {
        return getAttributeMetaData("GROUP_BY_URL");
    }
    /**
     * The one-way retry count is stored as given; this layer applies no check, so zero or negative
     * values pass through to the base class.
     */
    public int getOnewayRetryCount() throws MgmtException
    {
        return getIntegerAttribute( "ONEWAY_RETRY_COUNT" );
    }
    public void setOnewayRetryCount( int onewayRetryCount ) throws MgmtException
    {
        setIntegerAttribute("ONEWAY_RETRY_COUNT", onewayRetryCount);
    }
    
    public IMgmtAttributeMetaData getOnewayRetryCountMetaData() throws MgmtException
    {
        return getAttributeMetaData("ONEWAY_RETRY_COUNT");
    }
    public String getProxyUrl() throws MgmtException
    {
        return getStringAttribute( "PROXY_URL" );
    }
    
    /**
     * Returns the backup only when PROXY_URL is missing; other failures propagate.
     */
    public String getProxyUrl( String backup ) throws MgmtException
    {
        try
        {
            return getStringAttribute( "PROXY_URL" );   
        }
        catch ( AttributeNotFoundException ex )
        {
            return backup;
        }
    }
    
    public void setProxyUrl( String proxyUrl ) throws MgmtException
    {
        setStringAttribute("PROXY_URL", proxyUrl);
    }
    
    public IMgmtAttributeMetaData getProxyUrlMetaData() throws MgmtException
    {
        return getAttributeMetaData("PROXY_URL");
    }
    public int getOnewayTimeout() throws MgmtException
    {
        return getIntegerAttribute( "ONEWAY_TIMEOUT" );
    }
    public void setOnewayTimeout( int onewayTimeout ) throws MgmtException
    {
        setIntegerAttribute("ONEWAY_TIMEOUT", onewayTimeout);
    }
    
    public IMgmtAttributeMetaData getOnewayTimeoutMetaData() throws MgmtException
    {
        return getAttributeMetaData("ONEWAY_TIMEOUT");
    }
    /**
     * Plain broker getter; a missing attribute surfaces as the exception from getStringAttribute.
     */
    public String getBroker() throws MgmtException
    {
        return getStringAttribute( "BROKER" );
    }
    
    /**
     * Backup overload for the broker with the same AttributeNotFoundException-only fallback.
     */
    public String getBroker( String backup ) throws MgmtException
    {
        try
        {
            return getStringAttribute( "BROKER" );   
        }
        catch ( AttributeNotFoundException ex )
        {
            return backup;
        }
    }
    
    public void setBroker( String broker ) throws MgmtException
    {
        setStringAttribute("BROKER", broker);
    }
    
    public IMgmtAttributeMetaData getBrokerMetaData() throws MgmtException
    {
        return getAttributeMetaData("BROKER");
    }
    /**
     * Unlike most string properties here, the node name has no backup overload, so callers must
     * handle a missing attribute themselves.
     */
    public String getNodeName() throws MgmtException
    {
        return getStringAttribute( "NODE_NAME" );
    }
    public void setNodeName( String nodeName ) throws MgmtException
    {
        setStringAttribute("NODE_NAME", nodeName);
    }
    
    public IMgmtAttributeMetaData getNodeNameMetaData() throws MgmtException
    {
        return getAttributeMetaData("NODE_NAME");
    }
    public int getContentReplyRetryCount() throws MgmtException
    {
        return getIntegerAttribute( "CONTENT_REPLY_RETRY_COUNT" );
    }
    public void setContentReplyRetryCount( int contentReplyRetryCount ) throws MgmtException
    {
        setIntegerAttribute("CONTENT_REPLY_RETRY_COUNT", contentReplyRetryCount);
    }
    
    public IMgmtAttributeMetaData getContentReplyRetryCountMetaData() throws MgmtException
    {
        return getAttributeMetaData("CONTENT_REPLY_RETRY_COUNT");
    }
    /**
     * Read-only here: there is no setter for DIRECT_TYPE, only a getter and its metadata.
     */
    public String getDirectType() throws MgmtException
    {
        return getStringAttribute( "DIRECT_TYPE" );
    }
    public IMgmtAttributeMetaData getDirectTypeMetaData() throws MgmtException
    {
        return getAttributeMetaData("DIRECT_TYPE");
    }
    public String getUrl() throws MgmtException
    {
        return getStringAttribute( "URL" );
    }
    public void setUrl( String url ) throws MgmtException
    {
        setStringAttribute("URL", url);
    }
    
    public IMgmtAttributeMetaData getUrlMetaData() throws MgmtException
    {
        return getAttributeMetaData("URL");
    }
    /**
     * DIRECT_FACTORY is also read-only in this class, exposed only through a getter and its
     * metadata.
     */
    public String getDirectFactory() throws MgmtException
    {
        return getStringAttribute( "DIRECT_FACTORY" );
    }
    public IMgmtAttributeMetaData getDirectFactoryMetaData() throws MgmtException
    {
        return getAttributeMetaData("DIRECT_FACTORY");
    }
    public String getUserName() throws MgmtException
    {
        return getStringAttribute( "USER_NAME" );
    }
    
    /**
     * Backup getter for the user name; only a missing attribute returns the backup.
     */
    public String getUserName( String backup ) throws MgmtException
    {
        try
        {
            return getStringAttribute( "USER_NAME" );   
        }
        catch ( AttributeNotFoundException ex )
        {
            return backup;
        }
    }
    
    public void setUserName( String userName ) throws MgmtException
    {
        setStringAttribute("USER_NAME", userName);
    }
    
    public IMgmtAttributeMetaData getUserNameMetaData() throws MgmtException
    {
        return getAttributeMetaData("USER_NAME");
    }
    /**
     * The retry interval is an integer attribute passed straight to and from the base class, with
     * no unit conversion here.
     */
    public int getRetryInterval() throws MgmtException
    {
        return getIntegerAttribute( "RETRY_INTERVAL" );
    }
    public void setRetryInterval( int retryInterval ) throws MgmtException
    {
        setIntegerAttribute("RETRY_INTERVAL", retryInterval);
    }
    
    public IMgmtAttributeMetaData getRetryIntervalMetaData() throws MgmtException
    {
        return getAttributeMetaData("RETRY_INTERVAL");
    }
    public String getUserPassword() throws MgmtException
    {
        return getStringAttribute( "USER_PASSWORD" );
    }
    
    /**
     * Backup getter for the user password; any MgmtException other than AttributeNotFoundException
     * still propagates.
     */
    public String getUserPassword( String backup ) throws MgmtException
    {
        try
        {
            return getStringAttribute( "USER_PASSWORD" );   
        }
        catch ( AttributeNotFoundException ex )
        {
            return backup;
        }
    }
    
    public void setUserPassword( String userPassword ) throws MgmtException
    {
        setStringAttribute("USER_PASSWORD", userPassword);
    }
    
    public IMgmtAttributeMetaData getUserPasswordMetaData() throws MgmtException
    {
        return getAttributeMetaData("USER_PASSWORD");
    }
    // Map definitions
    public static class AbstractRoutingDirectContentMapType extends MgmtMapBase implements IAbstractRouteDirectSoapBean.IAbstractRoutingDirectContentMapType
    {
        /**
         * The create flag is passed through to MgmtMapBase; getDirectContentMap passes false.
         */
        public AbstractRoutingDirectContentMapType( IMgmtBase container, String elementName, boolean createElementAsNeeded )
        throws MgmtException
        {
            super( container, elementName, createElementAsNeeded );
        }    
           
        /**
         * Wraps the entry with the given id and passes false, so the item element is not created
         * on demand. A fresh wrapper is returned on every call.
         */
        public IRouteDirectSoapBean.IRoutingDirectContentMapItemType getItem(String id) throws MgmtException
        {
            return new RouteDirectSoapBean.RoutingDirectContentMapItemType(this, id, false);
        }
        
        /**
         * Unlike getItem, passes true so the element may be created, and uses the fixed element
         * name item instead of an id; the name later given to addItem is a separate argument.
         */
        public IRouteDirectSoapBean.IRoutingDirectContentMapItemType createItem() throws MgmtException
	    {
			return new RouteDirectSoapBean.RoutingDirectContentMapItemType(this, "item", true);
	    }	       
        
        /**
         * Delegates to MgmtMapBase.add, so how a repeated or null name is handled is decided
         * there, not here.
         */
        public void addItem( String name, IRouteDirectSoapBean.IRoutingDirectContentMapItemType item ) throws MgmtException
        {
            super.add(name, item); 
        }
        
        /**
         * Removal by name is left entirely to MgmtMapBase.delete.
         */
        public void deleteItem( String name ) throws MgmtException
        {
            super.delete(name); 
        }
        
        /**
         * Metadata is looked up under item, the same element name createItem uses for new entries.
         */
        public IMgmtAttributeMetaData getItemMetaData() throws MgmtException
        {
            return getAttributeMetaData("item");
        }
    }

    /**
     * One map entry, stored as a sub-bean of its map, carrying two string attributes. Neither has
     * a backup getter, so a missing value surfaces as an exception.
     */
    public static class AbstractRoutingDirectContentMapItemType extends MgmtSubBeanBase implements IAbstractRouteDirectSoapBean.IAbstractRoutingDirectContentMapItemType
    {
        /**
         * Receives the map as container; getItem passes false and createItem passes true for the
         * create flag.
         */
        public AbstractRoutingDirectContentMapItemType( IMgmtBase container, String elementName, boolean createElementAsNeeded )
        throws MgmtException
        {
            super( container, elementName, createElementAsNeeded );
        }    
           
        /**
         * Reads JMS_TYPE from this entry's own sub-bean, not from the enclosing route bean.
         */
        public String getJmsType() throws MgmtException
        {
            return getStringAttribute("JMS_TYPE");
        }
        public void setJmsType( String jmsType ) throws MgmtException
        {
            setStringAttribute("JMS_TYPE", jmsType);
        }
        
        public IMgmtAttributeMetaData getJmsTypeMetaData() throws MgmtException
        {
            return getAttributeMetaData("JMS_TYPE");
        }
        /**
         * HTTP_TYPE is held per entry alongside JMS_TYPE; the two attributes are read and written
         * independently of each other.
         */
        public String getHttpType() throws MgmtException
        {
            return getStringAttribute("HTTP_TYPE");
        }
        public void setHttpType( String httpType ) throws MgmtException
        {
            setStringAttribute("HTTP_TYPE", httpType);
        }
        
        public IMgmtAttributeMetaData getHttpTypeMetaData() throws MgmtException
        {
            return getAttributeMetaData("HTTP_TYPE");
        }
    }
}
