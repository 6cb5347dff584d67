package com.bradetec.mq.gui.config.routes;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.config.AbstractConfigPlugin;
import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.gui.table.AbstractTableContentPane;
import com.bradetec.ma.gui.table.ConfigBeanTableColumn;
import com.bradetec.ma.gui.table.IContentPane;
import com.bradetec.ma.gui.table.RowTableColumn;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.mq.gui.config.BrokerPlugin;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigServer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.table.TableColumn;
import javax.swing.tree.TreeNode;

import modelobjects.framework.model.ModelObjectAdapter;
import modelobjects.framework.model.ModelValidationException;

/**
 * Tree node for the route definitions of a broker or cluster. The definitions are elements of
 * their own (MQ_ROUTE_SONIC, MQ_ROUTE_DIRECT, ...), referenced from the ROUTES map of the routing
 * element; the content pane lists them by remote node name and type. The path constants name the
 * attributes of a route definition.
 */
public class DefinitionsPlugin extends AbstractConfigPlugin
{
	// routing element
	public static final IConfigPath ROUTES = ConfigFactory.createConfigPath("ROUTES");

	// route definition (all kinds)
	public static final IConfigPath NODE_NAME = ConfigFactory.createConfigPath("NODE_NAME");
	public static final IConfigPath USER_NAME = ConfigFactory.createConfigPath("USER_NAME");
	public static final IConfigPath USER_PASSWORD = ConfigFactory.createConfigPath("USER_PASSWORD");
	public static final IConfigPath GLOBAL_SUBSCRIPTION_EXPIRATION = ConfigFactory.createConfigPath("GLOBAL_SUBSCRIPTION_EXPIRATION");
	public static final IConfigPath PROXY_URL = ConfigFactory.createConfigPath("PROXY_URL");
	public static final IConfigPath PROXY_USER_NAME = ConfigFactory.createConfigPath("PROXY_USER_NAME");
	public static final IConfigPath PROXY_PASSWORD = ConfigFactory.createConfigPath("PROXY_PASSWORD");

	// dynamic (Sonic) routes
	public static final IConfigPath URLS = ConfigFactory.createConfigPath("URLS");
	public static final IConfigPath ROUTING_ACCEPTOR = ConfigFactory.createConfigPath("ROUTING_ACCEPTOR");
	public static final IConfigPath LOAD_BALANCING = ConfigFactory.createConfigPath("LOAD_BALANCING");
	public static final IConfigPath SEQUENTIAL = ConfigFactory.createConfigPath("SEQUENTIAL");
	public static final IConfigPath STATIC_ROUTING = ConfigFactory.createConfigPath("STATIC_ROUTING");
	public static final IConfigPath ADVERTISE = ConfigFactory.createConfigPath("ADVERTISE");
	public static final IConfigPath PROPAGATE_JMSXUSERID = ConfigFactory.createConfigPath("PROPAGATE_JMSXUSERID");
	public static final IConfigPath RETRY_INTERVAL = ConfigFactory.createConfigPath("RETRY_INTERVAL");
	public static final IConfigPath IDLE_TIMEOUT = ConfigFactory.createConfigPath("IDLE_TIMEOUT");

	// HTTP direct routes
	public static final IConfigPath URL = ConfigFactory.createConfigPath("URL");
	public static final IConfigPath BROKER = ConfigFactory.createConfigPath("BROKER");
	public static final IConfigPath GROUP_BY_URL = ConfigFactory.createConfigPath("GROUP_BY_URL");
	public static final IConfigPath CONTENT_REPLY = ConfigFactory.createConfigPath("CONTENT_REPLY");
	/**
	 * The constant names are shortened, but the quoted strings are the attribute names as stored.
	 */
	public static final IConfigPath CONTENT_REPLY_USER = ConfigFactory.createConfigPath("CONTENT_REPLY_USER_NAME");
	public static final IConfigPath CONTENT_REPLY_TIMEOUT = ConfigFactory.createConfigPath("CONTENT_REPLY_TIMEOUT");
	public static final IConfigPath CONTENT_REPLY_RETRIES = ConfigFactory.createConfigPath("CONTENT_REPLY_RETRY_COUNT");
	public static final IConfigPath ONEWAY_REPLY_TIMEOUT = ConfigFactory.createConfigPath("ONEWAY_TIMEOUT");
	public static final IConfigPath ONEWAY_REPLY_RETRIES = ConfigFactory.createConfigPath("ONEWAY_RETRY_COUNT");
	public static final IConfigPath DIRECT_CONTENT_MAP = ConfigFactory.createConfigPath("DIRECT_CONTENT_MAP");
	/**
	 * The content-map paths are plain attribute names: JMS_TYPE and HTTP_TYPE.
	 */
	public static final IConfigPath DIRECT_CONTENT_JMS = ConfigFactory.createConfigPath("JMS_TYPE");
	public static final IConfigPath DIRECT_CONTENT_HTTP = ConfigFactory.createConfigPath("HTTP_TYPE");

	// web service routes: reliable messaging and security
	public static final IConfigPath WSRM_PARAMETERS = ConfigFactory.createConfigPath("WSRM_PARAMETERS");
	/**
	 * This is nested under WSRM_PARAMETERS and is a different attribute from the top-level
	 * IDLE_TIMEOUT of dynamic routes.
	 */
	public static final IConfigPath WSRM_IDLE_TIMEOUT = ConfigFactory.createConfigPath(WSRM_PARAMETERS).append("IDLE_TIMEOUT");
	public static final IConfigPath WSRM_SEQUENCE_EXPIRATION = ConfigFactory.createConfigPath(WSRM_PARAMETERS).append("SEQUENCE_EXPIRATION");
	public static final IConfigPath WSS_PARAMETERS = ConfigFactory.createConfigPath("WSS_PARAMETERS");
	/** the paths below are relative to the WS-Security parameters, which have a dialog of their own */
	public static final IConfigPath DESTINATION_CERTIFICATE_ISSUER_NAME = ConfigFactory.createConfigPath("DESTINATION_CERTIFICATE_ISSUER_NAME");
	public static final IConfigPath DESTINATION_CERTIFICATE_ISSUER_NUMBER = ConfigFactory.createConfigPath("DESTINATION_CERTIFICATE_ISSUER_NUMBER");
	public static final IConfigPath CREDENTIALS = ConfigFactory.createConfigPath("CREDENTIALS");
	public static final IConfigPath USERNAMETOKEN_USERNAME = ConfigFactory.createConfigPath(CREDENTIALS).append("USERNAMETOKEN_USERNAME");
	public static final IConfigPath USERNAMETOKEN_PASSWORD = ConfigFactory.createConfigPath(CREDENTIALS).append("USERNAMETOKEN_PASSWORD");
	public static final IConfigPath X509TOKEN_ALIAS = ConfigFactory.createConfigPath(CREDENTIALS).append("X509TOKEN_ALIAS");
	public static final IConfigPath X509TOKEN_PASSWORD = ConfigFactory.createConfigPath(CREDENTIALS).append("X509TOKEN_PASSWORD");

	public DefinitionsPlugin(IPluginContext context, String name, Map attributes)
	{
		super(context, name, attributes);
	}

	/**
	 * The definitions are listed in the content pane; the node has no children.
	 */
	public boolean expand()
	{
		return false;
	}

	public JPropSheetDialog getPropSheetDialog()
	{
		return null;
	}

	/**
	 * The model is the routing node's (the broker's or cluster's) model.
	 */
	public Object getModel()
	{
		// The definitions live on the broker's or cluster's element, so the parent's model is used
		// when the parent is a config plugin; otherwise the node falls back to its own model.
		TreeNode parent = getParent();
		if (parent instanceof AbstractConfigPlugin)
			return ((AbstractConfigPlugin)parent).getModel();
		return super.getModel();
	}

	protected IContentPane createReadablePluginContentPane()
	{
		return new DefinitionsContentPane(this);
	}

	/**
	 * Prepares a routing element for definitions: the ROUTES map the definitions are entered in
	 * is created if it is missing.
	 *
	 * @param bean the routing element
	 */
	public void initialize(IConfigBean bean, boolean ignoreErrors, boolean isNewConfig,
	                       String serverRuntimeVersion, String serverConfigVersion) throws Exception
	{
		if (bean == null)
			return;
		// Only a missing map is created, so an existing map keeps its entries and this can run on
		// an element that already has definitions.
		if (bean.getAttribute(ROUTES) == null)
		{
			bean.setAttribute(ROUTES, bean.createAttributeMap(ROUTES.toString()));
		}
	}

	/**
	 * The routing element of the broker or cluster the node belongs to; null if there is none.
	 */
	IConfigBean getRoutingBean()
	{
		Object model = getModel();
		// A null result here makes getDefinitions return an empty list and leaves the table empty.
		if (!(model instanceof ConfigBeanModel))
			return null;
		IAttributeMap data = ((ConfigBeanModel)model).getData();
		if (data == null)
			return null;
		// Only a value that is already an element counts; anything else falls through to the check
		// below.
		Object routing = data.getAttribute(BrokerPlugin.REF_ROUTING);
		if (routing instanceof IConfigBean)
			return (IConfigBean)routing;
		// the node may stand on the routing element itself
		return (data instanceof IConfigBean && data.getAttribute(ROUTES) != null) ? (IConfigBean)data : null;
	}

	/**
	 * The route definition elements of the routing element.
	 */
	List getDefinitions()
	{
		List result = new ArrayList();
		IConfigBean routing = getRoutingBean();
		if (routing == null)
			return result;
		// A missing ROUTES attribute, or one that is not a map, gives an empty list.
		Object routes = routing.getAttribute(ROUTES);
		if (routes instanceof IAttributeMap)
		{
			IAttributeMap map = (IAttributeMap)routes;
			for (Iterator it = map.keySet().iterator(); it.hasNext();)
			{
				// Entries that are not elements are left out, so the list can be shorter than the
				// map.
				Object definition = map.getAttribute((String)it.next());
				if (definition instanceof IConfigBean)
					result.add(definition);
			}
		}
		return result;
	}

	/**
	 * Refuses a definition whose remote node name is already used by another definition of the
	 * same routing element (names compare without regard to case).
	 *
	 * @param nodeName the node name of the definition being created or edited
	 * @param model the definition being created or edited
	 */
	public void checkNodeNameUniqueness(String nodeName, ModelObjectAdapter model) throws ModelValidationException
	{
		// A definition with no node name has nothing to collide with.
		if (nodeName == null)
			return;
		// The edited definition is recognised by identity or by element name, so saving it with
		// its own unchanged node name is not refused.
		Object edited = null;
		if (model != null && model.getModelObject() instanceof ConfigBeanModel)
			edited = ((ConfigBeanModel)model.getModelObject()).getData();
		String editedName = (edited instanceof IConfigBean) ? ((IConfigBean)edited).getName() : null;

		for (Iterator it = getDefinitions().iterator(); it.hasNext();)
		{
			IConfigBean definition = (IConfigBean)it.next();
			if (definition == edited || (editedName != null && editedName.equals(definition.getName())))
				continue;
			// A definition without NODE_NAME gives null here; equalsIgnoreCase(null) is false, so
			// it never collides.
			String other = (String)definition.getAttribute(NODE_NAME);
			// For example "NodeA" and "nodea" collide.
			if (nodeName.equalsIgnoreCase(other))
				throw new ModelValidationException("A route definition for node \"" + nodeName + "\" already exists.");
		}
	}

	/**
	 * The elements of the selected rows of a definitions (or acceptors) table: a row's own element,
	 * or the element of its name loaded from the server. A failed load is raised as an
	 * IllegalStateException carrying the config service's exception.
	 */
	public static IConfigBean[] convertObjectToConfigBean(IConfigServer server, Object[] selected)
	{
		// A null selection gives an empty array.
		IConfigBean[] result = new IConfigBean[selected == null ? 0 : selected.length];
		for (int i = 0; i < result.length; i++)
		{
			Object o = selected[i];
			try
			{
				// An object of any other type leaves its slot null.
				if (o instanceof IConfigBean)
				{
					result[i] = (IConfigBean)o;
				}
				else if (o instanceof ConfigBeanModel)
				{
					ConfigBeanModel model = (ConfigBeanModel)o;
					if (model.getData() instanceof IConfigBean)
						result[i] = (IConfigBean)model.getData();
					else
						result[i] = (IConfigBean)server.loadConfigElement(model.getViewName());
				}
				else if (o instanceof String)
				{
					result[i] = (IConfigBean)server.loadConfigElement((String)o);
				}
			}
			catch (ConfigServiceException e)
			{
				// The first failed load aborts the whole conversion, and no partial array is
				// returned.
				throw new IllegalStateException("Cannot load the selected element: " + e.getMessage(), e);
			}
		}
		return result;
	}

	/**
	 * One row per route definition, with its remote node name and kind.
	 */
	class DefinitionsContentPane extends AbstractTableContentPane
	{
		DefinitionsContentPane(IPlugin plugin)
		{
			super(plugin);
		}

		public TableColumn[] getColumns()
		{
			return new TableColumn[]
			{
				new ConfigBeanTableColumn(0, NODE_NAME, "Node Name", 60),
				new RowTableColumn(1, "Type", 40)
				{
					public Object getColumnValue(Object rowModel)
					{
						// Every row comes from loadRows, which only adds ConfigBeanModel rows.
						Object data = ((ConfigBeanModel)rowModel).getData();
						// Unknown config types are shown by their raw type name.
						return (data instanceof IConfigBean) ? typeName(((IConfigBean)data).getConfigType().getName()) : null;
					}
				}
			};
		}

		protected List loadRows()
		{
			List rows = new ArrayList();
			try
			{
				for (Iterator it = getDefinitions().iterator(); it.hasNext();)
				{
					IConfigBean definition = (IConfigBean)it.next();
					String path = definition.getName();
					// The element name is a path, and only its last segment is shown: "/a/b/NodeX"
					// gives "NodeX". A name without '/' is kept whole, since lastIndexOf gives -1
					// and the substring starts at 0.
					rows.add(new ConfigBeanModel(definition, path.substring(path.lastIndexOf('/') + 1)));
				}
			}
			catch (Exception e)
			{
				// The rows built before the failure are still returned.
				MgmtConsole.getMgmtConsole().notifyMessage(4, "Failed to list the route definitions", e, false);
			}
			return rows;
		}
	}

	/**
	 * The kind of route, from the config type of its definition.
	 */
	static String typeName(String configType)
	{
		if (configType.equals("MQ_ROUTE_SONIC"))
			return "Dynamic";
		if (configType.equals("MQ_ROUTE_DIRECT"))
			return "HTTP Direct Basic";
		if (configType.equals("MQ_ROUTE_DIRECT_JMS"))
			return "HTTP Direct JMS";
		if (configType.equals("MQ_ROUTE_DIRECT_SOAP"))
			return "HTTP Direct SOAP";
		if (configType.equals("MQ_ROUTE_DIRECT_WS"))
			return "HTTP Direct Web Service";
		// Any type not listed above is returned unchanged.
		return configType;
	}
}
