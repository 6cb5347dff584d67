/*
 * Provides a tabbed dialog that edits one broker configuration bean, with tabs for general and
 * security settings, SSL, tuning, storage, duplicate detection, metrics, resources, monitoring and
 * advanced settings. The constructor creates the composite SSL, classpath and metrics panels.
 * initUI lays out the tabs, and initForm then binds each widget to a model attribute through
 * adapters, converters and edit rules that share the form's edit mediator. maInitialize and
 * stateChanged set which security, cluster and payload widgets are enabled or visible, swapping
 * the editable security combos for read-only copies taken from the selected cluster. Button-backed
 * adapters and actions open sub-dialogs, and when one is accepted they notify the mediator or fire
 * a change event so the edit is seen.
 */
package com.bradetec.mq.gui.config;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.config.JClassesPanel;
import com.bradetec.ma.gui.config.JMetricsPanel;
import com.bradetec.ma.gui.config.propsheets.JConfigTabbedDialog;
import com.bradetec.ma.gui.util.BasicGuiAction;
import com.bradetec.ma.gui.util.BasicPluginAction;
import com.bradetec.ma.gui.util.DomainComboBoxAdapter;
import com.bradetec.ma.gui.util.JBrowseButton;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.ma.gui.util.JPasswordButtonViewAspectAdapter;
import com.bradetec.ma.gui.util.JPasswordDialog;
import com.bradetec.ma.gui.util.QueryConverter;
import com.bradetec.ma.gui.util.ReferenceToStringConverter;
import com.bradetec.ma.gui.util.ValidNameFromTextFieldConverter;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.mq.common.license.ProductDecoder;
import com.bradetec.mq.gui.config.acceptors.SSLPanel;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigPrototype;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.impl.AttributeMapImpl;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;

import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import modelobjects.framework.BigDecimalToStringConverter;
import modelobjects.framework.DependentFieldEditRule;
import modelobjects.framework.EditRule;
import modelobjects.framework.IntToStringConverter;
import modelobjects.framework.LongToStringConverter;
import modelobjects.framework.ModelEditMediator;
import modelobjects.framework.MultipleAspectDependentEditRule;
import modelobjects.framework.PercentageToBigDecimalConverter;
import modelobjects.framework.ViewAspectAdapter;
import modelobjects.framework.ViewValueConversionException;
import modelobjects.framework.ViewValueConverter;
import modelobjects.framework.model.ModelAspectId;
import modelobjects.framework.swing.JCheckBoxAdapter;
import modelobjects.framework.swing.JTextFieldAdapter;

/**
 * Registers itself as a ChangeListener on the security, cluster and duplicate-detection adapters,
 * so every change to those aspects runs stateChanged and re-derives the enabled and visible state
 * of the dependent widgets.
 */
public class BrokerPropSheet extends JConfigTabbedDialog implements ChangeListener 
{
    private JTextField              m_brokerName            = new JTextField();
    private JTextField              m_controlNumber         = new JTextField();
    private JButton                 m_evalMode              = new JButton();
    private JButton                 m_ciphers               = new JButton();

    /**
     * Opens a password dialog through SetPasswordAction. It is enabled only while the security
     * check box is selected (see maInitialize and stateChanged).
     */
    private JButton                 m_brokerPassword        = new JButton(new SetPasswordAction("broker.password"));
    private JComboBox               m_cluster                 = new JComboBox();

                                  //Broker defined security UI components 
    private JComboBox               m_security                 = new JComboBox();
    private JComboBox               m_policy                 = new JComboBox();

    /**
     * Read-only combos that show the authentication domain and authorization policy of the
     * selected cluster. addClusterSecurity fills each with a single item, and
     * setClusterSecurityToBroker shows them in place of m_security and m_policy whenever a cluster
     * is chosen.
     */
    private JComboBox               m_security_Csec                 = new JComboBox();
    private JComboBox               m_policy_Cpol                 = new JComboBox();

    private JCheckBox               m_enableSecurity        = new JCheckBox();
    private JCheckBox               m_setJMSXUserid         = new JCheckBox();
    private JComboBox               m_certificateStore        = new JComboBox();
    private JButton                 m_btnCertificateStore   = new JBrowseButton();
    private JButton                 m_wsSecurity            = new JButton(new SetWSSecurityAction("broker.ws"));
    /**
     * Holds the broker password entered in the last accepted password dialog, or null if none was
     * accepted. It is kept here and is not bound to a model aspect, and getBrokerPassword exposes
     * it.
     */
    protected String                m_password;                             
                                                                                
    private JTextField              m_bufferSave            = new JTextField();
    private JTextField              m_bufferOutput          = new JTextField();
    private JTextField              m_bufferGuaranteed      = new JTextField();
    private JTextField              m_bufferWait            = new JTextField();
    private JTextField              m_ptpDbQueue            = new JTextField();

    private JTextField              m_sizeBlock             = new JTextField();
    private JTextField              m_sizeBuffer            = new JTextField();
    private JCheckBox               m_xOnceRecovery         = new JCheckBox();

    private JTextField              m_transThreadPri        = new JTextField();
    private JTextField              m_transThreadSec        = new JTextField();
    private JTextField              m_transTimeoutIdle      = new JTextField();
    private JTextField              m_transBufferSize       = new JTextField();

    private JCheckBox               m_flowToDisk            = new JCheckBox();

    /**
     * Stays null until makeStoragePanel creates the combo, so initStorageAdapters can run only
     * after the Storage tab has been built.
     */
    private JComboBox               m_dataStoreType    = null;

    private JTextField              m_mqLocation            = new JTextField();
    private JTextField              m_maxTopicDBSize        = new JTextField();

    private JCheckBox               m_enabledd              = new JCheckBox();
    private JCheckBox               m_enableshared          = new JCheckBox();
    private JTextField              m_ddConnect             = new JTextField();
    private JTextField              m_ddDriver              = new JTextField();
    private JTextField              m_ddUsername            = new JTextField();
    // UI corresponding to BrokerPlugin.INDEXED_TXN_DB_PASSWORD
    private JButton                 m_ddPassword            = new JButton("Set Password...");
    private JTextField              m_ddProperties          = new JTextField();
    // UI corresponding to BrokerPlugin.INDEXED_TXN_TABLE_NAME
    private JTextField              m_ddTableName           = new JTextField();

    private JTextField              m_logPath               = new JTextField();
    private JTextField              m_logSize               = new JTextField();

    private JTextField              m_notifyFactorDMQ       = new JTextField();
    private JTextField              m_notifyFactorLog       = new JTextField();

    private JCheckBox               m_tcpNodelay            = new JCheckBox();
    private JTextField              m_dssOrder              = new JTextField();
    private JCheckBox               m_lbEnabled             = new JCheckBox();
    private JTextField              m_lbWeight              = new JTextField();

    private JTextField              m_tunnelingProxyUrl      = new JTextField();
    private JTextField              m_tunnelingProxyUserName = new JTextField();
    private JPasswordField          m_tunnelingProxyPassword = new JPasswordField();

    
    private JButton                 m_advanced;
    private JTextField              m_maxConnField          = new JTextField();
    /**
     * Holds the "Unlimited" and numeric radio buttons. They are added in
     * makeAdvancedConnectionsPanel, and MaxConnectionAdapter addresses them by position, 0 and 1.
     */
    private ButtonGroup             m_maxConnGroup          = new ButtonGroup(); 
    private JTextField              m_clientReconnectTimeout      = new JTextField();

    private JCheckBox               m_enableActionalIntegration = new JCheckBox();
    private JComboBox               m_payloadContents = new JComboBox();
    
    // Potentially complex ConfigBean/UI composites: SSL, Classpath, Metrics
    SSLPanel                        m_ssl ;
    JClassesPanel                   m_classpath;
    JMetricsPanel                   m_metrics;

    private JFileChooser m_fileChooser;
    /**
     * Working copy of the cipher-suite attribute map. It is created on the first opening of the
     * cipher dialog and then reused, so edits carry over between openings.
     */
    private IAttributeMap m_cipherInfo ;
    
    
                                    
   /**
    * Construct a new Broker property sheet
    * 
    * @param  frame                   Reference to the parent frame
    * @param meta                     The metadata used to render the panel
    */
    public BrokerPropSheet(JMAFrame frame, IAttributeDescription meta) 
    {
        // Passes "broker" as the sheet's key together with the attribute metadata used to render
        // the panel.
        super(frame, "broker", meta);
        // The composite panels are created here and not in initUI, because initUI adds them as
        // tabs and initForm binds them, and both need the same instances.
        m_metrics = new JMetricsPanel();
            
        m_ssl = new SSLPanel(this, false, false);
        m_classpath = new JClassesPanel(null);
    }

    /**
    *   Initialize the Broker property sheet.
    */
    public void initUI() throws Exception
    {
        // The calls' order sets the order of the tabs. The SSL, Metrics and Resources tabs reuse
        // the composite panels built in the constructor.
        addTabPanel("General",      makeGeneralPanel());

        addTabPanel("SSL",          makeSSLPanel());
        addTabPanel("Tuning",       makeTuningPanel());
        addTabPanel("Storage",      makeStoragePanel());
        addTabPanel("Duplicate",    makeDuplicatePanel());
        addTabPanel("Metrics",      JPartitionPanel.wrap(m_metrics));
        addTabPanel("Resources",    makeClasspathPanel());
        addTabPanel("Monitoring",   makeMonitoringPanel());
        addTabPanel("Advanced",     makeMiscPanel());

        // The composite panels build their contents only after being added as tabs, and each
        // receives this sheet as its owner where the call takes one.
        m_ssl.initUI();
        m_classpath.initUI(this);
        m_metrics.initUI(this);
    }
    /**
     * Builds the monitoring tab with a check box that enables integration and a combo that chooses
     * the payload capture mode. Their interplay is handled by MonitoringCheckBoxAdapter and
     * maInitialize.
     */
    private JPanel makeMonitoringPanel() {
        JPartitionPanel p = new JPartitionPanel(false, "p,r", "Actional Integration");
        p.addRow(getResourceLabel(BrokerPlugin.ACTIONAL_INTERCEPTOR), m_enableActionalIntegration );
        p.addRow(getResourceLabel(BrokerPlugin.PAYLOAD_CAPTURE), m_payloadContents);
        return JPartitionPanel.wrap(p);
        
    }
    /**
    *   Handle to initialize any element's data adapters or components.
    */
    public void initForm() throws Exception
    {
    	// Expects initUI to have run first: initStorageAdapters dereferences m_dataStoreType, and
    	// the MaxConnectionAdapter created in initMiscAdapters needs the radio buttons already in
    	// m_maxConnGroup.
    	initMonitoringAdapters();
        initGeneralAdapters();
        initTuningAdapters();
        initStorageAdapters();
        initMiscAdapters();

        m_ssl.initForm();
        m_classpath.initForm(this);
        m_metrics.initForm(this);
    }

    private void initMonitoringAdapters() {
        // The custom adapter overrides itemStateChanged, so unchecking the box also disables the
        // payload combo and resets it to its first item.
        MonitoringCheckBoxAdapter cbAdapter = new MonitoringCheckBoxAdapter(
                getModelAspectId(BrokerPlugin.ACTIONAL_INTERCEPTOR), 
                m_enableActionalIntegration, EditRule.ALWAYS, null, getEditForm().getModelEditMediator());
        createJComboBoxAdapter(BrokerPlugin.PAYLOAD_CAPTURE, m_payloadContents, null);        
        // The combo's items come from the enumeration declared for PAYLOAD_CAPTURE, so the adapter
        // can only select one of those values.
        m_payloadContents.setModel(new DefaultComboBoxModel(getStringEnumeration(BrokerPlugin.PAYLOAD_CAPTURE)));
    }

    /**
     * Sets the enabled state of the security, cluster and payload components
     * from the loaded model.
     */
    protected void maInitialize() {
        // Runs after the base class has loaded the model. It reads the bean directly to set
        // enabled states, because the adapters' edit rules alone do not cover these widgets.
        super.maInitialize();
        IConfigBean bb = (IConfigBean)((ConfigBeanModel)getModel()).getData();
        // The unboxing cast requires ENABLE_SECURITY to hold a Boolean. A null value would throw
        // here.
        boolean secflg = (Boolean)bb.getAttribute(BrokerPlugin.ENABLE_SECURITY);
        // Encodes cluster membership as 0 or 1. For example, a bean with any REF_CLUSTER value
        // gives 1, which disables the editable security and policy combos below.
        int  clusteredflg = (bb.getAttribute(BrokerPlugin.REF_CLUSTER)==null) ? 0: 1;
        m_security.setEnabled(secflg && clusteredflg == 0);
        m_policy.setEnabled(secflg && clusteredflg == 0);

        m_setJMSXUserid.setEnabled(secflg);

        m_brokerPassword.setEnabled(secflg);

        // A prototype's cluster reference cannot be changed from this sheet, so its combo is
        // disabled.
        if(bb instanceof IConfigPrototype) {
            m_cluster.setEnabled(false);
        }
        // Any failure while reading the payload value, such as a null attribute, falls back to the
        // first item when the combo has items, and otherwise leaves the selection as it is.
        try {
            String payload = bb.getAttribute(BrokerPlugin.PAYLOAD_CAPTURE).toString();
            m_payloadContents.setSelectedItem(payload);
        }catch(Exception ex){
            if (m_payloadContents.getItemCount() > 0) {
                m_payloadContents.setSelectedIndex(0);
            }
        }
        // The payload combo is enabled only while integration is checked. This mirrors
        // MonitoringCheckBoxAdapter for the initial state.
        m_payloadContents.setEnabled(m_enableActionalIntegration.isSelected());
        // The cluster-derived combos only display the cluster's values, so they are never
        // editable.
        m_security_Csec.setEnabled(false);
        m_policy_Cpol.setEnabled(false);
        setClusterSecurityToBroker();

        m_ssl.maInitialize();

    }

    /**
     * Lets the SSL panel release its resources when the sheet is cleaned up.
     */
    protected void maCleanup() {
        m_ssl.cleanup();
    }


   /**
    *  Adapters for the components of the General tab
    */
    private void initGeneralAdapters() {
        // The config server is needed by every QueryConverter below to list the candidate elements
        // for the reference combos.
        IConfigServer configServer =((IConfigBean)((ConfigBeanModel)getModel()).getData()).getConfigServer();
        
        createJTextFieldAdapter(ConfigBeanModel.NAME, m_brokerName, new ValidNameFromTextFieldConverter(3));
        createJTextFieldAdapter(BrokerPlugin.PRODUCT_CONTROL_NUMBER, m_controlNumber, new ControlNumberTrimConverter() );
        // Re-validates the control number on every edit. The insert and change events both
        // delegate to removeUpdate, so all three run the same check.
        m_controlNumber.getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) { removeUpdate(e); }
            public void insertUpdate(DocumentEvent e) { removeUpdate(e); }
            public void removeUpdate(DocumentEvent e) {
                boolean valid = true;
                String version = getPlugin().getAttributes().getProductVersion();
                String number = m_controlNumber.getText().trim();
                // Only trimmed text exactly 15 characters long is decoded. Shorter or longer text
                // counts as valid here, and a decoding exception marks the field invalid.
                if (number.length() == 15) {
                    try {
                        new ProductDecoder(version, number);
                    }
                    catch (Exception ex) {
                        valid = false;
                    }
                }
                // A valid field gets the normal text-field background, or the panel background
                // when it is not editable. An invalid one is painted pink and gets a tooltip
                // naming the plugin's product version.
                m_controlNumber.setBackground(
                        valid ?  
                        (m_controlNumber.isEditable() ? 
                         UIManager.getColor("TextField.background") : 
                         UIManager.getColor("Panel.background"))
                        : Color.PINK);
                m_controlNumber.setToolTipText(
                        valid ? null : 
                        new StringBuffer().append("Control Number is not valid for this v").append(version).append(" configuration").toString());
            }});

    	// The eval-mode button has no text value of its own, so a custom adapter carries the
    	// Boolean aspect and opens the product information dialog.
    	ViewAspectAdapter evalViewAdapter = new EvalViewAspectAdapter(
    			ModelAspectId.forName(BrokerPlugin.PRODUCT_EVAL_MODE.toString()), m_evalMode, EditRule.ALWAYS,null, getMediator());
    	
        // The candidates for the cluster combo come from a query over the given config type. This
        // adapter notifies stateChanged, which swaps the security combos.
        ViewAspectAdapter clusterAdapter = new DomainComboBoxAdapter(
                getModelAspectId(BrokerPlugin.REF_CLUSTER),m_cluster, EditRule.ALWAYS, 
                new QueryConverter(configServer, "MQ_CLUSTER","_Default"),getEditForm().getModelEditMediator());

        // Ties editability to two aspects at once, each paired with an expected value:
        // ENABLE_SECURITY with TRUE and REF_CLUSTER with null.
        MultipleAspectDependentEditRule enableSec_rule = new MultipleAspectDependentEditRule(
                getMediator(), new ModelAspectId[]{
                        ModelAspectId.forName(BrokerPlugin.ENABLE_SECURITY.toString()),
                        ModelAspectId.forName(BrokerPlugin.REF_CLUSTER.toString())},
                        new Object[]{Boolean.TRUE, null});
        // Kept in a field because the password and WS-security actions use it as the source of the
        // ChangeEvent they send to the mediator.
        vaa_sec = (ViewAspectAdapter) createJCheckBoxAdapter(BrokerPlugin.ENABLE_SECURITY, m_enableSecurity, null);
        ViewAspectAdapter setJMSXUserid_adapter = (ViewAspectAdapter) createJCheckBoxAdapter(BrokerPlugin.SET_JMSXUSERID, m_setJMSXUserid, null);
        // Replaces the adapter's default edit rule with the security-and-no-cluster rule.
        setJMSXUserid_adapter.setEditRule(enableSec_rule);

        // The domain and policy combos list elements of their own config types and are governed by
        // the same rule as the JMSXUserID check box.
        ViewAspectAdapter securityAdapter = new DomainComboBoxAdapter(
                getModelAspectId(BrokerPlugin.AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF),m_security, enableSec_rule, 
                new QueryConverter(configServer, "MF_AUTHENTICATION_DOMAIN","_MFDomainDescriptor"),
                getEditForm().getModelEditMediator());


        ViewAspectAdapter policyAdapter = new DomainComboBoxAdapter(
                getModelAspectId(BrokerPlugin.AUTHORIZATION_POLICY_CONFIG_ELEMENT_REF),m_policy, enableSec_rule, 
                new QueryConverter(configServer, "MQ_AUTHORIZATION_POLICY","_MQPolicyDescriptor"),
                getEditForm().getModelEditMediator());
        
        // The certificate store reference stays editable whatever the security settings are.
        ViewAspectAdapter certificatetStoreAdapter = new DomainComboBoxAdapter(
                getModelAspectId(BrokerPlugin.CERTIFICATE_STORE_CONFIG_ELEMENT_REF),m_certificateStore, EditRule.ALWAYS, 
                new QueryConverter(configServer, "MQ_CERTIFICATES_STORE"),
                getEditForm().getModelEditMediator());

        
        ModelAspectId useSonicCipher_modelAspectId =  ModelAspectId.forName(BrokerPlugin.USE_SONIC_SUITE.toString());
        // Binds the cipher button to the cipher-suite flag aspect under the security rule.
        // Construction installs the cipher dialog action on the button.
        CipherInfoViewAspectAdapter adapter =   new CipherInfoViewAspectAdapter(useSonicCipher_modelAspectId, m_ciphers, enableSec_rule,null, getMediator());
       

        // Both adapters call back into stateChanged, so toggling security or changing the cluster
        // re-derives the dependent widgets at once.
        vaa_sec.addChangeListener(this);
        clusterAdapter.addChangeListener(this);
     }
    
    /**
     * Binds the buffer, recovery-log, transaction and flow-to-disk widgets. The numeric fields go
     * through IntToStringConverter, so their text must parse as an int.
     */
    private void initTuningAdapters() {
       // Buffer Sizes
        createJTextFieldAdapter(BrokerPlugin.PS_DB_QUEUE_SIZE,     m_bufferSave,      new IntToStringConverter());
        createJTextFieldAdapter(BrokerPlugin.OUTGOING_MSG_BUFFER_SIZE,  m_bufferOutput,    new IntToStringConverter());
        createJTextFieldAdapter(BrokerPlugin.PS_GUAR_MSG_BUFFER_SIZE,   m_bufferGuaranteed,   new IntToStringConverter());
        createJTextFieldAdapter(BrokerPlugin.WAIT_MSG_BUFFER_SIZE,      m_bufferWait,   new IntToStringConverter());
        createJTextFieldAdapter(BrokerPlugin.PTP_DB_QUEUE_SIZE,      m_ptpDbQueue,   new IntToStringConverter());

        // Recovery Log
        createJTextFieldAdapter(BrokerPlugin.LOG_BLOCK_SIZE,      m_sizeBlock,   new IntToStringConverter());
        createJTextFieldAdapter(BrokerPlugin.LOG_QUEUE_SIZE,      m_sizeBuffer,  new IntToStringConverter());
        // A custom adapter treats a missing value as selected. Its edit rule is FOR_INIT when
        // isFieldEditOnInit reports the field as init-only, and ALWAYS otherwise.
        new XOnceCheckBoxAdapter(getModelAspectId(BrokerPlugin.XONCE_RECOVERY),
                m_xOnceRecovery, 
                isFieldEditOnInit(BrokerPlugin.XONCE_RECOVERY) ? EditRule.FOR_INIT : EditRule.ALWAYS,
                         null, getEditForm().getModelEditMediator());


        createJTextFieldAdapter(BrokerPlugin.TXN_PRIMARY_THREADS,   m_transThreadPri,      new IntToStringConverter());
        createJTextFieldAdapter(BrokerPlugin.TXN_SECONDARY_THREADS, m_transThreadSec,      new IntToStringConverter());
        createJTextFieldAdapter(BrokerPlugin.TXN_IDLE_TIMEOUT,      m_transTimeoutIdle,    new IntToStringConverter());
        createJTextFieldAdapter(BrokerPlugin.TXN_BUFFER_SIZE,       m_transBufferSize,     new IntToStringConverter());


        // flow control
        createJCheckBoxAdapter (BrokerPlugin.FLOW_TO_DISK,          m_flowToDisk,          null);
    }
    /**
     * Binds the store type, embedded store, duplicate detection and recovery-log widgets, and
     * chains the edit rules that make fields depend on other fields.
     */
    private void initStorageAdapters() {
        // The combo must be filled from the type's enumeration before its adapter is attached, so
        // the model value can be matched to an item.
        m_dataStoreType.setModel(new DefaultComboBoxModel(getStringEnumeration(BrokerPlugin.DATABASE_STORE_TYPE)));
        createJComboBoxAdapter (BrokerPlugin.DATABASE_STORE_TYPE,    m_dataStoreType, null);

        // Each rule enables its field only while the store type aspect equals the given literal.
        // The embedded rule governs the embedded store location.
        DependentFieldEditRule embeddedEditRule = new DependentFieldEditRule(getMediator(),
                ModelAspectId.forName(BrokerPlugin.DATABASE_STORE_TYPE.toString()), "Embedded");

        DependentFieldEditRule externalEditRule = new DependentFieldEditRule(getMediator(),
                ModelAspectId.forName(BrokerPlugin.DATABASE_STORE_TYPE.toString()), "External");
                        
        
        // The embedded store location is editable only while the store type is "Embedded".
        createJTextFieldAdapter(BrokerPlugin.MQSTORE_DB_CONNECT,    m_mqLocation,   null).setEditRule(embeddedEditRule);

        //duplicate detection parameter
        EnableDDCheckBoxAdapter   enabledd_chxAdapter = new EnableDDCheckBoxAdapter(
                getModelAspectId(BrokerPlugin.INDEXED_TXN), m_enabledd, EditRule.ALWAYS, null,getMediator());


        // Two-level dependency: the shared-database check box is editable only while duplicate
        // detection is on, and the connection fields only while the shared check box is on.
        DependentFieldEditRule enabledd_rule = new DependentFieldEditRule(getMediator(),
                ModelAspectId.forName(BrokerPlugin.INDEXED_TXN.toString()), Boolean.TRUE);
        
        DependentFieldEditRule shared_rule = new DependentFieldEditRule(getMediator(),
                ModelAspectId.forName(BrokerPlugin.INDEXED_TXN_DB_SHARED.toString()), Boolean.TRUE);
        
        // The shared check box gets the detection rule, so it greys out when detection is off.
        // EnableDDCheckBoxAdapter also clears it at that point.
        ViewAspectAdapter enableshared_adapter = createJCheckBoxAdapter(BrokerPlugin.INDEXED_TXN_DB_SHARED,   m_enableshared,    null);
        enableshared_adapter.setEditRule(enabledd_rule);

        // The connection, driver, user, properties and table fields all share the shared-database
        // rule.
        createJTextFieldAdapter(BrokerPlugin.INDEXED_TXN_DB_CONNECT,    m_ddConnect,    null).setEditRule(shared_rule);
        createJTextFieldAdapter(BrokerPlugin.INDEXED_TXN_JDBC_DRIVER,   m_ddDriver,     null).setEditRule(shared_rule);
        createJTextFieldAdapter(BrokerPlugin.INDEXED_TXN_DB_USER,       m_ddUsername,   null).setEditRule(shared_rule);
        // password is a hidden field corresponding to INDEXED_TXN_DB_PASSWORD
        JPasswordButtonViewAspectAdapter ddPassword_adapter = new JPasswordButtonViewAspectAdapter(
                                ModelAspectId.forName(BrokerPlugin.INDEXED_TXN_DB_PASSWORD.toString()),
                                m_ddPassword, shared_rule, null, getMediator(), false);
        
        createJTextFieldAdapter(BrokerPlugin.INDEXED_TXN_DB_PROPERTIES,   m_ddProperties, null).setEditRule(shared_rule);
        createJTextFieldAdapter(BrokerPlugin.INDEXED_TXN_TABLE_NAME,    m_ddTableName,  null).setEditRule(shared_rule);

        // Recovery Log
        createJTextFieldAdapter(BrokerPlugin.LOG_PATH,          m_logPath,  null);
        // The maximum log file size is parsed as a long, unlike the int-based tuning fields.
        createJTextFieldAdapter(BrokerPlugin.LOG_MAX_FILE_SIZE, m_logSize,  new LongToStringConverter());
        
        // Changes to either duplicate-detection check box also run stateChanged.
        enabledd_chxAdapter.addChangeListener(this);
        enableshared_adapter.addChangeListener(this);
        
        createJTextFieldAdapter(BrokerPlugin.MAX_TOPIC_DB_SIZE,    m_maxTopicDBSize,    new IntToStringConverter());

    }
    /**
     * Binds the advanced tab. The two notify factors are shown as percentages and converted to
     * BigDecimal values for the model.
     */
    private void initMiscAdapters() {

        createJTextFieldAdapter(BrokerPlugin.DMQ_NOTIFY_FACTOR,   m_notifyFactorDMQ,  new PercentageToBigDecimalConverter(new BigDecimalToStringConverter(), 2));
        createJTextFieldAdapter(BrokerPlugin.NOTIFY_LOG_FACTOR,   m_notifyFactorLog,  new PercentageToBigDecimalConverter(new BigDecimalToStringConverter(), 2));
        createJCheckBoxAdapter (BrokerPlugin.TCP_NODELAY, m_tcpNodelay, null);

        createJTextFieldAdapter(BrokerPlugin.DOMAIN_SUFFIX_SEARCH_ORDER,  m_dssOrder, null);

        createJCheckBoxAdapter(BrokerPlugin.LB_ENABLED, m_lbEnabled, null);
        createJTextFieldAdapter(BrokerPlugin.LB_WEIGHT,    m_lbWeight,   new IntToStringConverter());

        createJTextFieldAdapter(BrokerPlugin.TUNNELING_PROXY_URL,   m_tunnelingProxyUrl,   null);
        createJTextFieldAdapter(BrokerPlugin.TUNNELING_PROXY_USER_NAME,   m_tunnelingProxyUserName,   null);
        // The proxy password field is bound through the plain text-field adapter, which works
        // because a JPasswordField is a JTextField.
        createJTextFieldAdapter(BrokerPlugin.TUNNELING_PROXY_PASSWORD,   m_tunnelingProxyPassword,   null);

        createJTextFieldAdapter(BrokerPlugin.CLIENT_RECONNECT_TIMEOUT,   m_clientReconnectTimeout,   new LongToStringConverter());

        // The adapter registers itself with the radio buttons in its constructor, so constructing
        // it is enough to bind the max-connections field.
        MaxConnectionAdapter mca = new MaxConnectionAdapter(BrokerPlugin.MAX_CONNECTIONS, m_maxConnField, m_maxConnGroup, getMediator());

    }
    /**
     * Stacks the top, clustering, security and web-service sections vertically in one partition
     * panel.
     */
    private JPanel makeGeneralPanel() {
        JPartitionPanel    p = new JPartitionPanel(true, "p,p,p,p,p",null);
        p.add(makeGeneralTopPanel());
        p.add(makeGeneralClusterPanel());
        p.add(makeGeneralSecurityPanel());
        p.add(makeGeneralWSPanel());
        return p;
    }
    private JPanel makeSSLPanel() {
        return m_ssl ;
    }
    private JPanel makeClasspathPanel() {
        return m_classpath;
    }
    private JPanel makeGeneralTopPanel() {
        JPartitionPanel    p = new JPartitionPanel("");

        p.addRow(getResourceLabel(BrokerPlugin.BROKER_NAME),          m_brokerName);
        p.addRow(getResourceLabel(BrokerPlugin.PRODUCT_CONTROL_NUMBER), m_controlNumber);
        // An empty JPanel in the stretching first column pushes the eval-mode button to the right
        // edge.
        p.addRow((String)null, 
                JPartitionPanel.merge("r,p", false, 0, 0, 0, 
                new JComponent[] { new JPanel(), m_evalMode}));
        return p;
    }

    private JPanel makeGeneralClusterPanel() {
        JPartitionPanel    p = new JPartitionPanel("Clustering");
        p.addRow(getResourceLabel(BrokerPlugin.REF_CLUSTER),          m_cluster);
        return p;
    }
    private JPanel makeGeneralSecurityPanel() {
        JPartitionPanel    p = new JPartitionPanel(true, "Security");

        p.add(makeSecTextFieldsPanel());
        p.add(makeSecButtonsPanel());
        return p;
    }
    private JPanel makeGeneralWSPanel() {
        JPartitionPanel    p = new JPartitionPanel(false, "WebService");

        p.addRow(getResourceLabel(BrokerPlugin.CERTIFICATE_STORE_CONFIG_ELEMENT_REF),          m_certificateStore);
        p.addRow((String)null, JPartitionPanel.merge("r,p", false, 0, 0, 0,
                new JComponent[] { new JPanel(), m_wsSecurity}));
        
                
        return p;
    }
    private JPanel makeSecTextFieldsPanel() {
        JPartitionPanel p = new JPartitionPanel();

        p.addRow(getResourceLabel(BrokerPlugin.ENABLE_SECURITY),                m_enableSecurity);
        p.addRow(getResourceLabel(BrokerPlugin.SET_JMSXUSERID),                m_setJMSXUserid);
        
        p.addRow(getResourceLabel(BrokerPlugin.AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF),secPanel());
        p.addRow(getResourceLabel(BrokerPlugin.AUTHORIZATION_POLICY_CONFIG_ELEMENT_REF), polPanel());
        return p;
    }
    /**
     * Places the cluster-derived combo and the editable combo in the same two-column row.
     * setClusterSecurityToBroker makes only one of them visible at a time.
     */
    private JPanel secPanel() {
        JPartitionPanel two = new JPartitionPanel(false,"r,r",null);
        two.add(m_security_Csec);
        two.add(m_security);
        return two; 
    }
    private JPartitionPanel polPanel(){
        JPartitionPanel two = new JPartitionPanel(false,"r,r",null);
        two.add(m_policy);
        two.add(m_policy_Cpol);
        return two; 
    }

    /**
     * Lays out the password and cipher buttons right-aligned after an empty stretching filler
     * panel.
     */
    private JPanel makeSecButtonsPanel() {
        JPartitionPanel p = new JPartitionPanel();

        p.addRow((String)null, 
            JPartitionPanel.merge("r,p,p", false, 0, 0, 0,
                    new JComponent[] { new JPanel(), 
                                       m_brokerPassword,
                                       m_ciphers
                                  }));
        return p;
    }


    // broker tuning panel: buffer sizes, recovery log, transactions, flow to disk

    private JPanel makeTuningPanel() {
        JPartitionPanel    p = new JPartitionPanel(true, "p,p,p,p",null);
        p.add(makeTuningBufferSizesPanel());
        p.add(makeTuningRecoveryLogPanel());
        p.add(makeTuningTransactionsPanel());
        p.add(makeTuningFlowToDiskPubPanel());
        return p;
   }

    private JPanel makeTuningBufferSizesPanel() {
        JPartitionPanel    p = new JPartitionPanel("Buffer Sizes");
        String bytes = getResourceUnit("bytes");
        p.addRow(getResourceLabel(BrokerPlugin.OUTGOING_MSG_BUFFER_SIZE), m_bufferOutput, bytes);
        p.addRow(getResourceLabel(BrokerPlugin.PS_GUAR_MSG_BUFFER_SIZE),  m_bufferGuaranteed, bytes);
        p.addRow(getResourceLabel(BrokerPlugin.WAIT_MSG_BUFFER_SIZE),     m_bufferWait, bytes);
        p.addRow(getResourceLabel(BrokerPlugin.PS_DB_QUEUE_SIZE),         m_bufferSave, bytes);
        p.addRow(getResourceLabel(BrokerPlugin.PTP_DB_QUEUE_SIZE),        m_ptpDbQueue, bytes);
        return p;
    }

    private JPanel makeTuningRecoveryLogPanel() {
        JPartitionPanel    p = new JPartitionPanel("Recovery Log");
        String bytes = getResourceUnit("bytes");
        p.addRow(getResourceLabel(BrokerPlugin.LOG_PATH), m_logPath);
        p.addRow(getResourceLabel(BrokerPlugin.LOG_MAX_FILE_SIZE), m_logSize, bytes);

        p.addRow(getResourceLabel(BrokerPlugin.LOG_BLOCK_SIZE), m_sizeBlock, bytes);
        p.addRow(getResourceLabel(BrokerPlugin.LOG_QUEUE_SIZE), m_sizeBuffer, bytes);
        p.addRow(getResourceLabel(BrokerPlugin.XONCE_RECOVERY), m_xOnceRecovery);
        return p;
    }

    private JPanel makeTuningTransactionsPanel() {
        JPartitionPanel    p = new JPartitionPanel("Transactions");
        String bytes = getResourceUnit("bytes");
        String minutes = getResourceUnit("minutes");
        p.addRow(getResourceLabel(BrokerPlugin.TXN_PRIMARY_THREADS),   m_transThreadPri);
        p.addRow(getResourceLabel(BrokerPlugin.TXN_SECONDARY_THREADS), m_transThreadSec);
        p.addRow(getResourceLabel(BrokerPlugin.TXN_IDLE_TIMEOUT),      m_transTimeoutIdle, minutes);
        p.addRow(getResourceLabel(BrokerPlugin.TXN_BUFFER_SIZE),       m_transBufferSize, bytes);
      return p;
    }

    private JPanel makeTuningFlowToDiskPubPanel() {
        JPartitionPanel    p = new JPartitionPanel("");

        p.addRow(getResourceLabel(BrokerPlugin.FLOW_TO_DISK),      m_flowToDisk);
        return p;
    }


    // Storage Tab related Functions
    private JPanel makeStoragePanel() {
        // The store type combo is created here, which is why m_dataStoreType is null before this
        // tab is built.
        String mbytes = getResourceUnit("megabytes");
        JPartitionPanel p = new JPartitionPanel(true, "p,p,p,p", null);
        JPartitionPanel type = new JPartitionPanel("");
        m_dataStoreType = new JComboBox();
        type.addRow(getResourceLabel(BrokerPlugin.DATABASE_STORE_TYPE),  m_dataStoreType);
        p.add(type);
        p.add(makeMQStorageMessagePanel());
        JPartitionPanel tdbsize = new JPartitionPanel("");
        tdbsize.addRow(getResourceLabel(BrokerPlugin.MAX_TOPIC_DB_SIZE), m_maxTopicDBSize, mbytes);
        p.add(tdbsize);
        return p;
    }

    private JPanel makeDuplicatePanel() {
        JPartitionPanel p = new JPartitionPanel(true, "p,p,p", null);
        p.add(makeStorageDuplicatePanel());
        return p;
    }

    private JPanel makeMQStorageMessagePanel() {
        JPartitionPanel    p = new JPartitionPanel("Embedded Store");
        p.addRow(getResourceLabel(BrokerPlugin.MQSTORE_DB_CONNECT),        m_mqLocation);
        return p;
    }


    private JPanel makeStorageDuplicatePanel() {
        JPartitionPanel    p = new JPartitionPanel("Duplicate Detection");

        p.addRow(getResourceLabel(BrokerPlugin.INDEXED_TXN),                m_enabledd);
        p.addRow(getResourceLabel(BrokerPlugin.INDEXED_TXN_DB_SHARED),      m_enableshared);
        p.addRow(getResourceLabel(BrokerPlugin.INDEXED_TXN_DB_CONNECT),     m_ddConnect);

        p.addRow(getResourceLabel(BrokerPlugin.INDEXED_TXN_JDBC_DRIVER),    m_ddDriver);
        p.addRow(getResourceLabel(BrokerPlugin.INDEXED_TXN_DB_USER),        m_ddUsername);
        // The duplicate-detection password button sits in an unlabeled row, right-aligned by a
        // filler panel.
        p.addRow((String)null, JPartitionPanel.merge("r,p", false, 0, 0, 0, 
                new JComponent[] { new JPanel(), m_ddPassword }));

        p.addRow(getResourceLabel(BrokerPlugin.INDEXED_TXN_DB_PROPERTIES),  m_ddProperties);
        p.addRow(getResourceLabel(BrokerPlugin.INDEXED_TXN_TABLE_NAME),     m_ddTableName);
        return p;
    }


    // Advanced Handling Properties panel and related functions

    private JPanel makeMiscPanel() {
        JPartitionPanel    p = new JPartitionPanel(true, "p,p,p,p",null);
        p.add(makeAdvancedNotifyPanel());
        p.add(makeAdvancedConnectionsPanel());
        p.add(makeAdvancedTunnelingPanel());
        p.add(makeAdvancedHiddenPanel());

        return p;
    }


    // notification thresholds and connection handling

    private JPanel makeAdvancedNotifyPanel() {
        JPartitionPanel p = new JPartitionPanel("Notifications / Alerts");
        p.addRow(getResourceLabel(BrokerPlugin.DMQ_NOTIFY_FACTOR),  m_notifyFactorDMQ, "% full");
        p.addRow(getResourceLabel(BrokerPlugin.NOTIFY_LOG_FACTOR),  m_notifyFactorLog, "% full");
        return p;
    }


    private JPanel makeAdvancedConnectionsPanel() {
        JPartitionPanel p = new JPartitionPanel("Connections");
        // Max Connections field is radio button associated with UNLIMITED value or text field to specify a max number

        String seconds = getResourceUnit("seconds");
        // "Unlimited" starts selected and is added to the group first, so it is button 0 and the
        // numeric button is button 1, the positions MaxConnectionAdapter relies on.
        JRadioButton unlimitedBtn = new JRadioButton("Unlimited", true);
        JRadioButton maxNumBtn    = new JRadioButton();
        m_maxConnGroup.add(unlimitedBtn);
        m_maxConnGroup.add(maxNumBtn);
        // Puts the two radio buttons and the count field in one row, with the field taking the
        // stretching third column.
        JPartitionPanel maxConnPanel = JPartitionPanel.merge("p,p,r", false, new Component[] {
                unlimitedBtn, maxNumBtn, m_maxConnField } );

        p.addRow(getResourceLabel(BrokerPlugin.TCP_NODELAY), m_tcpNodelay);
        p.addRow(getResourceLabel(BrokerPlugin.DOMAIN_SUFFIX_SEARCH_ORDER), m_dssOrder);
        p.addRow(getResourceLabel(BrokerPlugin.LB_ENABLED), m_lbEnabled);
        p.addRow(getResourceLabel(BrokerPlugin.LB_WEIGHT), m_lbWeight);

        
        p.addRow(getResourceLabel(BrokerPlugin.CLIENT_RECONNECT_TIMEOUT), m_clientReconnectTimeout, seconds);
        p.addRow(getResourceLabel(BrokerPlugin.MAX_CONNECTIONS), maxConnPanel );
        
        return p;
    }
    // tunneling proxy configuration properties

    private JPanel makeAdvancedTunnelingPanel() {
        JPartitionPanel p = new JPartitionPanel("Proxy");
        p.addRow(getResourceLabel(BrokerPlugin.TUNNELING_PROXY_URL), m_tunnelingProxyUrl);
        p.addRow(getResourceLabel(BrokerPlugin.TUNNELING_PROXY_USER_NAME), m_tunnelingProxyUserName);
        p.addRow(getResourceLabel(BrokerPlugin.TUNNELING_PROXY_PASSWORD), m_tunnelingProxyPassword);
        return p;
    }

    // broker attributes that are "hidden" by default, JAdvancedDialog allows editing of them
   
    private JPanel makeAdvancedHiddenPanel() {
        JPartitionPanel   p = new JPartitionPanel(false, "r,p", "Properties");
        
        m_advanced = new JButton(new AdvancedAction());

        // The read-only text area takes the sheet's background so it reads as a wrapped label next
        // to the button.
        JTextArea infoArea = new JTextArea("Edit advanced properties for this Broker configuration.");
        infoArea.setWrapStyleWord(true);
        infoArea.setLineWrap(true);
        infoArea.setBackground(getBackground());
        infoArea.setEditable(false);
        
        JPartitionPanel btnPnl = new JPartitionPanel(true, "p,r",null);
        btnPnl.add(m_advanced);
        btnPnl.add(new JPanel());
        
        p.addRow(new JComponent[]{infoArea, btnPnl});
        return p;
    }

    /**
     * Returns the password from the last accepted password dialog, or null if the dialog was never
     * accepted.
     */
    public String getBrokerPassword(){

         return m_password;
    }
    /**
     * Set in initGeneralAdapters and used only as the event source when the actions notify the
     * mediator.
     */
    private ViewAspectAdapter vaa_sec = null;
    /**
     * Returns the working cipher map that CiphersDialogAction builds, or null if the cipher dialog
     * has not been opened.
     */
    IAttributeMap getCipherInfo(){
        return  m_cipherInfo;
    }

    //called when the security, cluster or duplicate detection settings change.
    public void stateChanged(final ChangeEvent ce) 
    {
        // Runs whenever the security, cluster or duplicate-detection adapters fire. It compares
        // the cluster combo's selected item with the literal "<None>", so that combo must have a
        // selection when this runs.
        String noneS = "<None>";
        m_security.setEnabled(m_enableSecurity.isSelected() && m_cluster.getSelectedItem().equals(noneS));
        m_policy.setEnabled(m_enableSecurity.isSelected() && m_cluster.getSelectedItem().equals(noneS));
        setClusterSecurityToBroker();
        m_brokerPassword.setEnabled(m_enableSecurity.isSelected());
        m_setJMSXUserid.setEnabled(m_enableSecurity.isSelected());
        // A disabled JMSXUserID box is also cleared, so turning security off never leaves that
        // option set.
        if (!m_setJMSXUserid.isEnabled()) {
            m_setJMSXUserid.setSelected(false);
        }
        // For a new clustered broker the editable security boxes copy the cluster's values, so the
        // cluster's settings seed the configuration.
        if(isNew() && !m_cluster.getSelectedItem().equals(noneS)){
            m_security.setSelectedItem(m_security_Csec.getSelectedItem());
            m_policy.setSelectedItem(m_policy_Cpol.getSelectedItem());
        }

    }
    /**
     * Loads the cluster named by the given combo text and fills the two read-only combos with its
     * authentication domain and authorization policy references, or "<None>" when a reference is
     * absent.
     */
    public void addClusterSecurity(String Sel){

        ((ConfigBeanModel)((BrokerPlugin)getPlugin()).getModel()).getData();
        IConfigElement cc = null;
        try {
            // Empty text loads nothing. The text is turned into a reference with the "_Default"
            // suffix before loading, and a ConfigServiceException leaves cc null, so the combos
            // keep their previous items.
            if(Sel.length() > 0) {
                String ref = ReferenceToStringConverter.convertFromView(Sel, "_Default");       
                // attempt to load the cluster to get the security info
                cc = ((IConfigBean)((ConfigBeanModel)getModel()).getData()).getConfigServer().loadConfigElement(ref);
            }
        } catch (ConfigServiceException scex) { }
        // A null element leaves the read-only combos unchanged. The references are read from the
        // element's CONFIG_ELEMENT_REFERENCES map.
        AttributeMapImpl amap = (AttributeMapImpl)cc;
        
        if (amap != null) {
            AttributeMapImpl amap2 = (AttributeMapImpl)amap.getAttribute("CONFIG_ELEMENT_REFERENCES");
            if (amap2 != null) {
                IConfigBean sec = (IConfigBean)amap2.getAttribute("AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF");
                IConfigBean pol = (IConfigBean)amap2.getAttribute("AUTHORIZATION_POLICY_CONFIG_ELEMENT_REF");
                // The combos are cleared first, so each always ends with exactly one item: the
                // stripped reference name or "<None>".
                m_security_Csec.removeAllItems();
                m_policy_Cpol.removeAllItems();
                if(sec != null)  {
                    m_security_Csec.addItem(ReferenceToStringConverter.convertToView(stripDefaulSuffix(sec.getName())));
                }else {
                    m_security_Csec.addItem("<None>");
                }
                if(pol != null)  {
                    m_policy_Cpol.addItem(ReferenceToStringConverter.convertToView(stripDefaulSuffix(pol.getName())));
                }else {
                    m_policy_Cpol.addItem("<None>");
                }
            }
        }
    }
    /**
     * Chooses which pair of security combos is shown. With a cluster selected, the cluster-derived
     * pair is refreshed and shown and the editable pair hidden; otherwise the editable pair is
     * shown.
     */
    public void setClusterSecurityToBroker(){
        if (!(m_cluster.getSelectedItem().equals(new String("<None>")))) {
            addClusterSecurity(m_cluster.getSelectedItem().toString());
            m_security_Csec.setVisible(true);
            m_policy_Cpol.setVisible(true);
             
            m_security.setVisible(false);
            m_policy.setVisible(false);
        }else{
            m_security_Csec.setVisible(false);
            m_policy_Cpol.setVisible(false);
            m_security.setVisible(true);
            m_policy.setVisible(true);
        }
    }

    /**
     * Binds the cipher button to a Boolean cipher-suite flag aspect. The button's action edits the
     * separate cipher attribute map, and the adapter only carries the flag and reports edits
     * through change events.
     */
    public class CipherInfoViewAspectAdapter extends ViewAspectAdapter {

        private JButton m_viewComponent;
        private Boolean m_useSonicCipher;

        public CipherInfoViewAspectAdapter(ModelAspectId modelAspectId, JButton viewComponent, EditRule editRule, ViewValueConverter viewValueConverter, ModelEditMediator editMediator) {
            super(modelAspectId, editRule, viewValueConverter, editMediator); setViewComponent(viewComponent);
        }
        private void setViewComponent(JButton button) { 
            m_viewComponent = button; m_viewComponent.setAction(new CiphersDialogAction(BrokerPropSheet.this.getPlugin(), BrokerPropSheet.this,
                (ConfigBeanModel)BrokerPropSheet.this.getModel())); }

        public java.awt.Component getViewComponent() { return m_viewComponent; }
        public boolean isEditable() { return m_viewComponent.isEnabled(); }
        /**
         * Ignores the requested state and follows the security check box, so the cipher button is
         * usable only while security is selected.
         */
        public void setEditable(boolean editable) {
            m_viewComponent.setEnabled ( m_enableSecurity.isSelected());
        }
        public Object getViewAspectValue() { return m_useSonicCipher; }
        public String getViewAspectStringValue() { return (getViewAspectValue() == null) ? null : getViewAspectValue().toString(); }

        /**
         * A null value is ignored and keeps the previous flag, and any type other than Boolean is
         * rejected.
         */
        protected void setViewAspectValue(Object newValue) throws IllegalArgumentException {
            if (newValue != null) {
                if (!(newValue instanceof Boolean)) {
                    throw new IllegalArgumentException(getModelAspectId().getName() + " : " + "invalid value for Use Sonic Cipher " + "Suite - expecting Boolean, got " + newValue.getClass().getName());
                }
                m_useSonicCipher = (Boolean)newValue;
            }
        }

        /**
         * Matching ignores case: "TRUE" sets Boolean.TRUE and "False" sets Boolean.FALSE, while
         * null is ignored and any other text throws.
         */
        protected void setViewAspectStringValue(String newValue) throws IllegalArgumentException {
            if (newValue == null) return;
            if (newValue.toLowerCase().equals("true")) m_useSonicCipher = Boolean.TRUE;
            else if (newValue.toLowerCase().equals("false")) m_useSonicCipher = Boolean.FALSE;
            else throw new IllegalArgumentException(getModelAspectId().getName()+" : "+"invalid boolean String ("+newValue+")");
        }
       /**
        * Opens the cipher sheet on a working copy of the broker's cipher map. The broker bean is
        * captured once, at construction.
        */
       public class CiphersDialogAction extends BasicPluginAction {
            private BrokerPropSheet m_parent;
            private ConfigBeanModel m_model;
            private IConfigBean m_broker;
            
            public CiphersDialogAction(IPlugin plugin, BrokerPropSheet parent, ConfigBeanModel model) {
                super(plugin, "broker.cipher");
                m_parent = parent;
                m_model = model;
                m_broker = (IConfigBean)model.getData();
            }

            public void actionPerformed(ActionEvent event) {
                try {
                    IAttributeDescription impl = m_broker.getConfigType().getAttributeDescription(BrokerPlugin.CIPHER_INFO);
                    CipherPropSheet cipherSheet = new CipherPropSheet(m_parent, impl);
                    
                    // On the first opening, an existing map is cloned so the dialog does not edit
                    // the broker's own map, and a new map is created when the broker has none.
                    if (m_cipherInfo == null) {
                        m_cipherInfo = (IAttributeMap)m_broker.getAttribute(BrokerPlugin.CIPHER_INFO);
                        if (m_cipherInfo != null) {
                            m_cipherInfo = (IAttributeMap)m_cipherInfo.clone();
                        } else {
                        	m_cipherInfo = (IAttributeMap)m_broker.createAttributeMap(BrokerPlugin.CIPHER_INFO.toString());
                        }
                    }
                   
                    // The sheet edits the working map through a fresh ConfigBeanModel that carries
                    // the cipher metadata.
                    cipherSheet.editInstance(getPlugin(), new ConfigBeanModel(m_cipherInfo, impl,null), false);
                    cipherSheet.setVisible(true);
                
                    // A close command of 0 means the dialog was accepted, so only then does the
                    // adapter fire a change event and the mediator see an edit.
                    if (cipherSheet.getCloseCommand() == 0) {
                    	CipherInfoViewAspectAdapter.this.fireChangeEvent();
                    }                       
                } catch (Exception e) {
                    MgmtConsole.getMgmtConsole().notifyMessage(4, "Cannot view cipher suite information", e, true);
                }
            }
        }
    }
        /**
         * Binds the eval-mode button to a Boolean aspect. The button opens the product information
         * dialog, which can change the stored value.
         */
        public class EvalViewAspectAdapter extends ViewAspectAdapter {

            private JButton m_viewComponent;
            private Boolean m_eval;

            public EvalViewAspectAdapter(ModelAspectId modelAspectId, JButton viewComponent, EditRule editRule, ViewValueConverter viewValueConverter, ModelEditMediator editMediator) {
                super(modelAspectId, editRule, viewValueConverter, editMediator);
                setViewComponent(viewComponent);
            }
            private void setViewComponent(JButton button) { 
            	m_viewComponent = button;
            	m_viewComponent.setAction(new ButtonAction()); 
            }

            public java.awt.Component getViewComponent() { return m_viewComponent; }
            public boolean isEditable() { return m_viewComponent.isEnabled(); }
            /**
             * The button's enabled state is changed only when it differs from the requested one.
             */
            public void setEditable(boolean editable) {
            	if (editable != m_viewComponent.isEnabled()) {
            		m_viewComponent.setEnabled(editable);
            	}
            }
            public Object getViewAspectValue() { return m_eval; }
            public String getViewAspectStringValue() { return (getViewAspectValue() == null) ? null : getViewAspectValue().toString(); }

            /**
             * A null value is ignored and keeps the previous mode, and a non-Boolean value throws.
             */
            protected void setViewAspectValue(Object newValue) throws IllegalArgumentException {
                if (newValue != null) {
                    if (!(newValue instanceof Boolean)) {
                        throw new IllegalArgumentException(getModelAspectId().getName() + " : " + "invalid eval mode type - " + "expecting Boolean, got " + newValue.getClass().getName());
                    }
                    m_eval = (Boolean)newValue;
                }
            }

            /**
             * Same case-insensitive parsing as the cipher adapter: "true" or "false" in any case,
             * null ignored, anything else rejected.
             */
            protected void setViewAspectStringValue(String newValue) throws IllegalArgumentException {
                if (newValue == null) return;
                if (newValue.toLowerCase().equals("true")) m_eval = Boolean.TRUE;
                else if (newValue.toLowerCase().equals("false")) m_eval = Boolean.FALSE;
                else throw new IllegalArgumentException(getModelAspectId().getName()+" : "+"invalid boolean String ("+newValue+")");
            }
            
            class ButtonAction extends BasicGuiAction {
                public ButtonAction() { super("BrokerPropSheet.product-info"); }
                public void actionPerformed(ActionEvent e) {
                    // The dialog work is deferred with invokeLater so it runs after the click
                    // event has been processed on the event thread.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            ProductDecoder decoder = null;
                            try {
                                // The trimmed control number is decoded against the plugin's
                                // product version. A failure is reported at level 3 and the dialog
                                // is not opened.
                                decoder = new ProductDecoder(BrokerPropSheet.this.getPlugin().getAttributes().getProductVersion(), m_controlNumber.getText().trim());
                            }
                            catch (Exception ex) {
                                MgmtConsole.getMgmtConsole().notifyMessage(3, "Invalid control number specified.", ex, true);
                            }
                            if (decoder == null) return;
                            try {
                                JProductInfoDialog dialog = new JProductInfoDialog(BrokerPropSheet.this, decoder, m_eval);
                                dialog.setVisible(true);
                                // Only an accepted dialog, with close command 0, copies its eval
                                // mode back and fires a change. The dialog is disposed either way.
                                if (dialog.getCloseCommand() == 0) {
                                    m_eval = dialog.isEvalMode();
                                    EvalViewAspectAdapter.this.fireChangeEvent();
                                }
                                
                                dialog.dispose();
                            }
                            catch (Exception ex) {
                            	MgmtConsole.getMgmtConsole().notifyMessage(4, "Error in the Product Information property sheet.", ex, true);
                            }
                        }
                    });
                    
                }
            }
        }

    /**
     * Check-box adapter for exactly-once recovery that treats a missing model value as selected,
     * not cleared.
     */
    private class XOnceCheckBoxAdapter extends JCheckBoxAdapter {

        public  XOnceCheckBoxAdapter(ModelAspectId modelAspectId, JCheckBox checkBox) {
            super(modelAspectId, checkBox);
        }

        public XOnceCheckBoxAdapter(ModelAspectId modelAspectId, JCheckBox checkBox, EditRule editRule, ViewValueConverter viewValueConverter, ModelEditMediator editMediator) {
            super(modelAspectId, checkBox, editRule, viewValueConverter, editMediator, false);
        }
        /**
         * Example: a null model value selects the box and sets boolValue true, so the comparison
         * below finds nothing left to change.
         */
        protected void setViewAspectValue(Object newValue) throws IllegalArgumentException {
            boolean boolValue;
            if (newValue == null) {
                //
                // No model value: default to selected
                //
                boolValue = true;
                ((JCheckBox) super.getViewComponent()).setSelected(boolValue);
            } else if (newValue instanceof Boolean) {
                //
                // Normal case when the model aspect value has been set to true or false
                //
                boolValue = ((Boolean) newValue).booleanValue();
            } else {
                //
                // Bad case when model value is not boolean
                //
                throw new IllegalArgumentException("value must be boolean");
            }
            // When the adapter fires actions, doClick is used so item listeners run as if the user
            // had clicked, and otherwise the state is set silently.
            if (((JCheckBox) super.getViewComponent()).isSelected() != boolValue) {
                if (getFireAction()) {
                    ((JCheckBox) super.getViewComponent()).doClick();
                } else {
                    ((JCheckBox) super.getViewComponent()).setSelected(boolValue);
                }
            }
        }

        /**
         * Null maps to true, but only the exact lowercase "true" gives true otherwise. For
         * example, "TRUE" becomes false, unlike the case-insensitive adapters above.
         */
        protected void setViewAspectStringValue(String newValue) throws IllegalArgumentException {
        //
        // Handle null as true.
        //
        Boolean boolVal = new Boolean((newValue == null) ? true : "true".equals(newValue));
            setViewAspectValue(boolVal);
        }
    }
    
    /**
     * Check-box adapter for duplicate detection that clears the shared-database box when detection
     * is turned off.
     */
    class EnableDDCheckBoxAdapter extends JCheckBoxAdapter {
        public EnableDDCheckBoxAdapter(ModelAspectId modelAspectId, JCheckBox checkBox) {
            super(modelAspectId,checkBox);
        }
        public EnableDDCheckBoxAdapter(ModelAspectId modelAspectId, JCheckBox checkBox, EditRule editRule, ViewValueConverter viewValueConverter, ModelEditMediator editMediator) {
            super(modelAspectId,checkBox,editRule,viewValueConverter,editMediator);
        }
        /**
         * The shared box is cleared before the base handler updates the model, so shared storage
         * is not left on with detection disabled.
         */
        public void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() == ItemEvent.DESELECTED) {
                if (m_enableshared.isSelected()) 
                    m_enableshared.setSelected(false);
            }
            super.itemStateChanged(e);
        }
    }
    /**
     * Removes the last path component from names ending in one of three known suffixes. For
     * example, "/a/b/_Default" becomes "/a/b"; names without these suffixes are returned
     * unchanged.
     */
    private String stripDefaulSuffix(String in) {

        // A suffixed name must contain a '/', since lastIndexOf would return -1 and substring(0,
        // -1) throws.
        if(in.endsWith("_Default") || in.endsWith("_MFDomainDescriptor") ||
                in.endsWith("_MQPolicyDescriptor") ) {
                in=in.substring(0,in.lastIndexOf('/'));
        }
        return in;

    }
    /**
    *   Max connection value handler class. Edit rule is based on the selection of 
    *   the radio buttons next to the max connection value.
    *
    */
           class MaxConnectionAdapter extends JTextFieldAdapter implements ItemListener {
               /**
                * Binds the max-connections field, where the radio group chooses between no limit,
                * stored as null, and the count typed in the field.
                */
               ButtonGroup m_group;    
               public MaxConnectionAdapter(IConfigPath modelAspect, JTextField viewComponent, ButtonGroup group, ModelEditMediator editMediator) {
            // The edit rule is FOR_INIT when isFieldEditOnInit reports the aspect as init-only,
            // and ALWAYS otherwise. Values pass through IntToStringConverter.
            super(ModelAspectId.forName(modelAspect.toString()), viewComponent, isFieldEditOnInit(modelAspect)?EditRule.FOR_INIT:EditRule.ALWAYS, new IntToStringConverter(), editMediator);
            m_group = group;
            // The field starts disabled and is enabled only when the numeric radio button is
            // selected (see itemStateChanged).
            getViewComponent().setEnabled(false);
            // The radio buttons must already be in the group when this runs, or no item listeners
            // are attached.
            for(Enumeration e = m_group.getElements(); e.hasMoreElements();  ) {
                   JRadioButton b = (JRadioButton)e.nextElement();
                   b.addItemListener(this);
            }
        }
        /**
         * Example: null or -1 selects "Unlimited" and clears the field, while 500 selects the
         * numeric button and shows "500". A value of another type is passed through unchanged.
         */
        public void setModelAspectValue(Object value) throws ViewValueConversionException {
            Object value2 = value;
            if (value == null) {
                m_group.setSelected(getButtonModel(0), true);
            } else if (value instanceof Integer) {
                int count = ((Integer)value).intValue();
                if (count < 0) {
                    value2 = null;
                } 
                m_group.setSelected(getButtonModel(count < 0 ? 0 : 1), true);
            }
            super.setModelAspectValue(value2);
        }
        /**
         * While "Unlimited" is selected the model gets null whatever text the field holds, and
         * otherwise it gets the parsed field value.
         */
        public Object getModelAspectValue() throws ViewValueConversionException {
             boolean unlimited = m_group.isSelected(getButtonModel(0));
                return unlimited ? null : super.getModelAspectValue();
        }
        /**
         * Walks the group in the order the buttons were added and returns the model at position p,
         * or null if the group has fewer than p+1 buttons.
         */
        private ButtonModel getButtonModel(int p) {
            int i = 0;
            ButtonModel bm = null;
            
            for(Enumeration e = m_group.getElements(); e.hasMoreElements() && bm == null; ) {
                   JRadioButton b = (JRadioButton)e.nextElement();
                   if (i == p)
                       bm = b.getModel();
                   else
                     ++i;
            }
            return bm;
        }
        /**
         * Reacts only to selections: choosing button 1 enables the field and choosing "Unlimited"
         * disables it, and both fire a change so the mediator re-reads the value.
         */
        public void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                boolean enable = ((JRadioButton)e.getItem()).getModel().equals(getButtonModel(1)); 
                getViewComponent().setEnabled(enable);
                fireChangeEvent();
            }
        }
    } // class MaxConnectionAdapter extends JTextFieldAdapter implements ItemListener
    
    /**
     * Trims surrounding whitespace from the control number.
     */
     private class ControlNumberTrimConverter implements ViewValueConverter 
     {
         /**
          * Trims strings on the way to the model. For example, " 1234 " is stored as "1234"; null
          * stays null and values of other types pass unchanged.
          */
         public Object viewValueToModel(Object viewValue) throws ViewValueConversionException {
             if (viewValue == null) return null;
             if (viewValue instanceof String) {
                 viewValue = ((String)viewValue).trim();
             }
             return viewValue;            
         }
         public Object modelValueToView(Object modelValue) throws ViewValueConversionException {
             return modelValue;
         }
         public String[] getViewStringValues() { return null; }
         public boolean isViewValueToModelSupported() { return true; }
         public Class getModelClass() { return String.class; }
         public Class getViewClass(){ return String.class; }
     }; 
    /**
     * Opens the dialog for the attributes not shown on the tabs, under the "broker.hidden"
     * resource key, and disposes it once it closes.
     */
    class AdvancedAction extends BasicGuiAction {
        public AdvancedAction()  { super("broker.hidden"); }
        public void actionPerformed(ActionEvent e) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {

                    JAdvancedDialog dialog = new JAdvancedDialog(BrokerPropSheet.this, getPlugin(), "broker.hidden");
                    dialog.setVisible(true);
                    dialog.dispose();

                }
            });
        }
    }
    
    /**
     * Collects the broker password in a modal dialog and keeps it in m_password.
     */
    class SetPasswordAction extends BasicGuiAction {

        public SetPasswordAction(String resName)
        {
            super(resName);
        }
        public void actionPerformed(ActionEvent e)
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    // The sheet's parent is cast to JMAFrame, so the sheet must be parented by
                    // one.
                    JPasswordDialog dialog = new JPasswordDialog((JMAFrame)getParent());
                    dialog.setVisible(true);
                    // The password is read only when the dialog was accepted, and acceptance also
                    // notifies the mediator.
                    
                    if (dialog.getCloseCommand() == 0) {
                        // Only an accepted dialog stores the password. The mediator is then told
                        // of a change sourced from the security adapter, so the form counts the
                        // edit.
                        m_password = new String(dialog.getPasswordChars());
                        getEditForm().getModelEditMediator().stateChanged(new ChangeEvent(vaa_sec));

                    }
                    dialog.dispose();
                }
            });
        }
    }
    /**
     * Edits the broker's web-service security parameter map in its own dialog and writes it back
     * when the dialog is accepted.
     */
    class SetWSSecurityAction extends BasicGuiAction {

      public SetWSSecurityAction(String str){
          super(str);
      }
        public void actionPerformed(ActionEvent e)
        {
            try
            {
                // Uses the existing parameter map, or creates one named by the last component of
                // the attribute path when the broker has none.
                IAttributeMap wsConfig = (IAttributeMap)((ConfigBeanModel)getModel()).getData().getAttribute(BrokerPlugin.WS_SECURITY_PARAMS);
                if(wsConfig == null){
                    wsConfig = (IAttributeMap)((ConfigBeanModel)getModel()).getData().createAttributeMap(BrokerPlugin.WS_SECURITY_PARAMS.getLastComponent());
                }
                IAttributeDescription wsConfigurationMetaData= getModelMetaData().getAttributeDescription(BrokerPlugin.WS_SECURITY_PARAMS);

                WSSecurityDialog wsDialog = new WSSecurityDialog((JMAFrame) getParent(), wsConfigurationMetaData, false);
                wsDialog.editInstance(BrokerPropSheet.this.getPlugin(), new ConfigBeanModel(wsConfig, wsConfigurationMetaData,null), false);
                wsDialog.setValidator(new WSParametersValidator());
                wsDialog.setVisible(true);
                // Only on acceptance are empty store entries pruned, the map set on the broker,
                // and the mediator notified. The dialog is disposed in both cases.
                if (wsDialog.getCloseCommand() == 0) {
                    wsConfig = (IAttributeMap)((ConfigBeanModel)wsDialog.getModel()).getData();
                    checkStoreParameters(wsConfig);
                    ((ConfigBeanModel)getModel()).getData().setAttribute(BrokerPlugin.WS_SECURITY_PARAMS, wsConfig);
                    // fire model change event
                    getEditForm().getModelEditMediator().stateChanged(new ChangeEvent(vaa_sec));
                }
                wsDialog.dispose();
            }
            catch (Exception ex)
            {
                MgmtConsole.getMgmtConsole().notifyMessage(4, ex.getMessage(), ex, true);
            }
        }
        /**
         * Removes the keystore or truststore entry whose location is null or empty, so the saved
         * map holds only stores that name a location.
         */
        private void checkStoreParameters(IAttributeMap wsConfig)  throws Exception{
            //check stores
            IAttributeMap keyStoreConfig = (IAttributeMap)wsConfig.getAttribute(WSSecurityDialog.BROKER_KEYSTORE);
            String keyStoreLocation = (String)keyStoreConfig.getAttribute(WSSecurityDialog.KEYSTORE_LOCATION.getLastComponent());
            if(keyStoreLocation == null || keyStoreLocation.length() == 0) {
                wsConfig.removeAttribute(WSSecurityDialog.BROKER_KEYSTORE);
            }
            IAttributeMap trustStoreConfig = (IAttributeMap)wsConfig.getAttribute(WSSecurityDialog.BROKER_TRUSTSTORE);
            String trustStoreLocation = (trustStoreConfig == null) ? null
                    : (String)trustStoreConfig.getAttribute(WSSecurityDialog.TRUSTSTORE_LOCATION.getLastComponent());
            // A missing truststore map is treated like an empty location, and removing the entry
            // is then still requested.
            if(trustStoreLocation == null || trustStoreLocation.length() == 0) {
                wsConfig.removeAttribute(WSSecurityDialog.BROKER_TRUSTSTORE);
            }
        }
    }
        
      /**
       * Shows a file-open dialog anchored to the button that fired the event, and reports any
       * failure at level 4.
       */
      class BrowseAction extends BasicGuiAction {
          private JFileChooser chooser;

        public BrowseAction(){ super("BrokerPropSheet.browse"); }
        public void actionPerformed(ActionEvent e){
            try {
                JButton b = (JButton)e.getSource();
            // A single chooser is created on first use and kept in m_fileChooser for later
            // browses.
            if (m_fileChooser == null) {
                m_fileChooser = new JFileChooser();
            }
            m_fileChooser.showOpenDialog(b);
            } catch (Exception ex) {
                MgmtConsole.getMgmtConsole().notifyMessage(4, "Unable to instantiate the file chooser.", ex, true);
            }
        }
       }
      /**
       * Check-box adapter for monitoring integration that keeps the payload combo's enabled state
       * and selection in step with the box.
       */
      class MonitoringCheckBoxAdapter extends JCheckBoxAdapter {
          public MonitoringCheckBoxAdapter(ModelAspectId modelAspectId, JCheckBox checkBox) {
              super(modelAspectId, checkBox);
          }
          public MonitoringCheckBoxAdapter(ModelAspectId modelAspectId, JCheckBox checkBox, EditRule editRule, ViewValueConverter viewValueConverter, ModelEditMediator editMediator) {
              super(modelAspectId, checkBox, editRule, viewValueConverter, editMediator);
          }
          public void itemStateChanged(ItemEvent event) {
              if (event.getStateChange() == ItemEvent.DESELECTED) {
                  m_payloadContents.setEnabled(false);
                  // Resets the payload mode to the first item when integration is turned off,
                  // which requires the combo to hold at least one item.
                  m_payloadContents.setSelectedIndex(0);
              }
              else if (event.getStateChange() == ItemEvent.SELECTED ) {
                  m_payloadContents.setEnabled(m_enableActionalIntegration.isSelected());
              }
              super.itemStateChanged(event);
          }
      }      
}
