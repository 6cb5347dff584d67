package com.bradetec.mq.gui.certificate;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;

import progress.message.resources.prMessageFormat;

/**
 * One open certificate (alias) store in the tree: a key store file with its password. Its panel
 * lists the aliases of the store with their type, shows the certificate, private key and chain of
 * the selected alias, and lets the user create an alias from a certificate (a binary file or the
 * clipboard), delete an alias, export a certificate and write a certificate request (CSR) for a
 * private key. Changes stay in memory until saveStore writes the file.
 */
final class CertificateStoreNode extends DefaultMutableTreeNode implements IRefreshableUINode
{
    /** The platform line separator, used in the chain list and in the request file. */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /** Store type of a store created from scratch; an existing file keeps the type it was read in. */
    private static final String NEW_STORE_TYPE = "JKS";

    /** Type column text of an alias holding a private key (with its chain). */
    static final String PRIVATE_KEY_TYPE = prAccessor.getString("PKCS8 Private Key");
    /** Type column text of an alias holding a trusted certificate. */
    static final String CERTIFICATE_TYPE = prAccessor.getString("Certificate");

    /**
     * These labels also serve as keys for detailsPanel.setProperty. Each must match the first
     * column of a DETAIL_PROPS row.
     */
    private static final String ALIAS_LABEL = prAccessor.getString("Name");
    private static final String SUBJECT_LABEL = prAccessor.getString("Subject");
    private static final String ISSUER_LABEL = prAccessor.getString("Issuer");
    private static final String SERIAL_LABEL = prAccessor.getString("Serial Number");
    private static final String NOT_BEFORE_LABEL = prAccessor.getString("Valid From");
    private static final String NOT_AFTER_LABEL = prAccessor.getString("Valid Until");
    private static final String KEY_ALGORITHM_LABEL = prAccessor.getString("Key Algorithm");

    /** The details shown for the selected alias (all read-only; see PropEditorPanel). */
    private static final Object[][] DETAIL_PROPS = {
        { SUBJECT_LABEL, null, Boolean.FALSE, null, Boolean.FALSE, Boolean.FALSE },
        { ISSUER_LABEL, null, Boolean.FALSE, null, Boolean.FALSE, Boolean.FALSE },
        { SERIAL_LABEL, null, Boolean.FALSE, null, Boolean.FALSE, Boolean.FALSE },
        { NOT_BEFORE_LABEL, null, Boolean.FALSE, null, Boolean.FALSE, Boolean.FALSE },
        { NOT_AFTER_LABEL, null, Boolean.FALSE, null, Boolean.FALSE, Boolean.FALSE },
        { KEY_ALGORITHM_LABEL, null, Boolean.FALSE, null, Boolean.FALSE, Boolean.FALSE },
    };

    private final CertificatesNode m_certificatesNode;
    private final String m_path;
    private String m_password;
    private final KeyStore m_keyStore;
    private boolean m_modified = false;

    /**
     * The aliases of the store, one row each (alias, type, subject). It listens to the tree model
     * so a change reported for this node reloads the rows.
     */
    final AliasTableModel sessionListModel = new AliasTableModel(this);
    private final JTable aliasTable = new JTable(sessionListModel);
    /**
     * -1 means no row is selected.
     */
    private int selectedRow = -1;

    private final JTextField aliasField = new JTextField("", 14);
    private final JTextField sourceFileField = new JTextField("", 14);
    private final JRadioButton fromFileButton = new JRadioButton(prAccessor.getString("From Binary File "), true);
    private final JRadioButton fromClipboardButton = new JRadioButton(prAccessor.getString("From Clipboard: "));
    private final JButton chooseButton = new JButton("...");
    private final JButton createButton = new JButton(prAccessor.getString(" Create "));
    private final JButton clearButton = new JButton(prAccessor.getString(" Clear "));
    private final JButton deleteButton = new JButton(prAccessor.getString("Delete"));
    private final JButton exportButton = new JButton(prAccessor.getString("Export..."));
    private final JButton csrButton = new JButton(prAccessor.getString("Request (CSR)..."));
    private final JTextArea chainArea = new JTextArea(4, 30);
    private PropEditorPanel detailsPanel;
    private JFileChooser fileChooser;

    // -------------------------------------------------------------------------------------------
    /**
     * Opens the store file at path with the password, or starts a new, empty store when the file
     * does not exist yet (it is written on the first save). storeNumber is the count of stores the
     * certificates node has opened so far; the store is known by its path instead.
     */
    CertificateStoreNode(CertificatesNode certificatesNode, int storeNumber, String path, String password)
        throws Exception
    {
        m_certificatesNode = certificatesNode;
        m_path = path;
        m_password = password;

        File file = new File(path);
        if (file.exists())
        {
            // The type (JKS, PKCS12...) is recognised from the file itself.
            m_keyStore = KeyStore.getInstance(file, password.toCharArray());
        }
        else
        {
            m_keyStore = KeyStore.getInstance(NEW_STORE_TYPE);
            // A KeyStore must be loaded before any other use. Loading null gives an empty store.
            m_keyStore.load(null, null);
            // Marked modified so that close offers to save a store that has never been written.
            m_modified = true;
        }

        // The table model is filled before the panel exists, so it has its rows when the table is
        // built.
        loadAliases();

        // The panel is built on a low-priority daemon thread, as for the certificates node; until
        // it is done the user object is the thread (see ExplorerClient.waitUntilNodeInitialized).
        Thread t = new Thread(new UI(this));
        t.setPriority(Thread.MIN_PRIORITY);
        t.setDaemon(true);
        // The thread is set as the user object before it starts. The panel's own setUserObject at
        // the end of run can therefore never be replaced by the thread.
        setUserObject(t);
        t.start();
    }

    // -------------------------------------------------------------------------------------------
    /** The store's file path; the certificates table knows the store by it. */
    public String toString()
    {
        return m_path;
    }

    /** A store node has no children in the tree. */
    public boolean getAllowsChildren()
    {
        return false;
    }

    String getPassword()
    {
        return m_password;
    }

    /**
     * Writes the store to its file, first taking newPassword as the store password when
     * setPassword is true.
     */
    void saveStore(boolean setPassword, String newPassword) throws Exception
    {
        if (setPassword)
        {
            // The new password is taken before writing and is kept whether or not the write
            // succeeds.
            m_password = newPassword;
        }
        OutputStream out = new FileOutputStream(m_path);
        try
        {
            m_keyStore.store(out, m_password.toCharArray());
        }
        finally
        {
            out.close();
        }
        // Cleared only after both store and close have succeeded. A failed write still leaves the
        // save prompt on close.
        m_modified = false;
        JOptionPane.showMessageDialog(ExplorerClient.explorer.frame,
                                      prMessageFormat.format(prAccessor.getString("File saved"), new Object[] { m_path }),
                                      prAccessor.getString("Certificate Manager"),
                                      JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Called before the node leaves the tree: unsaved changes are offered for saving first.
     */
    void close() throws Exception
    {
        if (m_modified)
        {
            int answer = JOptionPane.showConfirmDialog(ExplorerClient.explorer.frame,
                prMessageFormat.format(prAccessor.getString("Do you want to save your certificate changes?"), new Object[] { m_path }),
                prAccessor.getString("Close Alias Store"),
                JOptionPane.YES_NO_OPTION);
            if (answer == JOptionPane.YES_OPTION)
            {
                // Saves with the current password. Answering No drops the unsaved changes.
                saveStore(false, null);
            }
        }
    }

    /** Reloads the alias list from the store and clears the selection. */
    public void refreshUI()
    {
        loadAliases();
        selectedRow = -1;
        aliasTable.clearSelection();
        showAlias(null);
    }

    // -------------------------------------------------------------------------------------------
    private void setModified()
    {
        m_modified = true;
        // Lets the certificates node mark this store as changed.
        m_certificatesNode.changeModified(this, true);
    }

    /** Fills the alias table, sorted by alias. */
    private void loadAliases()
    {
        try
        {
            // The enumeration is copied into a list so it can be sorted. The sort is the natural,
            // case-sensitive String order.
            List aliases = Collections.list(m_keyStore.aliases());
            Collections.sort(aliases);
            Object[] rows = new Object[aliases.size()];
            for (int i = 0; i < rows.length; i++)
            {
                String alias = (String) aliases.get(i);
                Certificate cert = m_keyStore.getCertificate(alias);
                rows[i] = new Object[] {
                    alias,
                    m_keyStore.isKeyEntry(alias) ? PRIVATE_KEY_TYPE : CERTIFICATE_TYPE,
                    (cert instanceof X509Certificate) ? ((X509Certificate) cert).getSubjectX500Principal().getName() : ""
                };
            }
            if (rows.length == 0)
            {
                ExplorerClient.explorer.clearTable(aliasTable);
            }
            else
            {
                ExplorerClient.explorer.populateTable(aliasTable, rows);
            }
        }
        catch (Exception e)
        {
            ExplorerClient.displayException(e);
        }
    }

    private String getSelectedAlias()
    {
        // selectedRow can point past the last row after a reload has shrunk the table. Null is
        // returned then.
        if (selectedRow < 0 || selectedRow >= sessionListModel.getRowCount())
        {
            return null;
        }
        return (String) sessionListModel.getValueAt(selectedRow, 0);
    }

    /** Shows the certificate, key and chain of the alias (or clears the details for null). */
    private void showAlias(String alias)
    {
        // detailsPanel is null until the panel has been built. A call before that changes neither
        // the details nor the buttons.
        if (detailsPanel == null)
        {
            return;
        }
        detailsPanel.clearAllFields();
        chainArea.setText("");
        boolean isKey = false;
        boolean hasCert = false;
        try
        {
            if (alias != null)
            {
                isKey = m_keyStore.isKeyEntry(alias);
                // A key entry shows its chain. A trusted certificate entry is shown as a chain of
                // one. A key entry with no chain leaves chain null, and hasCert stays false.
                Certificate[] chain = isKey ? m_keyStore.getCertificateChain(alias)
                                            : new Certificate[] { m_keyStore.getCertificate(alias) };
                if (chain != null && chain.length > 0 && chain[0] instanceof X509Certificate)
                {
                    X509Certificate cert = (X509Certificate) chain[0];
                    hasCert = true;
                    detailsPanel.setProperty(SUBJECT_LABEL, cert.getSubjectX500Principal().getName());
                    detailsPanel.setProperty(ISSUER_LABEL, cert.getIssuerX500Principal().getName());
                    // Hexadecimal with no leading zeros.
                    detailsPanel.setProperty(SERIAL_LABEL, cert.getSerialNumber().toString(16));
                    detailsPanel.setProperty(NOT_BEFORE_LABEL, cert.getNotBefore().toString());
                    detailsPanel.setProperty(NOT_AFTER_LABEL, cert.getNotAfter().toString());
                    detailsPanel.setProperty(KEY_ALGORITHM_LABEL, cert.getPublicKey().getAlgorithm());
                }
                StringBuffer text = new StringBuffer();
                // Numbering starts at 0 for the entry's own certificate. A non-X.509 element is
                // skipped but still uses up its number.
                for (int i = 0; chain != null && i < chain.length; i++)
                {
                    if (chain[i] instanceof X509Certificate)
                    {
                        text.append(i).append(": ").append(((X509Certificate) chain[i]).getSubjectX500Principal().getName())
                            .append(LINE_SEPARATOR);
                    }
                }
                chainArea.setText(text.toString());
                // Scrolls the chain list back to its first line.
                chainArea.setCaretPosition(0);
            }
        }
        catch (Exception e)
        {
            ExplorerClient.displayException(e);
        }
        deleteButton.setEnabled(alias != null);
        // Export needs an X.509 certificate. A request also needs a key, because its subject and
        // public key come from the certificate.
        exportButton.setEnabled(hasCert);
        csrButton.setEnabled(isKey && hasCert);
    }

    /** A file picked with the node's chooser, or null when the user cancels. */
    private File chooseFile(boolean save)
    {
        // One chooser serves both open and save, so it remembers the last directory used.
        if (fileChooser == null)
        {
            fileChooser = new JFileChooser();
            fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            // The absolute form is needed because a bare file name has no parent directory. For
            // example, new File("a.jks").getParentFile() is null.
            fileChooser.setCurrentDirectory(new File(m_path).getAbsoluteFile().getParentFile());
        }
        int rc = save ? fileChooser.showSaveDialog(ExplorerClient.explorer.frame)
                      : fileChooser.showOpenDialog(ExplorerClient.explorer.frame);
        return (rc == JFileChooser.APPROVE_OPTION) ? fileChooser.getSelectedFile() : null;
    }

    // -------------------------------------------------------------------------------------------
    // Store operations
    // -------------------------------------------------------------------------------------------

    /**
     * Reads a certificate from a binary (DER) file or from clipboard text (PEM, or bare base64)
     * and stores it as a trusted certificate under the alias.
     */
    void createAlias(String alias, boolean fromClipboard, String fileName) throws Exception
    {
        // An existing alias is refused here, because setCertificateEntry would otherwise replace
        // it.
        if (m_keyStore.containsAlias(alias))
        {
            throw new Exception(prMessageFormat.format(prAccessor.getString("Alias already exsits"), new Object[] { alias }));
        }

        byte[] data;
        if (fromClipboard)
        {
            String text = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
            text = text.trim();
            // PEM text is read as it is; bare base64 is decoded to its DER bytes first.
            data = (text.indexOf("-----BEGIN") >= 0) ? text.getBytes("US-ASCII") : Base64.getMimeDecoder().decode(text);
        }
        else
        {
            // The file name is checked only for the file source; the clipboard source ignores it.
            if (fileName.length() == 0)
            {
                throw new Exception(prAccessor.getString("Must provide a filename"));
            }
            data = readFile(new File(fileName));
        }

        // Only the first certificate in the data is read.
        Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data));
        m_keyStore.setCertificateEntry(alias, cert);
        setModified();
        loadAliases();

        JOptionPane.showMessageDialog(ExplorerClient.explorer.frame,
                                      prMessageFormat.format(prAccessor.getString("Alias created"), new Object[] { alias }),
                                      prAccessor.getString("Certificate Manager"),
                                      JOptionPane.INFORMATION_MESSAGE);
    }

    /** Asks for confirmation and removes the alias from the store. */
    void deleteAlias(String alias) throws Exception
    {
        int answer = JOptionPane.showConfirmDialog(ExplorerClient.explorer.frame,
            prMessageFormat.format(prAccessor.getString("Are you sure you want to delete the alias"), new Object[] { alias }),
            prAccessor.getString("Delete Alias"),
            JOptionPane.YES_NO_OPTION);
        if (answer != JOptionPane.YES_OPTION)
        {
            return;
        }
        m_keyStore.deleteEntry(alias);
        setModified();
        // The deleted row is gone, so the selection and details are reset.
        refreshUI();
    }

    /** Writes the alias's certificate (the first of a key's chain) to the file in DER form. */
    void exportCertificate(String alias, File file) throws Exception
    {
        Certificate cert = m_keyStore.getCertificate(alias);
        writeFile(file, cert.getEncoded());
        JOptionPane.showMessageDialog(ExplorerClient.explorer.frame,
                                      prMessageFormat.format(prAccessor.getString("Certificate exported to {filename}"), new Object[] { file.getPath() }),
                                      prAccessor.getString("Certificate Manager"),
                                      JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Writes a PKCS#10 certificate request for the alias's private key to the file (PEM): the
     * subject and public key are those of the key's certificate, and the request is signed with
     * the key. The key is read with the store password, or with a password the user is asked for.
     */
    void writeCertificateRequest(String alias, File file) throws Exception
    {
        PrivateKey key = getPrivateKey(alias);
        if (key == null)
        {
            return;
        }
        // The request button is enabled only when the entry's first certificate is X.509.
        X509Certificate cert = (X509Certificate) m_keyStore.getCertificate(alias);

        String keyAlgorithm = key.getAlgorithm();
        String signatureAlgorithm;
        byte[] algorithmIdentifier;
        if ("RSA".equals(keyAlgorithm))
        {
            signatureAlgorithm = "SHA256withRSA";
            // The RSA AlgorithmIdentifier carries an explicit NULL (05 00) as its parameters. For
            // ECDSA and DSA the parameters are left out, so those sequences hold only the
            // identifier.
            algorithmIdentifier = der(0x30, concat(SHA256_WITH_RSA_OID, new byte[] { 0x05, 0x00 }));
        }
        else if ("EC".equals(keyAlgorithm))
        {
            signatureAlgorithm = "SHA256withECDSA";
            algorithmIdentifier = der(0x30, SHA256_WITH_ECDSA_OID);
        }
        else if ("DSA".equals(keyAlgorithm))
        {
            signatureAlgorithm = "SHA256withDSA";
            algorithmIdentifier = der(0x30, SHA256_WITH_DSA_OID);
        }
        else
        {
            throw new Exception("Cannot sign a request with a " + keyAlgorithm + " key");
        }

        // CertificationRequestInfo: version 0, subject, subject public key info, no attributes.
        byte[] info = der(0x30, concat(concat(new byte[] { 0x02, 0x01, 0x00 },
                                              cert.getSubjectX500Principal().getEncoded()),
                                       concat(cert.getPublicKey().getEncoded(), new byte[] { (byte) 0xA0, 0x00 })));
        Signature signature = Signature.getInstance(signatureAlgorithm);
        signature.initSign(key);
        signature.update(info);
        // A DER BIT STRING starts with the count of unused bits in its last byte. The signature is
        // whole bytes, so this count is 0x00 and goes in front of the signature bytes.
        byte[] signatureValue = concat(new byte[] { 0x00 }, signature.sign());
        byte[] request = der(0x30, concat(concat(info, algorithmIdentifier), der(0x03, signatureValue)));

        // The MIME encoder breaks lines at 64 characters with the platform separator. It adds no
        // separator after the last line, so one is added before the END line.
        String pem = "-----BEGIN CERTIFICATE REQUEST-----" + LINE_SEPARATOR
            + Base64.getMimeEncoder(64, LINE_SEPARATOR.getBytes("US-ASCII")).encodeToString(request)
            + LINE_SEPARATOR + "-----END CERTIFICATE REQUEST-----" + LINE_SEPARATOR;
        writeFile(file, pem.getBytes("US-ASCII"));

        JOptionPane.showMessageDialog(ExplorerClient.explorer.frame,
                                      prMessageFormat.format(prAccessor.getString("CSR saved in"), new Object[] { file.getPath() }),
                                      prAccessor.getString("Certificate Manager"),
                                      JOptionPane.INFORMATION_MESSAGE);
    }

    /** The alias's private key, or null when the user cancels the key password prompt. */
    private PrivateKey getPrivateKey(String alias) throws Exception
    {
        try
        {
            // The store password is tried first. UnrecoverableKeyException means the key has a
            // different password.
            return (PrivateKey) m_keyStore.getKey(alias, m_password.toCharArray());
        }
        catch (UnrecoverableKeyException e)
        {
            // The key has a password of its own.
            JPasswordField field = new JPasswordField("", 14);
            JPanel panel = new JPanel(new BorderLayout(5, 5));
            panel.add(new JLabel(prAccessor.getString("Password: ")), BorderLayout.WEST);
            panel.add(field, BorderLayout.CENTER);
            int answer = JOptionPane.showConfirmDialog(ExplorerClient.explorer.frame, panel, alias,
                                                       JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            if (answer != JOptionPane.OK_OPTION)
            {
                // A cancel makes writeCertificateRequest return without writing anything.
                return null;
            }
            // A wrong password here throws again, and the error goes to the caller.
            return (PrivateKey) m_keyStore.getKey(alias, field.getPassword());
        }
    }

    // -------------------------------------------------------------------------------------------
    // DER and file helpers
    // -------------------------------------------------------------------------------------------

    /** 1.2.840.113549.1.1.11 (sha256WithRSAEncryption), as an encoded OBJECT IDENTIFIER. */
    private static final byte[] SHA256_WITH_RSA_OID =
        { 0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x01, 0x0B };
    /** 1.2.840.10045.4.3.2 (ecdsa-with-SHA256). */
    private static final byte[] SHA256_WITH_ECDSA_OID =
        { 0x06, 0x08, 0x2A, (byte) 0x86, 0x48, (byte) 0xCE, 0x3D, 0x04, 0x03, 0x02 };
    /** 2.16.840.1.101.3.4.3.2 (dsa-with-sha256). */
    private static final byte[] SHA256_WITH_DSA_OID =
        { 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x03, 0x02 };

    /** A DER element: the tag, the length (short or long form) and the contents. */
    private static byte[] der(int tag, byte[] contents)
    {
        // Room for the tag, up to five length bytes and the contents.
        ByteArrayOutputStream out = new ByteArrayOutputStream(contents.length + 6);
        out.write(tag);
        int length = contents.length;
        if (length < 0x80)
        {
            out.write(length);
        }
        else
        {
            // Long form puts the count of length bytes in the low bits of 0x80 and follows it with
            // the length, big-endian. For example, 300 contents bytes give 82 01 2C. An int length
            // never needs more than 4 bytes.
            int bytes = (length > 0xFFFFFF) ? 4 : (length > 0xFFFF) ? 3 : (length > 0xFF) ? 2 : 1;
            out.write(0x80 | bytes);
            for (int i = bytes - 1; i >= 0; i--)
            {
                // write(int) keeps only the low 8 bits, so each shift hands on one byte of the
                // length.
                out.write(length >>> (8 * i));
            }
        }
        out.write(contents, 0, contents.length);
        return out.toByteArray();
    }

    private static byte[] concat(byte[] a, byte[] b)
    {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    private static byte[] readFile(File file) throws IOException
    {
        InputStream in = new FileInputStream(file);
        try
        {
            return in.readAllBytes();
        }
        finally
        {
            in.close();
        }
    }

    private static void writeFile(File file, byte[] data) throws IOException
    {
        OutputStream out = new FileOutputStream(file);
        try
        {
            out.write(data);
        }
        finally
        {
            out.close();
        }
    }

    // -------------------------------------------------------------------------------------------
    /**
     * The alias rows of the store. It listens to the tree model: a change reported for this node
     * (its parent fires treeNodesChanged with this node as a child) reloads the rows.
     */
    static final class AliasTableModel extends UnEditableTable implements TreeModelListener
    {
        private final CertificateStoreNode storeNode;

        AliasTableModel(CertificateStoreNode storeNode)
        {
            super(new Object[] { ALIAS_LABEL, prAccessor.getString("Type"), SUBJECT_LABEL }, 0);
            this.storeNode = storeNode;
        }

        public void treeNodesChanged(TreeModelEvent e)
        {
            Object[] children = e.getChildren();
            for (int i = 0; children != null && i < children.length; i++)
            {
                // Compared by identity. getChildren is null when the change is to the root.
                if (children[i] == storeNode)
                {
                    storeNode.loadAliases();
                }
            }
        }

        public void treeNodesInserted(TreeModelEvent e)
        {
        }

        public void treeNodesRemoved(TreeModelEvent e)
        {
        }

        public void treeStructureChanged(TreeModelEvent e)
        {
        }
    }

    // -------------------------------------------------------------------------------------------
    static final class UI extends JPanel implements Runnable
    {
        final CertificateStoreNode node;

        UI(CertificateStoreNode node)
        {
            this.node = node;
        }

        /**
         * Runs on the node's builder thread, not the event dispatch thread. The buttons get their
         * listeners only here.
         */
        public void run()
        {
            // "Create Alias" panel: name, and where the certificate comes from.
            ButtonGroup sourceGroup = new ButtonGroup();
            sourceGroup.add(node.fromFileButton);
            sourceGroup.add(node.fromClipboardButton);

            JPanel labelsPanel = new JPanel(new GridLayout(3, 1, 0, 5));
            labelsPanel.add(new JLabel(prAccessor.getString("Name: ")));
            labelsPanel.add(node.fromFileButton);
            labelsPanel.add(node.fromClipboardButton);

            JPanel filePanel = new JPanel(new BorderLayout());
            filePanel.add(node.sourceFileField, BorderLayout.CENTER);
            node.chooseButton.setMargin(new Insets(0, 0, 0, 0));
            node.chooseButton.addActionListener(new OnChoose());
            filePanel.add(node.chooseButton, BorderLayout.EAST);

            JPanel fieldsPanel = new JPanel(new GridLayout(3, 1, 0, 5));
            fieldsPanel.add(node.aliasField);
            fieldsPanel.add(filePanel);
            // This empty cell fills the third grid row, so the file field lines up with the file
            // radio button.
            fieldsPanel.add(new JPanel());

            JPanel createButtonPanel = new JPanel(new BorderLayout());
            createButtonPanel.setBorder(new EmptyBorder(0, 10, 0, 0));
            if (ExplorerClient.explorer.showMnemonics)
            {
                // Mnemonics are set only when the explorer shows them.
                node.createButton.setMnemonic('r');
                node.clearButton.setMnemonic('l');
            }
            node.createButton.addActionListener(new OnCreate());
            node.clearButton.addActionListener(new OnClear());
            createButtonPanel.add(node.createButton, BorderLayout.NORTH);
            createButtonPanel.add(node.clearButton, BorderLayout.SOUTH);

            // One listener type serves both radio buttons; it reads the file button's state.
            node.fromFileButton.addActionListener(new OnSource());
            node.fromClipboardButton.addActionListener(new OnSource());

            JPanel createPanel = new JPanel(new BorderLayout(5, 5));
            createPanel.setBorder(new TitledBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED),
                                                   prAccessor.getString("Create Alias")));
            JPanel createInner = new JPanel(new BorderLayout(5, 5));
            createInner.setBorder(new EmptyBorder(5, 5, 5, 5));
            createInner.add(labelsPanel, BorderLayout.WEST);
            createInner.add(fieldsPanel, BorderLayout.CENTER);
            createInner.add(createButtonPanel, BorderLayout.EAST);
            createPanel.add(createInner, BorderLayout.CENTER);

            // Aliases table
            node.aliasTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            node.aliasTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
            {
                public void valueChanged(ListSelectionEvent e)
                {
                    // Events are skipped while the selection is still being adjusted, so the
                    // details load once per final selection.
                    if (e.getValueIsAdjusting())
                    {
                        return;
                    }
                    ListSelectionModel lsm = (ListSelectionModel) e.getSource();
                    // The table allows a single selection, so the minimum index is the selected
                    // row.
                    node.selectedRow = lsm.isSelectionEmpty() ? -1 : lsm.getMinSelectionIndex();
                    node.showAlias(node.getSelectedAlias());
                }
            });
            ExplorerClient.explorer.applyDefaultLookAndFeel(node.aliasTable);

            JPanel tablePanel = new JPanel(new BorderLayout(10, 10));
            tablePanel.setBorder(new EmptyBorder(5, 2, 0, 2));
            tablePanel.add(new JSeparator(), BorderLayout.NORTH);
            tablePanel.add(new JScrollPane(node.aliasTable), BorderLayout.CENTER);

            // Details of the selected alias
            node.detailsPanel = new PropEditorPanel(prAccessor.getString("Certificate"), DETAIL_PROPS, null, null);
            node.chainArea.setEditable(false);
            JScrollPane chainPane = new JScrollPane(node.chainArea);
            chainPane.setBorder(new TitledBorder(new SoftBevelBorder(SoftBevelBorder.RAISED),
                                                 prAccessor.getString("Certificate Chain")));
            JPanel detailsContainer = new JPanel(new BorderLayout(5, 5));
            detailsContainer.add(node.detailsPanel, BorderLayout.NORTH);
            detailsContainer.add(chainPane, BorderLayout.CENTER);

            JPanel buttonPanel = new JPanel();
            node.deleteButton.addActionListener(new OnDelete());
            node.exportButton.addActionListener(new OnExport());
            node.csrButton.addActionListener(new OnRequest());
            buttonPanel.add(node.deleteButton);
            buttonPanel.add(node.exportButton);
            buttonPanel.add(node.csrButton);
            JPanel southPanel = new JPanel(new BorderLayout());
            southPanel.add(detailsContainer, BorderLayout.CENTER);
            southPanel.add(buttonPanel, BorderLayout.SOUTH);

            JPanel container = new JPanel(new BorderLayout(5, 5));
            container.setBorder(new EmptyBorder(5, 5, 0, 5));
            container.add(createPanel, BorderLayout.NORTH);
            container.add(tablePanel, BorderLayout.CENTER);
            container.add(southPanel, BorderLayout.SOUTH);

            setLayout(new BorderLayout());
            setMinimumSize(ExplorerClient.explorer.MIN_UI_DIMENSIONS);
            add(container, BorderLayout.CENTER);

            node.showAlias(null);

            // Last step: the finished panel replaces the builder thread as the user object.
            node.setUserObject(this);
        }

        /** The file field and its chooser are used only when the source is a binary file. */
        final class OnSource implements ActionListener
        {
            public void actionPerformed(ActionEvent ae)
            {
                boolean fromFile = node.fromFileButton.isSelected();
                node.sourceFileField.setEnabled(fromFile);
                node.chooseButton.setEnabled(fromFile);
            }
        }

        final class OnChoose implements ActionListener
        {
            public void actionPerformed(ActionEvent ae)
            {
                File file = node.chooseFile(false);
                if (file != null)
                {
                    node.sourceFileField.setText(file.getPath());
                }
            }
        }

        final class OnCreate implements ActionListener
        {
            public void actionPerformed(ActionEvent ae)
            {
                String alias = node.aliasField.getText().trim();
                if (alias.length() == 0)
                {
                    JOptionPane.showMessageDialog(ExplorerClient.explorer.frame,
                                                  prAccessor.getString("Please enter an alias name."),
                                                  ExplorerClient.explorer.ALERT,
                                                  JOptionPane.ERROR_MESSAGE);
                    return;
                }
                try
                {
                    ExplorerClient.explorer.displayHourGlass();
                    node.createAlias(alias, node.fromClipboardButton.isSelected(), node.sourceFileField.getText().trim());
                    // The fields are cleared only after a successful create. A failure leaves the
                    // input in place to be corrected.
                    node.aliasField.setText("");
                    node.sourceFileField.setText("");
                }
                catch (Exception e)
                {
                    ExplorerClient.displayException(e);
                }
                finally
                {
                    // Cancelled in finally, so the hourglass also goes when createAlias throws.
                    ExplorerClient.explorer.cancelHourGlass();
                }
            }
        }

        final class OnClear implements ActionListener
        {
            public void actionPerformed(ActionEvent ae)
            {
                node.aliasField.setText("");
                node.sourceFileField.setText("");
                // setSelected fires no ActionEvent, so the field and chooser are enabled here
                // directly.
                node.fromFileButton.setSelected(true);
                node.sourceFileField.setEnabled(true);
                node.chooseButton.setEnabled(true);
            }
        }

        final class OnDelete implements ActionListener
        {
            public void actionPerformed(ActionEvent ae)
            {
                String alias = node.getSelectedAlias();
                if (alias == null)
                {
                    // Delete reports an empty selection. Export and request just return.
                    JOptionPane.showMessageDialog(ExplorerClient.explorer.frame,
                                                  prAccessor.getString("Select an alias to delete"),
                                                  ExplorerClient.explorer.ALERT,
                                                  JOptionPane.ERROR_MESSAGE);
                    return;
                }
                try
                {
                    node.deleteAlias(alias);
                }
                catch (Exception e)
                {
                    ExplorerClient.displayException(e);
                }
            }
        }

        final class OnExport implements ActionListener
        {
            public void actionPerformed(ActionEvent ae)
            {
                String alias = node.getSelectedAlias();
                if (alias == null)
                {
                    return;
                }
                File file = node.chooseFile(true);
                if (file == null)
                {
                    return;
                }
                try
                {
                    node.exportCertificate(alias, file);
                }
                catch (Exception e)
                {
                    ExplorerClient.displayException(e);
                }
            }
        }

        final class OnRequest implements ActionListener
        {
            public void actionPerformed(ActionEvent ae)
            {
                String alias = node.getSelectedAlias();
                if (alias == null)
                {
                    return;
                }
                File file = node.chooseFile(true);
                if (file == null)
                {
                    return;
                }
                try
                {
                    node.writeCertificateRequest(alias, file);
                }
                catch (Exception e)
                {
                    ExplorerClient.displayException(e);
                }
            }
        }
    }
}
