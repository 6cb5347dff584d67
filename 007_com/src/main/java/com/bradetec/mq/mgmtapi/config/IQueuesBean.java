package com.bradetec.mq.mgmtapi.config;

import com.bradetec.mq.mgmtapi.config.gen.IAbstractQueuesBean;

/**
 * Public interface of the configuration bean for a broker's or cluster's queues; implemented by
 * impl.QueuesBean over gen.impl.AbstractQueuesBean.
 */
public interface IQueuesBean extends IAbstractQueuesBean {

    /**
     * Re-exposed from the generated base; callers name the queue types through this interface.
     */
    public interface IQueuesSetType extends IAbstractQueuesBean.IAbstractQueuesSetType { }

    public interface IQueueAttributes extends IAbstractQueuesBean.IAbstractQueueAttributes { }

}
