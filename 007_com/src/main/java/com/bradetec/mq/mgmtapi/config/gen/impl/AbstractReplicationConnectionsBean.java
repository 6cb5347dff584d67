/*
 * Gives typed access to a set of replication connections stored as attributes. The root bean
 * exposes a REPLICATION_CONNECTIONS map, and each map value is a connection sub-bean with a name,
 * a protocol, a weight, and primary and backup address and port pairs. Connections are reached by
 * key with getEntry, or built with createEntry and then stored under a key with addEntry. Each
 * property's getter, setter and metadata method share one attribute key.
 */
package com.bradetec.mq.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtMapBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mq.mgmtapi.config.IReplicationConnectionsBean;
import com.bradetec.mq.mgmtapi.config.constants.IReplicationConnectionsConstants;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractReplicationConnectionsBean;
import com.bradetec.mq.mgmtapi.config.impl.ReplicationConnectionsBean;

public abstract class AbstractReplicationConnectionsBean extends MgmtBeanBase implements IReplicationConnectionsConstants, IReplicationConnectionsBean {

  public AbstractReplicationConnectionsBean(MgmtBeanFactory factory) {
    super(factory);
  }
  /**
   * New ReplicationConnectionSetType wrapper on every call over REPLICATION_CONNECTIONS, with
   * createIfNeeded false.
   */
  public IReplicationConnectionsBean.IReplicationConnectionSetType getReplicationConnections() throws MgmtException {
    return new ReplicationConnectionsBean.ReplicationConnectionSetType(this, "REPLICATION_CONNECTIONS", false);
  }
  public IMgmtAttributeMetaData getReplicationConnectionsMetaData() throws MgmtException {
    return getAttributeMetaData("REPLICATION_CONNECTIONS");
  }

  public static class AbstractReplicationConnectionSetType extends MgmtMapBase implements IAbstractReplicationConnectionsBean.IAbstractReplicationConnectionSetType {
    public AbstractReplicationConnectionSetType(IMgmtBase parent, String name, boolean createIfNeeded) throws MgmtException {
      super(parent, name, createIfNeeded);

    }
    /**
     * Wraps the connection named key with createIfNeeded false, unlike createEntry, which passes
     * true.
     */
    public IReplicationConnectionsBean.IReplicationConnectionType getEntry(String key) throws MgmtException {
      return new ReplicationConnectionsBean.ReplicationConnectionType(this, key, false);
    }
    /**
     * Builds the connection under the fixed name entry with createIfNeeded true; addEntry then
     * stores it under a caller-chosen key.
     */
    public IReplicationConnectionsBean.IReplicationConnectionType createEntry() throws MgmtException {
      return new ReplicationConnectionsBean.ReplicationConnectionType(this, "entry", true);
    }
    /**
     * Delegates to the inherited add with the given key; the connection's own NAME attribute is
     * not consulted here.
     */
    public void addEntry(String key, IReplicationConnectionsBean.IReplicationConnectionType entry) throws MgmtException {
      super.add(key, entry);
    }
    public void deleteEntry(String key) throws MgmtException {
      super.delete(key);
    }

    /**
     * The name entry matches the literal used by createEntry, so all connections share one
     * metadata record.
     */
    public IMgmtAttributeMetaData getEntryMetaData() throws MgmtException {
      return getAttributeMetaData("entry");
    }
  }
  public static class AbstractReplicationConnectionType extends MgmtSubBeanBase implements IAbstractReplicationConnectionsBean.IAbstractReplicationConnectionType {
    public AbstractReplicationConnectionType(IMgmtBase parent, String name, boolean createIfNeeded) throws MgmtException {
      super(parent, name, createIfNeeded);

    }
    /**
     * Int weight stored as given; this class sets no range and does not relate it to other
     * connections' weights.
     */
    public int getWeight() throws MgmtException {
      return getIntegerAttribute("WEIGHT");
    }
    public void setWeight(int value) throws MgmtException {
      setIntegerAttribute("WEIGHT", value);
    }
    public IMgmtAttributeMetaData getWeightMetaData() throws MgmtException {
      return getAttributeMetaData("WEIGHT");
    }
    /**
     * Backup port and backup address are separate attributes, so changing the backup endpoint
     * takes both setBackupPort and setBackupAddr.
     */
    public int getBackupPort() throws MgmtException {
      return getIntegerAttribute("BACKUP_PORT");
    }
    public void setBackupPort(int value) throws MgmtException {
      setIntegerAttribute("BACKUP_PORT", value);
    }
    public IMgmtAttributeMetaData getBackupPortMetaData() throws MgmtException {
      return getAttributeMetaData("BACKUP_PORT");
    }
    public String getBackupAddr() throws MgmtException {
      return getStringAttribute("BACKUP_ADDR");
    }
    public void setBackupAddr(String value) throws MgmtException {
      setStringAttribute("BACKUP_ADDR", value);
    }
    public IMgmtAttributeMetaData getBackupAddrMetaData() throws MgmtException {
      return getAttributeMetaData("BACKUP_ADDR");
    }
    /**
     * Primary address stored independently of PRIMARY_PORT, which is defined further down; as with
     * the backup pair, one setter never changes the other.
     */
    public String getPrimaryAddr() throws MgmtException {
      return getStringAttribute("PRIMARY_ADDR");
    }
    public void setPrimaryAddr(String value) throws MgmtException {
      setStringAttribute("PRIMARY_ADDR", value);
    }
    public IMgmtAttributeMetaData getPrimaryAddrMetaData() throws MgmtException {
      return getAttributeMetaData("PRIMARY_ADDR");
    }
    /**
     * Protocol is a free-form string; this class stores any value given.
     */
    public String getProtocol() throws MgmtException {
      return getStringAttribute("PROTOCOL");
    }
    public void setProtocol(String value) throws MgmtException {
      setStringAttribute("PROTOCOL", value);
    }
    public IMgmtAttributeMetaData getProtocolMetaData() throws MgmtException {
      return getAttributeMetaData("PROTOCOL");
    }
    /**
     * The NAME attribute is separate from the key under which this connection sits in the parent
     * map, and nothing here keeps the two in step.
     */
    public String getName() throws MgmtException {
      return getStringAttribute("NAME");
    }
    public void setName(String value) throws MgmtException {
      setStringAttribute("NAME", value);
    }
    public IMgmtAttributeMetaData getNameMetaData() throws MgmtException {
      return getAttributeMetaData("NAME");
    }
    /**
     * Primary port, read and written as an int with no port-range check in this class.
     */
    public int getPrimaryPort() throws MgmtException {
      return getIntegerAttribute("PRIMARY_PORT");
    }
    public void setPrimaryPort(int value) throws MgmtException {
      setIntegerAttribute("PRIMARY_PORT", value);
    }
    public IMgmtAttributeMetaData getPrimaryPortMetaData() throws MgmtException {
      return getAttributeMetaData("PRIMARY_PORT");
    }
  }
}
