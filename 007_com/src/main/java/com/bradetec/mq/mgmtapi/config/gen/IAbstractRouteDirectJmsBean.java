package com.bradetec.mq.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;

/**
 * Generated interface of the RouteDirectJms configuration bean: the accessors that
 * AbstractRouteDirectJmsBean implements. The nested sub-bean and map types are reached through
 * IRouteDirectJmsBean's nested types, which extend these.
 */
public interface IAbstractRouteDirectJmsBean extends IMgmtBeanBase {

    /**
     * Holds the same accessors as IAbstractRouteDirectBean, without the content map and the
     * content-reply settings. The two are unrelated types, both extending only IMgmtBeanBase, so
     * code written against one does not accept the other.
     */
    public String getProxyPassword() throws MgmtException;

    public String getProxyPassword(String defValue) throws MgmtException;

    public void setProxyPassword( String newProxyPassword ) throws MgmtException;

    public IMgmtAttributeMetaData getProxyPasswordMetaData() throws MgmtException;

    public String getProxyUserName() throws MgmtException;

    public String getProxyUserName(String defValue) throws MgmtException;

    public void setProxyUserName( String newProxyUserName ) throws MgmtException;

    public IMgmtAttributeMetaData getProxyUserNameMetaData() throws MgmtException;

    /**
     * The int and boolean settings have no default-value overload; only the string attributes
     * other than NodeName and Url have one.
     */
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

    public String getBroker() throws MgmtException;

    public String getBroker(String defValue) throws MgmtException;

    public void setBroker( String newBroker ) throws MgmtException;

    public IMgmtAttributeMetaData getBrokerMetaData() throws MgmtException;

    public int getOnewayTimeout() throws MgmtException;

    public void setOnewayTimeout( int newOnewayTimeout ) throws MgmtException;

    public IMgmtAttributeMetaData getOnewayTimeoutMetaData() throws MgmtException;

    public String getNodeName() throws MgmtException;

    public void setNodeName( String newNodeName ) throws MgmtException;

    public IMgmtAttributeMetaData getNodeNameMetaData() throws MgmtException;

    /**
     * DirectType and DirectFactory are read-only here as well, with no setter.
     */
    public String getDirectType() throws MgmtException;

    public IMgmtAttributeMetaData getDirectTypeMetaData() throws MgmtException;

    public String getUrl() throws MgmtException;

    public void setUrl( String newUrl ) throws MgmtException;

    public IMgmtAttributeMetaData getUrlMetaData() throws MgmtException;

    public String getDirectFactory() throws MgmtException;

    public IMgmtAttributeMetaData getDirectFactoryMetaData() throws MgmtException;

    public int getRetryInterval() throws MgmtException;

    public void setRetryInterval( int newRetryInterval ) throws MgmtException;

    public IMgmtAttributeMetaData getRetryIntervalMetaData() throws MgmtException;

    public String getUserName() throws MgmtException;

    public String getUserName(String defValue) throws MgmtException;

    public void setUserName( String newUserName ) throws MgmtException;

    public IMgmtAttributeMetaData getUserNameMetaData() throws MgmtException;

    public String getUserPassword() throws MgmtException;

    public String getUserPassword(String defValue) throws MgmtException;

    public void setUserPassword( String newUserPassword ) throws MgmtException;

    public IMgmtAttributeMetaData getUserPasswordMetaData() throws MgmtException;

}
