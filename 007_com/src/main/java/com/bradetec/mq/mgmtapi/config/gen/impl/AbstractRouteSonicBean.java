/*
 * Exposes the settings of one route as typed Java properties, each stored as a named attribute
 * held by MgmtBeanBase. For each attribute there is a getter that reads through
 * getStringAttribute, getLongAttribute, getBooleanAttribute or getIntegerAttribute. There is a
 * setter that writes through the matching set method, and a MetaData accessor that looks up the
 * attribute's description under the same key. Several string getters, and the PROPAGATE_JMSXUSERID
 * getter, also have an overload that takes a default, which is returned only when the attribute is
 * not found. All state lives in the base class, which receives the factory from the constructor.
 */
package com.bradetec.mq.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.mq.mgmtapi.config.IRouteSonicBean;
import com.bradetec.mq.mgmtapi.config.constants.IRouteSonicConstants;

/**
 * Abstract, so instances come from subclasses. Each attribute key is written as a string literal
 * inside every method that uses it, so renaming a key means changing its getter, default getter,
 * setter and MetaData accessor together.
 */
public abstract class AbstractRouteSonicBean extends MgmtBeanBase implements IRouteSonicConstants, IRouteSonicBean {

    /**
     * The factory is only handed on to MgmtBeanBase; this class declares no fields of its own.
     */
    public AbstractRouteSonicBean(MgmtBeanFactory factory) {
        super(factory);
    }

    /**
     * This getter has no fallback, so a missing PROXY_PASSWORD is not caught here and reaches the
     * caller; use the one-argument overload to get a default instead.
     */
    public String getProxyPassword() throws MgmtException {
        return getStringAttribute("PROXY_PASSWORD");
    }

    /**
     * Only AttributeNotFoundException is caught, so any other MgmtException from the read still
     * propagates. Example: with PROXY_PASSWORD not found, getProxyPassword("") returns the passed
     * "" instead of failing.
     */
    public String getProxyPassword(String default_) throws MgmtException {
        try {
            return getStringAttribute("PROXY_PASSWORD");
        } catch (com.bradetec.ma.mgmtapi.config.AttributeNotFoundException ex) {
            return default_;
        }
    }

    public void setProxyPassword(String val) throws MgmtException {
        setStringAttribute("PROXY_PASSWORD", val);
    }

    public IMgmtAttributeMetaData getProxyPasswordMetaData() throws MgmtException {
        return getAttributeMetaData("PROXY_PASSWORD");
    }

    /**
     * This is a long-valued attribute with no default overload, so callers must handle a missing
     * value themselves.
     */
    public long getGlobalSubscriptionExpiration() throws MgmtException {
        return getLongAttribute("GLOBAL_SUBSCRIPTION_EXPIRATION");
    }

    /**
     * Any long is passed straight to setLongAttribute; no range is checked in this class.
     */
    public void setGlobalSubscriptionExpiration(long val) throws MgmtException {
        setLongAttribute("GLOBAL_SUBSCRIPTION_EXPIRATION", val);
    }

    public IMgmtAttributeMetaData getGlobalSubscriptionExpirationMetaData() throws MgmtException {
        return getAttributeMetaData("GLOBAL_SUBSCRIPTION_EXPIRATION");
    }

    /**
     * SEQUENTIAL, STATIC_ROUTING, LOAD_BALANCING and ADVERTISE are booleans that go through the
     * boolean helpers, and none of them has a default overload, unlike PROPAGATE_JMSXUSERID.
     */
    public boolean getSequential() throws MgmtException {
        return getBooleanAttribute("SEQUENTIAL");
    }

    public void setSequential(boolean val) throws MgmtException {
        setBooleanAttribute("SEQUENTIAL", val);
    }

    public IMgmtAttributeMetaData getSequentialMetaData() throws MgmtException {
        return getAttributeMetaData("SEQUENTIAL");
    }

    public boolean getStaticRouting() throws MgmtException {
        return getBooleanAttribute("STATIC_ROUTING");
    }

    public void setStaticRouting(boolean val) throws MgmtException {
        setBooleanAttribute("STATIC_ROUTING", val);
    }

    public IMgmtAttributeMetaData getStaticRoutingMetaData() throws MgmtException {
        return getAttributeMetaData("STATIC_ROUTING");
    }

    /**
     * URLS is held as a single string; this class does not split, parse or check its contents, and
     * it offers no default overload.
     */
    public String getUrls() throws MgmtException {
        return getStringAttribute("URLS");
    }

    public void setUrls(String val) throws MgmtException {
        setStringAttribute("URLS", val);
    }

    public IMgmtAttributeMetaData getUrlsMetaData() throws MgmtException {
        return getAttributeMetaData("URLS");
    }

    public boolean getLoadBalancing() throws MgmtException {
        return getBooleanAttribute("LOAD_BALANCING");
    }

    public void setLoadBalancing(boolean val) throws MgmtException {
        setBooleanAttribute("LOAD_BALANCING", val);
    }

    public IMgmtAttributeMetaData getLoadBalancingMetaData() throws MgmtException {
        return getAttributeMetaData("LOAD_BALANCING");
    }

    public String getProxyUserName() throws MgmtException {
        return getStringAttribute("PROXY_USER_NAME");
    }

    public String getProxyUserName(String default_) throws MgmtException {
        try {
            return getStringAttribute("PROXY_USER_NAME");
        } catch (com.bradetec.ma.mgmtapi.config.AttributeNotFoundException ex) {
            return default_;
        }
    }

    public void setProxyUserName(String val) throws MgmtException {
        setStringAttribute("PROXY_USER_NAME", val);
    }

    public IMgmtAttributeMetaData getProxyUserNameMetaData() throws MgmtException {
        return getAttributeMetaData("PROXY_USER_NAME");
    }

    public boolean getPropagateJmsxuserid() throws MgmtException {
        return getBooleanAttribute("PROPAGATE_JMSXUSERID");
    }

    /**
     * The default is a primitive boolean. Example: getPropagateJmsxuserid(false) yields false when
     * PROPAGATE_JMSXUSERID is not found, and the stored value otherwise.
     */
    public boolean getPropagateJmsxuserid(boolean default_) throws MgmtException {
        try {
            return getBooleanAttribute("PROPAGATE_JMSXUSERID");
        } catch (com.bradetec.ma.mgmtapi.config.AttributeNotFoundException ex) {
            return default_;
        }
    }

    public void setPropagateJmsxuserid(boolean val) throws MgmtException {
        setBooleanAttribute("PROPAGATE_JMSXUSERID", val);
    }

    public IMgmtAttributeMetaData getPropagateJmsxuseridMetaData() throws MgmtException {
        return getAttributeMetaData("PROPAGATE_JMSXUSERID");
    }

    public boolean getAdvertise() throws MgmtException {
        return getBooleanAttribute("ADVERTISE");
    }

    public void setAdvertise(boolean val) throws MgmtException {
        setBooleanAttribute("ADVERTISE", val);
    }

    public IMgmtAttributeMetaData getAdvertiseMetaData() throws MgmtException {
        return getAttributeMetaData("ADVERTISE");
    }

    public String getProxyUrl() throws MgmtException {
        return getStringAttribute("PROXY_URL");
    }

    public String getProxyUrl(String default_) throws MgmtException {
        try {
            return getStringAttribute("PROXY_URL");
        } catch (com.bradetec.ma.mgmtapi.config.AttributeNotFoundException ex) {
            return default_;
        }
    }

    public void setProxyUrl(String val) throws MgmtException {
        setStringAttribute("PROXY_URL", val);
    }

    public IMgmtAttributeMetaData getProxyUrlMetaData() throws MgmtException {
        return getAttributeMetaData("PROXY_URL");
    }

    /**
     * BROKER, like ROUTING_ACCEPTOR, USER_NAME, USER_PASSWORD and the three proxy settings, has a
     * default overload built the same way.
     */
    public String getBroker() throws MgmtException {
        return getStringAttribute("BROKER");
    }

    public String getBroker(String default_) throws MgmtException {
        try {
            return getStringAttribute("BROKER");
        } catch (com.bradetec.ma.mgmtapi.config.AttributeNotFoundException ex) {
            return default_;
        }
    }

    public void setBroker(String val) throws MgmtException {
        setStringAttribute("BROKER", val);
    }

    public IMgmtAttributeMetaData getBrokerMetaData() throws MgmtException {
        return getAttributeMetaData("BROKER");
    }

    /**
     * NODE_NAME has no default overload, so its not-found case is not caught in this class.
     */
    public String getNodeName() throws MgmtException {
        return getStringAttribute("NODE_NAME");
    }

    public void setNodeName(String val) throws MgmtException {
        setStringAttribute("NODE_NAME", val);
    }

    public IMgmtAttributeMetaData getNodeNameMetaData() throws MgmtException {
        return getAttributeMetaData("NODE_NAME");
    }

    public String getRoutingAcceptor() throws MgmtException {
        return getStringAttribute("ROUTING_ACCEPTOR");
    }

    public String getRoutingAcceptor(String default_) throws MgmtException {
        try {
            return getStringAttribute("ROUTING_ACCEPTOR");
        } catch (com.bradetec.ma.mgmtapi.config.AttributeNotFoundException ex) {
            return default_;
        }
    }

    public void setRoutingAcceptor(String val) throws MgmtException {
        setStringAttribute("ROUTING_ACCEPTOR", val);
    }

    public IMgmtAttributeMetaData getRoutingAcceptorMetaData() throws MgmtException {
        return getAttributeMetaData("ROUTING_ACCEPTOR");
    }

    /**
     * IDLE_TIMEOUT goes through the integer helpers. No unit or range is enforced here, and any
     * int given to setIdleTimeout is passed on unchanged.
     */
    public int getIdleTimeout() throws MgmtException {
        return getIntegerAttribute("IDLE_TIMEOUT");
    }

    public void setIdleTimeout(int val) throws MgmtException {
        setIntegerAttribute("IDLE_TIMEOUT", val);
    }

    public IMgmtAttributeMetaData getIdleTimeoutMetaData() throws MgmtException {
        return getAttributeMetaData("IDLE_TIMEOUT");
    }

    public String getUserName() throws MgmtException {
        return getStringAttribute("USER_NAME");
    }

    public String getUserName(String default_) throws MgmtException {
        try {
            return getStringAttribute("USER_NAME");
        } catch (com.bradetec.ma.mgmtapi.config.AttributeNotFoundException ex) {
            return default_;
        }
    }

    public void setUserName(String val) throws MgmtException {
        setStringAttribute("USER_NAME", val);
    }

    public IMgmtAttributeMetaData getUserNameMetaData() throws MgmtException {
        return getAttributeMetaData("USER_NAME");
    }

    /**
     * USER_PASSWORD is read and written as a plain String through the same helpers as any other
     * text attribute.
     */
    public String getUserPassword() throws MgmtException {
        return getStringAttribute("USER_PASSWORD");
    }

    public String getUserPassword(String default_) throws MgmtException {
        try {
            return getStringAttribute("USER_PASSWORD");
        } catch (com.bradetec.ma.mgmtapi.config.AttributeNotFoundException ex) {
            return default_;
        }
    }

    public void setUserPassword(String val) throws MgmtException {
        setStringAttribute("USER_PASSWORD", val);
    }

    public IMgmtAttributeMetaData getUserPasswordMetaData() throws MgmtException {
        return getAttributeMetaData("USER_PASSWORD");
    }
    
}
