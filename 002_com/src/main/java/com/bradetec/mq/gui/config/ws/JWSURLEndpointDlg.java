package com.bradetec.mq.gui.config.ws;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.config.propsheets.JConfigTabbedDialog;
import com.bradetec.ma.gui.util.BasicGuiAction;
import com.bradetec.ma.gui.util.Helper;
import com.bradetec.ma.gui.util.JBasicMenuItem;
import com.bradetec.ma.gui.util.JBrowseButton;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.mq.gui.config.acceptors.protocols.URLExtensionSlashConverter;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigType;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import modelobjects.framework.IntToStringConverter;
import modelobjects.framework.LongToStringConverter;
import modelobjects.framework.MultipleAspectDependentEditRule;
import modelobjects.framework.model.ModelAspectId;
import modelobjects.framework.swing.JComboBoxAdapter;
import modelobjects.framework.swing.JTextFieldAdapter;

/**
 * Editor sheet for one URL endpoint (MQ_WS_PROTOCOL_URL_ENDPOINT) of a WS protocol: the URL
 * extension and the destination its messages go to, the undelivered-message handling, the web
 * service description (WSDL location, SOAP roles) and the endpoint's security (authentication,
 * service truststore, X.509 token credentials).
 */
public class JWSURLEndpointDlg extends JConfigTabbedDialog
{
    /**
     * Only the General and Undelivered labels use this prefix; the Web Service and Security labels
     * use "ws." keys without it.
     */
    private static final String RES_BASE = "broker.acceptor.protocol.url.direct.";

    // General
    JTextField m_url = new JTextField();
    JComboBox m_destType = new JComboBox();
    JTextField m_destName = new JTextField();
    JTextField m_user = new JTextField();
    JComboBox m_delivery = new JComboBox();
    JTextField m_priority = new JTextField();
    JTextField m_live = new JTextField();
    JTextField m_timeout = new JTextField();
    /**
     * This is created in makeGeneralPanel and stays null until that panel is built.
     */
    JButton m_btnDestName;

    // Undelivered
    JCheckBox m_notify = new JCheckBox();
    JCheckBox m_preserve = new JCheckBox();
    JComboBox m_undlDestType = new JComboBox();
    JTextField m_undlDestName = new JTextField();

    // Web service
    JTextField m_wsdlUrl = new JTextField();
    JTextField m_soapRoles = new JTextField();
    JCheckBox m_mapCertificate = new JCheckBox();

    // Security
    JCheckBox m_authHttpBasic = new JCheckBox();
    JCheckBox m_authSSLCertificate = new JCheckBox();
    JCheckBox m_authConfigUser = new JCheckBox();
    JComboBox m_truststoreType = new JComboBox();
    JTextField m_truststoreLocation = new JTextField();
    JPasswordField m_truststorePassword = new JPasswordField();
    JTextField m_x509Alias = new JTextField();
    JPasswordField m_x509Password = new JPasswordField();

    public JWSURLEndpointDlg(JMAFrame parent, String resourceId, IConfigType type)
    {
        super(parent, resourceId, type);
    }

    protected void initUI() throws Exception
    {
        addTabPanel("General", JPartitionPanel.wrap(makeGeneralPanel()));
        addTabPanel("Undelivered", JPartitionPanel.wrap(makeUndeliveredPanel()));
        addTabPanel("Web Service", JPartitionPanel.wrap(makeWebServicePanel()));
        addTabPanel("Security", JPartitionPanel.wrap(makeSecurityPanel()));
        getTabbedPane().setSelectedIndex(0);
    }

    protected void initForm() throws Exception
    {
        // The nested attribute maps must exist before adapters reach into them.
        createOptionalSet();

        createJTextFieldAdapter(WSProtocolPlugin.DIRECT_URL_URL, m_url, new URLExtensionSlashConverter());
        createJComboBoxAdapter(WSProtocolPlugin.DIRECT_URL_DEST_TYPE, m_destType, null);
        createJTextFieldAdapter(WSProtocolPlugin.DIRECT_URL_DEST_NAME, m_destName, null);
        createJTextFieldAdapter(WSProtocolPlugin.DIRECT_URL_USER, m_user, null);
        createJComboBoxAdapter(WSProtocolPlugin.DIRECT_URL_DELIVERY, m_delivery, null);
        // Priority is converted as an int, and time to live and timeout as longs. The units shown
        // are milliseconds for time to live and seconds for timeout.
        createJTextFieldAdapter(WSProtocolPlugin.DIRECT_URL_PRIORITY, m_priority, new IntToStringConverter());
        createJTextFieldAdapter(WSProtocolPlugin.DIRECT_URL_LIVE, m_live, new LongToStringConverter());
        createJTextFieldAdapter(WSProtocolPlugin.DIRECT_URL_TIMEOUT, m_timeout, new LongToStringConverter());

        createJCheckBoxAdapter(WSProtocolPlugin.DIRECT_URL_NOTIFY, m_notify, null);
        createJCheckBoxAdapter(WSProtocolPlugin.DIRECT_URL_PRESERVE, m_preserve, null);
        // The undelivered destination is edited only while undelivered messages are preserved.
        MultipleAspectDependentEditRule editRule
            = new MultipleAspectDependentEditRule(getMediator(),
                new ModelAspectId[] { ModelAspectId.forName(WSProtocolPlugin.DIRECT_URL_PRESERVE.toString()) },
                new Object[] { Boolean.TRUE, null });
        // These two adapters are built directly so that they carry the edit rule; every other
        // field goes through the helper methods, which are given no rule.
        new JComboBoxAdapter(getModelAspectId(WSProtocolPlugin.DIRECT_UNDELIVERED_URL_DEST_TYPE), m_undlDestType, editRule, null, getMediator());
        new JTextFieldAdapter(getModelAspectId(WSProtocolPlugin.DIRECT_UNDELIVERED_URL_DEST_NAME), m_undlDestName, editRule, null, getMediator());

        createJTextFieldAdapter(WSProtocolPlugin.WSDL_LOCATION, m_wsdlUrl, null);
        createJTextFieldAdapter(WSProtocolPlugin.SOAP_ROLES, m_soapRoles, null);
        createJCheckBoxAdapter(WSProtocolPlugin.MAP_CERTIFICATE_TO_USERNAME, m_mapCertificate, null);

        createJCheckBoxAdapter(WSProtocolPlugin.DIRECT_AUTH_HTTP_BASIC, m_authHttpBasic, null);
        createJCheckBoxAdapter(WSProtocolPlugin.DIRECT_AUTH_SSL_CERT, m_authSSLCertificate, null);
        createJCheckBoxAdapter(WSProtocolPlugin.DIRECT_AUTH_CONFIG_USER, m_authConfigUser, null);
        createJComboBoxAdapter(WSProtocolPlugin.TRUSTSTORE_TYPE, m_truststoreType, null);
        createJTextFieldAdapter(WSProtocolPlugin.TRUSTSTORE_LOCATION, m_truststoreLocation, null);
        // The password fields bind through text-field adapters because JPasswordField is a
        // JTextField.
        createJTextFieldAdapter(WSProtocolPlugin.TRUSTSTORE_PASSWORD, m_truststorePassword, null);
        createJTextFieldAdapter(WSProtocolPlugin.X509TOKEN_ALIAS, m_x509Alias, null);
        createJTextFieldAdapter(WSProtocolPlugin.X509TOKEN_PASSWORD, m_x509Password, null);
    }

    private JPanel makeGeneralPanel()
    {
        JPartitionPanel panel = new JPartitionPanel("");
        // The choices come from the config type's enumeration for the attribute.
        m_destType.setModel(new DefaultComboBoxModel(getStringEnumeration(WSProtocolPlugin.DIRECT_URL_DEST_TYPE)));
        m_delivery.setModel(new DefaultComboBoxModel(getStringEnumeration(WSProtocolPlugin.DIRECT_URL_DELIVERY)));
        // The button must exist before the listener below and the enabling call after it, because
        // both read it.
        m_btnDestName = new JBrowseButton(new MultiTopicBuilderAction());
        // The topic builder applies to topic destinations only.
        m_destType.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                // This is checked again on every action event of the destination type combo.
                m_btnDestName.setEnabled(isTopicSelected());
            }
        });
        // This sets the starting state, because the listener only reacts to later events.
        m_btnDestName.setEnabled(isTopicSelected());

        panel.addRow(getResourceLabel(WSProtocolPlugin.DIRECT_URL_URL, RES_BASE + "url_extension"), m_url);
        panel.addRow(getResourceLabel(WSProtocolPlugin.DIRECT_URL_DEST_TYPE, RES_BASE + "dest-type"), m_destType);
        // The browse button shares the destination name row.
        panel.addRow(getResourceLabel(WSProtocolPlugin.DIRECT_URL_DEST_NAME, RES_BASE + "dest-name"), new JComponent[] { m_destName, m_btnDestName });
        panel.addRow(getResourceLabel(WSProtocolPlugin.DIRECT_URL_USER, RES_BASE + "username"), m_user);
        panel.addRow(getResourceLabel(WSProtocolPlugin.DIRECT_URL_DELIVERY, RES_BASE + "delivery"), m_delivery);
        panel.addRow(getResourceLabel(WSProtocolPlugin.DIRECT_URL_PRIORITY, RES_BASE + "priority"), m_priority);
        panel.addRow(getResourceLabel(WSProtocolPlugin.DIRECT_URL_LIVE, RES_BASE + "time-to-live"), m_live, getResourceUnit("milli-seconds"));
        panel.addRow(getResourceLabel(WSProtocolPlugin.DIRECT_URL_TIMEOUT, RES_BASE + "timeout"), m_timeout, getResourceUnit("seconds"));
        return panel;
    }

    private JPanel makeUndeliveredPanel()
    {
        JPartitionPanel panel = new JPartitionPanel("");
        // An undelivered message cannot go to a URL destination.
        String[] destTypes = getStringEnumeration(WSProtocolPlugin.DIRECT_UNDELIVERED_URL_DEST_TYPE, new String[] { "URL" });
        m_undlDestType.setModel(new DefaultComboBoxModel(destTypes));
        panel.addRow(getResourceLabel(WSProtocolPlugin.DIRECT_URL_NOTIFY, RES_BASE + "undelivered.notify"), m_notify);
        panel.addRow(getResourceLabel(WSProtocolPlugin.DIRECT_URL_PRESERVE, RES_BASE + "undelivered.preserve"), m_preserve);
        panel.addRow(getResourceLabel(WSProtocolPlugin.DIRECT_UNDELIVERED_URL_DEST_NAME, RES_BASE + "dest-name"), m_undlDestName);
        panel.addRow(getResourceLabel(WSProtocolPlugin.DIRECT_UNDELIVERED_URL_DEST_TYPE, RES_BASE + "dest-type"), m_undlDestType);
        return panel;
    }

    private JPanel makeWebServicePanel()
    {
        JPartitionPanel panel = new JPartitionPanel("");
        // false selects the WSDL variant: the WSDL can be picked from the directory file system
        // only, while the truststore also offers the local disk.
        JBrowseButton wsdlButton = new JBrowseButton(new BrowseSonicFSAction(false));
        panel.addRow(getResourceLabel(WSProtocolPlugin.WSDL_LOCATION, "ws.wsdl_location"), new JComponent[] { m_wsdlUrl, wsdlButton });
        panel.addRow(getResourceLabel(WSProtocolPlugin.SOAP_ROLES, "ws.soap_roles"), m_soapRoles);
        panel.addRow(getResourceLabel(WSProtocolPlugin.MAP_CERTIFICATE_TO_USERNAME, "ws.map_certificate"), m_mapCertificate);
        return panel;
    }

    private JPanel makeSecurityPanel()
    {
        JPartitionPanel mainPanel = new JPartitionPanel(true, "p,p,p", null, 0, 0, 0);
        JPartitionPanel authentication = new JPartitionPanel("Authentication");
        JPartitionPanel truststore = new JPartitionPanel("Service Truststore");
        JPartitionPanel x509Token = new JPartitionPanel("X.509.v3 Token");

        authentication.addRow(getResourceLabel(WSProtocolPlugin.DIRECT_AUTH_HTTP_BASIC, "ws.auth.http_basic"), m_authHttpBasic);
        authentication.addRow(getResourceLabel(WSProtocolPlugin.DIRECT_AUTH_SSL_CERT, "ws.auth.ssl_certificate"), m_authSSLCertificate);
        authentication.addRow(getResourceLabel(WSProtocolPlugin.DIRECT_AUTH_CONFIG_USER, "ws.auth.config_user"), m_authConfigUser);

        m_truststoreType.setModel(new DefaultComboBoxModel(getStringEnumeration(WSProtocolPlugin.TRUSTSTORE_TYPE)));
        // This button opens a popup with both sources instead of browsing directly.
        JBrowseButton truststoreButton = new JBrowseButton(new StoreLocationAction());
        truststore.addRow(getResourceLabel(WSProtocolPlugin.TRUSTSTORE_TYPE, "ws.type"), m_truststoreType);
        truststore.addRow(getResourceLabel(WSProtocolPlugin.TRUSTSTORE_LOCATION, "ws.location"), new JComponent[] { m_truststoreLocation, truststoreButton });
        truststore.addRow(getResourceLabel(WSProtocolPlugin.TRUSTSTORE_PASSWORD, "ws.password"), m_truststorePassword);

        x509Token.addRow(getResourceLabel(WSProtocolPlugin.X509TOKEN_ALIAS, "ws.alias"), m_x509Alias);
        x509Token.addRow(getResourceLabel(WSProtocolPlugin.X509TOKEN_PASSWORD, "ws.password"), m_x509Password);

        mainPanel.add(authentication);
        mainPanel.add(truststore);
        mainPanel.add(x509Token);
        return mainPanel;
    }

    private boolean isTopicSelected()
    {
        Object type = m_destType.getSelectedItem();
        // The comparison ignores case. No selection counts as not a topic, which leaves the
        // builder button disabled.
        return type != null && "TOPIC".equalsIgnoreCase(type.toString());
    }

    /**
     * Makes sure the endpoint has its authentication, truststore and credentials maps, which are
     * optional in a stored endpoint.
     */
    private void createOptionalSet() throws Exception
    {
        // The dialog's model must be a ConfigBeanModel; any other model fails here with a
        // ClassCastException.
        IAttributeMap data = ((ConfigBeanModel)getModel()).getData();
        createOptionalMap(data, WSProtocolPlugin.DIRECT_AUTH, "AUTHENTICATION");
        createOptionalMap(data, WSProtocolPlugin.SERVICE_TRUST_STORE, "SERVICE_TRUST_STORE");
        createOptionalMap(data, WSProtocolPlugin.CREDENTIALS, "CREDENTIALS");
    }

    private static void createOptionalMap(IAttributeMap data, IConfigPath path, String name) throws Exception
    {
        // An existing map is left as it is, so stored values survive; only a missing map is added,
        // under the given name.
        if (data.getAttribute(path) == null)
        {
            data.setAttribute(path, data.createAttributeMap(name));
        }
    }

    // -----------------------------------------------------
    // Actions
    // -----------------------------------------------------

    /** Opens the multi-topic builder on the destination name (see JWSURLEndpointDlgClosure3). */
    class MultiTopicBuilderAction extends BasicGuiAction
    {
        /**
         * This keeps the dialog for the closure class that does the work later.
         */
        final JWSURLEndpointDlg endpointDlg = JWSURLEndpointDlg.this;

        MultiTopicBuilderAction()
        {
            super("topic.builder");
        }

        public void actionPerformed(ActionEvent e)
        {
            // The builder is opened after the current event has been handled, not inside the
            // button's action.
            SwingUtilities.invokeLater(new JWSURLEndpointDlgClosure3(this));
        }
    }

    /** Picks the truststore on the local disk (see JWSURLEndpointDlgClosure4). */
    class BrowseAction extends BasicGuiAction
    {
        final JWSURLEndpointDlg endpointDlg = JWSURLEndpointDlg.this;

        BrowseAction()
        {
            super("broker.ws.location_local");
        }

        public void actionPerformed(ActionEvent e)
        {
            SwingUtilities.invokeLater(new JWSURLEndpointDlgClosure4(this));
        }
    }

    /**
     * Picks the truststore or the WSDL file in the directory file system (see
     * JWSURLEndpointDlgClosure5).
     */
    class BrowseSonicFSAction extends BasicGuiAction
    {
        final JWSURLEndpointDlg endpointDlg = JWSURLEndpointDlg.this;
        /**
         * The flag and title are read by the closure to tell the truststore browse from the WSDL
         * browse.
         */
        final boolean m_isTruststore;
        final String dialogTitle;

        BrowseSonicFSAction(boolean isTruststore)
        {
            // The resource id also selects the menu text for each variant.
            super(isTruststore ? "broker.ws.location_sonicfs" : "broker.ws.wsdl_sonicfs");
            m_isTruststore = isTruststore;
            dialogTitle = isTruststore ? "Specify Truststore location" : "Specify WSDL location";
        }

        public void actionPerformed(ActionEvent e)
        {
            SwingUtilities.invokeLater(new JWSURLEndpointDlgClosure5(this));
        }
    }

    /**
     * The truststore browse button offers the local disk and the directory file system in a
     * popup menu.
     */
    class StoreLocationAction extends BasicGuiAction
    {
        StoreLocationAction()
        {
            super("broker.acceptor.default.choose");
        }

        public void actionPerformed(ActionEvent e)
        {
            try
            {
                // The menu and its actions are built anew on each click.
                JPopupMenu menu = new JPopupMenu("-");
                menu.add(new JBasicMenuItem(new BrowseAction()));
                menu.add(new JBasicMenuItem(new BrowseSonicFSAction(true)));
                // The event source is taken to be the browse button, which is the only place this
                // action is attached.
                JButton menuSource = (JButton) e.getSource();
                Point point = Helper.getPopupMenuOrigin(menuSource, menu);
                menu.show(menuSource, point.x, point.y);
            }
            catch (Exception ex)
            {
                // A failure while showing the menu is reported; the location is left unchanged.
                MgmtConsole.getMgmtConsole().notifyMessage(4, "Unable to set store location.", ex, true);
            }
        }
    }
}
