/*
 * Represents one broker login as a node in the test client's tree. The constructor opens and
 * starts a test topic connection, then gives the node a low-priority daemon thread as its user
 * object. That thread builds the Swing panel and then sets the panel as the user object in place
 * of the thread. Topic and queue connections are created on first use, started together by
 * startConnection, and closed with the test connection by close. Sessions appear in the panel's
 * table through SessionTableModel, which adds and removes rows as tree-model events report
 * children of this node. The button handlers depend on selectedRow and theSession, which the
 * table's selection listener keeps current.
 */
package com.bradetec.mq.gui.testclient;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.util.Hashtable;

import javax.jms.Session;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import progress.message.jclient.ErrorCodes;
import progress.message.jimpl.QueueConnection;
import progress.message.jimpl.TopicConnection;

/**
 * This class represents a broker connection in the TreePanel.
 * It contains SessionTableModel that holds a list of JMS Sessions.
 * <p>
 * It also implements a UI wizard for creating a new session.
 */

final class BrokerNode extends javax.swing.tree.DefaultMutableTreeNode implements IRefreshableUINode
{
  // Constants used for session type
  public static final int TOPICSESSION = 0;
  /**
   * Session type codes. The combo box lists Topic and then Queue, so its selected index, which is
   * passed to createSession, lines up with these values.
   */
  public static final int QUEUESESSION = 1;

  /**
   * Opened and started in the constructor, so a host or login the broker rejects makes
   * construction fail. It is closed again by close().
   */
  private TopicConnection testConnection = null;

  /**
   * These two stay null until getTopicConnection or getQueueConnection is first called, which is
   * why close() checks each one for null.
   */
  private TopicConnection topicConnection = null;
  private QueueConnection queueConnection = null;

  /**
   * Set by startConnection once both connections have started, cleared by stopConnection, and read
   * through isConnectionStarted.
   */
  private boolean connectionStarted = false;
  /**
   * Up to three connections share ExceptionHandler instances, and any of them can report a drop.
   * This flag makes the first drop the only one that is shown and that closes the node.
   */
  private boolean connectionDropped = false;

  /**
   * Login details are kept so the connections created later use the same host, client ID, user and
   * password as the test connection. toString also uses them.
   */
  public String host = null;
  public String appid = null;
  public String uid = null;
  public String password = null;

  /**
   * The session in the currently selected row. The selection listener sets it, and each button
   * handler reads it again from the table before use.
   */
  SessionNode theSession = null;

  // SessionTableModel used by the sessions table on the UI
  // This table model also contains all the sessions created through the UI
  public SessionTableModel sessionTableModel = new SessionTableModel(this);

  // UI swing objects
  JTable sessionTable = new JTable(sessionTableModel);
  /**
   * Index of the selected table row, or -1 when none is selected. refreshUI and the selection
   * listener set it, and treeNodesRemoved reads it.
   */
  int selectedRow = -1;

  /**
   * One-cell row buffer that treeNodesInserted fills with the new session before each addRow.
   */
  private Object[] rowData = new Object[1];

  /**
   * Transacted flag copied from the selected session. It decides which of commit, rollback and
   * recover are enabled.
   */
  boolean transacted = false;

  /**
   * These form controls are fields of the node rather than the UI panel, so refreshUI can reset
   * them, and the panel's handlers reach them through node.
   */
  private JTextField nameField = new JTextField("");

  private JComboBox sessionTypeComboBox = new JComboBox();

  private JCheckBox transactedCheckBox = 
                                new JCheckBox(prAccessor.getString("Transacted"));

  /**
   * Kept on the node, unlike the other two acknowledgement buttons, because refreshUI selects it
   * to restore the default mode.
   */
  private JRadioButton autoAcknowledgedRadioButton = 
                                new JRadioButton(prAccessor.getString("Auto Acknowledged"));

  /**
   * Action buttons for the selected session. They are enabled only while a row is selected: commit
   * and rollback for transacted sessions, recover for the others.
   */
  JButton closeButton = new JButton(prAccessor.getString("Close"));
  JButton commitButton = new JButton(prAccessor.getString("Commit"));
  JButton rollbackButton = new JButton(prAccessor.getString("Rollback"));
  JButton recoverButton = new JButton(prAccessor.getString("Recover"));

  /**
   * Owning tree panel. It supplies the frame for dialogs, creates and closes sessions, closes this
   * connection, and gives access to the test client for cursors and errors.
   */
  TreePanel m_parent;

  //
  // CONSTRUCTOR
  //

  BrokerNode(TreePanel parentPanel, String host, String client_id, String username, String password, Hashtable ht) throws Exception
  {
    // Login details are stored first because the connection getters read these fields later.
    m_parent = parentPanel;

    this.host = host;
    this.appid = client_id;
    this.uid = username;
    this.password = password;

    connectionDropped = false;

    // The test topic connection is started right away to verify the target broker;
    // the other connections are created on demand.
    testConnection = new TopicConnection(host, 
                                     "Test" + prAccessor.getString("Topic") + client_id, 
                                     username, 
                                     password);
    // Client ID, exception listener and ping interval are set before start(); the connection
    // getters apply the same settings.
    testConnection.setClientID(client_id);
    testConnection.setExceptionListener(new ExceptionHandler());
    testConnection.setPingInterval(20);
    // Any failure while creating or starting the connection propagates out of the constructor, so
    // no UI thread is started in that case.
    testConnection.start();

    // The panel is built on a low-priority daemon thread. Until run() finishes, the node's user
    // object is this Thread; after that it is the UI panel.
    Thread thr = new Thread(new UI(this));
    thr.setPriority(Thread.MIN_PRIORITY);
    thr.setDaemon(true);
    // The user object is set before start(), so the thread is stored before run() can replace it
    // with the panel.
    setUserObject(thr);
    thr.start();
  }


  /**
   * Closes each connection that exists. A failure on one is ignored so the remaining ones are
   * still closed, and connections never requested are still null and skipped.
   */
  void close()
  {
    // Close the connections to the broker
    if ( testConnection != null )
    {
      try
      {
        testConnection.close();
      }
      catch ( Exception e )
      {
        // Ignore
      }
    }
   
    // Close the connections to the broker
    if ( topicConnection != null )
    {
      try
      {
        topicConnection.close();
      }
      catch ( Exception e )
      {
        // Ignore
      }
    }
    
    if ( queueConnection != null )
    {
      try
      {
        queueConnection.close();
      }
      catch ( Exception e )
      {
        // Ignore
      }
    }

  }

  //
  // Methods
  //

  /**
   * Get host:client_id.username
   */  
  public String toString()
  {
    // For example, host h, client ID a and user u produce "h:a.u".
    return new StringBuffer().append(host).append(":")
                             .append(appid).append(".")
                             .append(uid).toString();
  }

  public boolean getAllowsChildren()
  {
    // Returns true only while the node already has children, so a broker node with no sessions
    // reports false.
    return getChildCount() > 0;
  }

  /**
   * Refresh tree node UI
   */
  public void refreshUI()
  {
    // Return to the default state of ui
    selectedRow = -1;
    // Resets the form to its defaults (empty name, first type, not transacted, Auto
    // acknowledgement), clears the selection and disables every session button.
    nameField.setText("");
    sessionTypeComboBox.setSelectedIndex(0);
    transactedCheckBox.setSelected(false);
    autoAcknowledgedRadioButton.setSelected(true);
    sessionTable.clearSelection();

    closeButton.setEnabled(false);
    commitButton.setEnabled(false);
    rollbackButton.setEnabled(false);
    recoverButton.setEnabled(false);
  }

  /**
   * Start the connection
   */
  void startConnection()
  {
    try
    {
      // The wait cursor is cancelled in the finally block, so it is removed even when creating or
      // starting a connection throws.
      m_parent.getTestClient().displayHourGlass();

      // Each getter creates its connection on the first call. If the topic start throws, the queue
      // connection is not started and connectionStarted stays false.
      getTopicConnection().start();
      getQueueConnection().start();
      connectionStarted = true;
    }
    catch (Exception e)
    {
      m_parent.getTestClient().displayException(e);
    }
    finally
    {
      m_parent.getTestClient().cancelHourGlass();
    }
  }

  /**
   * Stop the connection
   */  
  void stopConnection()
  {
    try
    {
      // Both connections must already exist, as they do after startConnection. connectionStarted
      // is cleared only when both stop calls succeed.
      topicConnection.stop();
      queueConnection.stop();
      connectionStarted = false;
    }
    catch (javax.jms.JMSException e)
    {
      m_parent.getTestClient().displayException(e);
    }
  }
  
  /**
   * Check if the connection was started.
   * @return connection status.
   */
  boolean isConnectionStarted()
  {
    return connectionStarted;
  }

  /**
   * Convert bytes into a String with chars that are numbers or letters.
   * Translate all other chars to '.'
   */
  private static String turnBytesToString(byte[] buffer)
  {
    // Decodes with the platform default charset, and the output has one character per decoded
    // character.
    String bytesString = new String(buffer);

    char[] charBuffer = new char[bytesString.length()];
    // Keeps letters and digits and turns every other character into a dot; for example, the bytes
    // of "a b\n1" become "a.b.1".
    for (int i = 0; i < bytesString.length(); i++)
    {
      if (Character.isLetterOrDigit(bytesString.charAt(i)))
        charBuffer[i] = bytesString.charAt(i);
      else
        charBuffer[i] = '.';
    }

    return new String(charBuffer);
  }


  /**
   * Topic connection used to create new topic sessions; created on first use.
   */
  TopicConnection getTopicConnection()
    throws Exception
  {
    // Created once and cached. The connection name is the localized Topic label followed by the
    // client ID, without the Test prefix used by the test connection.
    if (topicConnection == null)
    {
      topicConnection = new TopicConnection(host, 
                                prAccessor.getString("Topic") + appid, 
                                uid, 
                                password);
      topicConnection.setClientID(appid);
      topicConnection.setExceptionListener(new ExceptionHandler());
      // The connection is not started here; startConnection starts it.
      topicConnection.setPingInterval(20);
    }

    return topicConnection;
  }  

  /**
   * Queue connection used to create new queue sessions; created on first use.
   */
  QueueConnection getQueueConnection() 
    throws Exception
  {
    // Same lazy pattern as getTopicConnection, with the localized Queue label as the name prefix.
    if (queueConnection == null)
    {
      queueConnection = new QueueConnection(host, 
                                prAccessor.getString("Queue") + appid, 
                                uid, 
                                password);
      queueConnection.setClientID(appid);
      queueConnection.setExceptionListener(new ExceptionHandler());
      // Also left unstarted until startConnection is called.
      queueConnection.setPingInterval(20);
    }


    return queueConnection;
  }  

  // 
  // Exception handling class  
  //

  final class ExceptionHandler implements javax.jms.ExceptionListener
  {
    /**
     * Only dropped-connection errors are acted on; any other JMSException delivered to this
     * listener is ignored.
     */
    public void onException(javax.jms.JMSException jmsExc) 
    {
      // Error code -5: the connection to the broker was dropped
      if (ErrorCodes.testException(jmsExc, ErrorCodes.ERR_CONNECTION_DROPPED))
      {
        // Several connections share this node's flag, so closeConnection runs once per node even
        // when each connection reports the drop.
        if (!connectionDropped)
        {
          connectionDropped = true;
          m_parent.getTestClient().displayException(jmsExc);    
          m_parent.closeConnection(BrokerNode.this);
        }
      }
    }
  } 

  

  // Local classes

  static final class SessionTableModel extends DefaultTableModel 
                                       implements javax.swing.event.TreeModelListener
  {
    /**
     * A single column: each row holds one SessionNode, which JTable's default renderer displays
     * through its toString.
     */
    final String[] columnNames = new String[] {prAccessor.getString("Established Sessions")};
    final BrokerNode node;

    SessionTableModel(final BrokerNode node)
    {
      this.node = node;
    }

    public String getColumnName(int column)
    {
      return columnNames[column];
    }

    public int getColumnCount()
    {
      return columnNames.length;
    }

    /**
     * The table is read-only; sessions are added and removed only through tree-model events.
     */
    public boolean isCellEditable(int row, int column)
    {
      return false;
    }

    public void treeNodesChanged(javax.swing.event.TreeModelEvent e)
    {
      if (e.getTreePath().getLastPathComponent() == node)
      {
      }
    }
    public void treeNodesInserted(javax.swing.event.TreeModelEvent e)
    {
      // Only insertions directly under this broker node are handled, and only the first inserted
      // child is read and cast to SessionNode.
      if ( e.getTreePath().getLastPathComponent() == node )
      {
        // The reused buffer is filled with the new session just before the row is added.
        node.rowData[0] = (SessionNode)e.getChildren()[0];
        node.sessionTableModel.addRow(node.rowData);
      }
    }
    public void treeNodesRemoved(javax.swing.event.TreeModelEvent e)
    {
      // Handles only removals of this node's children. The removed child is taken from the event
      // now, while the table update runs later on the Swing event thread.
      if ( e.getTreePath().getLastPathComponent() == node )
      {
        final SessionNode removedNode = (SessionNode)e.getChildren()[0];
        SwingUtilities.invokeLater(
          new Runnable()
          {
            public void run()
            {
              // Scans the rows and compares them to the removed node by identity, not by equality.
              for (int i = 0; i < node.sessionTableModel.getRowCount(); ++i)
              {
                if ( removedNode == (SessionNode)node.sessionTableModel.getValueAt(i, 0) )
                {
                  // Whether the row was selected is checked before removeRow, because removing the
                  // row changes the table's selection.
                  boolean wasSelected = ( i == node.selectedRow );
                  node.sessionTableModel.removeRow(i);

                  // The removed session was the one the buttons acted on, so they are disabled.
                  if ( wasSelected )
                  {
                    node.closeButton.setEnabled(false);
                    node.commitButton.setEnabled(false);
                    node.rollbackButton.setEnabled(false);
                    node.recoverButton.setEnabled(false);
                  }
                }
              }
            }
          }
        );
      }
    }

    public void treeStructureChanged(javax.swing.event.TreeModelEvent e)
    {
      if ( e.getTreePath().getLastPathComponent() == node )
      {
      }
    }
  }

  /**
   * The broker node's panel. It implements Runnable so the constructor's thread can build it.
   */
  final static class UI extends JPanel implements Runnable
  {
   JLabel nameLabel;
   JLabel typeLabel;
   private JButton createSessionButton;
   private JButton resetButton;
   private JRadioButton clientAcknowledgedRadioButton;
   private JRadioButton dupsOKAcknowledgedRadioButton;
   private ButtonGroup acknowledgeRadioButtonGroup;

   final BrokerNode node;

   UI(final BrokerNode brokernode)
   {
     // The constructor only creates the panel's own controls; layout and listeners are added in
     // run().
     node = brokernode;

     nameLabel = new JLabel(prAccessor.getString("Name: "));
     typeLabel = new JLabel(prAccessor.getString("Type: "));
     createSessionButton = new JButton(prAccessor.getString(" Create "));
     resetButton = new JButton(prAccessor.getString(" Clear "));

     clientAcknowledgedRadioButton = 
        new JRadioButton(prAccessor.getString("Client Acknowledged"));
     dupsOKAcknowledgedRadioButton = 
        new JRadioButton(prAccessor.getString("Duplicates OK Acknowledge"));
     acknowledgeRadioButtonGroup = new ButtonGroup();
   }

   public void run()
   {
    //----------------------------
    // "Create New Session" Panel
    //----------------------------
    JPanel sessionPanel = new JPanel(new GridLayout(2,1,0,12));
    // Labels are stacked in a two-row grid so they line up with the name field and type combo box
    // built below.
    sessionPanel.setBorder(new EmptyBorder(2,0,2,0));
    sessionPanel.add(nameLabel);
    sessionPanel.add(typeLabel);

      JPanel sessionLabelPanel = new JPanel(new BorderLayout());
      // Session Label Panel
      sessionLabelPanel.add(sessionPanel,BorderLayout.NORTH);

    // RadioButtons
    JPanel acknowledgeRadioButtonPanel = new JPanel(new GridLayout(0,1));
    acknowledgeRadioButtonPanel.setBorder(new EmptyBorder(0,5,0,0));

    // Auto is the default acknowledgement mode, and the ButtonGroup makes the three choices
    // mutually exclusive.
    node.autoAcknowledgedRadioButton.setSelected(true);

    acknowledgeRadioButtonGroup.add(node.autoAcknowledgedRadioButton);
    acknowledgeRadioButtonGroup.add(clientAcknowledgedRadioButton);
    acknowledgeRadioButtonGroup.add(dupsOKAcknowledgedRadioButton);

    acknowledgeRadioButtonPanel.add(node.autoAcknowledgedRadioButton);
    acknowledgeRadioButtonPanel.add(clientAcknowledgedRadioButton);
    acknowledgeRadioButtonPanel.add(dupsOKAcknowledgedRadioButton);

    // Acknowledge Mode Panel
    JPanel acknowledgePanel = new JPanel(new BorderLayout());
    acknowledgePanel.setBorder(new TitledBorder(prAccessor.
                                         getString("Acknowledgment Mode")));
    acknowledgePanel.add(acknowledgeRadioButtonPanel,BorderLayout.CENTER);

    // The order of these items fixes the index passed to createSession: 0 is Topic and 1 is Queue,
    // matching TOPICSESSION and QUEUESESSION.
    node.sessionTypeComboBox.addItem(prAccessor.getString("Topic"));
    node.sessionTypeComboBox.addItem(prAccessor.getString("Queue"));

      JPanel sessionTextPanel = new JPanel(new GridLayout(2,1,0,5));
      sessionPanel.setBorder(new EmptyBorder(0,0,2,0));
      sessionTextPanel.add(node.nameField);
      sessionTextPanel.add(node.sessionTypeComboBox);

        JPanel sessionCheckPanel = new JPanel(new BorderLayout());

        // Session Test Panel
        sessionCheckPanel.add(sessionTextPanel,BorderLayout.NORTH);

        // This handler toggles the "Auto" RadioButton for transacted sessions
        node.transactedCheckBox.addItemListener(new OnTransacted());

        sessionCheckPanel.add(node.transactedCheckBox, BorderLayout.CENTER);

        // Acknowledge Mode Panel
        sessionCheckPanel.add(acknowledgePanel, BorderLayout.SOUTH);

      JPanel sessionButtonPanel = new JPanel(new BorderLayout());
      sessionButtonPanel.setBorder(new EmptyBorder(0,10,2,0));

      // Mnemonics are set only when StaticConstants.showMnemonics is true, here and for each
      // button below.
      if (StaticConstants.showMnemonics)
        createSessionButton.setMnemonic('c');

      createSessionButton.addActionListener(new OnNewSession());
      sessionButtonPanel.add(createSessionButton,BorderLayout.NORTH);

      if (StaticConstants.showMnemonics)
        resetButton.setMnemonic('l');

      resetButton.addActionListener(new OnReset());
      sessionButtonPanel.add(resetButton,BorderLayout.SOUTH);

    // New session panel
    JPanel dataPanel = new JPanel(new BorderLayout());
    dataPanel.setBorder(new EmptyBorder(5,5,3,5));
    dataPanel.add(sessionLabelPanel,BorderLayout.WEST);
    dataPanel.add(sessionCheckPanel,BorderLayout.CENTER);
    dataPanel.add(sessionButtonPanel,BorderLayout.EAST);

    // Add everything to "Create New Session" Panel
    JPanel sessionPanelContainer = new JPanel(new BorderLayout());
    sessionPanelContainer.setBorder(new TitledBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED),
                                                   prAccessor.getString("Create New Session")));
    sessionPanelContainer.add(dataPanel,BorderLayout.CENTER);

    //-----------------
    // "Sessions" Panel
    //-----------------

      // Table Panel
      JPanel tablePanelContainer = new JPanel(new BorderLayout());
      tablePanelContainer.setBorder(new EmptyBorder(0,0,5,0));
      tablePanelContainer.add(sessionPanelContainer,BorderLayout.CENTER);

      // With single selection, getMinSelectionIndex in the listener below is the one selected row.
      node.sessionTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    // Tells what are the proper actions when open session is selected
    node.sessionTable.getSelectionModel().addListSelectionListener(new ListSelectionListener(){
      public void valueChanged(ListSelectionEvent e)
      {
        ListSelectionModel lsm = (ListSelectionModel)e.getSource();

        if ( !lsm.isSelectionEmpty() )
        {
          node.selectedRow = lsm.getMinSelectionIndex();

          // The cell value is the SessionNode itself, as stored by treeNodesInserted.
          node.theSession = (SessionNode)node.sessionTableModel.getValueAt(node.selectedRow, 0);
          if ( node.theSession != null )
          {
            node.transacted = node.theSession.isTransacted();

            node.closeButton.setEnabled(true);
            // Commit and rollback are offered only for transacted sessions, and recover only for
            // non-transacted ones.
            node.commitButton.setEnabled(node.transacted);
            node.rollbackButton.setEnabled(node.transacted);
            node.recoverButton.setEnabled(!node.transacted);
          }
        }
        else
        {
          // The close, commit, rollback and recover handlers read selectedRow, so their buttons
          // are disabled while no row is selected.
          node.selectedRow = -1;
          node.closeButton.setEnabled(false);
          node.commitButton.setEnabled(false);
          node.rollbackButton.setEnabled(false);
          node.recoverButton.setEnabled(false);
        }
      }
    });

    node.sessionTable.addKeyListener(new java.awt.event.KeyAdapter()
    {
      public void keyPressed(KeyEvent e)
      {
        // Tab is passed to the test client only when StaticConstants.use11Workarounds is true;
        // otherwise the table handles it normally.
        if (e.getKeyCode() == KeyEvent.VK_TAB && StaticConstants.use11Workarounds == true)
        {
          node.m_parent.getTestClient().tabSupport(node.sessionTable, e);
        }
      }
    });

    // Sessions table
    JScrollPane sessionTablePane = new JScrollPane(node.sessionTable);

    // Sessions Panel
    JPanel sessionsPanel = new JPanel(new BorderLayout(10,10));
    sessionsPanel.setBorder(new EmptyBorder(5,2,0,2));
    sessionsPanel.add(new JSeparator(),BorderLayout.NORTH);
    sessionsPanel.add(sessionTablePane,BorderLayout.CENTER);


    //----------------
    // Buttons Panel
    //----------------

    // Buttons holder
    JPanel buttonPanel = new JPanel();

    if (StaticConstants.showMnemonics)
      node.closeButton.setMnemonic('s');

    node.closeButton.addActionListener(new OnClose());
    // Starts disabled; the selection listener enables it once a session row is chosen. The same
    // holds for the buttons below.
    node.closeButton.setEnabled(false);
    buttonPanel.add(node.closeButton);

    if (StaticConstants.showMnemonics)
      node.commitButton.setMnemonic('m');

    node.commitButton.addActionListener(new OnCommit());
    node.commitButton.setEnabled(false);
    buttonPanel.add(node.commitButton);

    if (StaticConstants.showMnemonics)
      node.rollbackButton.setMnemonic('b');

    node.rollbackButton.addActionListener(new OnRollback());
    node.rollbackButton.setEnabled(false);
    buttonPanel.add(node.rollbackButton);

    if (StaticConstants.showMnemonics)
      node.recoverButton.setMnemonic('v');

    node.recoverButton.addActionListener(new OnRecover());
    node.recoverButton.setEnabled(false);
    buttonPanel.add(node.recoverButton);

      // Buttons Panel Place Holder
      JPanel southPanel = new JPanel(new BorderLayout());
      southPanel.add(buttonPanel,BorderLayout.EAST);


    //----------------------------
    // Adding everything to UI/Tab
    //----------------------------

    JPanel container = new JPanel(new BorderLayout());
    container.setBorder(new EmptyBorder(5,5,0,5));
    container.add(tablePanelContainer,BorderLayout.NORTH);
    container.add(sessionsPanel,BorderLayout.CENTER);
    container.add(southPanel,BorderLayout.SOUTH);

    // Give the UI a minimum size
    setLayout(new BorderLayout());
    // The minimum size comes from StaticConstants.MIN_UI_DIMENSIONS.
    setMinimumSize(StaticConstants.MIN_UI_DIMENSIONS);
    add(container,BorderLayout.CENTER);

    // Apply the default look and feel to the sessions table.
    node.m_parent.getTestClient().applyDefaultLookAndFeel(node.sessionTable);

    // Store reference to the UI panel as a node's user object.
    node.setUserObject(this);
   }

   // Local classes

   final class OnTransacted implements java.awt.event.ItemListener
   {
     public void itemStateChanged(ItemEvent e)
     {
       // Only events from the transacted check box are handled.
       if ( e.getItemSelectable() == node.transactedCheckBox )
       {
         // SELECTED forces Auto and disables all three choices. DESELECTED enables them again but
         // leaves Auto selected.
         int isSelectedState = e.getStateChange();

         // transacted sessions allow the "Auto" Radio Button only
         if (isSelectedState == ItemEvent.SELECTED)
         {
           node.autoAcknowledgedRadioButton.setSelected(true);
           node.autoAcknowledgedRadioButton.setEnabled(false);
           clientAcknowledgedRadioButton.setEnabled(false);
           dupsOKAcknowledgedRadioButton.setEnabled(false);

           // Re-layout and repaint so the new state of the Radio Buttons is drawn.
           validate();
           repaint();
         }
         else
         {
           node.autoAcknowledgedRadioButton.setEnabled(true);
           clientAcknowledgedRadioButton.setEnabled(true);
           dupsOKAcknowledgedRadioButton.setEnabled(true);

           // Re-layout and repaint, see above.
           validate();
           repaint();
         }
       }
     }
   }

   final class OnNewSession implements java.awt.event.ActionListener
   {
     public void actionPerformed(ActionEvent e)
     {
       // Only an empty name is rejected; a name made only of spaces is accepted.
       String name = node.nameField.getText();

       if ( name.length() == 0 )
       {
         JOptionPane.showMessageDialog(node.m_parent.getFrame(),prAccessor.getString("Please enter a session name."),
                                       StaticConstants.ALERT,JOptionPane.ERROR_MESSAGE);
         return;
       }

       // A transacted session still passes an acknowledgement mode, which OnTransacted has forced
       // to Auto.
       boolean bTransacted = node.transactedCheckBox.isSelected();
       // AUTO_ACKNOWLEDGE is the fallback if none of the three radio buttons reports being
       // selected.
       int ackmode = Session.AUTO_ACKNOWLEDGE;

       if ( node.autoAcknowledgedRadioButton.isSelected() )
       {
         ackmode =  Session.AUTO_ACKNOWLEDGE;
       }
       else if ( clientAcknowledgedRadioButton.isSelected() )
       {
         ackmode = Session.CLIENT_ACKNOWLEDGE;
       }
       else
       if ( dupsOKAcknowledgedRadioButton.isSelected() )
       {
         ackmode = Session.DUPS_OK_ACKNOWLEDGE;
       }

       // The type is the combo box index (0 Topic, 1 Queue). The tree panel creates the session,
       // and a table row is added only when treeNodesInserted sees a child inserted under this
       // node.
       node.m_parent.createSession(name, node, node.sessionTypeComboBox.getSelectedIndex(), bTransacted, ackmode);
     }
   }

   final class OnReset implements java.awt.event.ActionListener
   {
     public void actionPerformed(ActionEvent e)
     {
       // Restores the form defaults but, unlike refreshUI, leaves the table selection and the
       // session buttons as they are.
       node.nameField.setText("");
       node.sessionTypeComboBox.setSelectedIndex(0);
       node.transactedCheckBox.setSelected(false);
       node.autoAcknowledgedRadioButton.setSelected(true);
     }
   }

   final class OnClose implements java.awt.event.ActionListener
   {
     public void actionPerformed(ActionEvent ae)
     {
       // The session is read again from selectedRow, which holds a valid row because this button
       // is enabled only while a row is selected.
       node.theSession = (SessionNode)node.sessionTableModel.getValueAt(node.selectedRow, 0);
       if ( node.theSession != null )
       {
         // Buttons are disabled at once; the table row itself is removed only by treeNodesRemoved.
         node.m_parent.closeSession(node.theSession);

         node.closeButton.setEnabled(false);
         node.commitButton.setEnabled(false);
         node.rollbackButton.setEnabled(false);
         node.recoverButton.setEnabled(false);
       }
     }
   }

   final class OnCommit implements java.awt.event.ActionListener
   {
     public void actionPerformed(ActionEvent ae)
     {
       // Uses the same selectedRow lookup as OnClose; this button is enabled only for transacted
       // sessions.
       node.theSession = (SessionNode)node.sessionTableModel.getValueAt(node.selectedRow, 0);

       if ( node.theSession != null )
       {
         node.theSession.commitSession();
       }
     }
   }

   final class OnRollback implements java.awt.event.ActionListener
   {
     public void actionPerformed(ActionEvent ae)
     {
       // Uses the same lookup; like commit, rollback is enabled only for transacted sessions.
       node.theSession = (SessionNode)node.sessionTableModel.getValueAt(node.selectedRow, 0);

       if ( node.theSession != null )
       {
         node.theSession.rollbackSession();
       }
     }
   }

   final class OnRecover implements java.awt.event.ActionListener
   {
     public void actionPerformed(ActionEvent ae)
     {
       // Uses the same lookup; recover is enabled only for non-transacted sessions.
       node.theSession = (SessionNode)node.sessionTableModel.getValueAt(node.selectedRow, 0);

       if ( node.theSession != null )
       {
         node.theSession.recoverSession();
       }
     }
   }

  } // UI

  //
  // XA table model
  //

  static final class XATableModel extends DefaultTableModel
  {
    /**
     * Three read-only String columns. The class and name arrays must keep the same length and
     * order, because getColumnCount counts names while getColumnClass indexes classes by the same
     * column number.
     */
    Class[] columnClasses = new Class[] {
      String.class,   // Branch XID
      String.class,   // User
      String.class    // App ID
    };

    String[] columnNames = new String[] {
      prAccessor.getString("Branch XID"),
      prAccessor.getString("User"),
      prAccessor.getString("App ID")
    };

    private final BrokerNode node;

    XATableModel(final BrokerNode node)
    {
      this.node = node;
    }

    public String getColumnName(int column)
    {
      return columnNames[column];
    }

    public int getColumnCount()
    {
      return columnNames.length;
    }

    public boolean isCellEditable(int row, int column)
    {
      return false;
    }

    public Class getColumnClass(int column)
    {
      return columnClasses[column];
    }

  }

}
