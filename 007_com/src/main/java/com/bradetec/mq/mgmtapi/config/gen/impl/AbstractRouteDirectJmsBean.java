package com.bradetec.mq.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.mq.mgmtapi.config.IRouteDirectJmsBean;
import com.bradetec.mq.mgmtapi.config.constants.IRouteDirectJmsConstants;

/**
 * OneWayJms Bean
 *
 */
public abstract class AbstractRouteDirectJmsBean extends MgmtBeanBase
    implements IRouteDirectJmsConstants, IRouteDirectJmsBean
{
    /**
     * The JMS variant carries the same connection attributes as the plain route bean, but has no
     * content-reply attributes and no DIRECT_CONTENT_MAP.
     */
    public AbstractRouteDirectJmsBean( MgmtBeanFactory factory )
    {
        super( factory );
    }

  ///////////////////////////////// OneWayJms Attributes /////////////////////////////////

    /**
     * Get PROXY_PASSWORD
     *
     * @return Property value
     */
    public String getProxyPassword() throws MgmtException
    {
        // Throws if the attribute is missing; the overload below returns a caller default instead.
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
            // Only AttributeNotFoundException turns into defValue; other MgmtExceptions propagate.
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
     * Get GROUP_BY_URL
     *
     * @return Property value
     */
    public boolean getGroupByUrl() throws MgmtException
    {
        // Primitive boolean with no defaulting overload; absence throws.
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
        // No range check here; the value goes to the base unchanged.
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
            // Same defaulting rule: only a missing attribute yields defValue, and defValue may be
            // null.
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
     * Get NODE_NAME
     *
     * @return Property value
     */
    public String getNodeName() throws MgmtException
    {
        // No defaulting overload for NODE_NAME, so a missing value throws.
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
     * Get DIRECT_TYPE
     *
     * @return Property value
     */
    public String getDirectType() throws MgmtException
    {
        // Read-only in this class, with no setter for DIRECT_TYPE.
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
        // Read-only in this class, with no setter for DIRECT_FACTORY.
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
     * Get RETRY_INTERVAL
     *
     * @return Property value
     */
    public int getRetryInterval() throws MgmtException
    {
        // Primitive int; a missing attribute throws instead of returning zero.
        return getIntegerAttribute( "RETRY_INTERVAL" );
    }

    /**
     * Set RETRY_INTERVAL
     *
     * @param newRetryInterval property value
     */
    public void setRetryInterval( int newRetryInterval ) throws MgmtException
    {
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
            // Only a missing attribute maps to defValue; any other failure propagates.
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
