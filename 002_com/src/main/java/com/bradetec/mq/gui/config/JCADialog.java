/*
 * Edits one CA list entry: an LDAP DN plus a cache refresh time and a cache lifetime, both in
 * seconds. initUI builds the text fields and initForm binds them to the model attributes named by
 * JCRLDialog keys, so the fields must exist before the bindings are made. The OK button is
 * replaced by OKAction, which refuses an empty DN before handing over to the dialog's default OK.
 * Outside edit mode an import button fills the DN from the subject of a certificate file the user
 * picks.
 */
package com.bradetec.mq.gui.config;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.config.propsheets.JConfigDialog;
import com.bradetec.ma.gui.util.BasicGuiAction;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.security.ssl.CertUtil;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import modelobjects.framework.EditRule;
import modelobjects.framework.LongToStringConverter;

// -------------------------------------------------------------------------
public class JCADialog extends JConfigDialog
{
    /**
     * Resource keys for the label text of the three rows; each label is also paired with the
     * matching JCRLDialog attribute key in getResourceLabel.
     */
    public static final String RES_LDAP_DN = "ldapserver.ca_list.dn";
	public static final String RES_REFRESH_TIME = "ldapserver.ca_list.refreshtime";
	public static final String RES_LIFE_TIME = "ldapserver.ca_list.lifetime";

    /**
     * Resource key for the import button's action.
     */
    public static final String RES_IMPORT_DN = "crl.dn.import";
    // -------------------------------------------------------------------------
    private JTextField m_DN;
    /**
     * All three fields are assigned in initUI and handed to adapters in initForm, so initForm run
     * before initUI would bind null fields.
     */
    private JTextField m_refreshTime;
    private JTextField m_lifeTime;
    // -------------------------------------------------------------------------
    private Action m_okAction;
    // -------------------------------------------------------------------------
    private boolean m_editMode = false;

    // -------------------------------------------------------------------------
    public JCADialog(JConfigDialog parent, IAttributeDescription type, boolean editMode)
    {
        this(parent, type);
		// Set after the chained constructor returns; it decides whether the DN is locked and
		// whether the import button is shown.
		m_editMode = editMode;
    }
    
    // -------------------------------------------------------------------------
    public JCADialog(JConfigDialog parent, IAttributeDescription type)
    {
        super(parent, "broker.crl.ca_list", type);

        // Wraps the dialog's default OK so the empty-DN check in OKAction runs before the normal
        // OK behaviour.
        m_okAction  = new OKAction(getDefaultOKAction());
    }       
    
    // -------------------------------------------------------------------------
    public Dimension getPreferredSize()
    {        
        // Fixed size sized for three label-and-field rows; it does not grow with the DN text.
        return new Dimension(350, 130);
    }
    
    // -------------------------------------------------------------------------
    public void initForm() throws Exception
    {
        // In edit mode the DN binding is NEVER editable, so an existing entry's DN stays as
        // loaded; otherwise it is ALWAYS editable.
        createJTextFieldAdapter(JCRLDialog.LDAP_DN, m_DN, null).setEditRule(m_editMode ? EditRule.NEVER : EditRule.ALWAYS);
        // The two timing attributes are longs in the model; the converter moves them to and from
        // the field text.
        createJTextFieldAdapter(JCRLDialog.PERIODIC_CACHE_REFRESH_TIME, m_refreshTime, new LongToStringConverter());
        createJTextFieldAdapter(JCRLDialog.MAX_CACHE_LIFETIME, m_lifeTime, new LongToStringConverter());
    }

    // -------------------------------------------------------------------------
    public void initUI() throws Exception
    {
        JPartitionPanel brokerPanel = new JPartitionPanel(true, "p,r", null, 0, 0, 0);
        JPartitionPanel checkBuildCa= new JPartitionPanel("");
        
        /* pre-wire the UI */
        m_DN           = new JTextField(30);
        m_refreshTime  = new JTextField();
        m_lifeTime     = new JTextField();
        JButton importButton = new JButton(new ImportDNAction(RES_IMPORT_DN));

        // Only a new entry gets the import button beside the DN field, matching the DN being
        // read-only in edit mode.
        if (!m_editMode)
        {
            checkBuildCa.addRow(getResourceLabel(JCRLDialog.LDAP_DN, RES_LDAP_DN), new JComponent[]{m_DN, importButton});
        }
        else
        {
            checkBuildCa.addRow(getResourceLabel(JCRLDialog.LDAP_DN, RES_LDAP_DN), m_DN);
        }
        // The unit text "seconds" is shown after each timing field.
        checkBuildCa.addRow(getResourceLabel(JCRLDialog.PERIODIC_CACHE_REFRESH_TIME, RES_REFRESH_TIME), m_refreshTime, "seconds");
        checkBuildCa.addRow(getResourceLabel(JCRLDialog.MAX_CACHE_LIFETIME, RES_LIFE_TIME), m_lifeTime, "seconds");
        brokerPanel.add(checkBuildCa);
        getContentPane().add(brokerPanel);
    }    

    // -------------------------------------------------------------------------
    private boolean isDNSet()
    {
        String dn = m_DN.getText();
        // Both null and "" count as unset, so OK is blocked for either.
        if(dn == null || dn.length() == 0)
        {
            return false;
        }
        return true;
    }
    
    // -------------------------------------------------------------------------
    public Action[] getButtonActions() {
        ArrayList actionList = new ArrayList();
        
        // Order sets button order: OK first, then the default Cancel.
        actionList.add(m_okAction);
        actionList.add(getDefaultCancelAction());

        return (Action[])(Action[])actionList.toArray(new Action[actionList.size()]);            
    }

    // -------------------------------------------------------------------------
    class OKAction extends BasicGuiAction
    {
        public OKAction(Action existing)
        {
            super("dialog.ok", existing);
        }

        public void actionPerformed(ActionEvent e)
        {
            try
            {
                if (!isDNSet())
                {
                    // Shows the message and leaves the dialog open; the default OK action is not
                    // run.
                    MgmtConsole.getMgmtConsole().notifyMessage(4, "LDAP DN can't be an empty string.", true);
                }
                else 
                {
                    // Only a non-empty DN reaches the wrapped default OK action.
                    super.actionPerformed(e);
                }
            }
            catch (Exception e1)
            {
                // Any exception from the default OK is reported rather than thrown out of the
                // event handler.
                MgmtConsole.getMgmtConsole().notifyMessage(4, "Invalid format for ", e1, true);
            }            
        }
    };

    // -------------------------------------------------------------------------
    class ImportDNAction extends BasicGuiAction
    {
        public ImportDNAction(String key)
        {
            super(key);
        }

        public void actionPerformed(ActionEvent e)
        {
            // The chooser is opened on a later turn of the Swing event queue, after the button
            // click has finished.
            SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    JFileChooser chooser = new JFileChooser();
                    
                    // Start directory is fixed to the Windows C: root.
                    chooser.setCurrentDirectory(new File("c:\\"));
                    chooser.setDialogTitle("Retrieve Issuer Name from CA Certificate File");
                    
                    // Modal and parented to this dialog; cancel or error leaves the DN field
                    // untouched.
                    int returnVal = chooser.showOpenDialog(JCADialog.this);
                    if(returnVal == JFileChooser.APPROVE_OPTION)
                    {
                        File file = chooser.getSelectedFile();
                        if (file != null)
                        {
                            try
                            {
                                X509Certificate cert = CertUtil.loadX509Certificate(file.getAbsolutePath());
                                // A null certificate is turned into an exception so it is reported
                                // through the same message as a load failure.
                                if (cert == null)
                                {
                                    throw new Exception("Failed to load the CA certificate.");
                                }
                                else
                                {
                                    // The certificate's subject DN replaces the field text; the
                                    // value is saved only when the user then presses OK.
                                    String dn = cert.getSubjectDN().getName();
                                    m_DN.setText(dn);
                                }
                            }
                            catch (Throwable exc)
                            {
                                MgmtConsole.getMgmtConsole().notifyMessage(
                                        4,
                                        "Unable to set the LDAP DN.",
                                        exc, true);
                            }
                        }
                    }
                }
            });
        }
    };

}
