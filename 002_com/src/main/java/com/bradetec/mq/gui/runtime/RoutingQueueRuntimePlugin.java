/*
 * Shows routing statistics for a broker as a two-column table of routing node names and message
 * counts. The plugin allows pane creation only when the parent broker's state and permission check
 * allow it, as QueuesRuntimePlugin does. It fetches rows by forwarding getRoutingStatistics with
 * the prefix filter text to its parent. The inner content pane calls getStatistics on every reload
 * and shows the list unfiltered, and the two column classes map each IRoutingStatistic row to a
 * cell.
 */
package com.bradetec.mq.gui.runtime;

import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.gui.runtime.AbstractRuntimePlugin;
import com.bradetec.ma.gui.table.IContentPane;
import com.bradetec.ma.gui.table.MessageContentPane;
import com.bradetec.ma.gui.table.ObjectColumn;
import com.bradetec.ma.gui.util.ResourceManager;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.mf.common.runtime.IState;
import com.bradetec.mf.common.security.ManagePermissionDeniedException;
import com.bradetec.mq.common.runtime.IRoutingStatistic;

import java.awt.BorderLayout;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.table.TableColumn;

public class RoutingQueueRuntimePlugin extends AbstractRuntimePlugin 
{
	public RoutingQueueRuntimePlugin( IPluginContext context, String type, Map attributes )
	{
		super( context, type, attributes );
	}
	
 	/* (non-Javadoc)
	 * @see com.bradetec.ma.plugin.IPlugin#expand()
	 */
	public boolean expand() 
	{
		return false;
	}

 	/* (non-Javadoc)
	 * @see com.bradetec.ma.plugin.IPlugin#getPropSheetDialog()
	 */
	public JPropSheetDialog getPropSheetDialog() 
	{
		return null;
	}

	/* (non-Javadoc)
	 * @see com.bradetec.ma.plugin.IPlugin#createPluginContentPane()
	 */
	public IContentPane createPluginContentPane() 
	{
		IContentPane retVal = null;
		// The parent must be a BrokerRuntimePlugin. With no broker state, or state code 1, null is
		// returned without any permission check.
		BrokerRuntimePlugin broker = (BrokerRuntimePlugin)getParent();
		IState brokerState = broker.getAttributes().getState();
		if (brokerState != null && brokerState.getState() != 1)
		{
			boolean granted = false;
			try
			{

				// A thrown ManagePermissionDeniedException gives the permission message; a plain
				// false gives the standby/waiting message.
				granted = broker.isActivityAllowed();
			}
			catch(ManagePermissionDeniedException me)
			{
				return new MessageContentPane(this, "You do not have permission to get this information");
			}
			if (granted)
			{
				retVal = new RoutingQueueRuntimeContentPane(this); 
			}
			else
			{
				retVal = new MessageContentPane(this,
						"Broker in 'Standby' or 'Waiting' state - Broker operations can be viewed on the peer broker");
			}
		}
		return retVal;
	}

	/**
	 * @param queuePattern
	 * @return List of IRoutingStatistic elements
	 */
	public List getStatistics(String queuePattern)
	{
		// Forwarded to the parent under the action name getRoutingStatistics; the pattern is null
		// when the pane has no prefix field.
		return (List)((AbstractRuntimePlugin)getParent()).invokeAction("getRoutingStatistics", 
																		 new Object[] { queuePattern },
																		 new String[] { String.class.getName() });
	}

	public JComponent[] getMenuItems( int menuType) 
	{
		JComponent[] retVal = null;
		// Only menu type 5 returns the superclass items; every other type returns null.
		switch (menuType )
		{
			case 5:
			{
				retVal = super.getMenuItems( menuType );
			}
			break;
		}
		return retVal;
	}

	/**
	 * Declared as an inner class, so each pane is tied to the plugin instance that creates it;
	 * getRowModel still casts its argument to get the statistics.
	 */
	public class RoutingQueueRuntimeContentPane extends ChildRuntimePluginContentPane
	{
		public RoutingQueueRuntimeContentPane( IPlugin plugin) 
		{
			super( plugin );
			add( createFilterPanel(), BorderLayout.SOUTH );		
		}

		/* (non-Javadoc)
		 * @see com.bradetec.ma.gui.table.AbstractTableContentPane#getColumns()
		 */
		public TableColumn[] getColumns() 
		{
			String str1 = ResourceManager.getString( this.getClass(), "runtime.routing_queue.table.column.name");
			String str2 = ResourceManager.getString( this.getClass(), "runtime.routing_queue.table.column.count");
	
			// Two columns of equal preferred width: routing node name at index 0 and message count
			// at index 1.
			TableColumn[] retVal = new TableColumn[] 
					{	new NameTableColumn( 0, str1, 50),
						new CountTableColumn( 1, str2, 50)};
			return retVal;
		}

		/**
		 * @return the text of the prefix filter field, or null if there is none
		 */
		private String getPrefix() 
		{
			String nFilter = null;
			// Each call with a field present also returns focus to that field.
			if (m_prefixTextField != null)
			{
				nFilter = m_prefixTextField.getText();
				m_prefixTextField.requestFocus();
			}
			return nFilter;
		}

		protected List getRowModel(IPlugin plugin) 
		{
			getPrefix();

			// The list from getStatistics is shown as returned: nothing is filtered out here, and
			// a null result passes straight through.
			return ((RoutingQueueRuntimePlugin)plugin).getStatistics(getPrefix());
		}
		
		/* (non-Javadoc)
		 * @see com.bradetec.ma.gui.table.AbstractTableContentPane#getMenuItems(int)
		 */
		public JComponent[] getMenuItems(int menuType) 
		{
			JComponent[] retVal = null;
			// Same menu rule as the plugin: only type 5 gets the superclass items.
			switch (menuType)
			{
				case 5:
				{
					retVal = super.getMenuItems(menuType);
				}
				break;
			}
			return retVal;
		}
	}

	class NameTableColumn extends ObjectColumn
	{
		public NameTableColumn(int columnIndex, String headerValue, int preferredWidth )
		{
			super( columnIndex, headerValue, preferredWidth );
		}
		/* (non-Javadoc)
		 * @see com.bradetec.ma.gui.table.ObjectColumn#getColumnValue(java.lang.Object)
		 */
		public Object getColumnValue(Object rowValue) 
		{
			// Null rows, or rows that are not IRoutingStatistic, give null.
			if (rowValue == null || (!(rowValue instanceof IRoutingStatistic)))
			{
				return null;
			}
			IRoutingStatistic data = (IRoutingStatistic)rowValue;
			return data.getRoutingNodeName();
		}
	}

	class CountTableColumn extends ObjectColumn
	{
		public CountTableColumn(int columnIndex, String headerValue, int preferredWidth )
		{
			super( columnIndex, headerValue, preferredWidth );
		}
		/* (non-Javadoc)
		 * @see com.bradetec.ma.gui.table.ObjectColumn#getColumnValue(java.lang.Object)
		 */
		public Object getColumnValue(Object rowValue) 
		{

			if (rowValue == null || (!(rowValue instanceof IRoutingStatistic)))
			{
				return null;
			}
			IRoutingStatistic data = (IRoutingStatistic)rowValue;
			// Message count, boxed as Integer.
			return new Integer(data.getMessageCount());
		}
	}
}
