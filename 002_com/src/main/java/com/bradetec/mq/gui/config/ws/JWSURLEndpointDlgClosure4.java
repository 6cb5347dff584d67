/*
 * Lets the user pick a local truststore file with a standard Swing chooser and copies its absolute
 * path into the endpoint dialog's truststore location field. Cancelling the chooser changes
 * nothing.
 */
package com.bradetec.mq.gui.config.ws;

import com.bradetec.ma.gui.MgmtConsole;

import java.io.File;

import javax.swing.JFileChooser;

class JWSURLEndpointDlgClosure4 implements Runnable
{
    private final JWSURLEndpointDlg.BrowseAction action;

    JWSURLEndpointDlgClosure4(JWSURLEndpointDlg.BrowseAction action) {
        this.action = action;
    }

    public void run()
    {
        JFileChooser fc = new JFileChooser();
        // The chooser always starts at this fixed directory, not at the field's current value.
        fc.setCurrentDirectory(new File("c:\\"));
        fc.setDialogTitle("Specify Truststore location");
        int result = fc.showOpenDialog(this.action.endpointDlg);
        if (result == JFileChooser.APPROVE_OPTION)
        {
            File f = fc.getSelectedFile();
            if (f == null)
            {
                return;
            }
                
            try
            {
                String location = f.getAbsolutePath();
                this.action.endpointDlg.m_truststoreLocation.setText(location);
            }
            catch (Throwable ex)
            {
                MgmtConsole.getMgmtConsole().
                                notifyMessage(4,
                                       "Unable to set store location.",
                                       ex, true);
            }
        }
    }
    
}
