/*
 * Models a cluster of brokers whose stored element is "<name>/_Default". Creating it takes the
 * cluster and routing node names from the last path segment, then creates queues, routes and
 * global subscriptions beans beneath it and links them through the references sub-element.
 * Membership goes through ClusterMembers: adding a broker checks it, lists it and sets the
 * broker's reference back to this cluster; deleting one removes that reference and saves the
 * broker at once. saveBean runs validateClusterBean first, which checks that cluster and members
 * agree on security, that each DRA route's outgoing broker is a member, and that each queue is
 * clustered. The timing setters enforce minimums and keep the ping interval at most half the ping
 * timeout.
 */
package com.bradetec.mq.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.IAuthenticationDomainBean;
import com.bradetec.mf.mgmtapi.config.MFMgmtBeanFactory;
import com.bradetec.mq.mgmtapi.config.IAuthorizationPolicyBean;
import com.bradetec.mq.mgmtapi.config.IBrokerBean;
import com.bradetec.mq.mgmtapi.config.IClusterBean;
import com.bradetec.mq.mgmtapi.config.IGlobalSubscriptionsBean;
import com.bradetec.mq.mgmtapi.config.IQueuesBean;
import com.bradetec.mq.mgmtapi.config.IQueuesBean.IQueueAttributes;
import com.bradetec.mq.mgmtapi.config.IQueuesBean.IQueuesSetType;
import com.bradetec.mq.mgmtapi.config.IRoutesBean;
import com.bradetec.mq.mgmtapi.config.IRoutesBean.IRoutingMapType;
import com.bradetec.mq.mgmtapi.config.MQMgmtBeanFactory;
import com.bradetec.mq.mgmtapi.config.gen.impl.AbstractClusterBean;

import java.util.Iterator;
import java.util.List;

public class ClusterBean extends AbstractClusterBean implements IClusterBean {

    /**
     * Lower bounds, in seconds as the error messages state, for the timing setters below.
     */
    static final int CLUSTER_BROKER_CONNECT_TIMEOUT_MIN_VALUE = 5;
    static final int CLUSTER_BROKER_PING_INTERVAL_MIN_VALUE = 2;
    static final int CLUSTER_BROKER_PING_TIMEOUT_MIN_VALUE = 5;
    static final int CLUSTER_FLOW_CONTROL_NOTIFICATION_MIN_VALUE = 5;

    public ClusterBean(MgmtBeanFactory mgmtBeanFactory) {
        super(mgmtBeanFactory);
    }
    public void createBean(String name, String beanType, String month, String year) throws MgmtException {
        super.createBean(name + "/" + "_Default", beanType, month, year);
        createFolderElement();
        // "Clusters/C1" gives "C1"; a name with no slash gives lastIndexOf -1, so the whole name
        // is used.
        String clusterName = name.substring(name.lastIndexOf('/')+1);
        setClusterName(clusterName);
        setRoutingNodeName(clusterName);

        String prefixPath = getConfigBeanNamePrefix();
        IClusterReferencesType clusterRefs = getConfigElementReferences();

        // attach queues
        QueuesBean queueBean = new QueuesBean(getMgmtBeanFactory());
        // The in-cluster flag is set before the queues bean is created; getQueuesBean sets it
        // again on every call, so a bean read back from the references carries it too.
        queueBean.setInCluster(true);
        // Unlike routes, the queues element path has no "_Default" suffix.
        queueBean.createBean(prefixPath + "/Queues",
                "MQ_QUEUES", "105", "8.5");
        clusterRefs.setQueueConfigElementRef(queueBean);

        // attach routes
        RoutesBean routesBean = new RoutesBean(getMgmtBeanFactory());
        routesBean.createBean(prefixPath + "/Routing/" + "_Default",
                "MQ_ROUTES", "105", "8.5");
        clusterRefs.setRoutingConfigElementRef(routesBean);

        // attach global subscriptions
        GlobalSubscriptionsBean globalSubscriptionsBean
                = new GlobalSubscriptionsBean(getMgmtBeanFactory());
        globalSubscriptionsBean.createBean(prefixPath + "/Routing/Global Subscriptions",
                "MQ_GLOBAL_SUBSCRIPTIONS", "105", "8.5");
        clusterRefs.setGlobalSubscriptionsConfigElementRef(globalSubscriptionsBean);
    }

    public void loadBean(String name, String beanType) throws MgmtException {
         super.loadBean(name + "/" + "_Default", beanType);
    }

    protected void deleteBean() throws Exception {
        ((MQMgmtBeanFactory)getMgmtBeanFactory()).deleteClusterBean(this);
    }

    protected void saveBean() throws Exception {
        // Validation runs before the base save, so a cluster that fails any check throws and is
        // not saved.
        validateClusterBean();

        super.saveBean();
    }

    public IQueuesBean getQueuesBean() throws MgmtException {
        // The cast needs the concrete QueuesBean, because setInCluster is not on the IQueuesBean
        // interface.
        QueuesBean queuesBean = (QueuesBean) getConfigElementReferences().getQueueConfigElementRef();
        queuesBean.setInCluster(true);
        return queuesBean;
    }

    public static class ClusterMembers extends AbstractClusterMembers implements IClusterMembers {
        public ClusterMembers(IMgmtBase parent, String name, boolean isCopy) throws MgmtException {
            super(parent, name, isCopy);
        }

        protected void addBrokerBeanRef(IBrokerBean broker) throws MgmtException {
            // This calls the base addItem directly, so it skips the membership, saved-state and
            // duplicate checks in addItem below; the broker name is the key.
            super.addItem(broker.getBrokerName(), broker);
        }

        /**
         * Checks run in order: already a member, not yet saved, same config bean name as a current
         * member. The broker is listed only after all three pass, and its reverse reference to
         * this cluster is set after that.
         */
        public void addItem(String key, IMgmtBeanBase child) throws MgmtException {

            // check if broker is not cluster member
            if (((IBrokerBean)child).isClusterMember()) {
                throw new MgmtException("Broker "+((IBrokerBean)child).getBrokerName()+" is already cluster member.");
            }

            // the brokers have to be saved before adding to cluster
            if (child.isNewBean()) {
                throw new MgmtException("Broker "+((IBrokerBean)child).getBrokerName()+" should be saved first.");
            }

            // we can not have two brokers with the same config bean name as members of the same cluster
            validateBrokerMembership((IBrokerBean) child);

            super.addItem(key, child);
            
            // apply reverse reference
             ((BrokerBean)child).setClusterBeanRef((IClusterBean)m_parent);
        }
        
        public void deleteItem(String key) throws MgmtException {
            IBrokerBean brokerBeanRef = ((IBrokerBean)getItem(key));

            // remove forward broker to cluster ref
            ((IMgmtSubBeanBase)brokerBeanRef.getConfigElementReferences()).
                    removeAttribute("CLUSTER_CONFIG_ELEMENT_REF");
            // The broker is saved through the factory right away, so its stored config loses the
            // cluster reference even if the cluster itself is never saved afterwards.
            getMgmtBeanFactory().saveBean((IMgmtBeanBase)brokerBeanRef);
            
            super.deleteItem(key);
        }
        
        /**
         * Compares config bean names rather than the list keys, which are broker names, so the
         * same broker bean cannot be listed twice under different names.
         */
        protected void validateBrokerMembership(IBrokerBean broker) throws MgmtException {
            String brokerBeanName = broker.getConfigBeanName();
            List brokerNames = getKeyNames();
            for (Iterator i=brokerNames.iterator(); i.hasNext();) {
                String beanName = ((IBrokerBean)getItem((String)i.next())).getConfigBeanName();
                if (beanName.equals(brokerBeanName)) {
                    throw new MgmtException("Can not add broker "+ broker.getConfigBeanName()
                                            + ". It is a cluster member.");
                }
            }
        }
    }

    public static class ClusterReferencesType extends AbstractClusterReferencesType implements IClusterReferencesType {
        public ClusterReferencesType(IMgmtBase parent, String name, boolean isCopy) throws MgmtException {
            super(parent, name, isCopy);
        }
    }

    //  cloning a cluster is not supported
    public IMgmtBeanBase clone(String newBeanName) throws MgmtException {
        throw new MgmtException("Illegal operation");
    }

    private void validateClusterBean() throws MgmtException{


        // Starts as secure and is cleared if either security getter throws.
        boolean isSecureCluster = true;
        String secureBrokerNames = null;
        String nonsecureBrokerNames = null;


        // the cluster is secure only if both domain and policy are set
        int countSecureAttributes = 0;
        IClusterMembers clusterMembers = null;
        try {
            clusterMembers = getClusterMembers();
        } catch (Exception E) {
        }

        // The domain is read before the policy. If the domain getter throws, the count is 0 and
        // the cluster is simply non-secure; if the domain is read but the policy getter throws,
        // the count is 1 and saving fails. A policy without a domain therefore counts as
        // non-secure with no error.
        try {
            getAuthenticationDomain();
            countSecureAttributes++;
            getAuthorizationPolicy();
            countSecureAttributes++;
        } catch (Exception ex) {
            isSecureCluster = false;
            if (countSecureAttributes != 0) {
                throw new MgmtException("Both domain and policy must be set on the cluster to enable security");
            }
        }


        // determine if broker is secure or non secure and build lists
        List brokerNames = clusterMembers.getKeyNames();
        // Builds comma-separated name lists, e.g. brokers B1 and B2 with security enabled give
        // "B1, B2".
        for (Iterator it=brokerNames.iterator(); it.hasNext();) {
            String name = (String)it.next();
            IBrokerBean broker = (IBrokerBean)clusterMembers.getItem(name);
            if (broker.getBrokerSecurityParameters().getEnableSecurity()) {
                if (secureBrokerNames == null) {
                    secureBrokerNames = broker.getBrokerName();
                } else {
                    secureBrokerNames = secureBrokerNames + ", " + broker.getBrokerName();
                }
            } else {
                if (nonsecureBrokerNames == null) {
                    nonsecureBrokerNames = broker.getBrokerName();
                } else {
                    nonsecureBrokerNames = nonsecureBrokerNames + ", " + broker.getBrokerName();
                }
            }
        }

        // CASE 1

        // check if there is a secure broker within a non-secure cluster
        if (!isSecureCluster && secureBrokerNames != null) {
            throw new MgmtException("The non-secure cluster contains the following secure brokers: " +
                    secureBrokerNames);
        }

        // CASE 2

        // check if there is a non-secure broker within a secure cluster
        if (isSecureCluster && nonsecureBrokerNames != null) {
            throw new MgmtException("Non secure brokers cannot be members of a secure cluster: " +
                    nonsecureBrokerNames);
        }


        IRoutingMapType routingMap = getRoutesBean().getRoutes();
        List keyNames = routingMap.getKeyNames();
        for (Iterator it = keyNames.iterator(); it.hasNext();) {
            String key = (String)it.next();
            // Only RouteSonicBean routes are checked; other route types in the map pass without
            // checks.
            IMgmtBeanBase bean = routingMap.getItem(key);
             // validate RouteSonicBean only
            if (bean instanceof RouteSonicBean) {
                validateRouteSonicBean((RouteSonicBean)bean);
            } 
        }

        // check that every queue in the cluster is clustered

        IQueuesBean queuesBean = getQueuesBean();
        IQueuesSetType queuesSet = queuesBean.getQueues();
        keyNames = queuesSet.getKeyNames();
        for (Iterator it = keyNames.iterator(); it.hasNext();) {
            String key = (String)it.next();
            IQueueAttributes queueAttr = queuesSet.getQueue(key);
            // The first queue whose CLUSTERED attribute is false stops the save with its name in
            // the message.
            if (!queueAttr.getBooleanAttribute("CLUSTERED")) {
                   throw new MgmtException("Non-clustered queue '" + queueAttr.getQueueName() + 
                                                 "' not valid in cluster");
            }
        }

    }

    public IRoutesBean getRoutesBean() throws MgmtException {
        return (IRoutesBean) getConfigElementReferences().getRoutingConfigElementRef();
    }

    public IGlobalSubscriptionsBean getGlobalSubscriptionsBean() throws MgmtException {
         return (IGlobalSubscriptionsBean) getConfigElementReferences().
                getGlobalSubscriptionsConfigElementRef();
    }

    public void setAuthorizationPolicy(String policyName) throws MgmtException {
        try {
            // Any MgmtException from the lookup is replaced by one that names the entered policy.
            IAuthorizationPolicyBean authorizationPolicy
                    = ((MQMgmtBeanFactory) getMgmtBeanFactory()).getAuthorizationPolicyBean(policyName);
            getConfigElementReferences().setAuthorizationPolicyConfigElementRef(
                    authorizationPolicy);
        } catch (MgmtException e) {
            throw new MgmtException("Entered name "+ policyName +" isn't valid.");
        }
    }

    public void setAuthenticationDomain(String domainName) throws MgmtException{
         try {
           // This casts to MFMgmtBeanFactory while the policy setter casts to MQMgmtBeanFactory,
           // so the same factory must work with both casts.
           IAuthenticationDomainBean authenticationDomain =
                   ((MFMgmtBeanFactory)getMgmtBeanFactory()).getAuthenticationDomainBean(domainName);
           getConfigElementReferences().
                   setAuthenticationDomainConfigElementRef(authenticationDomain);
         } catch (MgmtException e) {
             throw new MgmtException("Entered name "+ domainName +" isn't valid.");
         }
    }

    public void setClusterBrokerConnectTimeout(int timeOut) throws MgmtException {
        // For example, 4 is rejected and 5 is accepted.
        if (timeOut < CLUSTER_BROKER_CONNECT_TIMEOUT_MIN_VALUE) {
            throw new MgmtException(
                    "Cluster Broker Connect Timeout must be >= "+CLUSTER_BROKER_CONNECT_TIMEOUT_MIN_VALUE+" seconds.");
        }
        super.setClusterBrokerConnectTimeout(timeOut);
    }

    public void setClusterBrokerPingInterval(int interval) throws MgmtException {
        if (interval < CLUSTER_BROKER_PING_INTERVAL_MIN_VALUE) {
            throw new MgmtException(
                    "Cluster Broker Ping Interval must be >= "+CLUSTER_BROKER_PING_INTERVAL_MIN_VALUE+" seconds.");
        }

        int timeout = getClusterBrokerPingTimeout();

        // A zero timeout skips this check. Otherwise integer division applies: with timeout 15 the
        // limit is 7, so 7 is accepted and 8 rejected.
        if (timeout != 0 && interval > timeout/2) {
            throw new MgmtException(
                    "Cluster Broker Ping Interval must be <= (Ping Timeout / 2).");
        }
        
        super.setClusterBrokerPingInterval(interval);
    }

    public void setClusterBrokerPingTimeout(int timeOut) throws MgmtException {
        // Zero is allowed and skips both checks; any other value must be at least 5.
        if (timeOut != 0 && timeOut < CLUSTER_BROKER_PING_TIMEOUT_MIN_VALUE) {
            throw new MgmtException(
                    "Cluster Broker Ping Timeout must be >= "+CLUSTER_BROKER_PING_TIMEOUT_MIN_VALUE+" seconds.");
        }

        int interval = getClusterBrokerPingInterval();

        // With interval 3, timeout 5 gives 5/2 = 2 and is rejected, while timeout 6 gives 3 and is
        // accepted.
        if (timeOut != 0 && interval > timeOut/2) {
            throw new MgmtException(
                    "Cluster Broker Ping Timeout must be >= (Ping Interval * 2).");
        }


        super.setClusterBrokerPingTimeout(timeOut);
    }

    public void setClusterFcMonitorInterval(int timeOut) throws MgmtException {
        // Zero is allowed; any other value below 5 is rejected.
        if (timeOut != 0 && timeOut < CLUSTER_FLOW_CONTROL_NOTIFICATION_MIN_VALUE) {
            throw new MgmtException(
                    "Cluster Flow Control Monitor Interval must be >= "+CLUSTER_FLOW_CONTROL_NOTIFICATION_MIN_VALUE+" seconds.");
        }

        super.setClusterFcMonitorInterval(timeOut);
    }

    public IClusterMembers getClusterMembers() throws MgmtException {
        // Each call builds a new view over this bean's "CLUSTER_MEMBERS" property, with isCopy
        // false.
        return new ClusterMembers(this, "CLUSTER_MEMBERS", false);
    }

    public IAuthenticationDomainBean getAuthenticationDomain() throws MgmtException {
        return (IAuthenticationDomainBean) getConfigElementReferences().
                    getAuthenticationDomainConfigElementRef();
    }

    public IAuthorizationPolicyBean getAuthorizationPolicy() throws MgmtException {
        return (IAuthorizationPolicyBean) getConfigElementReferences().
                    getAuthorizationPolicyConfigElementRef();
    }

    void validateRouteSonicBean(RouteSonicBean route) throws MgmtException {

        // if the broker value is null or empty the route is valid,
        // else broker has to be a broker's name in the cluster members
        String broker = route.getBroker(null);

        // no outgoing broker designated
        if (broker == null || broker.length() <= 0) {
            return;
        }

        // The loop does not stop at a match; it only sets the flag, and it compares broker names,
        // not config bean names.
        boolean brokerInCluster = false;
        IClusterMembers members = getClusterMembers();

        List keys = members.getKeyNames();
        for (Iterator it = keys.iterator(); it.hasNext();) {
            String key = (String)it.next();
            // The cast needs each member to be the concrete BrokerBean.
            BrokerBean brokerBeanRef = (BrokerBean) members.getItem(key);

            if (brokerBeanRef.getBrokerName().equals(broker)) {
                brokerInCluster =  true;
            }
        }

        // the outgoing broker must be a cluster member
        if (!brokerInCluster) {
            throw new MgmtException(broker + " is not a broker in this cluster. It cannot be " +
                    "designated as the outgoing broker of a DRA route.");
        }
    }
}
