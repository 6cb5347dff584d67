/*
 * Drives a runtime view with a node table of remote subscription summaries (node name, message
 * count, message size) and, below it, a table of topics for the selected node. The node table
 * comes from the base class, and initUI moves it into a vertical split above the topic table.
 * Selection changes and setTableData both go through displayTopics, which clears the topic table
 * and refills it from the plugin's getSubscriptionTopics. getRowModel loads the summaries using
 * the prefix text field as a filter. The table's context menu offers reconcile and, when the first
 * selected summary has a remote subscription, delete. Both actions send the node name of the first
 * selected row and then refresh the plugin.
 */
package com.bradetec.mq.gui.runtime;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.table.IModelTableModel;
import com.bradetec.ma.gui.table.ObjectColumn;
import com.bradetec.ma.gui.util.BasicPluginAction;
import com.bradetec.ma.gui.util.ExtendedJScrollPane;
import com.bradetec.ma.gui.util.JBasicMenuItem;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.ma.gui.util.JRowTable;
import com.bradetec.ma.gui.util.JWaitCursor;
import com.bradetec.ma.gui.util.ResourceManager;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.mq.common.runtime.IRemoteSubscriptionSummary;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

public class GlobalSubscriptionsRuntimePluginContentPane extends ChildRuntimePluginContentPane 
                                                           implements ListSelectionListener {
    /**
     * Lower table of topic strings for the node selected in the upper table. It is null until
     * createSubscriptionsPanel runs, which is why getRowModel and displayTopics check it first.
     */
    protected JRowTable m_gsTable; 
    
    /**
     * Text column whose m_id chooses the cell: with TOPIC, a String entry is shown as it is; with
     * NODE, an IRemoteSubscriptionSummary's node name is shown. Any other combination yields "".
     */
    class StringTableColumn extends ObjectColumn {
        public static final int NODE  = 0;
        public static final int TOPIC = 1;
        
        private int m_id;
        
        /**
         * @param heading
         */
        public StringTableColumn(int nIndex, String heading, int nId, int nPreferredPercent) {
            super(nIndex, heading, nPreferredPercent);
            m_id = nId;
        }
        
        public Object getColumnValue(Object entry) {
            String value = "";
            // Topic rows in m_gsTable are plain strings added by displayTopics, so they are
            // returned unchanged.
            if (m_id == TOPIC && entry != null && entry instanceof String) {
        		return entry;
            }
            if (entry != null && entry instanceof IRemoteSubscriptionSummary) {
	            IRemoteSubscriptionSummary summary = (IRemoteSubscriptionSummary)entry;
		            // Only NODE is mapped, so a summary under any other id keeps the empty string
		            // set above.
		            switch (m_id) {
		                case NODE  : value = summary.getNodeName();     break;
		            }
	            return value;
            }
            else {
            	return "";
            }
        }
    }
    
    /**
     * Numeric column over IRemoteSubscriptionSummary entries, with m_id choosing message count or
     * message size; Number is set as its column class.
     */
    class NumberTableColumn extends ObjectColumn {
        public static final int COUNT = 1;
        public static final int SIZE  = 2;
        
        private int m_id;
        
        /**
         * @param heading
         */
        public NumberTableColumn(int nIndex, String heading, int nId, int nPreferredPercent) {
            super(nIndex, heading, nPreferredPercent);
            m_id = nId;
            setColumnClass(Number.class);
        }
        
        public Object getColumnValue(Object entry) {
            Number value = null;
            if (entry != null && entry instanceof IRemoteSubscriptionSummary) {
	            IRemoteSubscriptionSummary summary = (IRemoteSubscriptionSummary)entry;
	            switch (m_id) {
	                // Both getters are boxed as Long; an id other than COUNT or SIZE leaves the
	                // value null.
	                case COUNT : value = new Long(summary.getMessageCount()); break;
	                case SIZE  : value = new Long(summary.getMessageSize());  break;
	            }
	            return value;
            }
            else {
            	return "";
            }
        }
    }
    
    /**
     * @param gsRuntimePlugin
     */
    public GlobalSubscriptionsRuntimePluginContentPane(IPlugin gsRuntimePlugin) {
        super(gsRuntimePlugin);
    }
    
    /**
     * Reads the node table's current selection and redraws the topic table for it; with no
     * selection the index is -1, data is null and the topic table is only cleared.
     */
    public void filterData(boolean showRemote) {
        int nSelIndex = getTable().getSelectedRow();
        Object data = nSelIndex >= 0 ? ((IModelTableModel)getTable().getModel()).getRowModel(nSelIndex) : null;
        displayTopics(data);
    }
    
    /**
     * Init basic GUI framework
     */
    protected void initUI() {
        // The base class builds the node table and its scroller first, and both are reused in the
        // split below.
        super.initUI();
        
        // take the scrollpane out of this panel
        JScrollPane scroller = super.getScroller();
        // Removes the children placed by super.initUI so the layout can be rebuilt as a split
        // pane.
        getComponent().removeAll();
        // listen to the table selection
        m_table.getSelectionModel().addListSelectionListener(this);
        
        // setup the top and bottom panels
        JPartitionPanel left = new JPartitionPanel(true, "r,p", null, 0);
        left.add(scroller);
        left.add(createFilterPanel());
        JSplitPane split = new JSplitPane (JSplitPane.VERTICAL_SPLIT, true, left, 
                                           createSubscriptionsPanel());
        // Puts the divider 200 pixels from the top, which sets the node area's starting height.
        split.setDividerLocation(200);
        setLayout(new BorderLayout()); 
        add(split, BorderLayout.CENTER); 
    }   
    
    /**
     * @return a JPanel
     */
    protected JPanel createSubscriptionsPanel() {
        // Builds a one-column, single-selection table that displays topic strings through
        // StringTableColumn.TOPIC.
        JPartitionPanel unselectedPanel = new JPartitionPanel(true, "r", null, 0);
        String str = ResourceManager.getString(getClass(), "runtime.gs.table.column.heading.topic");
        TableColumn[] colsAll = new TableColumn[] 
                { new StringTableColumn(0, str, StringTableColumn.TOPIC, 100)};
        m_gsTable = new JRowTable(colsAll, this.getClass().getName()); 
        m_gsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        ExtendedJScrollPane allScroller = new ExtendedJScrollPane(m_gsTable);
        // Matches the viewport's empty area to the node table's background.
        allScroller.getViewport().setBackground(m_table.getBackground());
        unselectedPanel.add(allScroller);
        return unselectedPanel;
    }
    
    /**
     * The table columns
     * @return the columns
     */
    public TableColumn[] getColumns() {
    	// Headings come from resources, and the preferred percentages 40, 30 and 30 add up to 100.
    	String str = ResourceManager.getString(getClass(), "runtime.gs.table.column.heading.node");
    	String str2 = ResourceManager.getString(getClass(), "runtime.gs.table.column.heading.count");
    	String str3 = ResourceManager.getString(getClass(), "runtime.gs.table.column.heading.size");
        return  new TableColumn[] { 
                new StringTableColumn(0, str, StringTableColumn.NODE, 40),
                new NumberTableColumn(1, str2, NumberTableColumn.COUNT, 30),
                new NumberTableColumn(2, str3, NumberTableColumn.SIZE,  30),
            };
    }  
    /**
     * 
     * @see com.bradetec.mq.gui.runtime.ChildRuntimePluginContentPane#setTableData(com.bradetec.ma.plugin.IPlugin)
     */
    public void setTableData(final IPlugin jmsDestRuntime) {
        // Once the base class has reloaded the node table, the topic table is redrawn for
        // whichever node row is now selected.
        super.setTableData(jmsDestRuntime);
        filterData(!((GlobalSubscriptionsRuntimePlugin)getPlugin()).isShowRemote());
    }      
    
    /**
     * @param jmsDestRuntime
     * @return the rows to populate the table with
     */
    protected List getRowModel(final IPlugin jmsDestRuntime) {
        // Clears the old topics because the node rows they belonged to are about to be replaced.
        if (m_gsTable != null) {
            ((IModelTableModel)m_gsTable.getModel()).clear();
        }
        String filter = null;
        // The inherited prefix field supplies the filter, which stays null when that field does
        // not exist; focus then returns to the field.
        if (m_prefixTextField != null) {
            filter = m_prefixTextField.getText();
            m_prefixTextField.requestFocus();
        }
        return ((GlobalSubscriptionsRuntimePlugin)jmsDestRuntime).getSubscriptionSummary(filter);  
    }       

    /**
     * @return the menu items to show
     */
    public JComponent[] getMenuItems(int id) {
        // Returns null for any id other than 3, and an empty array for id 3 when nothing is
        // selected.
        JComponent[] jc = null;
        // 3 is the id for the table's menu
        if (id == 3) {
            ArrayList arr = new ArrayList(2);
            Object []selectedItems = getSelectedItems();
            if ( selectedItems != null && selectedItems.length > 0) {
            	// Delete is offered only when the first selected summary has a remote
            	// subscription; reconcile is offered whenever a row is selected.
            	if ( ((IRemoteSubscriptionSummary)selectedItems[0]).hasRemoteSubscription() ) {
            		arr.add(new JBasicMenuItem( new DeleteNodesAction(getPlugin())));
            	}
            	arr.add(new JBasicMenuItem( new ReconcileNodesAction(getPlugin())));
            }
            jc = new JComponent[arr.size()];
            jc = (JComponent[])arr.toArray(jc);
        }
        return jc; 
    }
  
    /////////////////////////////////////////////////////////////////////////////////////////////////
    // event handlers
    
    /**
     * listener for the node table selection
     */
    public void valueChanged(ListSelectionEvent e) {
        // Reacts only to the node table's selection model, and only to the final event of an
        // adjusting sequence, so a drag selection loads topics once.
        if (e.getSource() == getTable().getSelectionModel() && !e.getValueIsAdjusting()) {
            int nSelIndex = getTable().getSelectedRow();
            Object data = nSelIndex >= 0 ? ((IModelTableModel)getTable().getModel()).getRowModel(nSelIndex) : null;
            displayTopics(data);
        }
    }
    
    /**
     * Does nothing before the topic table exists. Otherwise it clears the table and, for a
     * summary, asks the plugin for the topics of its node name (second argument null), adding each
     * one as a row. A wait cursor shows during the call and is released in finally even if the
     * call throws.
     */
    protected void displayTopics(Object data) {
        if (m_gsTable == null) {
            return;
        }
        JWaitCursor waiter = new JWaitCursor(MgmtConsole.getMgmtConsole());
        try {
            // clear the current table
            ((IModelTableModel)m_gsTable.getModel()).clear();
            
            if (data != null) {
                List list = ((GlobalSubscriptionsRuntimePlugin)getPlugin()).getSubscriptionTopics(((IRemoteSubscriptionSummary)data).getNodeName(), null);
                if (list != null && list.size() > 0) {
	                IModelTableModel dm = (IModelTableModel)m_gsTable.getModel();
	                for (Iterator it = list.iterator(); it.hasNext(); ) {
	                    // List elements are cast to String, which is the entry type
	                    // StringTableColumn.TOPIC displays.
	                    String entry = (String)it.next();
	                    dm.addRow(entry);    
	                }    
                }
            }
        }
        finally {
            waiter.release();
        }
    }
    
    /**
     * Reconcile nodes that have global subscriptions
     */
    public class ReconcileNodesAction extends BasicPluginAction {
        /**
         * The resource key names this action's label and related resources.
         */
        public ReconcileNodesAction(final IPlugin mqDestRuntime) {
            super(mqDestRuntime, "runtime.gs.reconcile");
        }
        public void actionPerformed(ActionEvent e) {
            // The action acts only on the first selected row, even when several are selected.
            int [] rows = getTable().getSelectedRows();
            if (rows.length > 0){
				int btn = JOptionPane.showConfirmDialog(
					getContext().getMgmtConsole(), 
					"Are you sure you want to reconcile the selected subscription?",
					"Reconcile Global Subscription",
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

				// Only YES confirms; closing the dialog cancels like NO.
				if (btn == JOptionPane.YES_OPTION) {
					// The node name of the first selected row is wrapped in a list for
					// reconcileSubscription, and refresh then reloads the view.
					List ids = new ArrayList();
					ids.add(((IRemoteSubscriptionSummary)((IModelTableModel)getTable().getModel())
						.getRowModel(rows[0])).getNodeName());
					((GlobalSubscriptionsRuntimePlugin)getPlugin()).reconcileSubscription(ids);
					((GlobalSubscriptionsRuntimePlugin)getPlugin()).refresh();
				}
			}
		}
	}
	
    /**
     * Delete nodes that have global subscriptions
     */
    public class DeleteNodesAction extends BasicPluginAction {
        /**
         * The resource key names this action's label and related resources.
         */
        public DeleteNodesAction(final IPlugin mqDestRuntime) {
            super(mqDestRuntime, "runtime.gs.delete");
        }
        public void actionPerformed(ActionEvent e) {
            // Like reconcile, the action acts only on the first selected row.
            int [] rows = getTable().getSelectedRows();
            if (rows.length > 0){
				int btn = JOptionPane.showConfirmDialog(
					getContext().getMgmtConsole(), 
					"Are you sure you want to delete the selected subscription?",
					"Delete Global Subscription",
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

				// Only YES confirms; closing the dialog cancels like NO.
				if (btn == JOptionPane.YES_OPTION) {
					// The first selected row's node name is wrapped in a list for
					// deleteSubscription, and refresh then reloads the view.
					List ids = new ArrayList();
					ids.add(((IRemoteSubscriptionSummary)((IModelTableModel)getTable().getModel())
						.getRowModel(rows[0])).getNodeName());
					((GlobalSubscriptionsRuntimePlugin)getPlugin()).deleteSubscription(ids);
					((GlobalSubscriptionsRuntimePlugin)getPlugin()).refresh();
				}
			}
		}	
	}
}
