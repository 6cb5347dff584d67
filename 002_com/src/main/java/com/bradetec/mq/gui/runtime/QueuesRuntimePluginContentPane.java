/*
 * Renders the broker's queues as a four-column table (name, message count, type labels, total
 * size) and offers actions on selected rows. Rows come from getRowModel, which fetches queues
 * through QueuesRuntimePlugin.getQueues using the prefix filter text. It then removes any system
 * or temporary queues that the plugin's toggles hide. The column objects turn each IQueueData row
 * into a cell value. The context menu either clears messages for all selected queues in one call
 * and refreshes, or refetches each selected queue and replaces its row in place.
 */
package com.bradetec.mq.gui.runtime;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.table.IModelTableModel;
import com.bradetec.ma.gui.table.ObjectColumn;
import com.bradetec.ma.gui.util.BasicPluginAction;
import com.bradetec.ma.gui.util.JBasicMenuItem;
import com.bradetec.ma.gui.util.JRowTable;
import com.bradetec.ma.gui.util.ResourceManager;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.mq.common.runtime.IQueueData;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.table.TableColumn;

public class QueuesRuntimePluginContentPane extends ChildRuntimePluginContentPane 
{
	/**
	 * m_id picks which IQueueData property is shown. QUEUE and TYPE only need to differ from each
	 * other, since NumberTableColumn's ids are checked by a different class.
	 */
	class StringTableColumn extends ObjectColumn
	{
		public static final int QUEUE = 0;
		public static final int TYPE = 1;
		
		private int m_id;
		
		public StringTableColumn(int columnIndex, String headerValue, int id, int preferredWidth )
		{
			super( columnIndex, headerValue, preferredWidth );
			m_id = id;
		}
		/* (non-Javadoc)
		 * @see com.bradetec.ma.gui.table.ObjectColumn#getColumnValue(java.lang.Object)
		 */
		public Object getColumnValue(Object rowValue) 
		{
			// Null rows, or rows that are not IQueueData, show as an empty string rather than
			// null.
			if (rowValue == null || (!(rowValue instanceof IQueueData)))
			{
				return "";
			}
			IQueueData data = (IQueueData)rowValue;
			if (m_id == QUEUE)
			{
				return data.getQueueName();
			}
			else
			{
				// For TYPE, labels are joined with ", ". The global/local branch always adds
				// exactly one label, so an IQueueData row never gets empty type text. Example: an
				// exclusive, non-global queue that is also a system queue gives system label,
				// exclusive label, local label. An id other than QUEUE or TYPE gives an empty
				// string.
				StringBuffer txt = new StringBuffer();
				if (m_id == TYPE)
				{
					if (data.isSystemQueue())
					{
						txt.append(ResourceManager.getString(this.getClass(), 
 										"QueuesRuntimePluginContentPane.SystemQueueType"));
					}
					if (data.isTemporaryQueue())
					{
						// The separator is written only after an earlier label, so the text never
						// starts with a comma.
						if (txt.length() > 0)
							txt.append(", ");
						txt.append(ResourceManager.getString(this.getClass(), 
										"QueuesRuntimePluginContentPane.TemporaryQueueType"));
					}
					if (data.isClusteredQueue())
					{
						if (txt.length() > 0)
							txt.append(", ");
						txt.append(ResourceManager.getString(this.getClass(), 
										"QueuesRuntimePluginContentPane.ClusteredQueueType"));
					}
					if (data.isExclusiveQueue())
					{
						if (txt.length() > 0)
							txt.append(", ");
						txt.append(ResourceManager.getString(this.getClass(), 
										"QueuesRuntimePluginContentPane.ExclusiveQueueType"));
					}
					if (data.isGlobalQueue())
					{
						if (txt.length() > 0)
							txt.append(", ");
						txt.append(ResourceManager.getString(this.getClass(), 
 										"QueuesRuntimePluginContentPane.GlobalQueueType"));
					}
					else
					{
						if (txt.length() > 0)
							txt.append(", ");
						txt.append(ResourceManager.getString(this.getClass(), 
 										"QueuesRuntimePluginContentPane.LocalQueueType"));
					}
				}
				return txt.toString();
			}
		}
	}
	
	/**
	 * Numeric cells; unlike the text column, unreadable rows and unknown ids give null here.
	 */
	class NumberTableColumn extends ObjectColumn
	{
		public static final int MESSAGES = 0;
		public static final int SIZE = 1;
		
		private int m_id;
		
		public NumberTableColumn(int columnIndex, String headerValue, int id, int preferredWidth )
		{
			super( columnIndex, headerValue, preferredWidth );
			m_id = id;
		}
		/* (non-Javadoc)
		 * @see com.bradetec.ma.gui.table.ObjectColumn#getColumnValue(java.lang.Object)
		 */
		public Object getColumnValue(Object rowValue) 
		{

			if (rowValue == null || (!(rowValue instanceof IQueueData)))
			{
				return null;
			}
			IQueueData data = (IQueueData)rowValue;
			Integer retVal = null;
			if (m_id == MESSAGES)
			{
				// Message count, boxed as Integer.
				retVal = new Integer(data.getMessageCount());
			}
			else if (m_id == SIZE)
			{
				// SIZE gives a Long when the row reports a total size and the text <UNKNOWN> when
				// it does not, so this column holds both types. Any Throwable from either call is
				// printed and also shown as <UNKNOWN>.
				try
				{
					if (!data.hasTotalMessageSize())
					{
						return "<UNKNOWN>";
					}
					else
					{
						return new Long(data.getTotalMessageSize());
					}
				}
				catch(Throwable e)
				{
					e.printStackTrace();
					return "<UNKNOWN>";
				}
			}
			return retVal;
		}
	}
	
	public QueuesRuntimePluginContentPane( IPlugin plugin ) 
	{
		super( plugin );
		add( createFilterPanel(), BorderLayout.SOUTH );		
	}

	/* (non-Javadoc)
	 * @see com.bradetec.ma.gui.table.AbstractTableContentPane#getColumns()
	 */
	public TableColumn[] getColumns() 
	{
		String str1 = ResourceManager.getString( this.getClass(), 
				"QueuesRuntimePluginContentPane.QueueColumnHeading");
		String str2 = ResourceManager.getString( this.getClass(), 
				"QueuesRuntimePluginContentPane.MessagesColumnHeading");
		String str3 = ResourceManager.getString( this.getClass(), 
				"QueuesRuntimePluginContentPane.TypeColumnHeading");
		String str4 = ResourceManager.getString( this.getClass(), 
				"QueuesRuntimePluginContentPane.MessageSizeColumnHeading");

		// Column indices 0 to 3 fix the order: name, messages, type, size. The last argument is
		// the preferred width.
		TableColumn[] retVal = new TableColumn[]
				{	
						new StringTableColumn( 0,str1,StringTableColumn.QUEUE, 60),
						new NumberTableColumn( 1,str2,NumberTableColumn.MESSAGES, 20),
						new StringTableColumn( 2,str3,StringTableColumn.TYPE, 20),
						new NumberTableColumn( 3,str4,NumberTableColumn.SIZE, 30) };
		return retVal;
	}
	
	/* (non-Javadoc)
	 * @see com.bradetec.ma.gui.table.AbstractTableContentPane#filterData(boolean)
	 */
	public void filterData(boolean doFilter)
	{
		// Reloads everything through getRowModel. Which queues are hidden comes from the plugin's
		// flags at that moment, so the argument is not read here.
		setTableData(getPlugin());
	}

	protected List getRowModel( IPlugin plugin )
	{
		// Without a prefix field the pattern stays null; when the field exists, focus is returned
		// to it on every fetch.
		String nFilter = null;
		if (m_prefixTextField != null)
		{
			nFilter = m_prefixTextField.getText();
			m_prefixTextField.requestFocus();
		}

		List aQueues = ((QueuesRuntimePlugin)plugin).getQueues(nFilter);
		// Removal works in place on the list from getQueues, so that list must support
		// Iterator.remove. A queue that is both system and temporary is dropped when either kind
		// is hidden. Example with the defaults (system shown, temporary hidden): a temporary queue
		// is removed and a plain system queue stays. A null or empty list is returned unchanged.
		if (aQueues != null && aQueues.size() > 0)
		{
			Iterator iter = aQueues.iterator();
			while(iter.hasNext())
			{
				IQueueData nQueue = (IQueueData)iter.next();
				if ((nQueue.isSystemQueue() && !((QueuesRuntimePlugin)plugin).isSystemQueues()) ||
					(nQueue.isTemporaryQueue() && !((QueuesRuntimePlugin)plugin).isTemporaryQueues()))
				{
					iter.remove();
				}
			}
		}
		return aQueues;
	}

	/* (non-Javadoc)
	 * @see com.bradetec.ma.gui.table.AbstractTableContentPane#getMenuItems(int)
	 */
	public JComponent[] getMenuItems(int menuType) 
	{
		JComponent[] retVal = null;

		// Only menu type 3 yields items: clear messages, a separator, and refresh of the selected
		// rows. Other types give null.
		switch (menuType)
		{
			case 3:
			{
				IPlugin plugin = getPlugin();
				retVal = new JComponent[] { new JBasicMenuItem( new DeleteMessagesAction( plugin, 
										"QueuesRuntimePluginContentPane.DeleteMessages")),
											new JSeparator(),
										new JBasicMenuItem( new RefreshSelectionsAction( plugin, 
										"ChildRuntimePluginContentPane.RefreshSelections", getTable())) };
			}
			break;
		}
		return retVal;
	}

	public class RefreshSelectionsAction extends BasicPluginAction
	{
		/**
		 * Table whose selected rows are refreshed; when it is null the action does nothing.
		 */
		protected JRowTable m_table;
		
		public RefreshSelectionsAction(IPlugin plugin, String resource, JRowTable table)
		{
			super( plugin, resource);
			m_table = table;
		}
        public void actionPerformed( ActionEvent ev1 )
		{
			if (m_table != null)
			{
				int aSelected[] = m_table.getSelectedRows();
				if (aSelected.length > 0)
				{
					IModelTableModel model = (IModelTableModel)getTable().getModel();
					for (int ii = 0; ii  < aSelected.length; ii++)
					{
						// Makes one getQueues call per selected row, with the row's own queue name
						// as the pattern. The result is scanned for an entry whose name equals the
						// row's name, and the first such entry is used.
						IQueueData data = (IQueueData)model.getRowModel(aSelected[ii]);
						List aQueues = ((QueuesRuntimePlugin)getPlugin()).getQueues(data.getQueueName());
						Object match = null;
						for (int jj = 0; aQueues != null && jj < aQueues.size(); jj++)
						{
							if (data.getQueueName().equals(((IQueueData)aQueues.get(jj)).getQueueName()))
							{
								match = aQueues.get(jj);
								break;
							}
						}
						if (match != null)
						{
							// The fetched object replaces the old one at the same index, so the
							// row keeps its position.
							int nIndex = model.getIndexOf(data);
							model.deleteRow(nIndex);
							// Only the exact name match is used; if the queue no longer exists the old
							// row is kept unchanged.
							model.insertRow(match, nIndex);
						}
					}
				}
			}
		}
   }
	
	public class DeleteMessagesAction extends BasicPluginAction
	{
		public DeleteMessagesAction(IPlugin plugin, String resource)
		{
			super( plugin, resource);
		}
        public void actionPerformed( ActionEvent ev1 )
		{
			// Nothing is deleted unless the user answers Yes.
			int nOption = MgmtConsole.getMgmtConsole().showConfirmDialog(  
					"Are you sure you want to clear messages?", 
					 "Clear Messages",
					  JOptionPane.QUESTION_MESSAGE, 
					   JOptionPane.YES_NO_OPTION );
			if (nOption == JOptionPane.YES_OPTION)
			{
				int aSelected[] = getTable().getSelectedRows();
				if (aSelected.length > 0)
				{
					// The names of all selected rows are gathered so that a single
					// deleteQueueMessages request covers them, and the plugin is refreshed
					// afterwards. An empty selection sends nothing.
					ArrayList list = new ArrayList(aSelected.length);
					for (int ii = 0; ii  < aSelected.length; ii++)
					{
						IQueueData data = (IQueueData)
							((IModelTableModel)getTable().getModel()).getRowModel(aSelected[ii]);
							list.add(new String(data.getQueueName()));
					}
					if (list.size() > 0)
					{
						((QueuesRuntimePlugin)getPlugin()).deleteQueueMessages(list);
						((QueuesRuntimePlugin)getPlugin()).refresh();
					}
				}
			}
		}
    }

}
