/*
 * Provides a tree node that stands for the set of open certificate stores, together with a Swing
 * panel for opening a store from a file and password, saving the selected store (optionally with a
 * new password) and closing it. Each widget is a field of the node, and the nested UI panel only
 * arranges those widgets and attaches listeners to them. The node's user object is the building
 * thread until UI.run finishes, and the finished panel after that. The table model reacts to tree
 * model events under this node by adding or removing a row and keeping tableData in the same
 * order. Selecting a row fills the save fields and enables Save and Close. Opening and closing are
 * passed on to TreePanel.treePanel.
 */
package com.bradetec.mq.gui.certificate;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Tree node for the certificate-store list; it owns all widgets of its panel, the table, and the
 * list of store nodes behind the table rows.
 */
final class CertificatesNode extends DefaultMutableTreeNode 
{
    /**
     * Holds the Open and Save tabs, which UI.run adds in that order.
     */
    JTabbedPane                 tabbedPane = new JTabbedPane();
    private ButtonGroup         buttonGroup = new ButtonGroup();
    private JButton             openButton = new JButton(prAccessor.getString("Open"));
    JButton                     storeButton = new JButton(prAccessor.getString("Save"));
    private JButton             clearButton = new JButton(prAccessor.getString("Clear"));
    /**
     * Separate from clearButton: this one is on the Save tab and clears only the two save-password
     * fields.
     */
    JButton                     storeClearButton = new JButton(prAccessor.getString("Clear"));
    JButton                     closeButton = new JButton(prAccessor.getString("Close"));
    private JButton             chooseButton = new JButton("...");    

    /**
     * Created on the first "..." click and reused after that, so the chooser keeps its state
     * between dialogs.
     */
    private JFileChooser        fileChooser = null;
    
    private JLabel              fileLabel = new JLabel(prAccessor.getString("File: "));
    private JLabel              passwordLabel = new JLabel(prAccessor.getString("Password: "));
    private JLabel              confirmPasswordLabel = new JLabel(prAccessor.getString("Confirm password: "));
    private JLabel              storeFileLabel = new JLabel(prAccessor.getString("File: "));
    private JLabel              storePasswordLabel = new JLabel(prAccessor.getString("Password: "));
    private JLabel              storeConfirmPasswordLabel = new JLabel(prAccessor.getString("Confirm password: "));
    
    JTextField                  fileField = new JTextField("", 14);
    private JPasswordField      passwordField = new JPasswordField("", 14);
    private JPasswordField      confirmPasswordField = new JPasswordField("", 14);
    /**
     * Save-tab file field; selecting a row fills it with that row's store name, and
     * disableSaveFields clears and disables it.
     */
    JTextField                  storeFileField = new JTextField(" ", 14);
    JPasswordField              storePasswordField = new JPasswordField("", 14);
    JPasswordField              storeConfirmPasswordField = new JPasswordField("", 14);

    /**
     * When ticked, it enables the save-password fields, and OnSave passes its state to saveStore
     * as the flag to (re)set the password.
     */
    JCheckBox                   setPasswordCheckBox = new JCheckBox(prAccessor.getString("(Re)set Password"), false);

    /**
     * Scratch row reused by treeNodesInserted; both cells are overwritten before each addRow.
     */
    private Object[]            rowData = new Object[2];
    /**
     * The model is given this node so that it can tell whether a tree event's path ends at this
     * node.
     */
    CertificatesTableModel      certificatesTableModel = new CertificatesTableModel(this);
    JTable                      certificatesTable = new JTable(certificatesTableModel);
    /**
     * CertificateStoreNode objects in table-row order: element i belongs to row i, because inserts
     * append to both and removals delete the same index from both.
     */
    Vector                      tableData = new Vector();
    /**
     * Row picked by the last non-empty table selection, or -1 after Close; OnSave uses it to
     * choose which store to save.
     */
    int                         selectedRow = -1;
    /**
     * Sequence number passed to openCertificateStore; OnOpen raises it before its checks and
     * lowers it again on the mismatch, empty-path and exception paths.
     */
    int                         storeCount = 0;
    
    public UI m_ui;

    /** The last selection used for a given FileChooser instance. */
    private File lastSelection = null;
    // -------------------------------------------------------------------------------------------
    /** Constructor. */
    CertificatesNode()
    {
        // The panel is built on a daemon thread at minimum priority, so constructing the node does
        // not wait for the layout.
        m_ui = new UI(this);
        Thread t = new Thread(m_ui);
        t.setPriority(Thread.MIN_PRIORITY);
        t.setDaemon(true);
        // Until UI.run ends, the user object is this Thread; run then replaces it with the panel,
        // so the user object's type shows whether the UI is built.
        setUserObject(t);
        t.start(); // builds the UI asynchronously
    }
    // -------------------------------------------------------------------------------------------
    public void changeModified(CertificateStoreNode certificateStoreNode, boolean modified) 
    {
    	// Rows are matched by name: column 0 holds each store node's toString() taken when its row
    	// was added, and every row with an equal name gets the flag.
    	String certificateStoreNodeString = certificateStoreNode.toString();
    	for (int i=0; i<certificatesTable.getRowCount(); i++)
    	{
    		// Column 0 always holds Strings, because treeNodesInserted fills it from toString().
    		if (((String) certificatesTable.getValueAt(i, 0)).compareTo(certificateStoreNodeString) == 0)
    		{
    			// JTable.setValueAt forwards to the model, so this works even though
    			// isCellEditable returns false for every cell.
    			certificatesTable.setValueAt(new Boolean(modified), i, 1);
    		}
    	}
    }
    // -------------------------------------------------------------------------------------------
    public String toString()
    {
        // The label is looked up through prAccessor, so the tree shows the localized text.
        return(prAccessor.getString("Certificate Stores"));
    }
    // -------------------------------------------------------------------------------------------
    public boolean getAllowsChildren() 
    {
        // The node reports no children allowed until its first store child is added, so an empty
        // list shows as a leaf.
        return (getChildCount() > 0);
    }
    // -------------------------------------------------------------------------------------------
    static final class UI extends JPanel implements Runnable 
    {
        /**
         * Back-reference through which every listener reads and changes the node's widgets and
         * state.
         */
        final CertificatesNode certificatesNode;

        UI(CertificatesNode certificatesNode)
        {
            this.certificatesNode = certificatesNode;
        }
        // -------------------------------------------------------------------------------------------
        public void run() 
        {
            // Open Panel Layout
            JPanel openInputLabelsPanel = new JPanel();
            // Each of the two four-row grids has the same row order (file, spacer, password,
            // confirm), so labels line up with their fields.
            openInputLabelsPanel.setLayout(new GridLayout(4, 1));
            openInputLabelsPanel.add(certificatesNode.fileLabel);
            openInputLabelsPanel.add(Box.createGlue());
            openInputLabelsPanel.add(certificatesNode.passwordLabel);
            openInputLabelsPanel.add(certificatesNode.confirmPasswordLabel);

            JPanel openInputFieldsPanel = new JPanel();
            openInputFieldsPanel.setLayout(new GridLayout(4, 1));
            JPanel fileFieldPanel = new JPanel(new BorderLayout());
            fileFieldPanel.add(certificatesNode.fileField, BorderLayout.CENTER);
            // A zero margin keeps the "..." button narrow beside the file field.
            certificatesNode.chooseButton.setMargin(new Insets(0, 0, 0, 0));
            certificatesNode.chooseButton.addActionListener(new OnChoose());
            fileFieldPanel.add(certificatesNode.chooseButton, BorderLayout.EAST);
            openInputFieldsPanel.add(fileFieldPanel);
            openInputFieldsPanel.add(Box.createGlue());
            openInputFieldsPanel.add(certificatesNode.passwordField);
            openInputFieldsPanel.add(certificatesNode.confirmPasswordField);

            // Input label and field panel
            JPanel openInputPanel = new JPanel();
            openInputPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
            openInputPanel.setLayout(new BorderLayout());
            openInputPanel.add(openInputLabelsPanel, BorderLayout.WEST);
            openInputPanel.add(openInputFieldsPanel, BorderLayout.CENTER);

            // Button panel
            JPanel openButtonPanel = new JPanel();
            openButtonPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
            // Open sits in the top cell and Clear in the bottom one, with two glue cells between
            // them, matching the four input rows.
            openButtonPanel.setLayout(new GridLayout(4, 1));
            // Mnemonics are set only when the explorer's showMnemonics flag is on.
            if (ExplorerClient.explorer.showMnemonics) 
            	certificatesNode.openButton.setMnemonic('o');
            certificatesNode.openButton.addActionListener(new OnOpen());
            openButtonPanel.add(certificatesNode.openButton);
            openButtonPanel.add(Box.createGlue());
            openButtonPanel.add(Box.createGlue());
            if (ExplorerClient.explorer.showMnemonics) 
            	certificatesNode.clearButton.setMnemonic('c');
            certificatesNode.clearButton.addActionListener(new OnClear());
            openButtonPanel.add(certificatesNode.clearButton);

            // Tab 1 panel
            JPanel openPanel = new JPanel(new BorderLayout(5, 5));
            openPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
            openPanel.add(openInputPanel, BorderLayout.CENTER);
            openPanel.add(openButtonPanel, BorderLayout.EAST);

            // Save Panel Layout
            JPanel saveInputLabelsPanel = new JPanel();
            saveInputLabelsPanel.setLayout(new GridLayout(4, 1));
            saveInputLabelsPanel.add(certificatesNode.storeFileLabel);
            // The checkbox sits in the label column on the second row, where the Open tab has a
            // spacer.
            saveInputLabelsPanel.add(certificatesNode.setPasswordCheckBox);
            saveInputLabelsPanel.add(certificatesNode.storePasswordLabel);
            saveInputLabelsPanel.add(certificatesNode.storeConfirmPasswordLabel);

            JPanel saveInputFieldsPanel = new JPanel();
            saveInputFieldsPanel.setLayout(new GridLayout(4, 1));
            JPanel storeFileFieldPanel = new JPanel(new BorderLayout());
            // The save file field is placed alone in its row, with no chooser button beside it.
            storeFileFieldPanel.add(certificatesNode.storeFileField, BorderLayout.CENTER);            
            saveInputFieldsPanel.add(storeFileFieldPanel);
            saveInputFieldsPanel.add(Box.createGlue());
            saveInputFieldsPanel.add(certificatesNode.storePasswordField);
            saveInputFieldsPanel.add(certificatesNode.storeConfirmPasswordField);

            // default state of save fields is disabled
            disableSaveFields();

            // Input label and field panel
            JPanel saveInputPanel = new JPanel();
            saveInputPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
            saveInputPanel.setLayout(new BorderLayout());            
            saveInputPanel.add(saveInputLabelsPanel, BorderLayout.WEST);
            saveInputPanel.add(saveInputFieldsPanel, BorderLayout.CENTER);

            // Button panel
            JPanel saveButtonPanel = new JPanel();
            saveButtonPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
            saveButtonPanel.setLayout(new GridLayout(4, 1));
            if (ExplorerClient.explorer.showMnemonics) certificatesNode.storeButton.setMnemonic('s');
            certificatesNode.storeButton.addActionListener(new OnSave());
            saveButtonPanel.add(certificatesNode.storeButton);
            saveButtonPanel.add(Box.createGlue());
            saveButtonPanel.add(Box.createGlue());
            certificatesNode.storeClearButton.addActionListener(new OnStoreClear());
            saveButtonPanel.add(certificatesNode.storeClearButton);

            // listener for password checkbox
            certificatesNode.setPasswordCheckBox.addChangeListener(new ChangeListener() 
            {
                public void stateChanged(ChangeEvent e) 
                {
                    // Ticking enables the save-password fields and unticking disables them;
                    // resetSaveFields unticks it on every new selection.
                    if (certificatesNode.setPasswordCheckBox.isSelected()) 
                    {
                        enableStorePasswordFields();
                    }
                    else 
                    {
                        disableStorePasswordFields();
                    }
                }
            });

            // Tab 2 panel
            JPanel savePanel = new JPanel(new BorderLayout(5, 5));
            savePanel.setBorder(new EmptyBorder(5, 5, 5, 5));
            savePanel.add(saveInputPanel, BorderLayout.CENTER);
            savePanel.add(saveButtonPanel, BorderLayout.EAST);

            // tab panel layout
            certificatesNode.tabbedPane.add(prAccessor.getString("Open"), openPanel);
            certificatesNode.tabbedPane.add(prAccessor.getString("Save"), savePanel);
            
            certificatesNode.certificatesTable.addKeyListener(new KeyAdapter() 
            {
                public void keyPressed(KeyEvent ke) 
                {
                    // Tab is forwarded to the explorer's tabSupport only when use11Workarounds is
                    // set; otherwise the table handles the key itself.
                    if (ke.getKeyCode() == KeyEvent.VK_TAB && 
                        ExplorerClient.explorer.use11Workarounds)
                    {
                        ExplorerClient.explorer.tabSupport(certificatesNode.certificatesTable, ke);
                    }
                }
            });

            // Caps the Modified column at 100 pixels, leaving the rest of the width to the store
            // names.
            certificatesNode.certificatesTable.getColumn(certificatesNode.certificatesTable.getColumnName(1)).setMaxWidth(100);
            disableSaveFields();
            // With single selection, getMinSelectionIndex in the listener below is the one
            // selected row.
            certificatesNode.certificatesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            certificatesNode.certificatesTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() 
            {
                public void valueChanged(ListSelectionEvent e) 
                {
                    ListSelectionModel lsm = (ListSelectionModel) e.getSource();

                    // An empty selection, such as after a row is removed, is ignored and leaves
                    // the fields and buttons as they were.
                    if (!lsm.isSelectionEmpty()) {

                        // Both tabs are cleared before refilling, so nothing typed for a previous
                        // store carries over; resetSaveFields also unticks the checkbox.
                        certificatesNode.selectedRow = lsm.getMinSelectionIndex();
                        resetOpenFields();
                        resetSaveFields();

                        // The Open tab's file field also gets the store name, and OnSave reads
                        // that field for its non-empty check.
                        certificatesNode.fileField.setText(certificatesNode.certificatesTableModel.getValueAt(certificatesNode.selectedRow, 0).toString());
                        certificatesNode.storeFileField.setText(certificatesNode.certificatesTableModel.getValueAt(certificatesNode.selectedRow, 0).toString());
                        // The store's current password comes from tableData at the same index as
                        // the row, relying on tableData and the rows staying in step.
                        certificatesNode.storePasswordField.setText(((CertificateStoreNode) certificatesNode.tableData.elementAt(certificatesNode.selectedRow)).getPassword());
                        certificatesNode.storeConfirmPasswordField.setText(((CertificateStoreNode) certificatesNode.tableData.elementAt(certificatesNode.selectedRow)).getPassword());

                        // Save, Clear, the checkbox and Close are enabled only here, in the shown
                        // code; disableSaveFields and OnDisconnect turn them off again.
                        certificatesNode.storeClearButton.setEnabled(true);
                        certificatesNode.storeButton.setEnabled(true);
                        certificatesNode.setPasswordCheckBox.setEnabled(true);
                        certificatesNode.closeButton.setEnabled(true);
                    }
                }
            });

            JScrollPane tableScrollPane = new JScrollPane(certificatesNode.certificatesTable);
            JPanel tablePanel = new JPanel(new BorderLayout(10, 10));
            tablePanel.setBorder(new EmptyBorder(5, 0, 0, 0));
            tablePanel.add(new JSeparator(), BorderLayout.NORTH);
            tablePanel.add(tableScrollPane, BorderLayout.CENTER);

            JPanel closeButtonPanel = new JPanel(new BorderLayout());
            closeButtonPanel.setBorder(new EmptyBorder(5, 0, 5, 5));
            if (ExplorerClient.explorer.showMnemonics) 
            	certificatesNode.closeButton.setMnemonic('d');
            certificatesNode.closeButton.addActionListener(new OnDisconnect());
            // Close stays disabled until a row is selected.
            certificatesNode.closeButton.setEnabled(false);
            closeButtonPanel.add(certificatesNode.closeButton, BorderLayout.EAST);

            JPanel centerPanel = new JPanel(new BorderLayout());
            centerPanel.setBorder(new EmptyBorder(0, 2, 0, 2));
            centerPanel.add(tablePanel, BorderLayout.CENTER);
            centerPanel.add(closeButtonPanel, BorderLayout.SOUTH);
            
            this.setLayout(new BorderLayout(5, 5));
            this.setBorder(new EmptyBorder(5, 5, 0, 5));
            // The minimum size comes from the explorer's shared MIN_UI_DIMENSIONS.
            this.setMinimumSize(ExplorerClient.explorer.MIN_UI_DIMENSIONS);
            this.add(certificatesNode.tabbedPane, BorderLayout.NORTH);
            this.add(centerPanel, BorderLayout.CENTER);

            // The explorer's default look and feel is applied to the table once the table is in
            // its scroll pane.
            ExplorerClient.explorer.applyDefaultLookAndFeel(certificatesNode.certificatesTable);
            // Replacing the Thread with this panel as the user object marks the UI as built.
            certificatesNode.setUserObject(this);
        }
        // -------------------------------------------------------------------------------------------
        final void enableStorePasswordFields()
        {
            // The labels are enabled together with their fields so that the whole password row
            // looks active.
            certificatesNode.storePasswordLabel.setEnabled(true);
            certificatesNode.storePasswordField.setEnabled(true);
            certificatesNode.storeConfirmPasswordLabel.setEnabled(true);
            certificatesNode.storeConfirmPasswordField.setEnabled(true);            
        }

        // -------------------------------------------------------------------------------------------
        final void disableStorePasswordFields()
        {
            // The labels are greyed together with their fields so that the whole password row
            // looks inactive.
            certificatesNode.storePasswordLabel.setEnabled(false);
            certificatesNode.storePasswordField.setEnabled(false);
            certificatesNode.storeConfirmPasswordLabel.setEnabled(false);
            certificatesNode.storeConfirmPasswordField.setEnabled(false);
        }
        // -------------------------------------------------------------------------------------------
        final void resetOpenFields()
        {
            // Only the texts are cleared; the enabled state of the Open tab is not changed.
            certificatesNode.fileField.setText("");
            certificatesNode.passwordField.setText("");
            certificatesNode.confirmPasswordField.setText("");  
        }
        // -------------------------------------------------------------------------------------------
        final void resetSaveFields()
        {
            // Unticking fires the checkbox listener only if the box was ticked and the listener is
            // registered, so the explicit disable call that follows covers the other cases.
            certificatesNode.setPasswordCheckBox.setSelected(false);
            disableStorePasswordFields();
            certificatesNode.storeFileField.setText("");
            certificatesNode.storePasswordField.setText("");
            certificatesNode.storeConfirmPasswordField.setText("");
        }
        // -------------------------------------------------------------------------------------------
        private void disableSaveFields()
        {
            // Fields are cleared and the password fields disabled before the rest is turned off,
            // leaving the Save tab empty and inactive.
            resetSaveFields();
            certificatesNode.setPasswordCheckBox.setEnabled(false);
            certificatesNode.storeButton.setEnabled(false);
            certificatesNode.storeClearButton.setEnabled(false);
            certificatesNode.storeFileField.setEnabled(false);
        }
        // -------------------------------------------------------------------------------------------
        final class OnChoose implements ActionListener
        {
            public void actionPerformed(ActionEvent ae) 
            {
                // Create the file chooser
                if (certificatesNode.fileChooser == null) 
                {
                    ExplorerClient.explorer.displayHourGlass();
                    certificatesNode.fileChooser = new JFileChooser();
                    certificatesNode.fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                    ExplorerClient.explorer.cancelHourGlass();
                }

                // On first use the start point is the current working directory's canonical path;
                // if resolving it throws IOException, the error is shown and no dialog opens.
                if (certificatesNode.lastSelection == null) 
                {
                    try 
                    {
                        certificatesNode.lastSelection = new File(new File(".").getCanonicalPath());
                    } 
                    catch (IOException e1) 
                    {
                        ExplorerClient.explorer.displayException(e1);
                        return;
                    }
                }

                // Preselecting the last choice makes the dialog open in that file's folder.
                certificatesNode.fileChooser.setSelectedFile(certificatesNode.lastSelection);

                // A null parent means the dialog is not tied to the explorer frame.
                int rc = certificatesNode.fileChooser.showOpenDialog(null);

                File fileChooserSelection = certificatesNode.fileChooser.getSelectedFile();

                // Only an approved, non-null choice updates the field and the remembered
                // selection; Cancel leaves both as they were.
                if (fileChooserSelection != null && rc == JFileChooser.APPROVE_OPTION) {

                    certificatesNode.fileField.setText(fileChooserSelection.getPath());
                    certificatesNode.lastSelection = fileChooserSelection;
                }
            }
        }
        // -------------------------------------------------------------------------------------------
        final class OnStoreChoose implements ActionListener
        {
            /**
             * Takes the same steps as OnChoose with the same shared chooser and lastSelection, and
             * also writes the chosen path into fileField.
             */
            public void actionPerformed(ActionEvent ae) 
            {
                // Create the file chooser
                if (certificatesNode.fileChooser == null) 
                {
                    ExplorerClient.explorer.displayHourGlass();
                    certificatesNode.fileChooser = new JFileChooser();
                    certificatesNode.fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                    ExplorerClient.explorer.cancelHourGlass();
                }

                if (certificatesNode.lastSelection == null) 
                {
                    try 
                    {
                        certificatesNode.lastSelection = new File(new File(".").getCanonicalPath());
                    } 
                    catch (IOException e1) 
                    {
                        ExplorerClient.explorer.displayException(e1);
                        return;
                    }
                }

                certificatesNode.fileChooser.setSelectedFile(certificatesNode.lastSelection);

                int rc = certificatesNode.fileChooser.showOpenDialog(null);

                File fileChooserSelection = certificatesNode.fileChooser.getSelectedFile();

                if (fileChooserSelection != null && rc == JFileChooser.APPROVE_OPTION) {

                    certificatesNode.fileField.setText(fileChooserSelection.getPath());
                    certificatesNode.lastSelection = fileChooserSelection;
                }
            }
        }
        // -------------------------------------------------------------------------------------------
        final class OnOpen implements ActionListener 
        {
            public void actionPerformed(ActionEvent ae) 
            {
                // The counter is raised before any check. For example, with a count of 2, a
                // password mismatch raises it to 3 and then lowers it back to 2, while a
                // successful open passes 3 to openCertificateStore.
                certificatesNode.storeCount++;
                try
                {
                    // The trimmed path is compared with each row's name using compareTo, which is
                    // case-sensitive, so "Keys.jks" and "keys.jks" count as different stores.
                    String storePath = certificatesNode.fileField.getText().trim();

                    for (int i=0; i<certificatesNode.certificatesTable.getRowCount(); i++) 
                    {
                        if (((String) certificatesNode.certificatesTable.getValueAt(i, 0)).compareTo(storePath) == 0) 
                        {
                            String dialogMessage = prAccessor.getString("This store is already open");
                            JOptionPane.showMessageDialog(ExplorerClient.explorer.frame,
                                                          dialogMessage,
                                                          ExplorerClient.explorer.ALERT,
                                                          JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                    }                

                    // Two empty passwords compare equal, so a store can be opened with an empty
                    // password.
                    String passwordString1 = new String(certificatesNode.passwordField.getPassword());
                    String passwordString2 = new String(certificatesNode.confirmPasswordField.getPassword());

                    // The mismatch check comes before the empty-path check, so an empty path with
                    // mismatched passwords reports the mismatch.
                    if (passwordString1.compareTo(passwordString2) == 0) 
                    {
                        // Only a non-empty path reaches openCertificateStore, together with the
                        // new sequence number and the confirmed password.
                        if (storePath.length() > 0) 
                        {
                            // open the store
                            TreePanel.treePanel.openCertificateStore(certificatesNode.storeCount, storePath, passwordString1);
                        }
                        else 
                        {
                            JOptionPane.showMessageDialog(ExplorerClient.explorer.frame,
                                                          prAccessor.getString("Please enter a file to open or create."),
                                                          ExplorerClient.explorer.ALERT,
                                                          JOptionPane.ERROR_MESSAGE);
                            certificatesNode.storeCount--;              
                        }
                    }
                    else
                    {            	
                        JOptionPane.showMessageDialog(ExplorerClient.explorer.frame,
                                                      prAccessor.getString("The value in the password field and the value in the confirm password field do not match.  Please try again."),
                                                      ExplorerClient.explorer.ALERT,
                                                      JOptionPane.ERROR_MESSAGE);                    
                        certificatesNode.storeCount--;                        
                    }            	
                }
                catch (Exception exc)
                {
                    certificatesNode.storeCount--;
                    // Any exception from the checks or from openCertificateStore undoes the
                    // increment and is reported through the static displayException.
                    ExplorerClient.displayException(exc);
                }
            }
        }
        // -------------------------------------------------------------------------------------------
        final class OnSave implements ActionListener 
        {
            public void actionPerformed(ActionEvent ae) 
            {
                try 
                {
                    // The non-empty check reads the Open tab's fileField, which the selection
                    // listener fills with the selected store's name; storeFileField is not read
                    // here.
                    String fileString = certificatesNode.fileField.getText().trim();

                    boolean setPasswordCheckBoxIsSelected = certificatesNode.setPasswordCheckBox.isSelected();
                    String newPasswordString = new String(certificatesNode.storePasswordField.getPassword());
                    String confirmpasswordString = new String(certificatesNode.storeConfirmPasswordField.getPassword());
                    
                    // The confirm field matters only when the checkbox is ticked; when it is
                    // unticked, the new password text is still passed, with the flag set to false.
                    if (setPasswordCheckBoxIsSelected && newPasswordString.compareTo(confirmpasswordString) != 0)
                    {
                        JOptionPane.showMessageDialog(ExplorerClient.explorer.frame,
                                                      prAccessor.getString("The value in the password field and the value in the confirm password field do not match.  Please try again."),
                                                      ExplorerClient.explorer.ALERT,
                                                      JOptionPane.ERROR_MESSAGE);                        	
                        return;
                    }
                    else
                    {
                        // A non-empty name leads to saveStore on the store node at selectedRow,
                        // which the selection listener set.
                        if (fileString.length() > 0)
                        {
                            ((CertificateStoreNode) certificatesNode.tableData.elementAt(certificatesNode.selectedRow)).saveStore(setPasswordCheckBoxIsSelected,
                                                                                                                                  newPasswordString);
                            // The Modified cell is cleared only after saveStore returns; if it
                            // throws, the catch below leaves the flag as it was.
                            certificatesNode.certificatesTableModel.setValueAt(new Boolean(false), certificatesNode.selectedRow, 1);                                                                                                                                          
                        }
                        else
                        {
                            JOptionPane.showMessageDialog(ExplorerClient.explorer.frame,
                                                          prAccessor.getString("Please enter a file to open or create."),
                                                          ExplorerClient.explorer.ALERT,
                                                          JOptionPane.ERROR_MESSAGE); 
                        }                        
                    }
                } 
                catch (Exception exc) 
                {
                    ExplorerClient.displayException(exc);
                }
            }
        }
        // -------------------------------------------------------------------------------------------
        final class OnClear implements ActionListener 
        {
            public void actionPerformed(ActionEvent ae) 
            {
                // Clears only the Open tab; the selection and the Save tab are unchanged.
                resetOpenFields();
            }
        }
        // -------------------------------------------------------------------------------------------
        final class OnStoreClear implements ActionListener 
        {
            public void actionPerformed(ActionEvent ae) 
            {
                // Only the password texts are cleared; the checkbox, the file field and their
                // enabled states stay as they are.
                certificatesNode.storePasswordField.setText("");
                certificatesNode.storeConfirmPasswordField.setText("");
            }
        }
        // -------------------------------------------------------------------------------------------
        final class OnDisconnect implements ActionListener 
        {
            public void actionPerformed(ActionEvent ae) 
            {
                // Uses the table's live selection rather than the selectedRow field.
                int selectedRow = certificatesNode.certificatesTable.getSelectedRow();

                if ( selectedRow > -1 ) 
                {
                    try 
                    {
                        // tableData holds row i's store node at index i.
                        CertificateStoreNode certificateStoreNode = (CertificateStoreNode) certificatesNode.tableData.elementAt(selectedRow);

                        if (certificateStoreNode != null) 
                        {
                            // If closing the store fires a tree removal event under this node,
                            // treeNodesRemoved deletes the row at the table's current selection.
                            TreePanel.treePanel.closeCertificateStore(certificateStoreNode);
                            // Close and the save controls are disabled again until another row is selected.
                            certificatesNode.closeButton.setEnabled(false);
                            // Back to -1 with Close and the Save tab disabled, until the selection
                            // listener fires again.
                            certificatesNode.selectedRow = -1;
                            disableSaveFields();
                        }
                    } 
                    catch (Exception ex) 
                    {
                        ExplorerClient.displayException(ex);
                    }
                }
                else
                {
                    // With no row selected, the user is told to pick an open store and nothing is
                    // closed.
                    String dialogMessage = prAccessor.getString("Select an open certificate store.");
                    JOptionPane.showMessageDialog(ExplorerClient.explorer.frame, dialogMessage, ExplorerClient.explorer.ALERT, JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }
    // -------------------------------------------------------------------------------------------
    static final class CertificatesTableModel extends DefaultTableModel implements TreeModelListener 
    {
        /**
         * Column names and column classes are parallel arrays indexed by column number.
         */
        final String columnName[];
        /**
         * Holds sample values whose runtime classes getColumnClass returns, String and Boolean, so
         * JTable's default Boolean renderer draws Modified as a checkbox.
         */
        final Object columnClass[];
        /**
         * Counts inserts minus removals handled below; it is kept apart from the row data that
         * DefaultTableModel holds.
         */
        int rowCount;
        private final CertificatesNode certificatesNode;
        
        CertificatesTableModel(CertificatesNode certificatesNode) 
        {
            this.certificatesNode = certificatesNode;
            // Header texts are fixed literals and are not looked up through prAccessor.
            columnName = new String[] {"Established Stores", "Modified"};
            columnClass = new Object[] {new String(""), new Boolean(false)};            
            rowCount = 0;
        }
        // -------------------------------------------------------------------------------------------
        public String getColumnName(final int column) 
        {
            return columnName[column];
        }
        // -------------------------------------------------------------------------------------------
        public int getColumnCount() 
        {
            return columnName.length;
        }
        // -------------------------------------------------------------------------------------------
        public boolean isCellEditable(final int row, final int col) 
        {
            // No cell can be edited by the user; Modified changes only through setValueAt from
            // changeModified and OnSave.
            return false;
        }
        // -------------------------------------------------------------------------------------------
        public Class getColumnClass(final int column) 
        {
            // Returns the class of the sample value, for example Boolean.class for column 1.
            return columnClass[column].getClass();
        }
        // -------------------------------------------------------------------------------------------
        public void treeNodesChanged(TreeModelEvent e) 
        {
            // Checks whether the event is for this node but takes no action either way.
            Object node = e.getTreePath().getLastPathComponent();
            if (node == certificatesNode) 
            {
            }
        }
        // -------------------------------------------------------------------------------------------
        public void treeNodesInserted(TreeModelEvent e) 
        {
            // Only events whose parent path ends at this node are handled, and only children[0] is
            // used, so an event that inserts two children adds one row.
            Object node = e.getTreePath().getLastPathComponent();

            if (node == certificatesNode) 
            {
                // The store node is appended to tableData alongside the new row, keeping index i
                // in both for the same store.
                certificatesNode.tableData.addElement((CertificateStoreNode) e.getChildren()[0]);
                certificatesNode.rowData[0] = ((CertificateStoreNode) e.getChildren()[0]).toString();
                certificatesNode.rowData[1] = new Boolean(false);
                // certificatesTableModel is the model built for this node; the reused rowData
                // holds the store's name and a false Modified flag.
                certificatesNode.certificatesTableModel.addRow(certificatesNode.rowData);
                rowCount++;
            }
        }
        // -------------------------------------------------------------------------------------------
        public void treeNodesRemoved(TreeModelEvent e) 
        {
            Object node = e.getTreePath().getLastPathComponent();

            if (node == certificatesNode) 
            {
                // The removed index comes from the table's current selection rather than from the
                // event; with nothing selected, no row or tableData element is removed.
                final int selectedRow = certificatesNode.certificatesTable.getSelectedRow();
                if ( certificatesNode.certificatesTable.getSelectedRow() > -1 ) 
                {
                    // tableData and the model row are removed at the same index, keeping them in
                    // step.
                    certificatesNode.tableData.removeElementAt(selectedRow);
                    certificatesNode.certificatesTableModel.removeRow(selectedRow);
                    rowCount--;                
                }
            }
        }
        // -------------------------------------------------------------------------------------------
        public void treeStructureChanged(TreeModelEvent e) 
        {
            // Checks whether the event is for this node but takes no action, so structure changes
            // leave the table as it is.
            Object node = e.getTreePath().getLastPathComponent();
            if (node == certificatesNode) 
            {
            }
        }
    }
	// -------------------------------------------------------------------------------------------
}
