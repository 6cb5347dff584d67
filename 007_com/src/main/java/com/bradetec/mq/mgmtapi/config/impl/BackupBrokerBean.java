/*
 * Models a backup broker configuration whose stored element sits at "<name>/_Default" under a
 * folder created for it, and which builds and links its own acceptors bean when first created.
 * createBean and loadBean both add the "_Default" suffix, so a bean created under a name is loaded
 * again under that same name. Links to the acceptors and primary broker beans are kept in the
 * references sub-element and read back through typed getters. The nested types are thin subclasses
 * of generated types; only DatabaseParametersType adds a check, driven by the static m_storeType.
 * Cloning is refused.
 */
package com.bradetec.mq.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IAcceptorsBean;
import com.bradetec.mq.mgmtapi.config.IBackupBrokerBean;
import com.bradetec.mq.mgmtapi.config.IBrokerBean;
import com.bradetec.mq.mgmtapi.config.MQMgmtBeanFactory;
import com.bradetec.mq.mgmtapi.config.gen.impl.AbstractBackupBrokerBean;

public class BackupBrokerBean extends AbstractBackupBrokerBean implements IBackupBrokerBean {

    /**
     * Shared by every instance and read only by DatabaseParametersType.setMqstoreDbConnect;
     * nothing in this class assigns it, so with the initial "Embedded" that setter lets values
     * through.
     */
    protected static String m_storeType = "Embedded";

    public BackupBrokerBean(MgmtBeanFactory mgmtBeanFactory) {
        super(mgmtBeanFactory);
    }

    @Override
    public void createBean(String name, String beanType, String month, String year) throws MgmtException {
        // For name "Backups/B1" the stored element is "Backups/B1/_Default"; loadBean appends the
        // same suffix, so both methods resolve the same path.
        super.createBean(name + "/" + "_Default", beanType, month, year);
        createFolderElement();

        IBrokerReferencesType brokerRefs = getConfigElementReferences();
        // The prefix places the acceptors element beneath this broker's own config path.
        String prefixPath = getConfigBeanNamePrefix();

        // attach acceptors
        AcceptorsBean acceptorsBean = new AcceptorsBean(getMgmtBeanFactory());
        // The acceptors bean is created before it is linked on the next step, so getAcceptorsBean
        // returns this new bean once createBean has finished.
        acceptorsBean.createBean(prefixPath + "/Acceptors/" + "_Default",
                "MQ_ACCEPTORS", "105", "8.5");
        brokerRefs.setAcceptorConfigElementRef(acceptorsBean);
    }


    protected void saveBean() throws Exception {
        super.saveBean();
    }

    /**
     * Deletion goes through the factory, which must be an MQMgmtBeanFactory or the cast fails with
     * a ClassCastException.
     */
    protected void deleteBean() throws Exception {
        ((MQMgmtBeanFactory)getMgmtBeanFactory()).deleteBackupBrokerBean(this);
    }

    public void loadBean(String name, String beanType) throws MgmtException {
         super.loadBean(name + "/" + "_Default", beanType);
    }

    public IAcceptorsBean getAcceptorsBean() throws MgmtException {
        return (IAcceptorsBean) getConfigElementReferences().getAcceptorConfigElementRef();
    }

    /**
     * createBean never sets the primary reference, so this returns whatever the loaded references
     * hold.
     */
    public IBrokerBean getPrimaryBrokerBean() throws MgmtException {
        return (IBrokerBean) getConfigElementReferences().getPrimaryConfigElementRef();
    }

    public static class TunnelingParametersType extends AbstractTunnelingParametersType implements ITunnelingParametersType {
        public TunnelingParametersType(IMgmtBase parent, String name, boolean isCopy) throws MgmtException {
            super(parent, name, isCopy);
        }
    }

    public static class DatabaseParametersType extends AbstractDatabaseParametersType implements IDatabaseParametersType {
        public DatabaseParametersType(IMgmtBase parent, String name, boolean isCopy) throws MgmtException {
            super(parent, name, isCopy);
        }

        public void setMqstoreDbConnect(String value) throws MgmtException {
            // Throws only when the shared store type is "External"; in every other case the value
            // goes to the generated setter.
            if (m_storeType.equals("External")) {
                throw new MgmtException("Default store is JDBC store type. " +
                        "Attribute can't be set.");
            }
            super.setMqstoreDbConnect(value);
        }


    }

    public static class SslParametersType extends AbstractSslParametersType implements ISslParametersType {
        public SslParametersType(IMgmtBase parent, String name, boolean isCopy) throws MgmtException {
            super(parent, name, isCopy);
        }
    }

    public static class ClusteringType extends AbstractClusteringType implements IClusteringType {
        public ClusteringType(IMgmtBase parent, String name, boolean isCopy) throws MgmtException {
            super(parent, name, isCopy);
        }
    }

    public static class RecoveryLogType extends AbstractRecoveryLogType implements IRecoveryLogType {
        public RecoveryLogType(IMgmtBase parent, String name, boolean isCopy) throws MgmtException {
            super(parent, name, isCopy);
        }
    }

    public static class ReplicationParametersType extends AbstractReplicationParametersType implements IReplicationParametersType {
        public ReplicationParametersType(IMgmtBase parent, String name, boolean isCopy) throws MgmtException {
            super(parent, name, isCopy);
        }
    }

    public static class BrokerReferencesType extends AbstractBrokerReferencesType implements IBrokerReferencesType {
        public BrokerReferencesType(IMgmtBase parent, String name, boolean isCopy) throws MgmtException {
            super(parent, name, isCopy);
        }
    }

    public static class DebugParametersType extends AbstractDebugParametersType implements IDebugParametersType {
        public DebugParametersType(IMgmtBase parent, String name, boolean isCopy) throws MgmtException {
            super(parent, name, isCopy);
        }
    }

    /**
     * Cloning a backup broker always throws, whatever name is given.
     */
    public IMgmtBeanBase clone(String newBeanName) throws MgmtException {
        throw new MgmtException("Illegal operation");
    }

}
