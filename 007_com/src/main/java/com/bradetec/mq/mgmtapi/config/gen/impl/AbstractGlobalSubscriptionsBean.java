/*
 * Exposes global subscription configuration as a three-level tree. The root bean holds a
 * SUBSCRIPTIONS map, each entry of that map is a sub-bean with a TOPIC string and a NODES map, and
 * the node map stores plain strings by key. Each level is reached by constructing a wrapper from
 * its parent and an attribute name, so navigation runs from getSubscriptions through getEntry to
 * getNodes. New entries are made with createEntry and stored under a key with addEntry.
 */
package com.bradetec.mq.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtMapBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mq.mgmtapi.config.IGlobalSubscriptionsBean;
import com.bradetec.mq.mgmtapi.config.constants.IGlobalSubscriptionsConstants;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractGlobalSubscriptionsBean;
import com.bradetec.mq.mgmtapi.config.impl.GlobalSubscriptionsBean;

public abstract class AbstractGlobalSubscriptionsBean extends MgmtBeanBase implements IGlobalSubscriptionsConstants, IGlobalSubscriptionsBean {

  public AbstractGlobalSubscriptionsBean(MgmtBeanFactory factory) {
    super(factory);
  }
  /**
   * New SubscriptionType wrapper on every call over SUBSCRIPTIONS, with createIfNeeded false.
   */
  public IGlobalSubscriptionsBean.ISubscriptionType getSubscriptions() throws MgmtException {
    return new GlobalSubscriptionsBean.SubscriptionType(this, "SUBSCRIPTIONS", false);
  }
  public IMgmtAttributeMetaData getSubscriptionsMetaData() throws MgmtException {
    return getAttributeMetaData("SUBSCRIPTIONS");
  }

  public static class AbstractSubscriptionType extends MgmtMapBase implements IAbstractGlobalSubscriptionsBean.IAbstractSubscriptionType {
    public AbstractSubscriptionType(IMgmtBase parent, String name, boolean createIfNeeded) throws MgmtException {
      super(parent, name, createIfNeeded);

    }
    /**
     * Wraps the entry named key with createIfNeeded false, unlike createEntry, which passes true.
     */
    public IGlobalSubscriptionsBean.IGlobalSubscriptionEntryType getEntry(String key) throws MgmtException {
      return new GlobalSubscriptionsBean.GlobalSubscriptionEntryType(this, key, false);
    }
    /**
     * Builds the entry under the fixed name entry with createIfNeeded true. addEntry takes such an
     * object together with the key to store it under.
     */
    public IGlobalSubscriptionsBean.IGlobalSubscriptionEntryType createEntry() throws MgmtException {
      return new GlobalSubscriptionsBean.GlobalSubscriptionEntryType(this, "entry", true);
    }
    public void addEntry(String key, IGlobalSubscriptionsBean.IGlobalSubscriptionEntryType entry) throws MgmtException {
      super.add(key, entry);
    }
    public void deleteEntry(String key) throws MgmtException {
      super.delete(key);
    }

    /**
     * The name entry matches the literal used by createEntry, and one metadata record covers all
     * entries.
     */
    public IMgmtAttributeMetaData getEntryMetaData() throws MgmtException {
      return getAttributeMetaData("entry");
    }
  }
  public static class AbstractGlobalSubscriptionEntryType extends MgmtSubBeanBase implements IAbstractGlobalSubscriptionsBean.IAbstractGlobalSubscriptionEntryType {
    public AbstractGlobalSubscriptionEntryType(IMgmtBase parent, String name, boolean createIfNeeded) throws MgmtException {
      super(parent, name, createIfNeeded);

    }
    /**
     * New NodeMapType wrapper on every call over this entry's NODES attribute.
     */
    public IGlobalSubscriptionsBean.INodeMapType getNodes() throws MgmtException {
      return new GlobalSubscriptionsBean.NodeMapType(this, "NODES", false);
    }
    public IMgmtAttributeMetaData getNodesMetaData() throws MgmtException {
      return getAttributeMetaData("NODES");
    }
    public String getTopic() throws MgmtException {
      return getStringAttribute("TOPIC");
    }
    public void setTopic(String value) throws MgmtException {
      setStringAttribute("TOPIC", value);
    }
    public IMgmtAttributeMetaData getTopicMetaData() throws MgmtException {
      return getAttributeMetaData("TOPIC");
    }
  }
  public static class AbstractNodeMapType extends MgmtMapBase implements IAbstractGlobalSubscriptionsBean.IAbstractNodeMapType {
    public AbstractNodeMapType(IMgmtBase parent, String name, boolean createIfNeeded) throws MgmtException {
      super(parent, name, createIfNeeded);

    }
    /**
     * Casts to String, so a non-string value stored under key raises ClassCastException here.
     */
    public String getItem(String key) throws MgmtException {
      return (String)super.getAttribute(key);
    }
    public void addItem(String key, String item) throws MgmtException {
      super.add(key, item);
    }
    public void deleteItem(String key) throws MgmtException {
      super.delete(key);
    }

    public IMgmtAttributeMetaData getItemMetaData() throws MgmtException {
      return getAttributeMetaData("item");
    }
  }
}
