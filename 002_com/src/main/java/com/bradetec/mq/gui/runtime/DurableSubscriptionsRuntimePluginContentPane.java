/*
 * Presents a master and detail view of durable subscriptions. The upper table lists user names
 * that the plugin returns for the prefix text. The lower table lists the subscriptions of the
 * selected user. Each settled selection change in the upper table reaches valueChanged, then
 * filterChildData, then displaySubscriptions, which clears the lower table and fills it again. A
 * popup on the lower table is assembled from getSubscriptionsMenuItems. The browse, delete and
 * properties actions read the current selections of both tables when they fire. RefreshAction
 * reloads through the plugin and then reselects the user row and subscription that were selected
 * before.
 */
package com.bradetec.mq.gui.runtime;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.domain.DomainConnectionModel;
import com.bradetec.ma.gui.runtime.propsheets.RuntimeBean;
import com.bradetec.ma.gui.table.IModelTableModel;
import com.bradetec.ma.gui.table.ObjectColumn;
import com.bradetec.ma.gui.table.YesNoTableCellRenderer;
import com.bradetec.ma.gui.util.BasicPluginAction;
import com.bradetec.ma.gui.util.CommonPopupMenuShower;
import com.bradetec.ma.gui.util.ExtendedJScrollPane;
import com.bradetec.ma.gui.util.Helper;
import com.bradetec.ma.gui.util.JBasicMenu;
import com.bradetec.ma.gui.util.JBasicMenuItem;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.ma.gui.util.JRowTable;
import com.bradetec.ma.gui.util.JWaitCursor;
import com.bradetec.ma.gui.util.PopupMenuShower;
import com.bradetec.ma.gui.util.ResourceManager;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.ma.plugin.IRuntimePlugin;
import com.bradetec.mf.jmx.client.IRemoteMBeanServer;
import com.bradetec.mq.common.runtime.IDurableSubscriptionData;
import com.bradetec.mq.gui.runtime.browser.BrowserException;
import com.bradetec.mq.gui.runtime.browser.DSBrowser;
import com.bradetec.mq.gui.runtime.browser.JBrowserInternalFrame;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.tree.TreeNode;

/**
 * Registers itself on the inherited user table's selection model, so the subscription table
 * follows the user selection.
 */
public class DurableSubscriptionsRuntimePluginContentPane extends ChildRuntimePluginContentPane implements ListSelectionListener {

	/**
	 * Lower table of subscriptions. It can still be null when getRowModel or displaySubscriptions
	 * run, which is why both check it before use.
	 */
	protected JRowTable m_dsTable = null;
	
	public DurableSubscriptionsRuntimePluginContentPane(IPlugin plugin) {
		super(plugin);
	}

    /**
     * After the inherited reload of user rows, the lower table is filled again for whatever user
     * row is selected now, keeping the two tables in step.
     */
    public void setTableData(IPlugin plugin) {
        super.setTableData(plugin);
        filterChildData();
    }
	
	public void filterChildData(){
		//shows associated subscriptions
        int row = getTable().getSelectedRow();
        // A selected row of -1 means no user is chosen, so rowModel stays null and
        // displaySubscriptions leaves the lower table empty.
        Object rowModel = null;
        if (row >= 0) {
            rowModel = ((IModelTableModel) getTable().getModel()).getRowModel(row);
        }
        
		displaySubscriptions(rowModel);

	}
	
	protected void initUI(){
		super.initUI();
		
		// The scroller is taken before removeAll so it can be placed again inside the new layout.
		JScrollPane scrollPane = super.getScroller();
				
		//remove all components that were added in super
		getComponent().removeAll();
    
		//register this content pane for ListSelectionEvent
		m_table.getSelectionModel().addListSelectionListener(this);

        JPartitionPanel pane = new JPartitionPanel(true,"r,p",null,0);
        pane.add(scrollPane);
        pane.add(createFilterPanel(new RefreshAction(getPlugin())));

		// Continuous layout is turned on so both panes redraw while the divider is dragged. The
		// divider starts 200 pixels from the top, with the user table and filter bar above it.
		JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, pane, createSubscriptionsPanel());
		splitPane.setDividerLocation(200);
		
		// The split pane alone fills the content pane.
		setLayout(new BorderLayout());
		add(splitPane, BorderLayout.CENTER);
		
	}
	
	/**
	 * Each StringTableColumn pairs a model index with an id, and the id picks which
	 * IDurableSubscriptionData field getColumnValue returns. The display order therefore differs
	 * from the id order: model index 0 shows NAME, whose id is 2.
	 */
	private JPanel createSubscriptionsPanel(){
		
        JPartitionPanel panel = new JPartitionPanel(true,"r",null,0);
        
        TableColumn[] subscriptionsColumns = new TableColumn[] {
   			new StringTableColumn(0, ResourceManager.getString(getClass(), "runtime.ds.table.column.heading.name"),StringTableColumn.NAME,30),
            new StringTableColumn(1, ResourceManager.getString(getClass(), "runtime.ds.table.column.heading.topic"),StringTableColumn.TOPIC,20),
            new StringTableColumn(2, ResourceManager.getString(getClass(), "runtime.ds.table.column.heading.id"),StringTableColumn.ID,10),
            new StringTableColumn(3, ResourceManager.getString(getClass(), "runtime.ds.table.column.heading.count"),StringTableColumn.COUNT,10),
            new StringTableColumn(4, ResourceManager.getString(getClass(), "runtime.ds.table.column.heading.size"),StringTableColumn.SIZE,10),
            new StringTableColumn(5, ResourceManager.getString(getClass(), "runtime.ds.table.column.heading.last-connect"),StringTableColumn.CONNECT,10),
            new StringTableColumn(6, ResourceManager.getString(getClass(), "runtime.ds.table.column.heading.selector"),StringTableColumn.SELECTOR,10)
        };
		m_dsTable = new JRowTable(subscriptionsColumns, getClass().getName());
		// Right clicks are handled by SubscriptionsPaneMenuShower, which asks
		// getSubscriptionsMenuItems for each menu group.
		m_dsTable.addMouseListener(getSubscriptionsMenuShower(m_dsTable));					
		panel.add(new ExtendedJScrollPane(m_dsTable));
		return panel;


	}
	
	protected PopupMenuShower getSubscriptionsMenuShower(JTable table){
		// A new shower with an empty popup is created for each call. The menu's contents come from
		// SubscriptionsPaneMenuShower.getMenuItems.
		return new SubscriptionsPaneMenuShower(table,new JPopupMenu());
	}
	
	/** 
	 * Overide getColumns
	 * @return TableColumns
	 */
	public TableColumn[] getColumns(){
		// The upper table has a single column that shows each row model, a user name String,
		// through the USER branch of getColumnValue.
		TableColumn[] columns = new TableColumn[] {
		    new StringTableColumn(0, ResourceManager.getString(getClass(), "runtime.ds.table.column.heading.user"),StringTableColumn.USER,100)
        };
		return columns;	
	}

	
	/** 
	 * User specific overide of getRowModel
	 * @return List
	 */
	protected List getRowModel(IPlugin plugin){
		// Clearing the subscription table first keeps another user's subscriptions from showing
		// while the user list reloads. It is skipped while the table does not exist yet.
		if (m_dsTable != null) {
			((IModelTableModel) m_dsTable.getModel()).clear();
		}
		// The prefix stays null when there is no prefix text field, and null is passed to the
		// plugin as is.
		String prefix = null;
		if (m_prefixTextField != null) {
			prefix = m_prefixTextField.getText();
		}
		// The returned list becomes the upper table's rows. The cast throws ClassCastException if
		// this pane was built for another plugin type.
		return ((DurableSubscriptionsRuntimePlugin)plugin).getUsersWithDurableSubscriptions(prefix);
	}
	
    /**
     * Method getMenuItems.
     * @param menuType
     * @return JComponent[]
     */
    public JComponent[] getMenuItems(int menuType) {
        // Returns null for every menu type. The subscription actions are built by
        // getSubscriptionsMenuItems instead.
        return null;
    }

	/**
	 * Maps a group number to its items: 2 gives browse, 3 gives delete and 6 gives properties.
	 * Every other number, including the 1, 4 and 5 that the menu shower also asks for, yields
	 * null, and that group is skipped.
	 */
	public JComponent[] getSubscriptionsMenuItems(int menuType) {
		JComponent[] menuItems = null;
        switch (menuType) {
         
		case 2: // browse
			{
				// The parent menu holds a BrowseAction with no suffix, whose actionPerformed
				// returns at once. Only the local and global sub-items open a browser.
				JBasicMenu browse = new JBasicMenu(new BrowseAction(getPlugin()));
				// The suffix picks the resource key, so "local" gives runtime.ds.browse.local. The
				// boolean picks local or global browsing in DSBrowser.
				JBasicMenuItem local = new JBasicMenuItem(new BrowseAction(true,"local",getPlugin()));
				JBasicMenuItem global = new JBasicMenuItem(new BrowseAction(false,"global",getPlugin()));
				browse.add(local);
				browse.add(global);
								
				// rows[0] is read only when at least one row is selected when the popup opens.
				int numSelectedRows = m_dsTable.getSelectedRows().length; 				
                int[] rows = m_dsTable.getSelectedRows();
                IDurableSubscriptionData data = (rows.length > 0) ? (IDurableSubscriptionData)((IModelTableModel)m_dsTable.getModel()).getRowModel(rows[0]) : null;
				// Browse is enabled only for exactly one selected subscription whose message count
				// and size are both nonzero. A value of -1, shown as Calculating, also passes this
				// test because it is not 0.
				browse.setEnabled((numSelectedRows == 1) && (data.getMessageCount() != 0) && (data.getMessageSize() != 0));
				
				menuItems = new JComponent[]{browse};
			}
			break;
		    case 3 : // delete
	        {
		        menuItems = new JComponent[] { 
	             new JBasicMenuItem(new DeleteSubscriptionsAction(getPlugin()))    
		        };
	        }
	        break;
	        case 6 : // properties
	        {
		        menuItems = new JComponent[] { 
		            new JBasicMenuItem(new DSPropertiesAction(getPlugin()))
		        };
		    }
            break;

	        default:
            break;
        }
        return menuItems;
	}
	
	public void valueChanged(ListSelectionEvent e) {
		//tracking list selection event
		if(e.getSource() == getTable().getSelectionModel() ){
			if (!e.getValueIsAdjusting()) {
				filterChildData();
			}
		}
	}	

	
	/**
	 * The column's id, not its model index, decides what getColumnValue extracts. USER serves the
	 * upper table and the other ids serve subscription rows.
	 */
	class StringTableColumn extends ObjectColumn  {
		
        public static final int USER = 0;
		public static final int ID = 1;
		public static final int NAME = 2;
		public static final int TOPIC = 3;
		public static final int COUNT = 4;
        public static final int SIZE = 5;
        public static final int CONNECT = 6;
        public static final int SELECTOR = 7;

		/**
		 * The constructor sets this from its id argument. -1 matches no case and would give a null
		 * value.
		 */
		private int m_id = -1;
		
		public StringTableColumn(int model_index, String column_name, int id, int width) {
		  super(model_index, column_name, width);
		  m_id = id;

          // The selector column shows a yes or no flag: its class is Boolean, and getColumnValue
          // returns true when the subscription has a selector.
          if (m_id == SELECTOR) {
              setColumnClass(Boolean.class);
              setCellRenderer(YesNoTableCellRenderer.getInstance());
          }
		}

		
		/*** getColumnValue
		 * @return Object
		 */
		public Object getColumnValue(Object obj) {
			// Values are resolved in this order. A null row gives "". A String under USER gives
			// itself. Any other object that is not a subscription gives "". A subscription gives
			// the field chosen by m_id, and USER on a subscription falls to the default case and
			// returns null.
			Object value = null;
            if (obj == null) {
                value = "";
            }
			// handle user
            else if (m_id == USER && (obj instanceof String)) { 
                value = obj;
            }
            else if (!(obj instanceof IDurableSubscriptionData)) { 
			    value = "";
			}
			else {
				// handle name, topic, id, etc.
				IDurableSubscriptionData row = (IDurableSubscriptionData)obj;
				
				switch ( m_id )
				{
                case NAME : 
                    value = row.getSubscriptionName();
                    break;
                case TOPIC : 
                    value = row.getTopicName();
                    break;
                case ID : 
                    value = row.getClientID();
                    break;
                case COUNT : 
                    // Any negative count shows Calculating. For example, -1 displays Calculating
                    // while 0 displays 0.
                    if (row.getMessageCount() > -1) { //not 'compute', so display the info
                        value = new Long(row.getMessageCount());
                    }
                    else { //its still processing
                        value = "Calculating";
                    }
                    break;
                case SIZE : 
                    if (row.getMessageSize() > -1) { //not 'compute', so display the info
                        value = new Long(row.getMessageSize());
                    }
                    else { //its still processing
                        value = "Calculating";
                    }
                    break;
                case SELECTOR : 
                    // Any non-null selector, even an empty string, shows as Yes.
                    value = new Boolean(row.getSelector() == null ? false : true);
                    break;
                case CONNECT : 
                    long status = row.getLastConnectedTime();
                    if (status == -1) { //-1 means currently connected
                        value = "Connected"; 
                    }
                    else {
                        // Any value other than -1 is treated as a time and formatted by
                        // Helper.getDateTimeString.
                        value = Helper.getDateTimeString(new Long(status));
                    }
                    break;
                
                default :
                    break;
				}
			}
	
			return value;
		}
		

			
	}

	class DSPropertiesAction extends BasicPluginAction {

		public DSPropertiesAction(IPlugin plugin) {
			super(plugin, "runtime.ds.properties");
		}

		/** Display the properties dialog for the first selected subscription.
		 * @param e
		 */
		public void actionPerformed(ActionEvent e) {
			//get the selected subscription
			int[] indices = m_dsTable.getSelectedRows();
					
			// Does nothing when no subscription row is selected. With several rows selected, only
			// indices[0] is used.
			if (indices.length > 0) {
			    IDurableSubscriptionData data = (IDurableSubscriptionData) ((IModelTableModel) m_dsTable.getModel()).getRowModel(indices[0]);
				new JDSPropertyDialog(MgmtConsole.getMgmtConsole(), data).setVisible(true);
			}
		}
	}
	
    /**
     * Reloads through the plugin, then restores both selections: the user row by matching its row
     * model in column 0, then the subscription by matching its name in column 0 of the lower
     * table.
     */
    class RefreshAction extends BasicPluginAction {
	    public RefreshAction(IPlugin plugin) {
		    super(plugin, "view.refresh");
	    }
	
	    public void actionPerformed(ActionEvent e) {
        	        
			// invokeLater runs the reload and reselection after the current event has been handled
			// on the event dispatch thread.
			SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
	
	                //refresh data
		            //get selected object
                    IModelTableModel runtimeTm = (IModelTableModel)m_table.getModel();
                    
		            // Both selections are read before refresh() is called, since the reload may
		            // replace the rows.
		            Object runtimeSelObj = runtimeTm.getRowModel(m_table.getSelectedRow());
                    
                    IModelTableModel subscriptionTm = (IModelTableModel)m_dsTable.getModel();
                    IDurableSubscriptionData subscriptionSelObj = 
                        (IDurableSubscriptionData) subscriptionTm.getRowModel(m_dsTable.getSelectedRow());
	
		            getPlugin().refresh();
	                // select previously selected
                    
                    //select main selection first, then nested selection
                    
		            int newRow = -1;
		            // Selecting the user row again fires valueChanged, which refills the
		            // subscription table. The subscription search that follows therefore runs
		            // against that user's reloaded rows.
		            newRow = runtimeTm.findCell(0,0,runtimeSelObj);
		            if(newRow>=0){
		                // found previous selection, so select it again
		                m_table.setRowSelectionInterval(newRow,newRow);
		            }
                    if (subscriptionSelObj != null) {

                        // Column 0 of the lower table is NAME, so findCell compares the stored
                        // subscription's name.
                        newRow = subscriptionTm.findCell(0,0,subscriptionSelObj.getSubscriptionName());
                        if(newRow>=0){
                            // found previous selection, so select it again
                            m_dsTable.setRowSelectionInterval(newRow,newRow);
                        }
                    }
                    
                }
            });			 
	    }
	}
	
 	/******************
	* This class is used as a popup menu generator for the subscriptions table
	* to open the appropriate menu based off the context.
	******************/
	public class SubscriptionsPaneMenuShower extends CommonPopupMenuShower {
			
		public SubscriptionsPaneMenuShower(JTable mainTable, JPopupMenu menu) {
		    super(mainTable, menu);
        }
	
		/**
		 * Each call builds new items, so browse enablement reflects the selection at the moment
		 * the popup opens. Groups are added in the order view, browse, delete, remove, enable,
		 * properties. A JSeparator goes before a group only when earlier items exist. With the
		 * current mapping the menu is browse, separator, delete, separator, properties.
		 */
		protected List getMenuItems(){
			JComponent[] viewItems = getSubscriptionsMenuItems(1);
			JComponent[] browseItems = getSubscriptionsMenuItems(2);
			JComponent[] removeItems = getSubscriptionsMenuItems(4);
			JComponent[] deleteItems = getSubscriptionsMenuItems(3);
			JComponent[] enableItems = getSubscriptionsMenuItems(5);
			JComponent[] propertiesItems = getSubscriptionsMenuItems(6);
			
			ArrayList al = new ArrayList();
			if(viewItems!=null && viewItems.length>0){
				for(int i=0;i<viewItems.length;i++){
					al.add(viewItems[i]);
				}		
			}
		
			if(browseItems!=null && browseItems.length>0){
				if(al.size()>0){
					al.add(new JSeparator());
				}
				for(int i=0;i<browseItems.length;i++){
					al.add(browseItems[i]);
				}		
			}
		
			if(deleteItems!=null && deleteItems.length>0){
				if(al.size()>0){
					al.add(new JSeparator());
				}
				for(int i=0;i<deleteItems.length;i++){
					al.add(deleteItems[i]);
				}		
			}
			
			if(removeItems!=null && removeItems.length>0){
				if(al.size()>0){
					al.add(new JSeparator());
				}
				for(int i=0;i<removeItems.length;i++){
					al.add(removeItems[i]);
				}		
			}
			
			if(enableItems!=null && enableItems.length>0){
				if(al.size()>0){
					al.add(new JSeparator());
				}
				for(int i=0;i<enableItems.length;i++){
					al.add(enableItems[i]);
				}		
			}
		
			if(propertiesItems!=null && propertiesItems.length>0){
				if(al.size()>0){
					al.add(new JSeparator());
				}
				for(int i=0;i<propertiesItems.length;i++){
					al.add(propertiesItems[i]);
				}		
			}
						
			return al;
		}		

	}	
 
    /**
     * Deletes the selected subscriptions of the first selected user after a confirmation, then
     * refreshes the plugin.
     */
    public class DeleteSubscriptionsAction extends BasicPluginAction {

        public DeleteSubscriptionsAction(IPlugin plugin) {
            super(plugin, "runtime.ds.delete");
        }

        public void actionPerformed(ActionEvent e) {
            
            //get the selected user
            int[] indices = getTable().getSelectedRows();
                    
            if (indices.length > 0) {
                    
                //get user name
                IModelTableModel tableModel = (IModelTableModel) getTable().getModel();
                // The upper table's row models are user name Strings, so the first selected row
                // names the owner passed to the delete call.
                String user = (String) tableModel.getRowModel(indices[0]);

                //get the selected subscriptions
                indices = m_dsTable.getSelectedRows();
                    
                if (indices.length > 0) {
                    
                    int result = JOptionPane.showConfirmDialog(getContext().getMgmtConsole(), "Are you sure you want to delete the selected subscriptions?",
                                                               "Delete Subscriptions", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                    
                    // Only an explicit Yes goes ahead; closing the dialog returns CLOSED_OPTION,
                    // and stops here like No.
                    if (result != JOptionPane.YES_OPTION) {
                        return; //do not continue
                    }
                    
                    tableModel = (IModelTableModel) m_dsTable.getModel();
                    
                    // Every selected subscription row is collected, not just the first, so a
                    // selection of several rows is deleted in one call.
                    List subscriptions = new ArrayList(indices.length);
                    
                    for (int i = 0; i < indices.length; i++) {
                        subscriptions.add((IDurableSubscriptionData) tableModel.getRowModel(indices[i]));
                    }
                    
                    if (subscriptions.size() > 0) {
                        //delete the selected subscriptions
                        ((DurableSubscriptionsRuntimePlugin)getPlugin()).deleteDurableSubscriptions(user, subscriptions);
                        
                        ((DurableSubscriptionsRuntimePlugin)getPlugin()).refresh();
                        
                    }
                }
            }
        }
    }
   

    public class BrowseAction extends BasicPluginAction {

        /**
         * true for local browsing and false for global. It is passed to DSBrowser and to the title
         * lookup.
         */
        private boolean m_local;
        /**
         * Resource key suffix. It is null for the parent menu action, which then does nothing when
         * fired.
         */
        private String m_resPostfix;

        public BrowseAction(IPlugin plugin) {
            this(true, null, plugin);
        }

        public BrowseAction(boolean local, String resSuffix, IPlugin plugin) {
            // For example, the suffix "global" yields the key runtime.ds.browse.global, and null
            // yields runtime.ds.browse.
            super(plugin, "runtime.ds.browse"+((resSuffix != null) ? ("." + resSuffix): ""));
            m_resPostfix = resSuffix;
            m_local = local;
        }

        /**
         * Returns null when no user row is selected, which makes actionPerformed skip browsing.
         */
        private String getUserName() {
            // get the selected user
            int row = getTable().getSelectedRow();
            String username = null;
            if (row >= 0) {
                IModelTableModel tableModel = (IModelTableModel) getTable().getModel();
                username  = (String) tableModel.getRowModel(row);
            }
            return username;
        }
        
        private boolean isLocal() {
            return m_local;
        }
        
        public void actionPerformed(ActionEvent e) {

        	if (m_resPostfix == null) {
        		return;
        	}
        	
            try {
                String userName = getUserName();
                int[] indices = m_dsTable.getSelectedRows();
                
                if (userName != null && indices.length > 0) {
		            
                    IPluginContext pluginContext = getPlugin().getPluginContext();
                    IDurableSubscriptionData sub = (IDurableSubscriptionData) 
                        ((IModelTableModel) m_dsTable.getModel()).getRowModel(indices[0]);
		            
                    // The plugin's tree parent is taken as the runtime whose name and id address
                    // the browse. This needs the plugin to be a TreeNode under an IRuntimePlugin,
                    // or the casts throw.
                    IRuntimePlugin runtime = (IRuntimePlugin) ((TreeNode) getPlugin()).getParent();
		            DomainConnectionModel connInfo = pluginContext.getConnectionInfo();
		            // A new MBean server connection is opened from the domain connection's URL and
		            // credentials on each request, even when an open browser frame is reused
		            // below.
		            IRemoteMBeanServer mbs = connInfo.getConfigServerUtility().createMBeanServerConnection(
		                connInfo.getUrl(), connInfo.getUserName(), connInfo.getPassword());
		            RuntimeBean runtimeInfo = new RuntimeBean(mbs, runtime.getRuntimeName(), runtime.getRuntimeID());
                    try
                    {
                        // The title built from the subscription and the scope is used to find an
                        // open frame. If one exists, it is restored from an icon and selected
                        // instead of a second browser being opened.
                        String title = DSBrowser.toString(sub, isLocal());
                        JInternalFrame jif = pluginContext.getMgmtConsole().getDesktopPane().getFrameWithTitle(title);
                        if (jif == null)
                        {
                            DSBrowser browser = new DSBrowser(runtimeInfo, sub, isLocal());
                            JBrowserInternalFrame browserFrame = new JBrowserInternalFrame(runtimeInfo, browser);
                            pluginContext.getMgmtConsole().showInternalFrame(browserFrame, true);
                        }
                        else
                        {
                            if (jif.isIcon())
                                jif.setIcon(false);
                            jif.setSelected(true);
                        }

                    }
                    catch (BrowserException be)
                    {
                        // 2 = informational, 4 = error
                        int severity = be.isInformational() ? 2 : 4;
                        pluginContext.getMgmtConsole().notifyMessage(severity, be.getMessage(), true);
                    }
                }
            }
            catch (Exception ex) {
                // Any other failure, including a failed connection or cast, is reported as an
                // error notification together with the exception.
                MgmtConsole.getMgmtConsole().notifyMessage(4, "Unable to create durable subscriptions browser.", ex, true);
            }
        }
    }
    
    /**
     * Clears the lower table, then loads the subscriptions of a non-null user whose topics pass
     * the filter. It returns before loading if the lower table does not exist yet, and the finally
     * block releases the wait cursor on that early return too.
     */
    protected void displaySubscriptions(Object obj) {
        // Show a wait cursor while performing the action, restore it on the way out
        JWaitCursor jwc = new JWaitCursor(MgmtConsole.getMgmtConsole());

        try {
            if (m_dsTable != null) {
                ((IModelTableModel) m_dsTable.getModel()).clear();
            }
            else {
                return;
            }
            
            if (obj != null) {
                // obj is the upper table's row model, which is a user name String.
                List dsList = ((DurableSubscriptionsRuntimePlugin)getPlugin()).getDurableSubscriptions((String) obj);
                if (dsList != null && dsList.size() > 0) {
                    Iterator iter = dsList.iterator();
                    while(iter.hasNext()) {
                        IDurableSubscriptionData dsData = (IDurableSubscriptionData)iter.next();
                        String topicName = dsData.getTopicName();
                        // A subscription is shown when getFilterValue() is true, when it has no
                        // topic, or when its topic does not start with the fixed prefix. With the
                        // filter off, topics under that prefix are hidden.
                        if (getFilterValue() || (topicName == null || !topicName.startsWith("SonicMQ.mf"))) {
                            ((IModelTableModel) m_dsTable.getModel()).addRow(dsData);
                        }
                    }
                }
            }
        }
        finally {
            // Restore the default cursor
            jwc.release();
        }
    }
}
