package com.bradetec.mq.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;

/**
 * Generated interface of the RouteSonic configuration bean: the accessors that
 * AbstractRouteSonicBean implements. The nested sub-bean and map types are reached through
 * IRouteSonicBean's nested types, which extend these.
 */
public interface IAbstractRouteSonicBean extends IMgmtBeanBase {

    /**
     * This interface declares no nested types, content map or direct type. Every attribute is a
     * scalar on the bean itself.
     */
    public String getProxyPassword() throws MgmtException;

    public String getProxyPassword(String default_) throws MgmtException;

    public void setProxyPassword(String val) throws MgmtException;

    public IMgmtAttributeMetaData getProxyPasswordMetaData() throws MgmtException;

    /**
     * This is a long, while IdleTimeout below is an int. A value such as 3,000,000,000 fits here
     * but exceeds int's maximum of 2,147,483,647, so narrowing it to int would corrupt it.
     */
    public long getGlobalSubscriptionExpiration() throws MgmtException;

    public void setGlobalSubscriptionExpiration(long val) throws MgmtException;

    public IMgmtAttributeMetaData getGlobalSubscriptionExpirationMetaData() throws MgmtException;

    /**
     * The boolean flags have only a plain getter, except PropagateJmsxuserid.
     */
    public boolean getSequential() throws MgmtException;

    public void setSequential(boolean val) throws MgmtException;

    public IMgmtAttributeMetaData getSequentialMetaData() throws MgmtException;

    public boolean getStaticRouting() throws MgmtException;

    public void setStaticRouting(boolean val) throws MgmtException;

    public IMgmtAttributeMetaData getStaticRoutingMetaData() throws MgmtException;

    /**
     * Urls is a single string with no fallback overload, unlike the proxy, broker and credential
     * strings.
     */
    public String getUrls() throws MgmtException;

    public void setUrls(String val) throws MgmtException;

    public IMgmtAttributeMetaData getUrlsMetaData() throws MgmtException;

    public boolean getLoadBalancing() throws MgmtException;

    public void setLoadBalancing(boolean val) throws MgmtException;

    public IMgmtAttributeMetaData getLoadBalancingMetaData() throws MgmtException;

    public String getProxyUserName() throws MgmtException;

    public String getProxyUserName(String default_) throws MgmtException;

    public void setProxyUserName(String val) throws MgmtException;

    public IMgmtAttributeMetaData getProxyUserNameMetaData() throws MgmtException;

    /**
     * This is the only boolean on this bean with an overload taking a fallback value.
     */
    public boolean getPropagateJmsxuserid() throws MgmtException;

    public boolean getPropagateJmsxuserid(boolean default_) throws MgmtException;

    public void setPropagateJmsxuserid(boolean val) throws MgmtException;

    public IMgmtAttributeMetaData getPropagateJmsxuseridMetaData() throws MgmtException;

    public boolean getAdvertise() throws MgmtException;

    public void setAdvertise(boolean val) throws MgmtException;

    public IMgmtAttributeMetaData getAdvertiseMetaData() throws MgmtException;

    public String getProxyUrl() throws MgmtException;

    public String getProxyUrl(String default_) throws MgmtException;

    public void setProxyUrl(String val) throws MgmtException;

    public IMgmtAttributeMetaData getProxyUrlMetaData() throws MgmtException;

    public String getBroker() throws MgmtException;

    public String getBroker(String default_) throws MgmtException;

    public void setBroker(String val) throws MgmtException;

    public IMgmtAttributeMetaData getBrokerMetaData() throws MgmtException;

    /**
     * NodeName has no fallback overload.
     */
    public String getNodeName() throws MgmtException;

    public void setNodeName(String val) throws MgmtException;

    public IMgmtAttributeMetaData getNodeNameMetaData() throws MgmtException;

    public String getRoutingAcceptor() throws MgmtException;

    public String getRoutingAcceptor(String default_) throws MgmtException;

    public void setRoutingAcceptor(String val) throws MgmtException;

    public IMgmtAttributeMetaData getRoutingAcceptorMetaData() throws MgmtException;

    public int getIdleTimeout() throws MgmtException;

    public void setIdleTimeout(int val) throws MgmtException;

    public IMgmtAttributeMetaData getIdleTimeoutMetaData() throws MgmtException;

    public String getUserName() throws MgmtException;

    public String getUserName(String default_) throws MgmtException;

    public void setUserName(String val) throws MgmtException;

    public IMgmtAttributeMetaData getUserNameMetaData() throws MgmtException;

    public String getUserPassword() throws MgmtException;

    public String getUserPassword(String default_) throws MgmtException;

    public void setUserPassword(String val) throws MgmtException;

    public IMgmtAttributeMetaData getUserPasswordMetaData() throws MgmtException;

}
