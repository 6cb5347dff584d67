package com.bradetec.mq.gui.config.acceptors;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.config.propsheets.ConfigBeanValidator;
import com.bradetec.ma.gui.config.propsheets.JConfigDialog;
import com.bradetec.ma.gui.table.IModelTableModel;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.mq.gui.config.acceptors.protocols.IProtocolConfigFactory;
import com.bradetec.mq.gui.config.acceptors.protocols.JProtocolsDefaultDialog;
import com.bradetec.mx.config.IConfigBean;

import javax.swing.table.AbstractTableModel;

/**
 * Edits the protocol selected in the acceptor dialog's protocol table through a dialog chosen by
 * protocol type.
 */
class JAcceptorsDirectDialogClosure2 implements Runnable {
    
    private final JAcceptorsDirectDialog.EditProtocolAction action;

    /**
     * @param act The action what we're performing the task for.
     */
    JAcceptorsDirectDialogClosure2(JAcceptorsDirectDialog.EditProtocolAction act){
        action = act;
    }

    public void run(){
        try
        {
            // get the selected row
            int row = action.dialog.m_protocols.getSelectedRow();
            // getSelectedRow returns -1 when nothing is selected, so run does nothing then.
            if (row != -1)
            {
                // get the protocol
                ConfigBeanModel protocolModel =
                    (ConfigBeanModel)((IModelTableModel)action.dialog.m_protocols.getModel()).getRowModel(row);

                // get the protocol type
                IConfigBean protocolInstance = (IConfigBean)protocolModel.getData();
                String protocolType = protocolInstance.getConfigType().getName();

                // find a dialog factory that can handle the protocol type
                IProtocolConfigFactory factory = action.getFactory(protocolType);
                // With no factory registered for this protocol type, no dialog is shown at all,
                // not even the default one.
                if (factory != null)
                {
                    // create the protocol dialog
                    JConfigDialog protocolDialog =
                        factory.getDialog(action.dialog, protocolInstance.getConfigType());

                    // if no protocol specific dialog exists, create the default protocol dialog
                    if (protocolDialog == null)
                        protocolDialog = new JProtocolsDefaultDialog(action.dialog, protocolInstance.getConfigType());

                    // After the fallback above this is always true; it is harmless, so keep it if
                    // the fallback ever changes.
                    if (protocolDialog != null)
                    {
                        // setup the validator
                        protocolDialog.setValidator(new ConfigBeanValidator());

                        // edit the instance
                        protocolDialog.editInstance(action.getPlugin(), protocolModel, false);

                        // The dialog is modal for this check to work: the close command must be
                        // read only after the user dismisses it.
                        protocolDialog.setVisible(true);
                        // A close command of 0 means the user accepted the edit; only then is the
                        // row repainted, and a cancel leaves the table alone.
                        if (protocolDialog.getCloseCommand() == 0)
                        {
                            // notify the table model of the change
                            ((AbstractTableModel)action.dialog.m_protocols.getModel()).fireTableRowsUpdated(row, row);
                        }
                    }
                }
            }
        }
        catch (Exception e1)
        {
            // Any failure, including a bad cast on the table model, is shown to the user instead
            // of propagating out of run.
            MgmtConsole.getMgmtConsole().notifyMessage(4, "Unable to edit protocol.", e1, true);
        }
    }
}
