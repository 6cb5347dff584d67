/*
 * Adds X.509 certificate files from the directory file system to a certificate store's
 * configuration in the management console. The menu item built by getPluginMenuItems runs
 * CertificateAddAction, which opens a JCertificateChooserDialog on a new thread. That chooser
 * checks each selected file with isX509Compliant before approving and remembers the failures.
 * After approval the action writes each new, valid file URL into the CERTIFICATES attribute map of
 * the plugin's config bean, stores the bean through the config server and refreshes the plugin.
 * Property editing goes to CertificatesStorePropertySheet and the readable view to
 * CertificatesStoreContentPane.
 */
package com.bradetec.mq.gui.config.certificatesstore;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.config.AbstractConfigPlugin;
import com.bradetec.ma.gui.file.JSonicFileChooser;
import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.gui.table.IContentPane;
import com.bradetec.ma.gui.util.BasicPluginAction;
import com.bradetec.ma.gui.util.JBasicMenuItem;
import com.bradetec.ma.gui.util.JWaitCursor;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IConfigPlugin;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigBeanFile;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.util.SonicFSFile;
import com.bradetec.security.ssl.CertUtil;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * This is a plugin for the CertificatesStore, together with the corresponding actions.
 * The modification of the attributes is done inside the property sheet dialog,
 * by means of the CertificatesStorePropertySheet.java class.
 */
public class CertificatesStorePlugin extends AbstractConfigPlugin
{
    public static final IConfigPath CLASSNAME = ConfigFactory.createConfigPath("CLASSNAME");
    /**
     * Path of the attribute map whose entry names and values are both certificate file URLs. The
     * add action reads its names to skip duplicates and writes new entries into it.
     */
    public static final IConfigPath CERTIFICATES = ConfigFactory.createConfigPath("CERTIFICATES");

    /**
     * @param pluginContext This is the plugin context that is used on the actual execution of the action
     * @param caption String representing the title of the plugin.
     */    
    public CertificatesStorePlugin(IPluginContext pluginContext, String caption, Map plugInConfig)
    {
        super(pluginContext, caption, plugInConfig);
    }

    /**
     * @return false, the plugin cannot be expanded
     */
    public boolean expand()
    {
        // The node has no children to open, so expansion is refused.
        return false;
    }
    
    /**
     * @return PropertySheet An property sheet used to modify the attributes of the CertificatesStore 
     */
    public JPropSheetDialog getPropSheetDialog()
    {
        // A new dialog is built on each call, bound to the console frame and this plugin's model
        // metadata, so nothing typed into one dialog carries over to the next.
        return new CertificatesStorePropertySheet(MgmtConsole.getMgmtConsole(),getModelMetaData());
    }

    /**
     * @return An JComponent array of the JMenuItemActions to appear in the Management console menu 
     */
    public JComponent[] getPluginMenuItems()
    {
        // The only menu entry is the add action, which is enabled only while the plugin has a
        // model (see CertificateAddAction.isEnabled).
        return new JComponent[] { new JBasicMenuItem( new CertificateAddAction( this ) )
        };
    }


    protected IContentPane createReadablePluginContentPane()
    {
        return new CertificatesStoreContentPane(this);
    }

    protected boolean isX509Compliant(String file) {
        try {
            String rawPath = file.substring("sonicfs://".length());
            IConfigBeanFile certificate = (IConfigBeanFile)getPluginContext().getConnectionInfo().getConfigServer().loadConfigElement(rawPath);
            CertUtil.loadX509Certificate(certificate.getContents());
            return true;
        } catch (Exception exc) {
            return false;
        }
    }
    
    /**
     * A specialization of the JSonicFileChooser that checks, before approving selection,
     * if the supplied certificate files are in x509 format.
     */
    class JCertificateChooserDialog extends JSonicFileChooser {
        /**
         * URLs of selected files that failed the X.509 check. approveSelection fills it, and
         * isValidCertificate reads it after the chooser has closed.
         */
        ArrayList invalidList = new ArrayList();

        public JCertificateChooserDialog(IDirectoryFileSystemService fileSystem, String xmlExtension) {
            super(fileSystem, xmlExtension);
        }

        /**
         * Runs when the user confirms the chooser. Each selected file is checked before the base
         * approval, so the chooser closes as approved only after the checks pass or the user
         * agrees to go on. The wait cursor is released on both exits.
         */
        public void approveSelection() {
            // show a wait cursor while the files are checked.
            JWaitCursor wc = new JWaitCursor(this);
            SonicFSFile[] selectedFiles = getSelectedFiles();

            StringBuffer files = new StringBuffer();
            for(int i = 0; i < selectedFiles.length; ++i) {
                String file = selectedFiles[i].toURL();
                if (!isX509Compliant(file)) {
                    invalidList.add(file);
                    files.append("\t").append(file.substring(file.lastIndexOf('/') + 1)).append("\n");
                }
            }

            // if any of the selected files is invalid, ask the user whether
            // the valid ones should still be added.
            if (!invalidList.isEmpty()) {
                String msg = "The following files are not valid certificates:\n" +
                    files.toString() +
                    "They will not be added to the Certificate Store.\nDo you want to add the valid certificates to the store?";

                int choice = MgmtConsole.getMgmtConsole().showConfirmDialog(msg, "Invalid certificate file(s)", JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION);
                // Answering No skips super.approveSelection, so the chooser stays open for a new
                // choice. Any other answer approves the whole selection and leaves it to the add
                // action to drop the invalid files.
                if (choice == JOptionPane.NO_OPTION) {
                    wc.release();
                    return;
                }
            }

            super.approveSelection();
            wc.release();
        }

        /**
         * Tells whether a URL was marked invalid in approveSelection. With no failures recorded,
         * every file counts as valid.
         */
        public boolean isValidCertificate(String fileName) {
            if (invalidList.isEmpty())
                return true;
            return !invalidList.contains(fileName);
        }
    }
    
    /**
     * Allows the adding of a certificateFile to the certificates list.
     *
     */
    class CertificateAddAction extends BasicPluginAction
    {
        public CertificateAddAction( IConfigPlugin plugin )
        {
            super(plugin, "certificatesstore.add");
        }

        /**
         * The menu item is usable only when the plugin has a model to write the certificates into
         * and the base action is enabled.
         */
        public boolean isEnabled()
        {
            return ((ConfigBeanModel)getPlugin().getModel() != null) &&
                        super.isEnabled();
        }
        
        /**
         * Runs the whole add flow on a new thread, so the modal chooser, the per-file certificate
         * loading and the config store call all run outside this event handler.
         */
        public void actionPerformed(ActionEvent e)
        {
            new Thread(
                        new Runnable() {
                            public void run () {
                                final IPlugin        plugin          = getPlugin();
                                IDirectoryFileSystemService directoryService = plugin.getPluginContext().getConnectionInfo().getDirectoryService();
            
                                JCertificateChooserDialog fc = new JCertificateChooserDialog(directoryService, "dummy");
                                
                                fc.setDialogTitle("Select certificate file location");
                                fc.setMultiSelectionEnabled(true);
                                
                                // Lists only names ending in .der, .cer, .crt or .pem, compared in
                                // lower case, so "CA.PEM" is listed too.
                                JSonicFileChooser.SonicFileFilter certFilter = new JSonicFileChooser.SonicFileFilter()
                                {
                                    public boolean accept(SonicFSFile f)
                                    {
                                        if (f.getFullName().toLowerCase().endsWith(".der"))
                                        {
                                            return true;
                                        }
                                        else if (f.getFullName().toLowerCase().endsWith(".cer"))
                                        {
                                            return true;
                                        }    
                                        else if (f.getFullName().toLowerCase().endsWith(".crt"))
                                        {
                                            return true;
                                        }                                            
                                        else if (f.getFullName().toLowerCase().endsWith(".pem"))
                                        {
                                            return true;
                                        }                                              
                                        else
                                        {
                                            return false;
                                        }                                        
                                    }

                                    public String getDescription()
                                    {
                                        return "Certificate Files";
                                    }
                                };
                                fc.addChoosableFileFilter(certFilter);
                                
                                // The model changes only when the chooser returns APPROVE_OPTION.
                                // Cancelling ends the thread without any update.
                                if (fc.showOpenDialog(MgmtConsole.getMgmtConsole()) == JFileChooser.APPROVE_OPTION)
                                {
                                    SonicFSFile[] fileArr = fc.getSelectedFiles();
        
                                    // now update the model
                                    try
                                    {
                                        IConfigBean data = (IConfigBean)((ConfigBeanModel)plugin.getModel()).getData();
                                        
                                        IAttributeMap certificates = (IAttributeMap) data.getAttribute(CertificatesStorePlugin.CERTIFICATES);

                                        // for x509 validation
                                        for(int i = 0; i < fileArr.length; ++i) 
                                        {
                                            // The file URL serves as both name and value of the
                                            // new entry. It is the same string approveSelection
                                            // recorded, so the validity lookup matches.
                                            String key = fileArr[i].toURL();

                                            // only add if this entry isn't already in the list;
                                            // also only allow add if this is a valid certificate.
                                            if (!isDuplicate(certificates.getAttributeNames(), key)) {
                                                if (fc.isValidCertificate(key)) {
                                                    certificates.setAttribute( key, key );
                                                }
                                            }
                                        }

                                        // notify the Config service to save it
                                        getPlugin().getPluginContext().getConfigContext().getConfigServer().storeConfigElement(data);
        
                                        // refresh the node to show the changes
                                        getPlugin().refresh();
                                    }
                                    catch (Exception ex)
                                    {
                                        // Any failure while reading the bean, storing it or
                                        // refreshing is shown to the user as a message, so the
                                        // thread does not end on an uncaught exception.
                                        MgmtConsole.getMgmtConsole().notifyMessage(4, "Failed to add certificate(s)", ex, true);
                                    }     
                                }
                            }
                        }
                       ).start();
        } // actionPerformed


        /**
         * Walks the map's attribute names and returns true at the first name equal to the file
         * URL. An empty set gives false.
         */
        private boolean isDuplicate(Set certificateMap, String file)
        {
            boolean found = false;

            Iterator itr = certificateMap.iterator();
            while (itr.hasNext())
            {
                String key = (String)itr.next();
                if(key.equals(file))
                {
                    found = true;
                    break;
                }
            }
            
            return found;
        }

    } // CertificateAddAction
}
