/*
 * Shows prepared XA branches as a three-column table and lets the user commit or roll back the
 * selected ones. Rows come from the owning XATransactionsRuntimePlugin, and each row is an
 * IPreparedXABranchData rendered by StringTableColumn. The commit and rollback actions share one
 * path. They read the selected rows, ask for confirmation with wording chosen by selection size,
 * collect each row's TID, pass the array to the plugin, then call refresh on it.
 */
package com.bradetec.mq.gui.runtime;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.table.IModelTableModel;
import com.bradetec.ma.gui.table.ObjectColumn;
import com.bradetec.ma.gui.table.ObjectListContentPane;
import com.bradetec.ma.gui.util.BasicPluginAction;
import com.bradetec.ma.gui.util.JBasicMenuItem;
import com.bradetec.ma.gui.util.ResourceManager;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.mq.common.runtime.IPreparedXABranchData;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.table.TableColumn;

public class XATransactionsRuntimePluginContentPane extends ObjectListContentPane
{
	public XATransactionsRuntimePluginContentPane(IPlugin plugin)
	{
		super(plugin);
	}

	/**
	 * Column whose m_id selects which branch field to show. getColumns passes the same constant as
	 * both the column index and the id.
	 */
	class StringTableColumn extends ObjectColumn
	{
		private int m_id;
		
		public static final int BRANCHID = 0;
		public static final int USER = 1;
		public static final int APPLICATIONID = 2;
		
		public StringTableColumn(int index, String heading, int id, int width )
		{
			super(index, heading, width );
			m_id = id;
		}

		/**
		 * Returns an empty string for a null row, a row that is not IPreparedXABranchData, or an
		 * id outside the three constants. Otherwise it returns the chosen getter's value; for
		 * example, id USER returns getUser().
		 */
		public Object getColumnValue(Object rowModel)
		{
			if (rowModel == null || (rowModel instanceof IPreparedXABranchData) == false)
			{
				return "";
			}

			IPreparedXABranchData branch =  (IPreparedXABranchData)rowModel;
			String columnValue = "";
			switch (m_id)
			{
			case BRANCHID:
				columnValue = branch.getBranchXID();
				break;
			case USER:
				columnValue = branch.getUser();
				break;
			case APPLICATIONID:
				columnValue = branch.getAppID();
				break;
			}
			return columnValue;
		}
	}


	/**
	 * Headings come from the resources keyed by this class. Widths 40, 30 and 30 are passed to
	 * ObjectColumn for the branch, user and application columns.
	 */
	public TableColumn[] getColumns()
	{
		TableColumn[] tableColumns = new TableColumn[3];

		String branchIDHeader =
			ResourceManager.getString(
				getClass(),
				"XATransactionsRuntimePluginContentPane.BranchIDColumnHeading");

		String userHeader =
			ResourceManager.getString(
				getClass(),
				"XATransactionsRuntimePluginContentPane.UserColumnHeading");

		String appIDHeader =
			ResourceManager.getString(
				getClass(),
				"XATransactionsRuntimePluginContentPane.ApplicationIDColumnHeading");

		tableColumns[0] = new StringTableColumn(StringTableColumn.BRANCHID, branchIDHeader, StringTableColumn.BRANCHID, 40);
		tableColumns[1] = new StringTableColumn(StringTableColumn.USER, userHeader, StringTableColumn.USER, 30);
		tableColumns[2] = new StringTableColumn(StringTableColumn.APPLICATIONID, appIDHeader, StringTableColumn.APPLICATIONID, 30);

		return tableColumns;
	}

	/**
	 * Assumes the pane belongs to an XATransactionsRuntimePlugin; any other plugin type fails the
	 * cast.
	 */
	protected List getRowModel(IPlugin parent)
	{
		XATransactionsRuntimePlugin plugin = (XATransactionsRuntimePlugin)parent;
		return plugin.getPreparedXABranches();
	}

	/**
	 * Only context flag 3 yields the two items, commit first and rollback second. Each item wraps
	 * a new action bound to this pane's plugin and a resource key.
	 */
	public JComponent[] getMenuItems(int contextFlag)
	{
		if (contextFlag == 3)
		{
			JComponent[] items = new JComponent[2];
			items[0] =
				new JBasicMenuItem(new CommitAction( getPlugin(), "XATransactionsRuntimePluginContentPane.Commit" ));
			items[1] =
				new JBasicMenuItem(new RollbackAction( getPlugin(), "XATransactionsRuntimePluginContentPane.Rollback" ));
			return items;
		}
		return null;
	}

	public class RollbackAction extends BasicPluginAction
	{
		public RollbackAction( IPlugin plugin, String resourceKey )
		{
			super( plugin, resourceKey );
		}

		/**
		 * Returns without any broker call when nothing is selected, or when the dialog answer is
		 * anything other than Yes.
		 */
		public void actionPerformed(ActionEvent e)
		{
			int[] rows = getTable().getSelectedRows();

			if (rows.length <= 0)
			{
				return;
			}

			String msg;
			
			// Plural wording is used for more than one selected row, singular wording for exactly
			// one.
			if (rows.length > 1)
			{
				msg = "You should coordinate with any transaction manager that might have control of these transaction branches before rolling them back from this tool.\nRolling back these transaction branches might cause conflict with the transaction manager.\nAre you sure you want to rollback these transaction branches?";
			}
			else
			{			
				msg = "You should coordinate with any transaction manager that might have control of this transaction branch before rolling it back from this tool.\nRolling back this transaction branch might cause conflict with the transaction manager.\nAre you sure you want to rollback this transaction branch?";				
			}
			
			int ret = MgmtConsole.getMgmtConsole().showConfirmDialog(msg, "Rollback transaction", JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION);
			if ( ret != JOptionPane.YES_OPTION )
			{
				return;
			}			
			
			// Each selected row's model object supplies its TID, boxed into the array in selection
			// order; for example, selecting rows 0 and 2 sends two IDs.
			Integer[] branchIDs = new Integer[rows.length];

			for (int i = 0; i < rows.length; i++)
			{
				IModelTableModel model = (IModelTableModel)getTable().getModel();
				IPreparedXABranchData data = (IPreparedXABranchData)model.getRowModel(rows[i]);
				branchIDs[i] = new Integer(data.getTID());
			}
		 	
			if (branchIDs.length > 0)
			{
				XATransactionsRuntimePlugin plugin = (XATransactionsRuntimePlugin)getPlugin();
				plugin.rollbackPreparedXABranches(branchIDs);
				plugin.refresh();
			}
		}
	}

	public class CommitAction extends BasicPluginAction
	{
		public CommitAction( IPlugin plugin, String resourceKey )
		{
			super( plugin, resourceKey );
		}

		/**
		 * Same flow as RollbackAction, except that the confirmation wording and title speak of
		 * committing and the IDs go to commitPreparedXABranches.
		 */
		public void actionPerformed(ActionEvent e)
		{
			int[] rows = getTable().getSelectedRows();

			if (rows.length <= 0)
			{
				return;
			}

			String msg;
			
			if (rows.length > 1)
			{
				msg = "You should coordinate with any transaction manager that might have control of these transaction branches before commiting them from this tool.\nCommiting these transaction branches might cause conflict with the transaction manager.\nAre you sure you want to commit these transaction branches?";
			}
			else
			{			
				msg = "You should coordinate with any transaction manager that might have control of this transaction branch before commiting it from this tool.\nCommiting this transaction branch might cause conflict with the transaction manager.\nAre you sure you want to commit this transaction branch?";				
			}
			
			int ret = MgmtConsole.getMgmtConsole().showConfirmDialog(msg, "Commit transaction", JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION);
			if ( ret != JOptionPane.YES_OPTION )
			{
				return;
			}			

			Integer[] branchIDs = new Integer[rows.length];

			for (int i = 0; i < rows.length; i++)
			{
				IModelTableModel model = (IModelTableModel)getTable().getModel();
				IPreparedXABranchData data = (IPreparedXABranchData)model.getRowModel(rows[i]);
				branchIDs[i] = new Integer(data.getTID());
			}

			if (branchIDs.length > 0)
			{
				XATransactionsRuntimePlugin plugin = (XATransactionsRuntimePlugin)getPlugin();
				// Commit is issued first and refresh second, both on the plugin taken from
				// getPlugin(), which must be an XATransactionsRuntimePlugin.
				plugin.commitPreparedXABranches(branchIDs);
				plugin.refresh();
			}
		}
	}
}
