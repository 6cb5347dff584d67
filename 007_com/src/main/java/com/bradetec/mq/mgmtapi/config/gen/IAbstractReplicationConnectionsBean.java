package com.bradetec.mq.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtMapBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IReplicationConnectionsBean;

/**
 * Generated interface of the ReplicationConnections configuration bean: the accessors that
 * AbstractReplicationConnectionsBean implements. The nested sub-bean and map types are reached
 * through IReplicationConnectionsBean's nested types, which extend these.
 */
public interface IAbstractReplicationConnectionsBean extends IMgmtBeanBase {

    /**
     * Connection map whose entries are sub-beans. createEntry returns an entry, and addEntry takes
     * the key separately from the entry.
     */
    public interface IAbstractReplicationConnectionSetType extends IMgmtMapBase {

        public IReplicationConnectionsBean.IReplicationConnectionType getEntry(String key) throws MgmtException;

        public IReplicationConnectionsBean.IReplicationConnectionType createEntry() throws MgmtException;

        public void addEntry(String key, IReplicationConnectionsBean.IReplicationConnectionType entry) throws MgmtException;

        public void deleteEntry(String key) throws MgmtException;

        public IMgmtAttributeMetaData getEntryMetaData() throws MgmtException;

    }

    /**
     * One replication connection: a primary and a backup address and port, a protocol, a weight
     * and a name. Name is a settable attribute distinct from the map key the entry is stored
     * under.
     */
    public interface IAbstractReplicationConnectionType extends IMgmtSubBeanBase {

        /**
         * Weight and both ports are primitive ints with no default-value overload.
         */
        public int getWeight() throws MgmtException;

        public void setWeight(int value) throws MgmtException;

        public IMgmtAttributeMetaData getWeightMetaData() throws MgmtException;

        public int getBackupPort() throws MgmtException;

        public void setBackupPort(int value) throws MgmtException;

        public IMgmtAttributeMetaData getBackupPortMetaData() throws MgmtException;

        public String getBackupAddr() throws MgmtException;

        public void setBackupAddr(String value) throws MgmtException;

        public IMgmtAttributeMetaData getBackupAddrMetaData() throws MgmtException;

        public String getPrimaryAddr() throws MgmtException;

        public void setPrimaryAddr(String value) throws MgmtException;

        public IMgmtAttributeMetaData getPrimaryAddrMetaData() throws MgmtException;

        public String getProtocol() throws MgmtException;

        public void setProtocol(String value) throws MgmtException;

        public IMgmtAttributeMetaData getProtocolMetaData() throws MgmtException;

        public String getName() throws MgmtException;

        public void setName(String value) throws MgmtException;

        public IMgmtAttributeMetaData getNameMetaData() throws MgmtException;

        public int getPrimaryPort() throws MgmtException;

        public void setPrimaryPort(int value) throws MgmtException;

        public IMgmtAttributeMetaData getPrimaryPortMetaData() throws MgmtException;

    }

    public IReplicationConnectionsBean.IReplicationConnectionSetType getReplicationConnections() throws MgmtException;

    public IMgmtAttributeMetaData getReplicationConnectionsMetaData() throws MgmtException;

}
