/*
 * Keeps the JMS messages a consumer receives in a one-column table and shows the selected
 * message's details beneath it. The OnMessage listener wraps each incoming message in a
 * MessageHelper and appends it on the Swing event thread, dropping the oldest row past
 * StaticConstants.MAX_MSGS. UI builds the panel: the table, Delete and Acknowledge buttons, and a
 * view area that holds either disabled placeholder tabs or a reused message panel. The node's
 * fields (model, table, buttons, selectedRow, cached panels) are state shared by the listener, the
 * UI and its action handlers. Subclasses supply the label, child policy, topic-versus-queue flag
 * and closing.
 */
package com.bradetec.mq.gui.testclient;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;

import progress.message.jimpl.MessageConsumer;

/**
 * Holds the table state that OnMessage and UI both read and change; subclasses decide how the node
 * is labelled, whether it has children, whether its session is a topic session and how it closes.
 */
abstract class ConsumerNode
    extends DefaultMutableTreeNode
{

    /**
     * The tree panel is later the owner of error dialogs, is passed to new message panels, and
     * leads to the test client that reports acknowledgement errors.
     */
    public ConsumerNode(TreePanel parent)
    {
        m_parent = parent;
    }


    abstract public String toString();
     

    abstract public boolean getAllowsChildren();

    /**
     * Copied into every MessageHelper when a message arrives, so the detail panels know which
     * session kind delivered it.
     */
    abstract boolean isTopicSession();

    abstract void close();


    // ----------------------------------------------------------------------
    // Class
    // ----------------------------------------------------------------------

    static final class MessageTableModel
        extends DefaultTableModel
    {

        MessageTableModel(final ConsumerNode node)
        {
            consumerNode = node;
            // The header text comes from prAccessor's resource lookup.
            columnNames = new String[] { prAccessor.getString("Received Messages") };
        }


        public String getColumnName(int column)
        {
            // No range check: any column other than 0 throws ArrayIndexOutOfBoundsException.
            return columnNames[column];
        }

        public int getColumnCount() 
        {
            // Fixed at one column; each row holds a single MessageHelper.
            return 1;
        }

        public boolean isCellEditable(int row, int column)
        {
            // Cells are never editable, so rows change only through OnMessage and OnDelete.
            return false;
        }


        public Class getColumnClass(int columnIndex)
        {
            // Resolves String.class once through classForName and caches it in the static
            // stringClass; later calls return the cached value.
            return (stringClass == null) ? stringClass = classForName("java.lang.String") : stringClass;
        }

        // ----------------------------------------------------------------------
        // Field
        // ----------------------------------------------------------------------

        final String[] columnNames;
        private final ConsumerNode consumerNode;

    }
    
    /**
     * An inner class, so it reaches this node's rowData, table and model directly.
     */
    final class OnMessage
        implements MessageListener
    {
        public void onMessage(Message msg)
        {
            // ignore messages whose destination name starts with '$'
            try
            {
                // A failure reading the destination is shown in a dialog owned by the tree panel
                // and the message is dropped.
                String jmsdest = msg.getJMSDestination().toString();
                if (jmsdest.startsWith("$")) return;
            }
            catch (JMSException ex)
            {
                JOptionPane.showMessageDialog(m_parent,"Error handling incoming message: " + ex.toString());
                return;
            }

            // The helper is built on the delivering thread; only the table changes are deferred to
            // the event thread.
            final MessageHelper helper = new MessageHelper(msg);
            helper.setTopicSession(isTopicSession());
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    // rowData is one shared array reused for every message; addRow copies its
                    // contents into a new row, so reusing it does not overwrite earlier rows.
                    rowData[0] = helper;
                    messageTableModel.addRow(rowData);
                    // The table is allowed one row over the limit before trimming: with a limit of
                    // N, row N+1 triggers removal of row 0, leaving N rows. Selection is cleared
                    // first so the removal does not shift a selected index onto another message.
                    if(messageTable.getRowCount() > StaticConstants.MAX_MSGS)
                    {
                        messageTable.clearSelection();
                        messageTableModel.removeRow(0);
                    }
                }
            });
        }
    }

    // ----------------------------------------------------------------------
    // Class
    // ----------------------------------------------------------------------

    static final class UI
        extends JPanel
    {

        // ----------------------------------------------------------------------
        // Nested
        // ----------------------------------------------------------------------

        final class OnDelete
            implements ActionListener
        {

            /**
             * Builds the list of kept rows now, then replaces the model on the event thread.
             */
            public void actionPerformed(ActionEvent event)
            {
                final Vector dataVect = consumerNode.messageTableModel.getDataVector();
                // One entry for every row that is not selected
                final Object[][] keptRows = new Object[dataVect.size() - consumerNode.messageTable.getSelectedRowCount()][];
                
                // When every row is selected the array is empty and setDataVector below empties
                // the table.
                if(keptRows.length > 0)
                {
                    // Fill the array with the kept rows, from the end backwards
                    for(int row = keptRows.length, i = dataVect.size() - 1;
                        i >= 0; --i)
                    {
                        if(consumerNode.messageTable.isRowSelected(i)) continue;

                        // Only the helper in column 0 is carried over.
                        final Vector eachRow = (Vector) dataVect.elementAt(i);
                        // add the row to the proper array
                        keptRows[--row] = new Object[] { eachRow.elementAt(0) };
                    }
                }

                // setDataVector needs the column names again, so the model's own header text is
                // passed back in.
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                            // Now set the data vector to this array
                        consumerNode.messageTableModel.setDataVector(keptRows, new String[] { consumerNode.messageTableModel.getColumnName(0) });

                        // resize the columns
                        consumerNode.messageTable.sizeColumnsToFit(-1);
                        // No row stays selected once the model is replaced, so both actions are
                        // disabled.
                        consumerNode.deleteButton.setEnabled(false);
                        consumerNode.acknowledgeButton.setEnabled(false);
                    }
                });

                // The view is reset to the placeholder tabs at once rather than through
                // invokeLater.
                viewInsetPanel.removeAll();
                viewInsetPanel.add(new JSeparator(), BorderLayout.NORTH);
                viewInsetPanel.add(tabbedPane, BorderLayout.CENTER);
                viewInsetPanel.validate();
                viewInsetPanel.repaint();
            
            }

        }

        final class OnAcknowledge
            implements ActionListener
        {

            /**
             * Acknowledges every selected message; a JMSException is reported through the test
             * client and the loop goes on with the next row.
             */
            public void actionPerformed(ActionEvent event)
            {
                int[] selectedRows = consumerNode.messageTable.getSelectedRows();
                for(int i = 0; i < selectedRows.length; i++)
                {
                    MessageHelper helper = 
                        (MessageHelper) consumerNode.messageTableModel.getValueAt(selectedRows[i], 0);

                    if(helper != null)
                        try
                        {
                            Message msg = helper.getMessage();
                            msg.acknowledge();
                        }
                        catch(JMSException exc)
                        {
                            consumerNode.m_parent.getTestClient().displayException(exc);
                        }

                }

                // With several rows selected the selection and buttons are reset; a single
                // selected row stays selected so its details remain visible.
                if(selectedRows.length > 1)
                {
                    consumerNode.messageTable.clearSelection();
                    consumerNode.deleteButton.setEnabled(false);
                    consumerNode.acknowledgeButton.setEnabled(false);
                }

            }

        }


        // ----------------------------------------------------------------------
        // Constructor
        // ----------------------------------------------------------------------

        UI(final ConsumerNode node)
        {
            // Wires the node's own table and buttons; the listeners added here act on those shared
            // fields.
            this.consumerNode = node;

            // viewInsetPanel holds either the placeholder tabs or the panel of the selected
            // message.
            viewInsetPanel = new JPanel(new BorderLayout(8, 8));
            tabbedPane = new JTabbedPane();

            JPanel buttonPanel = new JPanel();
            // Mnemonics are set only when StaticConstants.showMnemonics is on.
            if(StaticConstants.showMnemonics)
                node.deleteButton.setMnemonic('d');
            // Both buttons start disabled; the selection listener enables them.
            node.deleteButton.setEnabled(false);
            node.deleteButton.addActionListener(new ConsumerNode.UI.OnDelete());
            buttonPanel.add(node.deleteButton);

            if(StaticConstants.showMnemonics)
                node.acknowledgeButton.setMnemonic('a');
            node.acknowledgeButton.setEnabled(false);
            node.acknowledgeButton.addActionListener(new ConsumerNode.UI.OnAcknowledge());
            buttonPanel.add(node.acknowledgeButton);

            JPanel buttonPanelYWrapper = new JPanel(new BorderLayout());
            buttonPanelYWrapper.add(buttonPanel, BorderLayout.EAST);

            // Multiple-interval selection lets Delete and Acknowledge act on any set of rows.
            node.messageTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            node.messageTable.setPreferredScrollableViewportSize(new Dimension(85, 85));

            ListSelectionModel listSelectionModel = node.messageTable.getSelectionModel();
            listSelectionModel.addListSelectionListener(new ListSelectionListener()
            {

                // Drives the buttons, selectedRow and the content of the view area from the
                // current selection.
                public void valueChanged(ListSelectionEvent event)
                {
                    ListSelectionModel listModel = (ListSelectionModel) event.getSource();
                    if(!listModel.isSelectionEmpty())
                    {
                        node.deleteButton.setEnabled(true);
                        node.acknowledgeButton.setEnabled(true);
                        // selectedRow takes the lowest selected index; -1 means no row or several
                        // rows.
                        node.selectedRow = listModel.getMinSelectionIndex();
                       
                        // if more than one row is selected, reset the display
                        // to the empty tabs
                        if (node.selectedRow != listModel.getMaxSelectionIndex())
                        {
                            node.selectedRow = -1;
                            viewInsetPanel.removeAll();
                            viewInsetPanel.add(new JSeparator(), BorderLayout.NORTH);
                            viewInsetPanel.add(tabbedPane, BorderLayout.CENTER);
                            viewInsetPanel.validate();
                            viewInsetPanel.repaint();
                        }   
                        else 
                        {
                            MessageHelper helper = 
                                (MessageHelper)node.messageTableModel.getValueAt(node.selectedRow,  0);

                            // Keeps whichever tab (Header, Properties, Body) the last shown panel
                            // had open, so moving to another message stays on that tab.
                            final int panelIndex = (node.m_lastMessgePanel == null) ? 0 : node.m_lastMessgePanel.tabbedPane.getSelectedIndex();
                            // A null helper leaves the view area as it is.
                            if(helper != null)
                            {
                                viewInsetPanel.removeAll();

                                final MessagePanel panel;
                                Message currentMessage = helper.getMessage();
                                
                                // Base messages and typed messages use different panels
                                if (helper.isBaseMessageType())
                                {
                                    // Reuse the base message panel as long as possible
                                    if (node.m_baseMessagePanel == null)
                                    {
                                        // Created and laid out once with getUI(false); later
                                        // selections only repopulate it.
                                        node.m_baseMessagePanel = new MessagePanel(node.m_parent,helper,false,helper.isTopicSession());
                                        node.m_baseMessagePanel.getUI(false);
                                    }
                                    panel = node.m_baseMessagePanel;
                                }
                                else
                                {
                                    // Reuse TypedMessagePanel as long as possible
                                    if (node.m_typedMessagePanel == null)
                                    {
                                        node.m_typedMessagePanel = new TypedMessagePanel(node.m_parent,helper,false,helper.isTopicSession());
                                        node.m_typedMessagePanel.getUI(false);
                                    }
                                    panel = node.m_typedMessagePanel;
                                }

                                // The panel is filled with the current message before it is added
                                // to the view.
                                panel.repopulate(currentMessage,false,helper.isTopicSession());
                                
                                // The panel is added on the event thread, and only then recorded
                                // as the last panel shown.
                                SwingUtilities.invokeLater(new Runnable()
                                {
                                    public void run()
                                    {
                                        viewInsetPanel.add(new JSeparator(), BorderLayout.NORTH);
                                        panel.tabbedPane.setSelectedIndex(panelIndex);
                                        viewInsetPanel.add(panel.ui, BorderLayout.CENTER);
                                        viewInsetPanel.validate();
                                        viewInsetPanel.repaint();
                                        node.m_lastMessgePanel = panel;
                                    }

                                });

                            }

                        }

                    } 
                    else 
                    {
                        // An empty selection restores the placeholder tabs and disables both
                        // actions.
                        viewInsetPanel.removeAll();
                        viewInsetPanel.add(new JSeparator(), BorderLayout.NORTH);
                        viewInsetPanel.add(tabbedPane, BorderLayout.CENTER);
                        viewInsetPanel.validate();
                        viewInsetPanel.repaint();
                        node.deleteButton.setEnabled(false);
                        node.acknowledgeButton.setEnabled(false);
                        node.selectedRow = -1;
                    }
                }

            });

            // The table and button row go at the top, the detail view fills the rest.
            JScrollPane messageTableScroll = new JScrollPane(node.messageTable);
            JPanel messagePanel = new JPanel(new BorderLayout());
            messagePanel.add(messageTableScroll, BorderLayout.CENTER);
            messagePanel.add(buttonPanelYWrapper, BorderLayout.SOUTH);
            // Placeholder tabs hold empty panels and are disabled; they show whenever one single
            // message is not selected.
            tabbedPane.add(prAccessor.getString("Header"), new JPanel());
            tabbedPane.add(prAccessor.getString("Properties"), new JPanel());
            tabbedPane.add(prAccessor.getString("Body"), new JPanel());
            tabbedPane.setEnabled(false);
            viewInsetPanel.add(new JSeparator(), BorderLayout.NORTH);
            viewInsetPanel.add(tabbedPane, BorderLayout.CENTER);
            setLayout(new BorderLayout(4, 4));
            // The panel keeps at least StaticConstants.MIN_UI_DIMENSIONS.
            setMinimumSize(StaticConstants.MIN_UI_DIMENSIONS);
            setBorder(new EmptyBorder(5, 5, 5, 5));
            add(messagePanel, BorderLayout.NORTH);
            add(viewInsetPanel, BorderLayout.CENTER);
        }


        /**
         * Its content is swapped on every selection change.
         */
        JPanel viewInsetPanel;
        /**
         * The disabled placeholder tabs, added back whenever no single message is shown.
         */
        JTabbedPane tabbedPane;
        final ConsumerNode consumerNode;

    }


    // ----------------------------------------------------------------------
    // Class methods
    // ----------------------------------------------------------------------

    // Looks up a class by name, reporting a missing class as NoClassDefFoundError
    static Class classForName(String className)
    {
        // Called by getColumnClass to resolve java.lang.String.
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException exc)
        {
            throw new NoClassDefFoundError(exc.getMessage());
        }
    }


    // ----------------------------------------------------------------------
    // Class field
    // ----------------------------------------------------------------------

    static Class stringClass;


    // ----------------------------------------------------------------------
    // Fields
    // ----------------------------------------------------------------------

    TreePanel m_parent;
    private MessageConsumer consumer = null;
    /**
     * Created at field initialisation, before the constructor body runs, with this node passed in.
     */
    MessageTableModel messageTableModel = new MessageTableModel(this);
    JTable messageTable = new JTable(messageTableModel);
    /**
     * -1 when nothing or several rows are selected; otherwise the single selected row.
     */
    int selectedRow = -1;
    /**
     * One-slot buffer filled with each new helper before addRow copies it.
     */
    private Object[] rowData = new Object[1];
    /**
     * Shared by the UI and its handlers; only the selection listener enables it.
     */
    JButton deleteButton = new JButton(prAccessor.getString("Delete"));
    JButton acknowledgeButton = new JButton(prAccessor.getString("Acknowledge"));
    /**
     * The panel last placed in the view, read for its selected tab index.
     */
    MessagePanel m_lastMessgePanel = null;
    /**
     * Created lazily on the first base-type message and reused after that.
     */
    MessagePanel m_baseMessagePanel = null;
    /**
     * Created lazily on the first typed message and reused after that.
     */
    MessagePanel m_typedMessagePanel = null;
}
