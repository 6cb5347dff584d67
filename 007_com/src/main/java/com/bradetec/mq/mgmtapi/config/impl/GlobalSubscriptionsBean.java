package com.bradetec.mq.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IGlobalSubscriptionsBean;
import com.bradetec.mq.mgmtapi.config.gen.impl.AbstractGlobalSubscriptionsBean;

/**
 * Global subscription rules of a cluster or broker: a map of subscription entries, each with its
 * map of routing nodes. The cluster and broker beans create it under their Routing folder.
 */
public class GlobalSubscriptionsBean extends AbstractGlobalSubscriptionsBean implements IGlobalSubscriptionsBean {

    /**
     * Only binds the factory; the stored bean exists once createBean runs, as BrokerBean does
     * under "Routing/Global Subscriptions".
     */
    public GlobalSubscriptionsBean(MgmtBeanFactory mgmtBeanFactory) {
        super(mgmtBeanFactory);
    }

    /**
     * The three nested types below only forward to their generated bases and add no behaviour: a
     * subscription, an entry, and its node map.
     */
    public static class SubscriptionType extends AbstractGlobalSubscriptionsBean.AbstractSubscriptionType implements IGlobalSubscriptionsBean.ISubscriptionType {
        public SubscriptionType(IMgmtBase parent, String name, boolean asNew) throws MgmtException {
            super(parent, name, asNew);
        }
    }

    /**
     * An entry carries the map of routing nodes given by NodeMapType.
     */
    public static class GlobalSubscriptionEntryType extends AbstractGlobalSubscriptionsBean.AbstractGlobalSubscriptionEntryType implements IGlobalSubscriptionsBean.IGlobalSubscriptionEntryType {
        public GlobalSubscriptionEntryType(IMgmtBase parent, String name, boolean asNew) throws MgmtException {
            super(parent, name, asNew);
        }
    }

    public static class NodeMapType extends AbstractGlobalSubscriptionsBean.AbstractNodeMapType implements IGlobalSubscriptionsBean.INodeMapType {
        public NodeMapType(IMgmtBase parent, String name, boolean asNew) throws MgmtException {
            super(parent, name, asNew);
        }
    }

}
