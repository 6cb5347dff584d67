/*
 * Builds a tabbed dialog for editing one broker configuration bean. The constructor and field
 * initialisers create the Swing components. initUI lays them out into tabs, and initForm binds
 * each component to a model aspect through view-aspect adapters, with edit rules that turn fields
 * on or off from other aspects. maInitialize then sets enable, selection and visibility state from
 * the bean. The sheet registers itself as a ChangeListener on the security, cluster and
 * duplicate-detection adapters, and stateChanged works out again which security controls are live
 * and whether the cluster's domain and policy are shown. initStorageAdapters uses m_dataStoreType,
 * which only makeStoragePanel creates, so initUI must run before initForm.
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
 * Extends the tabbed config dialog and acts as its own ChangeListener, so the adapters registered
 * in initGeneralAdapters and initStorageAdapters call back into stateChanged whenever security,
 * cluster or duplicate-detection values change.
 */
public class BrokerPropSheet extends JConfigTabbedDialog implements ChangeListener {

    // components
    private JTextField m_brokerName = new JTextField();
    JTextField m_controlNumber = new JTextField();
    private JButton m_evalMode = new JButton();
    private JButton m_ciphers = new JButton();
    /**
     * Clicking this button runs SetPasswordAction, which queues BrokerPropSheetClosure2 on the
     * event dispatch thread. maInitialize and stateChanged enable it only while the security
     * checkbox is selected.
     */
    private JButton m_brokerPassword = new JButton(new SetPasswordAction(this, "broker.password"));

    //For Cluster BrokerPropSheet
    private JComboBox m_cluster = new JComboBox();
    private JComboBox m_security = new JComboBox();
    private JComboBox m_policy = new JComboBox();
    /**
     * The two clustered combos are read-only mirrors that addClusterSecurity fills with exactly
     * one item each. They share a cell with m_security and m_policy, and only one combo of each
     * pair is visible at a time.
     */
    private JComboBox m_security_Csec = new JComboBox();	// Clustered Security
    private JComboBox m_policy_Cpol = new JComboBox();	// Clustered Policy

    private JCheckBox m_enableSecurity = new JCheckBox();
    private JCheckBox m_setJMSXUserid = new JCheckBox();

    private JComboBox m_certificateStore = new JComboBox();
	private JButton m_btnCertificateStore = new JBrowseButton();
	private JButton m_wsSecurity = new JButton(new SetWSSecurityAction(this, "broker.ws"));
	/**
	 * Adapter for the enable-security checkbox. It is kept as a field so SetWSSecurityAction can
	 * pass it as the source of the ChangeEvent it sends to the mediator after the web-service
	 * dialog is accepted.
	 */
	ViewAspectAdapter vaa_sec = null;

    protected String m_password;

    private JTextField m_bufferSave = new JTextField();			// Persistent Message Buffer Save Queue Size
    private JTextField m_bufferOutput = new JTextField();		// Outgoing Message Buffer Size
    private JTextField m_bufferGuaranteed = new JTextField();	// Persistent Message Buffer Size
    private JTextField m_bufferWait = new JTextField();			// Application Waiting Message Buffer Size

    private JTextField m_ptpDbQueue = new JTextField();
    private JTextField m_sizeBlock = new JTextField();		// Recovery Log Block Size
    private JTextField m_sizeBuffer = new JTextField();		// Recovery Log Queue Size
    private JCheckBox m_xOnceRecovery = new JCheckBox();

    private JTextField m_transThreadPri = new JTextField();	// Transaction Executor Threads
    private JTextField m_transThreadSec = new JTextField();	// Transaction File Executor Threads
    private JTextField m_transTimeoutIdle = new JTextField();	// Transaction Idle Timeout
    private JTextField m_transBufferSize = new JTextField();	// Transaction Buffer Size

    private JCheckBox m_flowToDisk = new JCheckBox();

    /**
     * Left null here because makeStoragePanel creates it during initUI. initStorageAdapters
     * dereferences it, so that method must run afterwards.
     */
    private JComboBox m_dataStoreType = null;

    private JTextField m_mqLocation = new JTextField();		// MQStore Database Location
    private JTextField m_msConnect = new JTextField();		// DB Location
    private JTextField m_msDriver = new JTextField();		// DB Driver Class
    private JTextField m_msUsername = new JTextField();		// DB Username
    private JButton m_msPassword = new JButton("Set Password...");		// DB Password
    private JTextField m_msProperties = new JTextField();	// DB Properties
    private JTextField m_msCheckInterval = new JTextField();	// DB Check Interval
    private JTextField m_maxTopicDBSize = new JTextField();		// Max Topic DB Size
    private JCheckBox m_enabledd = new JCheckBox();		// Enable Duplicate Detection
    private JCheckBox m_enableshared = new JCheckBox();	// Enable Shared Duplicate Detection DB
    private JTextField m_ddConnect = new JTextField();		// DD DB Location
    private JTextField m_ddDriver = new JTextField();		// DD DB Driver Class
    private JTextField m_ddUsername = new JTextField();		// DD DB Username
    private JButton m_ddPassword = new JButton("Set Password...");		// DD DB Password
    private JTextField m_ddProperties = new JTextField();	// DD DB Properties
    private JTextField m_ddTableName = new JTextField();	// DD Table Name

    private JTextField m_logPath = new JTextField();
    private JTextField m_logSize = new JTextField();				// Maximum Log Size

    private JTextField m_notifyFactorDMQ = new JTextField();    	// DMQ Notifications Factor
    private JTextField m_notifyFactorLog = new JTextField();    	// Log Notifications Factor
    private JCheckBox m_tcpNodelay = new JCheckBox();
    private JTextField m_dssOrder = new JTextField();		// Domain Suffix Search Order
    private JCheckBox m_lbEnabled = new JCheckBox();
    private JTextField m_lbWeight = new JTextField();

    private JTextField m_tunnelingProxyUrl = new JTextField();
    private JTextField m_tunnelingProxyUserName = new JTextField();
    private JPasswordField m_tunnelingProxyPassword = new JPasswordField();
    /**
     * Created in makeAdvancedHiddenPanel together with its AdvancedAction, not at field
     * initialisation.
     */
    private JButton m_advanced;
    private JTextField m_maxConnField = new JTextField();
    /**
     * Holds the "Unlimited" and the limited radio button, in that order. MaxConnectionAdapter
     * relies on position 0 meaning unlimited and position 1 meaning limited when it maps model
     * values to buttons.
     */
    private ButtonGroup m_maxConnGroup = new ButtonGroup();
	private JTextField m_clientReconnectTimeout = new JTextField();

	private JCheckBox m_enableActionalIntegration = new JCheckBox();
	private JComboBox m_payloadContents = new JComboBox();

    SSLPanel m_ssl;
    JClassesPanel m_classpath;
    JMetricsPanel m_metrics = new JMetricsPanel();

    /**
     * Created on first use by BrowseAction and then reused, so one chooser serves every browse
     * from this sheet.
     */
    private JFileChooser m_fileChooser;
    /**
     * Working copy of the cipher attribute map. It stays null until the cipher dialog is first
     * opened. CiphersDialogAction then fills it from the bean, or creates a new map, and later
     * opens reuse it.
     */
    private IAttributeMap m_cipherInfo;

    /**
     * The SSL and resources panels are built here rather than in initUI because makeSSLPanel and
     * makeClasspathPanel return these instances directly as tab contents. Their own initUI and
     * initForm are called afterwards.
     */
    public BrokerPropSheet(JMAFrame jmaframe, IAttributeDescription data) {
		super(jmaframe, "broker", data);

        m_ssl = new SSLPanel(this, false, false);
        m_classpath = new JClassesPanel(null);
    }

    /**
     * Initialize the UI
     *
     */
    public void initUI() throws Exception {
		// Tabs are added in this order. Each make* method builds its components into a panel, and
		// the Storage tab also creates the data-store combo that initForm needs later.
		addTabPanel("General", makeGeneralPanel());
		addTabPanel("SSL", makeSSLPanel());
		addTabPanel("Tuning", makeTuningPanel());
		addTabPanel("Storage", makeStoragePanel());
		addTabPanel("Duplicate", makeDuplicatePanel());
		addTabPanel("Metrics", JPartitionPanel.wrap(m_metrics));
		addTabPanel("Resources", makeClasspathPanel());
		addTabPanel("Monitoring", makeMonitoringPanel());
		addTabPanel("Advanced", makeMiscPanel());

		// The embedded panels set up their own contents only after all tabs exist. initForm
		// follows the same pattern for their adapters.
		m_ssl.initUI();
		m_classpath.initUI(this);
		m_metrics.initUI(this);
    }

    /**
     * Builds the monitoring tab with two rows: the integration checkbox and the payload-capture
     * combo that the checkbox enables or disables.
     */
    private JPanel makeMonitoringPanel() {
        JPartitionPanel pm = new JPartitionPanel(false, "p,r", "Actional Integration");

        pm.addRow(getResourceLabel(BrokerPlugin.ACTIONAL_INTERCEPTOR), m_enableActionalIntegration);
        pm.addRow(getResourceLabel(BrokerPlugin.PAYLOAD_CAPTURE), m_payloadContents);

        return JPartitionPanel.wrap(pm);
    }

	/**
	 * Initialize the form adapters
	 *
	 */
	public void initForm() throws Exception
	{
		// Binds every tab's components to model aspects. It must follow initUI:
		// initStorageAdapters sets a model on m_dataStoreType, and initMiscAdapters registers
		// listeners on radio buttons that makeAdvancedConnectionsPanel put into m_maxConnGroup.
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
		// The custom checkbox adapter enables or disables m_payloadContents on each item change
		// and resets it to index 0 when the box is unchecked.
		new MonitoringCheckBoxAdapter(this,
		                               getModelAspectId(BrokerPlugin.ACTIONAL_INTERCEPTOR),
		                               m_enableActionalIntegration,
		                               EditRule.ALWAYS,
		                               null,
		                               getEditForm().getModelEditMediator());

		createJComboBoxAdapter(BrokerPlugin.PAYLOAD_CAPTURE,
		                       m_payloadContents,
		                       null);
		// Fills the combo with the allowed string values of the payload-capture attribute, taken
		// from the model metadata through getStringEnumeration.
		m_payloadContents.setModel(new DefaultComboBoxModel(getStringEnumeration(BrokerPlugin.PAYLOAD_CAPTURE)));
	}

	/**
	 * Initialize
	 *
	 */
	protected void maInitialize()
	{
		// Runs after the superclass has loaded the model. The bean read below is the same object
		// the adapters are bound to.
		super.maInitialize();

		IConfigBean bean = (IConfigBean)((ConfigBeanModel)getModel()).getData();

		// ENABLE_SECURITY must be a non-null Boolean on the bean; otherwise the cast or the
		// unboxing throws before any control state is set.
		boolean security = ((Boolean)bean.getAttribute(BrokerPlugin.ENABLE_SECURITY)).booleanValue();
		boolean clusterRefAttr = bean.getAttribute(BrokerPlugin.REF_CLUSTER) != null;
		// Domain and policy stay editable only when security is on and no cluster is referenced.
		// For example, with security true and REF_CLUSTER set, both are disabled because the
		// cluster's values apply.
		m_security.setEnabled(
			security && !clusterRefAttr);
		m_policy.setEnabled(
			security && !clusterRefAttr);
		m_setJMSXUserid.setEnabled(security);
		m_brokerPassword.setEnabled(security);

		// A prototype bean cannot change its cluster, so that chooser is disabled. The other
		// security controls still follow the rules above.
		if (bean instanceof IConfigPrototype)
		{
			m_cluster.setEnabled(false);
		}

		// If the payload attribute is null, toString throws and the catch selects the first item
		// instead. When the combo is still empty, nothing is selected.
		try
		{
			// Payload contents
	        String contents = bean.getAttribute( BrokerPlugin.PAYLOAD_CAPTURE ).toString();
	        m_payloadContents.setSelectedItem( contents );
		}
		catch (Exception e)
		{
		    if ( m_payloadContents.getItemCount() > 0 )
		    {
			    m_payloadContents.setSelectedIndex( 0 );
		    }
		}
		// The payload combo is editable only while the integration checkbox is ticked, matching
		// what MonitoringCheckBoxAdapter does on later changes.
		m_payloadContents.setEnabled( m_enableActionalIntegration.isSelected() );

		// The cluster security combo boxes are display only
		m_security_Csec.setEnabled(false);
		m_policy_Cpol.setEnabled(false);

		// Sets which of each pair of security combos is visible and, for a clustered broker, loads
		// the cluster's domain and policy into the read-only mirrors.
		setClusterSecurityToBroker();
	}

	protected void maCleanup()
	{
	    m_ssl.cleanup();
	}

	/**
	 * Initialize the Adapters
	 *
	 */
	private void initGeneralAdapters()
	{
		// Fields that use this rule are always editable. Security-dependent fields below get
		// fieldEditRule instead.
		EditRule security = EditRule.ALWAYS;

		IConfigBean config = (IConfigBean)((ConfigBeanModel)getModel()).getData();
		IConfigServer configServer = config.getConfigServer();

		// Name
		createJTextFieldAdapter(ConfigBeanModel.NAME,
                                m_brokerName,
                                new ValidNameFromTextFieldConverter(3));

        // Product Control Number
		createJTextFieldAdapter(BrokerPlugin.PRODUCT_CONTROL_NUMBER,
                                m_controlNumber,
                                new ControlNumberTrimConverter());
        // The listener checks the control number as the user types. All three document events go
        // through removeUpdate, so every edit revalidates the whole text.
        m_controlNumber.getDocument().addDocumentListener (new DocumentListener() {
            public void changedUpdate (DocumentEvent evt) { removeUpdate(evt); }
            public void insertUpdate  (DocumentEvent evt) { removeUpdate(evt); }
            public void removeUpdate  (DocumentEvent evt)
            {
                boolean isvalid = true;
                // Decoding is checked against the product version of the plugin. That version
                // string also appears in the tooltip below.
                String version = getPlugin().getAttributes().getProductVersion();
                String cn = m_controlNumber.getText().trim();
                // Only text that is exactly 15 characters after trimming is decoded. A
                // 14-character entry counts as valid here, while a 15-character entry that
                // ProductDecoder rejects marks the field invalid.
                if (cn.length() == 15) {
                    try { new ProductDecoder(version, cn); } catch (Exception e) { isvalid = false; }
                }
                // A valid field gets the normal text-field background when editable and the panel
                // background when not. An invalid field turns pink.
                m_controlNumber.setBackground (
                                        isvalid ? (m_controlNumber.isEditable() ? UIManager.getColor("TextField.background")
                                                                                : UIManager.getColor("Panel.background"))
                                                : Color.PINK);
                // The tooltip is cleared when valid so a stale error does not stay after the text
                // is corrected.
                m_controlNumber.setToolTipText (
                        isvalid ? null : "Control Number is not valid for this v" + version + " configuration");
            }
        });

		// Eval Mode
		new EvalViewAspectAdapter(
			this,
			ModelAspectId.forName(BrokerPlugin.PRODUCT_EVAL_MODE.toString()),
			m_evalMode,
			security,
			null,
			getMediator());

		// Cluster
        ViewAspectAdapter combO11 = new DomainComboBoxAdapter(
			getModelAspectId(BrokerPlugin.REF_CLUSTER),
			m_cluster,
			security,
			new QueryConverter(configServer, "MQ_CLUSTER", "_Default"),
            getEditForm().getModelEditMediator());

		// Edit Rule for Security
		MultipleAspectDependentEditRule fieldEditRule =
		new MultipleAspectDependentEditRule(
			getMediator(),
			new ModelAspectId[] {ModelAspectId.forName(BrokerPlugin.ENABLE_SECURITY.toString()),
								 ModelAspectId.forName(BrokerPlugin.REF_CLUSTER.toString())},
			new Object[] {Boolean.TRUE, null});

		// Stored in vaa_sec, because the sheet registers on it below and the web-service action
		// uses it as an event source.
		vaa_sec = createJCheckBoxAdapter(
			BrokerPlugin.ENABLE_SECURITY,
			m_enableSecurity,
			null);

		ViewAspectAdapter vaa_setJMSXUserid = createJCheckBoxAdapter(
			BrokerPlugin.SET_JMSXUSERID,
			m_setJMSXUserid,
			null);

		// fieldEditRule checks the ENABLE_SECURITY and REF_CLUSTER aspects against TRUE and null.
		// The JMSXUserid checkbox, domain, policy and cipher button all share this rule.
		vaa_setJMSXUserid.setEditRule(fieldEditRule);

		// QueryConverter lists config elements of the given type. The "_MFDomainDescriptor" suffix
		// here and "_MQPolicyDescriptor" below are the same suffixes stripDefaulSuffix removes
		// from names taken from a cluster.
		new DomainComboBoxAdapter(
			getModelAspectId(BrokerPlugin.AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF),
			m_security,
			fieldEditRule,
			new QueryConverter(configServer, "MF_AUTHENTICATION_DOMAIN", "_MFDomainDescriptor"),
            getEditForm().getModelEditMediator());

		new DomainComboBoxAdapter(
			getModelAspectId(BrokerPlugin.AUTHORIZATION_POLICY_CONFIG_ELEMENT_REF),
			m_policy,
			fieldEditRule,
			new QueryConverter(configServer, "MQ_AUTHORIZATION_POLICY", "_MQPolicyDescriptor"),
            getEditForm().getModelEditMediator());

		// The certificate store is not tied to the security rule and stays editable.
		new DomainComboBoxAdapter(
			getModelAspectId(BrokerPlugin.CERTIFICATE_STORE_CONFIG_ELEMENT_REF),
			m_certificateStore,
			security,
			new QueryConverter(configServer, "MQ_CERTIFICATES_STORE"),
            getEditForm().getModelEditMediator());

		// Use Sonic Cipher Suite section
        new CipherInfoViewAspectAdapter(
			this,
			ModelAspectId.forName(BrokerPlugin.USE_SONIC_SUITE.toString()),
			m_ciphers,
			fieldEditRule,
			null,
			getMediator());

        // Add listener to FI adapters
		vaa_sec.addChangeListener(this);
		// The sheet listens on the security checkbox and cluster adapters, so any change to either
		// runs stateChanged and recomputes enablement and cluster mirrors.
		combO11.addChangeListener(this);
	}

	/**
	 * 
	 * Initialize the Tuning tab adapters
	 */
	private void initTuningAdapters()
	{
		// Buffer
		createJTextFieldAdapter(BrokerPlugin.PS_DB_QUEUE_SIZE,
								m_bufferSave, new IntToStringConverter());
		// Each buffer size goes through IntToStringConverter, so the field text is converted to an
		// integer before it reaches the model.
		createJTextFieldAdapter(BrokerPlugin.OUTGOING_MSG_BUFFER_SIZE,
								m_bufferOutput, new IntToStringConverter());
		createJTextFieldAdapter(BrokerPlugin.PS_GUAR_MSG_BUFFER_SIZE,
								m_bufferGuaranteed, new IntToStringConverter());
		createJTextFieldAdapter(BrokerPlugin.WAIT_MSG_BUFFER_SIZE,
								m_bufferWait, new IntToStringConverter());

		// Recovery Log
		createJTextFieldAdapter(BrokerPlugin.PTP_DB_QUEUE_SIZE,
								m_ptpDbQueue, new IntToStringConverter());
		createJTextFieldAdapter(BrokerPlugin.LOG_BLOCK_SIZE,
								m_sizeBlock, new IntToStringConverter());
		createJTextFieldAdapter(BrokerPlugin.LOG_QUEUE_SIZE,
								m_sizeBuffer, new IntToStringConverter());

		// x-once
		EditRule xor = isFieldEditOnInit(BrokerPlugin.XONCE_RECOVERY) ? EditRule.FOR_INIT : EditRule.ALWAYS;
		// The edit rule chosen above lets this checkbox be edited only during initialisation when
		// isFieldEditOnInit reports so for the aspect, and always otherwise. The adapter treats a
		// null model value as checked.
		new XOnceCheckBoxAdapter(this,
								getModelAspectId(BrokerPlugin.XONCE_RECOVERY),
								m_xOnceRecovery,
								xor,
								null,
								getEditForm().getModelEditMediator());

		// Transaction Size
		createJTextFieldAdapter(BrokerPlugin.TXN_PRIMARY_THREADS,
								m_transThreadPri, new IntToStringConverter());
		createJTextFieldAdapter(BrokerPlugin.TXN_SECONDARY_THREADS,
								m_transThreadSec, new IntToStringConverter());
		createJTextFieldAdapter(BrokerPlugin.TXN_IDLE_TIMEOUT,
								m_transTimeoutIdle, new IntToStringConverter());
		createJTextFieldAdapter(BrokerPlugin.TXN_BUFFER_SIZE,
								m_transBufferSize, new IntToStringConverter());

		// No converter is passed, so the default checkbox-to-Boolean mapping of the adapter
		// applies.
		createJCheckBoxAdapter(BrokerPlugin.FLOW_TO_DISK,
								m_flowToDisk, null);
	}


	/**
	 * Initialize the Storage and Duplicate tab adapters
	 *
	 */
	private void initStorageAdapters()
	{
		// The model is set before the adapter is created, so the store-type choices already exist
		// when the adapter pushes the current value into the combo.
		m_dataStoreType.setModel(new DefaultComboBoxModel(getStringEnumeration(BrokerPlugin.DATABASE_STORE_TYPE)));
		createJComboBoxAdapter(BrokerPlugin.DATABASE_STORE_TYPE,
								m_dataStoreType,
								null);

		// MQStore Tuning and DB Access
		// Dependent Field Edit Rule for the MQDB Access Edits
		DependentFieldEditRule databaseEditRule = new DependentFieldEditRule(this.getMediator(), ModelAspectId.forName(BrokerPlugin.DATABASE_STORE_TYPE.toString()), "Embedded");
		// Two dependent rules on the same store-type aspect. The embedded location is editable
		// only for "Embedded", and every external database field only for "External".
		DependentFieldEditRule MSDBEditRule = new DependentFieldEditRule(this.getMediator(), ModelAspectId.forName(BrokerPlugin.DATABASE_STORE_TYPE.toString()), "External");


		// setEditRule on the returned adapter replaces the default rule the helper assigned.
		createJTextFieldAdapter(BrokerPlugin.MQSTORE_DB_CONNECT,
								m_mqLocation, null).setEditRule(databaseEditRule);
		createJTextFieldAdapter(BrokerPlugin.DB_CONNECT,
								m_msConnect, null).setEditRule(MSDBEditRule);
		createJTextFieldAdapter(BrokerPlugin.DB_JDBC_DRIVER,
								m_msDriver, null).setEditRule(MSDBEditRule);
		createJTextFieldAdapter(BrokerPlugin.DB_USER,
								m_msUsername, null).setEditRule(MSDBEditRule);

		// Set DB Password
		new JPasswordButtonViewAspectAdapter (
			ModelAspectId.forName(BrokerPlugin.DB_PASSWORD.toString()),
			m_msPassword,
			EditRule.ALWAYS,
			null,
			getMediator(),
			false).setEditRule(MSDBEditRule);

		// The check interval is entered in minutes, per the unit label on the Storage tab, and
		// converted to an integer.
		createJTextFieldAdapter(BrokerPlugin.DB_PROPERTIES,
								m_msProperties, null).setEditRule(MSDBEditRule);
		createJTextFieldAdapter(BrokerPlugin.DB_CHECK_INTERVAL,
								m_msCheckInterval, new IntToStringConverter()).setEditRule(MSDBEditRule);

		// Duplicate Detection
		EnableDDCheckBoxAdapter vaa_enabledd = new EnableDDCheckBoxAdapter(this,
								getModelAspectId(BrokerPlugin.INDEXED_TXN),
								m_enabledd,
								EditRule.ALWAYS,
								null,
								getMediator());

		// Dependent Field Edit Rule for the Full DB Access Edits
		// Tie the edits to a boolean
		DependentFieldEditRule DDBooleanEditRule = new DependentFieldEditRule(this.getMediator(), ModelAspectId.forName(BrokerPlugin.INDEXED_TXN.toString()), Boolean.TRUE);

		// Dependent Field Edit Rule for the Shared DD Edits
		// Tie the edits to the previous boolean
		DependentFieldEditRule DDSharedBooleanEditRule = new DependentFieldEditRule(this.getMediator(), ModelAspectId.forName(BrokerPlugin.INDEXED_TXN_DB_SHARED.toString()), Boolean.TRUE);

		// The shared-database checkbox can be edited only while duplicate detection itself
		// (INDEXED_TXN) is TRUE.
		ViewAspectAdapter vaa_enableshared = createJCheckBoxAdapter(
								BrokerPlugin.INDEXED_TXN_DB_SHARED,
								m_enableshared,
								null);
		vaa_enableshared.setEditRule(DDBooleanEditRule);

		// The connection, driver, user, password, properties and table fields depend on the shared
		// flag, not on INDEXED_TXN directly. EnableDDCheckBoxAdapter clears the shared box when
		// detection is turned off, which disables these fields in turn.
		createJTextFieldAdapter(BrokerPlugin.INDEXED_TXN_DB_CONNECT,
								m_ddConnect, null).setEditRule(DDSharedBooleanEditRule);
		createJTextFieldAdapter(BrokerPlugin.INDEXED_TXN_JDBC_DRIVER,
								m_ddDriver, null).setEditRule(DDSharedBooleanEditRule);
		createJTextFieldAdapter(BrokerPlugin.INDEXED_TXN_DB_USER,
								m_ddUsername, null).setEditRule(DDSharedBooleanEditRule);

		// Password setting.
		new JPasswordButtonViewAspectAdapter (
			ModelAspectId.forName(BrokerPlugin.INDEXED_TXN_DB_PASSWORD.toString()),
			m_ddPassword,
			DDSharedBooleanEditRule,
			null,
			getMediator(),
			false);

		createJTextFieldAdapter(BrokerPlugin.INDEXED_TXN_DB_PROPERTIES,
								m_ddProperties, null).setEditRule(DDSharedBooleanEditRule);
		createJTextFieldAdapter(BrokerPlugin.INDEXED_TXN_TABLE_NAME,
								m_ddTableName, null).setEditRule(DDSharedBooleanEditRule);

		// Recovery Log
		createJTextFieldAdapter(BrokerPlugin.LOG_PATH,
								m_logPath, null);
		// The maximum log size uses LongToStringConverter, while the other size fields here use
		// integers.
		createJTextFieldAdapter(BrokerPlugin.LOG_MAX_FILE_SIZE,
								m_logSize, new LongToStringConverter());

		// The sheet is registered on both duplicate-detection adapters as well, so their changes
		// also run stateChanged.
		vaa_enabledd.addChangeListener(this);
		vaa_enableshared.addChangeListener(this);

		// Topic Database
		createJTextFieldAdapter(BrokerPlugin.MAX_TOPIC_DB_SIZE,
								m_maxTopicDBSize, new IntToStringConverter());
	}

	
	/**
	 * Initialize the Miscellaneous tab adapters
	 */
	private void initMiscAdapters()
	{
		// Both notification factors are shown as percentages and stored through
		// PercentageToBigDecimalConverter wrapping a BigDecimal string converter.
		createJTextFieldAdapter(BrokerPlugin.DMQ_NOTIFY_FACTOR,
                                m_notifyFactorDMQ,
                                new PercentageToBigDecimalConverter(new BigDecimalToStringConverter(),2));
		createJTextFieldAdapter(BrokerPlugin.NOTIFY_LOG_FACTOR,
                                m_notifyFactorLog,
                                new PercentageToBigDecimalConverter(new BigDecimalToStringConverter(),2));
		createJCheckBoxAdapter(BrokerPlugin.TCP_NODELAY,
                               m_tcpNodelay,
                               null);
		createJTextFieldAdapter(BrokerPlugin.DOMAIN_SUFFIX_SEARCH_ORDER,
                                m_dssOrder,
                                null);
		createJCheckBoxAdapter(BrokerPlugin.LB_ENABLED,
                               m_lbEnabled,
                               null);
		createJTextFieldAdapter(BrokerPlugin.LB_WEIGHT,
                                m_lbWeight,
                                new IntToStringConverter());
		createJTextFieldAdapter(BrokerPlugin.TUNNELING_PROXY_URL,
                                m_tunnelingProxyUrl,
                                null);
		createJTextFieldAdapter(BrokerPlugin.TUNNELING_PROXY_USER_NAME,
                                m_tunnelingProxyUserName,
                                null);
		// The proxy password is a JPasswordField bound through the same text-field helper as the
		// plain fields.
		createJTextFieldAdapter(BrokerPlugin.TUNNELING_PROXY_PASSWORD,
                                m_tunnelingProxyPassword,
                                null);
		createJTextFieldAdapter(BrokerPlugin.CLIENT_RECONNECT_TIMEOUT,
								m_clientReconnectTimeout, new LongToStringConverter());
		// The constructor adds item listeners to the buttons already in m_maxConnGroup, which
		// makeAdvancedConnectionsPanel filled during initUI.
		new MaxConnectionAdapter(this, BrokerPlugin.MAX_CONNECTIONS, m_maxConnField, m_maxConnGroup, getMediator());
	}


	private JPanel makeGeneralPanel()
	{
		// Stacks four sections vertically: name and control number, clustering, security, and web
		// service.
		JPartitionPanel p = new JPartitionPanel(true, "p,p,p,p,p", null);
		p.add(makeGeneralTopPanel());
		p.add(makeGeneralClusterPanel());
		p.add(makeGeneralSecurityPanel());
		p.add(makeGeneralWSPanel());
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

	private JPanel makeGeneralTopPanel()
	{
		JPartitionPanel p = new JPartitionPanel("");

		p.addRow(getResourceLabel(BrokerPlugin.BROKER_NAME), m_brokerName);
		p.addRow(getResourceLabel(BrokerPlugin.PRODUCT_CONTROL_NUMBER), m_controlNumber);
		// An empty JPanel is merged in ahead of the eval-mode button on a row without a label.
		p.addRow((String)null, JPartitionPanel.merge("r,p", false, 0, 0, 0, new JComponent[] {new JPanel(), m_evalMode}));

		return p;
	}

	private JPanel makeGeneralClusterPanel()
	{
		// Cluster section
		JPartitionPanel p = new JPartitionPanel("Clustering");

		p.addRow(getResourceLabel(BrokerPlugin.REF_CLUSTER), m_cluster);

		return p;
	}

	private JPanel makeGeneralSecurityPanel()
	{
		JPartitionPanel p = new JPartitionPanel(true, "Security");

		p.add(makeSecTextFieldsPanel());
		p.add(makeSecButtonsPanel());
		return p;
	}

	private JPanel makeGeneralWSPanel()
	{
		JPartitionPanel p = new JPartitionPanel(false, "WebService");

		p.addRow(getResourceLabel(BrokerPlugin.CERTIFICATE_STORE_CONFIG_ELEMENT_REF), m_certificateStore);
		p.addRow((String)null, JPartitionPanel.merge("r,p", false, 0, 0, 0, new JComponent[] {new JPanel(), m_wsSecurity}));

		return p;
	}

	private JPanel makeSecTextFieldsPanel()
	{
		JPartitionPanel p = new JPartitionPanel();

		p.addRow(getResourceLabel(BrokerPlugin.ENABLE_SECURITY), m_enableSecurity);
		p.addRow(getResourceLabel(BrokerPlugin.SET_JMSXUSERID), m_setJMSXUserid);
		p.addRow(getResourceLabel(BrokerPlugin.AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF), secPanel() );
		p.addRow(getResourceLabel(BrokerPlugin.AUTHORIZATION_POLICY_CONFIG_ELEMENT_REF), polPanel() );

		return p;
	}

	/**
	 * Holds both domain combos in one cell. setClusterSecurityToBroker shows the clustered mirror
	 * or the editable combo, never both.
	 */
	private JPanel secPanel()
	{
		JPartitionPanel p = new JPartitionPanel(false, "r,r", null);
		p.add( m_security_Csec  );
		p.add( m_security );

		return p;
	}

	/**
	 * Same pairing for policy, with the editable combo first and the clustered mirror second.
	 */
	private JPartitionPanel polPanel()
	{
		JPartitionPanel p = new JPartitionPanel(false, "r,r", null);
		p.add( m_policy );
		p.add( m_policy_Cpol );

		return p;
	}

	private JPanel makeSecButtonsPanel()
	{
		JPartitionPanel p = new JPartitionPanel();

		// Groups the broker password and cipher buttons on one unlabelled row after an empty
		// filler panel.
		p.addRow((String)null, JPartitionPanel.merge("r,p,p", false, 0, 0, 0, new JComponent[] {new JPanel(), m_brokerPassword, m_ciphers}));
                                        
		return p;
	}

	private JPanel makeTuningPanel()
	{
		JPartitionPanel p = new JPartitionPanel(true, "p,p,p,p", null);
		p.add(makeTuningBufferSizesPanel());
		p.add(makeTuningRecoveryLogPanel());
		p.add(makeTuningTransactionsPanel());
		p.add(makeTuningFlowToDiskPubPanel());
		return p;
	}

	/**
	 * The save-queue and PTP queue fields are laid out here, on the Buffer Sizes section, even
	 * though their adapters are set up under other comments.
	 */
	private JPanel makeTuningBufferSizesPanel()
	{
		JPartitionPanel p = new JPartitionPanel("Buffer Sizes");
		String bytes = getResourceUnit("bytes");

		p.addRow(getResourceLabel(BrokerPlugin.OUTGOING_MSG_BUFFER_SIZE), m_bufferOutput, bytes);
		p.addRow(getResourceLabel(BrokerPlugin.PS_GUAR_MSG_BUFFER_SIZE), m_bufferGuaranteed, bytes);
		p.addRow(getResourceLabel(BrokerPlugin.WAIT_MSG_BUFFER_SIZE), m_bufferWait, bytes);
		p.addRow(getResourceLabel(BrokerPlugin.PS_DB_QUEUE_SIZE), m_bufferSave, bytes);
		p.addRow(getResourceLabel(BrokerPlugin.PTP_DB_QUEUE_SIZE), m_ptpDbQueue, bytes);

		return p;
	}

	/**
	 * The log path and maximum size are placed here on the Tuning tab, although
	 * initStorageAdapters binds them.
	 */
	private JPanel makeTuningRecoveryLogPanel()
	{
		JPartitionPanel p = new JPartitionPanel("Recovery Log");
		String bytes = getResourceUnit("bytes");

		p.addRow(getResourceLabel(BrokerPlugin.LOG_PATH), m_logPath);
		p.addRow(getResourceLabel(BrokerPlugin.LOG_MAX_FILE_SIZE), m_logSize, bytes);
		p.addRow(getResourceLabel(BrokerPlugin.LOG_BLOCK_SIZE), m_sizeBlock, bytes);
		p.addRow(getResourceLabel(BrokerPlugin.LOG_QUEUE_SIZE), m_sizeBuffer, bytes);
		p.addRow(getResourceLabel(BrokerPlugin.XONCE_RECOVERY), m_xOnceRecovery);

		return p;
	}

	private JPanel makeTuningTransactionsPanel()
	{
		JPartitionPanel p = new JPartitionPanel("Transactions");
		String bytes = getResourceUnit("bytes");
		String minutes = getResourceUnit("minutes");

		p.addRow(getResourceLabel(BrokerPlugin.TXN_PRIMARY_THREADS), m_transThreadPri);
		p.addRow(getResourceLabel(BrokerPlugin.TXN_SECONDARY_THREADS), m_transThreadSec);
		p.addRow(getResourceLabel(BrokerPlugin.TXN_IDLE_TIMEOUT), m_transTimeoutIdle, minutes);
		p.addRow(getResourceLabel(BrokerPlugin.TXN_BUFFER_SIZE), m_transBufferSize, bytes);

		return p;
	}

	private JPanel makeTuningFlowToDiskPubPanel()
	{
		JPartitionPanel p = new JPartitionPanel("");

		p.addRow(getResourceLabel(BrokerPlugin.FLOW_TO_DISK), m_flowToDisk);

		return p;
	}

	private JPanel makeStoragePanel()
	{
		JPartitionPanel panel = new JPartitionPanel(true, "p,p,p,p", null);
		
		JPartitionPanel store = new JPartitionPanel("");
		
		// Created here during initUI, not at field initialisation. initStorageAdapters relies on
		// this having run.
		m_dataStoreType = new JComboBox();
		store.addRow(getResourceLabel(BrokerPlugin.DATABASE_STORE_TYPE), m_dataStoreType);
		panel.add(store);
		
		panel.add(makeMQStorageMessagePanel());
		panel.add(makeStorageMessagePanel());

		JPartitionPanel topicP = new JPartitionPanel("");
		// The topic database limit is labelled in megabytes.
		String units = getResourceUnit("megabytes");
		topicP.addRow(getResourceLabel(BrokerPlugin.MAX_TOPIC_DB_SIZE), m_maxTopicDBSize, units);
		panel.add(topicP);

		return panel;
	}

	private JPanel makeDuplicatePanel()
	{
		JPartitionPanel panel = new JPartitionPanel(true, "p,p,p", null);
		panel.add(makeStorageDuplicatePanel());
		return panel;
	}
	
	private JPanel makeMQStorageMessagePanel() {
		JPartitionPanel p = new JPartitionPanel("Embedded Store");

		p.addRow(getResourceLabel(BrokerPlugin.MQSTORE_DB_CONNECT), m_mqLocation);

		return p;
	}
	/**
	 * External-store section. Every field in it is governed by MSDBEditRule and so is editable
	 * only when the store type is "External".
	 */
	private JPanel makeStorageMessagePanel()
	{
		JPartitionPanel p = new JPartitionPanel("External Store");
		String minutes = getResourceUnit("minutes");

		p.addRow(getResourceLabel(BrokerPlugin.DB_CONNECT), m_msConnect);
		p.addRow(getResourceLabel(BrokerPlugin.DB_JDBC_DRIVER), m_msDriver);
		p.addRow(getResourceLabel(BrokerPlugin.DB_USER), m_msUsername);
		p.addRow((String)null, JPartitionPanel.merge("r,p", false, 0, 0, 0, new JComponent[] {new JPanel(), m_msPassword}));
		p.addRow(getResourceLabel(BrokerPlugin.DB_PROPERTIES), m_msProperties);
		p.addRow(getResourceLabel(BrokerPlugin.DB_CHECK_INTERVAL), m_msCheckInterval, minutes);

		return p;
	}

	/**
	 * Duplicate-detection section. The two checkboxes come first, then the fields that depend on
	 * the shared flag.
	 */
	private JPanel makeStorageDuplicatePanel()
	{
		JPartitionPanel p = new JPartitionPanel("Duplicate Detection");

		p.addRow(getResourceLabel(BrokerPlugin.INDEXED_TXN), m_enabledd);
		p.addRow(getResourceLabel(BrokerPlugin.INDEXED_TXN_DB_SHARED), m_enableshared);
		p.addRow(getResourceLabel(BrokerPlugin.INDEXED_TXN_DB_CONNECT), m_ddConnect);
		p.addRow(getResourceLabel(BrokerPlugin.INDEXED_TXN_JDBC_DRIVER), m_ddDriver);
		p.addRow(getResourceLabel(BrokerPlugin.INDEXED_TXN_DB_USER), m_ddUsername);
		p.addRow((String)null, JPartitionPanel.merge("r,p", false, 0, 0, 0, new JComponent[] {new JPanel(), m_ddPassword}));
		p.addRow(getResourceLabel(BrokerPlugin.INDEXED_TXN_DB_PROPERTIES), m_ddProperties);
		p.addRow(getResourceLabel(BrokerPlugin.INDEXED_TXN_TABLE_NAME), m_ddTableName);

		return p;
	}

	private JPanel makeMiscPanel()
	{
		JPartitionPanel p = new JPartitionPanel(true, "p,p,p,p", null);
		p.add(makeAdvancedNotifyPanel());
		p.add(makeAdvancedConnectionsPanel());
		p.add(makeAdvancedTunnelingPanel());
		p.add(makeAdvancedHiddenPanel());
		return p;
	}

	private JPanel makeAdvancedNotifyPanel()
	{
		JPartitionPanel p = new JPartitionPanel("Notifications / Alerts");

		p.addRow(getResourceLabel(BrokerPlugin.DMQ_NOTIFY_FACTOR), m_notifyFactorDMQ, "% full");
		p.addRow(getResourceLabel(BrokerPlugin.NOTIFY_LOG_FACTOR), m_notifyFactorLog, "% full");

		return p;
	}

	private JPanel makeAdvancedConnectionsPanel()
	{
		JPartitionPanel p = new JPartitionPanel("Connections");
		String seconds = getResourceUnit("seconds");

		// "Unlimited" is selected at first. MaxConnectionAdapter later selects whichever button
		// matches the model value.
		JRadioButton unlimited = new JRadioButton("Unlimited", true);
		JRadioButton limited = new JRadioButton();

		m_maxConnGroup.add(unlimited);
		m_maxConnGroup.add(limited);

		// Both radio buttons and the number field are merged into a single row. The field is
		// enabled only while the second button is selected.
		JPartitionPanel maxConn = JPartitionPanel.merge("p,p,r", false, new Component[]{unlimited, limited, m_maxConnField});

		p.addRow(getResourceLabel(BrokerPlugin.TCP_NODELAY), m_tcpNodelay);
		p.addRow(getResourceLabel(BrokerPlugin.DOMAIN_SUFFIX_SEARCH_ORDER), m_dssOrder);
		p.addRow(getResourceLabel(BrokerPlugin.LB_ENABLED), m_lbEnabled);
		p.addRow(getResourceLabel(BrokerPlugin.LB_WEIGHT), m_lbWeight);
		p.addRow(getResourceLabel(BrokerPlugin.CLIENT_RECONNECT_TIMEOUT), m_clientReconnectTimeout, seconds);
		p.addRow(getResourceLabel(BrokerPlugin.MAX_CONNECTIONS), maxConn);

		return p;
	}

	private JPanel makeAdvancedTunnelingPanel()
	{
		JPartitionPanel p = new JPartitionPanel("Proxy");
                        
		p.addRow(getResourceLabel(BrokerPlugin.TUNNELING_PROXY_URL), m_tunnelingProxyUrl);
		p.addRow(getResourceLabel(BrokerPlugin.TUNNELING_PROXY_USER_NAME), m_tunnelingProxyUserName);
		p.addRow(getResourceLabel(BrokerPlugin.TUNNELING_PROXY_PASSWORD), m_tunnelingProxyPassword);

		return p;
	}

	private JPanel makeAdvancedHiddenPanel()
	{
		JPartitionPanel p = new JPartitionPanel(false, "r,p", "Properties");
		// The button runs AdvancedAction, which queues the advanced-properties work on the event
		// dispatch thread.
		m_advanced = new JButton(new AdvancedAction(this));

		// A read-only, word-wrapped text area with the sheet's background, used as a wrapped label
		// beside the button.
		JTextArea m_notice = new JTextArea("Edit advanced properties for this Broker configuration.");
		m_notice.setWrapStyleWord(true);
		m_notice.setLineWrap(true);
		m_notice.setBackground(getBackground());
		m_notice.setEditable(false);

		JPartitionPanel advPanel = new JPartitionPanel (true,"p,r",null);
        advPanel.add (m_advanced);
        advPanel.add (new JPanel ());

        p.addRow (new JComponent[] {m_notice, advPanel});
                                        
		return p;
	}

	/**
	 * @return Broker password
	 */
	public String getBrokerPassword()
	{
		// Returns the field as it stands. Nothing in this class assigns m_password.
		return m_password;
	}

	IAttributeMap getCipherInfo()
	{
		// Returns the cached cipher map. It is null until CiphersDialogAction has loaded or
		// created it.
		return m_cipherInfo;
	}

	/**
	 * Action behind the advanced-properties button. It holds the sheet so the queued closure can
	 * reach it.
	 */
	static class AdvancedAction extends BasicGuiAction
	{
	    final BrokerPropSheet  sheet;

		public AdvancedAction(final BrokerPropSheet sheet)
		{
			super("broker.hidden");
			this.sheet = sheet;
		}

		public void actionPerformed(ActionEvent e)
		{
		    // Queued with invokeLater, so the work runs after the current event has finished
		    // processing.
		    SwingUtilities.invokeLater(new BrokerPropSheetClosure3(this));
		}
	}

	/**
	 * Binds the cipher-suite Boolean aspect to the cipher button. The button stores no visible
	 * value: the aspect value sits in m_useSonicCipher, and the button opens the cipher dialog.
	 */
	public static class CipherInfoViewAspectAdapter extends ViewAspectAdapter
	{
		private JButton m_viewComponent;
		private Boolean m_useSonicCipher;
		private final BrokerPropSheet sheet;

		public CipherInfoViewAspectAdapter(
			final BrokerPropSheet sheet,
			ModelAspectId aspectId,
			JButton vc,
			EditRule editRule,
			ViewValueConverter viewValueConverter,
			ModelEditMediator modelEditMediator)
		{
			super(aspectId, editRule, viewValueConverter, modelEditMediator);

			this.sheet = sheet;
			setViewComponent(vc);
		}

		private void setViewComponent(JButton comp)
		{
			m_viewComponent = comp;
			// The action is built with the sheet's plugin and model, so setViewComponent can run
			// only once the sheet has both.
			m_viewComponent.setAction(new CiphersDialogAction(this, this.sheet.getPlugin(), this.sheet,
					(ConfigBeanModel)sheet.getModel()));
		}

		public Component getViewComponent()
		{
			return m_viewComponent;
		}

		public boolean isEditable()
		{
			return m_viewComponent.isEnabled();
		}

		public void setEditable(boolean value)
		{
			// The argument is ignored. The button is enabled whenever the security checkbox is
			// selected, so the edit rule cannot enable it while security is off.
			m_viewComponent.setEnabled(this.sheet.m_enableSecurity.isSelected());
		}

		public Object getViewAspectValue()
		{
			return m_useSonicCipher;
		}

		public String getViewAspectStringValue()
		{
			return getViewAspectValue() != null ? getViewAspectValue().toString() : null;
		}

		/**
		 * @see modelobjects.framework.ViewAspectAdapter#setViewAspectValue(Object)
		 */
		protected void setViewAspectValue(Object value) throws IllegalArgumentException
		{
			// A null value leaves the stored flag unchanged. Only Boolean values are accepted, and
			// anything else raises IllegalArgumentException with the aspect name.
			if (value != null)
			{
				if (value instanceof Boolean)
				{

					Boolean lValue = (Boolean)value;
					m_useSonicCipher= lValue;
				}
				else
				{
					throw new IllegalArgumentException(getModelAspectId().getName()
										 + " : invalid value for Use Sonic Cipher Suite" + " - expecting Boolean, got "
										 + value.getClass().getName());
				}
			}
		}

		/**
		 * @see modelobjects.framework.ViewAspectAdapter#setViewAspectStringValue(String)
		 */
		protected void setViewAspectStringValue(String value) throws IllegalArgumentException
		{
			if (value == null)
				return;

			// Matching ignores case, so "TRUE" and "False" both parse. Text such as "yes" throws
			// IllegalArgumentException.
			if (value.toLowerCase().equals("true"))
				m_useSonicCipher = Boolean.TRUE;

			else if (value.toLowerCase().equals("false"))
				m_useSonicCipher = Boolean.FALSE;

			else
				throw new IllegalArgumentException(getModelAspectId().getName() + " : invalid boolean String (" + value + ")");

		}

		/**
		 * Opens the cipher suite dialog for the broker bean and tells the adapter's listeners when
		 * the dialog is accepted.
		 */
		public static class CiphersDialogAction extends BasicPluginAction
		{
		    private BrokerPropSheet m_parent;
		    private ConfigBeanModel m_model;
		    private IConfigBean m_broker;

		    private final CipherInfoViewAspectAdapter adapter;

		    public CiphersDialogAction(CipherInfoViewAspectAdapter adapter, IPlugin plugin, BrokerPropSheet parent, ConfigBeanModel model)
            {
		        super(plugin, "broker.cipher");
		        this.adapter = adapter;
		        m_parent = parent;
		        m_model = model;

		        // The broker bean is captured once, at construction, from the model passed in.
		        m_broker = (IConfigBean)m_model.getData();
            }

		    /**
		     * Opens the cipher suite dialog
		     */
		    public void actionPerformed (ActionEvent e) {
		        try
		        {
					// The attribute description of the cipher map is looked up on the bean's
					// config type and passed both to the dialog and to the model wrapper.
					IAttributeDescription clsType = m_broker.getConfigType().getAttributeDescription(BrokerPlugin.CIPHER_INFO);
	                CipherPropSheet dialog = new CipherPropSheet (m_parent, clsType);

	             	// this is the first time we have looked at this, go get the cipher info from config
					// server
					if (adapter.sheet.m_cipherInfo == null)
					{
						// On first use, the sheet caches a clone of the bean's cipher map, or a
						// new empty map if the bean has none. The dialog then edits that copy and
						// not the bean's own map.
						adapter.sheet.m_cipherInfo = (IAttributeMap)m_broker.getAttribute(BrokerPlugin.CIPHER_INFO);
						if (adapter.sheet.m_cipherInfo != null)
							adapter.sheet.m_cipherInfo = (IAttributeMap)adapter.sheet.m_cipherInfo.clone();
						else
							adapter.sheet.m_cipherInfo = (IAttributeMap)m_broker.createAttributeMap(BrokerPlugin.CIPHER_INFO.toString());
					}

					// Later openings reuse the cached copy, so edits from an earlier accepted or
					// cancelled dialog stay visible.
					dialog.editInstance(getPlugin(), new ConfigBeanModel(adapter.sheet.m_cipherInfo, clsType, null), false);
					dialog.setVisible(true);

		            // notify listeners only when the dialog was closed with OK
		            if (dialog.getCloseCommand() == 0)
		            {
		            	// fireChangeEvent lets the mediator and the adapter's listeners see that
		            	// the cipher settings changed.
		            	adapter.fireChangeEvent();
		            }
		        }
		        catch (Exception ex)
		        {
		        	// Any failure while loading, cloning or showing the dialog is reported through
		        	// the console instead of being thrown to the Swing event thread.
		        	MgmtConsole.getMgmtConsole().notifyMessage (
		        		4,
		        		"Cannot view cipher suite information",
		        		ex,
		        		true);
		        }
		    }
		}

	}

	/**
	 * ViewAspectAdapter for the product eval mode aspect; its button
	 * opens the product information dialog.
	 */
	public static class EvalViewAspectAdapter extends ViewAspectAdapter
	{
	    private JButton m_viewComponent;
	    Boolean m_eval;
	    final BrokerPropSheet sheet;

	    public EvalViewAspectAdapter (
	    	final BrokerPropSheet sheet,
	    	ModelAspectId aspectId,
	    	JButton vc,
	    	EditRule editRule,
	    	ViewValueConverter viewValueConverter,
	    	ModelEditMediator modelEditMediator)
	    {
	    	super(aspectId, editRule, viewValueConverter, modelEditMediator);

	    	this.sheet = sheet;

		    setViewComponent (vc);
	    }

	    private void setViewComponent(JButton comp)
	    {
	    	m_viewComponent = comp;
	    	m_viewComponent.setAction (new ButtonAction(this));
	    }

	    public Component getViewComponent()
	    {
	        return m_viewComponent;
	    }

		public boolean isEditable()
		{
			return m_viewComponent.isEnabled();
		}

		public void setEditable(boolean value) {
		    // setEnabled is called only when the state actually changes.
		    if (value != m_viewComponent.isEnabled()) m_viewComponent.setEnabled(value);
		}

		public Object getViewAspectValue()
		{
			return m_eval;
		}

		public String getViewAspectStringValue()
		{
			return getViewAspectValue() != null ? getViewAspectValue().toString() : null;
		}

		/**
		 * @see modelobjects.framework.ViewAspectAdapter#setViewAspectValue(Object)
		 */
		protected void setViewAspectValue(Object value) throws IllegalArgumentException
		{
			// A null value keeps the previous flag. Non-Boolean values throw
			// IllegalArgumentException.
			if (value != null)
			{
				if (value instanceof Boolean)
				{

					Boolean lValue = (Boolean)value;
					m_eval = lValue;
				}
				else
				{
					throw new IllegalArgumentException(getModelAspectId().getName()
										 + " : invalid eval mode type" + " - expecting Boolean, got "
										 + value.getClass().getName());
				}
			}
		}

		/**
		 * @see modelobjects.framework.ViewAspectAdapter#setViewAspectStringValue(String)
		 */
		protected void setViewAspectStringValue(String value) throws IllegalArgumentException
		{
			if (value == null)
				return;

			// Parsing ignores case, as in the cipher adapter. Any other text throws.
			if (value.toLowerCase().equals("true"))
				m_eval = Boolean.TRUE;

			else if (value.toLowerCase().equals("false"))
				m_eval = Boolean.FALSE;

			else
				throw new IllegalArgumentException(getModelAspectId().getName() + " : invalid boolean String (" + value + ")");

		}

		static class ButtonAction extends BasicGuiAction
		{
		    final EvalViewAspectAdapter adapter;

			public ButtonAction(final EvalViewAspectAdapter adapter)
			{
				super("BrokerPropSheet.product-info");

				this.adapter = adapter;
			}

			/**
			 * Shows the product info dialog later on the event dispatch thread
			 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
			 */
			public void actionPerformed (ActionEvent e)
			{
			    // The product information dialog is opened later, on the event dispatch thread,
			    // through BrokerPropSheetClosure4.
			    SwingUtilities.invokeLater(new BrokerPropSheetClosure4(this));
			}
        }

	}

	/**
	 * Class for browsing a file.
	 * @see JFileChooser
	 */
	static class BrowseAction extends BasicGuiAction
	{
		private JFileChooser chooser;
		private final BrokerPropSheet sheet;

		public BrowseAction(final BrokerPropSheet sheet)
		{
			super("BrokerPropSheet.browse");
			this.sheet = sheet;
		}

		public void actionPerformed(ActionEvent e)
		{
			try
			{
				JButton b =(JButton)e.getSource();

				// Created only once and stored on the sheet, so later browses reuse the same
				// chooser and its current directory.
				if (sheet.m_fileChooser == null)
				{
					sheet.m_fileChooser = new JFileChooser();
				}

				sheet.m_fileChooser.showOpenDialog(b);
			}
			catch (Exception ex)
			{
				MgmtConsole.getMgmtConsole().notifyMessage (
					4,
					"Unable to instantiate the file chooser.",
					ex,
					true);
			}
		}
	}

    /**
     * Recomputes security controls after any change to security, cluster or duplicate detection.
     * For example, with security ticked and cluster "<None>", the domain and policy combos are
     * enabled; choosing a cluster disables them and shows the cluster's values.
     */
    public void stateChanged (ChangeEvent e) {
    	String m_None = "<None>";
        m_security.setEnabled(m_enableSecurity.isSelected() && m_cluster.getSelectedItem().equals(m_None));
        m_policy.setEnabled(m_enableSecurity.isSelected() && m_cluster.getSelectedItem().equals(m_None));

        setClusterSecurityToBroker();
        m_brokerPassword.setEnabled(m_enableSecurity.isSelected());
        m_setJMSXUserid.setEnabled(m_enableSecurity.isSelected());
        // Turning security off clears JMSXUserid, so a disabled box does not keep a true value.
        if (!m_setJMSXUserid.isEnabled()) m_setJMSXUserid.setSelected(false);

        // A new clustered broker takes on the cluster's domain and policy as its own selections.
        if ( isNew() && !m_cluster.getSelectedItem().equals(m_None) ) {
        	// Copies the mirror's single item into the editable combos. This applies only to a new
        	// bean with a cluster; existing brokers keep their own selections.
        	m_security.setSelectedItem( m_security_Csec.getSelectedItem() );
        	m_policy.setSelectedItem( m_policy_Cpol.getSelectedItem() );
        }
    }

    /**
     * Loads the referenced cluster element and fills the two read-only mirrors with its
     * authentication domain and authorization policy, or with "<None>" for a reference that is
     * missing.
     */
    public void addClusterSecurity( String clusterRef ) {
    	((ConfigBeanModel)((BrokerPlugin)getPlugin()).getModel()).getData();

    	IConfigElement clusterConfigElement = null;

    	try {
    		// An empty reference skips loading. A ConfigServiceException also leaves the element
    		// null, so the mirrors keep their previous contents.
    		if (clusterRef.length() > 0) {
    			// The view string is turned back into a config reference, using "_Default" as the
    			// suffix given to the converter.
    			clusterRef = ReferenceToStringConverter.convertFromView(clusterRef, "_Default");
    			clusterConfigElement = ((IConfigBean)((ConfigBeanModel)getModel()).getData()).getConfigServer().loadConfigElement(clusterRef);
    		}
    	}catch (ConfigServiceException e){

    	}

    	// The loaded element is treated as an AttributeMapImpl so its nested reference map can be
    	// read by name.
    	AttributeMapImpl  clusterAttr = (AttributeMapImpl)clusterConfigElement;

    	if ( clusterAttr != null )
    	{
    		AttributeMapImpl configElReferences = (AttributeMapImpl)clusterAttr.getAttribute(
                                                          "CONFIG_ELEMENT_REFERENCES");
            if ( configElReferences!= null )
            {
        	    IConfigBean mfDomainRef = (IConfigBean)configElReferences.getAttribute("AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF");
        	    IConfigBean mfPolicyRef = (IConfigBean)configElReferences.getAttribute("AUTHORIZATION_POLICY_CONFIG_ELEMENT_REF");

        	    // Both mirrors are emptied first so that each ends up with exactly one item, which
        	    // stateChanged then copies for new beans.
        	    m_security_Csec.removeAllItems();
        	    m_policy_Cpol.removeAllItems();

        	    if( mfDomainRef != null ){
        	        // The reference name loses its descriptor suffix and is converted to view
        	        // form, so it can match the entries the editable combos list.
        	        m_security_Csec.addItem(ReferenceToStringConverter.convertToView(stripDefaulSuffix(mfDomainRef.getName())));
        	    }else{
        	    	m_security_Csec.addItem("<None>");
        	    }
        	    if( mfPolicyRef != null ){
        	        m_policy_Cpol.addItem(ReferenceToStringConverter.convertToView(stripDefaulSuffix(mfPolicyRef.getName())));
        	    }else{
        	    	m_policy_Cpol.addItem("<None>");
        	    }
            }
    	}
    }

    /**
     * Picks which combo of each pair is visible. A cluster selection shows the mirrors, after
     * refreshing them from the cluster, and "<None>" shows the editable combos.
     */
    public void setClusterSecurityToBroker(){
    	if( !m_cluster.getSelectedItem().equals( new String("<None>") ))
    	{
    	    addClusterSecurity( m_cluster.getSelectedItem().toString() );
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
     * Drops the last path segment when the name ends with one of the three known suffixes; for
     * example "a/b/_Default" becomes "a/b". Such a name must contain '/', or substring throws.
     * Names without these suffixes are returned unchanged.
     */
    private String stripDefaulSuffix( String mafSec )
    {
    	if( (mafSec.endsWith("_Default")) ||
    	   (mafSec.endsWith("_MFDomainDescriptor")) ||
    	   (mafSec.endsWith("_MQPolicyDescriptor")) ){

    		mafSec = mafSec.substring(0, mafSec.lastIndexOf('/') );
    	}

    	return mafSec;
    }

	/**
	 * Action on the broker password button. The sheet is kept so the queued closure can reach its
	 * fields.
	 */
	static class SetPasswordAction extends BasicGuiAction
	{
		final BrokerPropSheet sheet;

		public SetPasswordAction(final BrokerPropSheet sheet, String name)
		{
			super(name);

			this.sheet = sheet;
		}

		public void actionPerformed(ActionEvent e)
		{
		    // The password work runs later on the event dispatch thread, through
		    // BrokerPropSheetClosure2.
		    SwingUtilities.invokeLater(new BrokerPropSheetClosure2(this));
		}
	}

	/**
	 * Edits the web-service security parameters in a separate dialog and writes the result back to
	 * the bean only when the dialog is accepted.
	 */
	static class SetWSSecurityAction extends BasicGuiAction
	{
		private final BrokerPropSheet sheet;

		public SetWSSecurityAction(final BrokerPropSheet sheet, String name)
		{
			super(name);
			this.sheet = sheet;
		}

		public void actionPerformed(ActionEvent e)
		{
			try {
			    // Uses the bean's existing parameter map, or creates one named after the last path
			    // component, so the dialog always has a map to edit.
			    IAttributeMap map = (IAttributeMap) ((ConfigBeanModel)sheet.getModel()).getData().getAttribute(BrokerPlugin.WS_SECURITY_PARAMS);
				if (map == null) {
					map = (IAttributeMap) ((ConfigBeanModel)sheet.getModel()).getData().createAttributeMap( BrokerPlugin.WS_SECURITY_PARAMS.getLastComponent());
				}

				IAttributeDescription des = sheet.getModelMetaData().getAttributeDescription(BrokerPlugin.WS_SECURITY_PARAMS );
				// The sheet's parent must be a JMAFrame, or the cast throws and the error goes to
				// the console.
				WSSecurityDialog dialog = new WSSecurityDialog((JMAFrame)sheet.getParent(), des , false);
				dialog.editInstance(sheet.getPlugin(), new ConfigBeanModel(map, des, null), false);
				dialog.setValidator(new WSParametersValidator());
				dialog.setVisible(true);

				if (dialog.getCloseCommand() == 0)
				{
					IAttributeMap data = ((ConfigBeanModel)dialog.getModel()).getData();
					// Empty store entries are removed before the map is stored on the bean, so a
					// blank keystore or truststore location leaves no entry at all.
					checkStoreParameters(data);
					((ConfigBeanModel)sheet.getModel()).getData().setAttribute(BrokerPlugin.WS_SECURITY_PARAMS, data);
					// Telling the mediator, with the security adapter as the source, makes the
					// form register the change; the bean was modified directly rather than through
					// an adapter.
					sheet.getEditForm().getModelEditMediator().stateChanged(new ChangeEvent(
							sheet.vaa_sec));
				}
				// The dialog is disposed whether it was accepted or cancelled. An exception before
				// this point skips it and reports the message.
				dialog.dispose();
			}
			catch (Exception ex) {
	        	MgmtConsole.getMgmtConsole().notifyMessage (
	        		4,
	        		ex.getMessage(),
	        		ex,
	        		true);

			}
		}

		/**
		 * Removes the key store and trust store entries that have no location set.
		 */
		private void checkStoreParameters(IAttributeMap data) throws Exception
		{
			// The keystore map must be present, since its location is read without a null check.
			// The truststore map below may be absent, which counts as an empty location.
			IAttributeMap map = (IAttributeMap)data.getAttribute(WSSecurityDialog.BROKER_KEYSTORE);
			String str = (String)map.getAttribute(WSSecurityDialog.KEYSTORE_LOCATION.getLastComponent()); 
			if (str == null || str.length() == 0)
			{
				data.removeAttribute(WSSecurityDialog.BROKER_KEYSTORE);
			}

			map = (IAttributeMap)data.getAttribute(WSSecurityDialog.BROKER_TRUSTSTORE);
			str = map == null ? null : (String)map.getAttribute(WSSecurityDialog.TRUSTSTORE_LOCATION.getLastComponent()); 
			if (str == null || str.length() == 0)
			{
				data.removeAttribute(WSSecurityDialog.BROKER_TRUSTSTORE);
			}
	
		}



	}

	/**
	 * Checkbox adapter for exactly-once recovery. A null model value means checked instead of
	 * unchecked.
	 */
	static private class XOnceCheckBoxAdapter extends JCheckBoxAdapter
	{
		private final BrokerPropSheet sheet;

		public XOnceCheckBoxAdapter(final BrokerPropSheet sheet, ModelAspectId aspectId, JCheckBox boxView)
		{
			super(aspectId, boxView);
			
			this.sheet = sheet;
		}

		public XOnceCheckBoxAdapter(final BrokerPropSheet sheet,
										ModelAspectId aspectId,
										JCheckBox boxView,
										EditRule editRule,
										ViewValueConverter viewValueConverter,
										ModelEditMediator modelMediator)
		{
			super(aspectId, boxView, editRule, viewValueConverter, modelMediator, false);
			
			this.sheet = sheet;
		}

		/**
		 * Set the view value; null selects the default (checked)
		 */
		protected void setViewAspectValue(Object aValue) throws IllegalArgumentException
		{
			// Starts from true, so null selects the box. For Boolean.FALSE the flag becomes false,
			// and the box changes only if it is currently selected.
			boolean flag = true;
			if (aValue == null)
			{
				// set flag if null to default value
				((JCheckBox)super.getViewComponent()).setSelected(flag);
			}
			else if (aValue instanceof Boolean)
			{
				flag =  ((Boolean)aValue).booleanValue();
			}
			else
			{
				throw new IllegalArgumentException("value must be boolean");
			}
				
			// if view value is different than what the new boolean value is, set or fire doClick
			if (((JCheckBox)super.getViewComponent()).isSelected() != flag)
			{					
				// When the adapter is set to fire actions, the change goes through doClick, which
				// runs the box's action listeners like a user click. Otherwise it is set silently.
				if (getFireAction())
				{
					((JCheckBox)super.getViewComponent()).doClick();
				}
				else
				{
					((JCheckBox)super.getViewComponent()).setSelected(flag);
				}	
			}			
		}

		/**
		 * @see modelobjects.framework.ViewAspectAdapter#setViewAspectStringValue(String)
		 */
		protected void setViewAspectStringValue(String value) throws IllegalArgumentException
		{
			// Null means the default, true. For other text only exact lowercase "true" counts, so
			// "TRUE" becomes false.
			boolean flag = true;
			
			if (value == null)
			{
				// set to default flag
			}
			else
			{
				flag = "true".equals(value);
			}
	 		
			setViewAspectValue(new Boolean(flag));	
		}



	}

	/**
	 * Trims surrounding whitespace from the control number on its way to the model. Model values
	 * go to the view unchanged, and non-String values pass through as they are.
	 */
	private class ControlNumberTrimConverter implements ViewValueConverter
    {
        public Object viewValueToModel(Object viewValue) throws ViewValueConversionException
        {
            if (viewValue == null) return null;

            if (viewValue instanceof String) viewValue = ((String)viewValue).trim();
            return viewValue;
        }
        public Object modelValueToView(Object modelValue) throws ViewValueConversionException { return modelValue; }
        public String[] getViewStringValues() { return null; }

        public boolean isViewValueToModelSupported() { return true; }

        /**
         * Both model and view classes are String. The Class object is looked up once and cached in
         * the shared static field.
         */
        public Class getModelClass() { return stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass; }
        public Class getViewClass()  { return stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass; }
    }

	/**
	 * Cache shared by every converter instance, filled on first call to getModelClass or
	 * getViewClass.
	 */
	static Class stringClass;
    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so callers
     * need no throws clause.
     */
    static Class classForName (String name) {
        try {
            return Class.forName (name);
        } catch (ClassNotFoundException cnf) {
            throw new NoClassDefFoundError(cnf.getMessage());
        }
    }

	/**
	 * Checkbox adapter for duplicate detection that also clears the shared-database checkbox when
	 * detection is turned off.
	 */
	static class EnableDDCheckBoxAdapter extends JCheckBoxAdapter
    {
		private final BrokerPropSheet sheet;

    	public EnableDDCheckBoxAdapter(BrokerPropSheet sheet, ModelAspectId aspectId, JCheckBox boxView)
        {
            super(aspectId, boxView);
            
            this.sheet = sheet;
        }

        public EnableDDCheckBoxAdapter(final BrokerPropSheet sheet,
        									ModelAspectId aspectId,
                                           JCheckBox boxView,
                                           EditRule editRule,
                                           ViewValueConverter viewValueConverter,
                                           ModelEditMediator modelMediator)
        {
            super(aspectId, boxView, editRule, viewValueConverter, modelMediator);
            
            this.sheet = sheet;
        }

        public void itemStateChanged(ItemEvent ie)
        {
            // Clears the shared box before the superclass passes on this change, so the shared
            // flag and the fields that depend on it are switched off together with detection.
            if ((ie.getStateChange() == ItemEvent.DESELECTED) && (sheet.m_enableshared.isSelected()))
            {
                sheet.m_enableshared.setSelected(false);
            }
            super.itemStateChanged(ie);
        }
    }

    /**
     * Binds the maximum-connections aspect to a number field plus the two radio buttons. A null or
     * negative model value means unlimited, and the field is used only when the second button is
     * selected.
     */
    static class MaxConnectionAdapter extends JTextFieldAdapter implements ItemListener
    {
        ButtonGroup m_group;
		private final BrokerPropSheet sheet;

        public MaxConnectionAdapter(final BrokerPropSheet sheet,
        							IConfigPath fieldName,
                                   JTextField textView,
                                   ButtonGroup group,
                                   ModelEditMediator modelMediator)
        {
            super(ModelAspectId.forName(fieldName.toString()),
                  textView,
                  sheet.isFieldEditOnInit(fieldName) ? EditRule.FOR_INIT : EditRule.ALWAYS,
                  new IntToStringConverter(),
                  modelMediator);
            
            this.sheet = sheet;
            m_group = group;
            // The field starts disabled and is enabled only when itemStateChanged sees the limited
            // button selected.
            getViewComponent().setEnabled(false);

            Enumeration listen = m_group.getElements();
            while (listen.hasMoreElements())
            {
                ((JRadioButton)listen.nextElement()).addItemListener(this);
            }
        }

        public void setModelAspectValue(Object aValue) throws ViewValueConversionException
        {
            Object modelValue = aValue;
            if (aValue == null)
            {
                // Null selects the unlimited button, at position 0 of the group.
                m_group.setSelected(getButtonModel(0), true);
            }
            else if (aValue instanceof Integer)
            {
                int choice = ((Integer)aValue).intValue();
                // For example, -1 selects unlimited and stores null, while 500 selects the limited
                // button and keeps 500 for the field.
                if (choice < 0) modelValue = null;
                m_group.setSelected(getButtonModel(choice < 0 ? 0 : 1), true);
            }
            super.setModelAspectValue(modelValue);
        }
        public Object getModelAspectValue() throws ViewValueConversionException
        {
            // With unlimited selected, the model gets null whatever text the field holds.
            if (m_group.isSelected(getButtonModel(0))) return null;
            return super.getModelAspectValue();
        }
        /**
         * Walks the group's buttons in insertion order and returns the model at the given
         * position. A position past the end returns null.
         */
        private ButtonModel getButtonModel (int choice) {
            ButtonModel model = null;
            int count = 0;
            Enumeration listen = m_group.getElements ();
            while (listen.hasMoreElements() &&
                   model == null) {
                JRadioButton b = (JRadioButton)listen.nextElement();
                if (count == choice) {
                   model = b.getModel();
                } else {
                    count++;
                }
            }
            return model;
        }

        public void itemStateChanged(ItemEvent ie)
        {
            if (ie.getStateChange() == ItemEvent.SELECTED)
            {
                // Only SELECTED events count, since deselection of the other button in the group
                // would otherwise toggle the field twice. The field is enabled exactly when the
                // limited button is the one selected.
                boolean sel = ((JRadioButton)ie.getItem()).getModel().equals(getButtonModel(1));
                getViewComponent().setEnabled(sel);

                // trigger edit save/done
                fireChangeEvent();
            }
        }
    }

	/**
	 * Checkbox adapter for the integration flag that keeps the payload-capture combo in step with
	 * it.
	 */
	static class MonitoringCheckBoxAdapter extends JCheckBoxAdapter
	{
		private final BrokerPropSheet sheet;

		/**
		 * Construct model aspect binding to view
		 *
		 * @param aspect aspect id of the model aspect being adapted
		 * @param comp view component representing the aspect
		 */
		public MonitoringCheckBoxAdapter(final BrokerPropSheet sheet,
												ModelAspectId aspect,
												JCheckBox comp)
		{
			super(aspect, comp);
			
			this.sheet = sheet;
		}

		/**
		 * Construct model aspect binding to view. Specify an edit rule
		 * that can prevent editing. The edit rule must be constructed with a
		 * state aspect that exists within the specified model.
		 *
		 * @param aspect aspect id of the model aspect being adapted
		 * @param comp view component representing the aspect
		 * @param editRule edit rule for editing the field
		 * @param viewValueConverter converts the view aspect value to a model aspect value
		 * @param mediator a model mediator configued in abstract data model mode or 'linked' to a real model
		 */
		public MonitoringCheckBoxAdapter(final BrokerPropSheet sheet, 
												ModelAspectId aspect,
												JCheckBox comp,
												EditRule editRule,
												ViewValueConverter viewValueConverter,
												ModelEditMediator mediator)
		{
			super(aspect, comp, editRule, viewValueConverter, mediator);

			this.sheet = sheet;
		}

		/**
		 * React to the checkbox change event and set the payload capture
		 * combo box enable state.
		 */
		public void itemStateChanged (ItemEvent evt)
		{
			if ( evt.getStateChange () == ItemEvent.DESELECTED )
			{
				sheet.m_payloadContents.setEnabled(false);
				// Unchecking disables the combo and resets it to its first entry, so the combo
				// must hold at least one item when this fires.
				sheet.m_payloadContents.setSelectedIndex( 0 );
		    }
			else if ( evt.getStateChange () == ItemEvent.SELECTED )
			{
				// Re-enables the combo according to the checkbox's current selection. The
				// superclass then passes the change on to the model.
				sheet.m_payloadContents.setEnabled( sheet.m_enableActionalIntegration.isSelected() );
			}
			super.itemStateChanged(evt);
		}
	}
}
