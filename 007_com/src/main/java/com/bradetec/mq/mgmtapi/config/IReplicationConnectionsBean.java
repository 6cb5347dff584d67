package com.bradetec.mq.mgmtapi.config;

import com.bradetec.mq.mgmtapi.config.gen.IAbstractReplicationConnectionsBean;

/**
 * Public interface of the configuration bean for the replication connections between a fault-
 * tolerant pair; implemented by impl.ReplicationConnectionsBean over
 * gen.impl.AbstractReplicationConnectionsBean.
 */
public interface IReplicationConnectionsBean extends IAbstractReplicationConnectionsBean {

    /**
     * Re-exposed from the generated base so callers can name the set and entry types here.
     */
    public interface IReplicationConnectionSetType extends IAbstractReplicationConnectionsBean.IAbstractReplicationConnectionSetType { }

    public interface IReplicationConnectionType extends IAbstractReplicationConnectionsBean.IAbstractReplicationConnectionType { }

}
