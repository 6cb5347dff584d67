package com.bradetec.mq.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtMapBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IGlobalSubscriptionsBean;

/**
 * Generated interface of the GlobalSubscriptions configuration bean: the accessors that
 * AbstractGlobalSubscriptionsBean implements. The nested sub-bean and map types are reached
 * through IGlobalSubscriptionsBean's nested types, which extend these.
 */
public interface IAbstractGlobalSubscriptionsBean extends IMgmtBeanBase {

    /**
     * Map of subscription entries, which are sub-beans. createEntry returns an entry, and addEntry
     * takes the key separately from the entry.
     */
    public interface IAbstractSubscriptionType extends IMgmtMapBase {

        public IGlobalSubscriptionsBean.IGlobalSubscriptionEntryType getEntry(String key) throws MgmtException;

        public IGlobalSubscriptionsBean.IGlobalSubscriptionEntryType createEntry() throws MgmtException;

        public void addEntry(String key, IGlobalSubscriptionsBean.IGlobalSubscriptionEntryType entry) throws MgmtException;

        public void deleteEntry(String key) throws MgmtException;

        public IMgmtAttributeMetaData getEntryMetaData() throws MgmtException;

    }

    /**
     * One subscription: a topic string plus a nested map of nodes.
     */
    public interface IAbstractGlobalSubscriptionEntryType extends IMgmtSubBeanBase {

        public IGlobalSubscriptionsBean.INodeMapType getNodes() throws MgmtException;

        public IMgmtAttributeMetaData getNodesMetaData() throws MgmtException;

        public String getTopic() throws MgmtException;

        public void setTopic(String value) throws MgmtException;

        public IMgmtAttributeMetaData getTopicMetaData() throws MgmtException;

    }

    /**
     * Node map with string items, so, like the certificate map, it has no create method.
     */
    public interface IAbstractNodeMapType extends IMgmtMapBase {

        public String getItem(String key) throws MgmtException;

        public void addItem(String key, String item) throws MgmtException;

        public void deleteItem(String key) throws MgmtException;

        public IMgmtAttributeMetaData getItemMetaData() throws MgmtException;

    }

    public IGlobalSubscriptionsBean.ISubscriptionType getSubscriptions() throws MgmtException;

    public IMgmtAttributeMetaData getSubscriptionsMetaData() throws MgmtException;

}
