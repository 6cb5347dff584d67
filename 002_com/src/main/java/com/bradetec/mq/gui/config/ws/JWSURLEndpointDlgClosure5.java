/*
 * Browses the directory service's file system for either a truststore or a WSDL location, and
 * writes the chosen file's URL into the matching field of the endpoint dialog. The action's
 * truststore flag decides three things together: whether the WSDL filter is added, which field
 * seeds the starting directory, and which field receives the result.
 */
package com.bradetec.mq.gui.config.ws;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.file.JSonicFileChooser;
import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mx.config.util.SonicFSFile;

import javax.swing.JFileChooser;

class JWSURLEndpointDlgClosure5 implements Runnable
{

    private final JWSURLEndpointDlg.BrowseSonicFSAction action;

    JWSURLEndpointDlgClosure5(JWSURLEndpointDlg.BrowseSonicFSAction action) {
        this.action = action;
    }

    public void run()
    {
        IDirectoryFileSystemService dfs = this.action.endpointDlg.getPlugin().getPluginContext().getConnectionInfo().getDirectoryService();
        JSonicFileChooser fc = new JSonicFileChooser(dfs, "dummy");
        fc.setDialogTitle(this.action.dialogTitle);
        if (this.action.m_isTruststore == false) 
        {
            JSonicFileChooser.SonicFileFilter filter = new WsdlFileFilter(this);
            fc.addChoosableFileFilter(filter);
        }
        String curLocation = this.action.m_isTruststore ? this.action.endpointDlg.m_truststoreLocation.getText() : this.action.endpointDlg.m_wsdlUrl.getText();
        // An empty field leaves the chooser at its default directory. Otherwise browsing starts
        // from the field's current value, such as a location chosen earlier.
        if (curLocation != null && curLocation.length() > 0)
        {
            fc.setCurrentDirectory(curLocation);
        }
        int result = fc.showOpenDialog(this.action.endpointDlg);
        if (result == JFileChooser.APPROVE_OPTION)
        {
            SonicFSFile f = fc.getSelectedFile();
            if (f == null)
            {
                return;
            }
                
            try
            {
                // The stored value is the file's URL form, not a plain absolute path as in the
                // local truststore browse.
                String location = f.toURL();
                if (this.action.m_isTruststore)
                {
                    this.action.endpointDlg.m_truststoreLocation.setText(location);
                }
                else
                {
                    this.action.endpointDlg.m_wsdlUrl.setText(location);
                }
            }
            catch (Throwable ex)
            {
                MgmtConsole.getMgmtConsole().
                                notifyMessage(4,
                                       "Unable to set location.",
                                       ex, true);
            }
        }
    }
    
}
