/*
 * Exposes a broker's configuration as typed getters and setters. Each one passes a fixed
 * upper-case attribute key to an inherited string-keyed accessor such as getStringAttribute,
 * getLongAttribute or getReferenceAttribute. Grouped settings are not read as values. The
 * top-level class, and each static nested type below, hands itself as parent plus the attribute
 * key to a BrokerBean nested type, and that wrapper repeats the same key-based pattern one level
 * down. Some wrapper kinds are reached through more than one key, for example JSSE parameters
 * under both the SSL group and each LDAP connection. Each key read here also has a ...MetaData
 * method that looks up metadata under the same key.
 */
package com.bradetec.mq.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtMapBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mq.mgmtapi.config.IBrokerBean;
import com.bradetec.mq.mgmtapi.config.constants.IBrokerConstants;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractBrokerBean;
import com.bradetec.mq.mgmtapi.config.impl.BrokerBean;

import java.math.BigDecimal;

/**
 * Abstract top-level broker bean. It declares no fields, so every setting lives behind the
 * attribute keys handled by MgmtBeanBase. The sub-group getters instantiate nested types of
 * BrokerBean by name. Renaming or removing one of those nested types breaks the matching getter
 * here, and the key string passed alongside it decides which stored group the wrapper is bound to.
 */
public abstract class AbstractBrokerBean extends MgmtBeanBase 
                                            implements IBrokerConstants, IBrokerBean 
{
	/**
	 * The factory is only forwarded to MgmtBeanBase; this class neither stores nor checks it.
	 */
	public AbstractBrokerBean(MgmtBeanFactory factory)
	{
		super(factory);
	}

	/**
	 * Builds a new wrapper on every call, with this bean as parent, the key as name and false as
	 * the flag. Every plain getter here passes false, and the create methods pass true. Because
	 * each call uses new, two calls never return the same instance, so compare results by content
	 * rather than with ==. This class offers no setter or create method for this group.
	 */
	public IBrokerBean.IFTParametersType getBrokerFaultTolerantParameters() throws MgmtException
    {
        return new BrokerBean.FTParametersType(this, "BROKER_FAULT_TOLERANT_PARAMETERS", false);
    }

	/**
	 * Uses the same key as the getter above. If one string is edited without the other, the
	 * metadata would describe a different attribute or none at all.
	 */
	public IMgmtAttributeMetaData getBrokerFaultTolerantParametersMetaData() throws MgmtException
	{
		return getAttributeMetaData("BROKER_FAULT_TOLERANT_PARAMETERS");
	}
    
	/**
	 * Only a getter exists here for this group. Changes go through the returned wrapper's own
	 * setters, which act on the key passed as its name.
	 */
	public IBrokerBean.IRecoveryLogType getBrokerRecoveryLogParameters() throws MgmtException
    {
        return new BrokerBean.RecoveryLogType(this, "BROKER_RECOVERY_LOG_PARAMETERS", false);
    }

	public IMgmtAttributeMetaData getBrokerRecoveryLogParametersMetaData() throws MgmtException
	{
		return getAttributeMetaData("BROKER_RECOVERY_LOG_PARAMETERS");
	}
    
	/**
	 * The returned wrapper covers the indexed transaction store settings. Those are kept under
	 * this key and are separate from the main database group returned by
	 * getBrokerDatabaseParameters.
	 */
	public IBrokerBean.IDuplicateDetectionParametersType getDuplicateDetectionParameters() throws MgmtException
    {
        return new BrokerBean.DuplicateDetectionParametersType(this, "DUPLICATE_DETECTION_PARAMETERS", false);
    }

	public IMgmtAttributeMetaData getDuplicateDetectionParametersMetaData() throws MgmtException
	{
		return getAttributeMetaData("DUPLICATE_DETECTION_PARAMETERS");
	}
    
	public IBrokerBean.IConnectionBuffersType getBrokerConnectionBuffers() throws MgmtException
    {
        return new BrokerBean.ConnectionBuffersType(this, "BROKER_CONNECTION_BUFFERS", false);
    }

	public IMgmtAttributeMetaData getBrokerConnectionBuffersMetaData() throws MgmtException
	{
		return getAttributeMetaData("BROKER_CONNECTION_BUFFERS");
	}
    
	public IBrokerBean.IDatabaseParametersType getBrokerDatabaseParameters() throws MgmtException
    {
        return new BrokerBean.DatabaseParametersType(this, "BROKER_DATABASE_PARAMETERS", false);
    }

	public IMgmtAttributeMetaData getBrokerDatabaseParametersMetaData() throws MgmtException
	{
		return getAttributeMetaData("BROKER_DATABASE_PARAMETERS");
	}
    
	/**
	 * Has no fallback. Any MgmtException raised by getStringAttribute, including
	 * AttributeNotFoundException, reaches the caller. Use the one-argument overload below to get a
	 * default instead.
	 */
	public String getArchiveName() throws MgmtException
    {
        return this.getStringAttribute("ARCHIVE_NAME");
    }

	/**
	 * Only AttributeNotFoundException is turned into the fallback, and any other MgmtException
	 * still propagates. For example, with no archive name stored, getArchiveName("none") returns
	 * "none"; with a stored value, it returns that value and ignores the argument. Passing null as
	 * the default lets a caller test for absence without a try block.
	 */
	public String getArchiveName(String deflt) throws MgmtException
	{
		try
		{
			return this.getStringAttribute("ARCHIVE_NAME");
		}
		catch(AttributeNotFoundException ex)
		{
			return deflt;
		}
	}

	/**
	 * Writes under the same key that both getArchiveName overloads and getArchiveNameMetaData use.
	 * All four must change together if the key is ever renamed.
	 */
	public void setArchiveName(String value) throws MgmtException
    {
        this.setStringAttribute("ARCHIVE_NAME", value);
    }

	public IMgmtAttributeMetaData getArchiveNameMetaData() throws MgmtException
	{
		return getAttributeMetaData("ARCHIVE_NAME");
	}
    
	/**
	 * METRICS is one of seven groups here that can also be replaced or created: metrics, cipher
	 * suite, WS security, WS RM, the interceptor group, debug and replication. The remaining
	 * groups offer only a getter. As elsewhere, the getter builds its wrapper with false.
	 */
	public IBrokerBean.IMetricsCollectionType getMetrics() throws MgmtException
    {
        return new BrokerBean.MetricsCollectionType(this, "METRICS", false);
    }

	/**
	 * Passes the whole group object to the inherited setAttribute rather than to a typed setter.
	 * How a wrapper taken from another bean is handled is decided by that base method, not here.
	 */
	public void setMetrics(IBrokerBean.IMetricsCollectionType value) throws MgmtException
	{
		super.setAttribute("METRICS", value);
	}

	/**
	 * Differs from getMetrics only in passing true instead of false. Each nested type's
	 * constructor forwards that flag to its base class as asNew.
	 */
	public IBrokerBean.IMetricsCollectionType createMetrics() throws MgmtException
	{
		return new BrokerBean.MetricsCollectionType(this, "METRICS", true);
	}

	public IMgmtAttributeMetaData getMetricsMetaData() throws MgmtException
	{
		return getAttributeMetaData("METRICS");
	}
    
	/**
	 * Same fallback pattern as the archive name. The no-argument form lets
	 * AttributeNotFoundException through, and the overload below swaps it for the caller's
	 * default.
	 */
	public String getClasspath() throws MgmtException
    {
        return this.getStringAttribute("CLASSPATH");
    }

	/**
	 * Example: getClasspath("") yields an empty string when CLASSPATH is not found, and the stored
	 * string otherwise. Other MgmtException failures are not caught.
	 */
	public String getClasspath(String deflt) throws MgmtException
	{
		try
		{
			return this.getStringAttribute("CLASSPATH");
		}
		catch(AttributeNotFoundException ex)
		{
			return deflt;
		}
	}

	public void setClasspath(String value) throws MgmtException
    {
        this.setStringAttribute("CLASSPATH", value);
    }

	public IMgmtAttributeMetaData getClasspathMetaData() throws MgmtException
	{
		return getAttributeMetaData("CLASSPATH");
	}
    
	/**
	 * Getter only. The wrapper is bound to BROKER_CLUSTER_PARAMETERS, and its load balancing
	 * switch and weight are reached through it.
	 */
	public IBrokerBean.IClusteringType getBrokerClusterParameters() throws MgmtException
    {
        return new BrokerBean.ClusteringType(this, "BROKER_CLUSTER_PARAMETERS", false);
    }

	public IMgmtAttributeMetaData getBrokerClusterParametersMetaData() throws MgmtException
	{
		return getAttributeMetaData("BROKER_CLUSTER_PARAMETERS");
	}
    
	/**
	 * The returned wrapper's values are references to other configuration elements rather than
	 * plain strings or numbers.
	 */
	public IBrokerBean.IBrokerReferencesType getConfigElementReferences() throws MgmtException
    {
        return new BrokerBean.BrokerReferencesType(this, "CONFIG_ELEMENT_REFERENCES", false);
    }

	public IMgmtAttributeMetaData getConfigElementReferencesMetaData() throws MgmtException
	{
		return getAttributeMetaData("CONFIG_ELEMENT_REFERENCES");
	}
    
	/**
	 * Getter only. Thread counts, timeouts and retry settings for routing are reached through the
	 * returned wrapper.
	 */
	public IBrokerBean.IRoutingParametersType getBrokerRoutingParameters() throws MgmtException
    {
        return new BrokerBean.RoutingParametersType(this, "BROKER_ROUTING_PARAMETERS", false);
    }

	public IMgmtAttributeMetaData getBrokerRoutingParametersMetaData() throws MgmtException
	{
		return getAttributeMetaData("BROKER_ROUTING_PARAMETERS");
	}
    
	public IBrokerBean.ITunnelingParametersType getBrokerTunnelingParameters() throws MgmtException
    {
        return new BrokerBean.TunnelingParametersType(this, "BROKER_TUNNELING_PARAMETERS", false);
    }

	public IMgmtAttributeMetaData getBrokerTunnelingParametersMetaData() throws MgmtException
	{
		return getAttributeMetaData("BROKER_TUNNELING_PARAMETERS");
	}
    
	/**
	 * A new wrapper is built on each call, so settings written through one instance are only
	 * shared with another instance through whatever MgmtSubBeanBase stores under
	 * CIPHER_SUITE_INFO.
	 */
	public IBrokerBean.ICipherSuiteType getCipherSuiteInfo() throws MgmtException
    {
        return new BrokerBean.CipherSuiteType(this, "CIPHER_SUITE_INFO", false);
    }

	/**
	 * Any ICipherSuiteType may be passed. It is stored through setAttribute under
	 * CIPHER_SUITE_INFO, not through a typed setter.
	 */
	public void setCipherSuiteInfo(IBrokerBean.ICipherSuiteType value) throws MgmtException
	{
		super.setAttribute("CIPHER_SUITE_INFO", value);
	}

	public IBrokerBean.ICipherSuiteType createCipherSuiteInfo() throws MgmtException
	{
		return new BrokerBean.CipherSuiteType(this, "CIPHER_SUITE_INFO", true);
	}

	public IMgmtAttributeMetaData getCipherSuiteInfoMetaData() throws MgmtException
	{
		return getAttributeMetaData("CIPHER_SUITE_INFO");
	}
    
	/**
	 * The WS security group contains only nested wrappers (keystore, truststore, credentials) and
	 * no plain values of its own.
	 */
	public IBrokerBean.IWsSecurityType getWsSecurityParameters() throws MgmtException
    {
        return new BrokerBean.WsSecurityType(this, "WS_SECURITY_PARAMETERS", false);
    }

	public void setWsSecurityParameters(IBrokerBean.IWsSecurityType value) throws MgmtException
	{
		super.setAttribute("WS_SECURITY_PARAMETERS", value);
	}

	public IBrokerBean.IWsSecurityType createWsSecurityParameters() throws MgmtException
	{
		return new BrokerBean.WsSecurityType(this, "WS_SECURITY_PARAMETERS", true);
	}

	public IMgmtAttributeMetaData getWsSecurityParametersMetaData() throws MgmtException
	{
		return getAttributeMetaData("WS_SECURITY_PARAMETERS");
	}
    
	/**
	 * Get, set and create exist for WS RM, but the matching nested type here declares no accessors
	 * of its own.
	 */
	public IBrokerBean.IWsRmType getWsRmParameters() throws MgmtException
    {
        return new BrokerBean.WsRmType(this, "WS_RM_PARAMETERS", false);
    }

	public void setWsRmParameters(IBrokerBean.IWsRmType value) throws MgmtException
	{
		super.setAttribute("WS_RM_PARAMETERS", value);
	}

	public IBrokerBean.IWsRmType createWsRmParameters() throws MgmtException
	{
		return new BrokerBean.WsRmType(this, "WS_RM_PARAMETERS", true);
	}

	public IMgmtAttributeMetaData getWsRmParametersMetaData() throws MgmtException
	{
		return getAttributeMetaData("WS_RM_PARAMETERS");
	}
    
	/**
	 * The interceptor group is fetched with false like every getter. createActionalParameters
	 * below is the only path in this class that builds it with true.
	 */
	public IBrokerBean.IActionalParametersType getActionalParameters() throws MgmtException
    {
        return new BrokerBean.ActionalParametersType(this, "ACTIONAL_PARAMETERS", false);
    }

	public void setActionalParameters(IBrokerBean.IActionalParametersType value) throws MgmtException
	{
		super.setAttribute("ACTIONAL_PARAMETERS", value);
	}

	public IBrokerBean.IActionalParametersType createActionalParameters() throws MgmtException
	{
		return new BrokerBean.ActionalParametersType(this, "ACTIONAL_PARAMETERS", true);
	}

	public IMgmtAttributeMetaData getActionalParametersMetaData() throws MgmtException
	{
		return getAttributeMetaData("ACTIONAL_PARAMETERS");
	}
    
	/**
	 * Getter only, although the SSL group holds the most settings of any group here, including
	 * nested LDAP, CA list and JSSE wrappers.
	 */
	public IBrokerBean.ISslParametersType getBrokerSslParameters() throws MgmtException
    {
        return new BrokerBean.SslParametersType(this, "BROKER_SSL_PARAMETERS", false);
    }

	public IMgmtAttributeMetaData getBrokerSslParametersMetaData() throws MgmtException
	{
		return getAttributeMetaData("BROKER_SSL_PARAMETERS");
	}
    
	public IBrokerBean.IPubSubParametersType getBrokerPubsubParameters() throws MgmtException
    {
        return new BrokerBean.PubSubParametersType(this, "BROKER_PUBSUB_PARAMETERS", false);
    }

	public IMgmtAttributeMetaData getBrokerPubsubParametersMetaData() throws MgmtException
	{
		return getAttributeMetaData("BROKER_PUBSUB_PARAMETERS");
	}
    
	/**
	 * The tuning wrapper carries connection-level settings such as TCP_NODELAY and
	 * MAX_CONNECTIONS.
	 */
	public IBrokerBean.ITuningParametersType getConnectionTuningParameters() throws MgmtException
    {
        return new BrokerBean.TuningParametersType(this, "CONNECTION_TUNING_PARAMETERS", false);
    }

	public IMgmtAttributeMetaData getConnectionTuningParametersMetaData() throws MgmtException
	{
		return getAttributeMetaData("CONNECTION_TUNING_PARAMETERS");
	}
    
	/**
	 * Getter only. The evaluation flag and control number are reached through the returned
	 * wrapper.
	 */
	public IBrokerBean.IProductInformationType getProductInformation() throws MgmtException
    {
        return new BrokerBean.ProductInformationType(this, "PRODUCT_INFORMATION", false);
    }

	public IMgmtAttributeMetaData getProductInformationMetaData() throws MgmtException
	{
		return getAttributeMetaData("PRODUCT_INFORMATION");
	}
    
	public IBrokerBean.ITxnParametersType getBrokerTxnParameters() throws MgmtException
    {
        return new BrokerBean.TxnParametersType(this, "BROKER_TXN_PARAMETERS", false);
    }

	public IMgmtAttributeMetaData getBrokerTxnParametersMetaData() throws MgmtException
	{
		return getAttributeMetaData("BROKER_TXN_PARAMETERS");
	}
    
	public IBrokerBean.ISecurityParametersType getBrokerSecurityParameters() throws MgmtException
    {
        return new BrokerBean.SecurityParametersType(this, "BROKER_SECURITY_PARAMETERS", false);
    }

	public IMgmtAttributeMetaData getBrokerSecurityParametersMetaData() throws MgmtException
	{
		return getAttributeMetaData("BROKER_SECURITY_PARAMETERS");
	}
    
	public IBrokerBean.IQueueParametersType getBrokerQueueParameters() throws MgmtException
    {
        return new BrokerBean.QueueParametersType(this, "BROKER_QUEUE_PARAMETERS", false);
    }

	public IMgmtAttributeMetaData getBrokerQueueParametersMetaData() throws MgmtException
	{
		return getAttributeMetaData("BROKER_QUEUE_PARAMETERS");
	}
    
	/**
	 * Debug parameters can be set or created, but the matching nested type here declares only a
	 * constructor.
	 */
	public IBrokerBean.IDebugParametersType getDebugParameters() throws MgmtException
    {
        return new BrokerBean.DebugParametersType(this, "DEBUG_PARAMETERS", false);
    }

	public void setDebugParameters(IBrokerBean.IDebugParametersType value) throws MgmtException
	{
		super.setAttribute("DEBUG_PARAMETERS", value);
	}

	public IBrokerBean.IDebugParametersType createDebugParameters() throws MgmtException
	{
		return new BrokerBean.DebugParametersType(this, "DEBUG_PARAMETERS", true);
	}

	public IMgmtAttributeMetaData getDebugParametersMetaData() throws MgmtException
	{
		return getAttributeMetaData("DEBUG_PARAMETERS");
	}
    
	public IBrokerBean.INotificationParametersType getBrokerNotificationParameters() throws MgmtException
    {
        return new BrokerBean.NotificationParametersType(this, "BROKER_NOTIFICATION_PARAMETERS", false);
    }

	public IMgmtAttributeMetaData getBrokerNotificationParametersMetaData() throws MgmtException
	{
		return getAttributeMetaData("BROKER_NOTIFICATION_PARAMETERS");
	}
    
	/**
	 * CLASSNAME has only a getter and metadata. This class declares no setter and no default
	 * overload, so an AttributeNotFoundException from getStringAttribute reaches the caller
	 * unchanged.
	 */
	public String getClassname() throws MgmtException
    {
        return this.getStringAttribute("CLASSNAME");
    }

	
	public IMgmtAttributeMetaData getClassnameMetaData() throws MgmtException
	{
		return getAttributeMetaData("CLASSNAME");
	}
    
	/**
	 * Replication parameters follow the full get, set, create and metadata pattern under one key.
	 */
	public IBrokerBean.IReplicationParametersType getBrokerReplicationParameters() throws MgmtException
    {
        return new BrokerBean.ReplicationParametersType(this, "BROKER_REPLICATION_PARAMETERS", false);
    }

	public void setBrokerReplicationParameters(IBrokerBean.IReplicationParametersType value) throws MgmtException
	{
		super.setAttribute("BROKER_REPLICATION_PARAMETERS", value);
	}

	public IBrokerBean.IReplicationParametersType createBrokerReplicationParameters() throws MgmtException
	{
		return new BrokerBean.ReplicationParametersType(this, "BROKER_REPLICATION_PARAMETERS", true);
	}

	public IMgmtAttributeMetaData getBrokerReplicationParametersMetaData() throws MgmtException
	{
		return getAttributeMetaData("BROKER_REPLICATION_PARAMETERS");
	}
    
	/**
	 * The password is read and written as a plain String. Nothing in this class transforms it, so
	 * the value passed to setBrokerPassword is exactly what setStringAttribute receives.
	 */
	public String getBrokerPassword() throws MgmtException
    {
        return this.getStringAttribute("BROKER_PASSWORD");
    }

	/**
	 * getBrokerPassword(null) returns null when the attribute is not found, which gives callers a
	 * simple absence test.
	 */
	public String getBrokerPassword(String deflt) throws MgmtException
	{
		try
		{
			return this.getStringAttribute("BROKER_PASSWORD");
		}
		catch(AttributeNotFoundException ex)
		{
			return deflt;
		}
	}

	public void setBrokerPassword(String value) throws MgmtException
    {
        this.setStringAttribute("BROKER_PASSWORD", value);
    }

	
	public IMgmtAttributeMetaData getBrokerPasswordMetaData() throws MgmtException
	{
		return getAttributeMetaData("BROKER_PASSWORD");
	}
    
	/**
	 * Unlike the archive name and the classpath, BROKER_NAME has no default overload. A caller
	 * that needs a fallback must catch AttributeNotFoundException itself.
	 */
	public String getBrokerName() throws MgmtException
    {
        return this.getStringAttribute("BROKER_NAME");
    }

	/**
	 * Writes under BROKER_NAME through the same typed string path as every other String setter
	 * here.
	 */
	public void setBrokerName(String value) throws MgmtException
    {
        this.setStringAttribute("BROKER_NAME", value);
    }

	
	public IMgmtAttributeMetaData getBrokerNameMetaData() throws MgmtException
	{
		return getAttributeMetaData("BROKER_NAME");
	}
    
/**
 * Declares only its constructor and adds no typed accessors of its own.
 */
public static class AbstractFTParametersType extends MgmtSubBeanBase implements IAbstractBrokerBean.IAbstractFTParametersType
{
	/**
	 * All three arguments go straight to MgmtSubBeanBase. In this file, parent is the owning bean
	 * or group, name is the key the owner used, and asNew is false from a get method or true from
	 * a create method. Every nested type's constructor below forwards the same way.
	 */
	public AbstractFTParametersType(IMgmtBase parent, String name, boolean asNew)
	   throws MgmtException
	{
		super(parent, name, asNew);
	}
}
    
/**
 * Covers four value kinds: a String path, a BigDecimal factor, a boolean flag, and int and long
 * sizes. The Java return type of each getter decides which typed base accessor reads the stored
 * value.
 */
public static class AbstractRecoveryLogType extends MgmtSubBeanBase implements IAbstractBrokerBean.IAbstractRecoveryLogType
{
	public AbstractRecoveryLogType(IMgmtBase parent, String name, boolean asNew)
	   throws MgmtException
	{
		super(parent, name, asNew);
	}
	/**
	 * No default overload. A missing path surfaces as an exception rather than a fallback.
	 */
	public String getRecoveryLogPath() throws MgmtException
    {
        return this.getStringAttribute("RECOVERY_LOG_PATH");
    }

	public void setRecoveryLogPath(String value) throws MgmtException
    {
        this.setStringAttribute("RECOVERY_LOG_PATH", value);
    }

	
	public IMgmtAttributeMetaData getRecoveryLogPathMetaData() throws MgmtException
	{
		return getAttributeMetaData("RECOVERY_LOG_PATH");
	}
    
	/**
	 * Read as BigDecimal, so a fraction such as 0.75 is kept exactly instead of being rounded to a
	 * nearby double. Compare results with compareTo, because equals also compares scale: 0.75 and
	 * 0.750 differ under equals but compare as 0.
	 */
	public BigDecimal getRecoveryLogNotifyFactor() throws MgmtException
    {
        return this.getBigDecimalAttribute("RECOVERY_LOG_NOTIFY_FACTOR");
    }

	public void setRecoveryLogNotifyFactor(BigDecimal value) throws MgmtException
    {
        this.setBigDecimalAttribute("RECOVERY_LOG_NOTIFY_FACTOR", value);
    }

	
	public IMgmtAttributeMetaData getRecoveryLogNotifyFactorMetaData() throws MgmtException
	{
		return getAttributeMetaData("RECOVERY_LOG_NOTIFY_FACTOR");
	}
    
	/**
	 * The result is a primitive boolean, so it can never be null.
	 */
	public boolean getXonceRecovery() throws MgmtException
    {
        return this.getBooleanAttribute("XONCE_RECOVERY");
    }

	/**
	 * The default picks the answer for a missing flag. getXonceRecovery(true) returns true when
	 * the attribute is not found, and returns the stored flag otherwise. Other MgmtException
	 * failures still propagate.
	 */
	public boolean getXonceRecovery(boolean deflt) throws MgmtException
	{
		try
		{
			return this.getBooleanAttribute("XONCE_RECOVERY");
		}
		catch(AttributeNotFoundException ex)
		{
			return deflt;
		}
	}

	public void setXonceRecovery(boolean value) throws MgmtException
    {
        this.setBooleanAttribute("XONCE_RECOVERY", value);
    }

	
	public IMgmtAttributeMetaData getXonceRecoveryMetaData() throws MgmtException
	{
		return getAttributeMetaData("XONCE_RECOVERY");
	}
    
	/**
	 * Held as int, while RECOVERY_LOG_MAX_FILE_SIZE below is long. Values above 2147483647 are
	 * therefore out of range for this key through this class.
	 */
	public int getRecoveryLogBlockSize() throws MgmtException
    {
        return this.getIntegerAttribute("RECOVERY_LOG_BLOCK_SIZE");
    }

	public void setRecoveryLogBlockSize(int value) throws MgmtException
    {
        this.setIntegerAttribute("RECOVERY_LOG_BLOCK_SIZE", value);
    }

	
	public IMgmtAttributeMetaData getRecoveryLogBlockSizeMetaData() throws MgmtException
	{
		return getAttributeMetaData("RECOVERY_LOG_BLOCK_SIZE");
	}
    
	/**
	 * Also int. The queue size and block size are separate keys, and no relation between them is
	 * checked here.
	 */
	public int getRecoveryLogQueueSize() throws MgmtException
    {
        return this.getIntegerAttribute("RECOVERY_LOG_QUEUE_SIZE");
    }

	public void setRecoveryLogQueueSize(int value) throws MgmtException
    {
        this.setIntegerAttribute("RECOVERY_LOG_QUEUE_SIZE", value);
    }

	
	public IMgmtAttributeMetaData getRecoveryLogQueueSizeMetaData() throws MgmtException
	{
		return getAttributeMetaData("RECOVERY_LOG_QUEUE_SIZE");
	}
    
	/**
	 * Read and written as long. A value such as 4294967296 exceeds Integer.MAX_VALUE (2147483647)
	 * and survives only because this pair uses the long accessors. Routing it through the int
	 * setters would need a cast, and (int)4294967296L is 0.
	 */
	public long getRecoveryLogMaxFileSize() throws MgmtException
    {
        return this.getLongAttribute("RECOVERY_LOG_MAX_FILE_SIZE");
    }

	public void setRecoveryLogMaxFileSize(long value) throws MgmtException
    {
        this.setLongAttribute("RECOVERY_LOG_MAX_FILE_SIZE", value);
    }

	
	public IMgmtAttributeMetaData getRecoveryLogMaxFileSizeMetaData() throws MgmtException
	{
		return getAttributeMetaData("RECOVERY_LOG_MAX_FILE_SIZE");
	}
    
}

/**
 * Settings for the indexed transaction store, with its own table name, JDBC driver, connection
 * string, user, password and properties. Its String attributes all have default overloads, while
 * the two boolean flags, INDEXED_TXN and INDEXED_TXN_DB_SHARED, do not.
 */
public static class AbstractDuplicateDetectionParametersType extends MgmtSubBeanBase implements IAbstractBrokerBean.IAbstractDuplicateDetectionParametersType
{
	public AbstractDuplicateDetectionParametersType(IMgmtBase parent, String name, boolean asNew)
	   throws MgmtException
	{
		super(parent, name, asNew);
	}
	public String getIndexedTxnTableName() throws MgmtException
    {
        return this.getStringAttribute("INDEXED_TXN_TABLE_NAME");
    }

	/**
	 * Example: getIndexedTxnTableName("T") returns "T" when the table name is not found. Any other
	 * MgmtException still reaches the caller.
	 */
	public String getIndexedTxnTableName(String deflt) throws MgmtException
	{
		try
		{
			return this.getStringAttribute("INDEXED_TXN_TABLE_NAME");
		}
		catch(AttributeNotFoundException ex)
		{
			return deflt;
		}
	}

	public void setIndexedTxnTableName(String value) throws MgmtException
    {
        this.setStringAttribute("INDEXED_TXN_TABLE_NAME", value);
    }

	
	public IMgmtAttributeMetaData getIndexedTxnTableNameMetaData() throws MgmtException
	{
		return getAttributeMetaData("INDEXED_TXN_TABLE_NAME");
	}
    
	public String getIndexedTxnJdbcDriver() throws MgmtException
    {
        return this.getStringAttribute("INDEXED_TXN_JDBC_DRIVER");
    }

	/**
	 * Returns the driver class name as a String. This class does not load or check the class it
	 * names.
	 */
	public String getIndexedTxnJdbcDriver(String deflt) throws MgmtException
	{
		try
		{
			return this.getStringAttribute("INDEXED_TXN_JDBC_DRIVER");
		}
		catch(AttributeNotFoundException ex)
		{
			return deflt;
		}
	}

	public void setIndexedTxnJdbcDriver(String value) throws MgmtException
    {
        this.setStringAttribute("INDEXED_TXN_JDBC_DRIVER", value);
    }

	
	public IMgmtAttributeMetaData getIndexedTxnJdbcDriverMetaData() throws MgmtException
	{
		return getAttributeMetaData("INDEXED_TXN_JDBC_DRIVER");
	}
    
	/**
	 * No default overload for this switch. If it may be unset, callers must handle
	 * AttributeNotFoundException themselves.
	 */
	public boolean getIndexedTxn() throws MgmtException
    {
        return this.getBooleanAttribute("INDEXED_TXN");
    }

	public void setIndexedTxn(boolean value) throws MgmtException
    {
        this.setBooleanAttribute("INDEXED_TXN", value);
    }

	
	public IMgmtAttributeMetaData getIndexedTxnMetaData() throws MgmtException
	{
		return getAttributeMetaData("INDEXED_TXN");
	}
    
	/**
	 * Stored as a plain String under its own key, independent of DB_PASSWORD in the main database
	 * group.
	 */
	public String getIndexedTxnDbPassword() throws MgmtException
    {
        return this.getStringAttribute("INDEXED_TXN_DB_PASSWORD");
    }

	public String getIndexedTxnDbPassword(String deflt) throws MgmtException
	{
		try
		{
			return this.getStringAttribute("INDEXED_TXN_DB_PASSWORD");
		}
		catch(AttributeNotFoundException ex)
		{
			return deflt;
		}
	}

	public void setIndexedTxnDbPassword(String value) throws MgmtException
    {
        this.setStringAttribute("INDEXED_TXN_DB_PASSWORD", value);
    }

	
	public IMgmtAttributeMetaData getIndexedTxnDbPasswordMetaData() throws MgmtException
	{
		return getAttributeMetaData("INDEXED_TXN_DB_PASSWORD");
	}
    
	/**
	 * Boolean with no fallback. Its value is kept independently of INDEXED_TXN, and setting one
	 * does not touch the other here.
	 */
	public boolean getIndexedTxnDbShared() throws MgmtException
    {
        return this.getBooleanAttribute("INDEXED_TXN_DB_SHARED");
    }

	public void setIndexedTxnDbShared(boolean value) throws MgmtException
    {
        this.setBooleanAttribute("INDEXED_TXN_DB_SHARED", value);
    }

	
	public IMgmtAttributeMetaData getIndexedTxnDbSharedMetaData() throws MgmtException
	{
		return getAttributeMetaData("INDEXED_TXN_DB_SHARED");
	}
    
	/**
	 * The connection string is kept apart from the DB_CONNECT and MQSTORE_DB_CONNECT keys of the
	 * database group. Setting one here does not update the others.
	 */
	public String getIndexedTxnDbConnect() throws MgmtException
    {
        return this.getStringAttribute("INDEXED_TXN_DB_CONNECT");
    }

	public String getIndexedTxnDbConnect(String deflt) throws MgmtException
	{
		try
		{
			return this.getStringAttribute("INDEXED_TXN_DB_CONNECT");
		}
		catch(AttributeNotFoundException ex)
		{
			return deflt;
		}
	}

	public void setIndexedTxnDbConnect(String value) throws MgmtException
    {
        this.setStringAttribute("INDEXED_TXN_DB_CONNECT", value);
    }

	
	public IMgmtAttributeMetaData getIndexedTxnDbConnectMetaData() throws MgmtException
	{
		return getAttributeMetaData("INDEXED_TXN_DB_CONNECT");
	}
    
	public String getIndexedTxnDbUser() throws MgmtException
    {
        return this.getStringAttribute("INDEXED_TXN_DB_USER");
    }

	public String getIndexedTxnDbUser(String deflt) throws MgmtException
	{
		try
		{
			return this.getStringAttribute("INDEXED_TXN_DB_USER");
		}
		catch(AttributeNotFoundException ex)
		{
			return deflt;
		}
	}

	public void setIndexedTxnDbUser(String value) throws MgmtException
    {
        this.setStringAttribute("INDEXED_TXN_DB_USER", value);
    }

	
	public IMgmtAttributeMetaData getIndexedTxnDbUserMetaData() throws MgmtException
	{
		return getAttributeMetaData("INDEXED_TXN_DB_USER");
	}
    
	/**
	 * Properties are one String value. Any parsing into separate name/value pairs happens outside
	 * this class.
	 */
	public String getIndexedTxnDbProperties() throws MgmtException
    {
        return this.getStringAttribute("INDEXED_TXN_DB_PROPERTIES");
    }

	public String getIndexedTxnDbProperties(String deflt) throws MgmtException
	{
		try
		{
			return this.getStringAttribute("INDEXED_TXN_DB_PROPERTIES");
		}
		catch(AttributeNotFoundException ex)
		{
			return deflt;
		}
	}

	public void setIndexedTxnDbProperties(String value) throws MgmtException
    {
        this.setStringAttribute("INDEXED_TXN_DB_PROPERTIES", value);
    }

	
	public IMgmtAttributeMetaData getIndexedTxnDbPropertiesMetaData() throws MgmtException
	{
		return getAttributeMetaData("INDEXED_TXN_DB_PROPERTIES");
	}
    
}

/**
 * Three buffer sizes, all int. Each is capped at 2147483647 whatever its unit, and none has a
 * default overload.
 */
public static class AbstractConnectionBuffersType extends MgmtSubBeanBase implements IAbstractBrokerBean.IAbstractConnectionBuffersType
{
	public AbstractConnectionBuffersType(IMgmtBase parent, String name, boolean asNew)
	   throws MgmtException
	{
		super(parent, name, asNew);
	}
	/**
	 * A plain int read. No range is checked in this class; limits, if any, would be described by
	 * getWaitMsgBufferSizeMetaData.
	 */
	public int getWaitMsgBufferSize() throws MgmtException
    {
        return this.getIntegerAttribute("WAIT_MSG_BUFFER_SIZE");
    }

	public void setWaitMsgBufferSize(int value) throws MgmtException
    {
        this.setIntegerAttribute("WAIT_MSG_BUFFER_SIZE", value);
    }

	
	public IMgmtAttributeMetaData getWaitMsgBufferSizeMetaData() throws MgmtException
	{
		return getAttributeMetaData("WAIT_MSG_BUFFER_SIZE");
	}
    
	public int getOutgoingMsgBufferSize() throws MgmtException
    {
        return this.getIntegerAttribute("OUTGOING_MSG_BUFFER_SIZE");
    }

	public void setOutgoingMsgBufferSize(int value) throws MgmtException
    {
        this.setIntegerAttribute("OUTGOING_MSG_BUFFER_SIZE", value);
    }

	
	public IMgmtAttributeMetaData getOutgoingMsgBufferSizeMetaData() throws MgmtException
	{
		return getAttributeMetaData("OUTGOING_MSG_BUFFER_SIZE");
	}
    
	public int getPsGuarMsgBufferSize() throws MgmtException
    {
        return this.getIntegerAttribute("PS_GUAR_MSG_BUFFER_SIZE");
    }

	public void setPsGuarMsgBufferSize(int value) throws MgmtException
    {
        this.setIntegerAttribute("PS_GUAR_MSG_BUFFER_SIZE", value);
    }

	
	public IMgmtAttributeMetaData getPsGuarMsgBufferSizeMetaData() throws MgmtException
	{
		return getAttributeMetaData("PS_GUAR_MSG_BUFFER_SIZE");
	}
    
}

/**
 * Main database settings. DB_PASSWORD, DB_CONNECT, DB_USER, DB_PROPERTIES and JDBC_DRIVER have
 * default overloads. MQSTORE_DB_CONNECT, DB_CHECK_INTERVAL and DATABASE_STORE_TYPE do not, so
 * those three must be read with AttributeNotFoundException in mind.
 */
public static class AbstractDatabaseParametersType extends MgmtSubBeanBase implements IAbstractBrokerBean.IAbstractDatabaseParametersType
{
	public AbstractDatabaseParametersType(IMgmtBase parent, String name, boolean asNew)
	   throws MgmtException
	{
		super(parent, name, asNew);
	}
	public String getDbPassword() throws MgmtException
    {
        return this.getStringAttribute("DB_PASSWORD");
    }

	/**
	 * getDbPassword(null) yields null when the attribute is not found, so absence can be tested
	 * without catching. Other failures still throw.
	 */
	public String getDbPassword(String deflt) throws MgmtException
	{
		try
		{
			return this.getStringAttribute("DB_PASSWORD");
		}
		catch(AttributeNotFoundException ex)
		{
			return deflt;
		}
	}

	public void setDbPassword(String value) throws MgmtException
    {
        this.setStringAttribute("DB_PASSWORD", value);
    }

	
	public IMgmtAttributeMetaData getDbPasswordMetaData() throws MgmtException
	{
		return getAttributeMetaData("DB_PASSWORD");
	}
    
	public String getDbConnect() throws MgmtException
    {
        return this.getStringAttribute("DB_CONNECT");
    }

	/**
	 * Example: getDbConnect("") returns an empty string when DB_CONNECT is not found.
	 */
	public String getDbConnect(String deflt) throws MgmtException
	{
		try
		{
			return this.getStringAttribute("DB_CONNECT");
		}
		catch(AttributeNotFoundException ex)
		{
			return deflt;
		}
	}

	public void setDbConnect(String value) throws MgmtException
    {
        this.setStringAttribute("DB_CONNECT", value);
    }

	
	public IMgmtAttributeMetaData getDbConnectMetaData() throws MgmtException
	{
		return getAttributeMetaData("DB_CONNECT");
	}
    
	public String getDbUser() throws MgmtException
    {
        return this.getStringAttribute("DB_USER");
    }

	public String getDbUser(String deflt) throws MgmtException
	{
		try
		{
			return this.getStringAttribute("DB_USER");
		}
		catch(AttributeNotFoundException ex)
		{
			return deflt;
		}
	}

	public void setDbUser(String value) throws MgmtException
    {
        this.setStringAttribute("DB_USER", value);
    }

	
	public IMgmtAttributeMetaData getDbUserMetaData() throws MgmtException
	{
		return getAttributeMetaData("DB_USER");
	}
    
	/**
	 * A key separate from DB_CONNECT, with no default overload. Setting one connection string here
	 * never changes the other.
	 */
	public String getMqstoreDbConnect() throws MgmtException
    {
        return this.getStringAttribute("MQSTORE_DB_CONNECT");
    }

	public void setMqstoreDbConnect(String value) throws MgmtException
    {
        this.setStringAttribute("MQSTORE_DB_CONNECT", value);
    }

	
	public IMgmtAttributeMetaData getMqstoreDbConnectMetaData() throws MgmtException
	{
		return getAttributeMetaData("MQSTORE_DB_CONNECT");
	}
    
	public String getDbProperties() throws MgmtException
    {
        return this.getStringAttribute("DB_PROPERTIES");
    }

	public String getDbProperties(String deflt) throws MgmtException
	{
		try
		{
			return this.getStringAttribute("DB_PROPERTIES");
		}
		catch(AttributeNotFoundException ex)
		{
			return deflt;
		}
	}

	public void setDbProperties(String value) throws MgmtException
    {
        this.setStringAttribute("DB_PROPERTIES", value);
    }

	
	public IMgmtAttributeMetaData getDbPropertiesMetaData() throws MgmtException
	{
		return getAttributeMetaData("DB_PROPERTIES");
	}
    
	/**
	 * int interval with no default. Any unit is defined outside this class.
	 */
	public int getDbCheckInterval() throws MgmtException
    {
        return this.getIntegerAttribute("DB_CHECK_INTERVAL");
    }

	public void setDbCheckInterval(int value) throws MgmtException
    {
        this.setIntegerAttribute("DB_CHECK_INTERVAL", value);
    }

	
	public IMgmtAttributeMetaData getDbCheckIntervalMetaData() throws MgmtException
	{
		return getAttributeMetaData("DB_CHECK_INTERVAL");
	}
    
	/**
	 * The store type is free text here. This class checks no allowed values, so validation, if
	 * any, would come from its metadata or the base setter.
	 */
	public String getDatabaseStoreType() throws MgmtException
    {
        return this.getStringAttribute("DATABASE_STORE_TYPE");
    }

	public void setDatabaseStoreType(String value) throws MgmtException
    {
        this.setStringAttribute("DATABASE_STORE_TYPE", value);
    }

	
	public IMgmtAttributeMetaData getDatabaseStoreTypeMetaData() throws MgmtException
	{
		return getAttributeMetaData("DATABASE_STORE_TYPE");
	}
    
	/**
	 * Only the class name string is stored. Nothing here loads the driver or checks that it
	 * exists.
	 */
	public String getJdbcDriver() throws MgmtException
    {
        return this.getStringAttribute("JDBC_DRIVER");
    }

	public String getJdbcDriver(String deflt) throws MgmtException
	{
		try
		{
			return this.getStringAttribute("JDBC_DRIVER");
		}
		catch(AttributeNotFoundException ex)
		{
			return deflt;
		}
	}

	public void setJdbcDriver(String value) throws MgmtException
    {
        this.setStringAttribute("JDBC_DRIVER", value);
    }

	
	public IMgmtAttributeMetaData getJdbcDriverMetaData() throws MgmtException
	{
		return getAttributeMetaData("JDBC_DRIVER");
	}
    
}

/**
 * Two int intervals, each with a getter, setter and metadata. No relation between the refresh and
 * collection intervals is checked in this class.
 */
public static class AbstractMetricsCollectionType extends MgmtSubBeanBase implements IAbstractBrokerBean.IAbstractMetricsCollectionType
{
	public AbstractMetricsCollectionType(IMgmtBase parent, String name, boolean asNew)
	   throws MgmtException
	{
		super(parent, name, asNew);
	}
	/**
	 * No default overload. A missing interval raises an exception instead of returning 0.
	 */
	public int getRefreshInterval() throws MgmtException
    {
        return this.getIntegerAttribute("REFRESH_INTERVAL");
    }

	public void setRefreshInterval(int value) throws MgmtException
    {
        this.setIntegerAttribute("REFRESH_INTERVAL", value);
    }

	
	public IMgmtAttributeMetaData getRefreshIntervalMetaData() throws MgmtException
	{
		return getAttributeMetaData("REFRESH_INTERVAL");
	}
    
	public int getCollectionInterval() throws MgmtException
    {
        return this.getIntegerAttribute("COLLECTION_INTERVAL");
    }

	public void setCollectionInterval(int value) throws MgmtException
    {
        this.setIntegerAttribute("COLLECTION_INTERVAL", value);
    }

	
	public IMgmtAttributeMetaData getCollectionIntervalMetaData() throws MgmtException
	{
		return getAttributeMetaData("COLLECTION_INTERVAL");
	}
    
}

/**
 * A switch and a weight kept under separate keys. setEnableLoadBalancing(false) does not touch
 * LOAD_BALANCING_WEIGHT in this class.
 */
public static class AbstractClusteringType extends MgmtSubBeanBase implements IAbstractBrokerBean.IAbstractClusteringType
{
	public AbstractClusteringType(IMgmtBase parent, String name, boolean asNew)
	   throws MgmtException
	{
		super(parent, name, asNew);
	}
	public boolean getEnableLoadBalancing() throws MgmtException
    {
        return this.getBooleanAttribute("ENABLE_LOAD_BALANCING");
    }

	public void setEnableLoadBalancing(boolean value) throws MgmtException
    {
        this.setBooleanAttribute("ENABLE_LOAD_BALANCING", value);
    }

	
	public IMgmtAttributeMetaData getEnableLoadBalancingMetaData() throws MgmtException
	{
		return getAttributeMetaData("ENABLE_LOAD_BALANCING");
	}
    
	/**
	 * The weight is int with no fallback. Its meaning relative to other brokers' weights is not
	 * defined here.
	 */
	public int getLoadBalancingWeight() throws MgmtException
    {
        return this.getIntegerAttribute("LOAD_BALANCING_WEIGHT");
    }

	public void setLoadBalancingWeight(int value) throws MgmtException
    {
        this.setIntegerAttribute("LOAD_BALANCING_WEIGHT", value);
    }

	
	public IMgmtAttributeMetaData getLoadBalancingWeightMetaData() throws MgmtException
	{
		return getAttributeMetaData("LOAD_BALANCING_WEIGHT");
	}
    
}

/**
 * Ten reference keys, each read with getReferenceAttribute and written with setReferenceAttribute
 * as an IMgmtBeanBase. All ten have default overloads.
 */
public static class AbstractBrokerReferencesType extends MgmtSubBeanBase implements IAbstractBrokerBean.IAbstractBrokerReferencesType
{
	public AbstractBrokerReferencesType(IMgmtBase parent, String name, boolean asNew)
	   throws MgmtException
	{
		super(parent, name, asNew);
	}
	/**
	 * Returns the referenced element as an IMgmtBeanBase object rather than its name.
	 */
	public IMgmtBeanBase getGlobalSubscriptionsConfigElementRef() throws MgmtException
    {
        return this.getReferenceAttribute("GLOBAL_SUBSCRIPTIONS_CONFIG_ELEMENT_REF");
    }

	/**
	 * Passing null as the default gives a reference-set test: the result is null whenever
	 * AttributeNotFoundException is raised, and other MgmtException failures still propagate.
	 */
	public IMgmtBeanBase getGlobalSubscriptionsConfigElementRef(IMgmtBeanBase deflt) throws MgmtException
	{
		try
		{
			return this.getReferenceAttribute("GLOBAL_SUBSCRIPTIONS_CONFIG_ELEMENT_REF");
		}
		catch(AttributeNotFoundException ex)
		{
			return deflt;
		}
	}

	/**
	 * The bean object itself is handed to setReferenceAttribute, not a name or path. How it is
	 * resolved and stored is up to that base method.
	 */
	public void setGlobalSubscriptionsConfigElementRef(IMgmtBeanBase value) throws MgmtException
    {
        this.setReferenceAttribute("GLOBAL_SUBSCRIPTIONS_CONFIG_ELEMENT_REF", value);
    }

	
	public IMgmtAttributeMetaData getGlobalSubscriptionsConfigElementRefMetaData() throws MgmtException
	{
		return getAttributeMetaData("GLOBAL_SUBSCRIPTIONS_CONFIG_ELEMENT_REF");
	}
    
	public IMgmtBeanBase getRoutingConfigElementRef() throws MgmtException
    {
        return this.getReferenceAttribute("ROUTING_CONFIG_ELEMENT_REF");
    }

	public IMgmtBeanBase getRoutingConfigElementRef(IMgmtBeanBase deflt) throws MgmtException
	{
		try
		{
			return this.getReferenceAttribute("ROUTING_CONFIG_ELEMENT_REF");
		}
		catch(AttributeNotFoundException ex)
		{
			return deflt;
		}
	}

	public void setRoutingConfigElementRef(IMgmtBeanBase value) throws MgmtException
    {
        this.setReferenceAttribute("ROUTING_CONFIG_ELEMENT_REF", value);
    }

	
	public IMgmtAttributeMetaData getRoutingConfigElementRefMetaData() throws MgmtException
	{
		return getAttributeMetaData("ROUTING_CONFIG_ELEMENT_REF");
	}
    
	public IMgmtBeanBase getAuthorizationPolicyConfigElementRef() throws MgmtException
    {
        return this.getReferenceAttribute("AUTHORIZATION_POLICY_CONFIG_ELEMENT_REF");
    }

	public IMgmtBeanBase getAuthorizationPolicyConfigElementRef(IMgmtBeanBase deflt) throws MgmtException
	{
		try
		{
			return this.getReferenceAttribute("AUTHORIZATION_POLICY_CONFIG_ELEMENT_REF");
		}
		catch(AttributeNotFoundException ex)
		{
			return deflt;
		}
	}

	public void setAuthorizationPolicyConfigElementRef(IMgmtBeanBase value) throws MgmtException
    {
        this.setReferenceAttribute("AUTHORIZATION_POLICY_CONFIG_ELEMENT_REF", value);
    }

	
	public IMgmtAttributeMetaData getAuthorizationPolicyConfigElementRefMetaData() throws MgmtException
	{
		return getAttributeMetaData("AUTHORIZATION_POLICY_CONFIG_ELEMENT_REF");
	}
    
	/**
	 * Same pattern as the other references, under CERTIFICATE_STORE_ELEMENT_REF. Note this key
	 * ends in ELEMENT_REF without CONFIG, unlike most of its siblings, and it must be kept exactly
	 * as written in all four methods.
	 */
	public IMgmtBeanBase getCertificateStoreElementRef() throws MgmtException
    {
        return this.getReferenceAttribute("CERTIFICATE_STORE_ELEMENT_REF");
    }

	public IMgmtBeanBase getCertificateStoreElementRef(IMgmtBeanBase deflt) throws MgmtException
	{
		try
		{
			return this.getReferenceAttribute("CERTIFICATE_STORE_ELEMENT_REF");
		}
		catch(AttributeNotFoundException ex)
		{
			return deflt;
		}
	}

	public void setCertificateStoreElementRef(IMgmtBeanBase value) throws MgmtException
    {
        this.setReferenceAttribute("CERTIFICATE_STORE_ELEMENT_REF", value);
    }

	
	public IMgmtAttributeMetaData getCertificateStoreElementRefMetaData() throws MgmtException
	{
		return getAttributeMetaData("CERTIFICATE_STORE_ELEMENT_REF");
	}
    
	public IMgmtBeanBase getBackupConfigElementRef() throws MgmtException
    {
        return this.getReferenceAttribute("BACKUP_CONFIG_ELEMENT_REF");
    }

	public IMgmtBeanBase getBackupConfigElementRef(IMgmtBeanBase deflt) throws MgmtException
	{
		try
		{
			return this.getReferenceAttribute("BACKUP_CONFIG_ELEMENT_REF");
		}
		catch(AttributeNotFoundException ex)
		{
			return deflt;
		}
	}

	public void setBackupConfigElementRef(IMgmtBeanBase value) throws MgmtException
    {
        this.setReferenceAttribute("BACKUP_CONFIG_ELEMENT_REF", value);
    }

	
	public IMgmtAttributeMetaData getBackupConfigElementRefMetaData() throws MgmtException
	{
		return getAttributeMetaData("BACKUP_CONFIG_ELEMENT_REF");
	}
    
	public IMgmtBeanBase getClusterConfigElementRef() throws MgmtException
    {
        return this.getReferenceAttribute("CLUSTER_CONFIG_ELEMENT_REF");
    }

	public IMgmtBeanBase getClusterConfigElementRef(IMgmtBeanBase deflt) throws MgmtException
	{
		try
		{
			return this.getReferenceAttribute("CLUSTER_CONFIG_ELEMENT_REF");
		}
		catch(AttributeNotFoundException ex)
		{
			return deflt;
		}
	}

	public void setClusterConfigElementRef(IMgmtBeanBase value) throws MgmtException
    {
        this.setReferenceAttribute("CLUSTER_CONFIG_ELEMENT_REF", value);
    }

	
	public IMgmtAttributeMetaData getClusterConfigElementRefMetaData() throws MgmtException
	{
		return getAttributeMetaData("CLUSTER_CONFIG_ELEMENT_REF");
	}
    
	public IMgmtBeanBase getAcceptorConfigElementRef() throws MgmtException
    {
        return this.getReferenceAttribute("ACCEPTOR_CONFIG_ELEMENT_REF");
    }

	public IMgmtBeanBase getAcceptorConfigElementRef(IMgmtBeanBase deflt) throws MgmtException
	{
		try
		{
			return this.getReferenceAttribute("ACCEPTOR_CONFIG_ELEMENT_REF");
		}
		catch(AttributeNotFoundException ex)
		{
			return deflt;
		}
	}

	public void setAcceptorConfigElementRef(IMgmtBeanBase value) throws MgmtException
    {
        this.setReferenceAttribute("ACCEPTOR_CONFIG_ELEMENT_REF", value);
    }

	
	public IMgmtAttributeMetaData getAcceptorConfigElementRefMetaData() throws MgmtException
	{
		return getAttributeMetaData("ACCEPTOR_CONFIG_ELEMENT_REF");
	}
    
	/**
	 * Also lacks CONFIG in its key. The getter, overload, setter and metadata method must all keep
	 * the same string.
	 */
	public IMgmtBeanBase getReplicationConnectionsElementRef() throws MgmtException
    {
        return this.getReferenceAttribute("REPLICATION_CONNECTIONS_ELEMENT_REF");
    }

	public IMgmtBeanBase getReplicationConnectionsElementRef(IMgmtBeanBase deflt) throws MgmtException
	{
		try
		{
			return this.getReferenceAttribute("REPLICATION_CONNECTIONS_ELEMENT_REF");
		}
		catch(AttributeNotFoundException ex)
		{
			return deflt;
		}
	}

	public void setReplicationConnectionsElementRef(IMgmtBeanBase value) throws MgmtException
    {
        this.setReferenceAttribute("REPLICATION_CONNECTIONS_ELEMENT_REF", value);
    }

	
	public IMgmtAttributeMetaData getReplicationConnectionsElementRefMetaData() throws MgmtException
	{
		return getAttributeMetaData("REPLICATION_CONNECTIONS_ELEMENT_REF");
	}
    
	public IMgmtBeanBase getAuthenticationDomainConfigElementRef() throws MgmtException
    {
        return this.getReferenceAttribute("AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF");
    }

	public IMgmtBeanBase getAuthenticationDomainConfigElementRef(IMgmtBeanBase deflt) throws MgmtException
	{
		try
		{
			return this.getReferenceAttribute("AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF");
		}
		catch(AttributeNotFoundException ex)
		{
			return deflt;
		}
	}

	public void setAuthenticationDomainConfigElementRef(IMgmtBeanBase value) throws MgmtException
    {
        this.setReferenceAttribute("AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF", value);
    }

	
	public IMgmtAttributeMetaData getAuthenticationDomainConfigElementRefMetaData() throws MgmtException
	{
		return getAttributeMetaData("AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF");
	}
    
	/**
	 * The last of the ten references. Its default overload behaves like the others, returning
	 * deflt only on AttributeNotFoundException.
	 */
	public IMgmtBeanBase getQueueConfigElementRef() throws MgmtException
    {
        return this.getReferenceAttribute("QUEUE_CONFIG_ELEMENT_REF");
    }

	public IMgmtBeanBase getQueueConfigElementRef(IMgmtBeanBase deflt) throws MgmtException
	{
		try
		{
			return this.getReferenceAttribute("QUEUE_CONFIG_ELEMENT_REF");
		}
		catch(AttributeNotFoundException ex)
		{
			return deflt;
		}
	}

	public void setQueueConfigElementRef(IMgmtBeanBase value) throws MgmtException
    {
        this.setReferenceAttribute("QUEUE_CONFIG_ELEMENT_REF", value);
    }

	
	public IMgmtAttributeMetaData getQueueConfigElementRefMetaData() throws MgmtException
	{
		return getAttributeMetaData("QUEUE_CONFIG_ELEMENT_REF");
	}
    
}

/**
 * Routing settings. Thread counts and CONNECT_RETRY_COUNT are int, CONNECT_IDLE_TIMEOUT is int,
 * and the other timeouts and intervals are long. GLOBAL_SUBSCRIPTION_EXPIRATION is the only key
 * here with a default overload.
 */
public static class AbstractRoutingParametersType extends MgmtSubBeanBase implements IAbstractBrokerBean.IAbstractRoutingParametersType
{
	public AbstractRoutingParametersType(IMgmtBase parent, String name, boolean asNew)
	   throws MgmtException
	{
		super(parent, name, asNew);
	}
	/**
	 * Thread count as int, with no fallback and no range check in this class.
	 */
	public int getRoutingThreads() throws MgmtException
    {
        return this.getIntegerAttribute("ROUTING_THREADS");
    }

	public void setRoutingThreads(int value) throws MgmtException
    {
        this.setIntegerAttribute("ROUTING_THREADS", value);
    }

	
	public IMgmtAttributeMetaData getRoutingThreadsMetaData() throws MgmtException
	{
		return getAttributeMetaData("ROUTING_THREADS");
	}
    
	/**
	 * The only timeout in this group held as int. Setting it from a long needs a cast, and
	 * (int)3000000000L becomes -1294967296.
	 */
	public int getConnectIdleTimeout() throws MgmtException
    {
        return this.getIntegerAttribute("CONNECT_IDLE_TIMEOUT");
    }

	public void setConnectIdleTimeout(int value) throws MgmtException
    {
        this.setIntegerAttribute("CONNECT_IDLE_TIMEOUT", value);
    }

	
	public IMgmtAttributeMetaData getConnectIdleTimeoutMetaData() throws MgmtException
	{
		return getAttributeMetaData("CONNECT_IDLE_TIMEOUT");
	}
    
	/**
	 * long timeout. It is kept apart from INDOUBT_RECONNECT_INTERVAL below, and the two are never
	 * compared here.
	 */
	public long getIndoubtTimeout() throws MgmtException
    {
        return this.getLongAttribute("INDOUBT_TIMEOUT");
    }

	public void setIndoubtTimeout(long value) throws MgmtException
    {
        this.setLongAttribute("INDOUBT_TIMEOUT", value);
    }

	
	public IMgmtAttributeMetaData getIndoubtTimeoutMetaData() throws MgmtException
	{
		return getAttributeMetaData("INDOUBT_TIMEOUT");
	}
    
	public long getIndoubtReconnectInterval() throws MgmtException
    {
        return this.getLongAttribute("INDOUBT_RECONNECT_INTERVAL");
    }

	public void setIndoubtReconnectInterval(long value) throws MgmtException
    {
        this.setLongAttribute("INDOUBT_RECONNECT_INTERVAL", value);
    }

	
	public IMgmtAttributeMetaData getIndoubtReconnectIntervalMetaData() throws MgmtException
	{
		return getAttributeMetaData("INDOUBT_RECONNECT_INTERVAL");
	}
    
	/**
	 * The node name has no default overload, so a missing name throws rather than returning empty.
	 */
	public String getRoutingNodeName() throws MgmtException
    {
        return this.getStringAttribute("ROUTING_NODE_NAME");
    }

	public void setRoutingNodeName(String value) throws MgmtException
    {
        this.setStringAttribute("ROUTING_NODE_NAME", value);
    }

	
	public IMgmtAttributeMetaData getRoutingNodeNameMetaData() throws MgmtException
	{
		return getAttributeMetaData("ROUTING_NODE_NAME");
	}
    
	public long getConnectRetryInterval() throws MgmtException
    {
        return this.getLongAttribute("CONNECT_RETRY_INTERVAL");
    }

	public void setConnectRetryInterval(long value) throws MgmtException
    {
        this.setLongAttribute("CONNECT_RETRY_INTERVAL", value);
    }

	
	public IMgmtAttributeMetaData getConnectRetryIntervalMetaData() throws MgmtException
	{
		return getAttributeMetaData("CONNECT_RETRY_INTERVAL");
	}
    
	public int getHttpDirectOutboundDispatchThreads() throws MgmtException
    {
        return this.getIntegerAttribute("HTTP_DIRECT_OUTBOUND_DISPATCH_THREADS");
    }

	public void setHttpDirectOutboundDispatchThreads(int value) throws MgmtException
    {
        this.setIntegerAttribute("HTTP_DIRECT_OUTBOUND_DISPATCH_THREADS", value);
    }

	
	public IMgmtAttributeMetaData getHttpDirectOutboundDispatchThreadsMetaData() throws MgmtException
	{
		return getAttributeMetaData("HTTP_DIRECT_OUTBOUND_DISPATCH_THREADS");
	}
    
	/**
	 * The retry count is int, while its companion CONNECT_RETRY_INTERVAL is long. Each has its own
	 * key.
	 */
	public int getConnectRetryCount() throws MgmtException
    {
        return this.getIntegerAttribute("CONNECT_RETRY_COUNT");
    }

	public void setConnectRetryCount(int value) throws MgmtException
    {
        this.setIntegerAttribute("CONNECT_RETRY_COUNT", value);
    }

	
	public IMgmtAttributeMetaData getConnectRetryCountMetaData() throws MgmtException
	{
		return getAttributeMetaData("CONNECT_RETRY_COUNT");
	}
    
	public long getRoutingTimeout() throws MgmtException
    {
        return this.getLongAttribute("ROUTING_TIMEOUT");
    }

	public void setRoutingTimeout(long value) throws MgmtException
    {
        this.setLongAttribute("ROUTING_TIMEOUT", value);
    }

	
	public IMgmtAttributeMetaData getRoutingTimeoutMetaData() throws MgmtException
	{
		return getAttributeMetaData("ROUTING_TIMEOUT");
	}
    
	public long getGlobalSubscriptionExpiration() throws MgmtException
    {
        return this.getLongAttribute("GLOBAL_SUBSCRIPTION_EXPIRATION");
    }

	/**
	 * Example: getGlobalSubscriptionExpiration(0L) returns 0 when the attribute is not found, and
	 * the stored long otherwise.
	 */
	public long getGlobalSubscriptionExpiration(long deflt) throws MgmtException
	{
		try
		{
			return this.getLongAttribute("GLOBAL_SUBSCRIPTION_EXPIRATION");
		}
		catch(AttributeNotFoundException ex)
		{
			return deflt;
		}
	}

	public void setGlobalSubscriptionExpiration(long value) throws MgmtException
    {
        this.setLongAttribute("GLOBAL_SUBSCRIPTION_EXPIRATION", value);
    }

	
	public IMgmtAttributeMetaData getGlobalSubscriptionExpirationMetaData() throws MgmtException
	{
		return getAttributeMetaData("GLOBAL_SUBSCRIPTION_EXPIRATION");
	}
    
	/**
	 * The key string is matched exactly as written. The getter, setter and metadata method must
	 * all keep the same spelling, and renaming the method alone does not change which attribute is
	 * read.
	 */
	public boolean getEnableGlobalSubcriptionsForwarding() throws MgmtException
    {
        return this.getBooleanAttribute("ENABLE_GLOBAL_SUBCRIPTIONS_FORWARDING");
    }

	public void setEnableGlobalSubcriptionsForwarding(boolean value) throws MgmtException
    {
        this.setBooleanAttribute("ENABLE_GLOBAL_SUBCRIPTIONS_FORWARDING", value);
    }

	
	public IMgmtAttributeMetaData getEnableGlobalSubcriptionsForwardingMetaData() throws MgmtException
	{
		return getAttributeMetaData("ENABLE_GLOBAL_SUBCRIPTIONS_FORWARDING");
	}
    
	/**
	 * Held separately from HTTP_DIRECT_OUTBOUND_DISPATCH_THREADS. No relation between the two
	 * counts is enforced in this class.
	 */
	public int getHttpDirectOutboundReservedForGroupedRequestsThreads() throws MgmtException
    {
        return this.getIntegerAttribute("HTTP_DIRECT_OUTBOUND_RESERVED_FOR_GROUPED_REQUESTS_THREADS");
    }

	public void setHttpDirectOutboundReservedForGroupedRequestsThreads(int value) throws MgmtException
    {
        this.setIntegerAttribute("HTTP_DIRECT_OUTBOUND_RESERVED_FOR_GROUPED_REQUESTS_THREADS", value);
    }

	
	public IMgmtAttributeMetaData getHttpDirectOutboundReservedForGroupedRequestsThreadsMetaData() throws MgmtException
	{
		return getAttributeMetaData("HTTP_DIRECT_OUTBOUND_RESERVED_FOR_GROUPED_REQUESTS_THREADS");
	}
    
	public long getConnectAttemptInterval() throws MgmtException
    {
        return this.getLongAttribute("CONNECT_ATTEMPT_INTERVAL");
    }

	public void setConnectAttemptInterval(long value) throws MgmtException
    {
        this.setLongAttribute("CONNECT_ATTEMPT_INTERVAL", value);
    }

	
	public IMgmtAttributeMetaData getConnectAttemptIntervalMetaData() throws MgmtException
	{
		return getAttributeMetaData("CONNECT_ATTEMPT_INTERVAL");
	}
    
}

/**
 * Proxy settings for tunneling. All three Strings have default overloads, and the proxy password
 * is held as a plain String like every other password here.
 */
public static class AbstractTunnelingParametersType extends MgmtSubBeanBase implements IAbstractBrokerBean.IAbstractTunnelingParametersType
{
	public AbstractTunnelingParametersType(IMgmtBase parent, String name, boolean asNew)
	   throws MgmtException
	{
		super(parent, name, asNew);
	}
	public String getProxyPassword() throws MgmtException
    {
        return this.getStringAttribute("PROXY_PASSWORD");
    }

	public String getProxyPassword(String deflt) throws MgmtException
	{
		try
		{
			return this.getStringAttribute("PROXY_PASSWORD");
		}
		catch(AttributeNotFoundException ex)
		{
			return deflt;
		}
	}

	public void setProxyPassword(String value) throws MgmtException
    {
        this.setStringAttribute("PROXY_PASSWORD", value);
    }

	
	public IMgmtAttributeMetaData getProxyPasswordMetaData() throws MgmtException
	{
		return getAttributeMetaData("PROXY_PASSWORD");
	}
    
	public String getTunnelingProxyUrl() throws MgmtException
    {
        return this.getStringAttribute("TUNNELING_PROXY_URL");
    }

	/**
	 * Example: getTunnelingProxyUrl(null) returns null when no URL is stored, which lets a caller
	 * skip proxy setup by a null check.
	 */
	public String getTunnelingProxyUrl(String deflt) throws MgmtException
	{
		try
		{
			return this.getStringAttribute("TUNNELING_PROXY_URL");
		}
		catch(AttributeNotFoundException ex)
		{
			return deflt;
		}
	}

	public void setTunnelingProxyUrl(String value) throws MgmtException
    {
        this.setStringAttribute("TUNNELING_PROXY_URL", value);
    }

	
	public IMgmtAttributeMetaData getTunnelingProxyUrlMetaData() throws MgmtException
	{
		return getAttributeMetaData("TUNNELING_PROXY_URL");
	}
    
	public String getProxyUserName() throws MgmtException
    {
        return this.getStringAttribute("PROXY_USER_NAME");
    }

	public String getProxyUserName(String deflt) throws MgmtException
	{
		try
		{
			return this.getStringAttribute("PROXY_USER_NAME");
		}
		catch(AttributeNotFoundException ex)
		{
			return deflt;
		}
	}

	public void setProxyUserName(String value) throws MgmtException
    {
        this.setStringAttribute("PROXY_USER_NAME", value);
    }

	
	public IMgmtAttributeMetaData getProxyUserNameMetaData() throws MgmtException
	{
		return getAttributeMetaData("PROXY_USER_NAME");
	}
    
}

/**
 * One boolean and two strings for the cipher suite, none with a default overload. A missing value
 * always throws.
 */
public static class AbstractCipherSuiteType extends MgmtSubBeanBase implements IAbstractBrokerBean.IAbstractCipherSuiteType
{
	public AbstractCipherSuiteType(IMgmtBase parent, String name, boolean asNew)
	   throws MgmtException
	{
		super(parent, name, asNew);
	}
	public boolean getUseSonicSuite() throws MgmtException
    {
        return this.getBooleanAttribute("USE_SONIC_SUITE");
    }

	public void setUseSonicSuite(boolean value) throws MgmtException
    {
        this.setBooleanAttribute("USE_SONIC_SUITE", value);
    }

	
	public IMgmtAttributeMetaData getUseSonicSuiteMetaData() throws MgmtException
	{
		return getAttributeMetaData("USE_SONIC_SUITE");
	}
    
	/**
	 * The cipher and the digest below are independent keys, and setting one does not change the
	 * other here.
	 */
	public String getCipher() throws MgmtException
    {
        return this.getStringAttribute("CIPHER");
    }

	public void setCipher(String value) throws MgmtException
    {
        this.setStringAttribute("CIPHER", value);
    }

	
	public IMgmtAttributeMetaData getCipherMetaData() throws MgmtException
	{
		return getAttributeMetaData("CIPHER");
	}
    
	public String getDigest() throws MgmtException
    {
        return this.getStringAttribute("DIGEST");
    }

	public void setDigest(String value) throws MgmtException
    {
        this.setStringAttribute("DIGEST", value);
    }

	
	public IMgmtAttributeMetaData getDigestMetaData() throws MgmtException
	{
		return getAttributeMetaData("DIGEST");
	}
    
}

/**
 * Holds only nested wrappers. Keystore and truststore both use WsKeystoreType and differ only by
 * the key passed as name, so swapping the two key strings would swap which store each getter
 * returns. None of the three has a set or create method here.
 */
public static class AbstractWsSecurityType extends MgmtSubBeanBase implements IAbstractBrokerBean.IAbstractWsSecurityType
{
	public AbstractWsSecurityType(IMgmtBase parent, String name, boolean asNew)
	   throws MgmtException
	{
		super(parent, name, asNew);
	}
	public IBrokerBean.IWsKeystoreType getBrokerKeystore() throws MgmtException
    {
        return new BrokerBean.WsKeystoreType(this, "BROKER_KEYSTORE", false);
    }

	public IMgmtAttributeMetaData getBrokerKeystoreMetaData() throws MgmtException
	{
		return getAttributeMetaData("BROKER_KEYSTORE");
	}
    
	public IBrokerBean.IWsKeystoreType getBrokerTruststore() throws MgmtException
    {
        return new BrokerBean.WsKeystoreType(this, "BROKER_TRUSTSTORE", false);
    }

	public IMgmtAttributeMetaData getBrokerTruststoreMetaData() throws MgmtException
	{
		return getAttributeMetaData("BROKER_TRUSTSTORE");
	}
    
	public IBrokerBean.ICredentialsType getBrokerCredentials() throws MgmtException
    {
        return new BrokerBean.CredentialsType(this, "BROKER_CREDENTIALS", false);
    }

	public IMgmtAttributeMetaData getBrokerCredentialsMetaData() throws MgmtException
	{
		return getAttributeMetaData("BROKER_CREDENTIALS");
	}
    
}

/**
 * Declares only its constructor. It has no typed accessors of its own.
 */
public static class AbstractWsRmType extends MgmtSubBeanBase implements IAbstractBrokerBean.IAbstractWsRmType
{
	public AbstractWsRmType(IMgmtBase parent, String name, boolean asNew)
	   throws MgmtException
	{
		super(parent, name, asNew);
	}
}

/**
 * Both values have default overloads. The payload capture setting is a String, not a boolean, so
 * any set of allowed values is defined outside this class.
 */
public static class AbstractActionalParametersType extends MgmtSubBeanBase implements IAbstractBrokerBean.IAbstractActionalParametersType
{
	public AbstractActionalParametersType(IMgmtBase parent, String name, boolean asNew)
	   throws MgmtException
	{
		super(parent, name, asNew);
	}
	public boolean getActionalInterceptor() throws MgmtException
    {
        return this.getBooleanAttribute("ACTIONAL_INTERCEPTOR");
    }

	/**
	 * getActionalInterceptor(false) treats a missing flag as off. Any other MgmtException is not
	 * caught.
	 */
	public boolean getActionalInterceptor(boolean deflt) throws MgmtException
	{
		try
		{
			return this.getBooleanAttribute("ACTIONAL_INTERCEPTOR");
		}
		catch(AttributeNotFoundException ex)
		{
			return deflt;
		}
	}

	public void setActionalInterceptor(boolean value) throws MgmtException
    {
        this.setBooleanAttribute("ACTIONAL_INTERCEPTOR", value);
    }

	
	public IMgmtAttributeMetaData getActionalInterceptorMetaData() throws MgmtException
	{
		return getAttributeMetaData("ACTIONAL_INTERCEPTOR");
	}
    
	public String getPayloadCapture() throws MgmtException
    {
        return this.getStringAttribute("PAYLOAD_CAPTURE");
    }

	public String getPayloadCapture(String deflt) throws MgmtException
	{
		try
		{
			return this.getStringAttribute("PAYLOAD_CAPTURE");
		}
		catch(AttributeNotFoundException ex)
		{
			return deflt;
		}
	}

	public void setPayloadCapture(String value) throws MgmtException
    {
        this.setStringAttribute("PAYLOAD_CAPTURE", value);
    }

	
	public IMgmtAttributeMetaData getPayloadCaptureMetaData() throws MgmtException
	{
		return getAttributeMetaData("PAYLOAD_CAPTURE");
	}
    
}

/**
 * The largest group. It holds a CRL flag, certificate and key strings, two LDAP connection
 * wrappers, a CA map and JSSE parameters, and each wrapper has get, set and create methods.
 * DO_CRL_CHECKING and SSL_PROVIDER_CLASS have no default overload; the other plain values do.
 */
public static class AbstractSslParametersType extends MgmtSubBeanBase implements IAbstractBrokerBean.IAbstractSslParametersType
{
	public AbstractSslParametersType(IMgmtBase parent, String name, boolean asNew)
	   throws MgmtException
	{
		super(parent, name, asNew);
	}
	public boolean getDoCrlChecking() throws MgmtException
    {
        return this.getBooleanAttribute("DO_CRL_CHECKING");
    }

	public void setDoCrlChecking(boolean value) throws MgmtException
    {
        this.setBooleanAttribute("DO_CRL_CHECKING", value);
    }

	
	public IMgmtAttributeMetaData getDoCrlCheckingMetaData() throws MgmtException
	{
		return getAttributeMetaData("DO_CRL_CHECKING");
	}
    
	public String getSslCaCertificatesDir() throws MgmtException
    {
        return this.getStringAttribute("SSL_CA_CERTIFICATES_DIR");
    }

	public String getSslCaCertificatesDir(String deflt) throws MgmtException
	{
		try
		{
			return this.getStringAttribute("SSL_CA_CERTIFICATES_DIR");
		}
		catch(AttributeNotFoundException ex)
		{
			return deflt;
		}
	}

	public void setSslCaCertificatesDir(String value) throws MgmtException
    {
        this.setStringAttribute("SSL_CA_CERTIFICATES_DIR", value);
    }

	
	public IMgmtAttributeMetaData getSslCaCertificatesDirMetaData() throws MgmtException
	{
		return getAttributeMetaData("SSL_CA_CERTIFICATES_DIR");
	}
    
	/**
	 * The suites are one String. Splitting them into separate names happens outside this class.
	 */
	public String getSslCipherSuites() throws MgmtException
    {
        return this.getStringAttribute("SSL_CIPHER_SUITES");
    }

	public String getSslCipherSuites(String deflt) throws MgmtException
	{
		try
		{
			return this.getStringAttribute("SSL_CIPHER_SUITES");
		}
		catch(AttributeNotFoundException ex)
		{
			return deflt;
		}
	}

	public void setSslCipherSuites(String value) throws MgmtException
    {
        this.setStringAttribute("SSL_CIPHER_SUITES", value);
    }

	
	public IMgmtAttributeMetaData getSslCipherSuitesMetaData() throws MgmtException
	{
		return getAttributeMetaData("SSL_CIPHER_SUITES");
	}
    
	/**
	 * The chain and its form (SSL_CERTIFICATE_CHAIN_FORM) are separate keys, and setting one never
	 * updates the other here.
	 */
	public String getSslCertificateChain() throws MgmtException
    {
        return this.getStringAttribute("SSL_CERTIFICATE_CHAIN");
    }

	public String getSslCertificateChain(String deflt) throws MgmtException
	{
		try
		{
			return this.getStringAttribute("SSL_CERTIFICATE_CHAIN");
		}
		catch(AttributeNotFoundException ex)
		{
			return deflt;
		}
	}

	public void setSslCertificateChain(String value) throws MgmtException
    {
        this.setStringAttribute("SSL_CERTIFICATE_CHAIN", value);
    }

	
	public IMgmtAttributeMetaData getSslCertificateChainMetaData() throws MgmtException
	{
		return getAttributeMetaData("SSL_CERTIFICATE_CHAIN");
	}
    
	/**
	 * The private key password is a plain String under its own key, separate from the
	 * SSL_PRIVATE_KEY value below.
	 */
	public String getSslPrivateKeyPassword() throws MgmtException
    {
        return this.getStringAttribute("SSL_PRIVATE_KEY_PASSWORD");
    }

	public String getSslPrivateKeyPassword(String deflt) throws MgmtException
	{
		try
		{
			return this.getStringAttribute("SSL_PRIVATE_KEY_PASSWORD");
		}
		catch(AttributeNotFoundException ex)
		{
			return deflt;
		}
	}

	public void setSslPrivateKeyPassword(String value) throws MgmtException
    {
        this.setStringAttribute("SSL_PRIVATE_KEY_PASSWORD", value);
    }

	
	public IMgmtAttributeMetaData getSslPrivateKeyPasswordMetaData() throws MgmtException
	{
		return getAttributeMetaData("SSL_PRIVATE_KEY_PASSWORD");
	}
    
	public boolean getSslClientAuthentication() throws MgmtException
    {
        return this.getBooleanAttribute("SSL_CLIENT_AUTHENTICATION");
    }

	/**
	 * Example: getSslClientAuthentication(false) returns false when the flag is not found.
	 */
	public boolean getSslClientAuthentication(boolean deflt) throws MgmtException
	{
		try
		{
			return this.getBooleanAttribute("SSL_CLIENT_AUTHENTICATION");
		}
		catch(AttributeNotFoundException ex)
		{
			return deflt;
		}
	}

	public void setSslClientAuthentication(boolean value) throws MgmtException
    {
        this.setBooleanAttribute("SSL_CLIENT_AUTHENTICATION", value);
    }

	
	public IMgmtAttributeMetaData getSslClientAuthenticationMetaData() throws MgmtException
	{
		return getAttributeMetaData("SSL_CLIENT_AUTHENTICATION");
	}
    
	public String getSslCertificateChainForm() throws MgmtException
    {
        return this.getStringAttribute("SSL_CERTIFICATE_CHAIN_FORM");
    }

	public String getSslCertificateChainForm(String deflt) throws MgmtException
	{
		try
		{
			return this.getStringAttribute("SSL_CERTIFICATE_CHAIN_FORM");
		}
		catch(AttributeNotFoundException ex)
		{
			return deflt;
		}
	}

	public void setSslCertificateChainForm(String value) throws MgmtException
    {
        this.setStringAttribute("SSL_CERTIFICATE_CHAIN_FORM", value);
    }

	
	public IMgmtAttributeMetaData getSslCertificateChainFormMetaData() throws MgmtException
	{
		return getAttributeMetaData("SSL_CERTIFICATE_CHAIN_FORM");
	}
    
	public String getSslPrivateKey() throws MgmtException
    {
        return this.getStringAttribute("SSL_PRIVATE_KEY");
    }

	public String getSslPrivateKey(String deflt) throws MgmtException
	{
		try
		{
			return this.getStringAttribute("SSL_PRIVATE_KEY");
		}
		catch(AttributeNotFoundException ex)
		{
			return deflt;
		}
	}

	public void setSslPrivateKey(String value) throws MgmtException
    {
        this.setStringAttribute("SSL_PRIVATE_KEY", value);
    }

	
	public IMgmtAttributeMetaData getSslPrivateKeyMetaData() throws MgmtException
	{
		return getAttributeMetaData("SSL_PRIVATE_KEY");
	}
    
	/**
	 * The backup and primary LDAP connections share the LdapConnectionType wrapper and differ only
	 * in the key. Both are fetched with false and created with true.
	 */
	public IBrokerBean.ILdapConnectionType getBackupLdapServerConnectionProperties() throws MgmtException
    {
        return new BrokerBean.LdapConnectionType(this, "BACKUP_LDAP_SERVER_CONNECTION_PROPERTIES", false);
    }

	public void setBackupLdapServerConnectionProperties(IBrokerBean.ILdapConnectionType value) throws MgmtException
	{
		super.setAttribute("BACKUP_LDAP_SERVER_CONNECTION_PROPERTIES", value);
	}

	public IBrokerBean.ILdapConnectionType createBackupLdapServerConnectionProperties() throws MgmtException
	{
		return new BrokerBean.LdapConnectionType(this, "BACKUP_LDAP_SERVER_CONNECTION_PROPERTIES", true);
	}

	public IMgmtAttributeMetaData getBackupLdapServerConnectionPropertiesMetaData() throws MgmtException
	{
		return getAttributeMetaData("BACKUP_LDAP_SERVER_CONNECTION_PROPERTIES");
	}
    
	/**
	 * CA_LIST wrapper. As with the other groups, its getter and create method differ only in the
	 * boolean flag.
	 */
	public IBrokerBean.ICaListType getCaList() throws MgmtException
    {
        return new BrokerBean.CaListType(this, "CA_LIST", false);
    }

	public void setCaList(IBrokerBean.ICaListType value) throws MgmtException
	{
		super.setAttribute("CA_LIST", value);
	}

	public IBrokerBean.ICaListType createCaList() throws MgmtException
	{
		return new BrokerBean.CaListType(this, "CA_LIST", true);
	}

	public IMgmtAttributeMetaData getCaListMetaData() throws MgmtException
	{
		return getAttributeMetaData("CA_LIST");
	}
    
	/**
	 * No default overload. The provider class name is stored as text and not loaded or checked
	 * here.
	 */
	public String getSslProviderClass() throws MgmtException
    {
        return this.getStringAttribute("SSL_PROVIDER_CLASS");
    }

	public void setSslProviderClass(String value) throws MgmtException
    {
        this.setStringAttribute("SSL_PROVIDER_CLASS", value);
    }

	
	public IMgmtAttributeMetaData getSslProviderClassMetaData() throws MgmtException
	{
		return getAttributeMetaData("SSL_PROVIDER_CLASS");
	}
    
	/**
	 * The same JsseParametersType wrapper is also built by each LDAP connection under
	 * LDAP_SSL_PARAMETERS. JSSE settings therefore exist at two levels under different keys, and
	 * changing one does not change the other through this class.
	 */
	public IBrokerBean.IJsseParametersType getJsseParameters() throws MgmtException
    {
        return new BrokerBean.JsseParametersType(this, "JSSE_PARAMETERS", false);
    }

	public void setJsseParameters(IBrokerBean.IJsseParametersType value) throws MgmtException
	{
		super.setAttribute("JSSE_PARAMETERS", value);
	}

	public IBrokerBean.IJsseParametersType createJsseParameters() throws MgmtException
	{
		return new BrokerBean.JsseParametersType(this, "JSSE_PARAMETERS", true);
	}

	public IMgmtAttributeMetaData getJsseParametersMetaData() throws MgmtException
	{
		return getAttributeMetaData("JSSE_PARAMETERS");
	}
    
	public IBrokerBean.ILdapConnectionType getPrimaryLdapServerConnectionProperties() throws MgmtException
    {
        return new BrokerBean.LdapConnectionType(this, "PRIMARY_LDAP_SERVER_CONNECTION_PROPERTIES", false);
    }

	public void setPrimaryLdapServerConnectionProperties(IBrokerBean.ILdapConnectionType value) throws MgmtException
	{
		super.setAttribute("PRIMARY_LDAP_SERVER_CONNECTION_PROPERTIES", value);
	}

	public IBrokerBean.ILdapConnectionType createPrimaryLdapServerConnectionProperties() throws MgmtException
	{
		return new BrokerBean.LdapConnectionType(this, "PRIMARY_LDAP_SERVER_CONNECTION_PROPERTIES", true);
	}

	public IMgmtAttributeMetaData getPrimaryLdapServerConnectionPropertiesMetaData() throws MgmtException
	{
		return getAttributeMetaData("PRIMARY_LDAP_SERVER_CONNECTION_PROPERTIES");
	}
    
}

/**
 * Three settings, none with a default overload. The two sizes are int and FLOW_TO_DISK is a
 * boolean switch, each under its own key.
 */
public static class AbstractPubSubParametersType extends MgmtSubBeanBase implements IAbstractBrokerBean.IAbstractPubSubParametersType
{
	public AbstractPubSubParametersType(IMgmtBase parent, String name, boolean asNew)
	   throws MgmtException
	{
		super(parent, name, asNew);
	}
	public int getMaxTopicDbSize() throws MgmtException
    {
        return this.getIntegerAttribute("MAX_TOPIC_DB_SIZE");
    }

	public void setMaxTopicDbSize(int value) throws MgmtException
    {
        this.setIntegerAttribute("MAX_TOPIC_DB_SIZE", value);
    }

	
	public IMgmtAttributeMetaData getMaxTopicDbSizeMetaData() throws MgmtException
	{
		return getAttributeMetaData("MAX_TOPIC_DB_SIZE");
	}
    
	public int getPsDbQueueSize() throws MgmtException
    {
        return this.getIntegerAttribute("PS_DB_QUEUE_SIZE");
    }

	public void setPsDbQueueSize(int value) throws MgmtException
    {
        this.setIntegerAttribute("PS_DB_QUEUE_SIZE", value);
    }

	
	public IMgmtAttributeMetaData getPsDbQueueSizeMetaData() throws MgmtException
	{
		return getAttributeMetaData("PS_DB_QUEUE_SIZE");
	}
    
	public boolean getFlowToDisk() throws MgmtException
    {
        return this.getBooleanAttribute("FLOW_TO_DISK");
    }

	public void setFlowToDisk(boolean value) throws MgmtException
    {
        this.setBooleanAttribute("FLOW_TO_DISK", value);
    }

	
	public IMgmtAttributeMetaData getFlowToDiskMetaData() throws MgmtException
	{
		return getAttributeMetaData("FLOW_TO_DISK");
	}
    
}

/**
 * Connection tuning. TCP_NODELAY and CLIENT_RECONNECT_TIMEOUT have no fallback, while
 * MAX_CONNECTIONS and DOMAIN_SUFFIX_SEARCH_ORDER have default overloads.
 */
public static class AbstractTuningParametersType extends MgmtSubBeanBase implements IAbstractBrokerBean.IAbstractTuningParametersType
{
	public AbstractTuningParametersType(IMgmtBase parent, String name, boolean asNew)
	   throws MgmtException
	{
		super(parent, name, asNew);
	}
	public boolean getTcpNodelay() throws MgmtException
    {
        return this.getBooleanAttribute("TCP_NODELAY");
    }

	public void setTcpNodelay(boolean value) throws MgmtException
    {
        this.setBooleanAttribute("TCP_NODELAY", value);
    }

	
	public IMgmtAttributeMetaData getTcpNodelayMetaData() throws MgmtException
	{
		return getAttributeMetaData("TCP_NODELAY");
	}
    
	public long getClientReconnectTimeout() throws MgmtException
    {
        return this.getLongAttribute("CLIENT_RECONNECT_TIMEOUT");
    }

	public void setClientReconnectTimeout(long value) throws MgmtException
    {
        this.setLongAttribute("CLIENT_RECONNECT_TIMEOUT", value);
    }

	
	public IMgmtAttributeMetaData getClientReconnectTimeoutMetaData() throws MgmtException
	{
		return getAttributeMetaData("CLIENT_RECONNECT_TIMEOUT");
	}
    
	public int getMaxConnections() throws MgmtException
    {
        return this.getIntegerAttribute("MAX_CONNECTIONS");
    }

	/**
	 * Example: getMaxConnections(-1) returns -1 when the attribute is not found, so a caller can
	 * use a sentinel to tell an unset limit from a stored one.
	 */
	public int getMaxConnections(int deflt) throws MgmtException
	{
		try
		{
			return this.getIntegerAttribute("MAX_CONNECTIONS");
		}
		catch(AttributeNotFoundException ex)
		{
			return deflt;
		}
	}

	public void setMaxConnections(int value) throws MgmtException
    {
        this.setIntegerAttribute("MAX_CONNECTIONS", value);
    }

	
	public IMgmtAttributeMetaData getMaxConnectionsMetaData() throws MgmtException
	{
		return getAttributeMetaData("MAX_CONNECTIONS");
	}
    
	public String getDomainSuffixSearchOrder() throws MgmtException
    {
        return this.getStringAttribute("DOMAIN_SUFFIX_SEARCH_ORDER");
    }

	/**
	 * The search order is a single String. Any splitting into separate suffixes happens outside
	 * this class.
	 */
	public String getDomainSuffixSearchOrder(String deflt) throws MgmtException
	{
		try
		{
			return this.getStringAttribute("DOMAIN_SUFFIX_SEARCH_ORDER");
		}
		catch(AttributeNotFoundException ex)
		{
			return deflt;
		}
	}

	public void setDomainSuffixSearchOrder(String value) throws MgmtException
    {
        this.setStringAttribute("DOMAIN_SUFFIX_SEARCH_ORDER", value);
    }

	
	public IMgmtAttributeMetaData getDomainSuffixSearchOrderMetaData() throws MgmtException
	{
		return getAttributeMetaData("DOMAIN_SUFFIX_SEARCH_ORDER");
	}
    
}

/**
 * EVALUATION_MODE has a default overload, but CONTROL_NUMBER does not.
 */
public static class AbstractProductInformationType extends MgmtSubBeanBase implements IAbstractBrokerBean.IAbstractProductInformationType
{
	public AbstractProductInformationType(IMgmtBase parent, String name, boolean asNew)
	   throws MgmtException
	{
		super(parent, name, asNew);
	}
	public boolean getEvaluationMode() throws MgmtException
    {
        return this.getBooleanAttribute("EVALUATION_MODE");
    }

	public boolean getEvaluationMode(boolean deflt) throws MgmtException
	{
		try
		{
			return this.getBooleanAttribute("EVALUATION_MODE");
		}
		catch(AttributeNotFoundException ex)
		{
			return deflt;
		}
	}

	public void setEvaluationMode(boolean value) throws MgmtException
    {
        this.setBooleanAttribute("EVALUATION_MODE", value);
    }

	
	public IMgmtAttributeMetaData getEvaluationModeMetaData() throws MgmtException
	{
		return getAttributeMetaData("EVALUATION_MODE");
	}
    
	/**
	 * Read as a String with no fallback, so a missing control number throws.
	 */
	public String getControlNumber() throws MgmtException
    {
        return this.getStringAttribute("CONTROL_NUMBER");
    }

	public void setControlNumber(String value) throws MgmtException
    {
        this.setStringAttribute("CONTROL_NUMBER", value);
    }

	
	public IMgmtAttributeMetaData getControlNumberMetaData() throws MgmtException
	{
		return getAttributeMetaData("CONTROL_NUMBER");
	}
    
}

/**
 * Four int transaction settings, none with a default overload. The primary and secondary thread
 * counts are separate keys with no relation checked here.
 */
public static class AbstractTxnParametersType extends MgmtSubBeanBase implements IAbstractBrokerBean.IAbstractTxnParametersType
{
	public AbstractTxnParametersType(IMgmtBase parent, String name, boolean asNew)
	   throws MgmtException
	{
		super(parent, name, asNew);
	}
	public int getTxnIdleTimeout() throws MgmtException
    {
        return this.getIntegerAttribute("TXN_IDLE_TIMEOUT");
    }

	public void setTxnIdleTimeout(int value) throws MgmtException
    {
        this.setIntegerAttribute("TXN_IDLE_TIMEOUT", value);
    }

	
	public IMgmtAttributeMetaData getTxnIdleTimeoutMetaData() throws MgmtException
	{
		return getAttributeMetaData("TXN_IDLE_TIMEOUT");
	}
    
	public int getTxnSecondaryThreads() throws MgmtException
    {
        return this.getIntegerAttribute("TXN_SECONDARY_THREADS");
    }

	public void setTxnSecondaryThreads(int value) throws MgmtException
    {
        this.setIntegerAttribute("TXN_SECONDARY_THREADS", value);
    }

	
	public IMgmtAttributeMetaData getTxnSecondaryThreadsMetaData() throws MgmtException
	{
		return getAttributeMetaData("TXN_SECONDARY_THREADS");
	}
    
	public int getTxnBufferSize() throws MgmtException
    {
        return this.getIntegerAttribute("TXN_BUFFER_SIZE");
    }

	public void setTxnBufferSize(int value) throws MgmtException
    {
        this.setIntegerAttribute("TXN_BUFFER_SIZE", value);
    }

	
	public IMgmtAttributeMetaData getTxnBufferSizeMetaData() throws MgmtException
	{
		return getAttributeMetaData("TXN_BUFFER_SIZE");
	}
    
	public int getTxnPrimaryThreads() throws MgmtException
    {
        return this.getIntegerAttribute("TXN_PRIMARY_THREADS");
    }

	public void setTxnPrimaryThreads(int value) throws MgmtException
    {
        this.setIntegerAttribute("TXN_PRIMARY_THREADS", value);
    }

	
	public IMgmtAttributeMetaData getTxnPrimaryThreadsMetaData() throws MgmtException
	{
		return getAttributeMetaData("TXN_PRIMARY_THREADS");
	}
    
}

/**
 * SET_JMSXUSERID has a default overload, while ENABLE_SECURITY does not. Its getter must be
 * handled for AttributeNotFoundException when the value may be unset.
 */
public static class AbstractSecurityParametersType extends MgmtSubBeanBase implements IAbstractBrokerBean.IAbstractSecurityParametersType
{
	public AbstractSecurityParametersType(IMgmtBase parent, String name, boolean asNew)
	   throws MgmtException
	{
		super(parent, name, asNew);
	}
	public boolean getSetJmsxuserid() throws MgmtException
    {
        return this.getBooleanAttribute("SET_JMSXUSERID");
    }

	/**
	 * getSetJmsxuserid(false) treats a missing flag as off.
	 */
	public boolean getSetJmsxuserid(boolean deflt) throws MgmtException
	{
		try
		{
			return this.getBooleanAttribute("SET_JMSXUSERID");
		}
		catch(AttributeNotFoundException ex)
		{
			return deflt;
		}
	}

	public void setSetJmsxuserid(boolean value) throws MgmtException
    {
        this.setBooleanAttribute("SET_JMSXUSERID", value);
    }

	
	public IMgmtAttributeMetaData getSetJmsxuseridMetaData() throws MgmtException
	{
		return getAttributeMetaData("SET_JMSXUSERID");
	}
    
	public boolean getEnableSecurity() throws MgmtException
    {
        return this.getBooleanAttribute("ENABLE_SECURITY");
    }

	public void setEnableSecurity(boolean value) throws MgmtException
    {
        this.setBooleanAttribute("ENABLE_SECURITY", value);
    }

	
	public IMgmtAttributeMetaData getEnableSecurityMetaData() throws MgmtException
	{
		return getAttributeMetaData("ENABLE_SECURITY");
	}
    
}

/**
 * QUEUE_CLEANUP_INTERVAL is long and the other sizes and counts are int. ENABLE_QUEUE_CLEANUP is
 * independent of the interval, so turning cleanup off here leaves the interval value untouched.
 */
public static class AbstractQueueParametersType extends MgmtSubBeanBase implements IAbstractBrokerBean.IAbstractQueueParametersType
{
	public AbstractQueueParametersType(IMgmtBase parent, String name, boolean asNew)
	   throws MgmtException
	{
		super(parent, name, asNew);
	}
	public long getQueueCleanupInterval() throws MgmtException
    {
        return this.getLongAttribute("QUEUE_CLEANUP_INTERVAL");
    }

	public void setQueueCleanupInterval(long value) throws MgmtException
    {
        this.setLongAttribute("QUEUE_CLEANUP_INTERVAL", value);
    }

	
	public IMgmtAttributeMetaData getQueueCleanupIntervalMetaData() throws MgmtException
	{
		return getAttributeMetaData("QUEUE_CLEANUP_INTERVAL");
	}
    
	public int getMaxTemporaryQueueSize() throws MgmtException
    {
        return this.getIntegerAttribute("MAX_TEMPORARY_QUEUE_SIZE");
    }

	public void setMaxTemporaryQueueSize(int value) throws MgmtException
    {
        this.setIntegerAttribute("MAX_TEMPORARY_QUEUE_SIZE", value);
    }

	
	public IMgmtAttributeMetaData getMaxTemporaryQueueSizeMetaData() throws MgmtException
	{
		return getAttributeMetaData("MAX_TEMPORARY_QUEUE_SIZE");
	}
    
	public int getQueueDeliveryThreads() throws MgmtException
    {
        return this.getIntegerAttribute("QUEUE_DELIVERY_THREADS");
    }

	public void setQueueDeliveryThreads(int value) throws MgmtException
    {
        this.setIntegerAttribute("QUEUE_DELIVERY_THREADS", value);
    }

	
	public IMgmtAttributeMetaData getQueueDeliveryThreadsMetaData() throws MgmtException
	{
		return getAttributeMetaData("QUEUE_DELIVERY_THREADS");
	}
    
	public int getPtpDbQueueSize() throws MgmtException
    {
        return this.getIntegerAttribute("PTP_DB_QUEUE_SIZE");
    }

	public void setPtpDbQueueSize(int value) throws MgmtException
    {
        this.setIntegerAttribute("PTP_DB_QUEUE_SIZE", value);
    }

	
	public IMgmtAttributeMetaData getPtpDbQueueSizeMetaData() throws MgmtException
	{
		return getAttributeMetaData("PTP_DB_QUEUE_SIZE");
	}
    
	public boolean getEnableQueueCleanup() throws MgmtException
    {
        return this.getBooleanAttribute("ENABLE_QUEUE_CLEANUP");
    }

	public void setEnableQueueCleanup(boolean value) throws MgmtException
    {
        this.setBooleanAttribute("ENABLE_QUEUE_CLEANUP", value);
    }

	
	public IMgmtAttributeMetaData getEnableQueueCleanupMetaData() throws MgmtException
	{
		return getAttributeMetaData("ENABLE_QUEUE_CLEANUP");
	}
    
}

/**
 * Declares only its constructor, with no typed accessors of its own.
 */
public static class AbstractDebugParametersType extends MgmtSubBeanBase implements IAbstractBrokerBean.IAbstractDebugParametersType
{
	public AbstractDebugParametersType(IMgmtBase parent, String name, boolean asNew)
	   throws MgmtException
	{
		super(parent, name, asNew);
	}
}

/**
 * One BigDecimal factor. The exact-decimal and compareTo-versus-equals points made for the
 * recovery log factor apply here too.
 */
public static class AbstractNotificationParametersType extends MgmtSubBeanBase implements IAbstractBrokerBean.IAbstractNotificationParametersType
{
	public AbstractNotificationParametersType(IMgmtBase parent, String name, boolean asNew)
	   throws MgmtException
	{
		super(parent, name, asNew);
	}
	public BigDecimal getDmqNotifyFactor() throws MgmtException
    {
        return this.getBigDecimalAttribute("DMQ_NOTIFY_FACTOR");
    }

	public void setDmqNotifyFactor(BigDecimal value) throws MgmtException
    {
        this.setBigDecimalAttribute("DMQ_NOTIFY_FACTOR", value);
    }

	
	public IMgmtAttributeMetaData getDmqNotifyFactorMetaData() throws MgmtException
	{
		return getAttributeMetaData("DMQ_NOTIFY_FACTOR");
	}
    
}

/**
 * Replication intervals are int here, unlike the long routing intervals. None of the four values
 * has a default overload.
 */
public static class AbstractReplicationParametersType extends MgmtSubBeanBase implements IAbstractBrokerBean.IAbstractReplicationParametersType
{
	public AbstractReplicationParametersType(IMgmtBase parent, String name, boolean asNew)
	   throws MgmtException
	{
		super(parent, name, asNew);
	}
	public int getPingInterval() throws MgmtException
    {
        return this.getIntegerAttribute("PING_INTERVAL");
    }

	public void setPingInterval(int value) throws MgmtException
    {
        this.setIntegerAttribute("PING_INTERVAL", value);
    }

	
	public IMgmtAttributeMetaData getPingIntervalMetaData() throws MgmtException
	{
		return getAttributeMetaData("PING_INTERVAL");
	}
    
	public boolean getReplicatePersistent() throws MgmtException
    {
        return this.getBooleanAttribute("REPLICATE_PERSISTENT");
    }

	public void setReplicatePersistent(boolean value) throws MgmtException
    {
        this.setBooleanAttribute("REPLICATE_PERSISTENT", value);
    }

	
	public IMgmtAttributeMetaData getReplicatePersistentMetaData() throws MgmtException
	{
		return getAttributeMetaData("REPLICATE_PERSISTENT");
	}
    
	public int getFailureDetectTimeout() throws MgmtException
    {
        return this.getIntegerAttribute("FAILURE_DETECT_TIMEOUT");
    }

	public void setFailureDetectTimeout(int value) throws MgmtException
    {
        this.setIntegerAttribute("FAILURE_DETECT_TIMEOUT", value);
    }

	
	public IMgmtAttributeMetaData getFailureDetectTimeoutMetaData() throws MgmtException
	{
		return getAttributeMetaData("FAILURE_DETECT_TIMEOUT");
	}
    
	public int getRetryInterval() throws MgmtException
    {
        return this.getIntegerAttribute("RETRY_INTERVAL");
    }

	public void setRetryInterval(int value) throws MgmtException
    {
        this.setIntegerAttribute("RETRY_INTERVAL", value);
    }

	
	public IMgmtAttributeMetaData getRetryIntervalMetaData() throws MgmtException
	{
		return getAttributeMetaData("RETRY_INTERVAL");
	}
    
}

/**
 * A keystore description used for both the keystore and the truststore of the WS security group.
 * Format and location have no fallback; the password does.
 */
public static class AbstractWsKeystoreType extends MgmtSubBeanBase implements IAbstractBrokerBean.IAbstractWsKeystoreType
{
	public AbstractWsKeystoreType(IMgmtBase parent, String name, boolean asNew)
	   throws MgmtException
	{
		super(parent, name, asNew);
	}
	public String getKeystoreFormat() throws MgmtException
    {
        return this.getStringAttribute("KEYSTORE_FORMAT");
    }

	public void setKeystoreFormat(String value) throws MgmtException
    {
        this.setStringAttribute("KEYSTORE_FORMAT", value);
    }

	
	public IMgmtAttributeMetaData getKeystoreFormatMetaData() throws MgmtException
	{
		return getAttributeMetaData("KEYSTORE_FORMAT");
	}
    
	public String getKeystoreLocation() throws MgmtException
    {
        return this.getStringAttribute("KEYSTORE_LOCATION");
    }

	public void setKeystoreLocation(String value) throws MgmtException
    {
        this.setStringAttribute("KEYSTORE_LOCATION", value);
    }

	
	public IMgmtAttributeMetaData getKeystoreLocationMetaData() throws MgmtException
	{
		return getAttributeMetaData("KEYSTORE_LOCATION");
	}
    
	public String getKeystorePassword() throws MgmtException
    {
        return this.getStringAttribute("KEYSTORE_PASSWORD");
    }

	/**
	 * Example: getKeystorePassword(null) returns null when no password is stored. Other failures
	 * still throw.
	 */
	public String getKeystorePassword(String deflt) throws MgmtException
	{
		try
		{
			return this.getStringAttribute("KEYSTORE_PASSWORD");
		}
		catch(AttributeNotFoundException ex)
		{
			return deflt;
		}
	}

	public void setKeystorePassword(String value) throws MgmtException
    {
        this.setStringAttribute("KEYSTORE_PASSWORD", value);
    }

	
	public IMgmtAttributeMetaData getKeystorePasswordMetaData() throws MgmtException
	{
		return getAttributeMetaData("KEYSTORE_PASSWORD");
	}
    
}

/**
 * Four credential strings, each with a default overload. The X.509 token password and alias are
 * separate from the username token pair.
 */
public static class AbstractCredentialsType extends MgmtSubBeanBase implements IAbstractBrokerBean.IAbstractCredentialsType
{
	public AbstractCredentialsType(IMgmtBase parent, String name, boolean asNew)
	   throws MgmtException
	{
		super(parent, name, asNew);
	}
	public String getX509tokenPassword() throws MgmtException
    {
        return this.getStringAttribute("X509TOKEN_PASSWORD");
    }

	public String getX509tokenPassword(String deflt) throws MgmtException
	{
		try
		{
			return this.getStringAttribute("X509TOKEN_PASSWORD");
		}
		catch(AttributeNotFoundException ex)
		{
			return deflt;
		}
	}

	public void setX509tokenPassword(String value) throws MgmtException
    {
        this.setStringAttribute("X509TOKEN_PASSWORD", value);
    }

	
	public IMgmtAttributeMetaData getX509tokenPasswordMetaData() throws MgmtException
	{
		return getAttributeMetaData("X509TOKEN_PASSWORD");
	}
    
	public String getUsernametokenUsername() throws MgmtException
    {
        return this.getStringAttribute("USERNAMETOKEN_USERNAME");
    }

	public String getUsernametokenUsername(String deflt) throws MgmtException
	{
		try
		{
			return this.getStringAttribute("USERNAMETOKEN_USERNAME");
		}
		catch(AttributeNotFoundException ex)
		{
			return deflt;
		}
	}

	public void setUsernametokenUsername(String value) throws MgmtException
    {
        this.setStringAttribute("USERNAMETOKEN_USERNAME", value);
    }

	
	public IMgmtAttributeMetaData getUsernametokenUsernameMetaData() throws MgmtException
	{
		return getAttributeMetaData("USERNAMETOKEN_USERNAME");
	}
    
	public String getUsernametokenPassword() throws MgmtException
    {
        return this.getStringAttribute("USERNAMETOKEN_PASSWORD");
    }

	public String getUsernametokenPassword(String deflt) throws MgmtException
	{
		try
		{
			return this.getStringAttribute("USERNAMETOKEN_PASSWORD");
		}
		catch(AttributeNotFoundException ex)
		{
			return deflt;
		}
	}

	public void setUsernametokenPassword(String value) throws MgmtException
    {
        this.setStringAttribute("USERNAMETOKEN_PASSWORD", value);
    }

	
	public IMgmtAttributeMetaData getUsernametokenPasswordMetaData() throws MgmtException
	{
		return getAttributeMetaData("USERNAMETOKEN_PASSWORD");
	}
    
	public String getX509tokenAlias() throws MgmtException
    {
        return this.getStringAttribute("X509TOKEN_ALIAS");
    }

	public String getX509tokenAlias(String deflt) throws MgmtException
	{
		try
		{
			return this.getStringAttribute("X509TOKEN_ALIAS");
		}
		catch(AttributeNotFoundException ex)
		{
			return deflt;
		}
	}

	public void setX509tokenAlias(String value) throws MgmtException
    {
        this.setStringAttribute("X509TOKEN_ALIAS", value);
    }

	
	public IMgmtAttributeMetaData getX509tokenAliasMetaData() throws MgmtException
	{
		return getAttributeMetaData("X509TOKEN_ALIAS");
	}
    
}

/**
 * LDAP connection settings. The wrapper nests a JSSE group under LDAP_SSL_PARAMETERS with get, set
 * and create. User, URL and password have default overloads, while the auth mechanism does not.
 */
public static class AbstractLdapConnectionType extends MgmtSubBeanBase implements IAbstractBrokerBean.IAbstractLdapConnectionType
{
	public AbstractLdapConnectionType(IMgmtBase parent, String name, boolean asNew)
	   throws MgmtException
	{
		super(parent, name, asNew);
	}
	/**
	 * Builds a JsseParametersType with this connection as parent. Primary and backup connections
	 * each get their own JSSE settings under their own key path.
	 */
	public IBrokerBean.IJsseParametersType getLdapSslParameters() throws MgmtException
    {
        return new BrokerBean.JsseParametersType(this, "LDAP_SSL_PARAMETERS", false);
    }

	public void setLdapSslParameters(IBrokerBean.IJsseParametersType value) throws MgmtException
	{
		super.setAttribute("LDAP_SSL_PARAMETERS", value);
	}

	public IBrokerBean.IJsseParametersType createLdapSslParameters() throws MgmtException
	{
		return new BrokerBean.JsseParametersType(this, "LDAP_SSL_PARAMETERS", true);
	}

	public IMgmtAttributeMetaData getLdapSslParametersMetaData() throws MgmtException
	{
		return getAttributeMetaData("LDAP_SSL_PARAMETERS");
	}
    
	public String getLdapServerUser() throws MgmtException
    {
        return this.getStringAttribute("LDAP_SERVER_USER");
    }

	public String getLdapServerUser(String deflt) throws MgmtException
	{
		try
		{
			return this.getStringAttribute("LDAP_SERVER_USER");
		}
		catch(AttributeNotFoundException ex)
		{
			return deflt;
		}
	}

	public void setLdapServerUser(String value) throws MgmtException
    {
        this.setStringAttribute("LDAP_SERVER_USER", value);
    }

	
	public IMgmtAttributeMetaData getLdapServerUserMetaData() throws MgmtException
	{
		return getAttributeMetaData("LDAP_SERVER_USER");
	}
    
	public String getLdapServerUrl() throws MgmtException
    {
        return this.getStringAttribute("LDAP_SERVER_URL");
    }

	public String getLdapServerUrl(String deflt) throws MgmtException
	{
		try
		{
			return this.getStringAttribute("LDAP_SERVER_URL");
		}
		catch(AttributeNotFoundException ex)
		{
			return deflt;
		}
	}

	public void setLdapServerUrl(String value) throws MgmtException
    {
        this.setStringAttribute("LDAP_SERVER_URL", value);
    }

	
	public IMgmtAttributeMetaData getLdapServerUrlMetaData() throws MgmtException
	{
		return getAttributeMetaData("LDAP_SERVER_URL");
	}
    
	public String getLdapServerPassword() throws MgmtException
    {
        return this.getStringAttribute("LDAP_SERVER_PASSWORD");
    }

	public String getLdapServerPassword(String deflt) throws MgmtException
	{
		try
		{
			return this.getStringAttribute("LDAP_SERVER_PASSWORD");
		}
		catch(AttributeNotFoundException ex)
		{
			return deflt;
		}
	}

	public void setLdapServerPassword(String value) throws MgmtException
    {
        this.setStringAttribute("LDAP_SERVER_PASSWORD", value);
    }

	
	public IMgmtAttributeMetaData getLdapServerPasswordMetaData() throws MgmtException
	{
		return getAttributeMetaData("LDAP_SERVER_PASSWORD");
	}
    
	/**
	 * No default overload. A missing mechanism raises an exception, and no allowed values are
	 * checked in this class.
	 */
	public String getLdapAuthMechanism() throws MgmtException
    {
        return this.getStringAttribute("LDAP_AUTH_MECHANISM");
    }

	public void setLdapAuthMechanism(String value) throws MgmtException
    {
        this.setStringAttribute("LDAP_AUTH_MECHANISM", value);
    }

	
	public IMgmtAttributeMetaData getLdapAuthMechanismMetaData() throws MgmtException
	{
		return getAttributeMetaData("LDAP_AUTH_MECHANISM");
	}
    
}

/**
 * The only nested type built on MgmtMapBase. Its entries are addressed by string keys the caller
 * chooses, not by fixed attribute names.
 */
public static class AbstractCaListType extends MgmtMapBase implements IAbstractBrokerBean.IAbstractCaListType
{
	public AbstractCaListType(IMgmtBase parent, String name, boolean asNew)
	   throws MgmtException
	{
		super(parent, name, asNew);
	}
	/**
	 * Passes the caller's key as the wrapper's name, with false as the flag, so each call builds a
	 * new CaType wrapper for that key.
	 */
	public IBrokerBean.ICaType getItem(String key) throws MgmtException
    {
        return new BrokerBean.CaType(this, key, false);
    }

	/**
	 * Always uses the literal name "item", whatever key the entry will later be stored under. That
	 * key is supplied separately when the object is passed to addItem.
	 */
	public IBrokerBean.ICaType createItem() throws MgmtException
	{
		return new BrokerBean.CaType(this, "item", true);
	}

	/**
	 * Forwards key and value to MgmtMapBase.add. What happens on a duplicate or null key is
	 * decided there.
	 */
	public void addItem(String key, IBrokerBean.ICaType value) throws MgmtException
	{
		super.add(key, value);
	}

	/**
	 * Forwards to MgmtMapBase.delete. The behaviour for a missing key is decided by that base
	 * method.
	 */
	public void deleteItem(String key) throws MgmtException
	{
		super.delete(key);
	}
    
	/**
	 * Metadata is requested under "item", the same name createItem uses. One lookup serves every
	 * entry regardless of its map key.
	 */
	public IMgmtAttributeMetaData getItemMetaData() throws MgmtException
	{
		return getAttributeMetaData("item");
	}
}

/**
 * JSSE settings. Passwords, trust manager, locations and alias have default overloads, while
 * JSSE_TRUSTSTORE_TYPE and JSSE_KEYSTORE_TYPE do not.
 */
public static class AbstractJsseParametersType extends MgmtSubBeanBase implements IAbstractBrokerBean.IAbstractJsseParametersType
{
	public AbstractJsseParametersType(IMgmtBase parent, String name, boolean asNew)
	   throws MgmtException
	{
		super(parent, name, asNew);
	}
	public String getJsseKeystorePassword() throws MgmtException
    {
        return this.getStringAttribute("JSSE_KEYSTORE_PASSWORD");
    }

	/**
	 * Example: getJsseKeystorePassword(null) returns null when the password is not found, and
	 * other MgmtException failures propagate.
	 */
	public String getJsseKeystorePassword(String deflt) throws MgmtException
	{
		try
		{
			return this.getStringAttribute("JSSE_KEYSTORE_PASSWORD");
		}
		catch(AttributeNotFoundException ex)
		{
			return deflt;
		}
	}

	public void setJsseKeystorePassword(String value) throws MgmtException
    {
        this.setStringAttribute("JSSE_KEYSTORE_PASSWORD", value);
    }

	
	public IMgmtAttributeMetaData getJsseKeystorePasswordMetaData() throws MgmtException
	{
		return getAttributeMetaData("JSSE_KEYSTORE_PASSWORD");
	}
    
	public String getJsseTrustmanager() throws MgmtException
    {
        return this.getStringAttribute("JSSE_TRUSTMANAGER");
    }

	public String getJsseTrustmanager(String deflt) throws MgmtException
	{
		try
		{
			return this.getStringAttribute("JSSE_TRUSTMANAGER");
		}
		catch(AttributeNotFoundException ex)
		{
			return deflt;
		}
	}

	public void setJsseTrustmanager(String value) throws MgmtException
    {
        this.setStringAttribute("JSSE_TRUSTMANAGER", value);
    }

	
	public IMgmtAttributeMetaData getJsseTrustmanagerMetaData() throws MgmtException
	{
		return getAttributeMetaData("JSSE_TRUSTMANAGER");
	}
    
	public String getJsseKeystoreLocation() throws MgmtException
    {
        return this.getStringAttribute("JSSE_KEYSTORE_LOCATION");
    }

	public String getJsseKeystoreLocation(String deflt) throws MgmtException
	{
		try
		{
			return this.getStringAttribute("JSSE_KEYSTORE_LOCATION");
		}
		catch(AttributeNotFoundException ex)
		{
			return deflt;
		}
	}

	public void setJsseKeystoreLocation(String value) throws MgmtException
    {
        this.setStringAttribute("JSSE_KEYSTORE_LOCATION", value);
    }

	
	public IMgmtAttributeMetaData getJsseKeystoreLocationMetaData() throws MgmtException
	{
		return getAttributeMetaData("JSSE_KEYSTORE_LOCATION");
	}
    
	public String getJsseTruststorePassword() throws MgmtException
    {
        return this.getStringAttribute("JSSE_TRUSTSTORE_PASSWORD");
    }

	public String getJsseTruststorePassword(String deflt) throws MgmtException
	{
		try
		{
			return this.getStringAttribute("JSSE_TRUSTSTORE_PASSWORD");
		}
		catch(AttributeNotFoundException ex)
		{
			return deflt;
		}
	}

	public void setJsseTruststorePassword(String value) throws MgmtException
    {
        this.setStringAttribute("JSSE_TRUSTSTORE_PASSWORD", value);
    }

	
	public IMgmtAttributeMetaData getJsseTruststorePasswordMetaData() throws MgmtException
	{
		return getAttributeMetaData("JSSE_TRUSTSTORE_PASSWORD");
	}
    
	/**
	 * The truststore type has no fallback, unlike the truststore password and location. Reading it
	 * when unset throws.
	 */
	public String getJsseTruststoreType() throws MgmtException
    {
        return this.getStringAttribute("JSSE_TRUSTSTORE_TYPE");
    }

	public void setJsseTruststoreType(String value) throws MgmtException
    {
        this.setStringAttribute("JSSE_TRUSTSTORE_TYPE", value);
    }

	
	public IMgmtAttributeMetaData getJsseTruststoreTypeMetaData() throws MgmtException
	{
		return getAttributeMetaData("JSSE_TRUSTSTORE_TYPE");
	}
    
	public String getJsseKeystoreType() throws MgmtException
    {
        return this.getStringAttribute("JSSE_KEYSTORE_TYPE");
    }

	public void setJsseKeystoreType(String value) throws MgmtException
    {
        this.setStringAttribute("JSSE_KEYSTORE_TYPE", value);
    }

	
	public IMgmtAttributeMetaData getJsseKeystoreTypeMetaData() throws MgmtException
	{
		return getAttributeMetaData("JSSE_KEYSTORE_TYPE");
	}
    
	public String getJsseKeystoreAlias() throws MgmtException
    {
        return this.getStringAttribute("JSSE_KEYSTORE_ALIAS");
    }

	public String getJsseKeystoreAlias(String deflt) throws MgmtException
	{
		try
		{
			return this.getStringAttribute("JSSE_KEYSTORE_ALIAS");
		}
		catch(AttributeNotFoundException ex)
		{
			return deflt;
		}
	}

	public void setJsseKeystoreAlias(String value) throws MgmtException
    {
        this.setStringAttribute("JSSE_KEYSTORE_ALIAS", value);
    }

	
	public IMgmtAttributeMetaData getJsseKeystoreAliasMetaData() throws MgmtException
	{
		return getAttributeMetaData("JSSE_KEYSTORE_ALIAS");
	}
    
	public String getJsseTruststoreLocation() throws MgmtException
    {
        return this.getStringAttribute("JSSE_TRUSTSTORE_LOCATION");
    }

	public String getJsseTruststoreLocation(String deflt) throws MgmtException
	{
		try
		{
			return this.getStringAttribute("JSSE_TRUSTSTORE_LOCATION");
		}
		catch(AttributeNotFoundException ex)
		{
			return deflt;
		}
	}

	public void setJsseTruststoreLocation(String value) throws MgmtException
    {
        this.setStringAttribute("JSSE_TRUSTSTORE_LOCATION", value);
    }

	
	public IMgmtAttributeMetaData getJsseTruststoreLocationMetaData() throws MgmtException
	{
		return getAttributeMetaData("JSSE_TRUSTSTORE_LOCATION");
	}
    
}

/**
 * One CA entry in the map. It holds two long cache timings and an LDAP DN string, none with a
 * default overload.
 */
public static class AbstractCaType extends MgmtSubBeanBase implements IAbstractBrokerBean.IAbstractCaType
{
	public AbstractCaType(IMgmtBase parent, String name, boolean asNew)
	   throws MgmtException
	{
		super(parent, name, asNew);
	}
	/**
	 * long lifetime with no fallback. Its relation to PERIODIC_CACHE_REFRESH_TIME is not checked
	 * in this class.
	 */
	public long getMaxCacheLifetime() throws MgmtException
    {
        return this.getLongAttribute("MAX_CACHE_LIFETIME");
    }

	public void setMaxCacheLifetime(long value) throws MgmtException
    {
        this.setLongAttribute("MAX_CACHE_LIFETIME", value);
    }

	
	public IMgmtAttributeMetaData getMaxCacheLifetimeMetaData() throws MgmtException
	{
		return getAttributeMetaData("MAX_CACHE_LIFETIME");
	}
    
	public long getPeriodicCacheRefreshTime() throws MgmtException
    {
        return this.getLongAttribute("PERIODIC_CACHE_REFRESH_TIME");
    }

	public void setPeriodicCacheRefreshTime(long value) throws MgmtException
    {
        this.setLongAttribute("PERIODIC_CACHE_REFRESH_TIME", value);
    }

	
	public IMgmtAttributeMetaData getPeriodicCacheRefreshTimeMetaData() throws MgmtException
	{
		return getAttributeMetaData("PERIODIC_CACHE_REFRESH_TIME");
	}
    
	/**
	 * The DN is stored as one String. Parsing it into components happens outside this class.
	 */
	public String getLdapDn() throws MgmtException
    {
        return this.getStringAttribute("LDAP_DN");
    }

	public void setLdapDn(String value) throws MgmtException
    {
        this.setStringAttribute("LDAP_DN", value);
    }

	
	public IMgmtAttributeMetaData getLdapDnMetaData() throws MgmtException
	{
		return getAttributeMetaData("LDAP_DN");
	}
    
}

}
