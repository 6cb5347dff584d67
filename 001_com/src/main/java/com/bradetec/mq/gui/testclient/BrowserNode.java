/*
 * Represents one JMS queue browser as a tree node whose user object is a Swing panel for paging
 * through the queue's messages. The constructor only checks that a browser can be opened for the
 * queue and selector. The First button opens the real browser and its enumeration, and Next and
 * Last keep reading from that same enumeration through displayMessages. Each read fills a
 * one-column table of MessageHelper rows capped at the buffer size. Selecting exactly one row
 * shows that message in a detail panel that is built once per message kind and then reused. The
 * node and its UI share the browser, enumeration, selected row and panel fields.
 */
package com.bradetec.mq.gui.testclient;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.QueueBrowser;
import javax.jms.QueueSession;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;

final class BrowserNode extends DefaultMutableTreeNode
{
	TreePanel m_parent = null;
    private QueueSession session = null;
    /**
     * Stays null until First is pressed. It is replaced on every First press and closed once its
     * enumeration runs out.
     */
    private QueueBrowser browser = null;
    private String queue = null;
    private String messageSelector = null;
    MessageTableModel messageTableModel = new MessageTableModel(this);
    private JTable messageTable = new JTable(messageTableModel);         
    /**
     * Index of the single selected table row, or -1 when nothing is selected, several rows are
     * selected, or the table was just reloaded.
     */
    int selectedRow = -1;
    /**
     * One-slot buffer reused for every addRow call. DefaultTableModel copies its elements into a
     * new row, so each row keeps its own MessageHelper.
     */
    private Object rowData[] = new Object[1];
    /**
     * Enumeration from the current browser, shared by First, Next and Last. It is null until First
     * runs, which is why Next and Last start disabled.
     */
    private Enumeration msgs = null;
    /**
     * The detail panel shown most recently. Its selected tab index is carried over to the next
     * panel shown.
     */
    MessagePanel m_lastMessgePanel = null;
    MessagePanel m_baseMessagePanel = null;
    MessagePanel m_typedMessagePanel = null;

    /**
     * Throws JMSException if the session cannot create a browser for this queue and selector. The
     * caller then gets no node.
     */
    BrowserNode(TreePanel parent, QueueSession session, String queue, String messageSelector) throws JMSException 
    {
        m_parent = parent;
        this.session = session;
        this.queue = queue;
        this.messageSelector = messageSelector;
        // The browser is opened and closed at once, only so that a bad queue name or selector is
        // reported here. Reading uses a fresh browser made by First.
        QueueBrowser aBrowser = session.createBrowser(session.createQueue(queue), messageSelector);
        aBrowser.close();
        super.setUserObject(new BrowserNode.UI(this));
    }       
                               
    public String toString()
    {
        return queue;
    }
    
    /**
     * Reports false while there are no children, so the tree draws this node as a leaf.
     */
    public boolean getAllowsChildren()
    {
        return ((getChildCount() > 0)?true:false);
    }
        
    /**
     * Closes only the current browser. The msgs enumeration is left as it is until First replaces
     * it.
     */
    void close()
    {
        try
        { 
            if (browser != null)
                browser.close();
        }
        catch(JMSException jmsex)
        {
           JOptionPane.showMessageDialog(m_parent, "Error closing the browser: " + jmsex.toString());
        }
        catch (NullPointerException nex)
        {
            System.out.println("null pointer exception!");
        }
    }  
          
    static final class UI extends JPanel
    {
        final BrowserNode browserNode;
        JPanel viewInsetPanel;
        JTabbedPane tabbedPane;
        JTextField bufferSize;
        JButton firstButton, nextButton, lastButton;
        
        /**
         * Next and Last start disabled and are enabled by displayMessages only while the
         * enumeration still has messages. First is always available.
         */
        UI(final BrowserNode browserNode) 
        {
            this.browserNode = browserNode;

            viewInsetPanel = new JPanel(new BorderLayout(8, 8));
	        tabbedPane = new JTabbedPane();        
            
            firstButton = new JButton(Images.FIRST_IMAGE); 
            nextButton = new JButton(Images.NEXT_IMAGE);
            lastButton = new JButton(Images.LAST_IMAGE);   
            JPanel sp = new JPanel();
            JLabel label = new JLabel(prAccessor.getString("Buffer Size (msgs):"));            
            sp.add(label);
            // The buffer size field starts at StaticConstants.MAX_MSGS. It is read again on every
            // page through bufferSize().
            bufferSize = new JTextField(new Integer(StaticConstants.MAX_MSGS).toString());
            bufferSize.setPreferredSize(new Dimension(bufferSize.getPreferredSize().width + 8, bufferSize.getPreferredSize().height)); 
            sp.add(bufferSize);
            firstButton.setPreferredSize(new Dimension(30, 25));
            firstButton.addActionListener(new First());    
            sp.add(firstButton); 
            nextButton.setDisabledIcon(Images.DISABLED_NEXT_IMAGE);
            nextButton.setPreferredSize(new Dimension(30, 25));
            nextButton.addActionListener(new Next());
            nextButton.setEnabled(false);
            sp.add(nextButton);
            lastButton.setDisabledIcon(Images.DISABLED_LAST_IMAGE);
            lastButton.setPreferredSize(new Dimension(30, 25));
            lastButton.addActionListener(new Last());
            lastButton.setEnabled(false);
            sp.add(lastButton);                   
            JPanel panel2 = new JPanel(new BorderLayout());
            panel2.add(sp, BorderLayout.EAST);

            browserNode.messageTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            browserNode.messageTable.setPreferredScrollableViewportSize(new Dimension(85, 85));        
            // Ask to be notified of selection changes.
            javax.swing.ListSelectionModel rowSM = browserNode.messageTable.getSelectionModel();
            rowSM.addListSelectionListener(new ListSelectionListener()
               {
                  public void valueChanged(ListSelectionEvent e)
                  {
                     //Ignore extra messages.
                     if (e.getValueIsAdjusting()) return;
                        
                     ListSelectionModel lsm = (ListSelectionModel)e.getSource();
                     // With no selection, the detail area falls back to the placeholder tabbed
                     // pane, whose tabs are disabled.
                     if (lsm.isSelectionEmpty()) 
                     {
                        viewInsetPanel.removeAll();
                        viewInsetPanel.add(new JSeparator(), BorderLayout.NORTH);
                        viewInsetPanel.add(tabbedPane, BorderLayout.CENTER);
                        viewInsetPanel.validate();
                        viewInsetPanel.repaint();
                        browserNode.selectedRow = -1;
                     }
                     else 
                     {
                        browserNode.selectedRow = lsm.getMinSelectionIndex();
                        // A multi-row selection also shows the placeholder, because only one
                        // message can be displayed at a time.
                        if (browserNode.selectedRow != lsm.getMaxSelectionIndex())
                        {
                            browserNode.selectedRow = -1;
                            viewInsetPanel.removeAll();
                            viewInsetPanel.add(new JSeparator(), BorderLayout.NORTH);
                            viewInsetPanel.add(tabbedPane, BorderLayout.CENTER);
                            viewInsetPanel.validate();
                            viewInsetPanel.repaint();
                            return;
                        }
                        // Each row's only cell holds the MessageHelper added by displayMessages. A
                        // null cell leaves the detail area as it was.
                        MessageHelper aMessageHelper = (MessageHelper)browserNode.messageTableModel.getValueAt(browserNode.selectedRow, 0); 
                        if (aMessageHelper == null)
                            return;
                        viewInsetPanel.removeAll();

                        final MessagePanel panel;
                        javax.jms.Message msg = aMessageHelper.getMessage();

                        // Base messages and typed messages each get a single panel, created on
                        // first use and then refilled with repopulate for every later selection.
                        // The topic-session flag passed to the constructor comes from the first
                        // helper shown.
                        if (aMessageHelper.isBaseMessageType())
                        {
                            if (browserNode.m_baseMessagePanel == null)
                            {
                                browserNode.m_baseMessagePanel = new MessagePanel(browserNode.m_parent, aMessageHelper, false, aMessageHelper.isTopicSession());
                                browserNode.m_baseMessagePanel.getUI(false);
                            }
                            panel = browserNode.m_baseMessagePanel;
                        }
                        else
                        {                               
                            if (browserNode.m_typedMessagePanel == null)
                            {
                                browserNode.m_typedMessagePanel = new TypedMessagePanel(browserNode.m_parent, aMessageHelper, false, aMessageHelper.isTopicSession());
                                browserNode.m_typedMessagePanel.getUI(false);
                            }
                            panel = browserNode.m_typedMessagePanel;
                        }

                        panel.repopulate(msg, false, aMessageHelper.isTopicSession());
                        // The panel is added in a later event-queue task, after viewInsetPanel has
                        // been emptied. That task also copies the tab index from the previously
                        // shown panel, so the same tab stays open across selections.
                        javax.swing.SwingUtilities.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                viewInsetPanel.add(new JSeparator(), BorderLayout.NORTH);

                                if (browserNode.m_lastMessgePanel != null)
                                {
                                    int index = browserNode.m_lastMessgePanel.tabbedPane.getSelectedIndex();
                                    panel.tabbedPane.setSelectedIndex(index);
                                }

                                viewInsetPanel.add(panel.ui, BorderLayout.CENTER);
                                viewInsetPanel.validate();
                                viewInsetPanel.repaint();
                                browserNode.m_lastMessgePanel = panel;
                            }
                        });
                     }
                  }
               });
            JScrollPane scrollPane = new JScrollPane(browserNode.messageTable);

            JPanel p = new JPanel(new BorderLayout());
            p.add(scrollPane, BorderLayout.CENTER);
            p.add(panel2, BorderLayout.SOUTH);
            
            // Placeholder tabs with empty pages, shown disabled whenever no single message is
            // selected.
            tabbedPane.add(prAccessor.getString("Header"), new JPanel());
            tabbedPane.add(prAccessor.getString("Properties"), new JPanel());
            tabbedPane.add(prAccessor.getString("Body"), new JPanel());
            tabbedPane.setEnabled(false);
            viewInsetPanel.add(new JSeparator(), BorderLayout.NORTH);
            viewInsetPanel.add(tabbedPane, BorderLayout.CENTER);
                              
            setLayout(new BorderLayout(4, 4));
            setMinimumSize(StaticConstants.MIN_UI_DIMENSIONS);
            setBorder(new EmptyBorder(5, 5, 5, 5));
            add(p, BorderLayout.NORTH);
            add(viewInsetPanel, BorderLayout.CENTER);
        }

        final class First implements ActionListener
        {
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    // Closing first and building a new browser restarts reading at the head of the
                    // queue. The first page is then shown from the new enumeration.
                    browserNode.close();
                    browserNode.browser = browserNode.session.createBrowser(browserNode.session.createQueue(browserNode.queue), browserNode.messageSelector);
                    browserNode.msgs = browserNode.browser.getEnumeration();
                    displayMessages(false);
                }
                catch (JMSException jmsex)
                {
                    browserNode.m_parent.getTestClient().displayException(jmsex);
                }                
            }
        }
        
        final class Next implements ActionListener
        {
            public void actionPerformed(ActionEvent e)
            {
                displayMessages(false);
            }
        }

        final class Last implements ActionListener
        {
            public void actionPerformed(ActionEvent e)
            {
                displayMessages(true);
            }
        }
                    
        /**
         * Reads the next page into the table, or with wantAllMsgs true every remaining message.
         * Afterwards it resets the selection and detail area and enables the buttons that still
         * apply. Buttons stay disabled and the hourglass stays up while reading.
         */
        private void displayMessages(boolean wantAllMsgs)
        {
            firstButton.setEnabled(false);
            nextButton.setEnabled(false);
            lastButton.setEnabled(false);
            browserNode.m_parent.getTestClient().displayHourGlass();
            browserNode.m_parent.getTestClient().clearTable(browserNode.messageTable);
            browserNode.messageTable.repaint();
            int bufferSizeVal = bufferSize();
            int bufferCount = 0;
            // When wantAllMsgs is true, bufferCount is never incremented and only hasMoreElements
            // stops the loop. Otherwise the post-increment allows exactly bufferSizeVal reads:
            // with a size of 3 it checks 0<3, 1<3 and 2<3, then stops at 3<3.
            while (browserNode.msgs.hasMoreElements() && (wantAllMsgs || (!wantAllMsgs && ((bufferCount++ < bufferSizeVal)))))
            {
                // Once the model holds bufferSizeVal rows, the oldest row is dropped before each
                // add. With Last, a buffer of 100 and 250 messages left, starting from an empty
                // table, only the final 100 messages remain.
                if (browserNode.messageTableModel.getRowCount() == bufferSizeVal)
                    browserNode.messageTableModel.removeRow(0);
                MessageHelper aMessageHelper = new MessageHelper((Message)browserNode.msgs.nextElement());
                browserNode.rowData[0] = aMessageHelper;
                browserNode.messageTableModel.addRow(browserNode.rowData);                
            }
            
            // The rows have changed, so any old selection index would point at a different
            // message. The selection and the detail area are reset to the placeholder.
            browserNode.selectedRow = -1;
            browserNode.messageTable.clearSelection();
            browserNode.messageTable.scrollRectToVisible(browserNode.messageTable.getCellRect(0, 0, false));
            viewInsetPanel.removeAll();
            viewInsetPanel.add(new JSeparator(), BorderLayout.NORTH);
            viewInsetPanel.add(tabbedPane, BorderLayout.CENTER);
            viewInsetPanel.validate();
            viewInsetPanel.repaint();
            firstButton.setEnabled(true);
            // More messages enable Next and Last. Otherwise the exhausted browser is closed here,
            // and First is needed to read again.
            if (browserNode.msgs.hasMoreElements())
            {
                nextButton.setEnabled(true);    
                lastButton.setEnabled(true);    
            }            
            else
                try
                {
                    browserNode.browser.close();
                }
                catch (JMSException jmsex)
                {
                    browserNode.m_parent.getTestClient().displayException(jmsex);
                }            
            browserNode.m_parent.getTestClient().cancelHourGlass();            
        }
                            
        /**
         * Parses the buffer size field. Any parse failure, such as empty text or "abc", falls back
         * to StaticConstants.MAX_MSGS, while "50" gives 50. Zero and negative numbers are returned
         * unchanged.
         */
        int bufferSize()
        {
            int rc = StaticConstants.MAX_MSGS;
            try
            {
                rc = new Integer(bufferSize.getText()).intValue();
            }
            catch (Exception e)
            {
                // ignore
            }
            return rc;
        }            
    }
           
    /**
     * Single read-only "Messages" column whose cells are MessageHelper objects.
     */
    static final class MessageTableModel extends DefaultTableModel
    {
        final String[] columnNames;   
        private final BrowserNode browserNode;

        MessageTableModel(final BrowserNode browserNode) 
        {
            this.browserNode = browserNode;
			columnNames = new String [] {
								prAccessor.getString("Messages")
							};
        }

        public String getColumnName(int i)
        {
            return columnNames[i];
        }

        public int getColumnCount()
        {
            return 1;
        }
        
        public boolean isCellEditable(int row, int column)
        {
            return false;
        }                
  
        /**
         * Reports String for every column index, using the class cached in the shared stringClass
         * field.
         */
        public Class getColumnClass(int col) 
        { 
            switch(col) 
            { 
                case 0: return stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass; 
                default: return stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass; 
            } 
        }       
    }

    /**
     * Loaded lazily on the first getColumnClass call and reused afterwards.
     */
    static Class stringClass;
     
    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so callers
     * need no try block.
     */
    static Class classForName(String s) 
    { 
        try 
        { 
            return Class.forName(s); 
        } 
        catch(ClassNotFoundException classnotfoundexception) 
        { 
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        } 
    }
}
