package com.bradetec.mq.gui.config;

import com.bradetec.ma.plugin.AbstractRuntimePluginFactory;
import com.bradetec.ma.plugin.IPluginFactory;
import com.bradetec.mq.gui.Version;
import com.bradetec.mq.gui.config.acceptors.protocols.DirectProtocolConfigFactory;
import com.bradetec.mq.gui.config.acceptors.protocols.JMSProtocolConfigFactory;
import com.bradetec.mq.gui.config.acceptors.protocols.SOAPProtocolConfigFactory;
import com.bradetec.mq.gui.config.certificatesstore.CertificatesStoreFactory;
import com.bradetec.mq.gui.config.policy.AuthorizationPolicyPluginFactory;
import com.bradetec.mq.gui.config.ws.WSProtocolConfigFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Root factory of the MQ configuration plugins: its children are the factories of the
 * configurations that stand on their own (brokers, backup brokers, clusters, authorization
 * policies, certificate stores and web service protocols), whose own children make the nodes
 * below them. It also knows the inbound HTTP direct protocols an acceptor can be given.
 */
public class MQPluginFactory extends AbstractRuntimePluginFactory
{
	/** the display type of the MQ root, shared with the runtime root */
	public static final String DISPLAY_TYPE = Version.getProductName();

	/** the configuration schema version the plugins edit */
	public static final String CONFIG_VERSION = "104";

	/** the product versions the plugins handle, the first being the current one */
	public static final String PRODUCT_VERSIONS = Version.getMajorMinorVersion();

	/** the revision of the plugins */
	public static final String PLUGIN_REVISION = Version.getBuildNumber();

	// constant plugin attributes
	private static final Object[][] ATTRIBUTES = new Object[][]
	{
		{ "TYPE", "MQ_ROOT_PLUGIN" },
		{ "DISPLAY_TYPE", DISPLAY_TYPE },
		{ "CONFIG_VERSION", CONFIG_VERSION },
		{ "PRODUCT_VERSIONS", PRODUCT_VERSIONS },
		{ "PLUGIN_REVISION", PLUGIN_REVISION },
	};

	/**
	 * The inbound protocol factories, in menu order.
	 */
	private static final List INBOUND_LIST;
	/**
	 * Built once when the class loads. The list order is the menu order: direct, then JMS, then
	 * SOAP. Every caller shares these factory instances, and because the list is unmodifiable,
	 * calling add or remove on it throws UnsupportedOperationException.
	 */
	static
	{
		List list = new ArrayList();
		list.add(new DirectProtocolConfigFactory());
		list.add(new JMSProtocolConfigFactory());
		list.add(new SOAPProtocolConfigFactory());
		INBOUND_LIST = Collections.unmodifiableList(list);
	}

	public MQPluginFactory()
	{
		super();
		// TYPE MQ_ROOT_PLUGIN plus the same version attributes that MQChildPluginFactory puts into
		// every child factory.
		getAttributes().put(ATTRIBUTES);
	}

	public IPluginFactory[] createChildFactories()
	{
		// A new factory instance is created for each child type on every call.
		return new IPluginFactory[]
		{
			new BrokerPluginFactory(),
			new BackupBrokerPluginFactory(),
			new ClusterPluginFactory(),
			new AuthorizationPolicyPluginFactory(),
			new CertificatesStoreFactory(),
			new WSProtocolConfigFactory()
		};
	}

	/**
	 * The factories (IProtocolConfigFactory) of the inbound HTTP direct protocols.
	 */
	public static List getInboundList()
	{
		// Every call returns the same shared, unmodifiable list, so callers cannot change the menu
		// through it.
		return INBOUND_LIST;
	}
}
