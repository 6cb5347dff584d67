/*
 * Exposes a backup broker's configuration as typed getters and setters over the attribute store
 * inherited from MgmtBeanBase, with each value addressed by a fixed upper-case name such as
 * "CLASSPATH". Plain values go through the inherited string, integer and reference helpers, and
 * each one also has a metadata lookup under the same name. Grouped settings (SSL, replication,
 * clustering, tunneling, recovery log, database, debug, element references) live in nested classes
 * built on MgmtSubBeanBase. The broker-level accessors wrap each group in a new BackupBrokerBean
 * subclass instance bound to this bean and the group's attribute name. Overloads that take a
 * default value return it when the lookup throws AttributeNotFoundException.
 */
package com.bradetec.mq.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mq.mgmtapi.config.IBackupBrokerBean;
import com.bradetec.mq.mgmtapi.config.constants.IBackupBrokerConstants;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractBackupBrokerBean;
import com.bradetec.mq.mgmtapi.config.impl.BackupBrokerBean;

/**
 * Abstract, so instances come from a concrete subclass, such as the BackupBrokerBean whose nested
 * types the group getters instantiate; the attribute-name literals here must match those the store
 * uses, and each name appears separately in its getter, setter and metadata method, so renaming
 * one leaves the others pointing at the old key.
 */
public abstract class AbstractBackupBrokerBean extends MgmtBeanBase
    implements
        IBackupBrokerConstants,
        IBackupBrokerBean
{
    
    /**
     * Only forwards the factory to MgmtBeanBase; no attributes are read or written here.
     */
    public AbstractBackupBrokerBean(MgmtBeanFactory theFactory) 
    { 
        super(theFactory); 
    
    }
    
    
    /**
     * Declares no accessors of its own, so the debug group offers only what MgmtSubBeanBase and
     * its concrete subclass provide.
     */
    public static class AbstractDebugParametersType 
            extends MgmtSubBeanBase 
            implements IAbstractBackupBrokerBean.IAbstractDebugParametersType 
    { 
        /**
         * ctx is the owning bean and attrName the group key, here "BROKER_DEBUG_PARAMETERS" when
         * built by getBrokerDebugParameters or createBrokerDebugParameters.
         */
        public AbstractDebugParametersType(IMgmtBase ctx, String attrName, boolean bInitValues) 
            throws MgmtException 
        { 
            super(ctx, attrName, bInitValues); 
        }
        
    }
    
    
    /**
     * Builds a new wrapper on every call, so two calls return distinct objects over the same
     * "BROKER_SSL_PARAMETERS" group; bInitValues is false, as in every getter in this class, and
     * only the create methods pass true.
     */
    public IBackupBrokerBean.ISslParametersType getBrokerSslParameters() throws MgmtException
    { 
        return (IBackupBrokerBean.ISslParametersType)new BackupBrokerBean.SslParametersType(
                this, 
                "BROKER_SSL_PARAMETERS", 
                false);
        
        
    }
    /**
     * Like the debug group, this adds nothing beyond the constructor; its values are reached
     * through the concrete BackupBrokerBean.ReplicationParametersType.
     */
    public static class AbstractReplicationParametersType 
            extends MgmtSubBeanBase 
            implements IAbstractBackupBrokerBean.IAbstractReplicationParametersType 
    { 
        public AbstractReplicationParametersType(IMgmtBase ctx, String attrName, boolean bInitValues) 
            throws MgmtException 
        { 
            super(ctx, attrName, bInitValues); 
        }
        
    }
    
    /**
     * Holds the clustering group, whose only value here is an integer weight.
     */
    public static class AbstractClusteringType 
            extends MgmtSubBeanBase 
            implements IAbstractBackupBrokerBean.IAbstractClusteringType 
    { 
        public AbstractClusteringType(IMgmtBase ctx, String attrName, boolean bInitValues) 
            throws MgmtException 
        { 
            super(ctx, attrName, bInitValues); 
        }
    
        /**
         * There is no default-value overload, so whatever getIntegerAttribute throws for a missing
         * value reaches the caller instead of being replaced.
         */
        public int getLoadBalancingWeight() 
            throws MgmtException 
        { 
            return getIntegerAttribute(
                "LOAD_BALANCING_WEIGHT"); 
        }
        
        /**
         * Writes through the group context this sub-bean was built with, under the same key the
         * getter reads.
         */
        public void setLoadBalancingWeight(int newVal) 
            throws MgmtException 
        {
            setIntegerAttribute("LOAD_BALANCING_WEIGHT", newVal);
        }
        
        /**
         * Metadata is looked up by the same "LOAD_BALANCING_WEIGHT" key, so it describes exactly
         * the value the getter and setter touch.
         */
        public IMgmtAttributeMetaData getLoadBalancingWeightMetaData() 
            throws MgmtException 
        { 
            return getAttributeMetaData("LOAD_BALANCING_WEIGHT"); 
        }
        
    }
    
    /**
     * Holds two bean references, to an acceptor element and a primary element, each read and
     * written as an IMgmtBeanBase through the inherited reference helpers.
     */
    public static class AbstractBrokerReferencesType 
            extends MgmtSubBeanBase 
            implements IAbstractBackupBrokerBean.IAbstractBrokerReferencesType 
    { 
        public AbstractBrokerReferencesType(IMgmtBase ctx, String attrName, boolean bInitValues) 
            throws MgmtException 
        { 
            super(ctx, attrName, bInitValues); 
        }
    
        /**
         * Strict form: a failed lookup propagates as an exception rather than yielding a fallback.
         */
        public IMgmtBeanBase getAcceptorConfigElementRef() 
            throws MgmtException 
        { 
            return getReferenceAttribute(
                "ACCEPTOR_CONFIG_ELEMENT_REF"); 
        }
        
        /**
         * If getReferenceAttribute throws AttributeNotFoundException, defVal is returned as is,
         * null included; any other exception still reaches the caller.
         */
        public IMgmtBeanBase getAcceptorConfigElementRef(IMgmtBeanBase defVal) 
            throws MgmtException 
        { 
        	try {
	            return getReferenceAttribute(
	                "ACCEPTOR_CONFIG_ELEMENT_REF"); 
	        } catch (AttributeNotFoundException ignoreME) {
	        	return defVal;
	        }
        }
        
        /**
         * Stores newVal as a reference under the same key both getters read.
         */
        public void setAcceptorConfigElementRef(IMgmtBeanBase newVal) 
            throws MgmtException 
        {
            setReferenceAttribute("ACCEPTOR_CONFIG_ELEMENT_REF", newVal);
        }
        
        public IMgmtAttributeMetaData getAcceptorConfigElementRefMetaData() 
            throws MgmtException 
        { 
            return getAttributeMetaData("ACCEPTOR_CONFIG_ELEMENT_REF"); 
        }
        
        public IMgmtBeanBase getPrimaryConfigElementRef() 
            throws MgmtException 
        { 
            return getReferenceAttribute(
                "PRIMARY_CONFIG_ELEMENT_REF"); 
        }
        
        /**
         * Same fallback rule as the acceptor overload: only AttributeNotFoundException is turned
         * into defVal.
         */
        public IMgmtBeanBase getPrimaryConfigElementRef(IMgmtBeanBase defVal) 
            throws MgmtException 
        { 
        	try {
	            return getReferenceAttribute(
	                "PRIMARY_CONFIG_ELEMENT_REF"); 
	        } catch (AttributeNotFoundException ignoreME) {
	        	return defVal;
	        }
        }
        
        public void setPrimaryConfigElementRef(IMgmtBeanBase newVal) 
            throws MgmtException 
        {
            // Stores newVal as a reference under the key both primary getters read.
            setReferenceAttribute("PRIMARY_CONFIG_ELEMENT_REF", newVal);
        }
        
        public IMgmtAttributeMetaData getPrimaryConfigElementRefMetaData() 
            throws MgmtException 
        { 
            return getAttributeMetaData("PRIMARY_CONFIG_ELEMENT_REF"); 
        }
        
    }
    
    /**
     * Read-only here: the class declares no setter and no default-value overload for "CLASSNAME",
     * so a missing value surfaces as the lookup's exception.
     */
    public String getClassname() 
        throws MgmtException 
    { 
        return getStringAttribute(
            "CLASSNAME"); 
    }
    
    /**
     * Returns metadata for the read-only class-name attribute under the same key its getter reads.
     */
    public IMgmtAttributeMetaData getClassnameMetaData() 
        throws MgmtException 
    { 
        return getAttributeMetaData("CLASSNAME"); 
    }
    
    public String getArchiveName() 
        throws MgmtException 
    { 
        return getStringAttribute(
            "ARCHIVE_NAME"); 
    }
    
    /**
     * Example: if "ARCHIVE_NAME" holds "a.jar", a call with "b.jar" returns "a.jar"; if the lookup
     * throws AttributeNotFoundException, it returns "b.jar".
     */
    public String getArchiveName(String defVal) 
        throws MgmtException 
    { 
    	try {
	        return getStringAttribute(
	            "ARCHIVE_NAME"); 
	    } catch (AttributeNotFoundException ignoreME) {
	    	return defVal;
	    }
    }
    
    /**
     * Writes the same key that both archive-name getters read.
     */
    public void setArchiveName(String newVal) 
        throws MgmtException 
    {
        setStringAttribute("ARCHIVE_NAME", newVal);
    }
    
    public IMgmtAttributeMetaData getArchiveNameMetaData() 
        throws MgmtException 
    { 
        return getAttributeMetaData("ARCHIVE_NAME"); 
    }
    
    public String getClasspath() 
        throws MgmtException 
    { 
        return getStringAttribute(
            "CLASSPATH"); 
    }
    
    /**
     * Falls back to defVal only on AttributeNotFoundException, matching getArchiveName(String).
     */
    public String getClasspath(String defVal) 
        throws MgmtException 
    { 
	    try {
	        return getStringAttribute(
	            "CLASSPATH"); 
	    } catch (AttributeNotFoundException ignoreME) {
	    	return defVal;
	    }
    }
    
    public void setClasspath(String newVal) 
        throws MgmtException 
    {
        setStringAttribute("CLASSPATH", newVal);
    }
    
    public IMgmtAttributeMetaData getClasspathMetaData() 
        throws MgmtException 
    { 
        return getAttributeMetaData("CLASSPATH"); 
    }
    
    /**
     * Wraps the replication group in a new instance on each call; unlike the clustering, SSL and
     * other groups, this one also has a setter and a create method.
     */
    public IBackupBrokerBean.IReplicationParametersType getBrokerReplicationParameters() 
        throws MgmtException 
    { 
        return (IBackupBrokerBean.IReplicationParametersType) new BackupBrokerBean.ReplicationParametersType(this, 
                        "BROKER_REPLICATION_PARAMETERS", false); 
    }
    
    /**
     * Calls super.setAttribute explicitly, so the MgmtBeanBase implementation runs even if this
     * class or a subclass overrides setAttribute; the whole group object is stored under one key.
     */
    public void setBrokerReplicationParameters(IBackupBrokerBean.IReplicationParametersType newVal) 
        throws MgmtException 
    {
        super.setAttribute("BROKER_REPLICATION_PARAMETERS", newVal);
    }
    
    /**
     * Differs from getBrokerReplicationParameters only in passing true for bInitValues, so both
     * bind to the same "BROKER_REPLICATION_PARAMETERS" key.
     */
    public IBackupBrokerBean.IReplicationParametersType createBrokerReplicationParameters() 
        throws MgmtException 
    { 
        return (IBackupBrokerBean.IReplicationParametersType) new BackupBrokerBean.ReplicationParametersType(this,
                        "BROKER_REPLICATION_PARAMETERS", true); 
    }
    
    /**
     * Returns metadata for the whole replication group, not for any single value inside it.
     */
    public IMgmtAttributeMetaData getBrokerReplicationParametersMetaData() 
        throws MgmtException 
    { 
        return getAttributeMetaData("BROKER_REPLICATION_PARAMETERS"); 
    }
    
    /**
     * Only read access and metadata are offered for the clustering group; there is no set or
     * create method here.
     */
    public IBackupBrokerBean.IClusteringType getBrokerClusterParameters() 
        throws MgmtException 
    { 
        return (IBackupBrokerBean.IClusteringType) new BackupBrokerBean.ClusteringType(this, 
                        "BROKER_CLUSTER_PARAMETERS", false); 
    }
    
    public IMgmtAttributeMetaData getBrokerClusterParametersMetaData() 
        throws MgmtException 
    { 
        return getAttributeMetaData("BROKER_CLUSTER_PARAMETERS"); 
    }
    
    /**
     * Wraps "CONFIG_ELEMENT_REFERENCES" in a new BrokerReferencesType whose accessors then read
     * the two reference values through this bean.
     */
    public IBackupBrokerBean.IBrokerReferencesType getConfigElementReferences() 
        throws MgmtException 
    { 
        return (IBackupBrokerBean.IBrokerReferencesType) new BackupBrokerBean.BrokerReferencesType(this,
                        "CONFIG_ELEMENT_REFERENCES", false); 
    }
    
    public IMgmtAttributeMetaData getConfigElementReferencesMetaData() 
        throws MgmtException 
    { 
        return getAttributeMetaData("CONFIG_ELEMENT_REFERENCES"); 
    }
    
    /**
     * Groups five string values for SSL, each with a strict getter, a default-value getter, a
     * setter and a metadata lookup under one shared key.
     */
    public static class AbstractSslParametersType 
            extends MgmtSubBeanBase 
            implements IAbstractBackupBrokerBean.IAbstractSslParametersType 
    { 
        public AbstractSslParametersType(IMgmtBase ctx, String attrName, boolean bInitValues) 
            throws MgmtException 
        { 
            super(ctx, attrName, bInitValues); 
        }
    
        /**
         * Strict getter: no fallback, so a missing value surfaces as the lookup's exception.
         */
        public String getSslCertificateChainForm() 
            throws MgmtException 
        { 
            return getStringAttribute(
                "SSL_CERTIFICATE_CHAIN_FORM"); 
        }
        
        /**
         * Returns defVal only when getStringAttribute throws AttributeNotFoundException.
         */
        public String getSslCertificateChainForm(String defVal) 
            throws MgmtException 
        { 
        	try {
	            return getStringAttribute(
	                "SSL_CERTIFICATE_CHAIN_FORM"); 
	        } catch (AttributeNotFoundException ignoreME) {
	        	return defVal;
	        }
        }
        
        public void setSslCertificateChainForm(String newVal) 
            throws MgmtException 
        {
            setStringAttribute("SSL_CERTIFICATE_CHAIN_FORM", newVal);
        }
        
        public IMgmtAttributeMetaData getSslCertificateChainFormMetaData() 
            throws MgmtException 
        { 
            return getAttributeMetaData("SSL_CERTIFICATE_CHAIN_FORM"); 
        }
        
        /**
         * Each SSL value repeats the same four-method pattern, differing only in the key literal.
         */
        public String getSslPrivateKey() 
            throws MgmtException 
        { 
            return getStringAttribute(
                "SSL_PRIVATE_KEY"); 
        }
        
        public String getSslPrivateKey(String defVal) 
            throws MgmtException 
        { 
	        try {
	            return getStringAttribute(
	                "SSL_PRIVATE_KEY"); 
	        } catch (AttributeNotFoundException ignoreME) {
	        	return defVal;
	        }
        }
        
        public void setSslPrivateKey(String newVal) 
            throws MgmtException 
        {
            setStringAttribute("SSL_PRIVATE_KEY", newVal);
        }
        
        public IMgmtAttributeMetaData getSslPrivateKeyMetaData() 
            throws MgmtException 
        { 
            return getAttributeMetaData("SSL_PRIVATE_KEY"); 
        }
        
        /**
         * The key is "SSL_CA_CERTIFICATES_DIR"; its getter, setter and metadata lookup must keep
         * that exact spelling.
         */
        public String getSslCaCertificatesDir() 
            throws MgmtException 
        { 
            return getStringAttribute(
                "SSL_CA_CERTIFICATES_DIR"); 
        }
        
        public String getSslCaCertificatesDir(String defVal) 
            throws MgmtException 
        { 
 	        try {
	            return getStringAttribute(
	                "SSL_CA_CERTIFICATES_DIR"); 
	        } catch (AttributeNotFoundException ignoreME) {
	        	return defVal;
	        }
        }
        
        public void setSslCaCertificatesDir(String newVal) 
            throws MgmtException 
        {
            setStringAttribute("SSL_CA_CERTIFICATES_DIR", newVal);
        }
        
        public IMgmtAttributeMetaData getSslCaCertificatesDirMetaData() 
            throws MgmtException 
        { 
            return getAttributeMetaData("SSL_CA_CERTIFICATES_DIR"); 
        }
        
        /**
         * The chain value and its form are two separate keys, so setting one leaves the other
         * unchanged.
         */
        public String getSslCertificateChain() 
            throws MgmtException 
        { 
            return getStringAttribute(
                "SSL_CERTIFICATE_CHAIN"); 
        }
        
        public String getSslCertificateChain(String defVal) 
            throws MgmtException 
        { 
 	        try {
	            return getStringAttribute(
	                "SSL_CERTIFICATE_CHAIN"); 
	        } catch (AttributeNotFoundException ignoreME) {
	        	return defVal;
	        }
        }
        
        public void setSslCertificateChain(String newVal) 
            throws MgmtException 
        {
            setStringAttribute("SSL_CERTIFICATE_CHAIN", newVal);
        }
        
        public IMgmtAttributeMetaData getSslCertificateChainMetaData() 
            throws MgmtException 
        { 
            return getAttributeMetaData("SSL_CERTIFICATE_CHAIN"); 
        }
        
        /**
         * The password is read and written as a plain String attribute under
         * "SSL_PRIVATE_KEY_PASSWORD".
         */
        public String getSslPrivateKeyPassword() 
            throws MgmtException 
        { 
            return getStringAttribute(
                "SSL_PRIVATE_KEY_PASSWORD"); 
        }
        
        public String getSslPrivateKeyPassword(String defVal) 
            throws MgmtException 
        { 
	        try {
	            return getStringAttribute(
	                "SSL_PRIVATE_KEY_PASSWORD"); 
	        } catch (AttributeNotFoundException ignoreME) {
	        	return defVal;
	        }
        }
        
        public void setSslPrivateKeyPassword(String newVal) 
            throws MgmtException 
        {
            setStringAttribute("SSL_PRIVATE_KEY_PASSWORD", newVal);
        }
        
        public IMgmtAttributeMetaData getSslPrivateKeyPasswordMetaData() 
            throws MgmtException 
        { 
            return getAttributeMetaData("SSL_PRIVATE_KEY_PASSWORD"); 
        }
        
    }
    
    /**
     * Read-only access to the tunneling group: no setter or create method exists for
     * "BROKER_TUNNELING_PARAMETERS".
     */
    public IBackupBrokerBean.ITunnelingParametersType getBrokerTunnelingParameters() 
        throws MgmtException 
    { 
        return (IBackupBrokerBean.ITunnelingParametersType) new BackupBrokerBean.TunnelingParametersType(this,
                        "BROKER_TUNNELING_PARAMETERS", false); 
    }
    
    public IMgmtAttributeMetaData getBrokerTunnelingParametersMetaData() 
        throws MgmtException 
    { 
        return getAttributeMetaData("BROKER_TUNNELING_PARAMETERS"); 
    }
    
    /**
     * Holds a single string value, the tunneling proxy URL, with the same strict, default, set and
     * metadata methods.
     */
    public static class AbstractTunnelingParametersType 
            extends MgmtSubBeanBase 
            implements IAbstractBackupBrokerBean.IAbstractTunnelingParametersType 
    { 
        public AbstractTunnelingParametersType(IMgmtBase ctx, String attrName, boolean bInitValues) 
            throws MgmtException 
        { 
            super(ctx, attrName, bInitValues); 
        }
    
        public String getTunnelingProxyUrl() 
            throws MgmtException 
        { 
            return getStringAttribute(
                "TUNNELING_PROXY_URL"); 
        }
        
        /**
         * Returns defVal only on AttributeNotFoundException; other failures propagate.
         */
        public String getTunnelingProxyUrl(String defVal) 
            throws MgmtException 
        { 
	        try {
	            return getStringAttribute(
	                "TUNNELING_PROXY_URL"); 
	        } catch (AttributeNotFoundException ignoreME) {
	        	return defVal;
	        }
        }
        
        public void setTunnelingProxyUrl(String newVal) 
            throws MgmtException 
        {
            setStringAttribute("TUNNELING_PROXY_URL", newVal);
        }
        
        public IMgmtAttributeMetaData getTunnelingProxyUrlMetaData() 
            throws MgmtException 
        { 
            return getAttributeMetaData("TUNNELING_PROXY_URL"); 
        }
        
    }
    
    /**
     * Wraps "BROKER_RECOVERY_LOG_PARAMETERS" in a new RecoveryLogType on each call.
     */
    public IBackupBrokerBean.IRecoveryLogType getBrokerRecoveryLogParameters() 
        throws MgmtException 
    { 
        return (IBackupBrokerBean.IRecoveryLogType) new BackupBrokerBean.RecoveryLogType(this, 
                        "BROKER_RECOVERY_LOG_PARAMETERS", false); 
    }
    
    public IMgmtAttributeMetaData getBrokerRecoveryLogParametersMetaData() 
        throws MgmtException 
    { 
        return getAttributeMetaData("BROKER_RECOVERY_LOG_PARAMETERS"); 
    }
    
    /**
     * The recovery-log path has no default-value getter, so callers must handle a failed lookup
     * themselves.
     */
    public static class AbstractRecoveryLogType 
            extends MgmtSubBeanBase 
            implements IAbstractBackupBrokerBean.IAbstractRecoveryLogType 
    { 
        public AbstractRecoveryLogType(IMgmtBase ctx, String attrName, boolean bInitValues) 
            throws MgmtException 
        { 
            super(ctx, attrName, bInitValues); 
        }
    
        /**
         * Strict read of "RECOVERY_LOG_PATH"; the group offers no fallback form.
         */
        public String getRecoveryLogPath() 
            throws MgmtException 
        { 
            return getStringAttribute(
                "RECOVERY_LOG_PATH"); 
        }
        
        public void setRecoveryLogPath(String newVal) 
            throws MgmtException 
        {
            setStringAttribute("RECOVERY_LOG_PATH", newVal);
        }
        
        public IMgmtAttributeMetaData getRecoveryLogPathMetaData() 
            throws MgmtException 
        { 
            return getAttributeMetaData("RECOVERY_LOG_PATH"); 
        }
        
    }
    
    /**
     * Wraps "BROKER_DATABASE_PARAMETERS"; values inside it are read and written through the
     * returned sub-bean, not through this bean.
     */
    public IBackupBrokerBean.IDatabaseParametersType getBrokerDatabaseParameters() 
        throws MgmtException 
    { 
        return (IBackupBrokerBean.IDatabaseParametersType) new BackupBrokerBean.DatabaseParametersType(this, 
                        "BROKER_DATABASE_PARAMETERS", false); 
    }
    
    public IMgmtAttributeMetaData getBrokerDatabaseParametersMetaData() 
        throws MgmtException 
    { 
        return getAttributeMetaData("BROKER_DATABASE_PARAMETERS"); 
    }
    
    /**
     * Five database string values; four have default-value getters, but "MQSTORE_DB_CONNECT" does
     * not.
     */
    public static class AbstractDatabaseParametersType 
            extends MgmtSubBeanBase 
            implements IAbstractBackupBrokerBean.IAbstractDatabaseParametersType 
    { 
        public AbstractDatabaseParametersType(IMgmtBase ctx, String attrName, boolean bInitValues) 
            throws MgmtException 
        { 
            super(ctx, attrName, bInitValues); 
        }
    
        public String getDbPassword() 
            throws MgmtException 
        { 
            return getStringAttribute(
                "DB_PASSWORD"); 
        }
        
        /**
         * Example: with no stored password the lookup throws AttributeNotFoundException and defVal
         * is returned; a stored value is returned as is.
         */
        public String getDbPassword(String defVal) 
            throws MgmtException 
        { 
	        try {
	            return getStringAttribute(
	                "DB_PASSWORD"); 
	        } catch (AttributeNotFoundException ignoreME) {
	        	return defVal;
	        }
        }
        
        public void setDbPassword(String newVal) 
            throws MgmtException 
        {
            setStringAttribute("DB_PASSWORD", newVal);
        }
        
        public IMgmtAttributeMetaData getDbPasswordMetaData() 
            throws MgmtException 
        { 
            return getAttributeMetaData("DB_PASSWORD"); 
        }
        
        /**
         * "DB_CONNECT" and "MQSTORE_DB_CONNECT" are separate keys, so writing one does not change
         * the other.
         */
        public String getDbConnect() 
            throws MgmtException 
        { 
            return getStringAttribute(
                "DB_CONNECT"); 
        }
        
        public String getDbConnect(String defVal) 
            throws MgmtException 
        { 
	        try {
	            return getStringAttribute(
	                "DB_CONNECT"); 
	        } catch (AttributeNotFoundException ignoreME) {
	        	return defVal;
	        }
        }
        
        public void setDbConnect(String newVal) 
            throws MgmtException 
        {
            setStringAttribute("DB_CONNECT", newVal);
        }
        
        public IMgmtAttributeMetaData getDbConnectMetaData() 
            throws MgmtException 
        { 
            return getAttributeMetaData("DB_CONNECT"); 
        }
        
        public String getDbUser() 
            throws MgmtException 
        { 
            return getStringAttribute(
                "DB_USER"); 
        }
        
        public String getDbUser(String defVal) 
            throws MgmtException 
        { 
	        try {
	            return getStringAttribute(
	                "DB_USER"); 
	        } catch (AttributeNotFoundException ignoreME) {
	        	return defVal;
	        }
        }
        
        public void setDbUser(String newVal) 
            throws MgmtException 
        {
            setStringAttribute("DB_USER", newVal);
        }
        
        public IMgmtAttributeMetaData getDbUserMetaData() 
            throws MgmtException 
        { 
            return getAttributeMetaData("DB_USER"); 
        }
        
        /**
         * Strict read with no default-value overload, unlike the other database values.
         */
        public String getMqstoreDbConnect() 
            throws MgmtException 
        { 
            return getStringAttribute(
                "MQSTORE_DB_CONNECT"); 
        }
        
        public void setMqstoreDbConnect(String newVal) 
            throws MgmtException 
        {
            setStringAttribute("MQSTORE_DB_CONNECT", newVal);
        }
        
        public IMgmtAttributeMetaData getMqstoreDbConnectMetaData() 
            throws MgmtException 
        { 
            return getAttributeMetaData("MQSTORE_DB_CONNECT"); 
        }
        
        /**
         * Returns the stored text as a single String; any parsing of it is left to the caller.
         */
        public String getDbProperties() 
            throws MgmtException 
        { 
            return getStringAttribute(
                "DB_PROPERTIES"); 
        }
        
        public String getDbProperties(String defVal) 
            throws MgmtException 
        { 
	        try {
	            return getStringAttribute(
	                "DB_PROPERTIES"); 
	        } catch (AttributeNotFoundException ignoreME) {
	        	return defVal;
	        }
        }
        
        public void setDbProperties(String newVal) 
            throws MgmtException 
        {
            setStringAttribute("DB_PROPERTIES", newVal);
        }
        
        public IMgmtAttributeMetaData getDbPropertiesMetaData() 
            throws MgmtException 
        { 
            return getAttributeMetaData("DB_PROPERTIES"); 
        }
        
    }
    
    /**
     * Wraps the debug group in a new instance on each call with bInitValues false.
     */
    public IBackupBrokerBean.IDebugParametersType getBrokerDebugParameters() 
        throws MgmtException 
    { 
        return (IBackupBrokerBean.IDebugParametersType) new BackupBrokerBean.DebugParametersType(this,
                        "BROKER_DEBUG_PARAMETERS", false); 
    }
    
    /**
     * Like setBrokerReplicationParameters, this calls the MgmtBeanBase setAttribute directly and
     * replaces the group stored under "BROKER_DEBUG_PARAMETERS".
     */
    public void setBrokerDebugParameters(IBackupBrokerBean.IDebugParametersType newVal) 
        throws MgmtException 
    {
        super.setAttribute("BROKER_DEBUG_PARAMETERS", newVal);
    }
    
    /**
     * Passes true for bInitValues, the only difference from getBrokerDebugParameters.
     */
    public IBackupBrokerBean.IDebugParametersType createBrokerDebugParameters() 
        throws MgmtException 
    { 
        return (IBackupBrokerBean.IDebugParametersType) new BackupBrokerBean.DebugParametersType(this,
                        "BROKER_DEBUG_PARAMETERS", true); 
    }
    
    /**
     * Returns metadata for the whole debug group under the key its getter, setter and create
     * method use.
     */
    public IMgmtAttributeMetaData getBrokerDebugParametersMetaData() 
        throws MgmtException 
    { 
        return getAttributeMetaData("BROKER_DEBUG_PARAMETERS"); 
    }
    
}
