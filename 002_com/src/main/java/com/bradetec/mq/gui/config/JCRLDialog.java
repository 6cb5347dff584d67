package com.bradetec.mq.gui.config;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.config.propsheets.JConfigDialog;
import com.bradetec.ma.gui.table.ConfigBeanTableColumn;
import com.bradetec.ma.gui.table.IModelTableModel;
import com.bradetec.ma.gui.util.BasicGuiAction;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.ma.gui.util.JRowTable;
import com.bradetec.ma.gui.util.JRowTableButtonPanel;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigPath;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;

/**
 * Edits the certificate revocation list settings of SSL parameters: the primary and backup LDAP
 * servers the CRLs are fetched from (URL, authentication, and the trust and key stores of an
 * ldaps connection) and the list of certificate authorities whose CRLs are cached. The paths are
 * relative to the SSL parameters; those of a CA entry are relative to the entry.
 */
public class JCRLDialog extends JConfigDialog
{
    public static final String RES_CA_LIST = "ldapserver.ca_list";

    // certificate authorities
    public static final IConfigPath CA_LIST = ConfigFactory.createConfigPath("CA_LIST");
    /**
     * These three paths are relative to one CA_LIST entry, not to the SSL parameters. The table
     * columns read them from each entry.
     */
    public static final IConfigPath LDAP_DN = ConfigFactory.createConfigPath("LDAP_DN");
    public static final IConfigPath PERIODIC_CACHE_REFRESH_TIME = ConfigFactory.createConfigPath("PERIODIC_CACHE_REFRESH_TIME");
    public static final IConfigPath MAX_CACHE_LIFETIME = ConfigFactory.createConfigPath("MAX_CACHE_LIFETIME");

    // LDAP servers
    public static final IConfigPath PRIMARY_CONNECTION_PROPERTIES = ConfigFactory.createConfigPath("PRIMARY_LDAP_SERVER_CONNECTION_PROPERTIES");
    public static final IConfigPath BACKUP_CONNECTION_PROPERTIES = ConfigFactory.createConfigPath("BACKUP_LDAP_SERVER_CONNECTION_PROPERTIES");

    /**
     * Each server path extends its connection properties path. PRIMARY_TRUSTSTORE_LOCATION, for
     * one, is PRIMARY_LDAP_SERVER_CONNECTION_PROPERTIES, LDAP_SSL_PARAMETERS,
     * JSSE_TRUSTSTORE_LOCATION.
     */
    public static final IConfigPath PRIMARY_LDAP_SERVER_URL = ConfigFactory.createConfigPath(PRIMARY_CONNECTION_PROPERTIES).append("LDAP_SERVER_URL");
    public static final IConfigPath PRIMARY_LDAP_AUTH_MECHANISM = ConfigFactory.createConfigPath(PRIMARY_CONNECTION_PROPERTIES).append("LDAP_AUTH_MECHANISM");
    public static final IConfigPath PRIMARY_LDAP_SERVER_USER = ConfigFactory.createConfigPath(PRIMARY_CONNECTION_PROPERTIES).append("LDAP_SERVER_USER");
    public static final IConfigPath PRIMARY_LDAP_SERVER_PASSWORD = ConfigFactory.createConfigPath(PRIMARY_CONNECTION_PROPERTIES).append("LDAP_SERVER_PASSWORD");
    /**
     * Must stay declared before the four store paths built from it. Static fields initialise in
     * text order, so declared later, it would still be null when they are built.
     */
    public static final IConfigPath PRIMARY_SSL_PARAMETERS = ConfigFactory.createConfigPath(PRIMARY_CONNECTION_PROPERTIES).append("LDAP_SSL_PARAMETERS");
    public static final IConfigPath PRIMARY_TRUSTSTORE_LOCATION = ConfigFactory.createConfigPath(PRIMARY_SSL_PARAMETERS).append("JSSE_TRUSTSTORE_LOCATION");
    public static final IConfigPath PRIMARY_TRUSTSTORE_PASSWORD = ConfigFactory.createConfigPath(PRIMARY_SSL_PARAMETERS).append("JSSE_TRUSTSTORE_PASSWORD");
    public static final IConfigPath PRIMARY_KEYSTORE_LOCATION = ConfigFactory.createConfigPath(PRIMARY_SSL_PARAMETERS).append("JSSE_KEYSTORE_LOCATION");
    public static final IConfigPath PRIMARY_KEYSTORE_PASSWORD = ConfigFactory.createConfigPath(PRIMARY_SSL_PARAMETERS).append("JSSE_KEYSTORE_PASSWORD");

    public static final IConfigPath BACKUP_LDAP_SERVER_URL = ConfigFactory.createConfigPath(BACKUP_CONNECTION_PROPERTIES).append("LDAP_SERVER_URL");
    public static final IConfigPath BACKUP_LDAP_AUTH_MECHANISM = ConfigFactory.createConfigPath(BACKUP_CONNECTION_PROPERTIES).append("LDAP_AUTH_MECHANISM");
    public static final IConfigPath BACKUP_LDAP_SERVER_USER = ConfigFactory.createConfigPath(BACKUP_CONNECTION_PROPERTIES).append("LDAP_SERVER_USER");
    public static final IConfigPath BACKUP_LDAP_SERVER_PASSWORD = ConfigFactory.createConfigPath(BACKUP_CONNECTION_PROPERTIES).append("LDAP_SERVER_PASSWORD");
    /**
     * Declared before the store paths built from it, for the same reason as
     * PRIMARY_SSL_PARAMETERS.
     */
    public static final IConfigPath BACKUP_SSL_PARAMETERS = ConfigFactory.createConfigPath(BACKUP_CONNECTION_PROPERTIES).append("LDAP_SSL_PARAMETERS");
    public static final IConfigPath BACKUP_TRUSTSTORE_LOCATION = ConfigFactory.createConfigPath(BACKUP_SSL_PARAMETERS).append("JSSE_TRUSTSTORE_LOCATION");
    public static final IConfigPath BACKUP_TRUSTSTORE_PASSWORD = ConfigFactory.createConfigPath(BACKUP_SSL_PARAMETERS).append("JSSE_TRUSTSTORE_PASSWORD");
    public static final IConfigPath BACKUP_KEYSTORE_LOCATION = ConfigFactory.createConfigPath(BACKUP_SSL_PARAMETERS).append("JSSE_KEYSTORE_LOCATION");
    public static final IConfigPath BACKUP_KEYSTORE_PASSWORD = ConfigFactory.createConfigPath(BACKUP_SSL_PARAMETERS).append("JSSE_KEYSTORE_PASSWORD");

    /** the authentication mechanisms of an LDAP connection */
    static final String[] AUTH_MECHANISMS = { "NONE", "SIMPLE", "EXTERNAL" };

    /** the certificate authorities, one ConfigBeanModel per CA_LIST entry */
    JTable m_crlTable;

    /**
     * One set of fields per server. ServerFields is an inner class because bind calls the dialog's
     * adapter methods.
     */
    private final ServerFields m_primary = new ServerFields();
    private final ServerFields m_backup = new ServerFields();

    public JCRLDialog(JConfigDialog parent, IAttributeDescription type)
    {
        super(parent, "broker.crl", type);
    }

    public Dimension getPreferredSize()
    {
        return new Dimension(500, 560);
    }

    protected void initUI() throws Exception
    {
        // Three layout entries, one per panel added below, in the same order: primary, backup,
        // certificate authorities.
        JPartitionPanel panel = new JPartitionPanel(true, "p,p,r", null, 5, 0, 0);
        panel.add(m_primary.createPanel("Primary LDAP Server"));
        panel.add(m_backup.createPanel("Backup LDAP Server"));

        // Column paths are relative to a CA entry, because initForm gives each row a
        // ConfigBeanModel built on that entry.
        m_crlTable = new JRowTable(new TableColumn[]
                                   {
                                       new ConfigBeanTableColumn(0, LDAP_DN, "LDAP DN", 60),
                                       new ConfigBeanTableColumn(1, PERIODIC_CACHE_REFRESH_TIME, "Refresh Time", 20),
                                       new ConfigBeanTableColumn(2, MAX_CACHE_LIFETIME, "Lifetime", 20)
                                   }, getClass().getName());
        // m_crlTable is declared as a JTable, so the button panel needs the cast; it always holds
        // the JRowTable made above.
        JRowTableButtonPanel buttons = new JRowTableButtonPanel((JRowTable)m_crlTable, false, 5, 0, 0);
        // The actions keep this dialog to reach m_crlTable.
        buttons.setAddAction(new AddAction(this));
        buttons.setEditAction(new EditAction(this));
        buttons.setRemoveAction(new RemoveAction(this));

        JPartitionPanel caPanel = new JPartitionPanel(true, "r,p", "Certificate Authorities", 5, 0, 0);
        JScrollPane scroller = new JScrollPane(m_crlTable);
        // A viewport six rows high at the table's row height.
        scroller.setPreferredSize(new Dimension(450, m_crlTable.getRowHeight() * 6));
        caPanel.add(scroller);
        caPanel.add(buttons);
        panel.add(caPanel);

        getContentPane().add(panel);
    }

    protected void initForm() throws Exception
    {
        // Both servers bind the same eight widgets in the same argument order. Swapping two
        // arguments would tie a field to the wrong attribute.
        m_primary.bind(PRIMARY_LDAP_SERVER_URL, PRIMARY_LDAP_AUTH_MECHANISM, PRIMARY_LDAP_SERVER_USER,
                       PRIMARY_LDAP_SERVER_PASSWORD, PRIMARY_TRUSTSTORE_LOCATION, PRIMARY_TRUSTSTORE_PASSWORD,
                       PRIMARY_KEYSTORE_LOCATION, PRIMARY_KEYSTORE_PASSWORD);
        m_backup.bind(BACKUP_LDAP_SERVER_URL, BACKUP_LDAP_AUTH_MECHANISM, BACKUP_LDAP_SERVER_USER,
                      BACKUP_LDAP_SERVER_PASSWORD, BACKUP_TRUSTSTORE_LOCATION, BACKUP_TRUSTSTORE_PASSWORD,
                      BACKUP_KEYSTORE_LOCATION, BACKUP_KEYSTORE_PASSWORD);

        // one row per certificate authority entry
        IModelTableModel table = (IModelTableModel)m_crlTable.getModel();
        // The model data is the map that holds CA_LIST.
        IAttributeMap parent = ((ConfigBeanModel)getModel()).getData();
        IAttributeMap caList = (IAttributeMap)parent.getAttribute(CA_LIST);
        // With no CA_LIST yet, the table stays empty and onOK creates the list.
        if (caList != null)
        {
            // One entry description, from the CA_LIST item metadata, serves every row.
            IAttributeDescription entryType = getModelMetaData().getAttributeDescription(
                ConfigFactory.createConfigPath(CA_LIST).append("item"));
            // Rows follow the order getAttributeNames returns, and each row keeps its entry's key.
            for (Iterator it = caList.getAttributeNames().iterator(); it.hasNext();)
            {
                String key = (String)it.next();
                Object entry = caList.getAttribute(key);
                // Entries that are not attribute maps get no row. onOK rebuilds the list from the
                // rows alone, so they are gone after OK.
                if (entry instanceof IAttributeMap)
                    table.addRow(new ConfigBeanModel((IAttributeMap)entry, entryType, key));
            }
        }
    }

    /**
     * The certificate authorities of the table become the CA list, each entry keyed by its DN.
     */
    protected void onOK()
    {
        try
        {
            IAttributeMap parent = ((ConfigBeanModel)getModel()).getData();
            IAttributeMap caList = (IAttributeMap)parent.getAttribute(CA_LIST);
            // Creates the list, so the first CA entries have somewhere to go.
            if (caList == null)
            {
                caList = parent.createAttributeMap(CA_LIST.toString());
                parent.setAttribute(CA_LIST, caList);
            }
            // The keys are copied before removal, so removing cannot change the collection being
            // walked. Every old entry goes, leaving the table as the only source.
            List keys = new ArrayList(caList.getAttributeNames());
            for (Iterator it = keys.iterator(); it.hasNext();)
                caList.removeAttribute((String)it.next());

            IModelTableModel table = (IModelTableModel)m_crlTable.getModel();
            for (int row = 0; row < table.getRowCount(); row++)
            {
                IAttributeMap entry = ((ConfigBeanModel)table.getRowModel(row)).getData();
                String dn = (String)entry.getAttribute(LDAP_DN);
                // The key is the entry's DN, else "CA_" plus the row index, e.g. "CA_2" for the
                // third row. Rows with equal DNs share one key.
                caList.setAttribute(dn != null ? dn : "CA_" + row, entry);
            }
        }
        catch (Exception e)
        {
            // On failure super.onOK is skipped, so the dialog stays open. Entries already removed
            // or set stay that way in the model data.
            MgmtConsole.getMgmtConsole().notifyMessage(4, "Failed to update the certificate authorities.", e, true);
            return;
        }
        // Reached only once the CA list matches the table.
        super.onOK();
    }

    /**
     * The fields of one LDAP server.
     */
    class ServerFields
    {
        /**
         * 25 columns set the URL field's preferred width.
         */
        final JTextField m_url = new JTextField(25);
        /**
         * The combo offers exactly the names in AUTH_MECHANISMS.
         */
        final JComboBox m_auth = new JComboBox(new DefaultComboBoxModel(AUTH_MECHANISMS));
        final JTextField m_user = new JTextField();
        final JPasswordField m_password = new JPasswordField();
        final JTextField m_trustStore = new JTextField();
        final JPasswordField m_trustStorePassword = new JPasswordField();
        final JTextField m_keyStore = new JTextField();
        final JPasswordField m_keyStorePassword = new JPasswordField();

        JPartitionPanel createPanel(String title)
        {
            JPartitionPanel panel = new JPartitionPanel(title);
            panel.addRow("LDAP URL", m_url);
            panel.addRow("Authentication", m_auth);
            panel.addRow("User", m_user);
            panel.addRow("Password", m_password);
            panel.addRow("Trust Store", m_trustStore);
            panel.addRow("Trust Store Password", m_trustStorePassword);
            panel.addRow("Key Store", m_keyStore);
            panel.addRow("Key Store Password", m_keyStorePassword);
            return panel;
        }

        /**
         * The password fields take the text field adapter because JPasswordField extends
         * JTextField.
         */
        void bind(IConfigPath url, IConfigPath auth, IConfigPath user, IConfigPath password, IConfigPath trustStore,
                  IConfigPath trustStorePassword, IConfigPath keyStore, IConfigPath keyStorePassword)
        {
            createJTextFieldAdapter(url, m_url, null);
            createJComboBoxAdapter(auth, m_auth, null);
            createJTextFieldAdapter(user, m_user, null);
            createJTextFieldAdapter(password, m_password, null);
            createJTextFieldAdapter(trustStore, m_trustStore, null);
            createJTextFieldAdapter(trustStorePassword, m_trustStorePassword, null);
            createJTextFieldAdapter(keyStore, m_keyStore, null);
            createJTextFieldAdapter(keyStorePassword, m_keyStorePassword, null);
        }
    }

    /**
     * Adds a certificate authority (see JCRLDialogClosure3).
     */
    static class AddAction extends BasicGuiAction
    {
        final JCRLDialog dialog;

        AddAction(JCRLDialog dialog)
        {
            super("broker.crl.ca_list.add");
            this.dialog = dialog;
        }

        public void actionPerformed(ActionEvent e)
        {
            // invokeLater runs the add after the current event has been handled.
            SwingUtilities.invokeLater(new JCRLDialogClosure3(this));
        }
    }

    /**
     * Edits the selected certificate authority (see JCRLDialogClosure4).
     */
    static class EditAction extends BasicGuiAction
    {
        final JCRLDialog dialog;

        EditAction(JCRLDialog dialog)
        {
            super("broker.crl.ca_list.edit");
            this.dialog = dialog;
        }

        public void actionPerformed(ActionEvent e)
        {
            // Nothing selected, nothing to edit, so no closure is queued.
            if (dialog.m_crlTable.getSelectedRow() < 0)
                return;
            SwingUtilities.invokeLater(new JCRLDialogClosure4(this));
        }
    }

    /**
     * Removes the selected certificate authorities from the table; the CA list follows on OK.
     */
    static class RemoveAction extends BasicGuiAction
    {
        final JCRLDialog dialog;

        RemoveAction(JCRLDialog dialog)
        {
            super("broker.crl.ca_list.remove");
            this.dialog = dialog;
        }

        public void actionPerformed(ActionEvent e)
        {
            IModelTableModel table = (IModelTableModel)dialog.m_crlTable.getModel();
            int[] rows = dialog.m_crlTable.getSelectedRows();
            // getSelectedRows is ascending, so deleting from the highest row down keeps lower
            // indices valid. With rows 1 and 3 selected, deleting 1 first would move row 3 to 2.
            for (int i = rows.length - 1; i >= 0; i--)
                table.deleteRow(rows[i]);
        }
    }
}
