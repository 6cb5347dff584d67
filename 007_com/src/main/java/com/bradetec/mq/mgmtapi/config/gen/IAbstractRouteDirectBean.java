package com.bradetec.mq.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtMapBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IRouteDirectBean;

/**
 * Generated interface of the RouteDirect configuration bean: the accessors that
 * AbstractRouteDirectBean implements. The nested sub-bean and map types are reached through
 * IRouteDirectBean's nested types, which extend these.
 */
public interface IAbstractRouteDirectBean extends IMgmtBeanBase {

    /**
     * Content map keyed by name whose items pair a JMS type with an HTTP type. createItem returns
     * an item, and addItem takes its name separately.
     */
    public interface IAbstractRoutingDirectContentMapType extends IMgmtMapBase {

        public IRouteDirectBean.IRoutingDirectContentMapItemType getItem( String name ) throws MgmtException;

        public IRouteDirectBean.IRoutingDirectContentMapItemType createItem() throws MgmtException;

        public void addItem( String name, IRouteDirectBean.IRoutingDirectContentMapItemType value ) throws MgmtException;

        public void deleteItem( String name ) throws MgmtException;

        public IMgmtAttributeMetaData getItemMetaData() throws MgmtException;

    }

    /**
     * Both types are plain strings; this interface sets no format or link between them.
     */
    public interface IAbstractRoutingDirectContentMapItemType extends IMgmtSubBeanBase {

        public String getJmsType() throws MgmtException;

        public void setJmsType( String newJmsType ) throws MgmtException;

        public IMgmtAttributeMetaData getJmsTypeMetaData() throws MgmtException;

        public String getHttpType() throws MgmtException;

        public void setHttpType( String newHttpType ) throws MgmtException;

        public IMgmtAttributeMetaData getHttpTypeMetaData() throws MgmtException;

    }

    /**
     * Most string attributes here have a second getter taking a default value. NodeName and Url
     * have none, and neither do the int and boolean attributes.
     */
    public String getContentReplyUserName() throws MgmtException;

    public String getContentReplyUserName(String defValue) throws MgmtException;

    public void setContentReplyUserName( String newContentReplyUserName ) throws MgmtException;

    public IMgmtAttributeMetaData getContentReplyUserNameMetaData() throws MgmtException;

    /**
     * Passwords are read and written as plain String values, the same as the other string
     * attributes.
     */
    public String getProxyPassword() throws MgmtException;

    public String getProxyPassword(String defValue) throws MgmtException;

    public void setProxyPassword( String newProxyPassword ) throws MgmtException;

    public IMgmtAttributeMetaData getProxyPasswordMetaData() throws MgmtException;

    public int getContentReplyTimeout() throws MgmtException;

    public void setContentReplyTimeout( int newContentReplyTimeout ) throws MgmtException;

    public IMgmtAttributeMetaData getContentReplyTimeoutMetaData() throws MgmtException;

    public String getProxyUserName() throws MgmtException;

    public String getProxyUserName(String defValue) throws MgmtException;

    public void setProxyUserName( String newProxyUserName ) throws MgmtException;

    public IMgmtAttributeMetaData getProxyUserNameMetaData() throws MgmtException;

    public boolean getContentReply() throws MgmtException;

    public void setContentReply( boolean newContentReply ) throws MgmtException;

    public IMgmtAttributeMetaData getContentReplyMetaData() throws MgmtException;

    /**
     * Returns the IRouteDirectBean subtype of the content map.
     */
    public IRouteDirectBean.IRoutingDirectContentMapType getDirectContentMap() throws MgmtException;

    public IMgmtAttributeMetaData getDirectContentMapMetaData() throws MgmtException;

    public boolean getGroupByUrl() throws MgmtException;

    public void setGroupByUrl( boolean newGroupByUrl ) throws MgmtException;

    public IMgmtAttributeMetaData getGroupByUrlMetaData() throws MgmtException;

    public int getOnewayRetryCount() throws MgmtException;

    public void setOnewayRetryCount( int newOnewayRetryCount ) throws MgmtException;

    public IMgmtAttributeMetaData getOnewayRetryCountMetaData() throws MgmtException;

    public String getProxyUrl() throws MgmtException;

    public String getProxyUrl(String defValue) throws MgmtException;

    public void setProxyUrl( String newProxyUrl ) throws MgmtException;

    public IMgmtAttributeMetaData getProxyUrlMetaData() throws MgmtException;

    public int getOnewayTimeout() throws MgmtException;

    public void setOnewayTimeout( int newOnewayTimeout ) throws MgmtException;

    public IMgmtAttributeMetaData getOnewayTimeoutMetaData() throws MgmtException;

    public String getBroker() throws MgmtException;

    public String getBroker(String defValue) throws MgmtException;

    public void setBroker( String newBroker ) throws MgmtException;

    public IMgmtAttributeMetaData getBrokerMetaData() throws MgmtException;

    public String getNodeName() throws MgmtException;

    public void setNodeName( String newNodeName ) throws MgmtException;

    public IMgmtAttributeMetaData getNodeNameMetaData() throws MgmtException;

    public int getContentReplyRetryCount() throws MgmtException;

    public void setContentReplyRetryCount( int newContentReplyRetryCount ) throws MgmtException;

    public IMgmtAttributeMetaData getContentReplyRetryCountMetaData() throws MgmtException;

    /**
     * DirectType and DirectFactory have only a getter and a metadata getter, with no setter, so
     * they cannot be changed through this interface.
     */
    public String getDirectType() throws MgmtException;

    public IMgmtAttributeMetaData getDirectTypeMetaData() throws MgmtException;

    public String getUrl() throws MgmtException;

    public void setUrl( String newUrl ) throws MgmtException;

    public IMgmtAttributeMetaData getUrlMetaData() throws MgmtException;

    public String getDirectFactory() throws MgmtException;

    public IMgmtAttributeMetaData getDirectFactoryMetaData() throws MgmtException;

    public String getUserName() throws MgmtException;

    public String getUserName(String defValue) throws MgmtException;

    public void setUserName( String newUserName ) throws MgmtException;

    public IMgmtAttributeMetaData getUserNameMetaData() throws MgmtException;

    public int getRetryInterval() throws MgmtException;

    public void setRetryInterval( int newRetryInterval ) throws MgmtException;

    public IMgmtAttributeMetaData getRetryIntervalMetaData() throws MgmtException;

    public String getUserPassword() throws MgmtException;

    public String getUserPassword(String defValue) throws MgmtException;

    public void setUserPassword( String newUserPassword ) throws MgmtException;

    public IMgmtAttributeMetaData getUserPasswordMetaData() throws MgmtException;

}
