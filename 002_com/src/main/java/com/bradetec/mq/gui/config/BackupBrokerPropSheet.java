/*
 * Builds the tabbed property dialog for a backup broker configuration, with General, SSL, Tuning,
 * Storage, Resources and Advanced tabs. initUI lays out the tabs and the SSL and classpath
 * sub-panels. initForm then binds the text fields to plugin attributes through adapters and fills
 * those sub-panels. Several fields, such as m_logPath, are placed on a tab in initUI and bound
 * later in initForm, so the two steps share the same field objects. The data store type comes from
 * the BackupBrokerPlugin and decides whether the store location may be edited. Advanced properties
 * open in a separate dialog, and a password chosen in a password dialog is kept for
 * getBrokerPassword.
 */
package com.bradetec.mq.gui.config;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.config.JClassesPanel;
import com.bradetec.ma.gui.config.propsheets.JConfigTabbedDialog;
import com.bradetec.ma.gui.util.BasicGuiAction;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.ma.gui.util.JPasswordDialog;
import com.bradetec.ma.gui.util.ValidNameFromTextFieldConverter;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.mq.gui.config.acceptors.SSLPanel;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeMap;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;

import modelobjects.framework.EditRule;
import modelobjects.framework.IntToStringConverter;
import modelobjects.framework.ViewAspectAdapter;

public class BackupBrokerPropSheet extends JConfigTabbedDialog
{
    /**
     * Bound to the NAME attribute with a ValidNameFromTextFieldConverter, but disabled in
     * makeGeneralTopPanel, so it only displays the name.
     */
    private JTextField  m_brokerName = new JTextField();
    
    private ViewAspectAdapter vaa_sec = null;   // for password
    
    private String m_password;
    
    private SSLPanel m_ssl;
    
    /**
     * Never edited by the user: initStorageAdapters selects the plugin's DB type here and then
     * disables the box; a type not in the two listed items leaves the selection unchanged, as a
     * non-editable JComboBox ignores unknown items.
     */
    private JComboBox m_dataStoreType = new JComboBox(new String[]{"Embedded", "External"});     
    
    /**
     * Store connection field whose edit rule depends on the DB type: editable for any type other
     * than "External".
     */
    private JTextField m_mqLocation = new JTextField();

    /**
     * The same field object appears on the Tuning tab and is bound in initStorageAdapters, so both
     * steps must use this instance.
     */
    private JTextField m_logPath = new JTextField();

    /**
     * Bound through IntToStringConverter, so the text is converted to and from an integer
     * attribute value.
     */
    private JTextField m_lbWeight = new JTextField();
    
    private JTextField m_tunnelingProxyUrl = new JTextField();


    private JButton m_advanced;
    JClassesPanel m_classpath;
    /**
     * Created lazily by BrowseAction on first use and reused for later browses.
     */
    private JFileChooser m_fileChooser;
    private IAttributeMap m_cipherInfo;

    /**
     * Both sub-panels are created here rather than in initUI, because initUI, initForm and
     * maCleanup all call into them.
     */
    public BackupBrokerPropSheet(JMAFrame parentFrame, IAttributeDescription initialDescription)
    {
        super(parentFrame, "backupbroker", initialDescription);
        m_ssl= new SSLPanel(this, false, true);

        m_classpath = new JClassesPanel(null);       
    }

    /**
     * Tab order follows these calls; the SSL and classpath panels are added as tabs first and
     * filled by their own initUI afterwards.
     */
    public void initUI() throws Exception
    {        
        addTabPanel("General", makeGeneralPanel());
        addTabPanel("SSL", makeSSLPanel());
        addTabPanel("Tuning", makeTuningPanel());
        addTabPanel("Storage", makeStoragePanel()); 
        addTabPanel("Resources", makeClasspathPanel()); 
        addTabPanel("Advanced", makeMiscPanel());
        
        m_ssl.initUI();
        m_classpath.initUI(this);
    }

    public void initForm() throws Exception
    {
        initGeneralAdapters();
        initStorageAdapters();
        initMiscAdapters();
        
        //	init remaining view panels
        m_ssl.initForm();
        m_classpath.initForm(this);
    }

    protected void maInitialize()
    {
        super.maInitialize();
    }

    /**
     * Only the SSL panel is given a cleanup step here.
     */
    protected void maCleanup()
    {
        m_ssl.cleanup();
    }

    private void initGeneralAdapters()
    {
        createJTextFieldAdapter(ConfigBeanModel.NAME, m_brokerName, new ValidNameFromTextFieldConverter(3));
    }

    /**
     * getDBType must return non-null, since equals is called on it; for example "Embedded" gives
     * e2 = ALWAYS so m_mqLocation can be edited, while "External" gives NEVER and locks it.
     */
    private void initStorageAdapters() 
    {    	
        m_dataStoreType.setSelectedItem(((BackupBrokerPlugin) getPlugin()).getDBType());
        m_dataStoreType.setEnabled(false);

        EditRule e1 = ((BackupBrokerPlugin) getPlugin()).getDBType().equals("External") ? EditRule.ALWAYS : EditRule.NEVER;
        EditRule e2 = ((BackupBrokerPlugin) getPlugin()).getDBType().equals("External") ? EditRule.NEVER : EditRule.ALWAYS;
        
        createJTextFieldAdapter(BrokerPlugin.MQSTORE_DB_CONNECT, m_mqLocation, null).setEditRule(e2);

        // No converter is given, so the log path text is used as entered.
        createJTextFieldAdapter(BrokerPlugin.LOG_PATH, m_logPath, null);
    }

    private void initMiscAdapters()
    {
        createJTextFieldAdapter(BrokerPlugin.LB_WEIGHT, m_lbWeight, new IntToStringConverter());
        
        createJTextFieldAdapter(BrokerPlugin.TUNNELING_PROXY_URL, m_tunnelingProxyUrl, null);
        
    }

    
    private JPanel makeGeneralPanel()
    {
        JPartitionPanel p = new JPartitionPanel(true, "p,p,p", null);
        p.add(makeGeneralTopPanel());
        return p;
    }

    private JPanel makeSSLPanel()
    {
        return m_ssl;
    }
    private JPanel makeClasspathPanel()
    {
        return m_classpath;
    }

    
    /**
     * Only the Name row is shown on the General tab.
     */
    private JPanel makeGeneralTopPanel()
    {
        JPartitionPanel p = new JPartitionPanel("");
        
        // name cannot be edited here
        m_brokerName.setEnabled(false);
        p.addRow("Name", m_brokerName);        
        return p;
    }


    private JPanel makeTuningPanel()
    {
        JPartitionPanel p = new JPartitionPanel(true, "p,p,p", null);
        p.add(makeTuningRecoveryLogPanel());

        return p;
    }

    private JPanel makeTuningRecoveryLogPanel()
    {
        JPartitionPanel p = new JPartitionPanel("Recovery Log");
        p.addRow(getResourceLabel(BrokerPlugin.LOG_PATH), m_logPath);
        return p;
    }

    
    private JPanel makeStoragePanel()
    {
        JPartitionPanel p = new JPartitionPanel(true, "p,p,p", null);

        JPartitionPanel p1 = new JPartitionPanel("");
        p1.addRow(getResourceLabel(BrokerPlugin.DATABASE_STORE_TYPE),m_dataStoreType);
        p.add(p1);
        
        p.add(makeMQStorageMessagePanel());

        return p;
    }



    private JPanel makeMQStorageMessagePanel()
    {
        JPartitionPanel p = new JPartitionPanel("Embedded Store");
        p.addRow(getResourceLabel(BrokerPlugin.MQSTORE_DB_CONNECT), m_mqLocation);
        return p;
    }


    private JPanel makeMiscPanel()
    {
        JPartitionPanel p = new JPartitionPanel(true, "p,p,p,p", null);
        p.add(makeAdvancedConnectionsPanel());
        p.add(makeAdvancedTunnelingPanel());
        p.add(makeAdvancedHiddenPanel());

        return p;
    }

    private JPanel makeAdvancedConnectionsPanel()
    {
        JPartitionPanel p = new JPartitionPanel("Connections");
        p.addRow(getResourceLabel(BrokerPlugin.LB_WEIGHT), m_lbWeight);
        return p;
    }
    
    private JPanel makeAdvancedTunnelingPanel()
    {
        JPartitionPanel p = new JPartitionPanel("Tunneling");
        p.addRow(getResourceLabel(BrokerPlugin.TUNNELING_PROXY_URL), m_tunnelingProxyUrl);
        return p;
    }
    
    /**
     * The description and the Advanced button share one row; a plain JPanel follows the button in
     * p1.
     */
    private JPanel makeAdvancedHiddenPanel()
    {
        JPartitionPanel p = new JPartitionPanel(false, "r,p", "Properties");
        m_advanced = new JButton(new AdvancedAction());
        JTextArea description = new JTextArea("Edit advanced properties for this Broker configuration.");
        description.setWrapStyleWord(true);
        description.setLineWrap(true);
        // Using the dialog's background with editing off makes the wrapped text area read like a
        // label.
        description.setBackground(getBackground());
        description.setEditable(false);
        JPartitionPanel p1 = new JPartitionPanel(true, "p,r", null);
        p1.add(m_advanced);
        p1.add(new JPanel());
        p.addRow(new JComponent[]{description, p1});
        return p;
    }    

    /**
     * Returns null until a password has been accepted in SetPasswordAction's dialog.
     */
    public String getBrokerPassword()
    {
        return m_password;
    }

    /**
     * Button action, keyed by the resource "broker.hidden", that opens the advanced-properties
     * dialog for this plugin.
     */
    class AdvancedAction extends BasicGuiAction
    {
        public AdvancedAction()
        {
            super("broker.hidden");
        }

        public void actionPerformed(ActionEvent event)
        {
            // show the hidden dialog
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                	JAdvancedDialog advDialog = new JAdvancedDialog(BackupBrokerPropSheet.this, getPlugin(), "backupbroker.hidden");
                    advDialog.setVisible(true);
                    advDialog.dispose();
                }
            });
        }
    }

    /**
     * Opens a file chooser anchored to the clicked button; the chooser is shared through
     * m_fileChooser.
     */
    class BrowseAction extends BasicGuiAction
    {
        private JFileChooser chooser;
        
        public BrowseAction()
        {
            super("BrokerPropSheet.browse");
        }

        public void actionPerformed(ActionEvent event)
        {
            try
            {
                // The event source must be a JButton; any exception here, including a failed cast,
                // goes to the catch below.
                JButton button = (JButton) event.getSource();
                if(m_fileChooser == null)
                {
                    m_fileChooser = new JFileChooser();
                }
                
                m_fileChooser.showOpenDialog(button);

            }
            catch (Exception e)
            {
                // Failures are reported to the user through the management console instead of
                // being thrown out of the event handler.
                MgmtConsole.getMgmtConsole().notifyMessage(
                    4,
                    "Unable to instantiate the file chooser.",
                    e,
                    true);
            }
        }
    }
    
    /*
     * this action provides the ability to set the password
     */
    class SetPasswordAction extends BasicGuiAction
    {
        public SetPasswordAction(String res)
        {
            super(res);
        }

        public void actionPerformed(ActionEvent event)
        {
            // show the password dialog
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    // The dialog's parent must be a JMAFrame, or this cast fails.
                    JPasswordDialog dialog1 = new JPasswordDialog((JMAFrame) getParent());

                    dialog1.setVisible(true);
                    
                    // on OK, keep the chosen characters as a String, which getBrokerPassword then
                    // returns, and notify the edit mediator of the change
                    if(dialog1.getCloseCommand() == 0)
                    {
                        m_password = new String(dialog1.getPasswordChars());
                        getEditForm().getModelEditMediator().stateChanged(new ChangeEvent(vaa_sec));
                    }
                    dialog1.dispose();
                }
            });
        }
    }
}
