/*
 * Runs the edit step for the CRL dialog's CA list. It takes the selected table row's
 * ConfigBeanModel and opens a CA dialog on it. If the dialog closes with command 0, it signals
 * that the row changed. Errors are shown through the management console.
 */
package com.bradetec.mq.gui.config;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.table.IModelTableModel;
import com.bradetec.ma.plugin.ConfigBeanModel;

import javax.swing.table.AbstractTableModel;

class JCRLDialogClosure4 implements Runnable
	{
		private final JCRLDialog.EditAction action;
		
		JCRLDialogClosure4(final JCRLDialog.EditAction action)
		{
			this.action = action;
		}
        /*
         * @see Runnable#run()
         */
        public void run()
        {
        	try
        	{
        		// The selected row index is used as the model row with no conversion, and with no
        		// selection it is -1, which is passed to getRowModel unchanged.
        		int modelRow = action.dialog.m_crlTable.getSelectedRow();
				IModelTableModel table = (IModelTableModel) action.dialog.m_crlTable.getModel();
				ConfigBeanModel cbm = (ConfigBeanModel) table.getRowModel(modelRow);

				JCADialog dialog = new JCADialog(action.dialog, cbm.getType(), true);
				dialog.editInstance(action.dialog.getPlugin(), cbm, false);
                
				dialog.setVisible(true);

				// The bean was edited in place, so an update event for just that one row is enough
				// to refresh it.
				if (dialog.getCloseCommand() == 0) {
					((AbstractTableModel)action.dialog.m_crlTable.getModel()).fireTableRowsUpdated(
						modelRow, modelRow);
				}
				
        	} 
        	catch (Exception e)
        	{
        		MgmtConsole.displayMessage(4, "Error in EditAction.", e, true );
        	}
        }
	}
