/*
 * Tree node for the message brokers that also owns a Swing panel listing prior connections and a
 * form for new ones. UI(fileName) records the prior-connections file and builds the panel on a
 * low-priority daemon thread; run loads the file into the table model, wires the listeners and
 * finally makes the panel the node's user object. ConnectionTableModel listens to tree events: an
 * inserted broker child marks its row connected or appends a new row, and a removed child is
 * marked disconnected later on the event thread. Column 0 holds the connected flag, columns 1 to 3
 * host, Connect ID and user, and the node vector holds the connected child for each row, or null,
 * index for index with the table.
 */
package com.bradetec.mq.gui.testclient;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;

//---------------------------------------------------------------------------------------*

final class BrokersNode extends DefaultMutableTreeNode {

    //-----------------------------------------------------------------------------------*

    public BrokersNode(TreePanel parent) {

        // Field initializers, including the table model, table and m_ui, have already run here, so
        // m_parent is only set after the panel object exists; run uses it later when the panel is
        // built.
        m_parent = parent ;
    }

    //-----------------------------------------------------------------------------------*

    public String toString() {
        return prAccessor.getString("Message Brokers") ;
    }

    //-----------------------------------------------------------------------------------*

    public boolean getAllowsChildren() {
        // An empty node allows no children, so a JTree shows it as a leaf until a broker child is
        // attached.
        return getChildCount() > 0 ;
    }

    //-----------------------------------------------------------------------------------*

    void UI(String fileName) {

        // Must be set before the thread starts, because run reads this path through
        // getPriorConnections.
        priorCon = fileName ;
        Thread thread    = new Thread(m_ui) ;
        thread.setPriority(Thread.MIN_PRIORITY) ;
        thread.setDaemon(true) ;
        // Until run finishes the user object is this thread; at the end of run it is replaced by
        // the panel.
        setUserObject(thread) ;
        thread.start() ;
    }

    //===================================================================================*

    static final class UI extends JPanel implements Runnable {

        private JButton connectButton ;
        private JButton clearButton ;
        /**
         * Owning node; every listener in this panel reads and writes shared state through it.
         */
        final BrokersNode brokersNode ;

        //-------------------------------------------------------------------------------*

        UI(BrokersNode tNode) {

            brokersNode      = tNode ;
            // connectButton is later passed to createConnection along with the entered values.
            connectButton    = new JButton(prAccessor.getString("Connect")) ;
            clearButton      = new JButton(prAccessor.getString("Clear")) ;
        }

        //-------------------------------------------------------------------------------*

        public void run() {

            JPanel labelPanel = new JPanel() ;
            labelPanel.setLayout(new GridLayout(4, 1 ) ) ;
            labelPanel.add(new JLabel(prAccessor.getString("Broker Host: "))) ;
            labelPanel.add(new JLabel(prAccessor.getString("Connect ID: "))) ;
            labelPanel.add(new JLabel(prAccessor.getString("User: "))) ;
            labelPanel.add(new JLabel(prAccessor.getString("Password: "))) ;

            JPanel fieldPanel = new JPanel() ;
            fieldPanel.setLayout(new GridLayout(4, 1 )) ;
            fieldPanel.add(brokersNode.hostField) ;
            fieldPanel.add(brokersNode.appidField) ;
            fieldPanel.add(brokersNode.uidField) ;
            fieldPanel.add(brokersNode.passwordField) ;

            JPanel inputPanel = new JPanel() ;
            inputPanel.setBorder(new EmptyBorder(5, 5, 5, 5 )) ;
            inputPanel.setLayout(new BorderLayout()) ;
            inputPanel.add(labelPanel, BorderLayout.WEST) ;
            inputPanel.add(fieldPanel, BorderLayout.CENTER) ;

            JPanel buttonPanel = new JPanel() ;
            buttonPanel.setBorder(new EmptyBorder(5, 5, 5, 5 )) ;
            buttonPanel.setLayout(new GridLayout(4, 1 )) ;
            if (StaticConstants.showMnemonics) {
                connectButton.setMnemonic('c') ;
            }
            connectButton.addActionListener(new OnConnect()) ;
            buttonPanel.add(connectButton) ;
            buttonPanel.add(Box.createGlue()) ;
            buttonPanel.add(Box.createGlue()) ;
            if (StaticConstants.showMnemonics) {
                clearButton.setMnemonic('l') ;
            }
            clearButton.addActionListener(new OnClear()) ;
            buttonPanel.add(clearButton) ;

            JPanel newConnectionPanel = new JPanel(new BorderLayout()) ;
            newConnectionPanel.setBorder(new TitledBorder( new SoftBevelBorder(BevelBorder.LOWERED),
                                                           prAccessor.getString("New Connections"))) ;
            newConnectionPanel.add(inputPanel, BorderLayout.CENTER) ;
            newConnectionPanel.add(buttonPanel, BorderLayout.EAST)  ;


            // Fills the table from the saved file and pushes one null into node per row, so both
            // are populated before the listeners are attached and the table is shown.
            brokersNode.getPriorConnections() ;

            brokersNode.connectionTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION) ;
            // Selection fills the entry fields and sets which of Disconnect or Remove is enabled.
            brokersNode.connectionTable.getSelectionModel().addListSelectionListener(new BrokersNode$1(this)) ;
            // Handles Tab (under the workaround flag) and Delete on the table.
            brokersNode.connectionTable.addKeyListener(new BrokersNode$2(this)) ;

            JScrollPane scrollPane = new JScrollPane(brokersNode.connectionTable) ;

            JPanel tablePanel = new JPanel(new BorderLayout(10, 10)) ;
            tablePanel.setBorder(new EmptyBorder(5, 2, 0, 2 )) ;
            tablePanel.add(new JSeparator(), BorderLayout.NORTH) ;
            tablePanel.add(scrollPane, BorderLayout.CENTER) ;

            JPanel centerPanel = new JPanel(new BorderLayout()) ;
            centerPanel.add(tablePanel, BorderLayout.CENTER) ;

            JPanel actionPanel = new JPanel() ;
            if (StaticConstants.showMnemonics) {
                brokersNode.disconnectButton.setMnemonic('d') ;
            }
            // Disconnect and Remove both start disabled and are only enabled by a row selection or
            // a connection event on the selected row.
            brokersNode.disconnectButton.setEnabled(false) ;
            brokersNode.disconnectButton.addActionListener(new OnDisconnect()) ;
            actionPanel.add(brokersNode.disconnectButton) ;
            if (StaticConstants.showMnemonics) {
                brokersNode.removeButton.setMnemonic('r') ;
            }
            brokersNode.removeButton.setEnabled(false) ;
            brokersNode.removeButton.addActionListener(new OnRemove()) ;
            actionPanel.add(brokersNode.removeButton) ;

            JPanel southPanel = new JPanel(new BorderLayout()) ;
            southPanel.add(actionPanel, BorderLayout.EAST) ;
            centerPanel.add(southPanel, BorderLayout.SOUTH) ;

            setLayout(new BorderLayout(5, 5 )) ;
            setMinimumSize(StaticConstants.MIN_UI_DIMENSIONS) ;

            setBorder(new EmptyBorder(5, 5, 0, 5 )) ;
            add(newConnectionPanel, BorderLayout.NORTH) ;
            add(centerPanel, BorderLayout.CENTER) ;

            // Set the maximum Connected column width to 80
            brokersNode.connectionTable.getColumn(brokersNode.connectionTable.getColumnName(0)).setMaxWidth(80) ;
            brokersNode.m_parent.getTestClient().applyDefaultLookAndFeel(brokersNode.connectionTable) ;

            // Swapping the user object from the starting thread to this panel marks the panel as
            // built.
            brokersNode.setUserObject(this) ;
         }

        // Nested classes associated with this class ------------------------------------*

        final class OnClear implements ActionListener {

            /**
             * Clears only the form; the table, selection and buttons are left as they are.
             */
            public void actionPerformed(ActionEvent event) {

                brokersNode.hostField.setText("") ;
                brokersNode.appidField.setText("") ;
                brokersNode.uidField.setText("") ;
                brokersNode.passwordField.setText("") ;
            }
        }

        //-------------------------------------------------------------------------------*

        final class OnConnect implements ActionListener {

            /**
             * Checks the form, rejects an already connected duplicate and hands the values to
             * createConnection; no table row is added here, as rows are only added in
             * treeNodesInserted.
             */
            public void actionPerformed(ActionEvent event) {

                String host = brokersNode.hostField.getText() ;
                if (host.length() == 0) {
                    JOptionPane.showMessageDialog(brokersNode.m_parent.getFrame(),
                                                  prAccessor.getString("Please enter a broker host."),
                                                  StaticConstants.ALERT,
                                                  JOptionPane.ERROR_MESSAGE) ;
                    return ;
                }

                String appid = brokersNode.appidField.getText() ;
                if (appid.length() == 0) {
                    JOptionPane.showMessageDialog(brokersNode.m_parent.getFrame(),
                                                  prAccessor.getString("Please enter a Connect ID."),		
                                                  StaticConstants.ALERT,
                                                  JOptionPane.ERROR_MESSAGE) ;
                    return ;
                }

                // Any of *, #, $ or . in the Connect ID is refused; '.' is also the separator
                // between Connect ID and user in the host:appid.uid prefix that rows are matched
                // by.
                if (appid.indexOf("*") > -1 || appid.indexOf("#") > -1 ||
                    appid.indexOf("$") > -1 || appid.indexOf(".") > -1) {

                    JOptionPane.showMessageDialog(brokersNode.m_parent.getFrame(),
                                                  prAccessor.getString("Connect ID contains invalid characters."),
                                                  StaticConstants.ALERT,
                                                  JOptionPane.ERROR_MESSAGE) ;
                    return ;
                }

                String uid = brokersNode.uidField.getText() ;
                String fullURL = getFullURL(host) ;

                for (int i = brokersNode.connectionTable.getRowCount() - 1; i >= 0; i--) {
                    if (fullURL.equals(getFullURL((String) brokersNode.connectionTable.getValueAt(i, 1)))
                        && appid.equals((String) brokersNode.connectionTable.getValueAt(i, 2))
                        && uid.equals((String) brokersNode.connectionTable.getValueAt(i, 3))
                        && ((Boolean) brokersNode.connectionTable.getValueAt(i, 0)).booleanValue()) {

                        JOptionPane.showMessageDialog(brokersNode.m_parent.getFrame(),
                                                      prAccessor.getString("Connection already exists."),
                                                      StaticConstants.ALERT,
                                                      JOptionPane.ERROR_MESSAGE) ;
                        return ;
                    }
                }

                // Priority is raised only around the createConnection call and set back to normal
                // right after it.
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY) ;

                String pwd = new String(brokersNode.passwordField.getPassword()) ;
                brokersNode.m_parent.createConnection( connectButton,
                                            host,
                                            appid,
                                            uid,
                                            pwd,
                                            (Hashtable) brokersNode.connectionsData.get(host + appid + uid)
                                          ) ;

                Thread.currentThread().setPriority(Thread.NORM_PRIORITY) ;
            }

            private String getFullURL(String host) {

                String tempHost = host ;
                String def_protocol = "tcp://" ;
                if (!tempHost.startsWith(def_protocol)) {
                    tempHost = def_protocol + tempHost ;
                    }

                // No port given: append the default one
                StringTokenizer st = new StringTokenizer(tempHost, ":") ;
                if (st.countTokens() == 2) {
                    return tempHost + ":2506" ;
                }

                return tempHost ;
            }
        }

        //-------------------------------------------------------------------------------*

        final class OnDisconnect implements ActionListener {

            public void actionPerformed(ActionEvent event) {

                // selectedRow comes from the selection listener and is -1 when nothing is
                // selected.
                if (brokersNode.selectedRow > -1) {
                    // A non-null node entry is the connected broker child for that row; closing it
                    // is left to the parent panel.
                    if (((BrokerNode) brokersNode.node.elementAt(brokersNode.selectedRow)) != null) {
                        brokersNode.m_parent.closeConnection((BrokerNode) brokersNode.node.elementAt(brokersNode.selectedRow)) ;
                    }
                    else {
                        JOptionPane.showMessageDialog(brokersNode.m_parent.getFrame(),
                                                      prAccessor.getString("You are not connected to the selected broker."),
                                                      StaticConstants.ALERT,
                                                      JOptionPane.ERROR_MESSAGE) ;
                    }
                }
                else {
                    JOptionPane.showMessageDialog(brokersNode.m_parent.getFrame(),
                                                  prAccessor.getString("Select a broker you are connected to."),
                                                  StaticConstants.ALERT,
                                                  JOptionPane.ERROR_MESSAGE) ;
                    return ;
                }
            }
        }

        //-------------------------------------------------------------------------------*

        final class OnRemove implements ActionListener {

            /**
             * Same path as releasing Delete in the table.
             */
            public void actionPerformed(ActionEvent event) {
                removePriorConnection() ;
            }
        }

       //-------------------------------------------------------------------------------*

        final void removePriorConnection() {

           // Only a selected row whose node entry is null, i.e. not connected, can be removed, and
           // only after confirmation; the dialog defaults to No.
           if (brokersNode.selectedRow > -1) {
               if (((BrokerNode) brokersNode.node.elementAt(brokersNode.selectedRow)) == null) {

                    Object[] options = { prAccessor.getString("Yes"),
                                         prAccessor.getString("No") } ;

                    int deleteEntry = JOptionPane.showOptionDialog( brokersNode.m_parent.getFrame(),
                                                                    prAccessor.getString("Remove the selected broker from the Prior Connections table ?"),
                                                                    " " + prAccessor.getString("Remove from table"),
                                                                    JOptionPane.DEFAULT_OPTION,
                                                                    JOptionPane.QUESTION_MESSAGE,
                                                                    null,
                                                                    options,
                                                                    options[1]) ;
                    // Index 0 is Yes; choosing No or closing the dialog leaves the table
                    // unchanged.
                    if (deleteEntry == 0) {  // yes

                        // savePriorConnections rewrites the whole file from the table, so it is
                        // the write after the removal that leaves the row out of the file.
                        brokersNode.savePriorConnections() ;
                        int rowToDelete = brokersNode.selectedRow ;
                        // The table row and the node entry are removed at the same index so the
                        // two stay aligned.
                        brokersNode.connectionTableModel.removeRow(rowToDelete) ;
                        brokersNode.node.removeElementAt(rowToDelete) ;
                        brokersNode.savePriorConnections() ;
                        // With the row gone there is no selection, so both action buttons are
                        // disabled.
                        brokersNode.selectedRow = -1 ;
                        brokersNode.disconnectButton.setEnabled(false) ;
                        brokersNode.removeButton.setEnabled(false) ;
                    }
                }
                else {
                        JOptionPane.showMessageDialog( brokersNode.m_parent.getFrame(),
                                prAccessor.getString("The broker must be disconnected before\nit can be removed from the table."),
                                StaticConstants.ALERT,
                                JOptionPane.ERROR_MESSAGE
                             ) ;
                }
            }
            else {
                    JOptionPane.showMessageDialog( brokersNode.m_parent.getFrame(),
                                                   prAccessor.getString("Select a broker you are not connected to."),
                                                   StaticConstants.ALERT,
                                                   JOptionPane.ERROR_MESSAGE
                                                 ) ;
            }
        }
    }

    //===================================================================================*

    static final class ConnectionTableModel extends DefaultTableModel implements TreeModelListener {

        /**
         * Sample values whose classes getColumnClass reports, making column 0 a Boolean column and
         * the rest String columns.
         */
        final Object[] columnClass ;
        final String[] columnNames ;
        final BrokersNode brokersNode ;

        //-------------------------------------------------------------------------------*

        ConnectionTableModel(BrokersNode node) {

            brokersNode = node ;
            columnClass = new Object[]{ new Boolean(false), new String(), new String(), new String() } ;
            columnNames = new String[]{ prAccessor.getString("Connected"),
                                        prAccessor.getString("Broker Host"),
                                        prAccessor.getString("Connect ID"),
                                        prAccessor.getString("User")
                                      } ;
        }

        //-------------------------------------------------------------------------------*

        public String getColumnName(int index) {
            return columnNames[index] ;
        }

        //-------------------------------------------------------------------------------*

        public int getColumnCount() {
            return columnNames.length ;
        }

        //-------------------------------------------------------------------------------*

        public boolean isCellEditable(int row, int col) {
                // Cells are read-only; the table only changes through tree events, loading and
                // removal.
                return false ;
        }

        //-------------------------------------------------------------------------------*

        public Class getColumnClass(int index) {
            // Returns Boolean for column 0, which JTable renders as a check box.
            return columnClass[index].getClass() ;
        }

        //-------------------------------------------------------------------------------*

        public void treeNodesChanged(TreeModelEvent event) {

            // No action is taken for changed nodes.
            if (event.getTreePath().getLastPathComponent() == brokersNode) {
            }
        }

        //-------------------------------------------------------------------------------*

        public void treeNodesInserted(TreeModelEvent event) {

            // Stays true when no existing row matches the inserted child, in which case a new row
            // is added below.
            boolean duplicate = true ;

            // Only children added directly under this node count, and only the first child of each
            // event is handled.
            if (event.getTreePath().getLastPathComponent() == brokersNode) {

                for (int i = 0; (i < brokersNode.connectionTableModel.getRowCount()); i++) {
                    // Matches by the prefix host:appid.uid of the child's name, e.g. row (h1, APP,
                    // u) gives h1:APP.u; the loop does not stop, so every row with a matching
                    // prefix is marked.
                    if (event.getChildren()[0].toString().startsWith( brokersNode.connectionTableModel.getValueAt(i, 1).toString() + ":" +
                                                                      brokersNode.connectionTableModel.getValueAt(i, 2).toString() + "." +
                                                                      brokersNode.connectionTableModel.getValueAt(i, 3).toString()
                                                                    )
                       )
                    {
                        // Marks the row connected and stores the child at the same index in node,
                        // which Disconnect later uses.
                        brokersNode.connectionTableModel.setValueAt(new Boolean(true), i, 0) ;
                        brokersNode.node.setElementAt(event.getChildren()[0], i) ;

                        duplicate = false ;

                        // Buttons change only when the affected row is selected, matching what the
                        // selection listener would set.
                        if (i == brokersNode.selectedRow) {
                            brokersNode.disconnectButton.setEnabled(true) ;
                            brokersNode.removeButton.setEnabled(false) ;
                        }
                    }
                }

                if (duplicate   ) {
                    // The file is first rewritten from the current table, then addPriorConnection
                    // appends the new row, so the file ends with the new connection last and no
                    // transport data for it.
                    brokersNode.savePriorConnections() ;
                    // rowData is a shared scratch array also filled by getPriorConnections.
                    brokersNode.rowData[0] = new Boolean(true) ;
                    // The child is cast to BrokerNode to read its host, Connect ID and user.
                    brokersNode.rowData[1] = ((BrokerNode) event.getChildren()[0]).host ;
                    brokersNode.rowData[2] = ((BrokerNode) event.getChildren()[0]).appid ;
                    brokersNode.rowData[3] = ((BrokerNode) event.getChildren()[0]).uid ;
                    brokersNode.connectionTableModel.addRow(brokersNode.rowData) ;
                    brokersNode.node.addElement(event.getChildren()[0]) ;
                    brokersNode.addPriorConnection()  ;
                }
            }
        }

        //-------------------------------------------------------------------------------*

        public void treeNodesRemoved(TreeModelEvent event) {

            if (event.getTreePath().getLastPathComponent() == brokersNode) {

                // The name is taken now, while the event is at hand; matching and resetting rows
                // happen later on the Swing event thread.
                String curValue = event.getChildren()[0].toString() ;

                SwingUtilities.invokeLater(new BrokersNode$3(this, curValue)) ;

            }
        }
        //-------------------------------------------------------------------------------*

        public void treeStructureChanged(TreeModelEvent event) {

            // No action is taken for structure changes.
            if (event.getTreePath().getLastPathComponent() == brokersNode) {
            }
        }
    }

    //-----------------------------------------------------------------------------------*

    private void getPriorConnections() {

        // Each line reads as host;"appid";"uid" followed by optional ;-separated transport
        // entries; a missing or empty file leaves the table empty, and any exception is shown
        // through displayException.
        try {
            File file = new File(priorCon) ;
            if (file.exists() == false) {
                return ;
            } ;

            FileInputStream fis = new FileInputStream(file) ;
            // The buffer is sized from available() and filled by a single read.
            byte[] b = new byte[fis.available()] ;
            if (b.length == 0) {
                fis.close() ;
                return ;
            }

            fis.read(b) ;
            fis.close() ;

            // Splitting on both \n and \r means CRLF line ends and blank lines give no empty rows.
            StringTokenizer rows = new StringTokenizer(new String(b), "\n\r") ;

            while(rows.hasMoreTokens()) {

                String aRow = rows.nextToken() ;
                StringTokenizer aColumn = new StringTokenizer(aRow, ";") ;

                rowData[0] = new Boolean(false) ;
                // Every loaded row starts as not connected.
                rowData[1] = aColumn.nextToken() ;

                // Quotes are stripped: "APP" becomes APP, and "" gives no token, so the value is
                // an empty string.
                StringTokenizer str = new StringTokenizer(aColumn.nextToken(), "\"") ;
                rowData[2]= str.hasMoreTokens() ? str.nextToken() : "" ;

                str = new StringTokenizer(aColumn.nextToken(), "\"") ;
                rowData[3]= str.hasMoreTokens() ? str.nextToken() : "" ;
                connectionTableModel.addRow(rowData) ;

                Hashtable transportData = new Hashtable(10) ;
                while (aColumn.hasMoreTokens()) {
                    String transportRow = aColumn.nextToken() ;
                    StringTokenizer transportInfo = new StringTokenizer(transportRow, ",") ;
                    if (transportInfo.hasMoreTokens()) {
                        // Each entry is keyed by its first comma-separated token and stored whole,
                        // e.g. tcp,a,b is stored under tcp; a later entry with the same key
                        // replaces the earlier one.
                        transportData.put(transportInfo.nextToken(), transportRow) ;
                    }
                }
                // Key is host, Connect ID and user joined with no separator, the same key used by
                // OnConnect and savePriorConnections.
                connectionsData.put((String) rowData[1] + (String) rowData[2] + (String) rowData[3], transportData) ;

                // A null placeholder keeps node aligned with the table and marks the row as not
                // connected.
                node.addElement(null) ;
            }
        } catch (Exception e) {
            m_parent.getTestClient().displayException(e) ;
        }
    }

    //-----------------------------------------------------------------------------------*

    private synchronized void savePriorConnections() {

        // Rewrites the whole file from the table in the format getPriorConnections reads,
        // truncating what was there before; the method is synchronized on this node.
        try {
            PrintWriter outputStream = new PrintWriter(new FileWriter(priorCon)) ;

            for (int i = 0; i < connectionTableModel.getRowCount(); i++) {

                outputStream.print( connectionTableModel.getValueAt(i, 1).toString()
                                                + ";\""
                                                + connectionTableModel.getValueAt(i, 2).toString()
                                                + "\";\""
                                                + connectionTableModel.getValueAt(i, 3).toString()
                                                + "\"") ;

                Hashtable transportData = (Hashtable) connectionsData.get( connectionTableModel.getValueAt(i, 1).toString()
                                                                               + connectionTableModel.getValueAt(i, 2).toString()
                                                                               + connectionTableModel.getValueAt(i, 3).toString()
                                                                              ) ;

                if (transportData != null) {
                    Enumeration e = transportData.elements() ;
                    // The leading ';' separates the quoted user from the first entry, e.g.
                    // broker1;"APP";"user";tcp,a;, and each entry is followed by its own ';'.
                    if (e.hasMoreElements()) {
                        outputStream.print(";") ;
                    }

                    // Entries come out in Hashtable enumeration order, which need not match the
                    // order they were read in.
                    while (e.hasMoreElements()) {
                        outputStream.print((String) e.nextElement() + ";") ;
                    }
                }

                outputStream.print(StaticConstants.LINE_SEPARATOR) ;
            }

            outputStream.close() ;
        } catch (Exception e) {
            m_parent.getTestClient().displayException(e) ;
        }
    }

    //-----------------------------------------------------------------------------------*

    private void addPriorConnection() {

        try {
            // Opens the file for appending the table's last row only, in the same field format but
            // with no transport entries.
            RandomAccessFile file = new RandomAccessFile(priorCon, "rw") ;
            file.seek(file.length()) ;

            // The newest row is the last one, because treeNodesInserted calls this right after
            // addRow.
            int i = connectionTableModel.getRowCount() - 1 ;

            // writeBytes keeps only the low eight bits of each char.
            file.writeBytes(connectionTableModel.getValueAt(i, 1).toString()
                            + ";\""
                            + connectionTableModel.getValueAt(i, 2).toString()
                            + "\";\""
                            + connectionTableModel.getValueAt(i, 3).toString()
                            + "\""
                            + StaticConstants.LINE_SEPARATOR) ;

            file.close() ;
        } catch (Exception e) {
            m_parent.getTestClient().displayException(e) ;
        }
    }

    //-------------------------------- Fields -----------------------------------------*

    private Hashtable connectionsData = new Hashtable(10) ;
    /**
     * Scratch row of four cells, refilled before each addRow.
     */
    private Object[] rowData = new Object[4] ;
    /**
     * Index of the selected table row, or -1 when none is selected.
     */
    int selectedRow = -1 ;
    /**
     * Per-row connected broker child, or null when disconnected; its indexes must stay in step
     * with the table rows.
     */
    Vector node = new Vector() ;
    /**
     * Declared before connectionTable, which is built from it when the fields are initialized.
     */
    public ConnectionTableModel connectionTableModel = new ConnectionTableModel(this) ;
    JTable connectionTable = new JTable(connectionTableModel) ;
    JTextField hostField = new JTextField("", 14) ;
    JTextField appidField = new JTextField("", 14) ;
    JTextField uidField = new JTextField("", 14) ;
    JPasswordField passwordField = new JPasswordField("", 14) ;
    JButton disconnectButton = new JButton(prAccessor.getString("Disconnect")) ;
    JButton removeButton = new JButton(prAccessor.getString("Remove")) ;
    /**
     * Path of the prior-connections file, set by UI(String).
     */
    private String priorCon ;

    //-------------------------------- Nested objects ---------------------------------*

    public UI m_ui = new UI(this) ;
    /**
     * Parent panel that supplies the frame and test client and opens and closes connections.
     */
    TreePanel m_parent ;
}

//-----------------------------------------------------------------------------------*
//------------------------------------------- EOF --------------------------------------
