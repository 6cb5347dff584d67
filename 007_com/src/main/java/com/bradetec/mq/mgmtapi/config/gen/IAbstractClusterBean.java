package com.bradetec.mq.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtMapBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IClusterBean;

/**
 * Generated interface of the Cluster configuration bean: the accessors that AbstractClusterBean
 * implements. The nested sub-bean and map types are reached through IClusterBean's nested types,
 * which extend these.
 */
public interface IAbstractClusterBean extends IMgmtBeanBase {

    /**
     * Member map whose items are typed only as IMgmtBeanBase. Unlike the sub-bean maps in the
     * other beans it has no create method, so addItem takes a bean obtained elsewhere.
     */
    public interface IAbstractClusterMembers extends IMgmtMapBase {

        public IMgmtBeanBase getItem(String key) throws MgmtException;

        public void addItem(String key, IMgmtBeanBase item) throws MgmtException;

        public void deleteItem(String key) throws MgmtException;

        public IMgmtAttributeMetaData getItemMetaData() throws MgmtException;

    }

    /**
     * Sub-bean holding references to other configuration element beans. Each reference has a plain
     * getter, an overload taking a default bean, a setter and a metadata getter. The setter
     * accepts any IMgmtBeanBase, since this interface declares no narrower type.
     */
    public interface IAbstractClusterReferencesType extends IMgmtSubBeanBase {

        public IMgmtBeanBase getGlobalSubscriptionsConfigElementRef() throws MgmtException;

        /**
         * Overload with a caller-supplied default. The same pair of getters repeats for every
         * reference below.
         */
        public IMgmtBeanBase getGlobalSubscriptionsConfigElementRef(IMgmtBeanBase defaultValue) throws MgmtException;

        public void setGlobalSubscriptionsConfigElementRef(IMgmtBeanBase value) throws MgmtException;

        public IMgmtAttributeMetaData getGlobalSubscriptionsConfigElementRefMetaData() throws MgmtException;

        public IMgmtBeanBase getRoutingConfigElementRef() throws MgmtException;

        public IMgmtBeanBase getRoutingConfigElementRef(IMgmtBeanBase defaultValue) throws MgmtException;

        public void setRoutingConfigElementRef(IMgmtBeanBase value) throws MgmtException;

        public IMgmtAttributeMetaData getRoutingConfigElementRefMetaData() throws MgmtException;

        public IMgmtBeanBase getAuthorizationPolicyConfigElementRef() throws MgmtException;

        public IMgmtBeanBase getAuthorizationPolicyConfigElementRef(IMgmtBeanBase defaultValue) throws MgmtException;

        public void setAuthorizationPolicyConfigElementRef(IMgmtBeanBase value) throws MgmtException;

        public IMgmtAttributeMetaData getAuthorizationPolicyConfigElementRefMetaData() throws MgmtException;

        public IMgmtBeanBase getAuthenticationDomainConfigElementRef() throws MgmtException;

        public IMgmtBeanBase getAuthenticationDomainConfigElementRef(IMgmtBeanBase defaultValue) throws MgmtException;

        public void setAuthenticationDomainConfigElementRef(IMgmtBeanBase value) throws MgmtException;

        public IMgmtAttributeMetaData getAuthenticationDomainConfigElementRefMetaData() throws MgmtException;

        public IMgmtBeanBase getQueueConfigElementRef() throws MgmtException;

        public IMgmtBeanBase getQueueConfigElementRef(IMgmtBeanBase defaultValue) throws MgmtException;

        public void setQueueConfigElementRef(IMgmtBeanBase value) throws MgmtException;

        public IMgmtAttributeMetaData getQueueConfigElementRefMetaData() throws MgmtException;

    }

    /**
     * Returns the IClusterBean subtype so callers see the full nested interface.
     */
    public IClusterBean.IClusterMembers getClusterMembers() throws MgmtException;

    public IMgmtAttributeMetaData getClusterMembersMetaData() throws MgmtException;

    public IClusterBean.IClusterReferencesType getConfigElementReferences() throws MgmtException;

    public IMgmtAttributeMetaData getConfigElementReferencesMetaData() throws MgmtException;

    public String getClusterName() throws MgmtException;

    public void setClusterName(String value) throws MgmtException;

    public IMgmtAttributeMetaData getClusterNameMetaData() throws MgmtException;

    public String getRoutingNodeName() throws MgmtException;

    public void setRoutingNodeName(String value) throws MgmtException;

    public IMgmtAttributeMetaData getRoutingNodeNameMetaData() throws MgmtException;

    /**
     * The four broker and monitor settings are primitive ints, so they have no null form and no
     * default-value overload.
     */
    public int getClusterBrokerConnectTimeout() throws MgmtException;

    public void setClusterBrokerConnectTimeout(int value) throws MgmtException;

    public IMgmtAttributeMetaData getClusterBrokerConnectTimeoutMetaData() throws MgmtException;

    public int getClusterBrokerPingInterval() throws MgmtException;

    public void setClusterBrokerPingInterval(int value) throws MgmtException;

    public IMgmtAttributeMetaData getClusterBrokerPingIntervalMetaData() throws MgmtException;

    public int getClusterBrokerPingTimeout() throws MgmtException;

    public void setClusterBrokerPingTimeout(int value) throws MgmtException;

    public IMgmtAttributeMetaData getClusterBrokerPingTimeoutMetaData() throws MgmtException;

    public int getClusterFcMonitorInterval() throws MgmtException;

    public void setClusterFcMonitorInterval(int value) throws MgmtException;

    public IMgmtAttributeMetaData getClusterFcMonitorIntervalMetaData() throws MgmtException;

}
