/*
 * Builds and binds a Swing panel for SSL settings: a CA certificate directory section and a
 * certificate chain section with a format combo box, a chain path field and a private key button.
 * initUI creates the components and initForm must run after it, because the adapters it builds
 * bind to those component fields through the parent dialog's edit mediator. Each attribute path
 * comes from this class's constants, unless the panel is for a backup broker; then the same-named
 * constant is taken from AcceptorsPlugin or BrokerPlugin, depending on the acceptor flag. The
 * private key and its password are not held in text fields but in two custom adapters that modal
 * dialogs write to. For a plain broker panel, a CRL button opens a dialog whose LDAP settings are
 * checked by CRLParametersValidator.
 */
package com.bradetec.mq.gui.config.acceptors;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.config.propsheets.ConfigBeanValidator;
import com.bradetec.ma.gui.config.propsheets.JConfigDialog;
import com.bradetec.ma.gui.util.BasicPluginAction;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.ma.gui.util.JPasswordDialog;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.mq.gui.config.BrokerPlugin;
import com.bradetec.mq.gui.config.JCRLDialog;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigPath;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import modelobjects.framework.DependentFieldEditRule;
import modelobjects.framework.EditRule;
import modelobjects.framework.ModelEditMediator;
import modelobjects.framework.ViewAspectAdapter;
import modelobjects.framework.model.ModelAspectId;
import modelobjects.framework.model.ModelObjectAdapter;
import modelobjects.framework.model.ModelValidationException;
import modelobjects.framework.swing.JTextFieldAdapter;

public class JRSAPanel extends JPartitionPanel
{
    /**
     * Attribute paths used when the panel is not for a backup broker; every path lookup below
     * falls back to these in that case.
     */
    public static final IConfigPath SSL_CHAIN = ConfigFactory.createConfigPath("SSL_CERTIFICATE_CHAIN");
    public static final IConfigPath SSL_CHAIN_FORM = ConfigFactory.createConfigPath("SSL_CERTIFICATE_CHAIN_FORM");
    public static final IConfigPath SSL_DIRECTORY = ConfigFactory.createConfigPath("SSL_CA_CERTIFICATES_DIR");
    public static final IConfigPath SSL_KEY = ConfigFactory.createConfigPath("SSL_PRIVATE_KEY");
    public static final IConfigPath SSL_KEY_PASSWORD = ConfigFactory.createConfigPath("SSL_PRIVATE_KEY_PASSWORD");
    public static final IConfigPath SSL_CIPHER = ConfigFactory.createConfigPath("SSL_CIPHER_SUITES");
    public static final IConfigPath SSL_CLIENT = ConfigFactory.createConfigPath("SSL_CLIENT_AUTHENTICATION");

    /**
     * Owning dialog; it supplies the edit form and mediator, the adapter factories, the resource
     * labels, the string enumerations and the plugin used throughout.
     */
    private JConfigDialog configParent;
    /**
     * True for an acceptor panel: this changes the section title, adds a dependent edit rule on
     * the CA directory, leaves out the CRL button and, for backups, picks the AcceptorsPlugin
     * paths.
     */
    private boolean m_acceptorInstance;
    private boolean backupBroker;
    /**
     * Holds the private key password with no visible component; PrivateKeyAction writes to it from
     * both of its dialog modes.
     */
    HiddenStringViewAspectAdapter m_pkpAdapter = null;
    /**
     * Holds the private key text and is bound to the m_privateKey button, so the adapter's
     * editability is the button's enabled state.
     */
    JPrivateKeyViewAspectAdapter m_pkAdapter = null;
    /**
     * Edit rule given to the CA directory, chain, format and private key adapters at the end of
     * each adapter setup method.
     */
    EditRule m_providerEditRule = null; 
    
    /**
     * Only stores the dialog and flags; no components exist until initUI runs.
     */
    public JRSAPanel(JConfigDialog parentDialog, boolean acceptor, boolean backup)
    {
        super(true, "p,r", null);
        configParent = parentDialog;
        m_acceptorInstance = acceptor;
        backupBroker = backup;
    }

    /**
     * Must run before initForm, since the adapter setup reads m_caDirectory, m_certChain,
     * m_certChainForm and m_privateKey, which are created here.
     */
    public void initUI()
    {
        JPartitionPanel body = new JPartitionPanel(false, "p,r", null, 0, 0, 0);
        body.addRow(makeSslClientPanel());
        body.addRow(makeSslChainPanel());
        add(body);
    }

    /**
     * Requires the parent dialog's edit form to exist, because every adapter is registered with
     * its model edit mediator.
     */
    public void initForm()
    {
        makeSslClientPanelAdapters();
        makeSslChainPanelAdapters();
    }

    /**
     * Looked up through the dialog on each call rather than cached, so it reflects the edit form
     * current at that moment.
     */
    private ModelEditMediator getMediator()
    {
        return configParent.getEditForm().getModelEditMediator();
    }
    
    /**
     * Resolves the CA directory path in the same way as makeSslClientPanel, so the label and the
     * adapter refer to the same attribute.
     */
    private void makeSslClientPanelAdapters()
    {
        IConfigPath clientPath = null;
        IConfigPath caDirPath = null;
        if (backupBroker)
        {
            clientPath = m_acceptorInstance ? AcceptorsPlugin.SSL_CLIENT : BrokerPlugin.SSL_CLIENT;
            caDirPath = m_acceptorInstance ? AcceptorsPlugin.SSL_DIRECTORY : BrokerPlugin.SSL_DIRECTORY;
        }
        else
        {
            clientPath = SSL_CLIENT;
            caDirPath = SSL_DIRECTORY;
        }
        JTextFieldAdapter caDirectoryAdapter = configParent.createJTextFieldAdapter(caDirPath, m_caDirectory, null);

        if(m_acceptorInstance)
        {       
            // For acceptors, ties the CA directory's editability to the client authentication
            // aspect and the value Boolean.TRUE.
            caDirectoryAdapter.setEditRule(new DependentFieldEditRule(getMediator(), ModelAspectId.forName(clientPath.toString()), Boolean.TRUE));
        }
        caDirectoryAdapter.setEditRule(m_providerEditRule);
    }
    
    /**
     * Binds the chain path and format controls, keeps the chain path and the key button in step
     * with the chosen format, and creates the two key adapters.
     */
    private void makeSslChainPanelAdapters()
    {
        IConfigPath certChainPath = null;
        IConfigPath chainFormPath = null;
        IConfigPath sslKeyPath = null;
        IConfigPath sslKeyPasswordPath = null;
        
        if (backupBroker)
        {
            certChainPath = m_acceptorInstance ? AcceptorsPlugin.SSL_CHAIN : BrokerPlugin.SSL_CHAIN;
            chainFormPath = m_acceptorInstance ? AcceptorsPlugin.SSL_CHAIN_FORM : BrokerPlugin.SSL_CHAIN_FORM;
            sslKeyPath = m_acceptorInstance ? AcceptorsPlugin.SSL_KEY : BrokerPlugin.SSL_KEY;
            sslKeyPasswordPath = m_acceptorInstance ? AcceptorsPlugin.SSL_KEY_PASSWORD : BrokerPlugin.SSL_KEY_PASSWORD;
        }
        else
        {
            certChainPath = SSL_CHAIN;
            chainFormPath = SSL_CHAIN_FORM;
            sslKeyPath = SSL_KEY;
            sslKeyPasswordPath = SSL_KEY_PASSWORD;
        }
        ViewAspectAdapter certChainAdpater = configParent.createJTextFieldAdapter(certChainPath, m_certChain, null);
        ViewAspectAdapter certFormAdapter = configParent.createJComboBoxAdapter(chainFormPath, m_certChainForm, null);
        
        
        // chainFormPath is assigned in two branches, so the anonymous listener below can only
        // capture this final copy.
        final IConfigPath pathChainForm = chainFormPath;
        certFormAdapter.addChangeListener(new ChangeListener() 
        {
            public void stateChanged(ChangeEvent e)
            {
                // Reads the format through its mediator adapter at event time, so the listener
                // sees the newly selected value.
                ViewAspectAdapter formAdapter = getMediator().getViewAspectAdapter(ModelAspectId.forName(pathChainForm.toString()));
                String chain = m_certChain.getText();
                // A chain path is rewritten only if it is blank or still one of the two defaults,
                // so a path the user typed survives a format change. For example,
                // "certs/server.p7c" with PKCS12 chosen becomes "certs/server.p12", while
                // "mine/chain.pem" is left as it is.
                if (chain.trim().length() == 0 || chain.equals("certs/server.p7c") || chain.equals("certs/server.p12"))
                {
                    if (formAdapter.getViewAspectStringValue().equals("PKCS7"))
                    {
                        m_certChain.setText("certs/server.p7c");
                    }
                    else if (formAdapter.getViewAspectStringValue().equals("PKCS12"))
                    {
                        m_certChain.setText("certs/server.p12"); 
                    }
                    else
                    {
                        // Any other format clears a default path instead of leaving a PKCS file
                        // name in place.
                        m_certChain.setText("");
                    }
                }
                // With PKCS12 the button only asks for a password; any other format opens the full
                // private key dialog. revalidate lets the layout adjust to the new label text.
                if (formAdapter.getViewAspectStringValue().equals("PKCS12"))
                {
                    ((PrivateKeyAction)m_privateKey.getAction()).setPasswordMode(true);
                    m_privateKey.setText("Set Password...");
                    m_privateKey.revalidate();
                }
                else
                {
                    ((PrivateKeyAction)m_privateKey.getAction()).setPasswordMode(false);
                    m_privateKey.setText("Set Private Key...");
                    m_privateKey.revalidate();
                }
            }
        });
        
        // Edit rule for the private key adapter, tied to the chain format aspect with PKCS7 and
        // PKCS12 as its listed values.
        DependentFieldEditRule ovp = new DependentFieldEditRule(getMediator(), 
            ModelAspectId.forName(chainFormPath.toString()),
            new Object[] { "PKCS7", "PKCS12" });

        // The password adapter uses EditRule.ALWAYS and has no view component, so it can only be
        // set from code.
        m_pkpAdapter = new HiddenStringViewAspectAdapter(ModelAspectId.forName(sslKeyPasswordPath.toString()), getMediator());
        m_pkAdapter = new JPrivateKeyViewAspectAdapter(ModelAspectId.forName(sslKeyPath.toString()), m_privateKey, ovp, getMediator());
        
        certChainAdpater.setEditRule(m_providerEditRule);
        certFormAdapter.setEditRule(m_providerEditRule);
        m_pkAdapter.setEditRule(m_providerEditRule);
    }
    
    /**
     * Public component fields; they stay null until initUI creates them.
     */
    public JTextField m_certChain;
    public JComboBox m_certChainForm;
    public JTextField m_caDirectory;
    public JButton m_privateKey;
    /**
     * Created only for a non-acceptor, non-backup panel; otherwise it stays null.
     */
    public JButton m_crlKey;
    
    private JPanel makeSslClientPanel()
    {
        m_caDirectory = new JTextField();
        IConfigPath clientDirPath = null;
        if (backupBroker)
        {
            clientDirPath = m_acceptorInstance ? AcceptorsPlugin.SSL_DIRECTORY : BrokerPlugin.SSL_DIRECTORY;
        }
        else
        {
            clientDirPath = SSL_DIRECTORY;
        }

        // The same section is titled "Client Authentication" for acceptors and "CA Certificates"
        // for brokers.
        JPartitionPanel clientCaPanel = new JPartitionPanel(false, "p,r", (m_acceptorInstance) ? "Client Authentication" : "CA Certificates");
        clientCaPanel.addRow(configParent.getResourceLabel(clientDirPath, "acceptor.ssl.ca_directory"), m_caDirectory);

        // The CRL button is placed after an empty filler panel in a merged row with no label.
        if (!m_acceptorInstance && !backupBroker)
        {
            m_crlKey = new JButton(new CRLKeyAction(configParent.getPlugin()));
            clientCaPanel.addRow((String) null, 
                JPartitionPanel.merge("r,p", false, 0, 0, 0, new Component[] { new JPanel(), m_crlKey }));
        }
        return clientCaPanel;
    }
    
    private JPanel makeSslChainPanel()
    {
        IConfigPath certChainPath = null;
        IConfigPath certFormPath = null;
        if (backupBroker)
        {
            certChainPath = m_acceptorInstance ? AcceptorsPlugin.SSL_CHAIN : BrokerPlugin.SSL_CHAIN;
            certFormPath = m_acceptorInstance ? AcceptorsPlugin.SSL_CHAIN_FORM : BrokerPlugin.SSL_CHAIN_FORM;
        }
        else
        {
            certChainPath = SSL_CHAIN;
            certFormPath = SSL_CHAIN_FORM;
        }

        m_certChain = new JTextField();
        // The combo box choices are the attribute's string enumeration, as supplied by the dialog.
        m_certChainForm = new JComboBox(configParent.getStringEnumeration(certFormPath));
        // The action starts in key mode; the format listener switches it to password mode when
        // PKCS12 is selected.
        m_privateKey = new JButton(new PrivateKeyAction(configParent.getPlugin()));
        
        JPartitionPanel certChainPanel = new JPartitionPanel(false, "p,r", "Certificate Chain");
        certChainPanel.addRow(configParent.getResourceLabel(certFormPath, "acceptor.ssl.cert_chain_format"), 
            m_certChainForm);
        certChainPanel.addRow(configParent.getResourceLabel(certChainPath, "acceptor.ssl.cert_chain"), 
            m_certChain);
        certChainPanel.addRow((String) null, JPartitionPanel.merge("r,p", 
            false, 0, 0, 0,
            new Component[] { new JPanel(), m_privateKey }));
        return certChainPanel;
    }
    
    /**
     * Enables the mediator's apply action directly, since values set from dialogs do not pass
     * through a bound text component.
     */
    private void MakePageDirty_Hack()
    {
        configParent.getEditForm().getModelEditMediator().getApplyAction().setEnabled(true);
    }
    
    class PrivateKeyAction extends BasicPluginAction
    {
        /**
         * Set by the format listener; true while PKCS12 is the selected chain format.
         */
        private boolean m_passwordMode = false;

        public PrivateKeyAction(IPlugin plugin)
        {
            super(plugin, "broker.acceptor.ssl.private_key");
        }

        public void actionPerformed(ActionEvent e)
        {
            try
            {
                // Captures the current key so that a key returned unchanged does not fire a change
                // event.
                String key = m_pkAdapter.getViewAspectStringValue();
                // Any selected format other than PKCS12 counts as PEM mode for the key dialog.
                boolean inPemMode = !m_certChainForm.getSelectedItem().equals("PKCS12");
                if (isPasswordMode())
                {
                    JPasswordDialog passwordDialog = new JPasswordDialog(configParent);
                    passwordDialog.setVisible(true);
                    // On OK, the page is marked dirty before the password is stored and the change
                    // is announced; on cancel the adapter is left untouched.
                    if (passwordDialog.getCloseCommand() == 0)    //OK
                    {
                        MakePageDirty_Hack();
                        m_pkpAdapter.setViewAspectStringValue(passwordDialog.getPassword());
                        m_pkpAdapter.valueHasChanged();
                    }
                    passwordDialog.dispose();
                }
                else
                {
                    JPrivateKeyDialog pkDialog = new JPrivateKeyDialog(configParent, key, inPemMode);
                    pkDialog.setVisible(true);
                    if (pkDialog.getCloseCommand() == 0)   //OK
                    {
                        // The key is stored only when it differs from the old one, whereas a
                        // non-null password from the dialog is always stored.
                        if (!(pkDialog.getKey().equals(key)))
                        {
                            m_pkAdapter.setViewAspectStringValue(pkDialog.getKey());
                            m_pkAdapter.valueHasChanged();
                        }
                        if (pkDialog.getPassword() != null)
                        {
                            m_pkpAdapter.setViewAspectStringValue(pkDialog.getPassword());
                            m_pkpAdapter.valueHasChanged();
                        }
                    }
                    pkDialog.dispose();
                }
            }
            catch (Exception ex)
            {
                // Any failure from either dialog is reported through the management console
                // instead of being thrown to Swing.
                MgmtConsole.getMgmtConsole().notifyMessage(4, "Unable to set private key.", ex, true);
            }
        }
        public boolean isPasswordMode()
        {
            return m_passwordMode;
        }

        public void setPasswordMode(boolean passwordMode)
        {
            m_passwordMode = passwordMode;
        }
    }
    
    class CRLKeyAction extends BasicPluginAction
    {
        public CRLKeyAction(IPlugin plugin)
        {
            super(plugin, "broker.acceptor.ssl.crl_key");
        }

        public void actionPerformed(ActionEvent e)
        {
            try
            {
                // The CRL dialog edits a new ConfigBeanModel built from the parent model's
                // attribute map and metadata.
                IAttributeMap data = ((ConfigBeanModel)configParent.getModel()).getData();
                IAttributeDescription attrDesc = configParent.getModelMetaData();
                JCRLDialog crlDialog = new JCRLDialog(configParent, attrDesc);

                ConfigBeanModel model = new ConfigBeanModel(data, attrDesc, null);
                crlDialog.editInstance(getPlugin(), model, false);
                // Set before the dialog is shown, so that confirming it runs the LDAP checks in
                // CRLParametersValidator.
                crlDialog.setValidator(new CRLParametersValidator());
                crlDialog.setVisible(true);
                if (crlDialog.getCloseCommand() == 0) // OK
                {
                    MakePageDirty_Hack();
                    // With no backup LDAP URL, the backup connection properties are removed from
                    // the dialog's data. A failure there is wrapped and reported by the outer
                    // catch.
                    IAttributeMap serverData = ((ConfigBeanModel)crlDialog.getModel()).getData();
                    String backupLdapUrl =
                        (String)serverData.getAttribute(JCRLDialog.BACKUP_LDAP_SERVER_URL);
                    if (backupLdapUrl == null || backupLdapUrl.length() == 0)
                    {
                        try
                        {
                            serverData.removeAttribute(JCRLDialog.BACKUP_CONNECTION_PROPERTIES);
                        }
                        catch (ConfigServiceException cse)
                        {
                            throw new ModelValidationException(cse);
                        }
                    }
                }
                crlDialog.dispose();
            }
            catch (Exception ex)
            {
                // The exception's own message is the text shown to the user.
                MgmtConsole.getMgmtConsole().notifyMessage(
                    4,
                    ex.getMessage(),
                    ex,
                    true);
            }
        }
    }
   
    /**
     * Runs the same LDAP checks on creation and on edit, before the base class checks. Any
     * exception, including one from the base class, is rethrown as a ModelValidationException.
     */
    public class CRLParametersValidator extends ConfigBeanValidator
    {
        public void validateModelCreation(ModelObjectAdapter model) throws ModelValidationException
        {
            try
            {
                IAttributeMap configObj = getSSLParams(model);
                validateConnectionsParameters(configObj);
                super.validateModelCreation(model);
            }
            catch (Exception ex)
            {
                throw new ModelValidationException(ex);
            }
        }

        public void validateModelEdit(ModelObjectAdapter model) throws ModelValidationException
        {
            try
            {
                IAttributeMap configObj = getSSLParams(model);
                validateConnectionsParameters(configObj);
                super.validateModelEdit(model);
            }
            catch (Exception ex)
            {
                throw new ModelValidationException(ex);
            }
        }

        /**
         * Expects the model object to be a ConfigBeanModel; a cast failure is wrapped by the
         * calling validate method.
         */
        private IAttributeMap getSSLParams(ModelObjectAdapter model) throws Exception
        {
            return ((ConfigBeanModel)model.getModelObject()).getData();
        }
        
        private void validateConnectionsParameters(IAttributeMap params) throws ModelValidationException
        {
            final String primaryLdapUrl =
                (String)params.getAttribute(JCRLDialog.PRIMARY_LDAP_SERVER_URL);
            if (primaryLdapUrl == null || primaryLdapUrl.length() == 0)
                throw new ModelValidationException("LDAP URL must be specified for the Primary LDAP Server");
            final String primaryLdapAuth =
                (String)params.getAttribute(JCRLDialog.PRIMARY_LDAP_AUTH_MECHANISM);
            if(primaryLdapAuth.equals("SIMPLE"))
                validateSimpleAuthMechanism(params, true);
            if (primaryLdapUrl.startsWith("ldaps"))
            {
                validateSecurityParams(params, true);
            }

            final String backupLdapUrl =
                (String)params.getAttribute(JCRLDialog.BACKUP_LDAP_SERVER_URL);
            if (backupLdapUrl != null && backupLdapUrl.length() != 0)
            {
                final String backupLdapAuth =
                    (String)params.getAttribute(JCRLDialog.BACKUP_LDAP_AUTH_MECHANISM);
                if(backupLdapAuth.equals("SIMPLE"))
                    validateSimpleAuthMechanism(params, false);
                if (backupLdapUrl.startsWith("ldaps"))
                    validateSecurityParams(params, false);
            }
        }
        
        /**
         * The primary flag picks which server's user attribute is checked; a missing user gives
         * "LDAP_USER attribute must be specified" with the SIMPLE suffix.
         */
        private void validateSimpleAuthMechanism(IAttributeMap params, boolean primary) throws ModelValidationException
        {
            String errorMsg = " attribute must be specified \nfor SIMPLE authentication mechanism";
            String user =
                primary ? (String)params.getAttribute(JCRLDialog.PRIMARY_LDAP_SERVER_USER) :
                    (String)params.getAttribute(JCRLDialog.BACKUP_LDAP_SERVER_USER);
            if (user == null || user.length() == 0)
                throw new ModelValidationException("LDAP_USER" + errorMsg);
        }

        private void validateSecurityParams(IAttributeMap params, boolean primary)
            throws ModelValidationException
        {
            final String authMech =
                primary ? (String)params.getAttribute(JCRLDialog.PRIMARY_LDAP_AUTH_MECHANISM) :
                    (String)params.getAttribute(JCRLDialog.BACKUP_LDAP_AUTH_MECHANISM);
            // NONE authentication needs no truststore or keystore, even on an ldaps URL.
            if(authMech.equals("NONE"))
                return;
            final String trustStoreLocation =
                primary ? (String)params.getAttribute(JCRLDialog.PRIMARY_TRUSTSTORE_LOCATION) :
                    (String)params.getAttribute(JCRLDialog.BACKUP_TRUSTSTORE_LOCATION);
            if (trustStoreLocation == null || trustStoreLocation.length() == 0)
            {
                String errorMsg =
                    "SSL_TRUSTSTORE_LOCATION attribute must be specified \n" +
                    "for " + authMech + " authentication mechanism";
                throw new ModelValidationException(errorMsg);
            }
            // Only EXTERNAL also requires a keystore; any other mechanism except NONE stops after
            // the truststore check.
            if(authMech.equals("EXTERNAL"))
            {
                final String keyStoreLocation =
                    primary ? (String)params.getAttribute(JCRLDialog.PRIMARY_KEYSTORE_LOCATION) :
                        (String)params.getAttribute(JCRLDialog.BACKUP_KEYSTORE_LOCATION);
                if(keyStoreLocation == null || keyStoreLocation.length() == 0)
                {
                    String errorMsg =
                        "SSL_KEYSTORE_LOCATION attribute must be specified \n" +
                        "for " + authMech + " authentication mechanism";
                    throw new ModelValidationException(errorMsg);
                }
            }
        }
    }
    
   
    
    /**
     * Holds a string value with no Swing component: getViewComponent returns null, isEditable is
     * fixed at true and setEditable does nothing.
     */
    class HiddenStringViewAspectAdapter extends ViewAspectAdapter
    {
        private String m_value;
        
        public HiddenStringViewAspectAdapter(ModelAspectId id, ModelEditMediator mediator)
        {
            super(id, EditRule.ALWAYS, null, mediator);
        }
        
        public boolean isEditable()
        {
            return true;
        }
        
        public Component getViewComponent()
        {
            return null;
        }

        public void setEditable(boolean isEditable)
        {
        }
        
        public Object getViewAspectValue()
        {
            // A null value is reported as an empty string, so string callers never get null.
            return (m_value != null) ? m_value : "";
        }
        
        public String getViewAspectStringValue()
        {
            return getViewAspectValue().toString();
        }

        /**
         * A null value is ignored and the previous value kept; a non-String value is rejected with
         * its class name. setViewAspectStringValue, by contrast, stores null, which then reads
         * back as "".
         */
        protected void setViewAspectValue(Object value) throws IllegalArgumentException
        {
            if (value != null)
            {
                if (!(value instanceof String))
                {
                    throw new IllegalArgumentException(getModelAspectId().getName() + " : "
                        + "invalid String value, got " + value.getClass().getName());
                }
                m_value = (String)value;
            }
        }

        protected void setViewAspectStringValue(String value) throws IllegalArgumentException
        {
            m_value = value;
        }

        /**
         * Callers set a value and then call this, so that the mediator is told about the new
         * value.
         */
        public void valueHasChanged()
        {
            fireChangeEvent();
        }
    }

    /**
     * Holds the private key text while a JButton stands in as the view; its editability mirrors
     * the button's enabled state.
     */
    class JPrivateKeyViewAspectAdapter extends ViewAspectAdapter
    {
        private String m_privateKey;
        private JButton m_viewComponent;

        public JPrivateKeyViewAspectAdapter(ModelAspectId id, JButton viewComponent, EditRule editRule, ModelEditMediator mediator)
        {
            super(id, editRule, null, mediator);
            setViewComponent(viewComponent);
        }

        private void setViewComponent(JButton viewComponent)
        {
            m_viewComponent = viewComponent;
        }

        public Component getViewComponent()
        {
            return m_viewComponent;
        }

        public boolean isEditable()
        {
            return m_viewComponent.isEnabled();
        }

        public void setEditable(boolean isEditable)
        {
            // setEnabled is called only when the state actually changes.
            if (isEditable != m_viewComponent.isEnabled())
                m_viewComponent.setEnabled(isEditable);
        }

        public Object getViewAspectValue()
        {
            // A missing key reads as an empty string, which PrivateKeyAction compares against the
            // dialog's result.
            return (m_privateKey != null) ? m_privateKey : "";
        }
        
        public String getViewAspectStringValue()
        {
            return getViewAspectValue().toString();
        }

        /**
         * Same rule as the hidden string adapter: null is ignored and any non-String is rejected.
         */
        protected void setViewAspectValue(Object value) throws IllegalArgumentException
        {
            if (value != null)
            {
                if (!(value instanceof String))
                {
                    throw new IllegalArgumentException(getModelAspectId().getName() + " : "
                        + "invalid password format - expecting byte[], got " + value.getClass().getName());
                }
                m_privateKey = (String)value;
            }
        }

        protected void setViewAspectStringValue(String value) throws IllegalArgumentException
        {
            m_privateKey = value;
        }
        
        /**
         * Called by PrivateKeyAction after storing a new key, so that the mediator picks up the
         * value.
         */
        public void valueHasChanged()
        {
            fireChangeEvent();
        }
        
    }
}
