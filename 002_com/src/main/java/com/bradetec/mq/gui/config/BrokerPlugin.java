/*
 * Backs the console plugin for one broker configuration: it defines the config paths of the
 * broker's attributes, builds and defaults its config bean, and drives its property sheet through
 * an inner validator and propagator. On save, the validator checks the control number, security
 * references, cluster membership and SSL provider while holding a lock on the config server. The
 * propagator then creates or renames the broker folder, adds missing child beans and updates
 * clusters. Rename, delete and copy keep the backup broker, routing node name, cluster and broker
 * user in step, and menu actions create or open the backup.
 */
package com.bradetec.mq.gui.config;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.action.PastePluginAction;
import com.bradetec.ma.gui.config.AbstractConfigFolderElementPlugin;
import com.bradetec.ma.gui.config.AbstractConfigPlugin;
import com.bradetec.ma.gui.config.propsheets.ConfigBeanPropagator;
import com.bradetec.ma.gui.config.propsheets.ConfigBeanValidator;
import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.gui.table.IContentPane;
import com.bradetec.ma.gui.table.PluginContentPane;
import com.bradetec.ma.gui.util.BasicPluginAction;
import com.bradetec.ma.gui.util.Helper;
import com.bradetec.ma.gui.util.JBasicMenuItem;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IConfigContext;
import com.bradetec.ma.plugin.IConfigPlugin;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.ma.plugin.IPluginFactory;
import com.bradetec.ma.plugin.PluginAttributes;
import com.bradetec.mq.common.license.ProductDecoder;
import com.bradetec.mq.gui.config.acceptors.AcceptorsPlugin;
import com.bradetec.mq.gui.config.acceptors.SSLPanel;
import com.bradetec.mq.gui.config.queues.QueuesPlugin;
import com.bradetec.mq.gui.config.replicationconnections.ReplicationConnectionsPlugin;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigPrototype;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.util.ConfigHelper;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import modelobjects.framework.model.ModelAspectId;
import modelobjects.framework.model.ModelObjectAdapter;
import modelobjects.framework.model.ModelPropagationException;
import modelobjects.framework.model.ModelValidationException;

/**
 * Configuration plugin for a broker, backed by a ConfigBeanModel.
 * 
 * Validation is done with the ConfigBean instance by the BrokerValidator; the
 * BrokerPropagator creates the broker folder and default child beans and updates
 * the cluster with the bean instance passed via the ModelAdapter.
 * 
 * The content pane is a PluginContentPane.
 */
public class BrokerPlugin extends AbstractConfigFolderElementPlugin
{
    // Broker attributes
    public static final IConfigPath SSL_PARAM = ConfigFactory.createConfigPath("BROKER_SSL_PARAMETERS"); 
    /**
     * Top-level attribute groups: every nested path further down is built by copying one of these
     * roots and appending a leaf name, so renaming a root here moves all its children with it.
     */
    public static final IConfigPath QUEUE_PARAM = ConfigFactory.createConfigPath("BROKER_QUEUE_PARAMETERS"); 
    public static final IConfigPath FAULT_PARAM = ConfigFactory.createConfigPath("BROKER_FAULT_TOLERANT_PARAMETERS"); 
    public static final IConfigPath PRODUCT_INFO = ConfigFactory.createConfigPath("PRODUCT_INFORMATION"); 
    public static final IConfigPath ROUTE_PARAM = ConfigFactory.createConfigPath("BROKER_ROUTING_PARAMETERS");
    public static final IConfigPath LOG_PARAM = ConfigFactory.createConfigPath("BROKER_RECOVERY_LOG_PARAMETERS");
    public static final IConfigPath TXN_PARAM = ConfigFactory.createConfigPath("BROKER_TXN_PARAMETERS");
    public static final IConfigPath DB_PARAM = ConfigFactory.createConfigPath("BROKER_DATABASE_PARAMETERS");
    public static final IConfigPath NOTIFY_PARAM = ConfigFactory.createConfigPath("BROKER_NOTIFICATION_PARAMETERS");
    public static final IConfigPath REFERENCES = ConfigFactory.createConfigPath("CONFIG_ELEMENT_REFERENCES");
    public static final IConfigPath CLUSTER_PARAM = ConfigFactory.createConfigPath("BROKER_CLUSTER_PARAMETERS");
    public static final IConfigPath BROKER_NAME = ConfigFactory.createConfigPath("BROKER_NAME");
    public static final IConfigPath BROKER_PASSWORD = ConfigFactory.createConfigPath("BROKER_PASSWORD");
    public static final IConfigPath SECURITY_PARAM = ConfigFactory.createConfigPath("BROKER_SECURITY_PARAMETERS");
    public static final IConfigPath BUFFERS_PARAM = ConfigFactory.createConfigPath("BROKER_CONNECTION_BUFFERS");
    public static final IConfigPath PUBSUB_PARAMS = ConfigFactory.createConfigPath("BROKER_PUBSUB_PARAMETERS");
    public static final IConfigPath CONN_PARAM = ConfigFactory.createConfigPath("CONNECTION_TUNING_PARAMETERS");
    public static final IConfigPath INDEXED_TXN_PARAM = ConfigFactory.createConfigPath("DUPLICATE_DETECTION_PARAMETERS");
    public static final IConfigPath TUNNELING_PARAM = ConfigFactory.createConfigPath("BROKER_TUNNELING_PARAMETERS");
    public static final IConfigPath HIDDEN = ConfigFactory.createConfigPath("HIDDEN");
    public static final IConfigPath CIPHER_INFO = ConfigFactory.createConfigPath("CIPHER_SUITE_INFO");
    public static final IConfigPath REPLICATION_PARAMS =  ConfigFactory.createConfigPath("BROKER_REPLICATION_PARAMETERS");
    public static final IConfigPath WS_SECURITY_PARAMS =  ConfigFactory.createConfigPath("WS_SECURITY_PARAMETERS");
    
 
    // Broker SSL Parameter attributes
    public static final IConfigPath SSL_BASE_PROVIDER = ConfigFactory.createConfigPath("SSL_PROVIDER_CLASS"); 
    /**
     * Built from the separate leaf path above, so SSL_BASE_PROVIDER can be used on its own as a
     * relative path while this one addresses the attribute inside the SSL parameter group.
     */
    public static final IConfigPath SSL_PROVIDER = ConfigFactory.createConfigPath(SSL_PARAM).append(SSL_BASE_PROVIDER);
    public static final IConfigPath SSL_CHAIN = ConfigFactory.createConfigPath(SSL_PARAM).append("SSL_CERTIFICATE_CHAIN");
    public static final IConfigPath SSL_CHAIN_FORM = ConfigFactory.createConfigPath(SSL_PARAM).append("SSL_CERTIFICATE_CHAIN_FORM");
    public static final IConfigPath SSL_DIRECTORY = ConfigFactory.createConfigPath(SSL_PARAM).append("SSL_CA_CERTIFICATES_DIR");
    public static final IConfigPath SSL_KEY = ConfigFactory.createConfigPath(SSL_PARAM).append("SSL_PRIVATE_KEY");
    public static final IConfigPath SSL_KEY_PASSWORD = ConfigFactory.createConfigPath(SSL_PARAM).append("SSL_PRIVATE_KEY_PASSWORD");
    public static final IConfigPath SSL_CIPHER = ConfigFactory.createConfigPath(SSL_PARAM).append("SSL_CIPHER_SUITES");
    public static final IConfigPath SSL_CLIENT = ConfigFactory.createConfigPath(SSL_PARAM).append("SSL_CLIENT_AUTHENTICATION");


    // Broker Queue Manager Parameter attributes
    public static final IConfigPath QUEUE_ADMIN_QUEUE_SIZE = ConfigFactory.createConfigPath(QUEUE_PARAM).append("MAX_ADMINISTRATIVELY_CREATED_QUEUE_SIZE");
    public static final IConfigPath QUEUE_ASYNC_CACHE_SIZE = ConfigFactory.createConfigPath(QUEUE_PARAM).append("MAX_QMSG_SAVER_ASYNC_CACHE_SIZE");
    public static final IConfigPath QUEUE_CLEANUP_INTERVAL = ConfigFactory.createConfigPath(QUEUE_PARAM).append("QUEUE_CLEANUP_INTERVAL");
    public static final IConfigPath PTP_DB_QUEUE_SIZE = ConfigFactory.createConfigPath(QUEUE_PARAM).append("PTP_DB_QUEUE_SIZE");
    public static final IConfigPath QUEUE_DELIVERY_THREADS = ConfigFactory.createConfigPath(QUEUE_PARAM).append("QUEUE_DELIVERY_THREADS");
    public static final IConfigPath QUEUE_ENABLE_CLEANUP = ConfigFactory.createConfigPath(QUEUE_PARAM).append("ENABLE_QUEUE_CLEANUP");
    public static final IConfigPath QUEUE_MAX_TMP_SIZE = ConfigFactory.createConfigPath(QUEUE_PARAM).append("MAX_TEMPORARY_QUEUE_SIZE");

    //    Broker Fault Tolerance Parameter attributes
    public static final IConfigPath FAULT_ACTIVE_SHUTDOWN = ConfigFactory.createConfigPath(FAULT_PARAM).append("DUAL_ACTIVE_SHUTDOWN");
    public static final IConfigPath FAULT_INDEXED_TXN = ConfigFactory.createConfigPath(FAULT_PARAM).append("INDEXED_TXN_FAULT_TOLERANT");
    public static final IConfigPath FAULT_CALLBACK = ConfigFactory.createConfigPath(FAULT_PARAM).append("ACTIVE_CONFIRMATION_CALLBACK");

    // Broker Product Information attributes
    public static final IConfigPath PRODUCT_CONTROL_NUMBER = ConfigFactory.createConfigPath(PRODUCT_INFO).append("CONTROL_NUMBER");
    public static final IConfigPath PRODUCT_EVAL_MODE = ConfigFactory.createConfigPath(PRODUCT_INFO).append("EVALUATION_MODE");

    //	 Broker Routing Parameter attributes
    public static final IConfigPath ROUTE_NODE_NAME = ConfigFactory.createConfigPath(ROUTE_PARAM).append("ROUTING_NODE_NAME");
    public static final IConfigPath ROUTE_ATTEMPT_INTERVAL = ConfigFactory.createConfigPath(ROUTE_PARAM).append("CONNECT_ATTEMPT_INTERVAL");
    public static final IConfigPath ROUTE_IDLE_TIMEOUT = ConfigFactory.createConfigPath(ROUTE_PARAM).append("CONNECT_IDLE_TIMEOUT");
    public static final IConfigPath ROUTE_INDOUBT_TIMEOUT = ConfigFactory.createConfigPath(ROUTE_PARAM).append("INDOUBT_TIMEOUT");
    public static final IConfigPath ROUTE_ROUTING_TIMEOUT = ConfigFactory.createConfigPath(ROUTE_PARAM).append("ROUTING_TIMEOUT");
    public static final IConfigPath ROUTE_INDOUBT_RECONNECT_INTERVAL = ConfigFactory.createConfigPath(ROUTE_PARAM).append("INDOUBT_RECONNECT_INTERVAL");
    public static final IConfigPath ROUTE_CONNECT_RETRY_COUNT = ConfigFactory.createConfigPath(ROUTE_PARAM).append("CONNECT_RETRY_COUNT");
    public static final IConfigPath ROUTE_CONNECT_RETRY_INTERVAL = ConfigFactory.createConfigPath(ROUTE_PARAM).append("CONNECT_RETRY_INTERVAL");
    public static final IConfigPath ENABLE_GLOBAL_SUBSCRIPTIONS_FORWARDING = ConfigFactory.createConfigPath(ROUTE_PARAM).append("ENABLE_GLOBAL_SUBCRIPTIONS_FORWARDING");
    public static final IConfigPath GLOBAL_SUBSCRIPTION_EXPIRATION = ConfigFactory.createConfigPath(ROUTE_PARAM).append("GLOBAL_SUBSCRIPTION_EXPIRATION");
    public static final IConfigPath HTTP_DIRECT_OUTBOUND_DISPATCH_THREADS = ConfigFactory.createConfigPath(ROUTE_PARAM).append("HTTP_DIRECT_OUTBOUND_DISPATCH_THREADS");
    public static final IConfigPath HTTP_DIRECT_OUTBOUND_RESERVED_FOR_GROUPED_REQUESTS_THREADS = ConfigFactory.createConfigPath(ROUTE_PARAM).append("HTTP_DIRECT_OUTBOUND_RESERVED_FOR_GROUPED_REQUESTS_THREADS");
    public static final IConfigPath ROUTING_THREADS = ConfigFactory.createConfigPath(ROUTE_PARAM).append("ROUTING_THREADS");
    

    //  Broker Buffer Tuning Parameter attributes
    public static final IConfigPath OUTGOING_MSG_BUFFER_SIZE = ConfigFactory.createConfigPath(BUFFERS_PARAM).append("OUTGOING_MSG_BUFFER_SIZE");
    public static final IConfigPath PS_GUAR_MSG_BUFFER_SIZE = ConfigFactory.createConfigPath(BUFFERS_PARAM).append("PS_GUAR_MSG_BUFFER_SIZE");
    public static final IConfigPath WAIT_MSG_BUFFER_SIZE = ConfigFactory.createConfigPath(BUFFERS_PARAM).append("WAIT_MSG_BUFFER_SIZE");
    
    //  Broker Tunneling Parameter attributes
    public static final IConfigPath TUNNELING_PROXY_URL = ConfigFactory.createConfigPath(TUNNELING_PARAM).append("TUNNELING_PROXY_URL");
    public static final IConfigPath TUNNELING_PROXY_USER_NAME = ConfigFactory.createConfigPath(TUNNELING_PARAM).append("PROXY_USER_NAME");
    public static final IConfigPath TUNNELING_PROXY_PASSWORD = ConfigFactory.createConfigPath(TUNNELING_PARAM).append("PROXY_PASSWORD"); 
    
    //	 Broker Logging Parameter attributes
    public static final IConfigPath LOG_MAX_FILE_SIZE = ConfigFactory.createConfigPath(LOG_PARAM).append("RECOVERY_LOG_MAX_FILE_SIZE");
    public static final IConfigPath LOG_BLOCK_SIZE = ConfigFactory.createConfigPath(LOG_PARAM).append("RECOVERY_LOG_BLOCK_SIZE");
    public static final IConfigPath LOG_QUEUE_SIZE = ConfigFactory.createConfigPath(LOG_PARAM).append("RECOVERY_LOG_QUEUE_SIZE");
    public static final IConfigPath NOTIFY_LOG_FACTOR = ConfigFactory.createConfigPath(LOG_PARAM).append("RECOVERY_LOG_NOTIFY_FACTOR");
    public static final IConfigPath LOG_PATH = ConfigFactory.createConfigPath(LOG_PARAM).append("RECOVERY_LOG_PATH");
    public static final IConfigPath XONCE_RECOVERY = ConfigFactory.createConfigPath(LOG_PARAM).append("XONCE_RECOVERY");

    //	 Broker Transaction Parameter attributes
    public static final IConfigPath TXN_IDLE_TIMEOUT = ConfigFactory.createConfigPath(TXN_PARAM).append("TXN_IDLE_TIMEOUT");
    public static final IConfigPath TXN_BUFFER_SIZE = ConfigFactory.createConfigPath(TXN_PARAM).append("TXN_BUFFER_SIZE");
    public static final IConfigPath TXN_PRIMARY_THREADS = ConfigFactory.createConfigPath(TXN_PARAM).append("TXN_PRIMARY_THREADS");
    public static final IConfigPath TXN_SECONDARY_THREADS = ConfigFactory.createConfigPath(TXN_PARAM).append("TXN_SECONDARY_THREADS");

    //	 Broker Database Parameter attributes
    public static final IConfigPath MQSTORE_DB_CONNECT = ConfigFactory.createConfigPath(DB_PARAM).append("MQSTORE_DB_CONNECT");
    public static final IConfigPath DATABASE_STORE_TYPE = ConfigFactory.createConfigPath(DB_PARAM).append("DATABASE_STORE_TYPE");

    //	 Broker Duplicate Detection Parameter attributes
    public static final IConfigPath INDEXED_TXN = ConfigFactory.createConfigPath(INDEXED_TXN_PARAM).append("INDEXED_TXN");
    public static final IConfigPath INDEXED_TXN_DB_SHARED = ConfigFactory.createConfigPath(INDEXED_TXN_PARAM).append("INDEXED_TXN_DB_SHARED");
    public static final IConfigPath INDEXED_TXN_DB_USER = ConfigFactory.createConfigPath(INDEXED_TXN_PARAM).append("INDEXED_TXN_DB_USER");
    public static final IConfigPath INDEXED_TXN_DB_PASSWORD = ConfigFactory.createConfigPath(INDEXED_TXN_PARAM).append("INDEXED_TXN_DB_PASSWORD");
    public static final IConfigPath INDEXED_TXN_DB_CONNECT = ConfigFactory.createConfigPath(INDEXED_TXN_PARAM).append("INDEXED_TXN_DB_CONNECT");
    public static final IConfigPath INDEXED_TXN_DB_PROPERTIES = ConfigFactory.createConfigPath(INDEXED_TXN_PARAM).append("INDEXED_TXN_DB_PROPERTIES");
    public static final IConfigPath INDEXED_TXN_JDBC_DRIVER = ConfigFactory.createConfigPath(INDEXED_TXN_PARAM).append("INDEXED_TXN_JDBC_DRIVER");
    public static final IConfigPath INDEXED_TXN_TABLE_NAME = ConfigFactory.createConfigPath(INDEXED_TXN_PARAM).append("INDEXED_TXN_TABLE_NAME");


    //	 Broker Pub/Sub Parameter attributes
    public static final IConfigPath PS_DB_QUEUE_SIZE = ConfigFactory.createConfigPath(PUBSUB_PARAMS).append("PS_DB_QUEUE_SIZE");
    public static final IConfigPath FLOW_TO_DISK = ConfigFactory.createConfigPath(PUBSUB_PARAMS).append("FLOW_TO_DISK");
    public static final IConfigPath MAX_TOPIC_DB_SIZE = ConfigFactory.createConfigPath(PUBSUB_PARAMS).append("MAX_TOPIC_DB_SIZE");

    //	 Broker Notification Parameters
    public static final IConfigPath DMQ_NOTIFY_FACTOR = ConfigFactory.createConfigPath(NOTIFY_PARAM).append("DMQ_NOTIFY_FACTOR");

    //	 Broker Security Parameters
    public static final IConfigPath ENABLE_SECURITY = ConfigFactory.createConfigPath(SECURITY_PARAM).append("ENABLE_SECURITY");
    public static final IConfigPath SET_JMSXUSERID = ConfigFactory.createConfigPath(SECURITY_PARAM).append("SET_JMSXUSERID");
    public static final IConfigPath ENABLE_QOP_SECURITY = ConfigFactory.createConfigPath(SECURITY_PARAM).append("ENABLE_QOP_SECURITY");
    public static final IConfigPath ENABLE_ACCESS_MEDIATION = ConfigFactory.createConfigPath(SECURITY_PARAM).append("ENABLE_ACCESS_MEDIATION");
    /**
     * These three security references live under the general REFERENCES group, not under
     * SECURITY_PARAM; validateSecurity reads the first two as beans and expects both when security
     * is on outside a cluster.
     */
    public static final IConfigPath AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF = ConfigFactory.createConfigPath(REFERENCES).append("AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF");
    public static final IConfigPath AUTHORIZATION_POLICY_CONFIG_ELEMENT_REF = ConfigFactory.createConfigPath(REFERENCES).append("AUTHORIZATION_POLICY_CONFIG_ELEMENT_REF");
    public static final IConfigPath CERTIFICATE_STORE_CONFIG_ELEMENT_REF   = ConfigFactory.createConfigPath(REFERENCES).append("CERTIFICATE_STORE_ELEMENT_REF");

	//	 IConfigPaths for sub-component plugins
    public static final IConfigPath REF_ROUTING = ConfigFactory.createConfigPath(REFERENCES).append("ROUTING_CONFIG_ELEMENT_REF");
    public static final IConfigPath REF_ACCEPTORS = ConfigFactory.createConfigPath(REFERENCES).append("ACCEPTOR_CONFIG_ELEMENT_REF");
    public static final IConfigPath REF_QUEUES = ConfigFactory.createConfigPath(REFERENCES).append("QUEUE_CONFIG_ELEMENT_REF");
    public static final IConfigPath REF_CLUSTER = ConfigFactory.createConfigPath(REFERENCES).append("CLUSTER_CONFIG_ELEMENT_REF");
    public static final IConfigPath REF_GLOBAL_SUBSCRIPTIONS = ConfigFactory.createConfigPath(REFERENCES).append("GLOBAL_SUBSCRIPTIONS_CONFIG_ELEMENT_REF");
    /**
     * Three levels deep: REFERENCES, then the routing reference, then ROUTES inside it.
     */
    public static final IConfigPath REF_ROUTING_ROUTES = ConfigFactory.createConfigPath(REF_ROUTING).append("ROUTES");
    
    // IConfigPaths for backup broker plugin
    public static final IConfigPath REF_BACKUPBROKER = ConfigFactory.createConfigPath(REFERENCES).append("BACKUP_CONFIG_ELEMENT_REF");

    // IConfigPaths for replication connections plugin
    public static final IConfigPath REF_REPLICATION_CONNECTIONS = ConfigFactory.createConfigPath(REFERENCES).append("REPLICATION_CONNECTIONS_ELEMENT_REF");
    
    //	 IConfigPaths for cluster related attributes
    public static final IConfigPath LB_ENABLED = ConfigFactory.createConfigPath(CLUSTER_PARAM).append("ENABLE_LOAD_BALANCING");
    public static final IConfigPath LB_WEIGHT = ConfigFactory.createConfigPath(CLUSTER_PARAM).append("LOAD_BALANCING_WEIGHT");

	//IConfigPaths for Tuning properties
    public static final IConfigPath TCP_NODELAY = ConfigFactory.createConfigPath(CONN_PARAM).append("TCP_NODELAY");
    public static final IConfigPath DOMAIN_SUFFIX_SEARCH_ORDER = ConfigFactory.createConfigPath(CONN_PARAM).append("DOMAIN_SUFFIX_SEARCH_ORDER");
    public static final IConfigPath MAX_CONNECTIONS = ConfigFactory.createConfigPath(CONN_PARAM).append("MAX_CONNECTIONS");
    public static final IConfigPath CLIENT_RECONNECT_TIMEOUT = ConfigFactory.createConfigPath(CONN_PARAM).append("CLIENT_RECONNECT_TIMEOUT");

    //IConfigPaths for Cipher Info
    public static final IConfigPath  CIPHER = ConfigFactory.createConfigPath(CIPHER_INFO).append("CIPHER");
    public static final IConfigPath  DIGEST = ConfigFactory.createConfigPath(CIPHER_INFO).append("DIGEST");
    public static final IConfigPath  USE_SONIC_SUITE = ConfigFactory.createConfigPath(CIPHER_INFO).append("USE_SONIC_SUITE");
    
//  IConfigPaths for replication Info
    public static final IConfigPath BROKER_REPLICATION_PARAMETERS = ConfigFactory.createConfigPath("BROKER_REPLICATION_PARAMETERS");
    public static final IConfigPath REPLICATE_PERSISTENT = ConfigFactory.createConfigPath(BROKER_REPLICATION_PARAMETERS).append("REPLICATE_PERSISTENT");
    public static final IConfigPath FAILURE_DETECT_TIMEOUT = ConfigFactory.createConfigPath(BROKER_REPLICATION_PARAMETERS).append("FAILURE_DETECT_TIMEOUT");
    public static final IConfigPath RETRY_INTERVAL = ConfigFactory.createConfigPath(BROKER_REPLICATION_PARAMETERS).append("RETRY_INTERVAL");
    public static final IConfigPath PING_INTERVAL = ConfigFactory.createConfigPath(BROKER_REPLICATION_PARAMETERS).append("PING_INTERVAL");

    // IConfigPaths for Actional parameters
    public static final IConfigPath ACTIONAL_INTERCEPTOR =  ConfigFactory.createConfigPath("ACTIONAL_PARAMETERS").append(ConfigFactory.createConfigPath("ACTIONAL_INTERCEPTOR"));
    public static final IConfigPath PAYLOAD_CAPTURE =  ConfigFactory.createConfigPath("ACTIONAL_PARAMETERS").append(ConfigFactory.createConfigPath("PAYLOAD_CAPTURE"));
    /**
     * A single-level path with no parent group.
     */
    public static final IConfigPath ARCHIVE_NAME =  ConfigFactory.createConfigPath("ARCHIVE_NAME");
    
    
    /**
     * Attributes excluded when the sheet reverts values, returned by getRevertFilteredAttributes;
     * holding BROKER_NAME here keeps a revert from undoing the name tied to the folder.
     */
    private static final IConfigPath[] FILTERED_REVERT_ATTRIBUTES = new IConfigPath[]
    {
            BROKER_NAME,
    };

	/**
	 * Non-static inner class: it reaches the enclosing plugin through BrokerPlugin.this for
	 * attributes and template state, so it can only be built from a BrokerPlugin instance, as
	 * getPropSheetDialog does.
	 */
	public class BrokerValidator extends ConfigBeanValidator
	{
		/**
		 * Provider value captured when the sheet was opened; validateSSLParameters compares the
		 * edited bean against it to detect a change and restores it when the user declines.
		 */
		private String m_sslProvider;
		/**
		 * Combo box that shows the provider; it is reset to the old value when a change is
		 * declined, so it must be set before that path can run.
		 */
		private JComboBox m_providerComboBox;
		
		public void setSslProvider(String sslProvider)
		{
			m_sslProvider = sslProvider;
		}

		public void setProviderTextField(JComboBox provider)
		{
			m_providerComboBox = provider;
		}

		/**
		 * Runs for a newly created broker before the superclass check: copies the name the user
		 * typed into BROKER_NAME and, only when no routing node name exists yet, uses the same
		 * name for it. Example: typed name "B1" with no node name gives BROKER_NAME "B1" and
		 * ROUTE_NODE_NAME "B1"; an existing node name "N" is left unchanged.
		 */
		public void validateModelCreation(ModelObjectAdapter adapter) throws ModelValidationException
		{
			try
			{
				String runtimeName = (String)adapter.getAspectValue(ModelAspectId.forName(ConfigBeanModel.NAME.toString()));
				IConfigBean instance = this.getConfigBean(adapter);
				
				// Locking on the shared config server keeps these writes and the superclass
				// validation from interleaving with other code that synchronizes on the same
				// server object.
				synchronized (instance.getConfigServer())
				{
					instance.setAttribute(BROKER_NAME, runtimeName);
					if (instance.getAttribute(BrokerPlugin.ROUTE_NODE_NAME) == null)
						instance.setAttribute(BrokerPlugin.ROUTE_NODE_NAME, runtimeName);
					
					super.validateModelCreation(adapter);
				}
				
			}
			catch( Exception e )
			{
				// Every failure, including a validation failure raised by the superclass, leaves
				// this method wrapped in a new ModelValidationException.
				throw new ModelValidationException( e );
			}
		}

		/**
		 * Checks run in a fixed order and stop at the first failure: control number, security
		 * references, cluster membership, SSL provider change (which may show a dialog),
		 * certificate chain path, then the superclass. A bad control number therefore blocks the
		 * later checks and the SSL dialog.
		 */
		public void validateModelEdit(ModelObjectAdapter adapter) throws ModelValidationException
		{
			try
			{
				IConfigBean instance = getConfigBean(adapter);
				synchronized (instance.getConfigServer())
				{
					validateControlNumber(adapter);
					validateSecurity(adapter);
					this.validateInterPlugin(adapter);
					this.validateSSLParameters(adapter);
					this.validateCertificateChainPath(adapter);
					
					super.validateModelEdit( adapter );
				}

			}
			catch( Exception e )
			{
				throw new ModelValidationException( e );
			}
		}

		/**
		 * The model's data object is cast to the config bean; this assumes the adapter holds a
		 * ConfigBeanModel.
		 */
		private IConfigBean getConfigBean( ModelObjectAdapter adapter ) throws Exception
		{
			return (IConfigBean)((ConfigBeanModel)adapter.getModelObject()).getData();
		}

		/**
		 * Validates the control number specified.
		 * 
		 * @param adapter
		 * @throws ModelValidationException
		 */
		private void validateControlNumber( ModelObjectAdapter adapter ) throws ModelValidationException
		{
			try
			{
				// The aspect id is looked up by the path's string form, matching how the sheet
				// names its fields.
				ModelAspectId aspectId = ModelAspectId.forName(BrokerPlugin.PRODUCT_CONTROL_NUMBER.toString());
				String controlNumber = (String)adapter.getAspectValue(aspectId); 
				
				PluginAttributes attributes = BrokerPlugin.this.getAttributes();
				// The control number is trimmed before decoding; a null value throws here and is
				// reported by the generic catch below as an invalid control number rather than as
				// a missing one.
				ProductDecoder productDecoder = new ProductDecoder(attributes.getProductVersion(), controlNumber.trim());
				if (!productDecoder.checkProductCode())
				{
					// Decoding succeeded but the product code check failed, which gets its own
					// message; this exception is rethrown unchanged by the first catch so the
					// generic catch does not overwrite its text.
					throw new ModelValidationException("Control Number is valid but Product Code is not recognized!");
				}
			}
			catch( ModelValidationException mve )
			{
				throw mve;
			}
			catch( Exception e )
			{
				throw new ModelValidationException("Invalid control number specified.");
			}
		}

		/**
		 * Validates the certificate chain string
		 * 
		 * @param adapter
		 * @throws ModelValidationException
		 */
		private void validateCertificateChainPath( ModelObjectAdapter adapter ) throws ModelValidationException
		{
			try
			{
				ModelAspectId aspectId = ModelAspectId.forName(BrokerPlugin.SSL_CHAIN.toString());
				String certificatePath = (String)adapter.getAspectValue(aspectId); 
				
				// Only null and the empty string are rejected; a value made of spaces has a
				// non-zero length and passes.
				if (certificatePath == null || certificatePath.length() == 0)
				{
					throw new ModelValidationException("Certificate path can't be an empty string!");
				}
			}
			catch( ModelValidationException mve )
			{
				throw mve;
			}
		}

		/**
		 * Applies only when ENABLE_SECURITY is true: a broker outside a cluster must reference
		 * both an authentication domain and an authorization policy, while a broker with a cluster
		 * reference skips the check entirely. Example: security on, no cluster, domain set but
		 * policy null, so it fails with the same message used for a missing domain.
		 */
		private void validateSecurity(ModelObjectAdapter adapter) throws ModelValidationException
		{
			try
			{
				IConfigBean bean = getConfigBean(adapter);
				IConfigBean domain = (IConfigBean)bean.getAttribute(AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF);
				IConfigBean policy = (IConfigBean)bean.getAttribute(AUTHORIZATION_POLICY_CONFIG_ELEMENT_REF);
				
				Boolean security = (Boolean)bean.getAttribute(ENABLE_SECURITY);
				// Cluster membership is taken to be simply the presence of a REF_CLUSTER value.
				Boolean clusteredBroker = (bean.getAttribute(REF_CLUSTER) == null) ? Boolean.FALSE : Boolean.TRUE;

				if (security.booleanValue())
				{
					// do not check for domain and policy if broker member of a cluster
					if ( !clusteredBroker.booleanValue() )
					{
						if (domain == null)
						{
							throw new ModelValidationException("To enable security, " +
											   "you must specify both an authentication domain and a security policy");
						}
	
						if (policy == null)
						{
							throw new ModelValidationException("To enable security, " +
											   "you must specify both an authentication domain and a security policy");
						}
					}
				}

			}
			catch (ModelValidationException e)
			{
				throw e;
			}
			catch (Exception e)
			{
				throw new ModelValidationException(e);
			}
		}

		/**
		 * When security is on, asks InterPluginValidation to set the authentication domain for the
		 * bean; when a cluster is referenced, checks the member brokers against the instances from
		 * getBrokerInstances, which for a template are all its instances.
		 */
		private void validateInterPlugin(ModelObjectAdapter adapter) throws ModelValidationException
		{
			try
			{
				IConfigBean bean = getConfigBean(adapter);
				IConfigServer server = bean.getConfigServer();

				Boolean security = (Boolean)bean.getAttribute(BrokerPlugin.ENABLE_SECURITY);
				if (security != null && security.booleanValue())
				{
					InterPluginValidation.setAuthenticationDomain(bean);
				}

				IConfigBean[] brokerArray = getBrokerInstances(bean);
				IConfigBean clusterInstance = (IConfigBean)bean.getAttribute(BrokerPlugin.REF_CLUSTER);
				if (clusterInstance != null)
				{
					InterPluginValidation.checkMemberBrokers(clusterInstance, brokerArray);
				}
			} 
			catch (ModelValidationException e)
			{
				throw e;
			}
			catch (Exception e)
			{
				throw new ModelValidationException(e);
			}
		}

		/**
		 * For a template prototype the result is the prototype's instances in iteration order, not
		 * the prototype itself; for a plain broker it is a one-element array holding the bean. A
		 * template with no instances gives an empty array.
		 */
		private IConfigBean[] getBrokerInstances(IConfigBean configBroker) throws Exception
		{
			IConfigBean[] brokerInstances = null;
			if (BrokerPlugin.this.isTemplatePrototype())
			{
				List list = new ArrayList();
				IConfigPrototype prototype = (IConfigPrototype)configBroker;
				IConfigBean cluster = (IConfigBean)configBroker.getAttribute(BrokerPlugin.REF_CLUSTER);
				for (Iterator iterator = prototype.getPrototypeInstances().iterator(); iterator.hasNext();)
				{
					list.add(iterator.next());
				}
				brokerInstances = (IConfigBean [])list.toArray(new IConfigBean[list.size()]);
			}
			else 
			{
				brokerInstances = new IConfigBean[] { configBroker };
			}
			return brokerInstances;
		}
		
		private boolean isSSLinAcceptorsList( IConfigBean configBroker ) throws ConfigServiceException
		{
			boolean contain = false;
			
			IAttributeMap map = (IAttributeMap)configBroker.getAttribute(AcceptorsPlugin.ACCEPTORS);
			Set set = map.keySet();

			for (Iterator iter = set.iterator(); iter.hasNext(); )
			{
				String key = (String)iter.next();
				IConfigBean acceptor = (IConfigBean)map.getAttribute(key);
				String protocol = (String)acceptor.getAttribute(AcceptorsPlugin.ACCEPTOR_URL);
				if (protocol != null && (protocol.startsWith("ssl") || protocol.startsWith("https") ) )
				{
					contain = true ;
					break;
				}
			}
			return contain;
		}
		
		/**
		 * Asks for confirmation only when the provider differs from the one captured at open and
		 * an acceptor uses SSL or HTTPS. If the user answers no, the old provider is written back
		 * to the bean and the combo box and validation fails with "SSL Provider not changed", so
		 * the sheet stays open.
		 */
		private void validateSSLParameters(ModelObjectAdapter adapter) throws ModelValidationException
		{
			try
			{			
				IConfigBean bean = getConfigBean(adapter);
				
				String inputSSLProvider = (String)bean.getAttribute(BrokerPlugin.SSL_PROVIDER);
				// A null captured provider disables the check, and so does an unchanged value;
				// equals is called on the captured value, so a null edited value counts as a
				// change.
				if (m_sslProvider != null && !m_sslProvider.equals(inputSSLProvider)) 
				{
					IConfigBean acceptors = (IConfigBean)bean.getAttribute(REF_ACCEPTORS);
					if (acceptors != null && isSSLinAcceptorsList (acceptors )  )
					{
						int rc = MgmtConsole.getMgmtConsole().showConfirmDialog("Are you sure you want to change the SSL provider? Changing the provider might invalidate the ciphers selected in your individual SSL acceptors. Do you want to proceed?", 
							"Acceptor parameters", JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION);
						// answer 1 rejects the change, so the old provider is restored
						if( rc == JOptionPane.NO_OPTION )
						{
							try
							{
								bean.setAttribute(AcceptorsPlugin.SSL_PROVIDER, m_sslProvider);
								this.m_providerComboBox.setSelectedItem(m_sslProvider);
							}
							catch (ConfigServiceException e)
							{						
								// A failure writing the old value back is reported separately so
								// it is not mistaken for the user declining.
								throw new ModelValidationException("Could not revert provider value", e);
							}					
							throw new ModelValidationException("SSL Provider not changed");
						}
					}
				}
				
			} 
			catch (ModelValidationException e)
			{
				throw e;
			}
			catch (Exception e)
			{
				// Any other failure, such as a missing acceptor map, is turned into a validation
				// error that carries the cause's message.
				throw new ModelValidationException("Validation of SSL Parameters failed " + e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Pairs with BrokerPropSheet: propagation reads the broker password and cipher info that the
	 * sheet collected, so the same sheet instance must be passed in.
	 */
	class BrokerPropagator extends ConfigBeanPropagator
	{
		private BrokerPropSheet m_propSheet;

		public BrokerPropagator(IConfigPlugin plugin, BrokerPropSheet sheet)
        {
            super(plugin);
            m_propSheet = sheet;
        }
        
        /**
         * The bean already exists, so this does not create a new one. It overrides the
         * superclass behaviour because the parent folder has to be created or renamed
         * separately.
         */
        public void propagateModelCreation( ModelObjectAdapter adapter) throws ModelPropagationException
        {
        	try
        	{
        		IConfigBean instance;
        		IConfigServer server;
        		
        		String runtimeName = (String)adapter.getAspectValue(ModelAspectId.forName(ConfigBeanModel.NAME.toString()));
				
				instance = getConfigBean(adapter);
				server = instance.getConfigServer();
				
				String oldPathInfo =  getPluginPath();
				int lastSlashIndex = oldPathInfo.lastIndexOf('/');
				String oldName = oldPathInfo.substring(lastSlashIndex + 1);
				String oldParentPath = oldPathInfo.substring(0, lastSlashIndex + 1);
				String newParentPath = oldParentPath + runtimeName; 
				String newConfigElementName = newParentPath + "/" + _getPluginName();
				
				if( server.pathExists( getPluginPath() ) ) 
				{
					if (!getPluginPath().equals(newParentPath))
					{
						if (server.pathExists(newParentPath))
						{
							throw new Exception("A configuration with name '" + newParentPath + "' already exists");
						}
						// The rename is deferred rather than done here; the existence check just
						// above guards against clashing with another configuration.
						delayedRename(getPluginPath(), newParentPath);
					}
				}
				else
				{
					if (server.pathExists(newParentPath))
					{
						throw new Exception("A configuration with name '" + newParentPath+ "' already exists");
					}
					
					// The folder takes the bean's meta attributes; the bean is renamed afterwards
					// only if its name does not already match the new element path, and the
					// plugin's display name follows.
					server.createFolder(newParentPath, instance.getMetaAttributes(), false);
				
					if (!newConfigElementName.equals( instance.getName()) )
					{
						instance.setName(newConfigElementName);
						setPluginName(runtimeName);
					}
				}

		        // Need to add the initial (optional) models for the sub-components as well.  These
		        // are not in the underlying data store yet.
		        createDefaultChildBeans(adapter);

		        // fulfill the other request for the prop sheet
				this.propagateModelEdit(adapter);
        	}
        	catch(ModelPropagationException e)
        	{
				throw e;
        	}
        	catch (Exception ex)
			{
				throw new ModelPropagationException( ex );
			}
        }
        
		/**
		 * Steps run in this order: update clusters for the broker or every template instance,
		 * store a changed password and update the broker user's password, store cipher info if the
		 * sheet has any, then call the superclass last so it sees all the attributes set here.
		 * Each step fails with its own message.
		 */
		public void propagateModelEdit( ModelObjectAdapter adapter ) throws ModelPropagationException
		{
			// Clears the enclosing plugin's cached decoder so the next menu check rebuilds it from
			// the possibly edited control number.
			m_productDecoder = null; // Force the cache to be cleared.
			IAttributeMap map = ((ConfigBeanModel)adapter.getModelObject()).getData();

        	try
        	{
        		IConfigBean brokerInstance = this.getConfigBean(adapter);
				IConfigBean[] brokerArray = getBrokerInstances(brokerInstance);
				IConfigBean clusterInstance = (IConfigBean)brokerInstance.getAttribute(BrokerPlugin.REF_CLUSTER);
	            InterPluginValidation.updateClusters(brokerInstance.getConfigServer(), clusterInstance, brokerArray);
        	}
        	catch(Exception ex)
        	{
				throw new ModelPropagationException("Could not update broker in cluster",ex);
        	}
			
			// A null value from the sheet means the password was not changed, so neither
			// BROKER_PASSWORD nor the broker user is touched.
			String passwordModification = this.m_propSheet.getBrokerPassword();
			try
			{
				if (passwordModification != null)
				{
					map.setAttribute(BROKER_PASSWORD, passwordModification);
					
					// update the password of the broker user as well
					InterPluginValidation.updateUserPassword(this.getConfigBean(adapter), passwordModification);
				}
			}
			catch(Exception ex)
			{
				throw new ModelPropagationException("Could not set the BROKER_PASSWORD field",ex);
			}
			
			// propagate the cipher info modified in the prop sheet
			if ( this.m_propSheet.getCipherInfo() != null )
			{
				try
				{
					IAttributeMap ciphers = m_propSheet.getCipherInfo();
					map.setAttribute(CIPHER_INFO, ciphers);
				}
				catch(Exception ex)
				{
					throw new ModelPropagationException("Could not set the cipher info",ex);
				}
			}			
			
			super.propagateModelEdit(adapter);
		}

		/**
		 * Deletions through the property sheet do nothing here; the tree's delete goes through
		 * deletePlugin instead.
		 */
		public void propagateModelDeletion( ModelObjectAdapter adapter ) throws ModelPropagationException
		{
		}
		
        private IConfigBean getConfigBean( ModelObjectAdapter adapter ) throws Exception
        {
            return (IConfigBean)((ConfigBeanModel)adapter.getModelObject()).getData();
        }
        
        /**
         * Fills each missing child reference with a new bean: for queues, replication connections,
         * acceptors and routing it gets the plugin from its factory, adds it as a child of this
         * plugin, creates its model as a prototype when the broker is one, and stores the
         * reference. Existing references, for example from a template, are kept.
         */
        private void createDefaultChildBeans(ModelObjectAdapter adapter) throws ModelValidationException
        {
            try
            {
                IConfigBean instance = this.getConfigBean(adapter);
                IConfigServer server = instance.getConfigServer();
                boolean isConfigBeanPrototype = (instance instanceof IConfigPrototype);
                
                IConfigBean ref_queues = (IConfigBean)instance.getAttribute(REF_QUEUES);
                IConfigBean ref_acceptors = (IConfigBean)instance.getAttribute(REF_ACCEPTORS);
                IConfigBean ref_globalSubscriptions = (IConfigBean)instance.getAttribute(REF_GLOBAL_SUBSCRIPTIONS);
                IConfigBean ref_routing = (IConfigBean)instance.getAttribute(REF_ROUTING);                  
                IConfigBean ref_replicationConnections = (IConfigBean)instance.getAttribute(REF_REPLICATION_CONNECTIONS);
                String configVersion = BrokerPlugin.this.getAttributes().getConfigVersion();
                String productVersion = BrokerPlugin.this.getAttributes().getProductVersion();

                IConfigContext context = getPluginContext().getConfigContext(); 
                
                // There is no path, so create a model and node for the queues ref
                if (ref_queues == null)
                {
                    // The factory is chosen by type key plus the broker's config and product
                    // versions, so children match the broker's versions.
                    QueuesPlugin plugin = (QueuesPlugin)((IPluginFactory)context.
                                        getPluginFactory("MQ_QUEUES", configVersion, productVersion)).
                                        createPlugin(getPluginContext(), "Queues", productVersion, new HashMap() );
                    add(plugin);
                    ConfigBeanModel model = (ConfigBeanModel)plugin.createModel(server, isConfigBeanPrototype);
                    ref_queues = (IConfigBean)model.getData();
                    instance.setAttribute(REF_QUEUES, ref_queues);
                }
                if (ref_replicationConnections == null)
                {
                    ReplicationConnectionsPlugin plugin = (ReplicationConnectionsPlugin)((IPluginFactory)context.
                            getPluginFactory("MQ_REPLICATION_CONNECTIONS", configVersion, productVersion)).
                            createPlugin(getPluginContext(), "Replication Connections", productVersion, new HashMap() );
                    add(plugin);
                    ConfigBeanModel model = (ConfigBeanModel)plugin.createModel(server, isConfigBeanPrototype);
                    ref_replicationConnections = (IConfigBean)model.getData();
                    instance.setAttribute(REF_REPLICATION_CONNECTIONS, ref_replicationConnections);
                }                
                
                // There is no path, so create a model and node for the acceptors ref.
                // Note that this will put the first acceptor in a new ref branch for this
                // new bean model.
                if (ref_acceptors == null)
                {
					IPluginFactory factory = (IPluginFactory)context.getPluginFactory("MQ_ACCEPTORS", configVersion, productVersion);
					AcceptorsPlugin plugin = (AcceptorsPlugin)factory.createPlugin(getPluginContext(), "Acceptors", productVersion, new HashMap());
                    add(plugin);
                    ConfigBeanModel model = (ConfigBeanModel)plugin.createModel(server, isConfigBeanPrototype);
                    ref_acceptors = (IConfigBean)model.getData();
					String acceptorPath = getPluginPath() + "/" + "Acceptors";
					// Acceptors need the broker bean as well as their own bean, and their path is
					// the broker's plugin path plus "/Acceptors".
					plugin.initialize( instance, ref_acceptors, isConfigBeanPrototype, false, acceptorPath, factory.getAttributes().getConfigVersion() );
                    instance.setAttribute(REF_ACCEPTORS, ref_acceptors);
                }

                // There is no path, so create a model and node for the routes ref
                if (ref_routing == null)
                {
                    IPluginFactory pluginFactory = ((IPluginFactory)context.
                                                      getPluginFactory("MQ_ROUTES", configVersion, productVersion));
					RoutesNodePlugin plugin = (RoutesNodePlugin)pluginFactory.
													 createPlugin(getPluginContext(), "Routing", productVersion, new HashMap() );
                    add(plugin);
                    ConfigBeanModel model = (ConfigBeanModel)plugin.createModel(server, isConfigBeanPrototype);
                    ref_routing = (IConfigBean)model.getData();

					String routingPath = getPluginPath() + "/" + "Routing";
					// The routing plugin is told whether broker security is on; this cast assumes
					// ENABLE_SECURITY holds a Boolean.
					plugin.initialize(ref_routing, isConfigBeanPrototype, ((Boolean)instance.getAttribute(ENABLE_SECURITY)).booleanValue(), routingPath, pluginFactory.getAttributes().getConfigVersion());
                    instance.setAttribute(REF_ROUTING, ref_routing);
                    
                    // does global subscriptions exist already in the ref (ex. template)
                    if ( ref_globalSubscriptions == null ) 
                    {
                        GlobalSubscriptionsPlugin gsPlugin = (GlobalSubscriptionsPlugin)((IPluginFactory)context.
                                getPluginFactory("MQ_GLOBAL_SUBSCRIPTIONS", configVersion, productVersion)).
                                createPlugin(getPluginContext(), "Global Subscriptions", productVersion, new HashMap() );
                        plugin.add(gsPlugin);
                        ConfigBeanModel gsconfigModel = (ConfigBeanModel)gsPlugin.createModel(server, isConfigBeanPrototype);
                        ref_globalSubscriptions = (IConfigBean)gsconfigModel.getData();
                        instance.setAttribute(REF_GLOBAL_SUBSCRIPTIONS, ref_globalSubscriptions);
                    }
                }
            }
            catch (Exception e)
            {
                throw new ModelValidationException( e );
            }
        }
	}

    /**
     * Passes the parent context, default name and attributes straight to the folder-element base
     * class.
     */
    public BrokerPlugin(IPluginContext parentContext, String defaultName, Map attributes)
    {
        super(parentContext, defaultName, attributes);
    }
    
    /**
     * Both actions hold this plugin; whether each menu item can be used is decided by its action's
     * isEnabled.
     */
    public JComponent[] getPluginMenuItems()
    {
        return new JComponent[] {
            (JComponent)new JBasicMenuItem(new CreateBackupBrokerAction(this)),
            (JComponent)new JBasicMenuItem(new GoToBackupBrokerAction(this))
        };
    }

    /**
     * After the base rename handling, reloads the broker bean and its backup bean, if any, so
     * their cached attributes reflect the new names; any failure is ignored and the rename still
     * stands.
     */
    public void onRenamed(String newName)
    {   
    	super.onRenamed(newName);
        // refresh attributes
        try
        {
        	IConfigBean instance = null;
        	IConfigBean backup = null;
        	
            ConfigBeanModel model = (ConfigBeanModel)getModel();
            instance = (IConfigBean)model.getData();
            instance.refresh();
            
            // and also its backup if there is one
            if ((backup = (IConfigBean)instance.getAttribute(REF_BACKUPBROKER)) != null)
            {
            	backup.refresh();
            }
        }
        catch( Exception ex )
        {
        }
    }

	/**
	 * Renames the broker's folder after asking for confirmation. Example: "/A/B1" to "/C/B1" keeps
	 * the name under a new folder and skips the dialog, while "/A/B1" to "/A/B2" asks. Declining
	 * throws UnsupportedOperationException. For a non-template broker with security on, the broker
	 * user is removed before the name changes and the authentication domain is set again
	 * afterwards, with cluster domain changes stored before the server rename.
	 */
	public void renamePlugin(IConfigServer server, String newPath) throws Exception
	{     
		// Both paths are trimmed before comparing, so a difference only in surrounding spaces
		// counts as the same path.
		if (getPluginPath().trim().equals(newPath.trim()))
		{
			throw new Exception("Can't rename - new path is same as old path");
		}
		
		String oldName = getPluginPath().substring(getPluginPath().lastIndexOf('/') + 1).trim();
		String newName = newPath.substring(newPath.lastIndexOf('/') + 1).trim();

		String oldParentPath = getPluginPath().substring(0, getPluginPath().lastIndexOf('/')).trim();
		String newParentPath = newPath.substring(0, newPath.lastIndexOf('/')).trim();
		
		String cancelOperationErrorMessage = "Rename operation cancelled";
		// a move to another folder under the same name needs no confirmation
		if ((oldParentPath.equals(newParentPath) || !oldName.equals(newName)) && 
			MgmtConsole.getMgmtConsole().showConfirmDialog("Are you sure you want to rename broker '" + getPluginName() + "' to '" + newName + "'.\r\nThis may require the Broker database tables to be recreated.", 
												"Rename Configuration", 
												JOptionPane.QUESTION_MESSAGE, 
												JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
		{
			throw new UnsupportedOperationException(cancelOperationErrorMessage);
		}
		
        // Loaded through the server passed in, so the attribute changes below go to that
        // connection's copy of the element.
        IConfigBean instance = (IConfigBean) server.loadConfigElement(_getPluginPath());
        
        if ((!(instance instanceof IConfigPrototype) && ((Boolean)instance.getAttribute(ENABLE_SECURITY)).booleanValue())) 
		{
        	InterPluginValidation.removeBrokerUser(instance);
		}
        
        // update routing node name if it's the same as the broker name....
        if (isBrokerAndRouteNameSame(instance)) 
        {
            instance.setAttribute(BrokerPlugin.ROUTE_NODE_NAME, newName);	
        }

        instance.setAttribute(BROKER_NAME, newName);
        if ((!(instance instanceof IConfigPrototype) && ((Boolean)instance.getAttribute(ENABLE_SECURITY)).booleanValue())) 
		{
			InterPluginValidation.setAuthenticationDomain(instance);
			
			IConfigBean cluster = (IConfigBean)instance.getAttribute(BrokerPlugin.REF_CLUSTER);
			if (cluster != null)
			{
				// Any elements returned for the cluster's domain are stored in one call before the
				// folder is renamed.
				List list = InterPluginValidation.propagateBrokerInClustersDomain(instance, cluster);
				if (!list.isEmpty())
				{
					IConfigElement[] configElements = new IConfigElement[list.size()];
					list.toArray(configElements);
		            server.storeConfigElements(configElements, new String[] {});
				}
			}
		}
		
        server.rename(getPluginPath(), newPath);
	}
	
	/**
	 * Deletes a broker from the selected folder. If the broker has a backup,
	 * it will be deleted as well.
	 */
	public void deletePlugin(IConfigServer server) throws Exception
	{
	    // If the broker has a backup, the user must confirm, since the backup's folder is removed
	    // too; declining throws UnsupportedOperationException before anything is deleted. With
	    // security on, the broker user is removed first. The broker's path is deleted, then the
	    // backup's parent folder: for backup name "/F/Bk/E" that is "/F/Bk".
	    IConfigBean instance = (IConfigBean) server.loadConfigElement(_getPluginPath());
	    IConfigBean backupInstance = null;
	    if ( instance != null )
	    {
		    backupInstance = (IConfigBean) instance.getAttribute(REF_BACKUPBROKER);
		    if ( backupInstance != null )
		    {
		        int choice = MgmtConsole.getMgmtConsole().showConfirmDialog(
		                "Deleting this primary broker will also delete the configuration of its backup broker. \r\n" +
		                "Do you want to continue?",
		                "Delete Confirmation",
		                JOptionPane.QUESTION_MESSAGE,
		                JOptionPane.YES_NO_OPTION);
                if (choice != JOptionPane.YES_OPTION)
    	        {
    	            // Operation canceled by user
                    throw new UnsupportedOperationException("Delete operation cancelled by user");
    	        }
		    }
		    if (((Boolean)instance.getAttribute(ENABLE_SECURITY)).booleanValue())
			{
			    InterPluginValidation.removeBrokerUser(instance);
			}
		}
	    
		getPluginContext().getConnectionInfo().getConfigServerUtility().deleteBeanPath(server, getPluginPath());
		
		if ( backupInstance != null )
		{
		    String backupPath = backupInstance.getName();
		    String backupParentPath = backupPath.substring(0, backupPath.lastIndexOf('/'));
	        getPluginContext().getConnectionInfo().getConfigServerUtility().deleteBeanPath(server, backupParentPath);
		}
	}

	/**
	 * Returns true if broker name and routingNode name are the same
	 * @return
	 */
	private boolean isBrokerAndRouteNameSame(IConfigBean instance)
	{
	    // Any exception yields false, including a null broker name paired with a non-null route
	    // name, where equals cannot be called. Two nulls count as the same; "B1" and "B1" give
	    // true, "B1" and "N" give false.
	    try
	    {
	        String brokerName = (String) instance.getAttribute(BROKER_NAME);
	        String routeName = (String) instance.getAttribute(ROUTE_NODE_NAME);

            boolean isSame = false;
	        if ((brokerName == null && routeName == null) || (brokerName.equals(routeName)))
	        {
	        	isSame = true;
	        }
	        return isSame;
	    }
	    catch (Exception e)
	    {
	        return false;
	    }
	}

	/**
	 * The readable content pane is a generic PluginContentPane bound to this plugin.
	 */
	protected IContentPane createReadablePluginContentPane()
	{
		return new PluginContentPane( this );
	}
	
	/**
	 * Each call builds a fresh sheet, validator and propagator. The validator gets the bean's
	 * current SSL provider; if reading it fails, a built-in default class name is used instead.
	 * The propagator receives the same sheet so it can read the password and cipher info typed
	 * there.
	 */
	public JPropSheetDialog getPropSheetDialog()
	{
	    BrokerPropSheet sheet = new BrokerPropSheet(MgmtConsole.getMgmtConsole(), getModelMetaData());
	    BrokerValidator validator = new BrokerValidator();
	    String sslProvider = "progress.message.net.ssl.jsse.jsseSSLImpl";
	    try
        {
	    	sslProvider = (String)((ConfigBeanModel)this.getModel()).getData().getAttribute(SSL_PROVIDER);
        }
        catch (Exception e)
        {
        }
		validator.setSslProvider(sslProvider);
		sheet.setValidator(validator);
	    sheet.setPropagator(new BrokerPropagator(this, sheet));
		
	    return sheet;
	}
	
	/**
	 * Builds the model only once and reuses it afterwards. If bean creation fails, the error is
	 * shown and the method returns null, and a later call tries again. SSL defaults are applied
	 * only when the bean is created here, never to a model that already exists.
	 */
	public Object createModel(IConfigServer server, boolean isTemplateModel)
	{
		if (m_model == null)
		{
			IConfigBean bean = null;
			try
			{
				Helper.logDebugMessage("createModel(" + _getPluginPath() + ")");
				PluginAttributes attributes = getAttributes();
				
				bean = ConfigHelper.createBean( server, 
												_getPluginPath(), 
												attributes.getType(), 
												attributes.getConfigVersion(), 
												attributes.getProductVersion(), 
												isTemplateModel );
			}
			catch( Exception e )
			{
				MgmtConsole.getMgmtConsole().notifyMessage(4, 
															"Failed to create model: " + _getPluginPath(), 
															e,
															false );
			}
		
			if (bean != null)
			{
				m_model = new ConfigBeanModel(bean, getPluginName());
				// The SSL defaults are applied only when a new model is created.
				buildModelInternalDefaults(bean);
			}
		}

		return m_model;
	}

	/**
	 * Writes the default SSL provider, certificate chain format and path, CA directory, private
	 * key path, key password and client authentication off into the new bean. A failure is shown
	 * to the user but not thrown, so the model is still returned, possibly with only some defaults
	 * set.
	 */
	protected void buildModelInternalDefaults(IConfigBean bean) 
	{
	    try
		{
		    String cipherSuites = SSLPanel.buildDefaultCipherSuites("RSA_With_RC4_SHA");
			
			if (MgmtConsole.DEVELOPER_MODE)
				System.out.println(cipherSuites);
			
			bean.setAttribute(BrokerPlugin.SSL_PROVIDER, "progress.message.net.ssl.jsse.jsseSSLImpl");
			// set certificate chain format = PKCS7
			bean.setAttribute(BrokerPlugin.SSL_CHAIN_FORM, "PKCS7");
			// set certificate chain = certs/server.p7c
			bean.setAttribute(BrokerPlugin.SSL_CHAIN, "certs/server.p7c");
			// set certificate dir path = certs/CA
			bean.setAttribute(BrokerPlugin.SSL_DIRECTORY, "certs/CA");
			// set private key = certs/serverKey.pkcs8
			bean.setAttribute(BrokerPlugin.SSL_KEY, "certs/serverKey.pkcs8");
			// set password
			bean.setAttribute(BrokerPlugin.SSL_KEY_PASSWORD, "password");
			// set client authentication = false
			bean.setAttribute(BrokerPlugin.SSL_CLIENT, Boolean.FALSE);

		}
		catch( Exception e )
		{
			MgmtConsole.getMgmtConsole().notifyMessage(
				4, "Unable to create broker SSL defaults.", e, true);
		}
	}

	/**
	 * Adds child plugins in a fixed order: Queues, Acceptors, Routing, Replication Connections,
	 * passing on TEMPLATE_TYPE when present. A failure part way leaves the children created so far
	 * in place, and the method returns true whether or not it failed.
	 */
	public boolean expand()
	{
		try
		{
			// This is the config version of the bean, not the Plugin. 
			String configVersion = getAttributes().getConfigVersion();
			String productVersion = getAttributes().getProductVersion();

			IConfigContext configContext = getPluginContext().getConfigContext();
			
			Map params = new HashMap();
			
			String cNodeGroup = (String)getAttributes().get("TEMPLATE_TYPE");
			if (cNodeGroup != null)
			{
				params.put("TEMPLATE_TYPE", cNodeGroup);
			}
			
			// Nodes 
			IPluginFactory factory = (IPluginFactory)configContext.getPluginFactory("MQ_QUEUES", configVersion, productVersion);
		    IPlugin children = factory.createPlugin(getPluginContext(), "Queues", productVersion, params);
			insert(children);

			factory = (IPluginFactory)configContext.getPluginFactory("MQ_ACCEPTORS", configVersion, productVersion);
			children = factory.createPlugin(getPluginContext(), "Acceptors", productVersion, params);
			insert(children);
			
			factory = (IPluginFactory)configContext.getPluginFactory("MQ_ROUTES", configVersion, productVersion);
			children = factory.createPlugin(getPluginContext(), "Routing", productVersion, params);
			insert(children);

			// replication connections criteria
			factory = (IPluginFactory)configContext.getPluginFactory("MQ_REPLICATION_CONNECTIONS", configVersion, productVersion);
			children = factory.createPlugin(getPluginContext(), "Replication Connections", productVersion, params);
			insert(children);
        }
		catch (Exception e)
		{
            MgmtConsole.getMgmtConsole().notifyMessage(
                4, "Failed to expand the Broker", e, true);
		}
		
		return true;
	}
	
	public void copyPlugin(IConfigServer server, String path, Object parameter) throws Exception
	{

		// The copy lands in the folder given by path: for path "/Brokers/B2" the new broker name
		// is "B2" and the element is "/Brokers/B2/" plus this plugin's name. The base copy runs
		// first, then both the new and source elements are loaded so their references can be
		// fixed.
		String targetPath = ConfigHelper.buildPath(path, _getPluginName());
		String newBrokerName = path.substring(path.lastIndexOf('/') + 1);

		super.copyPlugin(server, path, parameter);

		// A null parameter means a normal copy; otherwise it must be a Boolean saying whether the
		// copy comes from a template.
		boolean copyFromTemplate = parameter == null ? false : ((Boolean)parameter).booleanValue();

		IConfigBean instance = (IConfigBean) server.loadConfigElement(targetPath);
		IConfigBean sourceInstance = (IConfigBean) server.loadConfigElement(_getPluginPath());
		
		// Don't update routing node name if copying from a template
		if (!(copyFromTemplate && (sourceInstance instanceof IConfigPrototype)))
		{
		    // update routing node name if it's the same as the broker name....
		    if (isBrokerAndRouteNameSame(sourceInstance)) 
		    {
		        instance.setAttribute(BrokerPlugin.ROUTE_NODE_NAME, newBrokerName);	
		    }
		}
		instance.setAttribute(BROKER_NAME, newBrokerName);
		
		IConfigBean queuesRef;
		// Children are looked up by display name; each one present is copied next to the new
		// broker and the matching reference is repointed at the copy, so the copy no longer shares
		// child beans with its source.
		QueuesPlugin queues = (QueuesPlugin) findChildNode("Queues");
		if (queues != null)
		{							
			String queuePath = ConfigHelper.buildPath(path, "Queues");
			queues.copyPlugin(server, queuePath, parameter);
			queuesRef = (IConfigBean) server.loadConfigElement(queuePath);

			instance.setAttribute(REF_QUEUES, queuesRef);
		}

		IConfigBean acceptorsRef;
		AcceptorsPlugin acceptors = (AcceptorsPlugin) findChildNode("Acceptors");
		if (acceptors != null)
		{
			String acceptorsPath = ConfigHelper.buildPath(path, "Acceptors");
			acceptors.copyPlugin(server, acceptorsPath, parameter);

            // Acceptors and routing are stored one level below their folder, so their plugin name
            // is appended; queues and replication connections are loaded straight from the folder
            // path.
            String refPath = ConfigHelper.buildPath(acceptorsPath, acceptors._getPluginName());
			acceptorsRef = (IConfigBean) server.loadConfigElement(refPath);
			instance.setAttribute(REF_ACCEPTORS, acceptorsRef);
		}
		
		IConfigBean routesRef;
		RoutesNodePlugin routes = (RoutesNodePlugin) findChildNode("Routing");
		if (routes != null)
		{
			String routesPath = ConfigHelper.buildPath(path, "Routing");
			routes.copyPlugin(server, routesPath, parameter);

			// The path is the path to the parent ref/FC.  It is not the actual path to the bean.
			// Since the plugin doesn't know this name, it is appended to the path.
            String refPath = ConfigHelper.buildPath(routesPath, routes._getPluginName());
			routesRef = (IConfigBean) server.loadConfigElement(refPath);
			instance.setAttribute(REF_ROUTING, routesRef);
			
			// Global subscriptions are copied into the routing folder and then referenced directly
			// from the broker.
			GlobalSubscriptionsPlugin globalSubscriptionPlugin = (GlobalSubscriptionsPlugin) routes.findChildNode("Global Subscriptions");
			if ( globalSubscriptionPlugin != null )
			{
			    String globalSubscriptionPath = ConfigHelper.buildPath(routesPath, "Global Subscriptions");
			    globalSubscriptionPlugin.copyPlugin(server, globalSubscriptionPath, parameter);
			    
			    IConfigBean globalSubscriptionRef = (IConfigBean) server.loadConfigElement(globalSubscriptionPath);
			    instance.setAttribute(REF_GLOBAL_SUBSCRIPTIONS, globalSubscriptionRef);			    
			}
		}
		
        IConfigBean replicationConnectionsRef;
        ReplicationConnectionsPlugin replicationConnectionsPlugin = (ReplicationConnectionsPlugin) findChildNode("Replication Connections");
        if (replicationConnectionsPlugin != null)
        {
            String replicationConnectionsPath = ConfigHelper.buildPath(path, "Replication Connections");
            replicationConnectionsPlugin.copyPlugin(server, replicationConnectionsPath, parameter);

            replicationConnectionsRef = (IConfigBean) server.loadConfigElement(replicationConnectionsPath);
            instance.setAttribute(REF_REPLICATION_CONNECTIONS, replicationConnectionsRef);
        }

        // copy the backup broker if there's one
        Object sourceBrokerObject = sourceInstance.getAttribute(REF_BACKUPBROKER);
		if ( sourceBrokerObject != null )
		{
		    // The backup's folder is the parent of the backup bean's name; opening it in the
		    // workspace yields the backup plugin used for copying.
		    String name = ((IConfigBean)sourceBrokerObject).getName();
		    String backupBrokerParentFolderPath = name.substring(0, name.lastIndexOf('/'));
	        
		    // open up the tree
 	        BackupBrokerPlugin backupPlugin = (BackupBrokerPlugin) MgmtConsole.getMgmtConsole().getSelectedWorkspaceWindow().goToConfiguration(backupBrokerParentFolderPath, true, false);
 	        
 	        // copy the backup broker - get the path where it should be copied relative to the broker path
	        if ( backupPlugin != null )
	        {
		        // The backup is copied beside the new broker folder, under a name chosen by
		        // PastePluginAction so it does not clash with existing entries.
		        String backupBrokerPath = PastePluginAction.getValidPath(
		                server, 
		                path.substring(0, path.lastIndexOf('/')),
		                backupPlugin.getPluginName(), // gets the real name of the backupbroker plugin
		                PastePluginAction.getNameFormat(copyFromTemplate, backupPlugin));
		        
		        // copy the backup broker
		        backupPlugin.copyPlugin(server, backupBrokerPath, parameter);
		        
		        // retrieve the new backup bean from the server
		        IConfigBean newBackupInstance = (IConfigBean)server.loadConfigElement(ConfigHelper.buildPath(backupBrokerPath, _getPluginName()));
		        // set reference to the primary broker
			    newBackupInstance.setAttribute(BackupBrokerPlugin.REF_PRIMARYBROKER, instance);
			    // The backup is stored right away with its primary link; the primary's link back
			    // is saved with the final store of the instance.
			    server.storeConfigElement(newBackupInstance);
				
			    // set reference to backup broker
			    instance.setAttribute(REF_BACKUPBROKER, newBackupInstance);
	        }
		}
		
		// update cluster->brokers if broker copied to a cluster
		// update the security information
		if (!(instance instanceof IConfigPrototype))
		{
		    if (instance.getAttribute(BrokerPlugin.REF_CLUSTER) != null)
			{
				InterPluginValidation.updateClusters(server, (IConfigBean)instance.getAttribute(BrokerPlugin.REF_CLUSTER), instance);
			}
			
			if (((Boolean)instance.getAttribute(ENABLE_SECURITY)).booleanValue())
			{
				InterPluginValidation.setAuthenticationDomain(instance);
			}
		}
		else // the plugin being pasted into is a template
		{
			// delete cluster ref, if brokers copied from cluster into template
			if (copyFromTemplate && (instance.getAttribute(BrokerPlugin.REF_CLUSTER) != null))
			{
			    instance.removeAttribute(BrokerPlugin.REF_CLUSTER);
			}
		}
		
		// the instance object has been updated so lets store it
        server.storeConfigElement(instance);
	}

	/**
	 * Same cast as the inner classes' getConfigBean, made from the enclosing plugin.
	 */
	private IConfigBean getBrokerBean(ModelObjectAdapter adapter) throws Exception
	{
		return (IConfigBean)((ConfigBeanModel)adapter.getModelObject()).getData();
	}

	/**
	 * Returns the prototype instances for a template broker, otherwise the broker itself.
	 */
	private IConfigBean[] getBrokerInstances(IConfigBean configBroker) throws Exception
	{
		IConfigBean[] brokerInstances = null;
		if (isTemplatePrototype())
		{
			List list = new ArrayList();
			IConfigPrototype prototype = (IConfigPrototype)configBroker;
			IConfigBean cluster = (IConfigBean)configBroker.getAttribute(BrokerPlugin.REF_CLUSTER);
			for (Iterator iterator = prototype.getPrototypeInstances().iterator(); iterator.hasNext();)
			{
				list.add(iterator.next());
			}
			brokerInstances = (IConfigBean [])list.toArray(new IConfigBean[list.size()]);
		}
		else 
		{
			brokerInstances = new IConfigBean[] { configBroker };
		}
		return brokerInstances;
	}

    /**
	 * This class for Create Backup Action
	 */
	public class CreateBackupBrokerAction extends BasicPluginAction
	{
		/**
		 * The action key identifies this action's label and settings.
		 */
		public CreateBackupBrokerAction(IPlugin parent)
		{
		    super(parent, "broker.createbackup");
		}
		
		/**
		 * Enabled when fault tolerance is allowed and the broker has no backup yet.
		 */
		public boolean isEnabled()
		{
            // Enabled only when there is a model with a bean, the cached decoder allows fault
            // tolerance, and no backup is referenced yet; a null decoder, for example after a bad
            // control number, keeps it disabled.
            boolean isEnabled = false;
            ConfigBeanModel model = (ConfigBeanModel)getPlugin().getModel();
            if (model != null)
			{
	            IConfigBean instance = (IConfigBean)model.getData();
	            if (instance != null)
	            {
		            ProductDecoder decoder = getCachedProductDecoder();
		            if (decoder != null && decoder.isFaultToleranceAllowed())
					{
						isEnabled = (instance.getAttribute(BrokerPlugin.REF_BACKUPBROKER) == null);
					}
	            }
			}

			return isEnabled;	
		}
		
		/**
		 * Builds a backup plugin named after the broker, for example "/Brokers/B1" gives "B1
		 * (Backup)", and opens its sheet over a new transacted connection. Only when the sheet
		 * closes with command 0 are the references set, the backup stored, template instances
		 * given backups and the transaction committed. The connection is always closed and the
		 * plugin refreshed afterwards.
		 */
		public void actionPerformed(ActionEvent e)
		{
		    IConfigServer server = null;
			try
			{
			    final IPlugin plugin = (IPlugin)getPlugin();
				
			    // get a suggested name for the backup broker
			    String pluginPath = plugin.getPluginPath();
			    String backupName = pluginPath.substring(pluginPath.lastIndexOf('/') + 1) + " (Backup)";

				// make a new transactional connection
				server = plugin.getPluginContext().getConfigContext().getConfigServer().connectTransacted();
				
				// load the current element through the transactional connection
			    IConfigBean sourceBean = (IConfigBean) server.loadConfigElement(((AbstractConfigPlugin)plugin)._getPluginPath());

				String configVersion = BrokerPlugin.this.getAttributes().getConfigVersion();
				String productVersion = BrokerPlugin.this.getAttributes().getProductVersion();
				
				Map params = new HashMap();
				String cNodeGroup = (String)plugin.getAttributes().get("TEMPLATE_TYPE");
				if (cNodeGroup != null)
				{
					params.put("TEMPLATE_TYPE", cNodeGroup);
				}
				BackupBrokerPlugin backupPlugin = (BackupBrokerPlugin)((IPluginFactory)BrokerPlugin.this.getPluginContext().getConfigContext().
						getPluginFactory("MQ_BACKUPBROKER", configVersion, productVersion)).
						createPlugin(plugin.getPluginContext(), backupName, productVersion, params);
				
				// The backup is placed beside the broker's folder, under the path of the broker
				// plugin's parent.
				backupPlugin.setDummyParentPath(((IPlugin)((BrokerPlugin)plugin).getParent()).getPluginPath());
				
				// hand the primary instance to the backup plugin
				BrokerPlugin.this.setPrimary(sourceBean, backupPlugin); 
				
				final JPropSheetDialog sheet = backupPlugin.getPropSheetDialog();
				ConfigBeanModel backupModel = (ConfigBeanModel)backupPlugin.createModel(server, ((IConfigPlugin)plugin).isTemplatePrototype());
				sheet.editInstance(backupPlugin, backupModel, true);
				int closeCommand;
				
				// does not return until sheet is closed
				sheet.setVisible(true);
				closeCommand = sheet.getCloseCommand();
				if (closeCommand == 0)
				{
					IConfigBean backupInstance = (IConfigBean)backupModel.getData();
					
				    // ref the instances
				    sourceBean.setAttribute(REF_BACKUPBROKER, backupInstance);
					
					server.storeConfigElement(backupInstance);
					
					// create backups for the instances of a template broker
					createBackupInstances(backupPlugin, server, sourceBean.getName());
					
					if (server.isTransacted())
	        	    {
	        	    	server.commit();
	        	    }
					
					// let source bean see the refed instance
					sourceBean.refresh();

				}
				// Disposed after the sheet closes whether or not the backup was saved, but skipped
				// when an exception is thrown earlier.
				backupPlugin.dispose();
			}
			catch(Exception ex)
			{
			    MgmtConsole.getMgmtConsole().notifyMessage(
				    4, "Failed to create backup broker configuration", ex, true);
			}
			finally 
			{
			    if (server != null)
			    {
			        try
                    {
                        server.close();
                    }
                    catch (Exception e2)
                    {
                        Helper.logErrorMessage("CreateBackupBrokerAction: " + e2.toString());
                    }
                    server = null;
			    }
			}
			
			// update the broker browser
			BrokerPlugin.this.refresh();
		}
		
        /**
         * Does nothing unless the reloaded broker is a template prototype. For each template
         * instance whose backup reference is itself a prototype, it creates a real backup instance
         * from the template's backup, links the two both ways and stores the instance.
         */
        private void createBackupInstances(BackupBrokerPlugin backupPlugin, IConfigServer server, String name) throws ConfigServiceException
        {
			IConfigBean bean = (IConfigBean) server.loadConfigElement(name);
			
			if (bean instanceof IConfigPrototype)
			{
			    
			    IConfigPrototype backupPrototype = (IConfigPrototype)bean.getAttribute(BrokerPlugin.REF_BACKUPBROKER);
			    
			    IConfigPrototype prototype = (IConfigPrototype)bean;
			    for (Iterator iterator = prototype.getPrototypeInstances().iterator(); iterator.hasNext();)
                {
					IConfigBean subInstance = (IConfigBean)iterator.next();
					IConfigBean nestedInstance = (IConfigBean)subInstance.getAttribute(REF_BACKUPBROKER);
					 if (nestedInstance instanceof IConfigPrototype)
					 {
						    nestedInstance = backupPlugin.createInstance(backupPrototype, subInstance);
						    nestedInstance.setAttribute(BackupBrokerPlugin.REF_PRIMARYBROKER, subInstance);
							subInstance.setAttribute(REF_BACKUPBROKER, nestedInstance);
							
							server.storeConfigElement(subInstance);
					 }
                }
			}
		}

	}
	
	
    /**
     * This class for Goto Backup Action
     */
    public class GoToBackupBrokerAction extends BasicPluginAction
	{
		public GoToBackupBrokerAction(IPlugin parent)
		{
		    super(parent, "broker.gotobackup");
		}
		
		/**
		 * Enabled for a non-template broker with a backup when fault tolerance is allowed.
		 */
		public boolean isEnabled()
		{
            // Enabled only for a non-template broker that already references a backup and whose
            // cached decoder allows fault tolerance.
            boolean isEnabled = false;
            
            ConfigBeanModel model = (ConfigBeanModel)getPlugin().getModel();
            
			if (model != null)
			{
	            IConfigBean instance = (IConfigBean)model.getData();
	            if (instance != null && !(instance instanceof IConfigPrototype))
	            {
		            ProductDecoder decoder = getCachedProductDecoder();
		            if (instance.getAttribute(BrokerPlugin.REF_BACKUPBROKER) != null)
					{
						if (decoder != null && decoder.isFaultToleranceAllowed())
						{
							isEnabled = true;
						}
					}
	            }
			}

			return isEnabled;	
		}
		
		public void actionPerformed(ActionEvent e)
		{
			// Deferred to a later turn of the Swing event queue, then opens the folder holding the
			// backup: a backup named "/F/Bk/E" opens "/F/Bk".
			SwingUtilities.invokeLater(new Runnable() 
			{
				public void run()
				{
					ConfigBeanModel model = (ConfigBeanModel)getPlugin().getModel();
		            IConfigBean instance = (IConfigBean)model.getData();
		            instance = (IConfigBean)instance.getAttribute(REF_BACKUPBROKER);
		            
		            IPluginContext context = getPlugin().getPluginContext();
		            
		            // open broker folder
		            String brokerConfigPath = instance.getName();
		            int index = brokerConfigPath.lastIndexOf("/");
		            String brokerFolderPath = brokerConfigPath.substring(0, index);
		            
		            context.getWorkspace().goToConfiguration(brokerFolderPath, true);
				}
			});
			
		}
	}
    
	/**
	 * Uses the product decoder to determine product type and version.
	 * @return ProductDecoder
	 */
	private ProductDecoder m_productDecoder = null;
	/**
	 * Built on first use from the product version and the bean's control number, then reused until
	 * propagateModelEdit clears it. If building fails, the error is shown and null is returned,
	 * and the next call tries again; both menu actions treat null as not allowed.
	 */
	private ProductDecoder getCachedProductDecoder()
	{
		if (m_productDecoder == null)
		{
			try
			{
	            ConfigBeanModel model = (ConfigBeanModel)getModel();

				PluginAttributes attribs = getAttributes();
				String version = attribs.getProductVersion();

				String controlNumber = (String)model.getData().getAttribute(PRODUCT_CONTROL_NUMBER);
				m_productDecoder = new ProductDecoder(version, controlNumber);
			}
			catch (Exception e)
			{
				MgmtConsole.getMgmtConsole().notifyMessage(4, 
															"Failed to create a ProductDecoder", 
															e,
															false);
			}
		}
		
		return m_productDecoder;
	}
	

	/**
	 * Hands the primary broker's bean to the backup plugin.
	 * @param primaryBean
	 */
	private void setPrimary(IConfigBean primaryBean, IPlugin backupPlugin)
	{
		((BackupBrokerPlugin)backupPlugin).setPrimaryBean(primaryBean);
	}
	
	/**
	 * Returns the shared array itself rather than a copy.
	 */
	public IConfigPath[] getRevertFilteredAttributes() 
	{
		return FILTERED_REVERT_ATTRIBUTES;
	}
}
