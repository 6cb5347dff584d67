package com.bradetec.mq.mgmtapi.config;

import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractBackupBrokerBean;

/**
 * Public interface of the configuration bean for a fault-tolerant backup broker; implemented by
 * impl.BackupBrokerBean over gen.impl.AbstractBackupBrokerBean.
 */
public interface IBackupBrokerBean extends IAbstractBackupBrokerBean {

    /**
     * These nested types extend the backup broker's own generated types, so they are not
     * assignable to IBrokerBean's types of the same names.
     */
    public interface IDebugParametersType extends IAbstractBackupBrokerBean.IAbstractDebugParametersType { }

    public interface IReplicationParametersType extends IAbstractBackupBrokerBean.IAbstractReplicationParametersType { }

    public interface IClusteringType extends IAbstractBackupBrokerBean.IAbstractClusteringType { }

    public interface IBrokerReferencesType extends IAbstractBackupBrokerBean.IAbstractBrokerReferencesType { }

    public interface ISslParametersType extends IAbstractBackupBrokerBean.IAbstractSslParametersType { }

    public interface ITunnelingParametersType extends IAbstractBackupBrokerBean.IAbstractTunnelingParametersType { }

    public interface IRecoveryLogType extends IAbstractBackupBrokerBean.IAbstractRecoveryLogType { }

    public interface IDatabaseParametersType extends IAbstractBackupBrokerBean.IAbstractDatabaseParametersType { }

    /**
     * The same accessor exists on IBrokerBean.
     */
    public IAcceptorsBean getAcceptorsBean() throws MgmtException;

    /**
     * Reaches the broker this backup belongs to, as an IBrokerBean.
     */
    public IBrokerBean getPrimaryBrokerBean() throws MgmtException;

}
