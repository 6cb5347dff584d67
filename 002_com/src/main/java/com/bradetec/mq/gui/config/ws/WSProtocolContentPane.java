/*
 * Shows the URL endpoint entries of a WS protocol plugin as a four-column, single-selection table
 * with Delete and Properties menu actions. getRowModel wraps the plugin's DIRECT_URL_MAP attribute
 * in a ConfigBeanModel, and URLTableColumn reads each row's URL, delivery mode, destination name
 * and destination type from it. Delete removes the selected entry from the stored map and its
 * matching bean over one transacted connection, then refreshes the plugin. Properties opens the
 * endpoint dialog for the selected row and repaints that row when the dialog closes with command
 * 0.
 */
package com.bradetec.mq.gui.config.ws;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.config.AbstractConfigPlugin;
import com.bradetec.ma.gui.table.ConfigBeanTableContentPane;
import com.bradetec.ma.gui.table.ConfigElementTableCellRenderer;
import com.bradetec.ma.gui.table.IModelTableModel;
import com.bradetec.ma.gui.table.ObjectColumn;
import com.bradetec.ma.gui.util.BasicGuiAction;
import com.bradetec.ma.gui.util.JBasicMenuItem;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IConfigPlugin;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.IConfigType;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

/**
 * JTable content pane containing WS URL endpoints.  The Plugin type of this content pane is
 * IConfigPlugin and is this content pane shows properties of a WSProtocolPlugin.
 * 
 * 
 *
 */

public class WSProtocolContentPane extends ConfigBeanTableContentPane 
{

	/**
	 * Constructor.  Allows only single selection mode.
	 */
	public WSProtocolContentPane(IPlugin plugin)
	{
		super(plugin);
		getTable().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	}
	
	/**
	 * Gets a ConfigBeanModel over the URL map so that the attribute map can be displayed
	 * appropriately as a Table.  
	 */
	protected ConfigBeanModel getRowModel(IPlugin plugin)
	{  
		// The cast sits outside the try, so a plugin that is not an IConfigPlugin throws
		// ClassCastException to the caller.
		IConfigPlugin configPlugin = (IConfigPlugin)plugin;
	
		//get DIRECT_URL_MAP for this WS protocol.
        ConfigBeanModel model = (ConfigBeanModel)configPlugin.getModel();
        try
        {
            // The map comes from the plugin's current model data, not from a fresh server load.
            IAttributeMap map = (IAttributeMap)model.getData().getAttribute(WSProtocolPlugin.DIRECT_URL_MAP);
            // Describes a single map entry; it is looked up on the plugin's own type.
            IAttributeDescription directURLMapItem = model.getType().getAttributeDescription(WSProtocolPlugin.DIRECT_URL_MAP_ITEM);  
            
            // Only the last path component of DIRECT_URL_MAP is passed as the model name.
            return new ConfigBeanModel(map, directURLMapItem, WSProtocolPlugin.DIRECT_URL_MAP.getLastComponent());
        }
        catch(Exception e)
        {
	        // Any failure, such as a missing or wrongly typed attribute, is shown to the user, and
	        // null is then returned as the row model.
	        MgmtConsole.displayMessage(4, "Could not get table model.", e, false);
        }
        
        return null;
    }
	
	public TableColumn[] getColumns()
	{
	    // Each model index matches its column ID, and the last argument is the preferred width in
	    // percent.
	    URLTableColumn column0 = new URLTableColumn(0, "URL Extension", URLTableColumn.COLUMN_URL_EXTENSION, 30);
	    URLTableColumn column1 = new URLTableColumn(1, "Mode", URLTableColumn.COLUMN_MODE, 25);
	    URLTableColumn column2 = new URLTableColumn(2, "Destination", URLTableColumn.COLUMN_DESTINATION_NAME, 25);
	    URLTableColumn column3 = new URLTableColumn(3, "Type", URLTableColumn.COLUMN_DESTINATION_TYPE, 25);
	    
	    TableColumn[] columns = {column0, column1, column2, column3};
	    return columns;
	}
	
	public JComponent[] getMenuItems(int which)
	{
	    BasicGuiAction action;
	    // Menu slot 4 gets Delete and slot 3 gets Properties; any other slot returns null.
	    if(which == 4)
	    {
		    action = new DeleteAction();
		    return new JComponent[] { new JBasicMenuItem(action) };
		}
	    else if(which == 3)
	    {
		    action = new PropertiesAction();
		    return new JComponent[] { new JBasicMenuItem(action) };
	    }
	    return null;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	//The following nested classes are used for this table...
	//////////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Column class
	 */
	class URLTableColumn extends ObjectColumn
	{
	    public static final int COLUMN_URL_EXTENSION = 0;
		public static final int COLUMN_MODE = 1;
		public static final int COLUMN_DESTINATION_NAME = 2;
		public static final int COLUMN_DESTINATION_TYPE = 3;
		
		/**
		 * Selects which attribute getColumnValue reads; it is set once, in the constructor.
		 */
		private int m_columnID;
		
	    public URLTableColumn(int modelIndex, String titleCode, int columnID, int preferredWidthPercentage)
	    {
	    	super(modelIndex, titleCode, preferredWidthPercentage);
	    	m_columnID = columnID;
	    	// Only the URL extension column gets a renderer bound to the endpoint type and its URL
	    	// attribute.
	    	if(m_columnID == COLUMN_URL_EXTENSION)
	    		setCellRenderer(new ConfigElementTableCellRenderer("MQ_WS_PROTOCOL_URL_ENDPOINT", WSProtocolPlugin.DIRECT_URL_URL));
		}

	    public Object getColumnValue(Object object)
	    {
		    // A row that is not a ConfigBeanModel shows the empty string; a model row shows its
		    // attribute cast to String.
		    String val = new String("");
		    if(object != null && object instanceof ConfigBeanModel)
		    {
			    ConfigBeanModel m = (ConfigBeanModel)object;

            	// An unknown column ID falls through to default and keeps the empty string.
            	switch(m_columnID)
            	{
            	case COLUMN_URL_EXTENSION:
            	    val = (String)m.getData().getAttribute(WSProtocolPlugin.DIRECT_URL_URL);
            	    break;
            	case COLUMN_MODE:
					val = (String)m.getData().getAttribute(WSProtocolPlugin.DIRECT_URL_DELIVERY);
					break;
            	case COLUMN_DESTINATION_NAME:
					val = (String)m.getData().getAttribute(WSProtocolPlugin.DIRECT_URL_DEST_NAME);
					break;
            	case COLUMN_DESTINATION_TYPE:
					val = (String)m.getData().getAttribute(WSProtocolPlugin.DIRECT_URL_DEST_TYPE);
            		break;
            	default:
            		break;
            	}
		    }
		    return val ;    
	    }
  	} 
	
	/**
	 * Delete action. 
	 */
	class DeleteAction extends BasicGuiAction
	{
		public DeleteAction()
		{  super("edit.delete"); }
		
		public void actionPerformed(ActionEvent e)
		{
			int dialogAnswer = MgmtConsole.getMgmtConsole().showConfirmDialog("Are you sure you want to delete the selected url?", "Remove WS URL Endpoints", JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION);
			// Any answer other than Yes returns before anything is read or changed.
			if(dialogAnswer != JOptionPane.YES_OPTION)
				return;
			int row = getTable().getSelectedRow();
			IModelTableModel model = (IModelTableModel)getTable().getModel();
			ConfigBeanModel cbbModel = (ConfigBeanModel)model.getRowModel(row);
			// The view name is both the entry's key in the URL map and the last path segment of
			// its bean, as used below.
			String name = cbbModel.getViewName();
			
			//Refresh and change config 
			try
			{
			    IConfigPlugin plugin = (IConfigPlugin)getPlugin();
			    
			    // The map update and the bean removal share one connection, so they are committed
			    // together when the server is transacted.
			    IConfigServer server = plugin.getPluginContext().getConfigContext().getConfigServer().connectTransacted();
			    // The bean is reloaded from the server rather than taken from the cached model, so
			    // the removal applies to the stored data.
			    IConfigBean config = (IConfigBean) server.loadConfigElement(((AbstractConfigPlugin)plugin)._getPluginPath());
			    
			    //delete from table
   			    IAttributeMap map = (IAttributeMap)config.getAttribute(WSProtocolPlugin.DIRECT_URL_MAP);
			    map.removeAttribute(name);
			    // The map is stored first; only then is the child bean at plugin path + "/" + name
			    // removed.
			    server.storeConfigElement(config);
			    
			    //delete corresponding bean
			    server.removeConfigElement(plugin.getPluginPath() + "/" + name);
			    if(server.isTransacted())
			    	server.commit();
			    // Runs only if every server call above succeeded; a ConfigServiceException skips
			    // the refresh and is reported instead.
			    plugin.refresh();
			}	
			catch(ConfigServiceException cse)
			{
				MgmtConsole.displayMessage(4, "Error in DeleteAction.", cse, true);
			}
		}
	}
	
	/**
	 * Properties action
	 */
	class PropertiesAction extends BasicGuiAction
	{
		public PropertiesAction()
		{
			super("edit.properties");
		}
		
		public void actionPerformed(ActionEvent e)
		{
			int row = getTable().getSelectedRow();
			JTable t = getTable();
			IModelTableModel model = (IModelTableModel)t.getModel();
			ConfigBeanModel urlMap = (ConfigBeanModel)model.getRowModel(row);
			IConfigPlugin plugin = (IConfigPlugin)getPlugin();
			try
			{
				// The endpoint type is loaded at the same config version as the plugin, and the
				// dialog is built from that type.
				IConfigType nextAvailableType = plugin.getPluginContext().getConfigContext().getConfigServer().loadConfigType("MQ_WS_PROTOCOL_URL_ENDPOINT", plugin.getAttributes().getConfigVersion());
				JWSURLEndpointDlg dlg = new JWSURLEndpointDlg(MgmtConsole.getMgmtConsole(), "ws-protocol-url", nextAvailableType);
				dlg.editInstance(getPlugin(), urlMap, false);
				dlg.setVisible(true);
				// Only close command 0 leads to a repaint of the single edited row; any other
				// result leaves the table unchanged.
				if(dlg.getCloseCommand() == 0)
				{
					//refresh this row
                    ((AbstractTableModel)model).fireTableRowsUpdated(row, row);
				}
			}
			catch(Exception ex)
			{
				 MgmtConsole.displayMessage(4, "Error in PropertiesAction.", ex, true);
			}
		}
	}
}
