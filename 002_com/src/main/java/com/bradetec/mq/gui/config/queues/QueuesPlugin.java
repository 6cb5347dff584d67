/*
 * Provides the console plugin for the queues node under a broker or cluster, working on the parent
 * plugin's config bean model instead of a model of its own. createModel seeds the QUEUES map with
 * default entries unless isCluster is true. The menus, property sheet and content pane change with
 * whether that bean's type is MQ_BROKER or MQ_CLUSTER. The inner actions each reach the queues
 * bean through the broker bean's REF_QUEUES attribute. Adding a queue edits a fresh map in a
 * dialog, validates its name, stores the bean, and commits or rolls back on a transacted server. A
 * "view"/"systemQueues" preference drives the content pane's filter.
 */
package com.bradetec.mq.gui.config.queues;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.PreferenceManager;
import com.bradetec.ma.gui.config.AbstractConfigPlugin;
import com.bradetec.ma.gui.config.propsheets.ConfigBeanValidator;
import com.bradetec.ma.gui.perms.ManagementSecurityUtils;
import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.gui.table.AbstractTableContentPane;
import com.bradetec.ma.gui.table.IContentPane;
import com.bradetec.ma.gui.table.MessageContentPane;
import com.bradetec.ma.gui.util.BasicPluginAction;
import com.bradetec.ma.gui.util.Helper;
import com.bradetec.ma.gui.util.JBasicCheckBoxMenuItem;
import com.bradetec.ma.gui.util.JBasicMenuItem;
import com.bradetec.ma.plugin.AbstractGUIPlugin;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IAnnotationProvider;
import com.bradetec.ma.plugin.IConfigPlugin;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.mq.gui.config.BrokerPlugin;
import com.bradetec.mq.gui.config.InterPluginValidation;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigPrototype;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.IConfigType;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.tree.TreeNode;

import modelobjects.framework.model.ModelObjectAdapter;
import modelobjects.framework.model.ModelValidationException;

public class QueuesPlugin extends AbstractConfigPlugin
{
	/**
	 * Paths into the config data: QUEUES names the map of queues inside the queues bean, and the
	 * rest name attributes of a single queue entry in that map.
	 */
	public static final IConfigPath QUEUES = ConfigFactory.createConfigPath("QUEUES");
	public static final IConfigPath CLUSTERED = ConfigFactory.createConfigPath("CLUSTERED");
	public static final IConfigPath QUEUE_NAME = ConfigFactory.createConfigPath("QUEUE_NAME");
	public static final IConfigPath QUEUE_TYPE = ConfigFactory.createConfigPath("QUEUE_TYPE");
	public static final IConfigPath QUEUE_MAX_SIZE = ConfigFactory.createConfigPath("QUEUE_MAX_SIZE");
	public static final IConfigPath QUEUE_SAVE_THRESHOLD = ConfigFactory.createConfigPath("QUEUE_SAVE_THRESHOLD");
	public static final IConfigPath READ_EXCLUSIVE = ConfigFactory.createConfigPath("READ_EXCLUSIVE");
	public static final IConfigPath GLOBAL = ConfigFactory.createConfigPath("GLOBAL");
	
	private boolean m_clustered = false;
	
	/**
	 * Each row holds a name, an optional maximum size and an optional queue type. createModel sets
	 * only as many attributes as the row has entries, so {"SampleQ1"} gets just QUEUE_NAME while
	 * the fifth row also gets QUEUE_MAX_SIZE 16384 and QUEUE_TYPE "System".
	 */
	private final static Object[][] DEFAULT_QUEUES =
		{
			{"SampleQ1"},
			{"SampleQ2"},
			{"SampleQ3"},
			{"SampleQ4"},
			{"SonicMQ.deadMessage", new Integer(16384), "System"},
			{"SonicMQ.routingQueue", new Integer(1024), "System"}
		};
	

	public QueuesPlugin(IPluginContext context, String name, Map attrs)
	{
		super(context, name, attrs);
	}

    public boolean expand()
    {
		return false;
	}

	/**
	 * Creates the model and, unless this is a cluster, adds the default queues to it.
	 */
    public Object createModel(IConfigServer configServer, boolean is_new)
    {
		// The superclass builds the model, and the default queues are then written into its bean's
		// QUEUES map.
		ConfigBeanModel model = (ConfigBeanModel)super.createModel(configServer, is_new);

		// isCluster reads the parent plugin's model through getModel, not the model just built by
		// the superclass call.
		if (!isCluster())
		{
			IConfigBean bean = (IConfigBean)model.getData();
	
			// 
			// Adds the default sonic queues to the model
			// 
			try
			{
				IAttributeMap queuesMap = (IAttributeMap)bean.getAttribute(QUEUES);
		
				for (int i = 0; i < DEFAULT_QUEUES.length; i++)
				{
					// A new map is created for each row and only becomes part of QUEUES once it is
					// set under its name below.
					IAttributeMap queue = queuesMap.createAttributeMap("queue");
					queue.setAttribute(QUEUE_NAME, DEFAULT_QUEUES[i][0]);
	
					if ( DEFAULT_QUEUES[i].length > 1)
					{
						queue.setAttribute(QUEUE_MAX_SIZE, DEFAULT_QUEUES[i][1]);
					}
					
					if ( DEFAULT_QUEUES[i].length > 2)
					{
						queue.setAttribute(QUEUE_TYPE, DEFAULT_QUEUES[i][2]);
					}
					
					// The entry is keyed by the row's first element, the same value stored as
					// QUEUE_NAME.
					queuesMap.setAttribute((String)DEFAULT_QUEUES[i][0], queue);
				}
			}
			catch (Exception e)
			{
				// Any exception stops the loop and is reported here. The model is still returned,
				// holding whichever rows were added before the failure.
				MgmtConsole.getMgmtConsole().notifyMessage(
				    4,
				    "Unable to initialize default queues.",
				    e,
				    true
				    );
			}
		}
    
		return model;
    }

    public JPropSheetDialog getPropSheetDialog()
    {
		// Clusters get no property sheet. The caller receives null, which is the same result as
		// the failure path below.
		if (isCluster())
		{
			return null;
		}
		
		try
		{
			ConfigBeanModel model = (ConfigBeanModel)getModel();
			IConfigBean bean = (IConfigBean)model.getData();
			IConfigServer configServer = bean.getConfigServer();
			// The config type is loaded again from the server by the bean's type name and this
			// plugin's config version, and the sheet is built from that loaded type.
			IConfigType configType = configServer
										.loadConfigType
											(
											bean.getConfigType().getName(), 
											getAttributes().getConfigVersion()
											);
			QueueNodePropSheet sheet = new QueueNodePropSheet(MgmtConsole.getMgmtConsole(), configType);

			return sheet;
		}
		catch (Exception e)
		{
			MgmtConsole.getMgmtConsole().notifyMessage(
				4,
				"Cannot create Queue Node property sheet",
				e,
				true
				);
			return null;
		}
    }

	/**
	 * Uses the model of the parent plugin.
	 */
    public Object getModel()
    {
		// The parent must be an AbstractConfigPlugin, or this cast throws ClassCastException.
		// Every method here that calls getModel depends on it.
		AbstractConfigPlugin parent = (AbstractConfigPlugin)getParent();
		return (ConfigBeanModel)parent.getModel();
    }

    public boolean isCluster()
    {
		ConfigBeanModel model = (ConfigBeanModel)getModel();
		IConfigBean bean = (IConfigBean)model.getData();
		// The bean's type name alone decides this: only MQ_CLUSTER counts as a cluster, and any
		// other name does not.
		return bean.getConfigType().getName().equals("MQ_CLUSTER");
    }

    public JComponent[] getMenuItems(int type)
    {
		switch (type)
		{
			// Type 1 offers only the new-queue item.
			case 1:

				return new JComponent[] { 
					new JBasicMenuItem(new QueueMenuNewAction(this))
				};

			case 5:

				// The check box is set from the stored preference each time the menu is built,
				// because the action flips the preference, not the item.
				JBasicCheckBoxMenuItem item = new JBasicCheckBoxMenuItem(new ViewSystemQueuesAction(this)); 
				item.setSelected(isViewSystemQueues()); 
				
				// Type 5 places the system-queue toggle and the annotation item ahead of the
				// superclass items.
				return Helper.combineMenu(
											new JMenuItem[] {
												item, 
												new JBasicMenuItem(new AnnotationPluginAction(this))
											},
											super.getMenuItems(type), 
											true
										);
			
			case 6:
				ConfigBeanModel model = (ConfigBeanModel)getModel();
				
				// Type 6 defers to the superclass only for a broker bean. A null model or any
				// other type yields null.
				if ((model != null) && ((IConfigBean)model.getData()).getConfigType().getName().equals("MQ_BROKER"))
				{
					return super.getMenuItems(type);
				}
				else
				{
					return null;
				}
				
			default:
				return null;
		}
	}

	/**
	 * Empty body, so nothing is added to the list passed in. Annotation editing is offered through
	 * AnnotationPluginAction in the type 5 menu instead.
	 */
	protected void addAnnotationMenu(java.util.List v){ ; }

    public IContentPane createPluginContentPane()
    {
		// 
		// if user does not have read access, show 
		// friendly message instead of (potentially) exception
		// 
		TreeNode parent = getParent();
		// Readability is checked on the parent plugin. A parent that is not an AbstractGUIPlugin
		// skips the check and gets the queue table directly.
		if (parent instanceof AbstractGUIPlugin)
		{
			// check readability of this node
			ManagementSecurityUtils.Readability isReadable = ManagementSecurityUtils.getReadability((IPlugin)parent);
			
			// if not readable
			if (!isReadable.readable)
			{
				return new MessageContentPane(this, isReadable.message);
			}
		}
		
		// 
		// content readable, populate standard content pane
		// 
		return new QueuesContentPane(this);
    }

	public boolean isViewSystemQueues()
	{
		// Defaults to true when the preference was never stored, so system queues show until the
		// user turns them off.
		return PreferenceManager.getInstance().getBoolean("view", "systemQueues", true);
	}

	class ViewSystemQueuesAction extends BasicPluginAction
	{
		public ViewSystemQueuesAction(IPlugin plugin)
		{
			super(plugin, "queues.view-system");
		}

		public void actionPerformed(ActionEvent e)
		{
			// The preference is flipped first, so the later isViewSystemQueues calls read the new
			// value. Turning viewing off, true to false, calls activateFilter(true) and then
			// refreshes the pane.
			PreferenceManager.getInstance().setBoolean("view", "systemQueues", !QueuesPlugin.this.isViewSystemQueues(), false);

			// 
			// Force the filter to run
			// 
			((AbstractTableContentPane)getPlugin().getPluginContentPane()).activateFilter(!QueuesPlugin.this.isViewSystemQueues());
			
			// 
			// And refresh with the filter changes
			// 
			((AbstractTableContentPane)getPlugin().getPluginContentPane()).refresh();
		}

		public boolean isEnabled()
		{
			// The toggle is enabled only for an existing broker bean, so it stays disabled on
			// cluster nodes and while no model is loaded.
			ConfigBeanModel model = (ConfigBeanModel)QueuesPlugin.this.getModel();
			
			if (model == null)
			{
				return false;
			}
			
			IConfigBean bean = (IConfigBean)model.getData();
			
			if (bean == null)
			{
				return false;
			}
			
			return bean.getConfigType().getName().equals("MQ_BROKER");
		}
	}

    public class QueueMenuNewAction extends BasicPluginAction
    {
		public QueueMenuNewAction(IConfigPlugin plugin)
		{
			super(plugin, "QueuesNodePlugin.new");
		}

	    public void actionPerformed(ActionEvent ae)
	    {
			try
			{
				ConfigBeanModel model = (ConfigBeanModel)QueuesPlugin.this.getModel();
				IConfigBean bean = (IConfigBean)model.getData();
				IConfigServer configServer = bean.getConfigServer();
	
	
				// The queues element is reloaded by this plugin's path only to read its config
				// type. That type supplies the description of one QUEUES.queue entry for the
				// sheet.
				IConfigBean queuesBean = (IConfigBean)configServer.loadConfigElement(getPlugin().getPluginPath());

				IConfigType configType = queuesBean.getConfigType();
				
				IAttributeDescription attributeDescription = configType.getAttributeDescription(
					ConfigFactory.createConfigPath("QUEUES.queue"));
				
				// The bean's type name is tested the same way as in isCluster.
				boolean clustered = bean.getConfigType().getName().equals("MQ_CLUSTER");
				QueuePropSheet sheet = new QueuePropSheet(MgmtConsole.getMgmtConsole(), attributeDescription,
														  clustered); 
				
				// we will create a new queue instance in this bean
				IConfigBean instanceBean = (IConfigBean)bean.getAttribute(BrokerPlugin.REF_QUEUES);
				
				// this is the map of existing queues
				IAttributeMap queues = (IAttributeMap)instanceBean.getAttribute(QUEUES);
				
				// The new map comes from the referenced queues bean but is put into the queues map
				// only after the dialog closes with command 0.
				IAttributeMap queue = queues.createAttributeMap("queue");
	
				ConfigBeanModel configModel = 
				    new ConfigBeanModel(queue, attributeDescription, null);
				// The validator checks the name against the broker or cluster bean, not against
				// the queues bean being edited.
				QueueValidator validator = new QueueValidator(bean);
				sheet.setValidator(validator);
				sheet.editInstance(getPlugin(), configModel, true);
	
				sheet.setVisible(true);
	
				// Command 0 takes the store path. Any other value only rolls back, and only when
				// the server is transacted.
				if (sheet.getCloseCommand() == 0)
				{
					// if we're in a cluster, flag that this is a clustered queue!
					if (clustered)
					{
						// The CLUSTERED flag is set after the dialog closes, so it is never part
						// of what the sheet edits.
						queue.setAttribute(CLUSTERED, Boolean.TRUE);
					}					

					// The queue is keyed by the name entered in the sheet, the value the validator
					// checked.
					queues.setAttribute((String)queue.getAttribute(QUEUE_NAME), queue);
				
					// now store
					configServer.storeConfigElement(instanceBean);
	
					// Commit happens only after storeConfigElement returns without throwing, and
					// only on a transacted server.
					if (configServer.isTransacted())
						configServer.commit();
	
					// now show new queue
					getPlugin().refresh();
				}
				else  if (configServer.isTransacted())
				{
					configServer.rollback();
				}
			}
			catch (ModelValidationException e)
			{
				// Validation failures show their own message, while any other failure shows a
				// generic one.
				MgmtConsole.getMgmtConsole().notifyMessage(
					4,
					e.getMessage(),
					e,
					true
					);
			} 
			catch (Exception e) 
			{
				MgmtConsole.getMgmtConsole().notifyMessage(
					4,
					"Cannot add queue",
					e,
					true
					);
			}
		}
    }

	class AnnotationPluginAction extends BasicPluginAction
	{
		private static final long serialVersionUID = 1L;

		public AnnotationPluginAction(IConfigPlugin plugin)
		{
			super(plugin, "view.annotation");
		}

		public void actionPerformed(ActionEvent e)
		{
	        IConfigPlugin plugin = (IConfigPlugin)getPlugin();
	        // For QueuesPlugin, getModel returns the parent's model, so the data here is the
	        // broker or cluster bean and the queues bean is read from REF_QUEUES.
	        ConfigBeanModel model = (plugin.getModel() instanceof ConfigBeanModel)
	                                                                   ? (ConfigBeanModel) plugin.getModel()
	                                                                   : null;

	        if (model == null)
	        {
	            return;
	        }

	        IConfigBean broker = (IConfigBean) model.getData();
	        IConfigBean queues = (IConfigBean) broker.getAttribute(BrokerPlugin.REF_QUEUES);

	        // Templates and template instances are skipped with only a debug log entry, so the
	        // user sees no change.
	        if (isTemplate(queues))
	        {
	            // not supported currently
	            Helper.logDebugMessage("Attempt to add or edit annotations in a template. Annotations not supported on templates");
	            return;
	        }

	        if (queues.isPrototypeInstance())
	        {
	            // not supported currently
	            Helper.logDebugMessage("Attempt to add or edit annotations in a template instance. Annotations not supported on template instances");
	            return;
	        }

			String in = queues.getAnnotation();
			// If the editor throws, openAnnotationEditor hands back the input unchanged, so
			// annotationsChanged returns false and nothing is stored.
			String out = openAnnotationEditor(in);

			if (annotationsChanged(in, out))
			{
				 // An edit made only of whitespace clears the annotation to null instead of
				 // storing blanks.
				 queues.setAnnotation((out.trim().length() == 0) ? null : out);
				 IConfigServer configServer = queues.getConfigServer();
			 
			 	 try
			     {
					 // Only the queues bean is stored. A ConfigServiceException is reported with
					 // the new text, while other exceptions leave this method.
					 configServer.storeConfigElement(queues);
			 	 } 
			     catch (ConfigServiceException cse) 
		   	     {
					 MgmtConsole.getMgmtConsole().notifyMessage(
						 4,
						 "Failed to save new annotations to server: " + getNullValidString(out),
						 cse,
						 true
						 );
				}
			}
		}

		protected boolean isTemplate(IConfigBean configBean)
		{
		    // A bean counts as a template purely by implementing IConfigPrototype.
		    return (configBean instanceof IConfigPrototype);
		}

		/**
		 * This returns the value of str, or the string
		 * "null" if str is null (also allowing clients
		 * to avoid an NPE if they use the string in a
		 * log message, etc.
		 *
		 * @param str
		 * @return a valid string, perhaps the string representation of null.
		 */
		public String getNullValidString(String str)
		{
			if (null == str)
			    return "null";

			return str;
		}

		/**
		 * Two nulls or the same reference count as unchanged, null against non-null counts as a
		 * change, and two strings are compared with equals. For example, "a" against "a " is a
		 * change, because whitespace is not trimmed here.
		 */
		protected boolean annotationsChanged(String oldAnnotations, String newAnnotations)
		{
			boolean annotationsChanged = false;

			// test for the underlying annotation objects being null
			Helper.logDebugMessage(
					"annotations (IN: " + getNullValidString(oldAnnotations) + ", OUT: " + getNullValidString(newAnnotations) + ")"
			);
			// Reference inequality is only a first filter. Equal text held in different objects
			// still reaches equals below and is reported unchanged.
			if (oldAnnotations != newAnnotations)
			{
				if (newAnnotations == null)
				{
					// Reaching here means the references differ and the new value is null, so the
					// old value is non-null and this is always true.
					annotationsChanged = (oldAnnotations != null);
				}
				else if (null == oldAnnotations)
				{
					annotationsChanged = (newAnnotations != null);
				}
				else
				{
					if (!newAnnotations.equals(oldAnnotations))
					{
						annotationsChanged = true;
					}
				}
			}

			// Create a message in the debug log regarding the status of the annotations
			if (annotationsChanged)
			{
				Helper.logDebugMessage(
					"Annotations have changed from " + getNullValidString(oldAnnotations) +
								" to " + getNullValidString(newAnnotations)
					);
			} 
			else 
			{
				Helper.logDebugMessage(
					"Annotations have NOT changed. " +
					"Old Value: \"" + getNullValidString(oldAnnotations) + "\", value from editor:  \"" +
					getNullValidString(newAnnotations) + "\""
					);
			}

			return annotationsChanged;
		}

		protected String openAnnotationEditor(String inString)
		{
			// Starting from the input means a failure in the provider lookup or the editor returns
			// the old annotation.
			String outString = inString;
			try
			{
				IConfigPlugin plugin = (IConfigPlugin)getPlugin();

				// use the type of the queues element
				String configType = "MQ_QUEUES";
				String configVersion = plugin.getAttributes().getConfigVersion();
				String productVersion = plugin.getAttributes().getProductVersion();

				IAnnotationProvider provider = getPlugin().getPluginContext().getLibrary().getAnnotationProvider(configType, configVersion, productVersion);
				outString = provider.openAnnotationEditor(configType, configVersion, productVersion, inString, getContext().getMgmtConsole());
			}
			catch (Exception e)
			{
				MgmtConsole.getMgmtConsole().notifyMessage(
					4,
				    "Failed to edit annotations.",
				    e,
				    true
				    );
			}
			return outString;
		}

		public boolean isEnabled()
		{
			IConfigPlugin plugin = (IConfigPlugin)getPlugin();

			// use the type of the queues element
			String configType = "MQ_QUEUES";
			String configVersion = plugin.getAttributes().getConfigVersion();
			String productVersion = plugin.getAttributes().getProductVersion();

			// The provider is looked up before the model check, so it is fetched even when the
			// method then returns false for a missing model.
			IAnnotationProvider provider = getPlugin().getPluginContext().getLibrary().getAnnotationProvider(configType, configVersion, productVersion);
	        ConfigBeanModel model = (plugin.getModel() instanceof ConfigBeanModel)
	                                                                   ? (ConfigBeanModel) plugin.getModel()
	                                                                   : null;

	        if (model == null)
	        {
	            return false;
	        }

	        IConfigBean queues = (IConfigBean) model.getData();
			// Enabled only when a provider exists, it supports annotations for this type and these
			// versions, and the model's own data bean is neither a template nor a template
			// instance.
			return (	(provider != null) &&
							provider.isAnnotationSupported(configType, configVersion, productVersion) &&
							!isTemplate(queues) &&
							(!queues.isPrototypeInstance())
			);
		}
	 }


	/**
	 * Validates the name of a new queue against the broker or cluster.
	 */
	class QueueValidator extends ConfigBeanValidator
	{
		/**
		 * The broker or cluster bean that new queue names are checked against, fixed at
		 * construction.
		 */
		private IConfigBean m_brokerOrCluster;

		public QueueValidator(IConfigBean brokerOrCluster)
		{
			m_brokerOrCluster = brokerOrCluster;
		}

		public void validateModelEdit(ModelObjectAdapter modelAdapter)
		    throws ModelValidationException
		{
			// The superclass checks run first, so a failure there throws before the queue name is
			// read.
			super.validateModelEdit(modelAdapter);

			// check name
			ConfigBeanModel model = (ConfigBeanModel)modelAdapter.getModelObject();
			String name = (String)model.getData().getAttribute(QueuesPlugin.QUEUE_NAME);
			
			// The name is passed as read from the edited map, which may be null if the sheet left
			// it unset.
			InterPluginValidation.validateNewQueue(m_brokerOrCluster, name);
		}
	}
}
