/*
 * Table pane that lists global queue advertisements, one row per route data object, with routing
 * node and global queue columns, fetched through the owning
 * GlobalQueueAdvertisementsRuntimePlugin. The filter panel added at the bottom supplies the queue
 * prefix each time rows are loaded. Its location 3 menu offers two actions. Delete sends the
 * selected rows to the plugin and then refreshes the node. Refresh refetches each selected row by
 * queue name and swaps it in place.
 */
package com.bradetec.mq.gui.runtime;

import com.bradetec.ma.gui.table.IModelTableModel;
import com.bradetec.ma.gui.table.ObjectColumn;
import com.bradetec.ma.gui.util.BasicPluginAction;
import com.bradetec.ma.gui.util.JBasicMenuItem;
import com.bradetec.ma.gui.util.JRowTable;
import com.bradetec.ma.gui.util.ResourceManager;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.mq.common.runtime.IGlobalQueueRouteData;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.table.TableColumn;

public class GlobalQueueAdvertisementsRuntimePluginContentPane extends ChildRuntimePluginContentPane
{
    public GlobalQueueAdvertisementsRuntimePluginContentPane(final IPlugin plugin)
    {
        super(plugin);
        add(createFilterPanel(), BorderLayout.SOUTH);
    }
    
    public TableColumn[] getColumns()
    {
        String routingNode = ResourceManager.getString(getClass(), "GlobalQueueAdvertisementsRuntimePluginContentPane." + "RoutingNodeColumnHeading");
        String globalQueue = ResourceManager.getString(getClass(), "GlobalQueueAdvertisementsRuntimePluginContentPane." + "GlobalQueueColumnHeading");

        // Model indexes 0 and 1 match the ROUTINGNODE and GLOBALQUEUE ids, and both columns start
        // at width 50; header text comes from resource keys prefixed with the class name.
        return new TableColumn[] {
            new StringTableColumn(0,
				routingNode,
                StringTableColumn.ROUTINGNODE,
                50),
            new StringTableColumn(1,
                globalQueue,
                StringTableColumn.GLOBALQUEUE,
                50)
        };
    }

    protected List getRowModel(
        final IPlugin plugin)
    {
        String queueFilter = null;
        // When there is no prefix field the filter stays null and is passed on as is; otherwise
        // its text is read and focus goes back to the field.
        if (m_prefixTextField != null)
        {
        	queueFilter = m_prefixTextField.getText();
        	m_prefixTextField.requestFocus();
        }	
    	return ((GlobalQueueAdvertisementsRuntimePlugin) plugin)
            .getGlobalQueueAdvertisements(queueFilter);
    }

    public JComponent[] getMenuItems(final int location)
    {
        JComponent menuItems[] = null;
        // Only location 3 gets items; every other location returns null.
        if (location == 3)
        {
            menuItems = new JComponent [] {              
                new JBasicMenuItem(
                    new GlobalQueueAdvertisementsRuntimePluginContentPane.DeleteAdvertisementsAction(getPlugin(),
                        "GlobalQueueAdvertisementsRuntimePluginContentPane.DeleteAdvertisements")),
                new JSeparator(),
                new JBasicMenuItem(
                    new GlobalQueueAdvertisementsRuntimePluginContentPane.RefreshSelectionsAction(getPlugin(),
                        "ChildRuntimePluginContentPane.RefreshSelections", getTable()))
          };  
        }  
        return menuItems;
    }


    public class DeleteAdvertisementsAction extends BasicPluginAction
    {
        public DeleteAdvertisementsAction(
	        final IPlugin plugin,
    	    final String key)
        {
            super(plugin, key);
        }
        
        public void actionPerformed(final ActionEvent ae)
        {
            // Rows are collected in selection order and sent as one list, so a single call deletes
            // every selected advertisement; with no selection nothing is sent.
            int[] rows = getTable().getSelectedRows();
            if (rows.length > 0)
            {
                ArrayList filters = new ArrayList(rows.length);
                for (int i = 0; i < rows.length; i++)
                {
                	IModelTableModel tm = (IModelTableModel)getTable().getModel();
                	IGlobalQueueRouteData rd = (IGlobalQueueRouteData)tm.getRowModel(rows[i]);
                    filters.add(rd);   
                }

                // Deletion and refresh happen only when at least one row was selected, and the
                // refresh runs after the delete call returns.
                if (filters.size() > 0)
                {
                	((GlobalQueueAdvertisementsRuntimePlugin) getPlugin()).deleteGlobalQueueAdvertisements(filters);
                	((GlobalQueueAdvertisementsRuntimePlugin) getPlugin()).refresh();
                }
            }
        }
    }
    
	public class RefreshSelectionsAction extends BasicPluginAction
	{
	    /**
	     * Table whose selection drives the refresh; when it is null the action does nothing.
	     */
	    protected JRowTable m_table;
		public RefreshSelectionsAction(
			final IPlugin plugin,
			final String key,
			final JRowTable table)
		{
			super(plugin, key);
			m_table = table;
		}
	        
		public void actionPerformed(final ActionEvent ae)
		{
	
			if (m_table != null)
			{
				int[] rows = m_table.getSelectedRows();
				if (rows.length > 0)
				{
					for (int i = 0; i < rows.length; i++)
					{
						// Replace the selected row with the freshly fetched advertisement from the same routing node
						IModelTableModel tm = (IModelTableModel)getTable().getModel();
						IGlobalQueueRouteData rd = (IGlobalQueueRouteData)tm.getRowModel(rows[i]);
						// The queue name is used as the filter, so several advertisements may come
						// back; only the one from the row's routing node and queue replaces the row.
						List refreshedAdvertisements = ((GlobalQueueAdvertisementsRuntimePlugin) getPlugin()).getGlobalQueueAdvertisements(rd.getGlobalQueueName());
						Object refreshed = null;
						if (refreshedAdvertisements != null)
						{
							for (int j = 0; j < refreshedAdvertisements.size() && refreshed == null; j++)
							{
								IGlobalQueueRouteData candidate = (IGlobalQueueRouteData)refreshedAdvertisements.get(j);
								// String.valueOf turns a null name into the text null, so null
								// fields compare without throwing; for a row A/Q the filter Q may
								// return A/Q and B/Q, only A/Q is taken, and the loop stops at the
								// first match.
								if (String.valueOf(rd.getRoutingNode()).equals(String.valueOf(candidate.getRoutingNode()))
									&& String.valueOf(rd.getGlobalQueueName()).equals(String.valueOf(candidate.getGlobalQueueName())))
								{
									refreshed = candidate;
								}
							}
						}
						// A row whose advertisement no longer matches anything is left as it was rather
						// than removed.
						if (refreshed != null)
						{	            				            		
							// The row's current index is looked up from its model object, and
							// deleting then inserting at that index keeps the refreshed row in the
							// same place.
							int selectedRow = tm.getIndexOf(rd);
							tm.deleteRow(selectedRow);
							tm.insertRow(refreshed, selectedRow);				
						}
					}
				}
			}
		}
	}
	
	class StringTableColumn extends ObjectColumn
	{
	    public static final int ROUTINGNODE = 0;
	    public static final int GLOBALQUEUE = 1;
	    private int m_id;	    
		public StringTableColumn(
			final int modelIndex,
			final String headerValue,
			final int id,
			final int width)
		{
			super(modelIndex, headerValue, width);
			m_id = id;
		}
			
		/**
		 * Objects that are not route data and unknown ids both give an empty string, while a null
		 * getter result is returned as null.
		 */
		public Object getColumnValue(final Object obj)
		{
			if (obj != null && obj instanceof IGlobalQueueRouteData)
			{
				IGlobalQueueRouteData filter = (IGlobalQueueRouteData)obj;
				final String value;
				switch (m_id)
				{
					case ROUTINGNODE:
						value = filter.getRoutingNode();
						break;
					case GLOBALQUEUE:
						value = filter.getGlobalQueueName();
						break;
					default:
						value = "";
						break;
					}	// end switch
					
					return value;
			}
			return "";
		}
	}
}
