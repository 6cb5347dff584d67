package com.bradetec.mq.gui.config.acceptors;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.config.AbstractConfigPlugin;
import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.gui.table.AbstractTableContentPane;
import com.bradetec.ma.gui.table.ConfigBeanTableColumn;
import com.bradetec.ma.gui.table.IContentPane;
import com.bradetec.ma.gui.util.BasicAction;
import com.bradetec.ma.gui.util.BasicPluginAction;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.IConfigType;
import com.bradetec.mx.config.util.ConfigHelper;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;

/**
 * Tree node for the acceptors of a broker (or backup broker): its element (MQ_ACCEPTORS) holds
 * the references to the acceptor elements, the default primary and interbroker acceptors and the
 * HTTP parameters. The content pane lists the acceptors by name and URL; each opens in the dialog
 * of its acceptor type. The path constants name the attributes of the acceptors element, of an
 * acceptor and of an acceptor's HTTP direct protocols and URL entries.
 */
public class AcceptorsPlugin extends AbstractConfigPlugin
{
	// acceptors element
	public static final IConfigPath ACCEPTORS = ConfigFactory.createConfigPath("ACCEPTORS");
	/**
	 * ACCEPTORS_ITEM names the same attribute as ACCEPTORS.
	 */
	public static final IConfigPath ACCEPTORS_ITEM = ConfigFactory.createConfigPath("ACCEPTORS");
	public static final IConfigPath DEFAULT_ACCEPTORS = ConfigFactory.createConfigPath("DEFAULT_ACCEPTORS");
	/**
	 * These three paths are nested inside the DEFAULT_ACCEPTORS map, so that map must exist before
	 * they are set.
	 */
	public static final IConfigPath DEFAULT_PRIMARY = ConfigFactory.createConfigPath(DEFAULT_ACCEPTORS).append("PRIMARY_ACCEPTOR_REF");
	public static final IConfigPath DEFAULT_INTERBROKER = ConfigFactory.createConfigPath(DEFAULT_ACCEPTORS).append("INTERBROKER_ACCEPTOR_REF");
	public static final IConfigPath DEFAULT_ROUTING_URL = ConfigFactory.createConfigPath(DEFAULT_ACCEPTORS).append("DEFAULT_ROUTING_URL");
	public static final IConfigPath HTTP_PARAM = ConfigFactory.createConfigPath("HTTP_PARAMETERS");
	/**
	 * The HTTP thread counts and timeouts are nested inside the HTTP_PARAMETERS map.
	 */
	public static final IConfigPath HTTP_THREAD_MIN = ConfigFactory.createConfigPath(HTTP_PARAM).append("HTTP_MIN_THREADS");
	public static final IConfigPath HTTP_THREAD_MAX = ConfigFactory.createConfigPath(HTTP_PARAM).append("HTTP_MAX_THREADS");
	public static final IConfigPath HTTP_CLIENT_IDLE = ConfigFactory.createConfigPath(HTTP_PARAM).append("HTTP_CLIENT_IDLE_TIMEOUT");
	public static final IConfigPath HTTP_CLIENT_READ = ConfigFactory.createConfigPath(HTTP_PARAM).append("HTTP_CLIENT_READ_TIMEOUT");
	public static final IConfigPath HTTP_BROKER_READ = ConfigFactory.createConfigPath(HTTP_PARAM).append("HTTP_BROKER_READ_TIMEOUT");

	// acceptor element
	public static final IConfigPath ACCEPTOR_NAME = ConfigFactory.createConfigPath("ACCEPTOR_NAME");
	public static final IConfigPath ACCEPTOR_URL = ConfigFactory.createConfigPath("ACCEPTOR_URL");
	public static final IConfigPath ACCEPTOR_EXTERNAL_URL = ConfigFactory.createConfigPath("ACCEPTOR_EXTERNAL_URL");
	public static final IConfigPath ACCEPTOR_MAX_CONNECTION_SEND_BUFFER_SIZE = ConfigFactory.createConfigPath("MAX_CONNECTION_SEND_BUFFER_SIZE");
	public static final IConfigPath ACCEPTOR_MAX_CONNECTION_RCV_BUFFER_SIZE = ConfigFactory.createConfigPath("MAX_CONNECTION_RCV_BUFFER_SIZE");
	public static final IConfigPath ACCEPTOR_USE_LEGACY_HTTP_SERVER = ConfigFactory.createConfigPath("USE_LEGACY_HTTP_SERVER");
	public static final IConfigPath ACCEPTOR_ENABLE_HTTP_PIPELINING = ConfigFactory.createConfigPath("ENABLE_HTTP_PIPELINING");
	public static final IConfigPath ACCEPTOR_PROTOCOLS = ConfigFactory.createConfigPath("PROTOCOLS");

	// SSL parameters of a secure acceptor
	public static final IConfigPath SSL_PARAM = ConfigFactory.createConfigPath("SSL_PARAMETERS");
	public static final IConfigPath SSL_PROVIDER = ConfigFactory.createConfigPath(SSL_PARAM).append("SSL_PROVIDER_CLASS");
	public static final IConfigPath SSL_CHAIN = ConfigFactory.createConfigPath(SSL_PARAM).append("SSL_CERTIFICATE_CHAIN");
	public static final IConfigPath SSL_CHAIN_FORM = ConfigFactory.createConfigPath(SSL_PARAM).append("SSL_CERTIFICATE_CHAIN_FORM");
	public static final IConfigPath SSL_DIRECTORY = ConfigFactory.createConfigPath(SSL_PARAM).append("SSL_CA_CERTIFICATES_DIR");
	public static final IConfigPath SSL_KEY = ConfigFactory.createConfigPath(SSL_PARAM).append("SSL_PRIVATE_KEY");
	public static final IConfigPath SSL_KEY_PASSWORD = ConfigFactory.createConfigPath(SSL_PARAM).append("SSL_PRIVATE_KEY_PASSWORD");
	public static final IConfigPath SSL_CLIENT = ConfigFactory.createConfigPath(SSL_PARAM).append("SSL_CLIENT_AUTHENTICATION");

	// HTTP direct protocol entry of an acceptor
	public static final IConfigPath DIRECT_NAME = ConfigFactory.createConfigPath("DIRECT_NAME");
	public static final IConfigPath DIRECT_TYPE = ConfigFactory.createConfigPath("DIRECT_TYPE");
	public static final IConfigPath DIRECT_FACTORY = ConfigFactory.createConfigPath("DIRECT_FACTORY");
	public static final IConfigPath DIRECT_CONTENT_MAP = ConfigFactory.createConfigPath("DIRECT_CONTENT_MAP");
	public static final IConfigPath DIRECT_CONTENT_MAP_ITEM = ConfigFactory.createConfigPath("item");
	public static final IConfigPath DIRECT_CONTENT_JMS = ConfigFactory.createConfigPath("JMS_TYPE");
	public static final IConfigPath DIRECT_CONTENT_HTTP = ConfigFactory.createConfigPath("HTTP_TYPE");
	public static final IConfigPath DIRECT_URL_MAP = ConfigFactory.createConfigPath("DIRECT_URL_MAP");

	// URL entry of an HTTP direct protocol
	public static final IConfigPath DIRECT_URL_URL = ConfigFactory.createConfigPath("URL");
	public static final IConfigPath DIRECT_URL_USER = ConfigFactory.createConfigPath("USER");
	public static final IConfigPath DIRECT_URL_DEST_TYPE = ConfigFactory.createConfigPath("DESTINATION_TYPE");
	public static final IConfigPath DIRECT_URL_DEST_NAME = ConfigFactory.createConfigPath("DESTINATION_NAME");
	public static final IConfigPath DIRECT_UNDELIVERED_URL_DEST_TYPE = ConfigFactory.createConfigPath("UNDELIVERED_DESTINATION_TYPE");
	public static final IConfigPath DIRECT_UNDELIVERED_URL_DEST_NAME = ConfigFactory.createConfigPath("UNDELIVERED_DESTINATION_NAME");
	public static final IConfigPath DIRECT_URL_TIMEOUT = ConfigFactory.createConfigPath("TIMEOUT");
	public static final IConfigPath DIRECT_URL_DELIVERY = ConfigFactory.createConfigPath("DELIVERY_MODE");
	public static final IConfigPath DIRECT_URL_PRIORITY = ConfigFactory.createConfigPath("PRIORITY");
	public static final IConfigPath DIRECT_URL_LIVE = ConfigFactory.createConfigPath("TIME_TO_LIVE");
	public static final IConfigPath DIRECT_URL_NOTIFY = ConfigFactory.createConfigPath("NOTIFY_UNDELIVERED");
	public static final IConfigPath DIRECT_URL_PRESERVE = ConfigFactory.createConfigPath("PRESERVE_UNDELIVERED");
	public static final IConfigPath URL_DUPLICATE_DETECT = ConfigFactory.createConfigPath("DUPLICATE_DETECT");
	public static final IConfigPath DIRECT_AUTH = ConfigFactory.createConfigPath("AUTHENTICATION");
	public static final IConfigPath DIRECT_AUTH_HTTP_HEADER = ConfigFactory.createConfigPath(DIRECT_AUTH).append("HTTP_HEADER");
	public static final IConfigPath DIRECT_AUTH_HTTP_BASIC = ConfigFactory.createConfigPath(DIRECT_AUTH).append("HTTP_BASIC");
	public static final IConfigPath DIRECT_AUTH_SSL_CERT = ConfigFactory.createConfigPath(DIRECT_AUTH).append("SSL_CERTIFICATE");
	public static final IConfigPath DIRECT_AUTH_CONFIG_USER = ConfigFactory.createConfigPath(DIRECT_AUTH).append("CONFIG_USER");

	/** the config type of an acceptors element */
	public static final String ACCEPTORS_TYPE = "MQ_ACCEPTORS";
	/** the config type of the acceptor a new acceptors element starts with */
	public static final String DEFAULT_ACCEPTOR_TYPE = "MQ_ACCEPTOR_TCPS";
	/** the name and URL of the acceptor a new acceptors element starts with */
	public static final String DEFAULT_ACCEPTOR_NAME = "TCP_ACCEPTOR";
	/**
	 * Only the starting URL of the TCP acceptor that a new acceptors element gets: localhost, port
	 * 2506.
	 */
	public static final String DEFAULT_ACCEPTOR_URL = "tcp://localhost:2506";

	public AcceptorsPlugin(IPluginContext context, String name, Map attributes)
	{
		super(context, name, attributes);
	}

	/**
	 * The acceptors are listed in the content pane; the node has no children.
	 */
	public boolean expand()
	{
		return false;
	}

	/**
	 * The acceptors element's own sheet: default acceptors and HTTP parameters.
	 */
	public JPropSheetDialog getPropSheetDialog()
	{
		try
		{
			ConfigBeanModel model = (ConfigBeanModel)getModel();
			IConfigBean bean = (IConfigBean)model.getData();
			JAcceptorsDialog sheet = new JAcceptorsDialog(MgmtConsole.getMgmtConsole(), bean.getConfigType());
			// Checks and propagation of changes are attached to this sheet alone; acceptor sheets
			// opened from the table get neither.
			sheet.setValidator(new AcceptorsValidator());
			sheet.setPropagator(new AcceptorsPropagator(this));
			return sheet;
		}
		catch (Exception e)
		{
			MgmtConsole.getMgmtConsole().notifyMessage(4, "Cannot create Acceptors property sheet", e, true);
			// On failure the error has already been reported to the user, and callers get null
			// instead of a sheet.
			return null;
		}
	}

	protected IContentPane createReadablePluginContentPane()
	{
		return new AcceptorsContentPane(this);
	}

	/**
	 * Fills a new acceptors element: one TCP acceptor, stored beside it in the acceptors folder,
	 * which is the default primary acceptor.
	 *
	 * @param broker the broker (or backup broker) element the acceptors belong to
	 * @param acceptors the new acceptors element
	 * @param isPrototype whether the elements are templates
	 * @param isBackup whether the acceptors belong to a backup broker
	 * @param acceptorPath the folder of the acceptors element
	 * @param configVersion the config version of the new elements
	 */
	public void initialize(IConfigBean broker, IConfigBean acceptors, boolean isPrototype, boolean isBackup,
	                       String acceptorPath, String configVersion) throws Exception
	{
		IConfigServer server = acceptors.getConfigServer();
		// The new acceptor takes the product version from this plugin's attributes and the config
		// version from the caller.
		String productVersion = getAttributes().getProductVersion();

		// Created under acceptorPath with the name TCP_ACCEPTOR; its prototype flag is the same as
		// the acceptors element's.
		IConfigBean acceptor = ConfigHelper.createBean(server, ConfigHelper.buildPath(acceptorPath, DEFAULT_ACCEPTOR_NAME),
		                                               DEFAULT_ACCEPTOR_TYPE, configVersion, productVersion, isPrototype);
		acceptor.setAttribute(ACCEPTOR_NAME, DEFAULT_ACCEPTOR_NAME);
		acceptor.setAttribute(ACCEPTOR_URL, DEFAULT_ACCEPTOR_URL);

		// An existing ACCEPTORS map is reused and a new one is created only when none is present.
		// The acceptor is then stored in it under the key TCP_ACCEPTOR.
		IAttributeMap list = (IAttributeMap)acceptors.getAttribute(ACCEPTORS);
		if (list == null)
		{
			list = acceptors.createAttributeMap(ACCEPTORS.toString());
			acceptors.setAttribute(ACCEPTORS, list);
		}
		// The map holds the acceptor bean itself, not its name; getAcceptorBeans reads these
		// entries back as beans.
		list.setAttribute(DEFAULT_ACCEPTOR_NAME, acceptor);

		// This map must exist before DEFAULT_PRIMARY is set, since that path lies inside it.
		IAttributeMap defaults = (IAttributeMap)acceptors.getAttribute(DEFAULT_ACCEPTORS);
		if (defaults == null)
		{
			defaults = acceptors.createAttributeMap(DEFAULT_ACCEPTORS.toString());
			acceptors.setAttribute(DEFAULT_ACCEPTORS, defaults);
		}
		// The new TCP acceptor becomes the default primary acceptor. No default interbroker
		// acceptor is set here.
		acceptors.setAttribute(DEFAULT_PRIMARY, acceptor);
	}

	/**
	 * The acceptor elements the acceptors element refers to, in name order of their references.
	 */
	List getAcceptorBeans()
	{
		List result = new ArrayList();
		ConfigBeanModel model = (ConfigBeanModel)getModel();
		// With no model or no data, the result is an empty list, never null.
		if (model == null || model.getData() == null)
			return result;
		Object list = model.getData().getAttribute(ACCEPTORS);
		// If ACCEPTORS is absent or is not a map, the result is an empty list. Entries that are
		// not config beans are skipped.
		if (list instanceof IAttributeMap)
		{
			IAttributeMap map = (IAttributeMap)list;
			for (Iterator it = map.keySet().iterator(); it.hasNext();)
			{
				Object acceptor = map.getAttribute((String)it.next());
				if (acceptor instanceof IConfigBean)
					result.add(acceptor);
			}
		}
		return result;
	}

	/**
	 * The property sheet of an acceptor, by its config type.
	 */
	static JPropSheetDialog createAcceptorDialog(IConfigType type) throws Exception
	{
		// Type names are compared exactly, including case.
		String name = type.getName();
		if (name.equals("MQ_ACCEPTOR_DIRECT"))
			return new JAcceptorsDirectDialog(MgmtConsole.getMgmtConsole(), type);
		if (name.equals("MQ_ACCEPTOR_TUNNELING"))
			return new JAcceptorsTunnelingDialog(MgmtConsole.getMgmtConsole(), type);
		// Every type other than MQ_ACCEPTOR_DIRECT and MQ_ACCEPTOR_TUNNELING, MQ_ACCEPTOR_TCPS
		// among them, gets the TCPS dialog.
		return new JAcceptorsTCPSDialog(MgmtConsole.getMgmtConsole(), type);
	}

	/**
	 * One row per acceptor, with its name and URL; double click opens its property sheet.
	 */
	class AcceptorsContentPane extends AbstractTableContentPane
	{
		AcceptorsContentPane(IPlugin plugin)
		{
			super(plugin);
		}

		public TableColumn[] getColumns()
		{
			return new TableColumn[]
			{
				new ConfigBeanTableColumn(0, ACCEPTOR_NAME, "Name", 50),
				new ConfigBeanTableColumn(1, ACCEPTOR_URL, "URL", 100)
			};
		}

		protected List loadRows()
		{
			List rows = new ArrayList();
			for (Iterator it = getAcceptorBeans().iterator(); it.hasNext();)
			{
				IConfigBean acceptor = (IConfigBean)it.next();
				// The bean name is a path, and the row label is the part after the last '/'. For
				// example, "a/b/TCP_ACCEPTOR" gives "TCP_ACCEPTOR". A name with no '/' gives
				// lastIndexOf -1, so substring(0) keeps the whole name.
				String path = acceptor.getName();
				rows.add(new ConfigBeanModel(acceptor, path.substring(path.lastIndexOf('/') + 1)));
			}
			return rows;
		}

		public BasicAction getDefaultAction()
		{
			return new AcceptorPropertiesAction(getPlugin(), this);
		}
	}

	/**
	 * Opens the selected acceptor's property sheet; OK stores the acceptor.
	 */
	static class AcceptorPropertiesAction extends BasicPluginAction
	{
		private final AbstractTableContentPane m_pane;

		AcceptorPropertiesAction(IPlugin plugin, AbstractTableContentPane pane)
		{
			super(plugin, "AcceptorsPlugin.properties");
			m_pane = pane;
		}

		public void actionPerformed(ActionEvent event)
		{
			final Object selected = m_pane.getSelectedItem();
			// If nothing is selected, or the row is not a ConfigBeanModel, the action does
			// nothing.
			if (!(selected instanceof ConfigBeanModel))
				return;
			// The sheet opens in a later event-queue task, after the current event has been
			// handled. selected is final so the Runnable can read it.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					try
					{
						ConfigBeanModel model = (ConfigBeanModel)selected;
						IConfigBean acceptor = (IConfigBean)model.getData();
						JPropSheetDialog sheet = createAcceptorDialog(acceptor.getConfigType());
						sheet.editInstance(getPlugin(), model, false);
						sheet.setVisible(true);
						// Only a close command of 0 reloads the table rows; any other close leaves
						// them as they were.
						if (sheet.getCloseCommand() == 0)
						{
							m_pane.refresh();
						}
					}
					catch (Exception e)
					{
						// Errors are reported here rather than thrown, because this runs after
						// actionPerformed has returned.
						MgmtConsole.getMgmtConsole().notifyMessage(4, "Cannot edit acceptor", e, true);
					}
				}
			});
		}
	}
}
