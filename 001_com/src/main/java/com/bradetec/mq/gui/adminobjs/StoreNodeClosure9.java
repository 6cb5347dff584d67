/*
 * Keeps the connection-factory editor panels in step with the row selected in cfTable, and offers
 * to save unsaved edits before moving to another row. The row in use is held in the shared
 * cfSelectedRow field, and the m_modified flag marks pending edits. The Yes path saves through
 * cfUpdateButton and checks m_modified afterwards to decide whether to move to the new row or
 * return to the old one.
 */
package com.bradetec.mq.gui.adminobjs;

import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class StoreNodeClosure9 implements ListSelectionListener
	{

		private final StoreNode.UI ui;

	StoreNodeClosure9(StoreNode.UI ui)
	{
		this.ui = ui;
	}


		public void valueChanged(ListSelectionEvent e)
		{
			ListSelectionModel sModel = (ListSelectionModel)e.getSource();

			// Skips events while the selection is still adjusting, and skips events on an empty
			// table or an empty selection, so panels are loaded once per completed selection.
			if (0 >= ui.storeNode.cfTable.getRowCount() || sModel.isSelectionEmpty() || sModel.getValueIsAdjusting())
				{
					return;
				}

			// Keeps the previous row so a failed save can return to it.
			int cfOldRow = ui.storeNode.cfSelectedRow;

			ui.storeNode.cfSelectedRow = sModel.getMinSelectionIndex();

			if (ui.storeNode.cfSelectedRow <= -1)
				{
					return;
				}

			if (cfOldRow == ui.storeNode.cfSelectedRow)
				{
					return; // selected row did not change
				}

			// check if the content of the editor panels has changed. If so ask if it should be saved
			boolean doSaveChanges = false;

			// The dialog offers Yes at index 0 and No at index 1, with No as the default; closing
			// the dialog returns -1, which is handled like No and discards the edits.
			if (ui.storeNode.m_modified)
				{
					String []  saveOptions = {	prAccessor.getString("Yes"), prAccessor.getString("No") };

					if (JOptionPane.showOptionDialog
						(
							ExplorerClient.explorer,
							prAccessor.getString("You have unsaved modifications. Do you want to save them?"),
							prAccessor.getString("Change Table Selection"),
							JOptionPane.DEFAULT_OPTION,
							JOptionPane.QUESTION_MESSAGE,
							null,
							saveOptions,
							saveOptions[1]) == 0)
						{
							doSaveChanges = true;
						}
				}

			if (doSaveChanges)
				{
					// Points cfSelectedRow back at the old row while the update button is clicked,
					// so code that reads this field during the click sees the row whose edits are
					// pending.
					ui.storeNode.cfSelectedRow = cfOldRow;

					ui.storeNode.cfUpdateButton.doClick();

					// Only after the click does cfSelectedRow move to the newly selected row.
					ui.storeNode.cfSelectedRow = sModel.getMinSelectionIndex();

					// if the save failed then unselect the current row and return to the old row
					if (doSaveChanges && ui.storeNode.m_modified)
						{
							// m_modified still being true after the click is taken as a failed
							// save: the new row is deselected and cfSelectedRow points again at
							// the old row.
							ui.storeNode.cfTable.removeRowSelectionInterval(ui.storeNode.cfSelectedRow, ui.storeNode.cfSelectedRow);

							ui.storeNode.cfSelectedRow = cfOldRow;
						}
					else
						{
							ui.storeNode.m_modified = false; // force to false since the user answered YES and the save succeeded
							ui.storeNode.cfEditorPanel.enableAllFields();
							ui.storeNode.cfDeliveryPanel.enableAllFields();
							ui.storeNode.cfConnectionPanel.enableAllFields();
							// Loads all three panels from the new row, then blanks both password
							// fields, locks the lookup name and clears the set-password checkbox.
							ui.storeNode.cfEditorPanel.populatePanel(ui.storeNode.cfTable, ui.storeNode.cfSelectedRow);
							ui.storeNode.cfDeliveryPanel.populatePanel(ui.storeNode.cfTable, ui.storeNode.cfSelectedRow);
							ui.storeNode.cfConnectionPanel.populatePanel(ui.storeNode.cfTable, ui.storeNode.cfSelectedRow);
							ui.storeNode.cfEditorPanel.setProperty(ConnectionFactoryDescr.PASSWORD_LABEL, "");
							ui.storeNode.cfEditorPanel.setProperty(ConnectionFactoryDescr.CONFIRM_PASSWORD_LABEL, "");
							ui.storeNode.cfEditorPanel.setEnabled(ConnectionFactoryDescr.LOOKUP_NAME_LABEL, false);
							ui.storeNode.setPasswordCheckBox.setSelected(false);
							ui.storeNode.setupPasswordFields();
							ui.storeNode.cfDeleteButton.setEnabled(true);
							ui.storeNode.cfNewButton.setEnabled(true);
							ui.setLocalStoreEnabled(ui.storeNode.localStoreComponent.isSelected());
							ui.setFaultTolerantEnabled(ui.storeNode.faultTolerantComponent.isSelected());
						}
				}
			else
				{
					// if the user did not select to save them then populate with the current content
					ui.storeNode.m_modified = false;

					// The edits are dropped and the new row is loaded exactly as on a successful
					// save.
					ui.storeNode.cfEditorPanel.enableAllFields();
					ui.storeNode.cfDeliveryPanel.enableAllFields();
					ui.storeNode.cfConnectionPanel.enableAllFields();
					ui.storeNode.cfEditorPanel.populatePanel(ui.storeNode.cfTable, ui.storeNode.cfSelectedRow);
					ui.storeNode.cfDeliveryPanel.populatePanel(ui.storeNode.cfTable, ui.storeNode.cfSelectedRow);
					ui.storeNode.cfConnectionPanel.populatePanel(ui.storeNode.cfTable, ui.storeNode.cfSelectedRow);
					ui.storeNode.cfEditorPanel.setProperty(ConnectionFactoryDescr.PASSWORD_LABEL, "");
					ui.storeNode.cfEditorPanel.setProperty(ConnectionFactoryDescr.CONFIRM_PASSWORD_LABEL, "");
					ui.storeNode.cfEditorPanel.setEnabled(ConnectionFactoryDescr.LOOKUP_NAME_LABEL, false);
					ui.storeNode.setPasswordCheckBox.setSelected(false);
					ui.storeNode.setupPasswordFields();
					ui.storeNode.cfDeleteButton.setEnabled(true);
					ui.storeNode.cfNewButton.setEnabled(true);
			
					// Reapplies the local-store and fault-tolerant field states from their
					// checkboxes after the panels have been reloaded.
					ui.setLocalStoreEnabled(ui.storeNode.localStoreComponent.isSelected());
					ui.setFaultTolerantEnabled(ui.storeNode.faultTolerantComponent.isSelected());
				}
		}
	}
