/*
 * Gives typed access to a cluster configuration bean by mapping each Java getter and setter onto a
 * string-keyed attribute handled by the inherited MgmtBeanBase methods. Scalar properties go
 * through getStringAttribute or getIntegerAttribute and their matching setters. The two structured
 * properties are reached through wrapper objects built on each call around this bean and a fixed
 * attribute name: a map of member beans, and a sub-bean of references to other configuration
 * beans. Every property also has a metadata getter that looks up the same key, so a getter, its
 * setter and its metadata method agree only through that shared literal.
 */
package com.bradetec.mq.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtMapBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mq.mgmtapi.config.IClusterBean;
import com.bradetec.mq.mgmtapi.config.constants.IClusterConstants;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractClusterBean;
import com.bradetec.mq.mgmtapi.config.impl.ClusterBean;

/**
 * Abstract and without fields of its own, so it is used only through a subclass and keeps all of
 * its state in the attributes that MgmtBeanBase manages.
 */
public abstract class AbstractClusterBean extends MgmtBeanBase implements IClusterConstants, IClusterBean {

  public AbstractClusterBean(MgmtBeanFactory factory) {
    super(factory);
  }
  /**
   * Builds a fresh ClusterMembers wrapper on every call, bound to this bean and the
   * CLUSTER_MEMBERS key, with createIfNeeded passed as false; two calls give two distinct objects,
   * so callers should compare contents rather than identity.
   */
  public IClusterBean.IClusterMembers getClusterMembers() throws MgmtException {
    return new ClusterBean.ClusterMembers(this, "CLUSTER_MEMBERS", false);
  }
  public IMgmtAttributeMetaData getClusterMembersMetaData() throws MgmtException {
    return getAttributeMetaData("CLUSTER_MEMBERS");
  }
  /**
   * Returns a new ClusterReferencesType wrapper over CONFIG_ELEMENT_REFERENCES, again passing
   * false for createIfNeeded; the reference getters and setters on that wrapper act on this
   * sub-bean and not directly on this bean.
   */
  public IClusterBean.IClusterReferencesType getConfigElementReferences() throws MgmtException {
    return new ClusterBean.ClusterReferencesType(this, "CONFIG_ELEMENT_REFERENCES", false);
  }
  public IMgmtAttributeMetaData getConfigElementReferencesMetaData() throws MgmtException {
    return getAttributeMetaData("CONFIG_ELEMENT_REFERENCES");
  }
  /**
   * String property stored under CLUSTER_NAME; it is tied to setClusterName and
   * getClusterNameMetaData only by this key, so renaming the key in one place and not the others
   * splits them apart.
   */
  public String getClusterName() throws MgmtException {
    return getStringAttribute("CLUSTER_NAME");
  }
  public void setClusterName(String value) throws MgmtException {
    setStringAttribute("CLUSTER_NAME", value);
  }
  public IMgmtAttributeMetaData getClusterNameMetaData() throws MgmtException {
    return getAttributeMetaData("CLUSTER_NAME");
  }
  /**
   * Same string pattern as the cluster name, under ROUTING_NODE_NAME.
   */
  public String getRoutingNodeName() throws MgmtException {
    return getStringAttribute("ROUTING_NODE_NAME");
  }
  public void setRoutingNodeName(String value) throws MgmtException {
    setStringAttribute("ROUTING_NODE_NAME", value);
  }
  public IMgmtAttributeMetaData getRoutingNodeNameMetaData() throws MgmtException {
    return getAttributeMetaData("ROUTING_NODE_NAME");
  }
  /**
   * The four int properties from here on share one pattern: getIntegerAttribute to read,
   * setIntegerAttribute to write, and the same key for metadata. The primitive int return cannot
   * carry null, so getIntegerAttribute decides how an absent value is reported.
   */
  public int getClusterBrokerConnectTimeout() throws MgmtException {
    return getIntegerAttribute("CLUSTER_BROKER_CONNECT_TIMEOUT");
  }
  public void setClusterBrokerConnectTimeout(int value) throws MgmtException {
    setIntegerAttribute("CLUSTER_BROKER_CONNECT_TIMEOUT", value);
  }
  public IMgmtAttributeMetaData getClusterBrokerConnectTimeoutMetaData() throws MgmtException {
    return getAttributeMetaData("CLUSTER_BROKER_CONNECT_TIMEOUT");
  }
  public int getClusterBrokerPingInterval() throws MgmtException {
    return getIntegerAttribute("CLUSTER_BROKER_PING_INTERVAL");
  }
  public void setClusterBrokerPingInterval(int value) throws MgmtException {
    setIntegerAttribute("CLUSTER_BROKER_PING_INTERVAL", value);
  }
  public IMgmtAttributeMetaData getClusterBrokerPingIntervalMetaData() throws MgmtException {
    return getAttributeMetaData("CLUSTER_BROKER_PING_INTERVAL");
  }
  public int getClusterBrokerPingTimeout() throws MgmtException {
    return getIntegerAttribute("CLUSTER_BROKER_PING_TIMEOUT");
  }
  public void setClusterBrokerPingTimeout(int value) throws MgmtException {
    setIntegerAttribute("CLUSTER_BROKER_PING_TIMEOUT", value);
  }
  public IMgmtAttributeMetaData getClusterBrokerPingTimeoutMetaData() throws MgmtException {
    return getAttributeMetaData("CLUSTER_BROKER_PING_TIMEOUT");
  }
  /**
   * Last int property in the pattern, kept under CLUSTER_FC_MONITOR_INTERVAL; its value is stored
   * as given, with no range check in this class.
   */
  public int getClusterFcMonitorInterval() throws MgmtException {
    return getIntegerAttribute("CLUSTER_FC_MONITOR_INTERVAL");
  }
  public void setClusterFcMonitorInterval(int value) throws MgmtException {
    setIntegerAttribute("CLUSTER_FC_MONITOR_INTERVAL", value);
  }
  public IMgmtAttributeMetaData getClusterFcMonitorIntervalMetaData() throws MgmtException {
    return getAttributeMetaData("CLUSTER_FC_MONITOR_INTERVAL");
  }

  /**
   * String-keyed map whose values are typed only as IMgmtBeanBase, so any kind of bean can be
   * stored as a cluster member.
   */
  public static class AbstractClusterMembers extends MgmtMapBase implements IAbstractClusterBean.IAbstractClusterMembers {
    public AbstractClusterMembers(IMgmtBase parent, String name, boolean createIfNeeded) throws MgmtException {
      super(parent, name, createIfNeeded);

    }
    /**
     * Casts the inherited getAttribute result to IMgmtBeanBase, so a value of any other type
     * stored under key raises ClassCastException here.
     */
    public IMgmtBeanBase getItem(String key) throws MgmtException {
      return (IMgmtBeanBase)super.getAttribute(key);
    }
    /**
     * Stores item under key through the inherited add; this method itself does no type check
     * beyond the IMgmtBeanBase parameter.
     */
    public void addItem(String key, IMgmtBeanBase item) throws MgmtException {
      super.add(key, item);
    }
    public void deleteItem(String key) throws MgmtException {
      super.delete(key);
    }

    /**
     * Entry metadata is looked up under the single name item, shared by all keys rather than
     * looked up per key.
     */
    public IMgmtAttributeMetaData getItemMetaData() throws MgmtException {
      return getAttributeMetaData("item");
    }
  }
  /**
   * Sub-bean holding five references to other configuration beans. Each has a plain getter, a
   * getter with a default, a setter and a metadata lookup, all four using one key.
   */
  public static class AbstractClusterReferencesType extends MgmtSubBeanBase implements IAbstractClusterBean.IAbstractClusterReferencesType {
    public AbstractClusterReferencesType(IMgmtBase parent, String name, boolean createIfNeeded) throws MgmtException {
      super(parent, name, createIfNeeded);

    }
    public IMgmtBeanBase getGlobalSubscriptionsConfigElementRef() throws MgmtException {
      return getReferenceAttribute("GLOBAL_SUBSCRIPTIONS_CONFIG_ELEMENT_REF");
    }
    /**
     * Returns defaultValue only when the lookup throws AttributeNotFoundException; any other
     * exception from getReferenceAttribute still propagates. Example: if that exception is thrown
     * and the caller passes null, the result is null instead of a thrown exception.
     */
    public IMgmtBeanBase getGlobalSubscriptionsConfigElementRef(IMgmtBeanBase defaultValue) throws MgmtException {
      try
      {
        return getReferenceAttribute("GLOBAL_SUBSCRIPTIONS_CONFIG_ELEMENT_REF");
      }
      catch (AttributeNotFoundException e)
      {
        return defaultValue;
      }
    }
    public void setGlobalSubscriptionsConfigElementRef(IMgmtBeanBase value) throws MgmtException {
      setReferenceAttribute("GLOBAL_SUBSCRIPTIONS_CONFIG_ELEMENT_REF", value);
    }
    public IMgmtAttributeMetaData getGlobalSubscriptionsConfigElementRefMetaData() throws MgmtException {
      return getAttributeMetaData("GLOBAL_SUBSCRIPTIONS_CONFIG_ELEMENT_REF");
    }
    public IMgmtBeanBase getRoutingConfigElementRef() throws MgmtException {
      return getReferenceAttribute("ROUTING_CONFIG_ELEMENT_REF");
    }
    /**
     * Same fallback rule as the global subscriptions reference, here for
     * ROUTING_CONFIG_ELEMENT_REF.
     */
    public IMgmtBeanBase getRoutingConfigElementRef(IMgmtBeanBase defaultValue) throws MgmtException {
      try
      {
        return getReferenceAttribute("ROUTING_CONFIG_ELEMENT_REF");
      }
      catch (AttributeNotFoundException e)
      {
        return defaultValue;
      }
    }
    public void setRoutingConfigElementRef(IMgmtBeanBase value) throws MgmtException {
      setReferenceAttribute("ROUTING_CONFIG_ELEMENT_REF", value);
    }
    public IMgmtAttributeMetaData getRoutingConfigElementRefMetaData() throws MgmtException {
      return getAttributeMetaData("ROUTING_CONFIG_ELEMENT_REF");
    }
    public IMgmtBeanBase getAuthorizationPolicyConfigElementRef() throws MgmtException {
      return getReferenceAttribute("AUTHORIZATION_POLICY_CONFIG_ELEMENT_REF");
    }
    /**
     * Same fallback rule, for AUTHORIZATION_POLICY_CONFIG_ELEMENT_REF.
     */
    public IMgmtBeanBase getAuthorizationPolicyConfigElementRef(IMgmtBeanBase defaultValue) throws MgmtException {
      try
      {
        return getReferenceAttribute("AUTHORIZATION_POLICY_CONFIG_ELEMENT_REF");
      }
      catch (AttributeNotFoundException e)
      {
        return defaultValue;
      }
    }
    public void setAuthorizationPolicyConfigElementRef(IMgmtBeanBase value) throws MgmtException {
      setReferenceAttribute("AUTHORIZATION_POLICY_CONFIG_ELEMENT_REF", value);
    }
    public IMgmtAttributeMetaData getAuthorizationPolicyConfigElementRefMetaData() throws MgmtException {
      return getAttributeMetaData("AUTHORIZATION_POLICY_CONFIG_ELEMENT_REF");
    }
    public IMgmtBeanBase getAuthenticationDomainConfigElementRef() throws MgmtException {
      return getReferenceAttribute("AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF");
    }
    /**
     * Same fallback rule, for AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF.
     */
    public IMgmtBeanBase getAuthenticationDomainConfigElementRef(IMgmtBeanBase defaultValue) throws MgmtException {
      try
      {
        return getReferenceAttribute("AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF");
      }
      catch (AttributeNotFoundException e)
      {
        return defaultValue;
      }
    }
    public void setAuthenticationDomainConfigElementRef(IMgmtBeanBase value) throws MgmtException {
      setReferenceAttribute("AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF", value);
    }
    public IMgmtAttributeMetaData getAuthenticationDomainConfigElementRefMetaData() throws MgmtException {
      return getAttributeMetaData("AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF");
    }
    public IMgmtBeanBase getQueueConfigElementRef() throws MgmtException {
      return getReferenceAttribute("QUEUE_CONFIG_ELEMENT_REF");
    }
    /**
     * Same fallback rule, for QUEUE_CONFIG_ELEMENT_REF; the plain getter above it lets
     * AttributeNotFoundException reach the caller instead.
     */
    public IMgmtBeanBase getQueueConfigElementRef(IMgmtBeanBase defaultValue) throws MgmtException {
      try
      {
        return getReferenceAttribute("QUEUE_CONFIG_ELEMENT_REF");
      }
      catch (AttributeNotFoundException e)
      {
        return defaultValue;
      }
    }
    public void setQueueConfigElementRef(IMgmtBeanBase value) throws MgmtException {
      setReferenceAttribute("QUEUE_CONFIG_ELEMENT_REF", value);
    }
    public IMgmtAttributeMetaData getQueueConfigElementRefMetaData() throws MgmtException {
      return getAttributeMetaData("QUEUE_CONFIG_ELEMENT_REF");
    }
  }
}
