package com.bradetec.mq.mgmtapi.config;

import com.bradetec.mq.mgmtapi.config.gen.IAbstractGlobalSubscriptionsBean;

/**
 * Public interface of the configuration bean for a cluster's or broker's global subscription
 * rules; implemented by impl.GlobalSubscriptionsBean over
 * gen.impl.AbstractGlobalSubscriptionsBean.
 */
public interface IGlobalSubscriptionsBean extends IAbstractGlobalSubscriptionsBean {

    /**
     * Nested types re-exposed from the generated base so callers can name them through this
     * interface.
     */
    public interface ISubscriptionType extends IAbstractGlobalSubscriptionsBean.IAbstractSubscriptionType { }

    public interface IGlobalSubscriptionEntryType extends IAbstractGlobalSubscriptionsBean.IAbstractGlobalSubscriptionEntryType { }

    public interface INodeMapType extends IAbstractGlobalSubscriptionsBean.IAbstractNodeMapType { }

}
