/*
 * Runs the add step for the CRL dialog's CA list. It reads the dialog's bean data and finds the
 * CA_LIST map under it, creating and storing one if absent. It then builds a new "item" map and
 * wraps it in a ConfigBeanModel with a fresh GUID. It opens a CA dialog on that bean and appends
 * the bean as a table row when the dialog closes with command 0. Any exception is reported through
 * the management console.
 */
package com.bradetec.mq.gui.config;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.table.IModelTableModel;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeMap;

class JCRLDialogClosure3 implements Runnable
	{
		private final JCRLDialog.AddAction action;
		
		JCRLDialogClosure3(final JCRLDialog.AddAction action)
		{
			this.action	= action;
		}
        /*
         * @see Runnable#run()
         */
        public void run()
        {
        	try
        	{
				IModelTableModel	table = (IModelTableModel)action.dialog.m_crlTable.getModel();
            
				ConfigBeanModel	beanModel	= (ConfigBeanModel)action.dialog.getModel();
				IAttributeMap parent	= beanModel.getData();
				
					
				
				IAttributeMap		crlMap		= (IAttributeMap) parent.getAttribute(JCRLDialog.CA_LIST);
				// A missing CA list is created and stored under the CA_LIST key, so this and later
				// additions share one map.
				if ( crlMap == null )
				{
					crlMap			= parent.createAttributeMap("CA_LIST");
					parent.setAttribute(JCRLDialog.CA_LIST, crlMap);
				}
				 
				IAttributeMap	map		= crlMap.createAttributeMap("item");
				IAttributeDescription	type	= map.getAttributeDescription();

				JCADialog dialog = new JCADialog(action.dialog, type);
				// create the config bean
				ConfigBeanModel cbm = new ConfigBeanModel(map,type, ConfigFactory.createGUID());
				// The dialog edits this same cbm instance, so whatever it changes is already in
				// the object added as a row below.
				dialog.editInstance(action.dialog.getPlugin(), cbm, true);
					                
				dialog.setVisible( true );

				// Only a close command of 0 adds the row; any other close leaves the table as it
				// was.
				if (dialog.getCloseCommand() == 0)
				{	                    
					IModelTableModel	table2 = (IModelTableModel)action.dialog.m_crlTable.getModel();
					table2.addRow(cbm);
				}
				
        	}
        	catch (Exception e)
        	{
        		MgmtConsole.displayMessage(4, "Error in AddAction.", e, true );
        	}

        }
	}
