/*
 * Presents one administered-object store as a tree node whose user object is a two-tab editing
 * panel: a destination table (lookup name, type, destination name) and a connection-factory table
 * with a three-tab property editor. getStoredData runs from the UI constructor and again from
 * refreshUI, reading the StoreManager and splitting its entries into destination rows,
 * ConnectionFactory objects with parallel CollationKeys, and warning strings. Swing handlers write
 * each edit to the StoreManager first and then update the arrays that mirror the table rows. All
 * handlers share node fields that track the current edit: newRow, destinationSelectedRow,
 * cfSelectedRow, onNewCF and m_modified.
 */
package com.bradetec.mq.gui.adminobjs;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.util.JMultiTopicHelperDialog;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.text.CollationKey;
import java.text.Collator;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;

import progress.message.jclient.AdministeredObjectFactory;
import progress.message.jclient.ConnectionFactory;
import progress.message.jclient.DestinationFactory;
import progress.message.resources.prMessageFormat;

final class StoreNode extends DefaultMutableTreeNode implements IRefreshableUINode {

    /**
     * Shared collator that turns factory lookup names into the CollationKey values held in
     * keysData. getStoredData and OnUpdateCF both use it, so keys made at load time and keys made
     * for a newly added factory compare under the same rules.
     */
    public static final Collator COLLATOR = Collator.getInstance();
    /**
     * Key listener handed to all three CFPanels; any typed key marks the factory data as modified
     * and enables the Update button.
     */
    KeyListener m_listener = new FactoryFieldsListener(this);
    /**
     * Mouse listener handed to all three CFPanels; every click marks the data modified, but only
     * clicks on check boxes also enable Update.
     */
    MouseListener m_mouseListener = new FactoryMouseListener(this);
    boolean m_modified = false; //denotes if the factory data has been changed but not saved.

    private JButton destNewButton = new JButton(prAccessor.getString("New"));
    private JButton destDeleteButton = new JButton(prAccessor.getString("Delete"));
    private JButton destTBButton = new JButton(prAccessor.getString("Topic Builder..."));
    JButton cfNewButton = new JButton(prAccessor.getString("New"));
    JButton cfDeleteButton = new JButton(prAccessor.getString("Delete"));
    JButton cfUpdateButton = new JButton(prAccessor.getString("Update"));
    /**
     * Editor panels behind the General, Advanced and Messaging tabs. They stay null until the UI
     * constructor builds them, so clearFactoryMaintainance and setupPasswordFields must not run
     * before that.
     */
    CFPanel cfEditorPanel, cfConnectionPanel, cfDeliveryPanel;
    JComboBox factoryTypeComponent;
    /**
     * Handles to individual editor components, fetched from the CFPanels by their descriptor
     * labels during UI construction so listeners can be attached to them directly.
     */
    JCheckBox sequentialComponent, localStoreComponent, faultTolerantComponent, lbComponent;
    JCheckBox persistentDelivery, durableMessageOrder;
    JTextField prefetchCount, prefetchThreshold, socketTimeoutConnectComponent, maxDeliveryCount;
    JTextField deliveryDoubtWindow, deliveryCloseTimeout;
    JCheckBox brokerSelectors;
    JComboBox flowToDiskComponent, asynDeliveryMode;
    JPanel cfMaintenancePanel;
    JScrollPane cfMaintScrollPane;
    JTextField destNameField;
    /**
     * Gates editing of column 2 in DestTableModel.isCellEditable. It is set to false after an add
     * or a stored-row update when the explorer's use11Workarounds flag is on, and the posted
     * closure objects receive the owner at that point.
     */
    boolean hackOkToEditFor11 = true;
    JComboBox destinationTypeField;
    JTextField destinationField;
    /**
     * Model index of the destination row that has been added to the table but not yet stored, or
     * -1. While it is set, every other row is read-only, and New first tries to commit this row
     * before it opens another.
     */
    int newRow = -1;
    /**
     * Index of the selected destination row, or -1. Delete, Topic Builder and the blank-name
     * recovery in DestTableModel.setValueAt all act on this row.
     */
    int destinationSelectedRow = -1;
    /**
     * Edit buffers for the pending destination row. OnNewDest fills them from the two text-field
     * editors, newRowChecks validates them and addDestination stores them; the table cells
     * themselves are not consulted for the names.
     */
    String lookupName = "", destName = "";
    Object[][] factoryTableProps = ConnectionFactoryDescr.getTableProps();
    UnEditableTable cfDataModel;
    ConnectionFactoryTable cfTable;
    int cfSelectedRow = -1;
    boolean onNewCF = false;
    DestTableModel destinationModel;
    JTable destinationTable;
    /**
     * Destination rows in the form {lookup name, type, destination name}, in the same order as the
     * table rows; null when the store held none. A delete shifts entries up and nulls the last
     * slot instead of shrinking the array, so its length can exceed the row count.
     */
    String[][] destinationData = (String[][]) null;
    /**
     * factoryData[i] and keysData[i] describe the same factory and row i of cfTable. Every add or
     * delete must move both arrays together, or cfTable.getKey(row) would name a different factory
     * than the one shown.
     */
    ConnectionFactory[] factoryData = null;
    CollationKey[] keysData = null;
    int modifierKey = 65535;
    KeyAdapter textAdapter;
    /**
     * When checked, the password and confirmation fields are enabled and a typed password is
     * saved. When unchecked, setupPasswordFields blanks them and OnUpdateCF keeps the password
     * already held in the store.
     */
    JCheckBox setPasswordCheckBox = new JCheckBox(prAccessor.getString("(Re)set Password"), false);

    /**
     * Backend for every read and write on this node; set by both constructors before the UI is
     * built.
     */
    StoreManager m_store = null;

    /**
     * Text shown for the node in the tree, returned by toString.
     */
    String label = "";
    int storeCount = 0;
    UI ui;

    /**
     * Opens a store described by a property table. The label is the provider URL when the table
     * has one, otherwise the localized "Store" word plus the count, e.g. count 3 gives "Store 3".
     * The UI is built last because its constructor reads the store through getStoredData;
     * exceptions from StoreManager or UI reach the caller.
     */
    StoreNode(int count, Hashtable props) throws Exception {
        m_store = new StoreManager(props);
        storeCount = count;

        if (props.containsKey("java.naming.provider.url")) {
            label = (String) props.get("java.naming.provider.url");
        } else {
            label = prAccessor.getString("Store") + " " + storeCount;
        }

        ui = new UI(this);
        if (ui != null) {
            setUserObject(ui);
        }
    }

    /**
     * Opens a file-system store. Only an existing directory is accepted: a missing path or a plain
     * file raises a RuntimeException whose localized message includes the path. The label is the
     * directory path.
     */
    StoreNode(int count, String directory) throws Exception {
        m_store = null;
        File f = null;
        f = new File(directory);
        storeCount = count;
        if (f.isDirectory()) {
            m_store = new StoreManager(directory);
            label = directory;
            ui = new UI(this);
            if (ui != null) {
                setUserObject(ui);
            }
        } else {
            Object[] args = new Object[] {directory};
            throw new RuntimeException(prMessageFormat.format(prAccessor
                    .getString("unknown directory"), args));
        }
    }

    /**
     * Closes the underlying store; any failure is shown through the explorer's exception display
     * and is not thrown to the caller.
     */
    void close() {
        try {
            m_store.close();
        } catch (Exception e) {
            ExplorerClient.explorer.displayException(e);
        }
    }

    public String toString() {
        return label;
    }

    /**
     * The node allows children only when it already has some, so a store node without children is
     * shown as a leaf.
     */
    public boolean getAllowsChildren() {
        return getChildCount() > 0;
    }

    /**
     * Panel used as the node's user object. Its constructor stores every component it builds in
     * fields of the owning StoreNode, so the handler classes below and the StoreNode methods work
     * on the same components.
     */
    static final class UI extends JPanel {
        final StoreNode storeNode;

        /**
         * getStoredData runs first so the destination and factory arrays exist before the tables
         * are built; each table is populated only when its array is non-null. Any exception from
         * reading the store aborts construction and propagates to the StoreNode constructor.
         */
        UI(final StoreNode parent) throws Exception {
            storeNode = parent;

            storeNode.getStoredData();

            storeNode.destinationModel = new DestTableModel(parent);
            storeNode.destinationTable = new JTable(storeNode.destinationModel);
            if (storeNode.destinationData != null) {
                storeNode.setDestinationData();
            }

            storeNode.destinationTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

            // Editors are obtained from the explorer by component class. The Class objects are
            // resolved once through classForName and cached in the static fields, so later lookups
            // reuse them.
            storeNode.destNameField = (JTextField) ExplorerClient.explorer
                    .getCellEditor(textFieldClass == null
                            ? (textFieldClass = classForName(
                                    "javax.swing.JTextField"))
                            : textFieldClass);
            storeNode.destNameField.setColumns(14);
            // The key adapter is kept in textAdapter so the same instance can also be attached to
            // the destination-name field and the type combo below.
            storeNode.destNameField.addKeyListener(storeNode.textAdapter = new StoreNodeClosure(this, storeNode));

            DefaultCellEditor lookupNameEditor = new DefaultCellEditor(storeNode.destNameField);
            //adding jtextfield to editor
            storeNode.destinationField = (JTextField) ExplorerClient.explorer
                    .getCellEditor(textFieldClass == null
                            ? (textFieldClass = classForName(
                                    "javax.swing.JTextField"))
                            : textFieldClass);

            storeNode.destinationField.setColumns(14);
            storeNode.destinationField.addKeyListener(storeNode.textAdapter);
            DefaultCellEditor destinationNameEditor = new DefaultCellEditor(storeNode.destinationField);
            storeNode.destinationTypeField = (JComboBox) ExplorerClient.explorer
                    .getCellEditor(comboBoxClass == null
                            ? (comboBoxClass = classForName(
                                    "javax.swing.JComboBox"))
                            : comboBoxClass);
            // The combo offers exactly the localized "Topic" and "Queue" strings; addDestination
            // and DestTableModel.setValueAt compare the type cell against "Topic" and treat every
            // other value as a queue.
            storeNode.destinationTypeField.addItem(prAccessor.getString("Topic"));
            storeNode.destinationTypeField.addItem(prAccessor.getString("Queue"));
            storeNode.destinationTypeField.addKeyListener(storeNode.textAdapter);
            storeNode.destinationTypeField.addActionListener(new StoreNodeClosure3(this));
            // Column 0 is the lookup name, 1 the type combo and 2 the destination name, matching
            // both the header order in DestTableModel and the {lookup, type, destination} layout
            // of destinationData rows.
            storeNode.destinationTable.getColumnModel().getColumn(0)
                    .setCellEditor(lookupNameEditor);
            lookupNameEditor.setClickCountToStart(1);
            TableColumn typeColumn = storeNode.destinationTable.getColumnModel().getColumn(1);
            typeColumn.setCellEditor(new DefaultCellEditor(storeNode.destinationTypeField));
            typeColumn.setMaxWidth(80);
            typeColumn.setPreferredWidth(80);
            storeNode.destinationTable.getColumnModel().getColumn(2)
                    .setCellEditor(destinationNameEditor);
            storeNode.destinationTable.getColumnModel().addColumnModelListener(new StoreNodeClosure4(this, storeNode));
            
            ExplorerClient.explorer.applyDefaultLookAndFeel(storeNode.destinationTable);
            destinationNameEditor.setClickCountToStart(1);

            storeNode.destinationTable.getSelectionModel().addListSelectionListener(new StoreNodeClosure6(this, storeNode));
            storeNode.destinationTable.addKeyListener(new StoreNodeClosure8(this));
            JScrollPane destScroller = new JScrollPane(storeNode.destinationTable);
            JPanel destTablePanel = new JPanel(new BorderLayout());
            destTablePanel.setBorder(new EmptyBorder(5, 5, 0, 5));
            destTablePanel.add(destScroller, BorderLayout.CENTER);
            JPanel destButtonPanel = new JPanel();
            destButtonPanel.setBorder(new EmptyBorder(0, 0, 0, 5));
            
            if (ExplorerClient.explorer.showMnemonics) {
                storeNode.destNewButton.setMnemonic('n');
            }
            storeNode.destNewButton.addActionListener(new OnNewDest());
            if (ExplorerClient.explorer.showMnemonics) {
                storeNode.destDeleteButton.setMnemonic('d');
            }
            storeNode.destDeleteButton.addActionListener(new OnDeleteDest());
            if (ExplorerClient.explorer.showMnemonics) {
                storeNode.destTBButton.setMnemonic('t');
            }
            storeNode.destTBButton.addActionListener(new OnTB());
            
            destButtonPanel.add(storeNode.destNewButton);
            destButtonPanel.add(storeNode.destDeleteButton);
            destButtonPanel.add(storeNode.destTBButton);
            // Topic Builder starts disabled; OnDeleteDest disables it again whenever a delete
            // leaves no selected row.
            enableTBButton(false);
            JPanel destButtonPanelESTB = new JPanel(new BorderLayout());
            destButtonPanelESTB.add(destButtonPanel, BorderLayout.EAST);
            JPanel destPanel = new JPanel(new BorderLayout());
            destPanel.add(destTablePanel, BorderLayout.CENTER);
            destPanel.add(destButtonPanelESTB, BorderLayout.SOUTH);
            
            storeNode.cfTable = new ConnectionFactoryTable(storeNode.factoryTableProps, false);
            // The factory table's own model is used for row changes, so it must be an
            // UnEditableTable; the cast fails at construction otherwise.
            storeNode.cfDataModel = (UnEditableTable) storeNode.cfTable.getModel();
            if (storeNode.factoryData != null) {
                storeNode.setFactoryData();
            }
            ExplorerClient.explorer.applyDefaultLookAndFeel(storeNode.cfTable);
            storeNode.cfTable.getSelectionModel().addListSelectionListener(new StoreNodeClosure9(this));
            storeNode.cfTable.addKeyListener(new StoreNodeClosure10(this));

            JScrollPane factoryScroller = new JScrollPane(storeNode.cfTable);
            JPanel factoryTablePanel = new JPanel(new BorderLayout());
            factoryTablePanel.add(factoryScroller, BorderLayout.CENTER);
            // I'm using tabbed panes to group similar fields together.

            storeNode.cfEditorPanel = new CFPanel(
                    ConnectionFactoryDescr.getGeneralProps(), ConnectionFactoryDescr.getGeneralPanelCount(), storeNode.m_listener,
                    storeNode.m_mouseListener);
            storeNode.cfConnectionPanel = new CFPanel(ConnectionFactoryDescr
                    .getConnectionProps(), ConnectionFactoryDescr.getAdvancedPanelCount(), storeNode.m_listener,
                    storeNode.m_mouseListener);
            storeNode.cfDeliveryPanel = new CFPanel(ConnectionFactoryDescr.getDeliveryProps(), 
                    ConnectionFactoryDescr.getMessagingPanelCount(), storeNode.m_listener, 
                    storeNode.m_mouseListener);
            // The lookup name is the store key of a factory, so it starts locked. OnNewCF unlocks
            // it for a new factory, and OnUpdateCF unlocks it again when a password or URL check
            // fails.
            storeNode.cfEditorPanel.setEnabled(ConnectionFactoryDescr.LOOKUP_NAME_LABEL, false);

            //storing the components
            storeNode.factoryTypeComponent = (JComboBox) storeNode.cfEditorPanel
                    .getComponent(ConnectionFactoryDescr.FACTORY_TYPE_LABEL);
            storeNode.sequentialComponent = (JCheckBox) storeNode.cfEditorPanel
                    .getComponent(ConnectionFactoryDescr.SEQUENTIAL);
            storeNode.lbComponent = (JCheckBox) storeNode.cfEditorPanel
                    .getComponent(ConnectionFactoryDescr.LOAD_BALANCING);
            storeNode.brokerSelectors = (JCheckBox) storeNode.cfDeliveryPanel
                    .getComponent(ConnectionFactoryDescr.BROKER_SELECTORS);
            storeNode.flowToDiskComponent = (JComboBox) storeNode.cfDeliveryPanel
                    .getComponent(ConnectionFactoryDescr.FLOW_TO_DISK);
            storeNode.persistentDelivery = (JCheckBox) storeNode.cfDeliveryPanel
                    .getComponent(ConnectionFactoryDescr.PERSISTENT_DELIVERY);
            storeNode.durableMessageOrder = (JCheckBox) storeNode.cfDeliveryPanel
                    .getComponent(ConnectionFactoryDescr.DURABLE_MESSAGE_ORDER);
            storeNode.prefetchCount = (JTextField) storeNode.cfDeliveryPanel
                    .getComponent(ConnectionFactoryDescr.PREFETCH_COUNT);
            storeNode.prefetchThreshold = (JTextField) storeNode.cfDeliveryPanel
                    .getComponent(ConnectionFactoryDescr.PREFETCH_THRESHOLD);
            storeNode.maxDeliveryCount = (JTextField) storeNode.cfDeliveryPanel
                    .getComponent(ConnectionFactoryDescr.MAX_DELIVERY_COUNT);
            storeNode.asynDeliveryMode = (JComboBox) storeNode.cfDeliveryPanel
                    .getComponent(ConnectionFactoryDescr.ASYNCHRONOUS_DELIVERY_MODE);
            storeNode.deliveryDoubtWindow = (JTextField) storeNode.cfDeliveryPanel
                    .getComponent(ConnectionFactoryDescr.DELIVERY_DOUBT_WINDOW);
            storeNode.deliveryCloseTimeout = (JTextField) storeNode.cfDeliveryPanel
                    .getComponent(ConnectionFactoryDescr.DELIVERY_CLOSE_TIMEOUT);
            storeNode.localStoreComponent = (JCheckBox) storeNode.cfConnectionPanel
                    .getComponent(ConnectionFactoryDescr.ENABLE_LOCAL_STORE);
            storeNode.faultTolerantComponent = (JCheckBox) storeNode.cfConnectionPanel
                    .getComponent(ConnectionFactoryDescr.FAULT_TOLERANT);
            storeNode.socketTimeoutConnectComponent = (JTextField) storeNode.cfConnectionPanel
                    .getComponent(ConnectionFactoryDescr.SOCKET_CONNECT_TIMEOUT);
                    
            // Listeners are attached only after every component handle has been fetched, because
            // each one reads the fields held on storeNode.
            storeNode.asynDeliveryMode.addItemListener(new StoreNodeClosure11(this));
            storeNode.flowToDiskComponent.addItemListener(new StoreNodeClosure12(this));
            storeNode.factoryTypeComponent.addItemListener(new StoreNodeClosure13(this));

            storeNode.localStoreComponent.addActionListener(new StoreNodeClosure14(this));
            storeNode.faultTolerantComponent.addActionListener(new StoreNodeClosure15(this));

            JPanel factoryButtonsPanel = new JPanel();
            if (ExplorerClient.explorer.showMnemonics) {
                storeNode.cfNewButton.setMnemonic('n');
            }
            storeNode.cfNewButton.addActionListener(new OnNewCF());
            if (ExplorerClient.explorer.showMnemonics) {
                storeNode.cfDeleteButton.setMnemonic('d');
            }
            storeNode.cfDeleteButton.addActionListener(new OnDeleteCF());
            if (ExplorerClient.explorer.showMnemonics) {
                storeNode.cfUpdateButton.setMnemonic('u');
            }
            storeNode.cfUpdateButton.addActionListener(new OnUpdateCF());
            factoryButtonsPanel.add(storeNode.cfNewButton);
            factoryButtonsPanel.add(storeNode.cfDeleteButton);
            factoryButtonsPanel.add(storeNode.cfUpdateButton);
            JPanel buttonsPane = new JPanel(new BorderLayout());
            // Password check-box changes are routed through a listener object bound to this panel.
            storeNode.setPasswordCheckBox.addChangeListener(new StoreNodeClosure16(this));
            buttonsPane.add(new JLabel("  "), BorderLayout.WEST);
            buttonsPane.add(storeNode.setPasswordCheckBox, BorderLayout.CENTER);
            buttonsPane.add(factoryButtonsPanel, BorderLayout.EAST);

            JTabbedPane originalPanelTabbedPane = new JTabbedPane();
            originalPanelTabbedPane.addTab("General", storeNode.cfEditorPanel);
            originalPanelTabbedPane.addTab("Messaging", storeNode.cfDeliveryPanel);
            originalPanelTabbedPane.addTab("Advanced", storeNode.cfConnectionPanel);

            // maintenance panel construction (I need all three of the CFPanels)
            storeNode.cfMaintenancePanel = new JPanel();
            // The titled, bevelled border groups the three editor tabs and the button row under
            // one heading.
            storeNode.cfMaintenancePanel.setBorder(new TitledBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED), prAccessor.getString("Connection Factory Maintenance")));
            storeNode.cfMaintenancePanel.getBorder();
            storeNode.cfMaintenancePanel.setLayout(new BorderLayout());

            storeNode.cfMaintenancePanel.add(originalPanelTabbedPane, BorderLayout.NORTH);

            storeNode.cfMaintenancePanel.add(buttonsPane, BorderLayout.SOUTH);
            
            // The maintenance panel sits in a scroll pane so the three tabs of fields stay
            // reachable when the window is small.
            JScrollPane maintScroller = new JScrollPane();
            maintScroller.setViewportView(storeNode.cfMaintenancePanel);
            
            JPanel factoryMainPanel = new JPanel(new BorderLayout(5,5));
                        
            factoryMainPanel.add(new JSeparator(), BorderLayout.NORTH);
            factoryMainPanel.add(maintScroller, BorderLayout.CENTER);

            
            JPanel factoryWholePanel = new JPanel(new BorderLayout(10,10));
            factoryWholePanel.setBorder(new EmptyBorder(5,5,5,5));
            factoryWholePanel.add(factoryTablePanel,
                    BorderLayout.NORTH);
            factoryWholePanel.add(factoryMainPanel, BorderLayout.CENTER);

            JTabbedPane tabContainer = new JTabbedPane();
            tabContainer.addTab(prAccessor.getString("Destinations"), null, destPanel, prAccessor
                    .getString("Destination Maintenance"));
            tabContainer.addTab(prAccessor.getString("Connection Factories"), null, factoryWholePanel,
                    prAccessor.getString("Connection Factory Maintenance"));

            setLayout(new BorderLayout());
            setMinimumSize(ExplorerClient.explorer.MIN_UI_DIMENSIONS);
            add(tabContainer, BorderLayout.CENTER);
            // Delete and Update start disabled; OnNewCF and the factory-table handlers decide when
            // to enable them.
            storeNode.cfDeleteButton.setEnabled(false);
            storeNode.cfUpdateButton.setEnabled(false);
        }

        /**
         * Validates the pending destination using the lookupName and destName buffers, not the
         * table cells. It checks for a blank lookup name, then a blank destination name, then a
         * lookup name already used by another row; the pending row itself is skipped. Blank errors
         * keep editing on column 0 or 2, while a duplicate returns at once after stayInNewRow.
         * Example: rows "a" and "b" plus pending row 2 typed "a" fail on row 0.
         */
        private boolean newRowChecks() {
            boolean isValid = true;
            Object[] args = new Object[] {storeNode.lookupName};
            int errorColumn = 0;
            // The trim makes an all-whitespace name count as blank.
            if (storeNode.lookupName.trim().equals("")) {
                String msg = prAccessor
                        .getString("Lookup name cannot be blank.");
                JOptionPane.showMessageDialog(ExplorerClient.explorer, msg,
                        ExplorerClient.explorer.ALERT, JOptionPane.ERROR_MESSAGE);
                errorColumn = 0;
                isValid = false;
            } else if (storeNode.destName.trim().equals("")) {
                String msg = prAccessor
                        .getString("Destination name cannot be blank.");
                JOptionPane.showMessageDialog(ExplorerClient.explorer, msg,
                        ExplorerClient.explorer.ALERT, JOptionPane.ERROR_MESSAGE);
                errorColumn = 2;
                isValid = false;
            } else {
                Vector dataVector = storeNode.destinationModel.getDataVector();
                Vector dest = null;
                for (int i = 0; i < dataVector.size(); i++) {
                    dest = (Vector) dataVector.elementAt(i);
                    // Comparison is exact String equality, so lookup names that differ only in
                    // case are both allowed.
                    if (((String) dest.elementAt(0)).equals(storeNode.lookupName)
                            && i != storeNode.newRow) {
                        isValid = false;
                        String msg = prMessageFormat
                                .format(
                                        prAccessor.getString("Destination <lookupName> is already on the list"),
                                        args);
                        JOptionPane.showMessageDialog(ExplorerClient.explorer, msg,
                                ExplorerClient.explorer.ALERT, JOptionPane.ERROR_MESSAGE);
                        ExplorerClient.explorer.stayInNewRow(storeNode.destinationTable);
                        return false;
                    }
                }
            }
            // errorColumn selects the cell that gets focus: 0 for a blank lookup name and 2 for a
            // blank destination name.
            if (!isValid) {
                ExplorerClient.explorer.stayInRow(storeNode.destinationTable,
                        storeNode.newRow, errorColumn);

            }

            return isValid;
        }
        
        final void enableTBButton(boolean state) {
            storeNode.destTBButton.setEnabled(state);
        }
        
        /**
         * Turns the four local-store related fields on or off together; OnNewCF calls it with
         * false so a new factory starts with them off.
         */
        final void setLocalStoreEnabled(boolean state) {
            storeNode.cfConnectionPanel.setEnabled(ConnectionFactoryDescr.LOCAL_STORE_DIR, state);
            storeNode.cfConnectionPanel.setEnabled(ConnectionFactoryDescr.LOCAL_STORE_SIZE, state);
            storeNode.cfConnectionPanel.setEnabled(ConnectionFactoryDescr.RECONNECT_TIMEOUT, state);
            storeNode.cfConnectionPanel.setEnabled(ConnectionFactoryDescr.RECONNECT_INTERVAL, state);
        }
        
        /**
         * Turns the three fault-tolerance related fields on or off together; OnNewCF calls it with
         * false.
         */
        final void setFaultTolerantEnabled(boolean state) {
            storeNode.cfConnectionPanel.setEnabled(ConnectionFactoryDescr.FAULT_TOLERANT_RECONNECT_TIMEOUT, state);
            storeNode.cfConnectionPanel.setEnabled(ConnectionFactoryDescr.INITIAL_CONNECT_TIMEOUT, state);
            storeNode.cfConnectionPanel.setEnabled(ConnectionFactoryDescr.CLIENT_TRANSACTION_BUFFER_SIZE, state);
        }

        /**
         * Rows are removed from last to first so that each removal leaves the indices of the rows
         * still to be removed unchanged; the result is an empty model.
         */
        private void clearFactoryTable() {
            for (int i = storeNode.cfDataModel.getRowCount() - 1; i >= 0; i--) {
                storeNode.cfDataModel.removeRow(i);
            }
        }

        private void clearDestinationTable() {
            for (int i = storeNode.destinationModel.getRowCount() - 1; i >= 0; i--) {
                storeNode.destinationModel.removeRow(i);
            }
        }

        /**
         * Resets both row indices together with the edit buffers so no pending or selected row is
         * left pointing at a cleared table.
         */
        private void clearDestinationSelection() {
            storeNode.destinationTable.clearSelection();
            storeNode.destinationSelectedRow = storeNode.newRow = -1;
            storeNode.clearDestEditFields();
        }

        /**
         * Commits the pending destination row. The type is read from column 1 of newRow: the
         * localized "Topic" leads to storeTopic, and any other value leads to storeQueue. After a
         * successful store, it builds a new row array, refills the table and clears newRow. It
         * returns true only when the store call succeeded. Exceptions are caught inside, so the
         * hourglass is always cancelled.
         */
        final boolean addDestination() {
            ExplorerClient.explorer.displayHourGlass();

            boolean destinationWasAdded = false;
            boolean rowOK = newRowChecks();
            String[] newRow;

            if (rowOK) {
                try {
                    if (((String) storeNode.destinationTable
                            .getValueAt(storeNode.newRow, 1)).compareTo(prAccessor
                            .getString("Topic")) == 0) {
                        storeNode.m_store.storeTopic(storeNode.lookupName, storeNode.destName);
                        newRow = new String[] {
                                storeNode.lookupName, prAccessor.getString("Topic"), storeNode.destName
                        };
                    } else {
                        storeNode.m_store.storeQueue(storeNode.lookupName, storeNode.destName);
                        newRow = new String[] {
                                storeNode.lookupName, prAccessor.getString("Queue"), storeNode.destName
                        };
                    }
                    //this is a way to populate the table that makes sure that 
                    //it always stays sorted. The caveat is that we have to 
                    //do the calculation inside this big rowOK if, since there
                    //is really no reason to do it if row filling failed.
                    storeNode.destinationTable.editingCanceled(new ChangeEvent(
                            this));
                    // The array is sized from the table row count, which already includes the
                    // pending row. With 3 stored rows plus a pending one it has 4 slots; the 3 old
                    // rows are copied and the new row goes at index 3.
                    String[][] tmpNData = new String[storeNode.destinationTable
                            .getRowCount()][3];
                    if (storeNode.destinationData != null) {
                        // Only rowCount-1 entries are copied, so trailing nulls left in
                        // destinationData by earlier deletes are dropped here and the array length
                        // matches the table again.
                        System.arraycopy(storeNode.destinationData, 0, tmpNData, 0,
                                storeNode.destinationTable.getRowCount() - 1);
                    }
                    tmpNData[storeNode.destinationTable.getRowCount() - 1] = newRow;
                    storeNode.destinationData = (String[][]) Sorter
                            .alphabetize(tmpNData);

                    ExplorerClient.explorer.populateTable(storeNode.destinationTable,
                            storeNode.destinationData);
                    if (ExplorerClient.explorer.use11Workarounds) {
                        //turn off editing ability on JTable's first click
                        //this fixes bug in JDK 1.1 JTable implementation
                        storeNode.hackOkToEditFor11 = false;
                        SwingUtilities.invokeLater(new StoreNodeClosure17(this));
                    }
                    // newRow is cleared only on success; after a failure it keeps its value so the
                    // user stays in the pending row.
                    storeNode.newRow = -1;
                    destinationWasAdded = true;
                } catch (Exception e) {
                    ExplorerClient.explorer.displayException(e);
                    ExplorerClient.explorer.stayInNewRow(storeNode.destinationTable);
                }
            }
            ExplorerClient.explorer.cancelHourGlass();
            return destinationWasAdded;
        }

        /**
         * Handles New in two phases on one click. If a row is pending, the text fields are copied
         * into the buffers and addDestination tries to store it; success clears newRow. Then, if
         * no row is pending, editing is stopped and a blank row with type "Topic" is appended and
         * becomes both newRow and the selected row. After a failed add nothing is appended and the
         * user stays in the pending row.
         */
        final class OnNewDest implements ActionListener {
          final UI ui = UI.this;
          /**
           * @see java.awt.event.ActionListener#actionPerformed(ActionEvent)
           */
          public void actionPerformed(ActionEvent ae) {
            if (storeNode.newRow != -1) {
                storeNode.lookupName = storeNode.destNameField.getText();
                storeNode.destName = storeNode.destinationField.getText();
                try {
                    // if newRowChecks fails, we'll stay in the new row,
                    // but otherwise, we now want to update the selected row
                    // (meaning perform the add, fill the table, and blank out
                    // the fields)
                    addDestination();
                } catch (Exception e) {
                    ExplorerClient.explorer.displayException(e);
                }
            }
            if (storeNode.newRow == -1) {
                storeNode.destinationTable.editingStopped(new ChangeEvent(
                        storeNode.destinationTable));
                String[] newRow = new String[] {
                        "", prAccessor.getString("Topic"), ""
                };
                // The new index is the row count before addRow; e.g. with 5 rows the pending row
                // becomes index 5.
                storeNode.newRow = storeNode.destinationModel.getRowCount();
                storeNode.destinationSelectedRow = storeNode.newRow;
                storeNode.destinationModel.addRow(newRow);
                ExplorerClient.explorer.stayInNewRow(storeNode.destinationTable);
                SwingUtilities.invokeLater(new StoreNodeClosure18(this));
            }
            // modifierKey goes back to the value it was initialised with.
            storeNode.modifierKey = 65535;
          }
        }

        /**
         * Deletes the selected destination row. A stored row needs a Yes in the confirmation
         * dialog, whose default is No, and is then removed from the store and from
         * destinationData. A pending row is removed without a dialog: answer stays -1, but newRow
         * != -1 still passes the test, and the store is not touched because the row was never
         * saved.
         */
        final class OnDeleteDest implements ActionListener {
            /**
             * @see java.awt.event.ActionListener#actionPerformed(ActionEvent)
             */
            public void actionPerformed(ActionEvent ae) {
                if (storeNode.destinationSelectedRow > -1) {
                    String dest2Delete = (String) storeNode.destinationTable.getValueAt(
                            storeNode.destinationSelectedRow, 0);
                    Object[] args = new Object[] {dest2Delete};
                    Object[] options = {
                            prAccessor.getString("Yes"),
                            prAccessor.getString("No")
                    };
                    String message = prMessageFormat.format(prAccessor.getString("Are you sure you want to delete destination <destToDelete> ?"), args);
                    int answer = -1;
                    if (storeNode.newRow == -1) {
                        answer = JOptionPane.showOptionDialog(ExplorerClient.explorer, message,
                            " Delete Destination", JOptionPane.DEFAULT_OPTION,
                            JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
                    }
                    if (answer == JOptionPane.YES_OPTION
                            || storeNode.newRow != -1) {
                        ExplorerClient.explorer.displayHourGlass();
                        try {
                            // Cancelling editing first discards any value still in the cell
                            // editor, so it is not written into a row that is about to be removed.
                            storeNode.destinationTable.editingCanceled(new ChangeEvent(this));
                            // if we are in a new row, just remove it and 
                            // reset the state
                            if (storeNode.newRow != -1) {                         
                                storeNode.newRow = -1;
                            } else {
                                storeNode.m_store.deleteName(dest2Delete);
                                // manually shift the values up
                                for (int i = storeNode.destinationSelectedRow; i < storeNode.destinationModel.getRowCount() - 1; i++) {
                                    storeNode.destinationData[i] = storeNode.destinationData[i+1];
                                }
                                storeNode.destinationData[storeNode.destinationModel.getRowCount() -1] = null;
                            }
                            storeNode.destinationModel.removeRow(storeNode.destinationSelectedRow);
                            storeNode.destinationSelectedRow = -1;
                            // Topic Builder is disabled only if the table ended up with no
                            // selected row after the removal.
                            if (storeNode.destinationTable.getSelectedRow() == -1) {
                                enableTBButton(false);
                            }
                        } catch (Exception deleteException) {
                            ExplorerClient.explorer.displayException(deleteException);
                        }
                        ExplorerClient.explorer.cancelHourGlass();
                    }
                } else {//no item selected
                    String msg = prAccessor
                            .getString("Select a destination to delete.");
                    JOptionPane.showMessageDialog(ExplorerClient.explorer, msg,
                            ExplorerClient.explorer.ALERT, JOptionPane.ERROR_MESSAGE);
                }
            }

        }
        
        /**
         * Opens the topic builder seeded with column 2 of the selected row; a non-empty name is
         * turned into a Topic and an empty one gives null. After setVisible returns, a close
         * command of 0 writes the built name to column 2 through the model's setValueAt. That call
         * stores the change for a saved row, or updates destinationField and destName for the
         * pending row.
         */
        final class OnTB implements ActionListener {
            public void actionPerformed(ActionEvent ae) {
                try {
                    String destName = storeNode.destinationModel.getValueAt(
                            storeNode.destinationSelectedRow, 2).toString();
                    Topic initialTopic = null;
                    if (destName.length() > 0) {
                        initialTopic = DestinationFactory.createTopic(destName);
                    }
                    JMultiTopicHelperDialog dlg = new JMultiTopicHelperDialog(
                            MgmtConsole.getMgmtConsole(), false, 
                            initialTopic, 0);
                    dlg.pack();
                    dlg.setResizable(false);
                    dlg.setVisible(true);

                    // close command 0 takes the built topic name
                    if (dlg.getCloseCommand() == 0) {
                        String newTopicName = dlg.getResult().getTopicName();
                        storeNode.destinationModel.setValueAt(newTopicName,
                                storeNode.destinationSelectedRow, 2);
                    }
                } catch (JMSException e1) {
                }
            }
        }

        /**
         * Starts a new connection factory. If there are unsaved edits, a Yes/No/Cancel dialog
         * appears with No as the default. Yes saves first, Cancel aborts, and No or closing the
         * dialog (which returns neither YES_OPTION nor CANCEL_OPTION) discards the edits. The
         * editor is then cleared, every field is enabled and the defaults for a new factory are
         * written.
         */
        final class OnNewCF implements ActionListener {
            /**
             * @see java.awt.event.ActionListener#actionPerformed(ActionEvent)
             */
            public void actionPerformed(ActionEvent ae) {
                boolean save = false;
                boolean cancel = false;
                if (storeNode.m_modified) {
                    Object[] options = {
                            prAccessor.getString("Yes"),
                            prAccessor.getString("No"),
                            prAccessor.getString("Cancel")
                    };
                    String title;
                    String msg;
                    title = prAccessor.getString("New Connection Factory");
                    msg = prAccessor.getString("You have unsaved modifications. Would you like to save them first?");
                    int answer = JOptionPane
                            .showOptionDialog(ExplorerClient.explorer, msg, title,
                                    JOptionPane.DEFAULT_OPTION,
                                    JOptionPane.QUESTION_MESSAGE, null, options,
                                    options[1]);
                    if (answer == JOptionPane.YES_OPTION) {
                        save = true;
                    } else if (answer == JOptionPane.CANCEL_OPTION) {
                        cancel = true;
                    }
                }

                if (!cancel) {
                    if (save) {
                        // doClick runs OnUpdateCF before the fields are cleared; this handler
                        // continues whether or not that save passed validation.
                        storeNode.cfUpdateButton.doClick();
                    }
                    storeNode.m_modified = false;
                    storeNode.cfTable.clearSelection();
                    storeNode.cfSelectedRow = -1;
                    storeNode.onNewCF = true;
                    storeNode.clearFactoryMaintainance();
                    storeNode.cfEditorPanel.enableAllFields();
                    storeNode.cfDeliveryPanel.enableAllFields();
                    // Update stays off until a listener records a change, Delete is on so the
                    // unsaved factory can be dropped through the onNewCF branch of OnDeleteCF, and
                    // New is off while one is pending.
                    storeNode.cfUpdateButton.setEnabled(false);
                    storeNode.cfDeleteButton.setEnabled(true);
                    storeNode.cfNewButton.setEnabled(false);
                    storeNode.cfConnectionPanel.enableAllFields();
                    storeNode.cfEditorPanel.setEnabled(ConnectionFactoryDescr.LOOKUP_NAME_LABEL, true);
                    storeNode.cfEditorPanel.grabFocus(ConnectionFactoryDescr.LOOKUP_NAME_LABEL);
                    // The defaults are written after clearFactoryMaintainance so the clear does
                    // not wipe them. CLIENT_TRANSACTION_BUFFER_SIZE is the only value passed as a
                    // Long; all the numeric others are Integer.
                    storeNode.cfEditorPanel.setProperty(ConnectionFactoryDescr.SEQUENTIAL,
                            Boolean.TRUE);
                    storeNode.cfDeliveryPanel.setProperty(ConnectionFactoryDescr.DEFAULT_TXN_BATCH_SIZE,
                            new Integer(AdministeredObjectFactory.DEFAULT_TXN_BATCH_SIZE));
                    storeNode.cfDeliveryPanel.setProperty(ConnectionFactoryDescr.FLOW_TO_DISK,
                            "USE_BROKER_SETTING");
                    storeNode.cfDeliveryPanel.setProperty(ConnectionFactoryDescr.PREFETCH_COUNT,
                            new Integer(-1));
                    storeNode.cfDeliveryPanel.setProperty(ConnectionFactoryDescr.PREFETCH_THRESHOLD,
                            new Integer(-1));
                    storeNode.cfDeliveryPanel.setProperty(ConnectionFactoryDescr.MAX_DELIVERY_COUNT,
                            new Integer(0));
                    storeNode.cfDeliveryPanel.setProperty(ConnectionFactoryDescr.DELIVERY_DOUBT_WINDOW,
                            new Integer(0));
                    storeNode.cfDeliveryPanel.setProperty(ConnectionFactoryDescr.DELIVERY_CLOSE_TIMEOUT,
                            new Integer(0));
                    storeNode.cfConnectionPanel.setProperty(ConnectionFactoryDescr.FAULT_TOLERANT_RECONNECT_TIMEOUT,
                            new Integer(60));
                    storeNode.cfConnectionPanel.setProperty(ConnectionFactoryDescr.INITIAL_CONNECT_TIMEOUT,
                            new Integer(30));
                    storeNode.cfConnectionPanel.setProperty(ConnectionFactoryDescr.CLIENT_TRANSACTION_BUFFER_SIZE,
                            new Long(0L));
                    storeNode.cfConnectionPanel.setProperty(ConnectionFactoryDescr.SOCKET_CONNECT_TIMEOUT,
                            new Integer(0));
                    // Checking the box and calling setupPasswordFields opens the password fields
                    // for the new factory. The local-store and fault-tolerance groups are then
                    // switched off again after enableAllFields turned them on.
                    storeNode.setPasswordCheckBox.setSelected(true);
                    storeNode.setupPasswordFields();
                    setLocalStoreEnabled(false);
                    setFaultTolerantEnabled(false);                
                }
            }
        }

        /**
         * Handles Delete in three cases. For a selected stored factory, the name comes from
         * cfTable.getKey; after a Yes to a confirmation that mentions unsaved edits, the factory
         * is removed from the store, the table and both parallel arrays. A pending new factory
         * needs confirmation only when modified. With no selection and no pending factory, an
         * error is shown.
         */
        final class OnDeleteCF implements ActionListener {
            /**
             * @see java.awt.event.ActionListener#actionPerformed(ActionEvent)
             */
            public void actionPerformed(ActionEvent ae) {
                if (storeNode.cfSelectedRow > -1) {
                    String selectedFactory = (String) storeNode.cfTable.getKey(storeNode.cfSelectedRow);
                    Object[] args = new Object[] {selectedFactory};
                    Object[] options = {
                            prAccessor.getString("Yes"),
                            prAccessor.getString("No")
                    };
                    String factoryMsg = prMessageFormat.format(prAccessor.getString("Are you sure you want to delete the factory <selectedFactory> ?"), args);
                    if (storeNode.m_modified) {
                        factoryMsg = factoryMsg + " There are unsaved modifications.";
                    }
                    int answer = JOptionPane.showOptionDialog(ExplorerClient.explorer, factoryMsg, " "
                            + prAccessor.getString("Delete Connection Factory"), JOptionPane.DEFAULT_OPTION,
                            JOptionPane.QUESTION_MESSAGE, null, options,
                            options[1]);
                    if (answer == JOptionPane.YES_OPTION) {
                        ExplorerClient.explorer.displayHourGlass();
                        try {
                            storeNode.m_store.deleteName(selectedFactory);
                            storeNode.cfDataModel.removeRow(storeNode.cfSelectedRow);
                            // The bound is the row count after removal. Example with 3 factories,
                            // deleting row 0: the count is 2, so entries 1 and 2 move to slots 0
                            // and 1 and slot 2 is nulled; both arrays keep length 3.
                            for (int i = storeNode.cfSelectedRow; i < storeNode.cfDataModel.getRowCount(); i++) {
                                storeNode.keysData[i] = storeNode.keysData[i + 1];
                                storeNode.factoryData[i] = storeNode.factoryData[i + 1];
                            }
                            // null-out the last array elements
                            storeNode.factoryData[storeNode.cfDataModel.getRowCount()] = null;
                            storeNode.keysData[storeNode.cfDataModel.getRowCount()] = null;
                            storeNode.cfTable.clearSelection();
                            storeNode.cfSelectedRow = -1;
                            storeNode.clearFactoryMaintainance();
                            storeNode.cfUpdateButton.setEnabled(false);
                            storeNode.cfDeleteButton.setEnabled(false);
                            storeNode.cfNewButton.setEnabled(true);
                            // All three panels are disabled again so nothing can be edited until a
                            // row is selected or New is pressed.
                            storeNode.cfEditorPanel.disableAllFields();
                            storeNode.cfDeliveryPanel.disableAllFields();
                            storeNode.cfConnectionPanel.disableAllFields();
                            storeNode.m_modified = false;
                        } catch (Exception e) {
                            ExplorerClient.explorer.displayException(e);
                        }
                        ExplorerClient.explorer.cancelHourGlass();
                    }
                } else if (storeNode.onNewCF) {
                    boolean delete = true;
                    if (storeNode.m_modified) {
                        Object[] options = {
                                prAccessor.getString("Yes"),
                                prAccessor.getString("No")
                        };
                        String title = prAccessor.getString("Delete Connection Factory");
                        String msg = prAccessor.getString("You have unsaved modifications. Are you sure you want to delete?");
                        int answer = JOptionPane.showOptionDialog(ExplorerClient.explorer, msg, title, JOptionPane.DEFAULT_OPTION,
                                JOptionPane.QUESTION_MESSAGE, null, options,
                                options[1]);
                        // Only an explicit No keeps the pending factory; closing the dialog still
                        // deletes it.
                        if (answer == JOptionPane.NO_OPTION) {
                            delete = false;
                        }
                    }
                    if (delete) {
                        storeNode.onNewCF = false;
                        storeNode.clearFactoryMaintainance();
                        storeNode.cfEditorPanel.disableAllFields();
                        storeNode.cfDeliveryPanel.disableAllFields();
                        storeNode.cfConnectionPanel.disableAllFields();
                        storeNode.cfDeleteButton.setEnabled(false);
                        storeNode.cfUpdateButton.setEnabled(false);
                        storeNode.cfNewButton.setEnabled(true);
                        storeNode.m_modified = false;
                    }

                } else {//no item selected
                    String msg = prAccessor.getString("Select a connection factory to delete.");
                    JOptionPane.showMessageDialog(ExplorerClient.explorer, msg, //didn't select a factory
                            ExplorerClient.explorer.ALERT, JOptionPane.ERROR_MESSAGE);
                }
            }

        }

        /**
         * Saves the factory editor. Local copies onNewCFlocal and selectionMade start from node
         * state, and each failed check clears them, so the final branch is decided by whichever is
         * still true. The checks are: blank name, duplicate name, password mismatch while the
         * reset box is checked, and blank URLs. Values from the three panels are merged into one
         * Hashtable, and the factory-type prefix selects the store method.
         */
        final class OnUpdateCF implements ActionListener {
            /**
             * @see java.awt.event.ActionListener#actionPerformed(ActionEvent)
             */
            public void actionPerformed(ActionEvent ae) {
                String nfName;
                ExplorerClient.explorer.displayHourGlass();
                
                boolean onNewCFlocal = storeNode.onNewCF;
                boolean selectionMade = storeNode.cfSelectedRow > -1;
                // The lookup name is read and trimmed before any branching and is used for the
                // duplicate check and the new CollationKey.
                nfName = ((String) storeNode.cfEditorPanel.getValue(ConnectionFactoryDescr.LOOKUP_NAME_LABEL)).trim();
                String newPassword = null;
                Object factoryStored = null;

                try {
                    if (!onNewCFlocal && !selectionMade) {
                        if (storeNode.cfSelectedRow == -1) {//no item selected
                            String msg = prAccessor.getString("Select a connection factory to update.");
                            JOptionPane.showMessageDialog(ExplorerClient.explorer, msg, ExplorerClient.explorer.ALERT, JOptionPane.ERROR_MESSAGE);
                            onNewCFlocal = false;
                        }
                    } else {
                        String passw = ((String) storeNode.cfEditorPanel.getValue(ConnectionFactoryDescr.PASSWORD_LABEL)).trim();
                        String confirm_passw = ((String) storeNode.cfEditorPanel.getValue(ConnectionFactoryDescr.CONFIRM_PASSWORD_LABEL)).trim();
                        String urls = ((String) storeNode.cfEditorPanel.getValue(ConnectionFactoryDescr.BROKER_URL_LABEL)).trim();

                        Vector dataVector = storeNode.cfDataModel.getDataVector();
                        Vector cfs = new Vector(dataVector.size());
                        if (onNewCFlocal) {
                            boolean checkNGo = false;
                            if (nfName.length() != 0) {
                                checkNGo = true;
                            } else {//empty factory name
                                String msg = prAccessor.getString("Factory name cannot be blank.");
                                JOptionPane.showMessageDialog(ExplorerClient.explorer, msg, ExplorerClient.explorer.ALERT, JOptionPane.ERROR_MESSAGE);
                                onNewCFlocal = false;
                            }
                            if (checkNGo) {
                                for (int i = 0; i < dataVector.size(); i++) {
                                    // Existing names come from the keys' source strings, one per
                                    // table row. Vector.contains uses equals, so "Abc" is a
                                    // duplicate of "Abc" but not of "abc".
                                    cfs.addElement(storeNode.keysData[i].getSourceString());
                                }
                                if (cfs.contains(nfName)) {
                                    Object[] args = new Object[] {nfName};
                                    // also check for duplicate factories
                                    String err = prMessageFormat.format(prAccessor.getString("Factory <newFactory> is already on the list"), args);
                                    JOptionPane.showMessageDialog(ExplorerClient.explorer, err, ExplorerClient.explorer.ALERT, JOptionPane.ERROR_MESSAGE);
                                    onNewCFlocal = false;
                                }
                            }
                        }
                        // otherwise, if we are updating, we may have
                        // modified the password field manually, in
                        // which case, we should verify the behavior
                        // here
                        if (storeNode.setPasswordCheckBox.isSelected() && (onNewCFlocal || selectionMade) && passw.compareTo(confirm_passw) != 0) {
                            // Both values were trimmed, so "pw " and "pw" count as matching. On a
                            // mismatch both flags are cleared, so neither the new-factory nor the
                            // update branch runs.
                            storeNode.cfEditorPanel.setEnabled(ConnectionFactoryDescr.LOOKUP_NAME_LABEL, true);
                            String msg = prAccessor.getString("Password and password confirmation do not match, please try again.");
                            JOptionPane.showMessageDialog(ExplorerClient.explorer, msg, ExplorerClient.explorer.ALERT, JOptionPane.ERROR_MESSAGE);
                            onNewCFlocal = false;
                            selectionMade = false;
                        }
                        // otherwise, if we are updating, make sure the url text field isn't blank
                        if ((onNewCFlocal || selectionMade) && urls.length() == 0) {
                            // The URL field is required for both new and existing factories; a
                            // blank value clears both flags.
                            storeNode.cfEditorPanel.setEnabled(ConnectionFactoryDescr.LOOKUP_NAME_LABEL, true);
                            String msg = prAccessor.getString("URL(s) is a required field.");
                            JOptionPane.showMessageDialog(ExplorerClient.explorer, msg, ExplorerClient.explorer.ALERT, JOptionPane.ERROR_MESSAGE);
                            onNewCFlocal = false;
                            selectionMade = false;
                        }
                    }
                    // now ensure that the MonitorInterval is set to some value
                    if (((String) storeNode.cfConnectionPanel.getValue(ConnectionFactoryDescr.MONITOR_INTERVAL)).equals("")) {
                        // This runs even when validation failed or nothing was selected, so a
                        // blank monitor interval is shown as "0" from now on.
                        storeNode.cfConnectionPanel.setProperty(ConnectionFactoryDescr.MONITOR_INTERVAL, "0");
                    }
                    
                    // For a new factory only, the password is stored separately with
                    // setFactoryPassword, keyed by the lookup name, before the factory itself is
                    // stored.
                    if (onNewCFlocal) {
                        newPassword = (String)storeNode.cfEditorPanel.getValue(ConnectionFactoryDescr.PASSWORD_LABEL);
                        newPassword = newPassword.trim();
                        if (newPassword != null) {
                            storeNode.m_store.setFactoryPassword((String) storeNode.cfEditorPanel.getValues().get(ConnectionFactoryDescr.LOOKUP_NAME_LABEL), 
                                    newPassword);
                        }
                    }
                    
                    
                    if (onNewCFlocal || selectionMade) {
                        boolean setPassword = storeNode.setPasswordCheckBox.isSelected();
                        Hashtable values = storeNode.cfEditorPanel.getValues();
                        values.putAll(storeNode.cfDeliveryPanel.getValues());
                        values.putAll(storeNode.cfConnectionPanel.getValues());
                        // With the reset box clear, the password in values is replaced by the one
                        // already in the store, or "" if there is none. An update without
                        // resetting therefore keeps the old password even though
                        // setupPasswordFields blanked the disabled fields.
                        if (!setPassword) {
                            String oldPassword = storeNode.m_store.getFactoryPassword(
                                    (String)values.get(ConnectionFactoryDescr.LOOKUP_NAME_LABEL)); 
                            if (oldPassword != null) {
                                values.put(ConnectionFactoryDescr.PASSWORD_LABEL, oldPassword);
                            } else {
                                values.put(ConnectionFactoryDescr.PASSWORD_LABEL, "");
                            }
                        }

                        // Prefixes are tested in the order Connection, Topic, Queue, XAConnection,
                        // XATopic, XAQueue and the first match wins; the boolean passed to each
                        // store method is true only for the XA variants. If no prefix matches,
                        // factoryStored stays null.
                        String factoryType = (String) storeNode.cfEditorPanel.getValue(ConnectionFactoryDescr.FACTORY_TYPE_LABEL);
                        if (factoryType.startsWith(prAccessor.getString("Connection"))) {
                            factoryStored = storeNode.m_store.storeUnifiedConnectionFactory(values, false);
                        } else if (factoryType.startsWith(prAccessor.getString("Topic"))) {
                            factoryStored = storeNode.m_store.storeTopicConnectionFactory(values, false);
                        } else if (factoryType.startsWith(prAccessor.getString("Queue"))) {
                            factoryStored = storeNode.m_store.storeQueueConnectionFactory(values, false);
                        } else if (factoryType.startsWith(prAccessor.getString("XAConnection"))) {
                            factoryStored = storeNode.m_store.storeUnifiedConnectionFactory(values, true);
                        } else if (factoryType.startsWith(prAccessor.getString("XATopic"))) {
                            factoryStored = storeNode.m_store.storeTopicConnectionFactory(values, true);
                        } else if (factoryType.startsWith(prAccessor.getString("XAQueue"))) {
                            factoryStored = storeNode.m_store.storeQueueConnectionFactory(values, true);
                        }
                    }
                    // The new arrays are one slot larger than the row count, and only rowCount
                    // entries are copied, so trailing nulls from earlier deletes are dropped.
                    // Example: after deleting one of 3 factories, the arrays have length 3 and 2
                    // rows; the new arrays have length 3 with the new factory at index 2.
                    if (onNewCFlocal) {
                        Object[] tmpNFData = new ConnectionFactory[storeNode.cfDataModel.getRowCount() + 1];
                        CollationKey[] tmpNKeysData = new CollationKey[storeNode.cfDataModel.getRowCount() + 1];
                        String[] tmpNData = new String[storeNode.cfDataModel.getRowCount() + 1];
                        if (storeNode.factoryData != null) {
                            System.arraycopy(storeNode.factoryData, 0, tmpNFData, 0,
                                    storeNode.cfDataModel.getRowCount());
                            System.arraycopy(storeNode.keysData, 0, tmpNKeysData, 0,
                                    storeNode.cfDataModel.getRowCount());
                        }
                        tmpNFData[storeNode.cfDataModel.getRowCount()] = factoryStored;
                        tmpNKeysData[storeNode.cfDataModel.getRowCount()] = COLLATOR
                                .getCollationKey(nfName);
                        // As in getStoredData, the factories are ordered against tmpNKeysData
                        // first and the keys second, with the same key array in both calls.
                        storeNode.factoryData = (ConnectionFactory[]) Sorter
                                .alphabetize(tmpNFData, tmpNKeysData,
                                        tmpNKeysData.length);
                        storeNode.keysData = (CollationKey[]) Sorter
                                .alphabetize(tmpNKeysData, tmpNKeysData,
                                        tmpNKeysData.length);
                        // The table is rebuilt from scratch, and then the new key array is handed
                        // to cfTable so getKey(row) names the factory shown in that row.
                        clearFactoryTable();
                        for (int i = 0; i < storeNode.factoryData.length; i++) {
                            storeNode.cfDataModel.addRow(new Object[] {storeNode.factoryData[i]});
                        }
                        storeNode.cfTable.setKeysData(storeNode.keysData);
                        storeNode.cfSelectedRow = -1;
                        storeNode.onNewCF = false;
                        storeNode.cfTable.clearSelection();
                        storeNode.cfEditorPanel.disableAllFields();
                        storeNode.cfDeliveryPanel.disableAllFields();
                        storeNode.cfConnectionPanel.disableAllFields();
                        storeNode.cfDeleteButton.setEnabled(false);
                        storeNode.cfUpdateButton.setEnabled(false);
                        storeNode.cfNewButton.setEnabled(true);
                        // After a successful add the editor returns to its idle state: lookup name
                        // locked, fields disabled, reset box cleared.
                        storeNode.cfEditorPanel.setEnabled(ConnectionFactoryDescr.LOOKUP_NAME_LABEL, false);
                        storeNode.setPasswordCheckBox.setSelected(false);
                        storeNode.m_modified = false;
                        
                    } else if (selectionMade) {
                        // The existing row is replaced in place. keysData is not changed, so the
                        // row keeps its key and position.
                        storeNode.cfTable.setValueAt(factoryStored, storeNode.cfSelectedRow, 0);
                        storeNode.factoryData[storeNode.cfSelectedRow] = (ConnectionFactory) factoryStored;
                        storeNode.cfTable.populateRow(storeNode.cfEditorPanel, storeNode.cfSelectedRow);
                        storeNode.cfUpdateButton.setEnabled(false);
                        storeNode.cfNewButton.setEnabled(true);
                        storeNode.setPasswordCheckBox.setSelected(false);
                        storeNode.m_modified = false;
                    } else {
                        // This is reached when validation failed or nothing was selected; any
                        // pending new factory and its field values are kept.
                        storeNode.cfEditorPanel.grabFocus(ConnectionFactoryDescr.LOOKUP_NAME_LABEL);
                    }
                } catch (Exception e) {
                    // Store errors are shown and focus returns to the lookup name; the hourglass
                    // is still cancelled below.
                    ExplorerClient.explorer.displayException(e);
                    storeNode.cfEditorPanel.grabFocus(ConnectionFactoryDescr.LOOKUP_NAME_LABEL);
                }
                ExplorerClient.explorer.cancelHourGlass();
            }
        }
    }

    /**
     * Resets the pending-row buffers and both editor fields. The fields exist only after the UI
     * constructor has run.
     */
    final void clearDestEditFields() {
        lookupName = "";
        destName = "";
        destNameField.setText("");
        destinationField.setText("");
    }

    /**
     * Applies the reset-password check box to the two password fields. When it is unchecked, the
     * fields are disabled and their text is cleared, so a stale password cannot be submitted.
     */
    final void setupPasswordFields() {
        JTextField passwordField = (JTextField)cfEditorPanel.getComponent(ConnectionFactoryDescr.PASSWORD_LABEL);
        JTextField confirmField = (JTextField)cfEditorPanel.getComponent(ConnectionFactoryDescr.CONFIRM_PASSWORD_LABEL);
        if (setPasswordCheckBox.isSelected()) {
            cfEditorPanel.setEnabled(ConnectionFactoryDescr.PASSWORD_LABEL, true);
            cfEditorPanel.setEnabled(ConnectionFactoryDescr.CONFIRM_PASSWORD_LABEL, true);
            
        } else {
            cfEditorPanel.setEnabled(ConnectionFactoryDescr.PASSWORD_LABEL, false);
            cfEditorPanel.setEnabled(ConnectionFactoryDescr.CONFIRM_PASSWORD_LABEL, false);
            passwordField.setText("");
            confirmField.setText("");            
        }
    }
    
    /**
     * Class objects cached on first use and shared by every StoreNode. classForName turns
     * ClassNotFoundException into NoClassDefFoundError, so a missing class fails as an Error.
     */
    static Class textFieldClass, comboBoxClass, stringClass;

    static Class classForName(String nm) {
        try {
            return Class.forName(nm);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Table model for destinations. Every constructor uses the same three localized headers,
     * getColumnCount always reports 3, and every column reports String. Editing rights and writes
     * depend on the owning node's newRow, destinationSelectedRow and hackOkToEditFor11.
     */
    static final class DestTableModel extends DefaultTableModel {

        final String[] destinationColumnNames;
        final StoreNode storeNode;

        /**
         * @see javax.swing.table.TableModel#getColumnName(int)
         */
        public String getColumnName(int index) {
            return destinationColumnNames[index];
        }

        /**
         * @see javax.swing.table.TableModel#getColumnCount()
         */
        public int getColumnCount() {
            return destinationColumnNames.length;
        }

        /**
         * @see javax.swing.table.TableModel#getColumnClass(int)
         */
        public Class getColumnClass(int column) {
            // String.class
            return (stringClass == null)
                    ? (stringClass = classForName("java.lang.String"))
                    : stringClass;
        }

        /**
         * Column identifiers passed to super are not used for the headers or the count, which come
         * only from destinationColumnNames.
         */
        public DestTableModel(final StoreNode parent, Object[][] arr, Object[] arr2) {
            super(arr, arr2);
            storeNode = parent;
            destinationColumnNames = new String[] {
                    prAccessor.getString("Lookup Name"),
                    prAccessor.getString("Type"), prAccessor.getString("Destination Name")
            };
        }

        public DestTableModel(final StoreNode parent) {
            storeNode = parent;
            destinationColumnNames = new String[] {
                    prAccessor.getString("Lookup Name"),
                    prAccessor.getString("Type"), prAccessor.getString("Destination Name")
            };
        }

        public DestTableModel(final StoreNode parent, Object[] obj, int rowCount) {
            super(obj, rowCount);
            storeNode = parent;
            destinationColumnNames = new String[] {
                    prAccessor.getString("Lookup Name"),
                    prAccessor.getString("Type"), prAccessor.getString("Destination Name")
            };
        }

        /**
         * @see javax.swing.table.TableModel#isCellEditable(int, int)
         */
        public boolean isCellEditable(int row, int column) {
            boolean isEditable = true;
                
            // While a new destination row is pending, every other row is read-only so the user
            // must finish or delete it first; isEditable gates every column of the other rows.
            if (storeNode.newRow != -1 && row != storeNode.newRow) {
                isEditable = false;
            }
            // The pending row is fully editable. When no row is pending, other rows allow column 1
            // always and column 2 only while hackOkToEditFor11 is true; their column 0 is never
            // editable, so a stored lookup name cannot be renamed in place. Example: no pending
            // row, row 3 column 0 gives false and column 2 with the flag set gives true.
            return ((row == storeNode.newRow) || (column == 1) || (column == 2 && storeNode.hackOkToEditFor11))
                    && isEditable;
        }

        /**
         * @see javax.swing.table.TableModel#setValueAt(Object,int,int)
         */
        public void setValueAt(Object aValue, int row, int column) {
            // Ignores rows past the data vector. For a stored row whose value changed, a blank
            // value is rejected; otherwise the value goes to the model and to destinationData, and
            // the entry is rewritten with storeTopic or storeQueue using the row's current cells.
            // For the pending row, or an unchanged value, only the model is updated.
            boolean didUpdate = false;
            if (row < this.getDataVector().size()) {
                // An unchanged value goes to the else branch, so re-entering the same text on a
                // stored row updates the model without writing to the store.
                boolean hasChanged = !aValue.equals(getValueAt(row, column));
                String msg;
                if (storeNode.newRow == -1 && hasChanged) {
                    // verify whether or not we are trying to set something empty for the name
                    if (((String)aValue).trim().length() == 0) {
                       // don't allow a name which is empty
                       msg = prAccessor.getString("Destination name cannot be blank.");
                       JOptionPane.showMessageDialog(ExplorerClient.explorer,  
                               msg,
                               ExplorerClient.explorer.ALERT, 
                               JOptionPane.ERROR_MESSAGE);
                       // Focus returns to column 2 of the selected row, whichever column was being
                       // edited.
                       ExplorerClient.explorer.stayInRow(storeNode.destinationTable, storeNode.destinationSelectedRow, 2);
                    } else {
                        super.setValueAt(aValue, row, column);
                        // This assumes destinationData[row] lines up with model row row; the shift
                        // in OnDeleteDest and the rebuild in addDestination keep them aligned.
                        storeNode.destinationData[row][column] = (String)aValue;
                        try {
                            // Switching the type of a stored row to Queue rewrites the same lookup
                            // name as a queue. If the store call fails, the error is shown but the
                            // model and the array keep the new value.
                            if (((String)getValueAt(row, 1)).equals(prAccessor.getString("Topic"))) {
                                storeNode.m_store.storeTopic((String)getValueAt(row, 0), (String)getValueAt(row, 2));
                            } else {
                                storeNode.m_store.storeQueue((String)getValueAt(row, 0), (String)getValueAt(row, 2));
                            }
                        } catch (Exception e) {
                            ExplorerClient.explorer.displayException(e);
                        }
                        didUpdate = true;
                    }
                } else {
                    super.setValueAt(aValue, row, column);
                    // make the field update readily for column 2
                    if (column == 2) {
                        // Column 2 of the pending row is mirrored into the destination-name field
                        // and the destName buffer so OnNewDest and newRowChecks see the value set
                        // by the topic builder.
                        storeNode.destinationField.setText((String)aValue);
                        storeNode.destName = (String)aValue;
                    }
                }
                if (didUpdate) {
                    // The editing gate is dropped only after a stored-row update, not while a row
                    // is pending.
                    if (ExplorerClient.explorer.use11Workarounds && storeNode.newRow == -1) {
                        //turn off editing ability on JTable's first click
                        //this fixes bug in JDK 1.1 JTable implementation
                        storeNode.hackOkToEditFor11 = false;
                        SwingUtilities.invokeLater(new StoreNodeClosure19(this));
                    }
                }
            }
        }
    }

    /**
     * Reads the store's object list and names, pairing them by index so names[i] belongs to s[i].
     * ConnectionFactory entries collect with their names, String entries become warning lines, and
     * any other entry is taken as a String[] destination row. destinationData and factoryData are
     * rebuilt from scratch, and warnings are shown once at the end.
     */
    private void getStoredData() throws Exception {
        String lookup = null;
        String destination = null;
        Object obj = null;
        Vector dataV = new Vector(50);
        Vector facts = new Vector(50);
        Vector factNames = new Vector(50);
        String warning = "";
        try {
            Object[] s = m_store.list();
            String[] names = m_store.getNames();
            for (int i = 0; i < s.length; i++) {
                boolean b = true;
                obj = s[i];
                if (obj instanceof ConnectionFactory) {
                    facts.addElement(s[i]);
                    factNames.addElement(names[i]);
                } else if (obj instanceof java.lang.String) {
                    // Warnings are joined with a newline, so entries "a", "b" and "c" produce
                    // "a\nb\nc" in a single dialog.
                    if (warning.length() == 0) {
                        warning = (String) obj;
                    } else {
                        String temp = warning + "\n";
                        warning = temp + (String) obj;
                    }
                    b = false;
                } else {
                    dataV.addElement(s[i]);
                }
            }
        } catch (Exception e) {
            throw e;
        }
        int siz = dataV.size();
        // Reset to null so a store that has emptied since the last load yields no destination
        // data.
        destinationData = (String[][]) null;
        if (siz > 0) {
            destinationData = new String[siz][3];
            // the dataV vector contains elements of type String[]
            for (int kc = 0; kc < siz; kc++) {
                destinationData[kc] = (String[]) dataV.elementAt(kc);
            }
            // Destination rows go through Sorter.alphabetize before they are handed to the table.
            destinationData = (String[][]) Sorter.alphabetize(destinationData);
        }
        siz = facts.size();
        // keysData is not reset here, so when the store has no factories it keeps its previous
        // contents; setFactoryData and refreshUI read it only when factoryData is non-null.
        factoryData = null;
        if (siz > 0) {
            factoryData = new ConnectionFactory[siz];
            keysData = new CollationKey[siz];
            for (int kc = 0; kc < siz; kc++) {
                factoryData[kc] = (ConnectionFactory) facts.elementAt(kc);
                keysData[kc] = COLLATOR.getCollationKey((String) factNames
                        .elementAt(kc));
            }
            // The factories are ordered against keysData first and the keys second, the same order
            // of calls that OnUpdateCF uses for a newly added factory.
            factoryData = (ConnectionFactory[]) Sorter.alphabetize(factoryData,
                    keysData, factoryData.length);
            keysData = (CollationKey[]) Sorter.alphabetize(keysData, keysData, keysData.length);
        }
        if (warning.length() > 0) {
            Object[] a = {warning};
            String msg = prMessageFormat.format(prAccessor.getString("store lookup error"), a);
            JOptionPane.showMessageDialog(ExplorerClient.explorer, msg, prAccessor.getString("Store lookup warning label"),
                    JOptionPane.WARNING_MESSAGE);
        }
    }

    private void setDestinationData() {
        ExplorerClient.explorer.populateTable(destinationTable, destinationData);
    }

    private void setFactoryData() {
        // Handing keysData to cfTable right after populating it keeps cfTable.getKey(row) in step
        // with the rows.
        ExplorerClient.explorer.populateTable(cfTable, factoryData);
        cfTable.setKeysData(keysData);
    }

    /**
     * Drops any pending destination row and new-factory edit without prompting, reloads the store
     * and repopulates each table whose array is non-null, then selects and scrolls to the first
     * row. Failures are shown through the explorer and are not thrown.
     */
    public void refreshUI() {
        try {
            newRow = -1;
            destinationSelectedRow = -1;
            clearDestEditFields();
            destinationTable.editingCanceled(new ChangeEvent(this));

            onNewCF = false;
            cfSelectedRow = -1;
            // cfMaintenancePanel is set only in the UI constructor, so this guard skips clearing
            // the factory editor before the UI exists.
            if (cfMaintenancePanel != null) {
                clearFactoryMaintainance();
                cfEditorPanel
                    .setEnabled(ConnectionFactoryDescr.LOOKUP_NAME_LABEL, false);
            }
            //update the nodes to keep in sync with storestore 
            getStoredData();

            if (destinationData != null) {
                destinationData = (String[][]) Sorter.alphabetize(destinationData);
                setDestinationData();
                if (destinationTable.getRowCount() > 0) {
                    destinationTable.setColumnSelectionInterval(0, 0);
                    destinationTable.setRowSelectionInterval(0, 0);
                    destinationTable.scrollRectToVisible(destinationTable
                        .getCellRect(0, 0, false));
                }
            }
            if (factoryData != null) {
                factoryData = (ConnectionFactory[]) Sorter.alphabetize(factoryData,
                    keysData, factoryData.length);
                setFactoryData();
                if (cfTable.getRowCount() > 0) {
                    cfTable.setColumnSelectionInterval(0, 0);
                    cfTable.setRowSelectionInterval(0, 0);
                    cfTable.scrollRectToVisible(cfTable
                            .getCellRect(0, 0, false));
                }
            }
        } catch (Exception ex) {
            ExplorerClient.explorer.displayException(ex);
        }
    }

    /**
     * Clears all three factory panels and unchecks the reset-password box. setupPasswordFields
     * then disables and blanks the password fields, so any caller that wants them open must check
     * the box again afterwards, as OnNewCF does.
     */
    private void clearFactoryMaintainance() {
        cfEditorPanel.clearAllFields();
        cfDeliveryPanel.clearAllFields();
        cfConnectionPanel.clearAllFields();
        setPasswordCheckBox.setSelected(false);
        setupPasswordFields();
    }

    static class FactoryFieldsListener extends KeyAdapter {
        private final StoreNode storeNode;
        
        FactoryFieldsListener(StoreNode storeNode) {
            this.storeNode = storeNode;
        }
        
        /**
         * Fires for every key typed in any CFPanel field, so even an edit that restores the
         * original value leaves the factory marked modified.
         */
        public void keyTyped(KeyEvent ke) {
            storeNode.m_modified = true;
            storeNode.cfUpdateButton.setEnabled(true);
        }
    }

    static class FactoryMouseListener extends MouseAdapter {
        private final StoreNode storeNode;
        
        FactoryMouseListener(StoreNode storeNode) {
            this.storeNode = storeNode;
        }
        
        /**
         * Clicks on fields other than check boxes mark the data modified but leave Update as it
         * was; a typed key or a check-box click is needed to enable it.
         */
        public void mouseClicked(MouseEvent me) {
            storeNode.m_modified = true;
            if (me.getSource() instanceof JCheckBox) {
                storeNode.cfUpdateButton.setEnabled(true);
            }
        }
    }

}
