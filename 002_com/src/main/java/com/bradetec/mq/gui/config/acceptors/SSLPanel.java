package com.bradetec.mq.gui.config.acceptors;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.config.propsheets.JConfigDialog;
import com.bradetec.ma.gui.util.BasicGuiAction;
import com.bradetec.ma.gui.util.JMADialog;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.mq.gui.config.BrokerPlugin;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.IConfigPath;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * The SSL settings of a secure acceptor or of a broker: the SSL provider, the cipher suites
 * (chosen from a list in a dialog of their own), client authentication with the directory of the
 * trusted CA certificates, and the certificate chain and private key the broker presents. The
 * panel is a tab of its owner's dialog and binds its fields through that dialog.
 */
public class SSLPanel extends JPartitionPanel
{
    /** the SSL providers the broker has */
    static final String[] SSL_PROVIDERS = { "progress.message.net.ssl.jsse.jsseSSLImpl" };

    /** the forms a certificate chain may be stored in */
    static final String[] CHAIN_FORMS = { "PKCS7", "PKCS12", "PEM" };

    /**
     * The cipher suites, by their configuration names; those before the export and null suites
     * are the ones used by default.
     */
    static final String[] CIPHER_SUITES =
    {
        "RSA_With_AES_256_CBC_SHA",
        "RSA_With_AES_128_CBC_SHA",
        "RSA_With_3DES_EDE_CBC_SHA",
        "RSA_With_RC4_SHA",
        "RSA_With_RC4_MD5",
        "DHE_RSA_With_AES_256_CBC_SHA",
        "DHE_RSA_With_AES_128_CBC_SHA",
        "DHE_RSA_With_3DES_EDE_CBC_SHA",
        "DHE_DSS_With_AES_256_CBC_SHA",
        "DHE_DSS_With_AES_128_CBC_SHA",
        "DHE_DSS_With_3DES_EDE_CBC_SHA",
        "RSA_With_DES_CBC_SHA",
        "DHE_RSA_With_DES_CBC_SHA",
        "DHE_DSS_With_DES_CBC_SHA",
        "RSA_Export_With_RC4_40_MD5",
        "RSA_Export_With_DES_40_CBC_SHA",
        "RSA_With_Null_SHA",
        "RSA_With_Null_MD5"
    };
    /**
     * Entries 0 to 10 of CIPHER_SUITES, from RSA_With_AES_256_CBC_SHA through
     * DHE_DSS_With_3DES_EDE_CBC_SHA. This count must change whenever the array is reordered.
     */
    private static final int DEFAULT_CIPHER_SUITE_COUNT = 11;

    /** the cipher suites of an acceptor */
    private static final IConfigPath ACCEPTOR_SSL_CIPHER =
        ConfigFactory.createConfigPath(AcceptorsPlugin.SSL_PARAM).append("SSL_CIPHER_SUITES");

    private final JConfigDialog m_parent;
    private final boolean m_acceptor;

    private final JComboBox m_provider = new JComboBox(new DefaultComboBoxModel(SSL_PROVIDERS));
    private final JTextField m_ciphers = new JTextField(25);
    /** client authentication, which checks client certificates against the CA certificates */
    JCheckBox m_caEnable = new JCheckBox("Client Authentication");
    private final JTextField m_caDirectory = new JTextField();
    private final JTextField m_chain = new JTextField();
    private final JComboBox m_chainForm = new JComboBox(new DefaultComboBoxModel(CHAIN_FORMS));
    private final JTextField m_key = new JTextField();
    private final JPasswordField m_keyPassword = new JPasswordField();

    /**
     * The panel of an acceptor.
     */
    public SSLPanel(JConfigDialog parent)
    {
        this(parent, true, false);
    }

    /**
     * @param acceptor whether the owner edits an acceptor (otherwise a broker)
     * @param backup whether the owner edits a backup broker, which has the broker's SSL settings
     */
    public SSLPanel(JConfigDialog parent, boolean acceptor, boolean backup)
    {
        super(true, "p,p,p,r", null);
        m_parent = parent;
        m_acceptor = acceptor;
    }

    /**
     * Acceptor paths lie under the acceptor's SSL_PARAMETERS; broker paths are BrokerPlugin's.
     */
    private IConfigPath path(IConfigPath acceptorPath, IConfigPath brokerPath)
    {
        return m_acceptor ? acceptorPath : brokerPath;
    }

    public void initUI()
    {
        JPartitionPanel general = new JPartitionPanel("General");
        general.addRow("SSL Provider", m_provider);
        general.addRow("Cipher Suites", m_ciphers);
        general.addRow(new JButton(new CipherAction()));
        add(general);

        JPartitionPanel client = new JPartitionPanel("Client Authentication");
        client.addRow(m_caEnable);
        client.addRow("CA Certificates Directory", m_caDirectory);
        add(client);

        JPartitionPanel identity = new JPartitionPanel("Broker Identity");
        identity.addRow("Certificate Chain", m_chain);
        identity.addRow("Certificate Chain Form", m_chainForm);
        identity.addRow("Private Key", m_key);
        identity.addRow("Private Key Password", m_keyPassword);
        add(identity);
    }

    public void initForm()
    {
        m_parent.createJComboBoxAdapter(path(AcceptorsPlugin.SSL_PROVIDER, BrokerPlugin.SSL_PROVIDER), m_provider, null);
        // The cipher suites are bound as one comma-separated string, in the form
        // convertCipherToString builds.
        m_parent.createJTextFieldAdapter(path(ACCEPTOR_SSL_CIPHER, BrokerPlugin.SSL_CIPHER), m_ciphers, null);
        m_parent.createJCheckBoxAdapter(path(AcceptorsPlugin.SSL_CLIENT, BrokerPlugin.SSL_CLIENT), m_caEnable, null);
        m_parent.createJTextFieldAdapter(path(AcceptorsPlugin.SSL_DIRECTORY, BrokerPlugin.SSL_DIRECTORY), m_caDirectory, null);
        m_parent.createJTextFieldAdapter(path(AcceptorsPlugin.SSL_CHAIN, BrokerPlugin.SSL_CHAIN), m_chain, null);
        m_parent.createJComboBoxAdapter(path(AcceptorsPlugin.SSL_CHAIN_FORM, BrokerPlugin.SSL_CHAIN_FORM), m_chainForm, null);
        m_parent.createJTextFieldAdapter(path(AcceptorsPlugin.SSL_KEY, BrokerPlugin.SSL_KEY), m_key, null);
        // JPasswordField is a JTextField, so the text field adapter binds the password as well.
        m_parent.createJTextFieldAdapter(path(AcceptorsPlugin.SSL_KEY_PASSWORD, BrokerPlugin.SSL_KEY_PASSWORD), m_keyPassword, null);
    }

    /**
     * Called when the owner's dialog has been initialized.
     */
    public void maInitialize()
    {
        // Sets the starting state from the value already loaded into the checkbox, because the
        // listener below fires only on later user clicks.
        m_caDirectory.setEnabled(m_caEnable.isSelected());
        // The directory field is enabled only while client authentication is ticked. A setSelected
        // call from code fires no ActionEvent and so does not update it.
        m_caEnable.addActionListener(e -> m_caDirectory.setEnabled(m_caEnable.isSelected()));
    }

    /**
     * Called when the owner's dialog closes.
     */
    public void cleanup()
    {
    }

    /**
     * The cipher suites as they are configured: their names separated by commas.
     */
    public String convertCipherToString(Object[] ciphers)
    {
        StringBuffer sb = new StringBuffer();
        // An empty array gives "". Elements are joined by commas with no spaces, so {A, B} gives
        // "A,B", and a null element is written as "null".
        for (int i = 0; i < ciphers.length; i++)
        {
            if (i > 0)
                sb.append(',');
            sb.append(ciphers[i]);
        }
        return sb.toString();
    }

    /**
     * The default cipher suites, the given one first: the suites that are neither export nor
     * null suites, separated by commas.
     */
    public static String buildDefaultCipherSuites(String first)
    {
        // first always comes first, even if it is not a listed suite, and must not be null. The
        // loop skips a case-insensitive match of it, so it appears only once. For example,
        // "RSA_With_RC4_MD5" gives that suite followed by the other 10 defaults in array order.
        StringBuffer sb = new StringBuffer(first);
        for (int i = 0; i < DEFAULT_CIPHER_SUITE_COUNT; i++)
        {
            if (!CIPHER_SUITES[i].equalsIgnoreCase(first))
                sb.append(',').append(CIPHER_SUITES[i]);
        }
        return sb.toString();
    }

    /**
     * Opens the cipher suite list; OK puts the chosen suites in the field.
     */
    class CipherAction extends BasicGuiAction
    {
        CipherAction()
        {
            super("broker.ssl.ciphers");
        }

        public void actionPerformed(ActionEvent e)
        {
            // The dialog opens in a later event-queue task, after the button's event has been
            // handled.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        CipherEntryDialog dialog = new CipherEntryDialog(m_ciphers.getText());
                        dialog.setVisible(true);
                        // Only OK copies back the dialog's field text, not the list selection, so
                        // any hand edits made in the field are kept. Any other close leaves the
                        // panel's field unchanged.
                        if (dialog.getCloseCommand() == JMADialog.CLOSE_OK)
                            m_ciphers.setText(dialog.m_field.getText());
                    }
                    catch (Exception ex)
                    {
                        MgmtConsole.getMgmtConsole().notifyMessage(4, "Cannot choose cipher suites", ex, true);
                    }
                }
            });
        }
    }

    /**
     * The list of cipher suites; the selection is shown in the field below the list (see
     * SSLPanelClosure3), and a double click accepts it (see SSLPanelClosure4).
     */
    class CipherEntryDialog extends JMADialog
    {
        final SSLPanel sslPanel = SSLPanel.this;
        final JList m_list = new JList(CIPHER_SUITES);
        final JTextField m_field = new JTextField(30);

        CipherEntryDialog(String current)
        {
            super(m_parent, "broker.ssl.ciphers");
            m_list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            m_field.setText(current);

            // select the suites already configured
            List indices = new ArrayList();
            // Splits on commas and spaces, so "A, B" and "A,B" both give A and B. A null current
            // selects nothing, and names are matched ignoring case. Unknown names select nothing.
            for (StringTokenizer st = new StringTokenizer(current == null ? "" : current, ", "); st.hasMoreTokens();)
            {
                String name = st.nextToken();
                for (int i = 0; i < CIPHER_SUITES.length; i++)
                {
                    if (CIPHER_SUITES[i].equalsIgnoreCase(name))
                        indices.add(Integer.valueOf(i));
                }
            }
            int[] selected = new int[indices.size()];
            for (int i = 0; i < selected.length; i++)
                selected[i] = ((Integer)indices.get(i)).intValue();
            // The selection is set before the listeners are added below, so it fires neither of
            // them, and the field keeps current exactly as passed in.
            m_list.setSelectedIndices(selected);

            m_list.addListSelectionListener(new SSLPanelClosure3(this));
            m_list.addMouseListener(new SSLPanelClosure4(this));

            JScrollPane scroller = new JScrollPane(m_list);
            scroller.setPreferredSize(new Dimension(300, 250));
            getContentPane().add(scroller, BorderLayout.CENTER);
            getContentPane().add(m_field, BorderLayout.NORTH);
            pack();
        }
    }
}
