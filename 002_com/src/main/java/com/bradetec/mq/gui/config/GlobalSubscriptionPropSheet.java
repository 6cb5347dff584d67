/*
 * Edits a global subscription attribute made of a topic name and a list of routing nodes. The
 * inner JNodesListAdapter binds the nodes list to the model: it fills a DefaultListModel from an
 * attribute list or map and writes the list back into a child created under the edited config
 * bean. AddAction offers the nodes read from the broker's default node routing routes, minus those
 * already listed, in AddRoutingNodesDialog, and it merges the selection with special handling of
 * the "#" entry. DeleteAction removes the selected row. m_brokerPath, given at construction,
 * locates the config element those nodes are loaded from.
 */
package com.bradetec.mq.gui.config;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.config.propsheets.JConfigTabbedDialog;
import com.bradetec.ma.gui.table.IModelTableModel;
import com.bradetec.ma.gui.table.RowTableColumn;
import com.bradetec.ma.gui.util.BasicGuiAction;
import com.bradetec.ma.gui.util.ExtendedJScrollPane;
import com.bradetec.ma.gui.util.Helper;
import com.bradetec.ma.gui.util.JButtonPanel;
import com.bradetec.ma.gui.util.JMADialog;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.ma.gui.util.JRowTable;
import com.bradetec.ma.gui.util.ValidNameFromTextFieldConverter;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.util.ConfigHelper;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

import modelobjects.framework.EditRule;
import modelobjects.framework.ModelEditMediator;
import modelobjects.framework.UndoableModelAspectEdit;
import modelobjects.framework.ViewAspectAdapter;
import modelobjects.framework.ViewValueConversionException;
import modelobjects.framework.model.ModelAspectId;
import modelobjects.framework.model.ModelObjectAdapter;
import modelobjects.layout.PartitionLayout;

/**
 * global subscription Attribute property sheet.
 */
public class GlobalSubscriptionPropSheet extends JConfigTabbedDialog 
{
	public GlobalSubscriptionPropSheet(JMAFrame x, IAttributeDescription descriptor, String brokerPath) {
        super(x, "broker.globalsub", descriptor);
        // getAvailableNodesList uses this path to load the element at brokerPath + "/_Default".
        m_brokerPath = brokerPath;
    }

    public void initUI() throws Exception 
	{
        addTabPanel( "General",      makeGeneralPanel() );
    }


    public void initForm() throws Exception 
	{
        createJTextFieldAdapter(
            GlobalSubscriptionsPlugin.TOPIC, m_topicName,
            new ValidNameFromTextFieldConverter(12)
        );

        // makeNodesPanel sets m_nodes, so the panel must be built before this binding runs. The
        // adapter attaches to the list model present at that moment. The edit rule is FOR_INIT
        // when the nodes field is edit-on-init, and ALWAYS otherwise.
        new JNodesListAdapter(
            getModelAspectId(GlobalSubscriptionsPlugin.NODES), 
            m_nodes, 
            isFieldEditOnInit(GlobalSubscriptionsPlugin.NODES)?EditRule.FOR_INIT:EditRule.ALWAYS,            
            getMediator()
        );
    }

    /**
     * Returns the view message unchanged, so conversion errors show their own text with no extra
     * processing.
     */
    protected String postProcessViewValueMessage(        
        ViewValueConversionException x, Class valueClass,
        String viewValueMsg )
    {   
       return viewValueMsg;        
    }


    private JPanel makeGeneralPanel() 
	{
        JPartitionPanel mainPanel;
        // Rows follow the "p,r" spec in the order they are added: the parameters panel first, the
        // nodes panel second.
        mainPanel = new JPartitionPanel( true, "p,r", null, 0, 0, 0);
        
        JPartitionPanel parametersPanel = new JPartitionPanel( "Parameters");
        parametersPanel.addRow(getResourceLabel(GlobalSubscriptionsPlugin.TOPIC, "global_subscription.topic"), m_topicName);
        mainPanel.add(parametersPanel);
        mainPanel.add(makeNodesPanel());
        return mainPanel;
    }

    private JPanel makeNodesPanel() 
	{
		JPanel panel = new JPanel();
		PartitionLayout layout = new PartitionLayout(
				false, //horizontal
				"r,p",
				5,
				2,2,
				"");

		panel.setLayout(layout);
		panel.setBorder(BorderFactory.createTitledBorder("Nodes"));
		
		m_nodesBtnPanel = new JButtonPanel( true, 5, 0,0);
		m_nodesBtnPanel.addButton(new AddAction());
		m_nodesBtnPanel.addButton(new DeleteAction());

		m_nodes = new JList();
		// This must be a DefaultListModel, because the adapter, both actions and
		// getExistedNodesList all cast the model to that class.
		m_nodes.setModel(new DefaultListModel());				
		// Single selection matches DeleteAction, which removes only the one selected index.
		m_nodes.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		panel.add(new ExtendedJScrollPane(m_nodes));
		panel.add(m_nodesBtnPanel);
		return panel;
	}
	
    
	/**
	 * Binds m_nodes to a collection aspect. It listens to the list model so that every add, remove
	 * or change fires a change event, and it converts between the list contents and an
	 * IAttributeList or IAttributeMap.
	 */
	class JNodesListAdapter extends ViewAspectAdapter implements ListDataListener 
	{  
		protected JList viewComponent;
		public JNodesListAdapter( 
			ModelAspectId modAsId, 
			JList comp,
			EditRule editRule, 
			ModelEditMediator mediator)
		{
			super(modAsId, editRule , null, mediator);
			viewComponent = comp;
			// Registers on the current model. setViewAspectValue clears and refills this same
			// model object and sets it back, so the listener stays attached.
			viewComponent.getModel().addListDataListener(this);
		}

		public Component getViewComponent() 
		{ 
			return viewComponent; 
		}
		
		/**
		 * Builds the value in the child that getParentModel obtains at this aspect's path. For a
		 * list parent, each element is appended in list order; for a map parent, each element is
		 * stored under a new GUID key from ConfigFactory.createGUID. Any other parent type gives
		 * null.
		 */
		public Object getModelAspectValue() throws ViewValueConversionException 
		{
			ListModel model = viewComponent.getModel();
			Object retVal = null;

			try {
				Object parentModel = getParentModel();

				if (parentModel instanceof IAttributeList) 
				{
					for (int i = 0; i < model.getSize(); i++) 
					{
						((IAttributeList) parentModel).addAttribute(model.getElementAt(i));
					}

					retVal = parentModel;
				}                    
				else if (parentModel instanceof IAttributeMap) 
				{
					for (int i = 0; i < model.getSize(); i++) 
					{
						((IAttributeMap) parentModel).put(ConfigFactory.createGUID(), model.getElementAt(i));
					}
					retVal = parentModel;
				}
			} catch (ConfigServiceException cse) {
				throw new ViewValueConversionException("Error in getModelAspectValue: " + cse.toString());
			}
			return retVal;
		}
		
		public Object getViewAspectValue() 
		{  
			return viewComponent.getModel();
		}
		
		/**
		 * Clears the shared model, then copies the elements from a clone of the incoming list or
		 * map. For a map, only the values are shown, in key-set iteration order. Any other input,
		 * null included, leaves the list empty. Each clear and add fires list events, which reach
		 * fireChangeEvent through the listener methods below.
		 */
		public void setViewAspectValue(Object obj) 
		{
			DefaultListModel listModel = (DefaultListModel)viewComponent.getModel();
			listModel.clear();
			if (obj instanceof IAttributeList) 
			{
				IAttributeList attList = (IAttributeList) obj;
				attList = (IAttributeList)attList.clone();
				Iterator it = attList.listIterator();
				while (it.hasNext()) 
				{
					listModel.addElement(it.next());
				}
			}
			else if (obj instanceof IAttributeMap) 
			{
				IAttributeMap attMap = (IAttributeMap)obj;
				attMap = (IAttributeMap)attMap.clone();
				   
				Set keys = attMap.keySet();

				for (Iterator iter = keys.iterator(); iter.hasNext();) 
				{
					String key = (String) iter.next();
					Object value = attMap.getAttribute(key);
					listModel.addElement(value);
				}            
			}
			viewComponent.setModel(listModel);
		}
			
		/**
		 * String access is not supported, because this adapter exchanges only the list model and
		 * attribute collections.
		 */
		public String getViewAspectStringValue() 
		{
			throw new UnsupportedOperationException();
		}
			
		public void setViewAspectStringValue(String val) 
		{
			throw new UnsupportedOperationException();
		}
		
		public void setEditable(boolean editable) 
		{
			viewComponent.setEnabled(editable);
		}
		
		public boolean isEditable()
		{
			return viewComponent.isEnabled();
		}

		public void contentsChanged(ListDataEvent e) 
		{
			fireChangeEvent();
		}

		public void intervalAdded(ListDataEvent e) 
		{
			fireChangeEvent();
		}

		public void intervalRemoved(ListDataEvent e) 
		{
			fireChangeEvent();
		}

		/**
		 * Turns the aspect id's name into a config path. It then asks ConfigHelper.createChild for
		 * the child at that path within the bean held by the mediator's model adapter.
		 */
		private Object getParentModel() 
		{
			Object parentModel = null;
			IConfigPath configPath = ConfigFactory.createConfigPath(getModelAspectId().getName());
			ModelObjectAdapter adapter = (ModelObjectAdapter) getModelEditMediator().getModel();

			ConfigBeanModel model = (ConfigBeanModel)adapter.getModelObject();          
			parentModel = ConfigHelper.createChild(model.getData(), configPath);              
			return parentModel;
		}
		
		/**
		 * The new value comes from getModelAspectValue, so building an edit also writes the
		 * current list into the child returned by getParentModel.
		 */
		public UndoableModelAspectEdit makeUndoableModelAspectEdit(ModelObjectAdapter adapter) throws ViewValueConversionException 
		{
			UndoableModelAspectEdit edit = new UndoableModelAspectEdit(
				"changed " + getModelAspectId(),
				adapter,
				getModelAspectId(), getOldModelAspectValue(), getModelAspectValue());
                
			return edit;
		}
	}

    class AddAction extends BasicGuiAction 
	{
		public AddAction()
		{
			super("GlobalSubscriptionsPropSheet.add");
		}
		/**
		 * Offers the nodes not yet listed, then merges the dialog selection. If "#" is chosen, the
		 * list becomes just "#"; otherwise the selections are appended only when "#" is not
		 * already listed. Example: list [A] with available [#, A, B] filters to [#, B]; picking B
		 * gives [A, B], and picking # gives [#].
		 */
		public void actionPerformed(ActionEvent evt) 
		{
			ArrayList tempList = null;
			ArrayList filteredList = null;
			try {
				filteredList = filterDoubles(getAvailableNodesList(), getExistedNodesList());
			} catch (Exception e) {
				// A loading failure is reported through the console, and the method returns before
				// any dialog opens.
				MgmtConsole.getMgmtConsole().notifyMessage(4, "Error initializing property sheet.", e, true);
				return;
			}

			JMADialog dialog = new AddRoutingNodesDialog(GlobalSubscriptionPropSheet.this, filteredList);
			dialog.setVisible(true);
			int closeCommand = dialog.getCloseCommand();
			// Selections are applied only when the dialog closes with command 0.
			if (closeCommand == 0) 
			{
				tempList = ((AddRoutingNodesDialog) dialog).getAddedNodes();
				DefaultListModel listModel = (DefaultListModel) m_nodes.getModel();
				if (tempList.contains("#")) 
				{
					listModel.removeAllElements();
					listModel.addElement("#");
				}
				else if (!listModel.contains("#")) 
				{
					Iterator it = tempList.iterator();
					while (it.hasNext()) 
					{
						listModel.addElement(it.next());
					}
				}
			}
		}
    }

    class DeleteAction extends BasicGuiAction 
	{
        public DeleteAction()
        {
            super("GlobalSubscriptionsPropSheet.remove");
        }
        public void actionPerformed(ActionEvent evt) 
		{
			// With no row selected the index is -1, and the action does nothing.
			int selIndex = m_nodes.getSelectedIndex();
			if (selIndex >= 0) {
				DefaultListModel listModel = (DefaultListModel) m_nodes.getModel();
				listModel.remove(selIndex);
			}
		}
    }

	/**
	 * The result always starts with "#". It then gets the NODE_NAME attribute of every routing
	 * route under the broker's _Default node whose config type name equals the literal checked
	 * below. The routes are read while holding the config server's monitor.
	 */
	private ArrayList getAvailableNodesList()  throws ConfigServiceException
	{
		ArrayList retVal = new ArrayList();
		String defaultNodePath = new StringBuffer().append(m_brokerPath).append("/").append("_Default").toString();
		Helper.logDebugMessage(new StringBuffer().append("GlobalSubscriptionPropSheet::getAvailableNodesList(").append(defaultNodePath).append(")").toString());
		IConfigServer cfgServer = getPluginContext().getConfigContext().getConfigServer();
		IConfigBean defNodeConfigBean = (IConfigBean)cfgServer.loadConfigElement(defaultNodePath);
		Object objRoutingRoutes;
		IConfigBean node;
		retVal.add("#"); 

		synchronized(cfgServer){
			objRoutingRoutes = defNodeConfigBean.getAttribute(BrokerPlugin.REF_ROUTING_ROUTES);
			Iterator it = ConfigHelper.getAttributeIterator(objRoutingRoutes);
			while (it.hasNext()) {
				node = (IConfigBean)ConfigHelper.getNextAttribute(objRoutingRoutes, it);
				if (node.getConfigType().getName().equals("MQ_ROUTE_SONIC")) {
					retVal.add(node.getAttribute("NODE_NAME"));
				}
			}
		}
		return retVal;
	}

	private ArrayList getExistedNodesList() 
	{
		ArrayList retVal = new ArrayList();
		DefaultListModel listModel = (DefaultListModel) m_nodes.getModel();
		for (int i = 0; i < listModel.size(); i++) 
		{
			retVal.add(listModel.getElementAt(i));
		}
		return retVal;
	}
	
	/**
	 * Removes from availableNodes, in place, the first equal entry for each existing node, and
	 * returns that same list; existing nodes not on offer are ignored. Example: available [#, A,
	 * B] and existing [A, C] leave [#, B].
	 */
	ArrayList filterDoubles(ArrayList availableNodes, ArrayList existedNodes) 
	{
		int pos;
		Object tempObj;
		Iterator iter = existedNodes.iterator();
		while (iter.hasNext()) 
		{
			tempObj = iter.next();
			pos = availableNodes.indexOf(tempObj);
			if (pos != -1) 
			{
				availableNodes.remove(pos);
			}
		}
		return availableNodes;
	}
	
	/**
	 * Shows the candidate nodes in a one-column table. OK is enabled only while a row is selected,
	 * and a double-click clicks the button bound to the default OK action when one is found.
	 */
	public class AddRoutingNodesDialog extends JMADialog 
	{

		private JRowTable m_table;
		private ArrayList 	m_available;

		public AddRoutingNodesDialog(JMADialog owner, ArrayList available) 
		{
			super(owner, "broker.globalsub.add-routing-nodes");
			m_available = available;
		}

		public void maInitialize() 
		{
			getContentPane().add(makeMainPanel());
		}

		public void maCleanup() 
		{
			if (m_table != null) 
			{
				m_table.cleanup();
			}
		}

		private JPanel makeMainPanel() 
		{
			JPartitionPanel p = new JPartitionPanel(true, "r,p", null);
			
			m_table = new JRowTable(new TableColumn[] { new RoutingNodeTableColumn(0, "Routing Nodes", 100) }, getClass().getName());
			m_table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent theEvent) {
					if (!theEvent.getValueIsAdjusting()) {
						updateUIState();
					}
				}
			});
			
			m_table.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent theEvent) {
					if (theEvent.getClickCount() == 2) {
						// this represents a double-click on the table ... make it the "OK"
						JButton b = (JButton) Helper.getDescendentButtonWithAction(getButtonPanel(), getDefaultOKAction());
						
						if (b != null) {
							b.doClick();
						}
					}
				}
			});
			
			// Each candidate becomes a row model, which RoutingNodeTableColumn shows as itself
			// when it is a String.
			for (int i = 0; i < m_available.size(); i++) 
			{
				((IModelTableModel) m_table.getModel()).addRow((m_available.get(i)));
			}
				
			p.add(new ExtendedJScrollPane(m_table));
			
			return p;
		}
		
		/**
		 * Returns the row models of all selected rows, in the order given by getSelectedRows; with
		 * no selection the list is empty.
		 */
		public ArrayList getAddedNodes() 
		{
			int[] index = m_table.getSelectedRows();
			ArrayList list = new ArrayList(index.length);
			
			IModelTableModel model = (IModelTableModel) m_table.getModel();
			for (int i = 0; i < index.length; i++) 
			{
				list.add(model.getRowModel(index[i]));
			}
			return list;
		}

		
		/**
         * update the UI state (mostly the enabled state of the buttons)
         */
        private void updateUIState() {
			boolean enabled = m_table.getSelectedRowCount() > 0;
            
            getDefaultOKAction().setEnabled(enabled);
        }
		
	}
	
    
    class RoutingNodeTableColumn extends RowTableColumn {
        public RoutingNodeTableColumn(int ordinal, String title, int width) {
            super(ordinal, title, width);
        }
        /**
         * A row model that is not a String yields null as its column value.
         */
        public Object getColumnValue(Object map) 
		{
			Object value = null;
			if (map instanceof String) 
				value = map;
			return value;
        }
    }
    
	/**
	 * m_nodes and m_nodesBtnPanel stay null until makeNodesPanel runs.
	 */
	JTextField 	m_topicName = new JTextField();
	JButtonPanel m_nodesBtnPanel;
	JList m_nodes;
	String m_brokerPath;
}
