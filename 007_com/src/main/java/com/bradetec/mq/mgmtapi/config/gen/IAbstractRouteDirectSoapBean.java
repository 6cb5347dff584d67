package com.bradetec.mq.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtMapBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IRouteDirectSoapBean;

/**
 * Generated interface of the RouteDirectSoap configuration bean: the accessors that
 * AbstractRouteDirectSoapBean implements. The nested sub-bean and map types are reached through
 * IRouteDirectSoapBean's nested types, which extend these.
 */
public interface IAbstractRouteDirectSoapBean extends IMgmtBeanBase {

    /**
     * Map of content-type items keyed by string. Its items are IRouteDirectSoapBean's own item
     * type, which is a separate Java type from the same-named item type on the WS route bean, so
     * items from one bean's map cannot be added to the other's.
     */
    public interface IAbstractRoutingDirectContentMapType extends IMgmtMapBase {

        public IRouteDirectSoapBean.IRoutingDirectContentMapItemType getItem(String id) throws MgmtException;

        /**
         * createItem takes no key. The key is passed separately to addItem, so creating an item
         * and putting it in the map are two calls.
         */
        public IRouteDirectSoapBean.IRoutingDirectContentMapItemType createItem() throws MgmtException;

        public void addItem( String name, IRouteDirectSoapBean.IRoutingDirectContentMapItemType item ) throws MgmtException;

        public void deleteItem( String name ) throws MgmtException;

        public IMgmtAttributeMetaData getItemMetaData() throws MgmtException;

    }

    /**
     * Both attributes are plain strings. Unlike most string attributes on the bean, neither has an
     * overload taking a fallback value.
     */
    public interface IAbstractRoutingDirectContentMapItemType extends IMgmtSubBeanBase {

        public String getJmsType() throws MgmtException;

        public void setJmsType( String jmsType ) throws MgmtException;

        public IMgmtAttributeMetaData getJmsTypeMetaData() throws MgmtException;

        public String getHttpType() throws MgmtException;

        public void setHttpType( String httpType ) throws MgmtException;

        public IMgmtAttributeMetaData getHttpTypeMetaData() throws MgmtException;

    }

    /**
     * String attributes on this bean usually come as a plain getter plus an overload taking a
     * fallback of the same type. The int and boolean attributes have only the plain getter.
     */
    public String getContentReplyUserName() throws MgmtException;

    public String getContentReplyUserName( String backup ) throws MgmtException;

    public void setContentReplyUserName( String contentReplyUserName ) throws MgmtException;

    public IMgmtAttributeMetaData getContentReplyUserNameMetaData() throws MgmtException;

    public String getProxyPassword() throws MgmtException;

    public String getProxyPassword( String backup ) throws MgmtException;

    public void setProxyPassword( String proxyPassword ) throws MgmtException;

    public IMgmtAttributeMetaData getProxyPasswordMetaData() throws MgmtException;

    /**
     * This timeout is an int, like the other timeout, the retry counts and the retry interval
     * here. The WSProtocolUrlEndpoint bean declares its timeouts as long.
     */
    public int getContentReplyTimeout() throws MgmtException;

    public void setContentReplyTimeout( int contentReplyTimeout ) throws MgmtException;

    public IMgmtAttributeMetaData getContentReplyTimeoutMetaData() throws MgmtException;

    public String getProxyUserName() throws MgmtException;

    public String getProxyUserName( String backup ) throws MgmtException;

    public void setProxyUserName( String proxyUserName ) throws MgmtException;

    public IMgmtAttributeMetaData getProxyUserNameMetaData() throws MgmtException;

    public boolean getContentReply() throws MgmtException;

    public void setContentReply( boolean contentReply ) throws MgmtException;

    public IMgmtAttributeMetaData getContentReplyMetaData() throws MgmtException;

    /**
     * There is no setter, so the map object itself cannot be swapped through this interface.
     * Entries change through the map's own addItem and deleteItem.
     */
    public IRouteDirectSoapBean.IRoutingDirectContentMapType getDirectContentMap() throws MgmtException;

    public IMgmtAttributeMetaData getDirectContentMapMetaData() throws MgmtException;

    public boolean getGroupByUrl() throws MgmtException;

    public void setGroupByUrl( boolean groupByUrl ) throws MgmtException;

    public IMgmtAttributeMetaData getGroupByUrlMetaData() throws MgmtException;

    public int getOnewayRetryCount() throws MgmtException;

    public void setOnewayRetryCount( int onewayRetryCount ) throws MgmtException;

    public IMgmtAttributeMetaData getOnewayRetryCountMetaData() throws MgmtException;

    public String getProxyUrl() throws MgmtException;

    public String getProxyUrl( String backup ) throws MgmtException;

    public void setProxyUrl( String proxyUrl ) throws MgmtException;

    public IMgmtAttributeMetaData getProxyUrlMetaData() throws MgmtException;

    public int getOnewayTimeout() throws MgmtException;

    public void setOnewayTimeout( int onewayTimeout ) throws MgmtException;

    public IMgmtAttributeMetaData getOnewayTimeoutMetaData() throws MgmtException;

    public String getBroker() throws MgmtException;

    public String getBroker( String backup ) throws MgmtException;

    public void setBroker( String broker ) throws MgmtException;

    public IMgmtAttributeMetaData getBrokerMetaData() throws MgmtException;

    /**
     * NodeName and Url are strings without a fallback overload, unlike the proxy, broker and
     * credential strings.
     */
    public String getNodeName() throws MgmtException;

    public void setNodeName( String nodeName ) throws MgmtException;

    public IMgmtAttributeMetaData getNodeNameMetaData() throws MgmtException;

    public int getContentReplyRetryCount() throws MgmtException;

    public void setContentReplyRetryCount( int contentReplyRetryCount ) throws MgmtException;

    public IMgmtAttributeMetaData getContentReplyRetryCountMetaData() throws MgmtException;

    /**
     * DirectType and DirectFactory have a getter and metadata but no setter, so this interface
     * cannot change them.
     */
    public String getDirectType() throws MgmtException;

    public IMgmtAttributeMetaData getDirectTypeMetaData() throws MgmtException;

    public String getUrl() throws MgmtException;

    public void setUrl( String url ) throws MgmtException;

    public IMgmtAttributeMetaData getUrlMetaData() throws MgmtException;

    public String getDirectFactory() throws MgmtException;

    public IMgmtAttributeMetaData getDirectFactoryMetaData() throws MgmtException;

    public String getUserName() throws MgmtException;

    public String getUserName( String backup ) throws MgmtException;

    public void setUserName( String userName ) throws MgmtException;

    public IMgmtAttributeMetaData getUserNameMetaData() throws MgmtException;

    public int getRetryInterval() throws MgmtException;

    public void setRetryInterval( int retryInterval ) throws MgmtException;

    public IMgmtAttributeMetaData getRetryIntervalMetaData() throws MgmtException;

    public String getUserPassword() throws MgmtException;

    public String getUserPassword( String backup ) throws MgmtException;

    public void setUserPassword( String userPassword ) throws MgmtException;

    public IMgmtAttributeMetaData getUserPasswordMetaData() throws MgmtException;

}
