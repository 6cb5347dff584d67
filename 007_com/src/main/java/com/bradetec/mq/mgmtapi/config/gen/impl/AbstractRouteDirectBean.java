package com.bradetec.mq.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtMapBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mq.mgmtapi.config.IRouteDirectBean;
import com.bradetec.mq.mgmtapi.config.constants.IRouteDirectConstants;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractRouteDirectBean;
import com.bradetec.mq.mgmtapi.config.impl.RouteDirectBean;

/**
 * OneWay Bean
 *
 */
public abstract class AbstractRouteDirectBean extends MgmtBeanBase
    implements IRouteDirectConstants, IRouteDirectBean
{
    /**
     * Subclasses supply the concrete bean; all attribute access goes through the factory-backed
     * base, keyed by the attribute names used below.
     */
    public AbstractRouteDirectBean( MgmtBeanFactory factory )
    {
        super( factory );
    }

    /**
     * Inner class representing DIRECT_CONTENT_MAP
     *
     */
    static public class AbstractRoutingDirectContentMapType extends MgmtMapBase
        implements IAbstractRouteDirectBean.IAbstractRoutingDirectContentMapType
    {
        /**
         * The create flag is passed through unchanged; false wraps an existing DIRECT_CONTENT_MAP
         * and true asks the base to create one.
         */
        public AbstractRoutingDirectContentMapType( IMgmtBase parent, String type, boolean create ) throws MgmtException
        {
            super( parent, type, create );
        }

        /**
         * Read an item from this map
         *
         * @return the named item
         * @param name The name of the item to get
         * @throws MgmtException if read error occurs
         */
        public IRouteDirectBean.IRoutingDirectContentMapItemType getItem( String name ) throws MgmtException
        {
            // Returns a new wrapper on each call, with create set to false, so it refers to an
            // existing entry under name rather than adding one. Use createItem for new entries.
            return new RouteDirectBean.RoutingDirectContentMapItemType( this, name, false );
        }

        /**
         * Create a new item for this map
         *
         * @return the new item
         * @throws MgmtException if create error occurs
         */
        public IRouteDirectBean.IRoutingDirectContentMapItemType createItem() throws MgmtException
        {
            // Builds the item against the "item" attribute type with create set to true. The item
            // belongs to no map key until it is passed to addItem with a name.
            return new RouteDirectBean.RoutingDirectContentMapItemType( this, "item", true );
        }

        /**
         * Add an item to this map
         *
         * @param name The name of the item to add
         * @param value The item to add
         * @throws MgmtException if attribute doesn't exist or error occur
         */
        public void addItem( String name, IRouteDirectBean.IRoutingDirectContentMapItemType value ) throws MgmtException
        {
            // The map key comes from name, not from the item, so a value from createItem can be
            // stored under any key.
            super.add(name, value);
        }

        /**
         * Delete an item from this map
         *
         * @param name The name of the item to delete
         * @throws MgmtException if attribute doesn't exist or error occurs
         */
        public void deleteItem( String name ) throws MgmtException
        {
            // Any failure, such as an unknown name, surfaces as MgmtException from the base.
            super.delete(name);
        }

        /**
         * getItemMetaData
         *
         * @exception MgmtException
         * @return IMgmtAttributeMetaData
         */
        public IMgmtAttributeMetaData getItemMetaData() throws MgmtException
        {
          // All entries share the metadata of the "item" type, so no per-key lookup is needed.
          return getAttributeMetaData("item");
        }
    }


    /**
     * Inner class representing a DIRECT_CONTENT_MAP item
     *
     */
    static public class AbstractRoutingDirectContentMapItemType extends MgmtSubBeanBase
        implements IAbstractRouteDirectBean.IAbstractRoutingDirectContentMapItemType
    {
        /**
         * A sub-bean whose attributes live under its parent map. create has the same meaning as in
         * the map constructor.
         */
        public AbstractRoutingDirectContentMapItemType( IMgmtBase parent, String type, boolean create ) throws MgmtException
        {
            super( parent, type, create );
        }

        /**
         * Get JMS_TYPE
         *
         * @return Property value
         */
        public String getJmsType() throws MgmtException
        {
            // The attribute name must match the item schema exactly; a misspelling only fails at
            // run time.
            return getStringAttribute( "JMS_TYPE" );
        }

        /**
         * Set JMS_TYPE
         *
         * @param newJmsType property value
         */
        public void setJmsType( String newJmsType ) throws MgmtException
        {
            setStringAttribute("JMS_TYPE", newJmsType );
        }

        /**
         * getJmsTypeMetaData
         * @return IMgmtAttributeMetaData
         */
        public IMgmtAttributeMetaData getJmsTypeMetaData() throws MgmtException
        {
                return getAttributeMetaData("JMS_TYPE");
        }

        /**
         * Get HTTP_TYPE
         *
         * @return Property value
         */
        public String getHttpType() throws MgmtException
        {
            // Read separately from JMS_TYPE; nothing here ties the two values together.
            return getStringAttribute( "HTTP_TYPE" );
        }

        /**
         * Set HTTP_TYPE
         *
         * @param newHttpType property value
         */
        public void setHttpType( String newHttpType ) throws MgmtException
        {
            setStringAttribute("HTTP_TYPE", newHttpType );
        }

        /**
         * getHttpTypeMetaData
         * @return IMgmtAttributeMetaData
         */
        public IMgmtAttributeMetaData getHttpTypeMetaData() throws MgmtException
        {
                return getAttributeMetaData("HTTP_TYPE");
        }

    }

    ///////////////////////////////// OneWay Attributes /////////////////////////////////

    /**
     * Get CONTENT_REPLY_USER_NAME
     *
     * @return Property value
     */
    public String getContentReplyUserName() throws MgmtException
    {
        // Throws if the attribute is missing; use the overload taking a default to tolerate
        // absence.
        return getStringAttribute( "CONTENT_REPLY_USER_NAME" );
    }

    /**
     * Get CONTENT_REPLY_USER_NAME or return the default if not found
     *
     * @param defValue default value
     * @return Property value or defValue if not found
     */
    public String getContentReplyUserName(String defValue) throws MgmtException
    {
        try {
            // Only AttributeNotFoundException is mapped to defValue; every other MgmtException
            // still propagates to the caller.
            return getStringAttribute("CONTENT_REPLY_USER_NAME" );
        } catch (AttributeNotFoundException anfex ) {
            // defValue is returned as given, including null.
            return defValue;
        }
    }
    /**
     * Set CONTENT_REPLY_USER_NAME
     *
     * @param newContentReplyUserName property value
     */
    public void setContentReplyUserName( String newContentReplyUserName ) throws MgmtException
    {
        setStringAttribute( "CONTENT_REPLY_USER_NAME" , newContentReplyUserName );
    }

    /**
     * getContentReplyUserNameMetaData
     * @return IMgmtAttributeMetaData
     */
    public IMgmtAttributeMetaData getContentReplyUserNameMetaData() throws MgmtException
    {
            return getAttributeMetaData( "CONTENT_REPLY_USER_NAME" );
    }


    /**
     * Get PROXY_PASSWORD
     *
     * @return Property value
     */
    public String getProxyPassword() throws MgmtException
    {
        // Same missing-attribute rule as the other single-argument getters: absence throws instead
        // of returning null.
        return getStringAttribute( "PROXY_PASSWORD" );
    }

    /**
     * Get PROXY_PASSWORD or return the default if not found
     *
     * @param defValue default value
     * @return Property value or defValue if not found
     */
    public String getProxyPassword(String defValue) throws MgmtException
    {
        try {
            // As with the other defaulting getters, only a missing attribute yields defValue.
            return getStringAttribute("PROXY_PASSWORD" );
        } catch (AttributeNotFoundException anfex ) {
            return defValue;
        }
    }
    /**
     * Set PROXY_PASSWORD
     *
     * @param newProxyPassword property value
     */
    public void setProxyPassword( String newProxyPassword ) throws MgmtException
    {
        setStringAttribute( "PROXY_PASSWORD" , newProxyPassword );
    }

    /**
     * getProxyPasswordMetaData
     * @return IMgmtAttributeMetaData
     */
    public IMgmtAttributeMetaData getProxyPasswordMetaData() throws MgmtException
    {
            return getAttributeMetaData( "PROXY_PASSWORD" );
    }


    /**
     * Get CONTENT_REPLY_TIMEOUT
     *
     * @return Property value
     */
    public int getContentReplyTimeout() throws MgmtException
    {
        // Returns a primitive int, so there is no null for "unset". There is also no defaulting
        // overload, so a missing value throws.
        return getIntegerAttribute( "CONTENT_REPLY_TIMEOUT" );
    }

    /**
     * Set CONTENT_REPLY_TIMEOUT
     *
     * @param newContentReplyTimeout property value
     */
    public void setContentReplyTimeout( int newContentReplyTimeout ) throws MgmtException
    {
        setIntegerAttribute( "CONTENT_REPLY_TIMEOUT" , newContentReplyTimeout );
    }

    /**
     * getContentReplyTimeoutMetaData
     * @return IMgmtAttributeMetaData
     */
    public IMgmtAttributeMetaData getContentReplyTimeoutMetaData() throws MgmtException
    {
            return getAttributeMetaData( "CONTENT_REPLY_TIMEOUT" );
    }


    /**
     * Get PROXY_USER_NAME
     *
     * @return Property value
     */
    public String getProxyUserName() throws MgmtException
    {
        return getStringAttribute( "PROXY_USER_NAME" );
    }

    /**
     * Get PROXY_USER_NAME or return the default if not found
     *
     * @param defValue default value
     * @return Property value or defValue if not found
     */
    public String getProxyUserName(String defValue) throws MgmtException
    {
        try {
            return getStringAttribute("PROXY_USER_NAME" );
        } catch (AttributeNotFoundException anfex ) {
            return defValue;
        }
    }
    /**
     * Set PROXY_USER_NAME
     *
     * @param newProxyUserName property value
     */
    public void setProxyUserName( String newProxyUserName ) throws MgmtException
    {
        setStringAttribute( "PROXY_USER_NAME" , newProxyUserName );
    }

    /**
     * getProxyUserNameMetaData
     * @return IMgmtAttributeMetaData
     */
    public IMgmtAttributeMetaData getProxyUserNameMetaData() throws MgmtException
    {
            return getAttributeMetaData( "PROXY_USER_NAME" );
    }


    /**
     * Get CONTENT_REPLY
     *
     * @return Property value
     */
    public boolean getContentReply() throws MgmtException
    {
        // Primitive boolean with no defaulting overload; a missing attribute throws instead of
        // reading as false.
        return getBooleanAttribute( "CONTENT_REPLY" );
    }

    /**
     * Set CONTENT_REPLY
     *
     * @param newContentReply property value
     */
    public void setContentReply( boolean newContentReply ) throws MgmtException
    {
        setBooleanAttribute( "CONTENT_REPLY" , newContentReply );
    }

    /**
     * getContentReplyMetaData
     * @return IMgmtAttributeMetaData
     */
    public IMgmtAttributeMetaData getContentReplyMetaData() throws MgmtException
    {
            return getAttributeMetaData( "CONTENT_REPLY" );
    }


    

    /**
     * Get DIRECT_CONTENT_MAP
     *
     * @return Property Map
     */
    public IRouteDirectBean.IRoutingDirectContentMapType getDirectContentMap() throws MgmtException
    {
        // Each call builds a fresh map wrapper with create set to false. It never creates
        // DIRECT_CONTENT_MAP and does not cache the wrapper.
        return new RouteDirectBean.RoutingDirectContentMapType( this, "DIRECT_CONTENT_MAP", false );
    }


    /**
     * getDirectContentMapMetaData
     * @return IMgmtAttributeMetaData
     */
    public IMgmtAttributeMetaData getDirectContentMapMetaData() throws MgmtException
    {
            return getAttributeMetaData( "DIRECT_CONTENT_MAP" );
    }


    /**
     * Get GROUP_BY_URL
     *
     * @return Property value
     */
    public boolean getGroupByUrl() throws MgmtException
    {
        // Like CONTENT_REPLY, a missing value throws and is never read as false.
        return getBooleanAttribute( "GROUP_BY_URL" );
    }

    /**
     * Set GROUP_BY_URL
     *
     * @param newGroupByUrl property value
     */
    public void setGroupByUrl( boolean newGroupByUrl ) throws MgmtException
    {
        setBooleanAttribute( "GROUP_BY_URL" , newGroupByUrl );
    }

    /**
     * getGroupByUrlMetaData
     * @return IMgmtAttributeMetaData
     */
    public IMgmtAttributeMetaData getGroupByUrlMetaData() throws MgmtException
    {
            return getAttributeMetaData( "GROUP_BY_URL" );
    }


    /**
     * Get ONEWAY_RETRY_COUNT
     *
     * @return Property value
     */
    public int getOnewayRetryCount() throws MgmtException
    {
        // No range check is made here; any int is passed to the base unchanged.
        return getIntegerAttribute( "ONEWAY_RETRY_COUNT" );
    }

    /**
     * Set ONEWAY_RETRY_COUNT
     *
     * @param newOnewayRetryCount property value
     */
    public void setOnewayRetryCount( int newOnewayRetryCount ) throws MgmtException
    {
        setIntegerAttribute( "ONEWAY_RETRY_COUNT" , newOnewayRetryCount );
    }

    /**
     * getOnewayRetryCountMetaData
     * @return IMgmtAttributeMetaData
     */
    public IMgmtAttributeMetaData getOnewayRetryCountMetaData() throws MgmtException
    {
            return getAttributeMetaData( "ONEWAY_RETRY_COUNT" );
    }


    /**
     * Get PROXY_URL
     *
     * @return Property value
     */
    public String getProxyUrl() throws MgmtException
    {
        return getStringAttribute( "PROXY_URL" );
    }

    /**
     * Get PROXY_URL or return the default if not found
     *
     * @param defValue default value
     * @return Property value or defValue if not found
     */
    public String getProxyUrl(String defValue) throws MgmtException
    {
        try {
            return getStringAttribute("PROXY_URL" );
        } catch (AttributeNotFoundException anfex ) {
            return defValue;
        }
    }
    /**
     * Set PROXY_URL
     *
     * @param newProxyUrl property value
     */
    public void setProxyUrl( String newProxyUrl ) throws MgmtException
    {
        setStringAttribute( "PROXY_URL" , newProxyUrl );
    }

    /**
     * getProxyUrlMetaData
     * @return IMgmtAttributeMetaData
     */
    public IMgmtAttributeMetaData getProxyUrlMetaData() throws MgmtException
    {
            return getAttributeMetaData( "PROXY_URL" );
    }


    /**
     * Get ONEWAY_TIMEOUT
     *
     * @return Property value
     */
    public int getOnewayTimeout() throws MgmtException
    {
        return getIntegerAttribute( "ONEWAY_TIMEOUT" );
    }

    /**
     * Set ONEWAY_TIMEOUT
     *
     * @param newOnewayTimeout property value
     */
    public void setOnewayTimeout( int newOnewayTimeout ) throws MgmtException
    {
        // Stored as given; units and allowed range, if any, come from the attribute metadata
        // rather than this code.
        setIntegerAttribute( "ONEWAY_TIMEOUT" , newOnewayTimeout );
    }

    /**
     * getOnewayTimeoutMetaData
     * @return IMgmtAttributeMetaData
     */
    public IMgmtAttributeMetaData getOnewayTimeoutMetaData() throws MgmtException
    {
            return getAttributeMetaData( "ONEWAY_TIMEOUT" );
    }


    /**
     * Get BROKER
     *
     * @return Property value
     */
    public String getBroker() throws MgmtException
    {
        return getStringAttribute( "BROKER" );
    }

    /**
     * Get BROKER or return the default if not found
     *
     * @param defValue default value
     * @return Property value or defValue if not found
     */
    public String getBroker(String defValue) throws MgmtException
    {
        try {
            return getStringAttribute("BROKER" );
        } catch (AttributeNotFoundException anfex ) {
            return defValue;
        }
    }
    /**
     * Set BROKER
     *
     * @param newBroker property value
     */
    public void setBroker( String newBroker ) throws MgmtException
    {
        setStringAttribute( "BROKER" , newBroker );
    }

    /**
     * getBrokerMetaData
     * @return IMgmtAttributeMetaData
     */
    public IMgmtAttributeMetaData getBrokerMetaData() throws MgmtException
    {
            return getAttributeMetaData( "BROKER" );
    }


    /**
     * Get NODE_NAME
     *
     * @return Property value
     */
    public String getNodeName() throws MgmtException
    {
        // Unlike the proxy and user strings, NODE_NAME has no defaulting overload.
        return getStringAttribute( "NODE_NAME" );
    }

    /**
     * Set NODE_NAME
     *
     * @param newNodeName property value
     */
    public void setNodeName( String newNodeName ) throws MgmtException
    {
        setStringAttribute( "NODE_NAME" , newNodeName );
    }

    /**
     * getNodeNameMetaData
     * @return IMgmtAttributeMetaData
     */
    public IMgmtAttributeMetaData getNodeNameMetaData() throws MgmtException
    {
            return getAttributeMetaData( "NODE_NAME" );
    }


    /**
     * Get CONTENT_REPLY_RETRY_COUNT
     *
     * @return Property value
     */
    public int getContentReplyRetryCount() throws MgmtException
    {
        return getIntegerAttribute( "CONTENT_REPLY_RETRY_COUNT" );
    }

    /**
     * Set CONTENT_REPLY_RETRY_COUNT
     *
     * @param newContentReplyRetryCount property value
     */
    public void setContentReplyRetryCount( int newContentReplyRetryCount ) throws MgmtException
    {
        setIntegerAttribute( "CONTENT_REPLY_RETRY_COUNT" , newContentReplyRetryCount );
    }

    /**
     * getContentReplyRetryCountMetaData
     * @return IMgmtAttributeMetaData
     */
    public IMgmtAttributeMetaData getContentReplyRetryCountMetaData() throws MgmtException
    {
            return getAttributeMetaData( "CONTENT_REPLY_RETRY_COUNT" );
    }


    /**
     * Get DIRECT_TYPE
     *
     * @return Property value
     */
    public String getDirectType() throws MgmtException
    {
        // Read-only here: DIRECT_TYPE has a getter and metadata but no setter in this class.
        return getStringAttribute( "DIRECT_TYPE" );
    }

    /**
     * getDirectTypeMetaData
     * @return IMgmtAttributeMetaData
     */
    public IMgmtAttributeMetaData getDirectTypeMetaData() throws MgmtException
    {
            return getAttributeMetaData( "DIRECT_TYPE" );
    }


    /**
     * Get URL
     *
     * @return Property value
     */
    public String getUrl() throws MgmtException
    {
        return getStringAttribute( "URL" );
    }

    /**
     * Set URL
     *
     * @param newUrl property value
     */
    public void setUrl( String newUrl ) throws MgmtException
    {
        setStringAttribute( "URL" , newUrl );
    }

    /**
     * getUrlMetaData
     * @return IMgmtAttributeMetaData
     */
    public IMgmtAttributeMetaData getUrlMetaData() throws MgmtException
    {
            return getAttributeMetaData( "URL" );
    }


    /**
     * Get DIRECT_FACTORY
     *
     * @return Property value
     */
    public String getDirectFactory() throws MgmtException
    {
        // Also read-only here: there is no setter for DIRECT_FACTORY.
        return getStringAttribute( "DIRECT_FACTORY" );
    }

    /**
     * getDirectFactoryMetaData
     * @return IMgmtAttributeMetaData
     */
    public IMgmtAttributeMetaData getDirectFactoryMetaData() throws MgmtException
    {
            return getAttributeMetaData( "DIRECT_FACTORY" );
    }


    /**
     * Get USER_NAME
     *
     * @return Property value
     */
    public String getUserName() throws MgmtException
    {
        return getStringAttribute( "USER_NAME" );
    }

    /**
     * Get USER_NAME or return the default if not found
     *
     * @param defValue default value
     * @return Property value or defValue if not found
     */
    public String getUserName(String defValue) throws MgmtException
    {
        try {
            return getStringAttribute("USER_NAME" );
        } catch (AttributeNotFoundException anfex ) {
            return defValue;
        }
    }
    /**
     * Set USER_NAME
     *
     * @param newUserName property value
     */
    public void setUserName( String newUserName ) throws MgmtException
    {
        setStringAttribute( "USER_NAME" , newUserName );
    }

    /**
     * getUserNameMetaData
     * @return IMgmtAttributeMetaData
     */
    public IMgmtAttributeMetaData getUserNameMetaData() throws MgmtException
    {
            return getAttributeMetaData( "USER_NAME" );
    }


    /**
     * Get RETRY_INTERVAL
     *
     * @return Property value
     */
    public int getRetryInterval() throws MgmtException
    {
        return getIntegerAttribute( "RETRY_INTERVAL" );
    }

    /**
     * Set RETRY_INTERVAL
     *
     * @param newRetryInterval property value
     */
    public void setRetryInterval( int newRetryInterval ) throws MgmtException
    {
        // No check ties this value to the retry counts or timeouts; each attribute is set on its
        // own.
        setIntegerAttribute( "RETRY_INTERVAL" , newRetryInterval );
    }

    /**
     * getRetryIntervalMetaData
     * @return IMgmtAttributeMetaData
     */
    public IMgmtAttributeMetaData getRetryIntervalMetaData() throws MgmtException
    {
            return getAttributeMetaData( "RETRY_INTERVAL" );
    }


    /**
     * Get USER_PASSWORD
     *
     * @return Property value
     */
    public String getUserPassword() throws MgmtException
    {
        return getStringAttribute( "USER_PASSWORD" );
    }

    /**
     * Get USER_PASSWORD or return the default if not found
     *
     * @param defValue default value
     * @return Property value or defValue if not found
     */
    public String getUserPassword(String defValue) throws MgmtException
    {
        try {
            // Returns the stored string as the base yields it; this class does no encoding or
            // decoding.
            return getStringAttribute("USER_PASSWORD" );
        } catch (AttributeNotFoundException anfex ) {
            return defValue;
        }
    }
    /**
     * Set USER_PASSWORD
     *
     * @param newUserPassword property value
     */
    public void setUserPassword( String newUserPassword ) throws MgmtException
    {
        setStringAttribute( "USER_PASSWORD" , newUserPassword );
    }

    /**
     * getUserPasswordMetaData
     * @return IMgmtAttributeMetaData
     */
    public IMgmtAttributeMetaData getUserPasswordMetaData() throws MgmtException
    {
            return getAttributeMetaData( "USER_PASSWORD" );
    }


}
