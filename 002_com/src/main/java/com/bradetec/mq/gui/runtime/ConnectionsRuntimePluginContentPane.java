/*
 * Shows a table of broker connections, one row per connection, with a filter panel and an appended
 * "Total" row, above a tabbed details area. When the plugin hands over data, setTableData lets the
 * superclass fill the main table. It then queues filterChildData, calculateTotals and
 * updateSubsTable on the event thread. Those rebuild the member tree for the selected row, the
 * per-type counts that the Total row's tool tip reads from connSubTotals, and the subscriptions of
 * every listed connection. Popup actions drop connections or re-fetch single rows, tree nodes and
 * subscriptions in place. Every instance writes its member details into one static styled
 * document.
 */
package com.bradetec.mq.gui.runtime;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.table.IModelTableModel;
import com.bradetec.ma.gui.table.ObjectColumn;
import com.bradetec.ma.gui.table.RowTableColumn;
import com.bradetec.ma.gui.util.BasicPluginAction;
import com.bradetec.ma.gui.util.ExtendedJScrollPane;
import com.bradetec.ma.gui.util.ExtendedJTable;
import com.bradetec.ma.gui.util.FilterTableModel;
import com.bradetec.ma.gui.util.JBasicMenuItem;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.ma.gui.util.JRowTable;
import com.bradetec.ma.gui.util.ResourceManager;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.mq.common.runtime.ConnectionTreeUpdateException;
import com.bradetec.mq.common.runtime.IConnectionData;
import com.bradetec.mq.common.runtime.IConnectionMemberDetails;
import com.bradetec.mq.common.runtime.IConnectionMemberInfo;
import com.bradetec.mq.common.runtime.IConnectionTreeNode;
import com.bradetec.mq.common.runtime.IDestination;
import com.bradetec.mq.common.runtime.ISubscriberData;
import com.bradetec.mq.common.runtime.JMSObjectFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jms.Destination;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Registers itself as a selection listener on its own main table, so each change of selected
 * connection rebuilds the member tree in the Details tab.
 */
public class ConnectionsRuntimePluginContentPane extends ChildRuntimePluginContentPane implements ListSelectionListener
{
    // Display text used by the JTable of connections
    private static final String CONNECTID_CAPTION         = ResourceManager.getString(ConnectionsRuntimePluginContentPane.class, "ConnectionsRuntimePluginContentPane.ConnectIDCaption");
    private static final String NODE_CAPTION              = ResourceManager.getString(ConnectionsRuntimePluginContentPane.class, "ConnectionsRuntimePluginContentPane.NodeCaption");
    private static final String BROKER_CAPTION            = ResourceManager.getString(ConnectionsRuntimePluginContentPane.class, "ConnectionsRuntimePluginContentPane.BrokerCaption");
    private static final String APPLICATION_TYPE          = ResourceManager.getString(ConnectionsRuntimePluginContentPane.class, "ConnectionsRuntimePluginContentPane.ApplicationType");
    /**
     * Type column text for routing and cluster connections. Application connections get fixed
     * English labels chosen by connect ID prefix instead.
     */
    private static final String ROUTING_TYPE              = ResourceManager.getString(ConnectionsRuntimePluginContentPane.class, "ConnectionsRuntimePluginContentPane.RoutingType");
    private static final String CLUSTER_TYPE              = ResourceManager.getString(ConnectionsRuntimePluginContentPane.class, "ConnectionsRuntimePluginContentPane.ClusterType");
    /**
     * Static, so every instance of this pane shares one style context and one document. Each
     * instance's details text pane is built over that single document.
     */
    private static StyleContext context                   = new StyleContext();
    private static StyledDocument document                = new DefaultStyledDocument(context);
    private JTree connDetailsTree;
    private JRowTable subsTable;
    private JTextPane connDetailsText;
    /**
     * Model that filterChildData and RefreshConnectionDetails install in the tree once a
     * connection is picked. createConnectionDetailsPanel starts the tree on a separate, empty
     * model instance.
     */
    private ConnectionDetailsTreeModel connDetailsTreeModel = new ConnectionDetailsTreeModel();
    /**
     * Maps each Type column text to an Integer count of rows of that type. calculateTotals
     * rebuilds it and JConnectionsRowTable reads it for the Total row tool tip.
     */
    HashMap connSubTotals     = new HashMap();
    HashMap sessionSubTotals  = new HashMap();
    HashMap consumerSubTotals = new HashMap();

    // connect ID prefixes of the management and JNDI client connections
    private static String APPLICATION_CONNECTION_JNDI_CLIENT   = "SonicMQ/mf/JNDICLIENT";
    private static String APPLICATION_CONNECTION_MGMT_CLIENT   = "SonicMQ/mf/JMXCLIENT";
    /**
     * The container prefix is itself a prefix of both client prefixes. Any check that must tell
     * the three apart has to test the longer client prefixes first, as the TYPE case of
     * StringTableColumn does.
     */
    private static String APPLICATION_CONNECTION_MGMT_CONT     = "SonicMQ/mf";
    /**
     * Icon resource keys indexed by IConnectionMemberInfo.getType() in the tree renderer. Entry 0
     * is also the fallback key when the icon for a type cannot be found.
     */
    private static final String[] TYPE_ICONS = {
        "Others",
        "Connection",
        "ClusterConnection",
        "RoutingConnection",
        "Session",
        "NonDurableSubscriber",
        "DurableSubscriber",
        "QueueReceiver",
        "QueueBrowser",
        "NonDurableConnectionConsumer",
        "DurableConnectionConsumer",
        "QueueConnectionConsumer"
    };

    public ConnectionsRuntimePluginContentPane(IPlugin plugin)
    {
        super(plugin);
    }

    /**
     * Builds the superclass UI first, then replaces its table with a connections table and
     * rearranges everything into a vertical split of table and details.
     */
    protected void initUI()
    {
        super.initUI();

        JScrollPane scroller = super.getScroller();

        // replace default table component
        Object[] listeners = m_table.getMouseListeners();
        // The replacement table is built on ConnectionsFilterTableModel so that sorting keeps the
        // Total row last. Its tool tips show the per-type sub totals. The mouse listeners were
        // read from the old table just before, so they can be moved across.
        m_table = new JConnectionsRowTable(new ConnectionsFilterTableModel(getColumns()), this.getClass().getName());
        // Two pixels taller than the default row height.
        m_table.setRowHeight(m_table.getRowHeight() + 2);
        // The new table has to become the viewport of the superclass scroller, otherwise the
        // replaced table would still be the one shown.
        scroller.setViewportView(m_table);

        // Re-attaches each mouse listener the superclass put on the old table, so its click and
        // popup handling keeps working on the new one.
        for ( int i =0; i < listeners.length; i++) {
            m_table.addMouseListener((MouseListener)listeners[i]);
        }

        // Routes selection changes to valueChanged, which rebuilds the Details tree for the chosen
        // connection.
        m_table.getSelectionModel().addListSelectionListener(this);

        // Groups the table scroller and the panel from createFilterPanel into one component for
        // the top of the split.
        JPartitionPanel connectionsPane = new JPartitionPanel(true, "r,p", null, 0);
        connectionsPane.add(scroller);
        connectionsPane.add(createFilterPanel());

        // Connections and filter go in the top half, and the Details/Subscriptions tabs in the
        // bottom half. The divider starts 200 pixels down.
        JSplitPane splitPane = new JSplitPane(
            JSplitPane.VERTICAL_SPLIT,
            true,
            connectionsPane,
            createDetailsSection()
        );

        splitPane.setDividerLocation(200);

        // The split pane becomes the pane's only content, filling the whole area.
        setLayout(new BorderLayout());
        add(splitPane, BorderLayout.CENTER);
    }

    /**
     * Builds the nine main table columns. Each column's index and value id are the same
     * StringTableColumn constant, so a constant names both the position and the value shown.
     * calculateTotals relies on this when it reads TYPE, SESSIONS and CONSUMERS by column index.
     */
    public TableColumn[] getColumns()
    {
        String userCaption          = ResourceManager.getString(this.getClass(), "ConnectionsRuntimePluginContentPane.UserColumnHeading");
        String idCaption            = ResourceManager.getString(this.getClass(), "ConnectionsRuntimePluginContentPane.IDColumnHeading");
        String hostCaption          = ResourceManager.getString(this.getClass(), "ConnectionsRuntimePluginContentPane.HostColumnHeading");
        String typeCaption          = ResourceManager.getString(this.getClass(), "ConnectionsRuntimePluginContentPane.TypeColumnHeading");
        String versionCaption       = ResourceManager.getString(this.getClass(), "ConnectionsRuntimePluginContentPane.versionColumnHeading");
        String sessionsCaption      = ResourceManager.getString(this.getClass(), "ConnectionsRuntimePluginContentPane.sessionsColumnHeading");
        String consumersCaption     = ResourceManager.getString(this.getClass(), "ConnectionsRuntimePluginContentPane.consumersColumnHeading");
        String acceptorUrlCaption   = ResourceManager.getString(this.getClass(), "ConnectionsRuntimePluginContentPane.acceptorURL");
        String faultTolerantCaption = ResourceManager.getString(this.getClass(), "ConnectionsRuntimePluginContentPane.faultTolerant");

        return (
            new TableColumn[]
            {
                new StringTableColumn(StringTableColumn.USER, userCaption, StringTableColumn.USER, 8),
                new StringTableColumn(StringTableColumn.ID, idCaption, StringTableColumn.ID, 8),
                new StringTableColumn(StringTableColumn.HOST, hostCaption, StringTableColumn.HOST, 8),
                new StringTableColumn(StringTableColumn.TYPE, typeCaption, StringTableColumn.TYPE, 8),
                new StringTableColumn(StringTableColumn.ACCEPTOR_URL, acceptorUrlCaption, StringTableColumn.ACCEPTOR_URL, 8),
                new StringTableColumn(StringTableColumn.VERSION, versionCaption, StringTableColumn.VERSION, 8),
                new StringTableColumn(StringTableColumn.FAULT_TOLERANT, faultTolerantCaption, StringTableColumn.FAULT_TOLERANT, 8),
                new StringTableColumn(StringTableColumn.SESSIONS, sessionsCaption, StringTableColumn.SESSIONS, 8),
                new StringTableColumn(StringTableColumn.CONSUMERS, consumersCaption, StringTableColumn.CONSUMERS, 8)
            }
        );
    }

    /**
     * The refresh flag is ignored: every call reloads the whole table from the plugin.
     */
    public void filterData(boolean refresh)
    {
        setTableData(getPlugin());
    }

    /**
     * override method to trigger refresh of connection details, totals and subscriptions
     */
    public void setTableData(IPlugin plugin)
    {
        // The superclass does the table load itself. The follow-up work is queued below.
        super.setTableData(plugin);

        // Queued on the event thread so the three steps run after the current event. They run in
        // order: rebuild the details tree from the selection, append the Total row, then list the
        // subscriptions. updateSubsTable skips the Total row because that row has no member
        // reference.
        EventQueue.invokeLater(new Runnable()
        {
            public void run()
            {
                filterChildData();
                calculateTotals();
                updateSubsTable();
            }
        });
    }

    /**
     * populate table model of filters rows for the plugin.
     *
     * @param plugin the connections plugin.
     * @return the requested table data.
     */
    protected List getRowModel(IPlugin plugin)
    {
        // Builds one ConnectionAndMemberData per connection that survives the system-connection
        // filter. It returns an empty list when the plugin reports no connections.
        List modelRows = new ArrayList();

        // A null prefix is passed on when there is no prefix field; otherwise the field's current
        // text is the filter.
        String prefix = null;
        if (m_prefixTextField != null)
        {
            prefix = m_prefixTextField.getText();
            // Hands focus back to the prefix field after each load, so the user can keep typing a
            // filter.
            m_prefixTextField.requestFocus();
        }

        List connections = ((ConnectionsRuntimePlugin) plugin).getConnections(prefix);
        IConnectionMemberDetails connMemberDetails = null;
        // When this is false, routing, cluster and management connections are left out of the
        // table.
        boolean includeSystemConnections = ((ConnectionsRuntimePlugin) plugin).isSystemConnections();

        if (connections != null && connections.size() > 0)
        {
            Iterator iterator = connections.iterator();
            String prevUser = "";
            int connCount = 0;

            while (iterator.hasNext())
            {
                // Set when the current connection is filtered out, so it gets no row.
                boolean removeFromList = false;

                connMemberDetails = null;
                IConnectionData connData = (IConnectionData) iterator.next();

                if (!includeSystemConnections)
                {
                    // remove routing and cluster connections
                    if (connData.isRoutingConnection() || connData.isClusterConnection())
                    {
                        // Removes the entry through the iterator. This also shrinks the list that
                        // getConnections returned, not just the set of rows built here.
                        iterator.remove();
                        removeFromList = true;
                    }
                    else if (connData.isApplicationConnection())
                    {
                        String connectId = connData.getConnectID();

                        // Since the container prefix starts both client prefixes, a JNDI client
                        // connect ID also matches here. Such connections are left out along with
                        // the management ones.
                        if (
                            connectId.startsWith (APPLICATION_CONNECTION_MGMT_CLIENT) ||
                            connectId.startsWith (APPLICATION_CONNECTION_MGMT_CONT)
                        )
                        {
                            // remove all MGMT clients
                            iterator.remove();
                            removeFromList = true;
                        }
                    }
                }

                if (!removeFromList)
                {
                    // populate JTable with different set of connection/member data
                    if (connData.getConnectionMemberRef() != null)
                    {
                        // Member details are fetched only for connections that have a member
                        // reference. Without them the row shows "n/a" for acceptor URL, version
                        // and fault tolerance and 0 sessions and consumers.
                        connMemberDetails = ((ConnectionsRuntimePlugin)plugin).getConnectionMemberDetails(connData.getConnectionMemberRef());
                    }

                    modelRows.add(new ConnectionAndMemberData(connData, connMemberDetails));
                }
            }
        }

        return modelRows;
    }

    /**
     * Menu id 3 gets the drop item, a separator and the refresh-selections item bound to the main
     * table. Every other id gets null.
     */
    public JComponent[] getMenuItems(int menu)
    {
        if (menu == 3)
        {
            return
                (
                    new JComponent[] {
                        new JBasicMenuItem(new DropConnectionsAction(getPlugin(), "ConnectionsRuntimePluginContentPane.DropConnections")),
                        new JSeparator(),
                        new JBasicMenuItem(new RefreshSelectionsAction(getPlugin(), "ChildRuntimePluginContentPane.RefreshSelections", getTable()))
                    }
                );
        }

        return null;
    }

    /**
     * Called for every selection change, including intermediate adjusting events. Each call clears
     * and rebuilds the Details tree.
     */
    public void valueChanged(ListSelectionEvent e)
    {
        filterChildData();
    }

    /**
     * The Details tab holds the member tree and text, and the Subscriptions tab holds the
     * subscriptions table.
     */
    private JTabbedPane createDetailsSection()
    {
        JTabbedPane tabbedPane = new JTabbedPane();

        tabbedPane.addTab("Details", createConnectionDetailsPanel());
        tabbedPane.addTab("Subscriptions", createSubscritpionsPanel());

        return (tabbedPane);
    }

    private JPartitionPanel createSubscritpionsPanel()
    {
        // Single selection, because RefreshSubscriptionDetails works from one selected row. The
        // mouse adapter supplies the refresh popups for this table.
        subsTable = new JRowTable(new FilterTableModel(getSubsTableColumns()), this.getClass().getName());
        subsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        subsTable.addMouseListener(new ConnDetailsMouseAdapter());

        ExtendedJScrollPane scroller = new ExtendedJScrollPane(subsTable);
        scroller.setViewportView(subsTable);

        JPartitionPanel subsPane = new JPartitionPanel(true, "r,p", null, 0);
        subsPane.add(scroller);

        return (subsPane);
    }

    private JPanel createConnectionDetailsPanel()
    {
        connDetailsTree = new JTree();
        // Starts with an empty model whose root is null, so the tree shows nothing until
        // filterChildData installs connDetailsTreeModel with a root.
        connDetailsTree.setModel(new ConnectionDetailsTreeModel());
        connDetailsTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        connDetailsTree.setCellRenderer(
            new DefaultTreeCellRenderer()
            {
                // Labels each member node as "[type] name", adding the child count when there are
                // children. A node of type T named N with two children reads "[T] N (2)". Any
                // other value keeps the default rendering.
                public Component getTreeCellRendererComponent(JTree jtree, Object value, boolean selected, boolean expanded, boolean isLeaf, int row, boolean hasFocus)
                {
                    super.getTreeCellRendererComponent(jtree, value, selected, expanded, isLeaf, row, hasFocus);
                    if (value instanceof IConnectionTreeNode)
                    {
                        IConnectionTreeNode theTreeNode = (IConnectionTreeNode)value;
                        ArrayList children = theTreeNode.getChildren();
                        String text = new StringBuffer().append("[").append(theTreeNode.getInfo().getTypeString()).append("]").append(" ").append(theTreeNode.getInfo().getName()).toString();

                        if (children != null && children.size() > 0)
                        {
                            text = new StringBuffer().append(text).append(" (").append(children.size()).append(")").toString();
                        }

                        setText(text);
                        // Looks up the icon by the node's type number in TYPE_ICONS. If no icon
                        // resource exists for that key, the "Others" icon at index 0 is used.
                        Icon icon = ResourceManager.getIcon(ConnectionsRuntimePluginContentPane.class, TYPE_ICONS[theTreeNode.getInfo().getType()]);
                        if (icon == null)
                        {
                            icon = ResourceManager.getIcon(ConnectionsRuntimePluginContentPane.class, TYPE_ICONS[0]);
                        }

                        setIcon(icon);
                    }

                    return this;
                }
            }
        );

        connDetailsTree.addTreeSelectionListener(
            new TreeSelectionListener()
            {
                // On each selection, empties the shared document and fetches the selected member's
                // details by reference. buildSummaryData then writes the member and all its
                // ancestors. Any exception is printed and leaves the text as it stands.
                public void valueChanged(TreeSelectionEvent e)
                {
                    try
                    {
                        // Clearing first matters because buildSummaryData only appends to the end
                        // of the shared document.
                        connDetailsText.setText("");
                        Object selected = connDetailsTree.getLastSelectedPathComponent();
                        if (selected instanceof IConnectionTreeNode)
                        {
                            IConnectionTreeNode theTreeNode = (IConnectionTreeNode)selected;
                            Long refId = theTreeNode.getInfo().getRef();

                            IConnectionMemberDetails details = ((ConnectionsRuntimePlugin)getPlugin()).getConnectionMemberDetails(refId);
                            if (details != null)
                            {
                                buildSummaryData(details);
                            }
                            else
                            {
                                // The plugin had no details for this reference, so the pane stays
                                // empty.
                                connDetailsText.setText("");
                            }

                            // Moves the caret to the start so the view scrolls back to the top of
                            // the new text.
                            connDetailsText.setCaretPosition(0);
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }

                // Appends a bold "Details For name" heading and then plain "key = value" lines for
                // one member. It then recurses into the parent member, so a session under a
                // connection lists the session block first and the connection block after it. The
                // recursion stops at a null parent ref, a parent ref of -1 or a parent without
                // details.
                private void buildSummaryData(IConnectionMemberDetails details)
                {
                    SimpleAttributeSet tStyle = new SimpleAttributeSet();
                    StyleConstants.setBold(tStyle, true);

                    SimpleAttributeSet bStyle = new SimpleAttributeSet();
                    StyleConstants.setBold(bStyle, false);

                    StringBuffer sb = new StringBuffer();
                    IDestination destination  = details.getDestination();
                    String stateString        = details.getStateString();
                    long timeConnected        = details.getTimeConnected();
                    long timeOfLastStateChage = details.getTimeOfLastStateChange();
                    IConnectionMemberInfo info      = details.getInfo();
                    String nodeName           = info.getName();
                    String nodeTypeString     = info.getTypeString();
                    Map properties            = details.getProperties();

                    try
                    {
                        // Insertion at the document length always appends after text written by
                        // earlier recursion levels.
                        document.insertString(document.getLength(), new StringBuffer().append("Details For ").append(nodeName).append("\n").toString(), tStyle);
                    }
                    catch (BadLocationException ex)
                    {
                        ex.printStackTrace();
                    }

                    sb.append("Name = ");
                    sb.append(new StringBuffer().append(nodeName).append("\n").toString());
                    sb.append("Type = ");
                    sb.append(new StringBuffer().append(nodeTypeString).append("\n").toString());

                    try
                    {
                        if (destination != null)
                        {
                            // Converts the member's destination to a JMS destination so its
                            // toString can be shown. On failure the trace is printed and the
                            // Destination line is skipped.
                            Destination jmsDest = JMSObjectFactory.createJMSDestination(destination);
                            sb.append("Destination = ");
                            sb.append(new StringBuffer().append(jmsDest.toString()).append("\n").toString());
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }

                    sb.append("State = ");
                    sb.append(new StringBuffer().append(stateString).append("\n").toString());
                    sb.append("Connected Time = ");
                    // Both times are epoch milliseconds shown with Date's default toString format.
                    sb.append(new StringBuffer().append(new Date(timeConnected)).append("\n").toString());
                    sb.append("Last State Change Time = ");
                    sb.append(new StringBuffer().append(new Date(timeOfLastStateChage)).append("\n").toString());

                    // Writes every member property as its own line, in the map's own iteration
                    // order.
                    for (Iterator i = properties.keySet().iterator(); i.hasNext(); ) {
                        String key = (String)i.next();
                        Object obj = properties.get(key);
                        sb.append(key);
                        sb.append(" = ");
                        sb.append(new StringBuffer().append(obj).append("\n").toString());
                    }

                    // The extra blank line separates this member's block from its parent's block
                    // that follows.
                    sb.append("\n");

                    try
                    {
                        document.insertString(document.getLength(), sb.toString(), bStyle);
                    } catch (BadLocationException ex) {
                        ex.printStackTrace();
                    }

                    // Recursively display the info of the ancestor nodes
                    Long parentRef = info.getParentRef();
                    if (parentRef != null && parentRef.longValue() != -1)
                    {
                        details = ((ConnectionsRuntimePlugin)getPlugin()).getConnectionMemberDetails(parentRef);
                        if (details != null)
                        {
                            buildSummaryData(details);
                        }
                    }
                }
            }
        );

        connDetailsTree.addMouseListener(new ConnDetailsMouseAdapter());

        // Read-only view over the static document shared by all instances.
        connDetailsText = new JTextPane(document);
        connDetailsText.setEditable(false);

        final JScrollPane treeScroller = new JScrollPane(connDetailsTree);
        final JScrollPane textScroller = new JScrollPane(connDetailsText);

        JPartitionPanel detailsPane = new JPartitionPanel(true, "r", null, 0);

        // Tree on the left and member text on the right, split at 200 pixels.
        JSplitPane splitPane = new JSplitPane(
            JSplitPane.HORIZONTAL_SPLIT,
            true,
            treeScroller,
            textScroller
        );

        splitPane.setDividerLocation(200);
        detailsPane.add(splitPane);

        return detailsPane;
    }

    /**
     * Nine subscription columns whose index and id are the same SubsTableColumn constant. Names,
     * topic, client ID, connect ID and user get 175 pixels; the short numeric and flag columns get
     * 50.
     */
    private TableColumn[] getSubsTableColumns()
    {
        String subscriptionNameCaption = ResourceManager.getString(this.getClass(), "ConnectionsRuntimePluginContentPane.subscriptionName");
        String topicCaption            = ResourceManager.getString(this.getClass(), "ConnectionsRuntimePluginContentPane.topic");
        String clientIdCaption         = ResourceManager.getString(this.getClass(), "ConnectionsRuntimePluginContentPane.clientID");
        String countCaption            = ResourceManager.getString(this.getClass(), "ConnectionsRuntimePluginContentPane.count");
        String sizeCaption             = ResourceManager.getString(this.getClass(), "ConnectionsRuntimePluginContentPane.size");
        String durableCaption          = ResourceManager.getString(this.getClass(), "ConnectionsRuntimePluginContentPane.durable");
        String consumerCaption         = ResourceManager.getString(this.getClass(), "ConnectionsRuntimePluginContentPane.consumer");
        String userCaption             = ResourceManager.getString(this.getClass(), "ConnectionsRuntimePluginContentPane.user");
        String connectIdCaption        = ResourceManager.getString(this.getClass(), "ConnectionsRuntimePluginContentPane.connectId");

        return (
            new TableColumn[]
            {
                new SubsTableColumn(SubsTableColumn.SUBSCRIPTIONNAME, subscriptionNameCaption, SubsTableColumn.SUBSCRIPTIONNAME, 175),
                new SubsTableColumn(SubsTableColumn.TOPIC, topicCaption, SubsTableColumn.TOPIC, 175),
                new SubsTableColumn(SubsTableColumn.CLIENTID, clientIdCaption, SubsTableColumn.CLIENTID, 175),
                new SubsTableColumn(SubsTableColumn.COUNT, countCaption, SubsTableColumn.COUNT, 50),
                new SubsTableColumn(SubsTableColumn.SIZE, sizeCaption, SubsTableColumn.SIZE, 50),
                new SubsTableColumn(SubsTableColumn.DURABLE, durableCaption, SubsTableColumn.DURABLE, 50),
                new SubsTableColumn(SubsTableColumn.CONSUMER, consumerCaption, SubsTableColumn.CONSUMER, 50),
                new SubsTableColumn(SubsTableColumn.CONNECTID, connectIdCaption, SubsTableColumn.CONNECTID, 175),
                new SubsTableColumn(SubsTableColumn.USER, userCaption, SubsTableColumn.USER, 175)
            }
        );
    }

    /**
     * Rebuilds the per-type counts and appends one Total row holding the connection, session and
     * consumer totals. For three rows typed A, A, B with 2, 3 and 1 sessions, connSubTotals
     * becomes A=2, B=1 and the session total becomes 6.
     */
    private void calculateTotals()
    {
        connSubTotals.clear();
        sessionSubTotals.clear();
        consumerSubTotals.clear();

        IModelTableModel model = (IModelTableModel) m_table.getModel();

        // Only a non-null model with at least one row gets totals. An empty table gets no Total
        // row.
        if (model != null && (model == null || model.getRowCount() > 0))
        {
            int consumerCount = 0;
            int sessionCount = 0;

            // total by count
            for (int row = 0; row < model.getRowCount(); row++)
            {
                ConnectionAndMemberData cmdata = (ConnectionAndMemberData)model.getRowModel(row);
                // Reads by column index TYPE, which matches the TYPE column only because
                // getColumns puts each column at the index equal to its id.
                String type = (String)model.getValueAt(row, StringTableColumn.TYPE);
                if (!connSubTotals.containsKey(type))
                {
                    connSubTotals.put(type, new Integer(1));
                }
                else
                {
                    Integer num = (Integer)connSubTotals.get(type);
                    Integer newNum = new Integer(num.intValue() + 1);
                    connSubTotals.put(type, newNum);
                }

                // get total consumers
                String connConsumers = (String)model.getValueAt(row, StringTableColumn.CONSUMERS);
                // The count cell text comes from String.valueOf of an int, so data rows always
                // parse. A connection without member details contributes 0.
                consumerCount += Integer.parseInt(connConsumers);

                // get total sessions
                String connSessions = (String)model.getValueAt(row, StringTableColumn.SESSIONS);
                sessionCount += Integer.parseInt(connSessions);
            }

            // add total row to table model
            ConnectionAndMemberData data = new ConnectionAndMemberData(null, null);
            data.setTotalRow(true);
            // Taken before the Total row is inserted, so it counts the data rows only.
            data.setConnectionTotal(m_table.getRowCount());
            data.setSessionTotal(sessionCount);
            data.setConsumerTotal(consumerCount);
            // Inserted at the current end, after every data row.
            model.insertRow(data, model.getRowCount());
        }
    }

    /**
     * Empties the shared member text and drops the tree root; updateUI makes the tree repaint
     * without a root.
     */
    private void clearConnDetailsData()
    {
        connDetailsText.setText("");
        connDetailsTreeModel.setRoot(null);
        connDetailsTree.updateUI();
    }

    /**
     * Rebuilds the Details tree from the main table selection. It does so only when exactly one
     * row is selected; otherwise the details stay cleared.
     */
    public void filterChildData()
    {
        clearConnDetailsData();

        IConnectionTreeNode treeNode = null;

        if (getTable().getRowCount() > 0 && getTable().getSelectedRowCount() == 1) {

            int mainTableSelectedRow = getTable().getSelectedRow();
            IModelTableModel mainRTable = (IModelTableModel)getTable().getModel();
            ConnectionAndMemberData cmdata = (ConnectionAndMemberData)mainRTable.getRowModel(mainTableSelectedRow);

            // do not filter based on the "Total" row
            if (cmdata == null || cmdata.isTotalRow())
            {
                return;
            }

            ConnectionsRuntimePlugin plugin = (ConnectionsRuntimePlugin) this.getPlugin();

            if (cmdata != null)
            {
                // A connection without a member reference gets no tree, and the root is set to
                // null below.
                if (cmdata.getConnectionMemberRef() != null)
                {
                    ArrayList theRefs = new ArrayList();
                    theRefs.add(cmdata.getConnectionMemberRef());

                    // Asks for the whole subtree under this connection's member, to the full
                    // depth. Exactly one node is expected back; any other count leaves the root
                    // null.
                    List connectionTreeNodes = plugin.getConnectionTree(theRefs, new Integer(Integer.MAX_VALUE /*all the way down*/));
                    if (connectionTreeNodes.size() == 1)
                    {
                        treeNode = (IConnectionTreeNode)connectionTreeNodes.get(0);
                    }
                }
            }

            // setModel is called again because the tree may still hold the empty model installed
            // in createConnectionDetailsPanel.
            connDetailsTreeModel.setRoot(treeNode);
            connDetailsTree.setModel(connDetailsTreeModel);
            connDetailsTree.updateUI();
        }
    }

    /**
     * Rebuilds the subscriptions table from scratch for every main table row with a member
     * reference and connect ID. Each subscription row is tagged with its connection's user and
     * connect ID.
     */
    private void updateSubsTable()
    {
        ArrayList subs = null;
        IModelTableModel model = (IModelTableModel)subsTable.getModel();
        model.clear();

        ConnectionsRuntimePlugin plugin = (ConnectionsRuntimePlugin)ConnectionsRuntimePluginContentPane.this.getPlugin();

        for (int row = 0; row < getTable().getRowCount(); row++)
        {
            ConnectionAndMemberData cmData = (ConnectionAndMemberData)((IModelTableModel)getTable().getModel()).getRowModel(row);

            // Skips the Total row, whose member reference is null, and connections without member
            // details.
            if (cmData != null && cmData.getConnectionMemberRef() != null)
            {
                String id = cmData.getConnectID();
                if (id != null)
                {
                    // Subscriptions are looked up by connect ID and user; a null result adds no
                    // rows.
                    subs = plugin.getSubscribers(id, cmData.getUser());
                    if (subs != null)
                    {
                        for (int i = 0; i < subs.size(); i++)
                        {
                            ISubscriberData data = (ISubscriberData)subs.get(i);
                            model.addRow(new SubscriberTableData(cmData.getUser(), cmData.getConnectID(), data));
                        }
                    }
                }
            }
        }

        // Makes the table redraw its rows after all of them have been added.
        subsTable.updateUI();
    }


    // connections table that shows the sub totals by type as tool tip of the Totals row
    class JConnectionsRowTable extends JRowTable
    {
        public JConnectionsRowTable(TableColumn[] columns, String id)
        {
            super(columns, id);
        }

        public JConnectionsRowTable(IModelTableModel model, String id)
        {
            super (model, id);
        }

        public JConnectionsRowTable(IModelTableModel model, TableColumnModel columnModel, ListSelectionModel selectionModel, String id)
        {
            super(model, columnModel, selectionModel, id);
        }

        /**
         * Over the Total row in the Type column, returns an HTML table with one "type: count" line
         * per entry of connSubTotals. In other columns of the Total row the HTML table is empty.
         */
        public String getToolTipText(MouseEvent e)
        {
            java.awt.Point p = e.getPoint();
            int rowIndex = rowAtPoint(p);
            int colIndex = columnAtPoint(p);
            int ttColIndex = StringTableColumn.TYPE;

            IModelTableModel model = (IModelTableModel)this.getModel();
            ConnectionAndMemberData cmData= (ConnectionAndMemberData)model.getRowModel(rowIndex);

            // show sub totals by connection type
            if (cmData.isTotalRow())
            {
                StringBuffer tip = new StringBuffer();
                String retval = "";

                tip.append("<HTML><BODY><TABLE CELLPADDING=1>");

                if(colIndex == ttColIndex)
                {
                    for (Iterator i = connSubTotals.keySet().iterator(); i.hasNext();)
                    {
                        String key  = (String)i.next();
                        Object obj = (Integer)connSubTotals.get(key);
                        tip.append(formatToolTipText(key, obj));
                    }
                }

                tip.append("</TABLE></BODY></HTML>");
                retval = tip.toString();

                return (retval);
            }

            return super.getToolTipText(e);
        }

        /**
         * One HTML table row: the name in bold with a colon, then the value in its own cell.
         */
        protected String formatToolTipText(String param, Object value)
        {
            StringBuffer tip = new StringBuffer();

            tip.append("<tr>");
            tip.append("<td><b>");
            tip.append(param).append(":");
            tip.append("</b></td>");
            tip.append("<td>");
            tip.append(value);
            tip.append("</td>");
            tip.append("</tr>");

            return (tip.toString());
        }
    }


    // custom comparator to ensure that the Totals line is always displayed at the bottom
    class ConnectionsDefaultComparator implements Comparator
    {
        private RowTableColumn m_tableColumn;
        private boolean m_ascending;

        /**
         * @param column
         * @param ascending
         */
        public ConnectionsDefaultComparator(RowTableColumn column, boolean ascending)
        {
            m_tableColumn = column;
            m_ascending = ascending;
        }

        /**
         * Extracts both column values first, then checks for the Total row, then compares and
         * flips the sign for descending order.
         */
        public int compare(Object obj1, Object obj2)
        {
            Object comparedValue1;
            Object comparedValue2;

            comparedValue1 = m_tableColumn.getColumnValue(obj1);
            comparedValue2 = m_tableColumn.getColumnValue(obj2);

            // When either object is the total row, it is ordered after the other before the sort
            // direction is applied, so the total row stays last in both ascending and descending order.
            if ((obj2 instanceof ConnectionAndMemberData) && ((ConnectionAndMemberData)obj2).isTotalRow())
            {
                return (-1);
            }
            if ((obj1 instanceof ConnectionAndMemberData) && ((ConnectionAndMemberData)obj1).isTotalRow())
            {
                return (1);
            }

            int result = doCompare(comparedValue1, comparedValue2);

            return (m_ascending ? result : -result);
        }

        /**
         * Nulls sort before any value. Two strings compare by the default-locale Collator.
         * Otherwise whichever side is Comparable decides, and the result is negated when only the
         * second one is. As a last resort the two toString texts are collated.
         */
        public int doCompare(Object obj1, Object obj2)
        {
            if (obj1 == obj2)
            {
                return (0);
            }

            if (obj1 == null)
            {
                return (-1);
            }
            else if (obj2 == null)
            {
                return (1);
            }

            // A Collator for the default locale, fetched on each comparison.
            Collator collator = Collator.getInstance();

            if (obj1 instanceof String && obj2 instanceof String)
            {
                return (collator.compare(obj1, obj2));
            }

            if (obj1 instanceof Comparable)
            {
                return (((Comparable)obj1).compareTo(obj2));
            }

            if (obj2 instanceof Comparable)
            {
                // The sign is flipped because the second value is the one being compared to the
                // first.
                return (-((Comparable)obj2).compareTo(obj1));
            }

            return (collator.compare(obj1.toString(), obj2.toString()));
        }
    }


    // custom filter table model to ensure that the Totals line is always displayed at the bottom
    class ConnectionsFilterTableModel extends FilterTableModel
    {
        public ConnectionsFilterTableModel(TableColumn[] columns)
        {
            super(columns);
        }

        public ConnectionsFilterTableModel(TableColumn[] columns, List rows)
        {
            super(columns, rows);
        }

        public ConnectionsFilterTableModel(TableColumn[] columns, List rows, boolean isFiltered)
        {
            super(columns, rows, isFiltered);
        }

        protected Comparator getComparator(RowTableColumn column, boolean ascending)
        {
            return (new ConnectionsDefaultComparator(column, ascending));
        }
    }


    //custom table cell renderer to highlight the Totals row cells
    class ConnectionsTableCellRenderer extends ExtendedJTable.ExtendedTableCellRenderer
    {
        public Component getTableCellRendererComponent(JTable table, Object obj, boolean isSelected, boolean isFocus, int row, int col)
        {
            JLabel dc = (JLabel)super.getTableCellRendererComponent(table, obj, isSelected, isFocus, row, col);

            if (table.getModel() instanceof IModelTableModel)
            {
                Object rowModel = ((IModelTableModel)table.getModel()).getRowModel(row);
                if (rowModel instanceof ConnectionAndMemberData)
                {
                    ConnectionAndMemberData cmdata = (ConnectionAndMemberData)rowModel;
                    if (cmdata != null &&  cmdata.isTotalRow())
                    {
                        dc.setForeground(Color.BLUE);
                    }
                 }
            }

            return (dc);
        }
    }


    /**
     * Row model of the subscriptions table: one subscriber plus the user and connect ID of the
     * connection it was listed under. The one-argument constructor leaves both strings empty.
     */
    class SubscriberTableData
    {
        String user = "";
        String connectId = "";
        ISubscriberData data = null;

        public SubscriberTableData(String user, String connectId, ISubscriberData data)
        {
            this.user = user;
            this.connectId = connectId;
            this.data = data;
        }

        public SubscriberTableData(ISubscriberData data)
        {
            this.data = data;
        }

        public String getUser()
        {
            return (user);
        }

        public void setUser(String user)
        {
            this.user = user;
        }

        public String getConnectId()
        {
            return (connectId);
        }

        public void setConnectId(String id)
        {
            this.connectId = id;
        }

        /**
         * The getters below delegate straight to the wrapped subscriber data.
         */
        public String getClientID()
        {
            return (data.getClientID());
        }

        public String getSubscriptionName()
        {
            return (data.getSubscriptionName());
        }

        public long getMessageCount()
        {
            return (data.getMessageCount());
        }

        public long getMessageSize()
        {
            return (data.getMessageSize());
        }

        public boolean isConnectionConsumer()
        {
            return (data.isConnectionConsumer());
        }

        public boolean isDurable()
        {
            return (data.isDurable());
        }

        public String getTopicName()
        {
            return (data.getTopicName());
        }

        public Long getConnectionMemberRef()
        {
            return (data.getConnectionMemberRef());
        }
    }
    /**
     * Subscriptions column whose id picks which SubscriberTableData value it shows.
     */
    class SubsTableColumn extends ObjectColumn
    {
        public static final int SUBSCRIPTIONNAME  = 0;
        public static final int TOPIC             = 1;
        public static final int CLIENTID          = 2;
        public static final int COUNT             = 3;
        public static final int SIZE              = 4;
        public static final int DURABLE           = 5;
        public static final int CONSUMER          = 6;
        public static final int CONNECTID         = 7;
        public static final int USER              = 8;
        private int m_id;

        /**
         * Contructs a table column with given column heading.
         * @param index column index
         * @param heading column heading name
         */
        public SubsTableColumn(int index, String heading, int id, int width)
        {
            super(index, heading, width);
            m_id = id;
        }

        /**
         * Any row that is not SubscriberTableData shows an empty string. Count and size are
         * returned as boxed longs, so they sort numerically. Flags are returned as "true" or
         * "false", and a null connect ID or user becomes the text "null" through String.valueOf.
         */
        public Object getColumnValue(Object rowModel)
        {
            if (rowModel == null || !(rowModel instanceof SubscriberTableData))
            {
                return ("");
            }

            SubscriberTableData data = (SubscriberTableData)rowModel;
            Object retval = "";

            switch (m_id)
            {
            case SUBSCRIPTIONNAME:
                retval = data.getSubscriptionName();
                break;
            case TOPIC:
                retval = data.getTopicName();
                break;
            case CLIENTID:
                retval = data.getClientID();
                break;
            case COUNT:
                retval = data.getMessageCount();
                break;
            case SIZE:
                retval = data.getMessageSize();
                break;
            case DURABLE:
                retval = String.valueOf(data.isDurable());
                break;
            case CONSUMER:
                retval = String.valueOf(data.isConnectionConsumer());
                break;
            case CONNECTID:
                retval = String.valueOf(data.getConnectId());
                break;
            case USER:
                retval = String.valueOf(data.getUser());
                break;
            default:
                break;
            }

            return (retval);
        }
    }


    /**
     * Tree model over an IConnectionTreeNode root. It stores listeners but sends no events, so
     * after setRoot callers refresh the tree with setModel and updateUI.
     */
    class ConnectionDetailsTreeModel implements TreeModel
    {
        private static final String DUMMY_ROOT = "";
        private IConnectionTreeNode root = null;
        protected EventListenerList listenerList = new EventListenerList();

        public Object getRoot()
        {
            return (root);
        }

        public void setRoot(IConnectionTreeNode root)
        {
            this.root = root;
        }

        /**
         * Every node passed in must be an IConnectionTreeNode whose children list exists for the
         * requested index.
         */
        public Object getChild(Object parent, int index)
        {
            return (((IConnectionTreeNode)parent).getChildren().get(index));
        }

        /**
         * A null children list counts as no children, which also makes the node a leaf.
         */
        public int getChildCount(Object parent)
        {
            ArrayList theKids = ((IConnectionTreeNode)parent).getChildren();

            return ((theKids == null) ? 0 : theKids.size());
        }

        public boolean isLeaf(Object node)
        {
            return (getChildCount(node) == 0);
        }

        public void valueForPathChanged(TreePath path, Object newValue) {}

        /**
         * Returns -1 when the parent has no children list or the child is not in it.
         */
        public int getIndexOfChild(Object parent, Object child)
        {
            List theKids = ((IConnectionTreeNode)parent).getChildren();
            return ((theKids == null) ? -1 : theKids.indexOf(child));
        }

        public void addTreeModelListener(TreeModelListener l)
        {
            listenerList.add(TreeModelListener.class, l);
        }

        public void removeTreeModelListener(TreeModelListener l)
        {
            listenerList.remove(TreeModelListener.class, l);
        }
    }


    /**
     * Main table column whose id picks which value of a connection row, or which total of the
     * Total row, it shows.
     */
    class StringTableColumn extends ObjectColumn
    {
        public static final int USER                 = 0;
        public static final int ID                   = 1;
        public static final int HOST                 = 2;
        public static final int TYPE                 = 3;
        public static final int ACCEPTOR_URL         = 4;
        public static final int VERSION              = 5;
        public static final int FAULT_TOLERANT       = 6;
        public static final int SESSIONS             = 7;
        public static final int CONSUMERS            = 8;
        private int m_id;

        /**
         * Contructs a table column with given column heading.
         * @param index column index
         * @param heading column heading name
         */
        public StringTableColumn(int index, String heading, int id, int width)
        {
            super(index, heading, width);
            m_id = id;
        }

        public StringTableColumn(int index, String heading, int column, int id, TableCellRenderer renderer)
        {
            super(index, heading, id, renderer);
            m_id = id;
        }

        /**
         * For the Total row, User shows "Total", Type shows the connection count, and Sessions and
         * Consumers show their sums; other columns are blank. Data rows map each id to a value of
         * the connection or its member details, and a value not set in the switch stays "".
         */
        public Object getColumnValue(Object rowModel)
        {
            if (rowModel == null || !( rowModel instanceof ConnectionAndMemberData))
            {
                return ("");
            }

            ConnectionAndMemberData cmData = (ConnectionAndMemberData)rowModel;
            String id = "";

            if (cmData.isTotalRow())
            {
                switch (m_id)
                {
                case USER:
                    id = "Total";
                    break;
                case TYPE:
                    id = String.valueOf(cmData.getConnectionTotal());
                    break;
                case SESSIONS:
                    id = String.valueOf(cmData.getSessionTotal());
                    break;
                case CONSUMERS:
                    id = String.valueOf(cmData.getConsumerTotal());
                    break;
                default:
                    break;
                }
            }
            else // not total row
            {
                String conId = cmData.getConnectID();

                switch (m_id)
                {
                case USER:
                    id = cmData.getUser();
                    break;
                // Application connections show "caption=connectID". Routing connections show "node
                // caption=node, broker caption=broker". Cluster connections show "broker
                // caption=broker". Any other kind leaves the cell empty.
                case ID:
                    if (cmData.isApplicationConnection())
                    {
                        id = new StringBuffer()
                            .append(CONNECTID_CAPTION)
                            .append('=')
                            .append(conId)
                            .toString();
                    }
                    else if (cmData.isRoutingConnection())
                    {
                        id = new StringBuffer()
                            .append(NODE_CAPTION)
                            .append('=')
                            .append(cmData.getNode())
                            .append(", ")
                            .append(BROKER_CAPTION)
                            .append('=')
                            .append(cmData.getBroker())
                            .toString();
                    }
                    else if (cmData.isClusterConnection())
                    {
                        id = new StringBuffer()
                            .append(BROKER_CAPTION)
                            .append('=')
                            .append(cmData.getBroker())
                            .toString();
                    }
                    break;
                case HOST:
                    id = cmData.getHost();
                    break;

                // The JNDI and management client prefixes are tested before the container prefix,
                // because the container prefix also matches both client IDs.
                case TYPE:
                    if (cmData.isApplicationConnection())
                    {
                        if (conId.startsWith(APPLICATION_CONNECTION_JNDI_CLIENT))
                        {
                            id = "JNDI Client";
                        }
                        else if (conId.startsWith(APPLICATION_CONNECTION_MGMT_CLIENT))
                        {
                            id = "Management Client";
                        }
                        else if (conId.startsWith (APPLICATION_CONNECTION_MGMT_CONT))
                        {
                            id = "Management Container";
                        }
                        else
                        {
                            id = "Application Client";
                        }
                    }
                    else if (cmData.isRoutingConnection())
                    {
                        id = ROUTING_TYPE;
                    }
                    else if (cmData.isClusterConnection())
                    {
                        id = CLUSTER_TYPE;
                    }
                    break;
                case ACCEPTOR_URL:
                    // String.valueOf keeps the getter's result; getAcceptorURL already gives "n/a"
                    // when the property is absent.
                    id = String.valueOf(cmData.getAcceptorURL());
                    break;
                case VERSION:
                    id = cmData.getVersion();
                    break;
                case FAULT_TOLERANT:
                    id = String.valueOf(cmData.getFaultTolerant());
                    break;
                case SESSIONS:
                    id = String.valueOf(cmData.getSessions());
                    break;
                case CONSUMERS:
                    id = String.valueOf(cmData.getConsumers());
                    break;
                default:
                    break;
                }
            }

            return (id);
        }
    }


    /**
     * Re-fetches each selected connection and replaces its row in place with fresh connection data
     * and member details.
     */
    public class RefreshSelectionsAction extends BasicPluginAction
    {
        /**
         * target runtime table
         */
        protected JRowTable m_table;

        public RefreshSelectionsAction(IPlugin plugin, String title, JRowTable table)
        {
            super(plugin, title);
            m_table = table;
        }

        public void actionPerformed(ActionEvent e)
        {
            if (m_table != null)
            {
                int[] selected = m_table.getSelectedRows();

                if (selected.length > 0)
                {
                    for (int i = 0; i < selected.length; i++)
                    {
                        IModelTableModel model = (IModelTableModel)ConnectionsRuntimePluginContentPane.this.getTable().getModel();
                        Object rowModel = model.getRowModel(selected[i]);

                        if (rowModel instanceof ConnectionAndMemberData)
                        {
                            // refresh user's connection info
                            IConnectionData oldConnData = ((ConnectionAndMemberData)rowModel).getConnectionData();
                            // The user name is passed as the getConnections filter, so the result
                            // can hold several connections; the matching connect ID is searched
                            // below.
                            List theUserConns = ((ConnectionsRuntimePlugin)getPlugin()).getConnections(oldConnData.getUser());
                            if (theUserConns != null)
                            {
                                for (int j = 0; j < theUserConns.size(); j++)
                                {
                                    // The row's current index is looked up on every pass, so the
                                    // replacement lands where the row sits at that moment.
                                    int ix = model.getIndexOf(rowModel);
                                    IConnectionData updatedConnData = (IConnectionData)theUserConns.get(j);
                                    if (updatedConnData.getConnectID().equals(oldConnData.getConnectID()))
                                    {
                                        // A match without a member reference is left as it was,
                                        // with no replacement.
                                        if (updatedConnData.getConnectionMemberRef() != null)
                                        {
                                            IConnectionMemberDetails memberDetails = ((ConnectionsRuntimePlugin) getPlugin()).getConnectionMemberDetails(updatedConnData.getConnectionMemberRef());

                                            ConnectionAndMemberData newIncData = new ConnectionAndMemberData(updatedConnData, memberDetails);
                                            // swap the old row for the refreshed one at the same index
                                            model.deleteRow(ix);
                                            model.insertRow(newIncData, ix);
                                        }
                                        // Stops at the first matching connect ID.
                                        break;
                                    }
                                 }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Shows context menus for the details tree and the subscriptions table. The popup trigger is
     * checked on both press and release because Swing platforms differ in which of the two events
     * carries it.
     */
    class ConnDetailsMouseAdapter extends MouseAdapter
    {
        public void mousePressed(MouseEvent me)
        {
            if (me.isPopupTrigger())
            {
                showPopup(me);
            }
        }

        public void mouseReleased(MouseEvent me)
        {
            if (me.isPopupTrigger())
            {
                showPopup(me);
            }
        }

        /**
         * In the tree, offers drop only when the selected node is the root, plus refresh of the
         * selected node. In the subscriptions table the menu appears only when exactly one row is
         * selected. It then offers refreshing that connection's subscriptions or all of them.
         */
        private void showPopup(MouseEvent me)
        {
            Component comp = me.getComponent();
            JPopupMenu popup = new JPopupMenu();

            if (comp instanceof JTree)
            {
                JTree theTree = (JTree)comp;
                Object root = theTree.getModel().getRoot();
                Object selected = theTree.getLastSelectedPathComponent();
                if ((root != null) && root.equals(selected))
                {
                    JMenuItem dropConnectionRoot = new JBasicMenuItem(new DropConnectionsAction(getPlugin(), "ConnectionsRuntimePluginContentPane.DropConnections"));
                    popup.add(dropConnectionRoot);
                }
                JMenuItem refreshConnDetails = new JBasicMenuItem(new RefreshConnectionDetails(getPlugin(), "ConnectionsRuntimePluginContentPane.RefreshConnDetails"));
                popup.add(refreshConnDetails);
                popup.show(comp, me.getX(), me.getY());
            }
            else if (comp instanceof JTable)
            {
                if (subsTable.getSelectedRowCount() != 1)
                {
                    return;
                }
                JMenuItem refreshSubsDetails = new JBasicMenuItem(new RefreshSubscriptionDetails(getPlugin(), "ConnectionsRuntimePluginContentPane.RefreshConnDetails"));
                popup.add(refreshSubsDetails);
                JMenuItem refreshAllSubsDetails = new JBasicMenuItem(new RefreshAllSubscriptionDetails(getPlugin(), "ConnectionsRuntimePluginContentPane.RefreshAllConnDetails"));
                popup.add(refreshAllSubsDetails);
                popup.show(comp, me.getX(), me.getY());
            }
        }
    }


    /**
     * Main table row model. It is either a connection with its optional member details, or the
     * Total row, which has a null connection and only the three totals set.
     */
    public class ConnectionAndMemberData
    {
        private static final String RESULT_UNAVAILABLE      = "n/a";
        private int connectionTotal                         = 0;
        private int sessionTotal                            = 0;
        private int consumerTotal                           = 0;
        private boolean isTotalRow                          = false;
        private IConnectionData connection                  = null;
        private IConnectionMemberDetails connectionMemberDetails = null;

        public ConnectionAndMemberData(IConnectionData connData, IConnectionMemberDetails memberDetails)
        {
            connection              = connData;
            connectionMemberDetails = memberDetails;
        }

        /**
         * The getters below give "", null or false when there is no connection, as for the Total
         * row.
         */
        public String getUser()
        {
            return ((connection != null) ? connection.getUser() : "");
        }

        public String getConnectID()
        {
            return ((connection != null) ? connection.getConnectID() : "");
        }

        public String getNode()
        {
            return ((connection != null) ? connection.getNode() : "");
        }

        public String getBroker()
        {
            return ((connection != null) ? connection.getBroker() : "");
        }

        public String getHost()
        {
            return ((connection != null) ? connection.getHost() : "");
        }

        public Long getConnectionMemberRef()
        {
            return ((connection != null) ? connection.getConnectionMemberRef() : null);
        }

        public boolean isApplicationConnection()
        {
            return ((connection != null) ? connection.isApplicationConnection() : false);
        }

        public boolean isClusterConnection()
        {
            return ((connection != null) ? connection.isClusterConnection() : false);
        }

        public boolean isRoutingConnection()
        {
            return ((connection != null) ? connection.isRoutingConnection() : false);
        }

        /**
         * Reads a string property from the member details. It returns "n/a" when the details are
         * null, the key is absent or the lookup throws.
         */
        public String getAcceptorURL()
        {
            String str = null;

            try
            {
                str = (String)connectionMemberDetails.getProperties().get("AcceptorUrl");
            }
            catch (Exception ex) {}

            return ((str != null) ? str : RESULT_UNAVAILABLE);
        }

        public String getFaultTolerant()
        {
            String str = null;

            try
            {
                str = (String)connectionMemberDetails.getProperties().get("FaultTolerant");
            }
            catch (Exception ex) {}

            return ((str != null) ? str : RESULT_UNAVAILABLE);
        }

        public String getVersion()
        {
            String str = null;

            try
            {
                str = (String)connectionMemberDetails.getProperties().get("Version");
            }
            catch (Exception ex) {}

            return ((str != null) ? str : RESULT_UNAVAILABLE);
        }

        public int getSessions()
        {
            int sessions = 0;

            try
            {
                // A missing count makes the parse throw NumberFormatException, and details that are
                // themselves null throw NullPointerException; either way the count falls back to 0.
                sessions = Integer.parseInt((String)connectionMemberDetails.getProperties().get("SessionCount"));
            }
            catch (Exception ex) {}

            return (sessions);
        }

        /**
         * Same fallback to 0 as getSessions, for a null or unparsable consumer count.
         */
        public int getConsumers()
        {
            int consumers = 0;

            try
            {
                consumers = Integer.parseInt((String)connectionMemberDetails.getProperties().get("ConsumerCount"));
            }
            catch (Exception ex) {}

            return (consumers);
        }

        public IConnectionData getConnectionData()
        {
            return (connection);
        }

        public IConnectionMemberDetails getConnectionMemberDetails()
        {
            return (connectionMemberDetails);
        }

        public int getConnectionTotal()
        {
            return (connectionTotal);
        }

        public void setConnectionTotal(int conTotal)
        {
            connectionTotal = conTotal;
        }

        public int getSessionTotal()
        {
            return (sessionTotal);
        }

        public void setSessionTotal(int sessTotal)
        {
            sessionTotal = sessTotal;
        }

        public int getConsumerTotal()
        {
            return (consumerTotal);
        }

        public void setConsumerTotal(int consTotal)
        {
            consumerTotal = consTotal;
        }

        public boolean isTotalRow()
        {
            return (isTotalRow);
        }

        public void setTotalRow(boolean total)
        {
            isTotalRow = total;
        }
   }


    /**
     * Drops every selected connection except cluster connections and the Total row, then asks the
     * plugin to refresh.
     */
    public class DropConnectionsAction extends BasicPluginAction
    {
        public DropConnectionsAction(IPlugin plugin, String title)
        {
            super(plugin, title);
        }

        public void actionPerformed(ActionEvent e)
        {
            int[] selected = ConnectionsRuntimePluginContentPane.this.getTable().getSelectedRows();

            if (selected.length > 0)
            {
                boolean hasCluster = false;
                ArrayList connectionsToDrop = new ArrayList(selected.length);

                for (int i = 0; i < selected.length; i++)
                {
                    // Assumes every selected row of the main table is a ConnectionAndMemberData.
                    IConnectionData connectionData = ((ConnectionAndMemberData)((IModelTableModel)ConnectionsRuntimePluginContentPane.this.getTable().getModel()). getRowModel(selected[i])).getConnectionData();

                    // The total row has no connection to drop.
                    if (connectionData == null)
                    {
                        continue;
                    }

                    if (connectionData.isClusterConnection())
                    {
                        hasCluster = true;
                    }
                    else
                    {
                        connectionsToDrop.add(connectionData);
                    }
                }

                // Cluster connections are never dropped from here; a notice says any selected ones
                // were skipped.
                if (hasCluster)
                {
                    MgmtConsole.getMgmtConsole().notifyMessage(2, "Selected cluster connection(s) will be ignored", true);
                }

                // Nothing is sent, and no refresh happens, when every selected row was skipped.
                if (connectionsToDrop.size() > 0)
                {
                    ((ConnectionsRuntimePlugin)getPlugin()).dropConnections(connectionsToDrop);
                    ((ConnectionsRuntimePlugin)getPlugin()).refresh();
                }
            }
        }
    }


    /**
     * Rebuilds the whole subscriptions table from the current main table rows.
     */
    public class RefreshAllSubscriptionDetails extends BasicPluginAction
    {
        public RefreshAllSubscriptionDetails(IPlugin plugin, String title)
        {
            super(plugin, title);
        }

        public void actionPerformed(ActionEvent e)
        {
            updateSubsTable();
        }
    }


    /**
     * Re-fetches the subscriptions of the connection owning the selected row. It first removes
     * every row with that connect ID, then appends the fresh ones at the end of the table.
     */
    public class RefreshSubscriptionDetails extends BasicPluginAction
    {
        public RefreshSubscriptionDetails(IPlugin plugin, String title)
        {
            super(plugin, title);
        }

        public void actionPerformed(ActionEvent ae)
        {
            ConnectionsRuntimePlugin plugin = (ConnectionsRuntimePlugin)getPlugin();

            // Relies on one row being selected; the popup offering this action appears only then.
            int selectedIndex = subsTable.getSelectedRow();
            FilterTableModel model = (FilterTableModel)subsTable.getModel();
            SubscriberTableData data = (SubscriberTableData)model.getRowModel(selectedIndex);

            // Deletes from the last row down, so removing a row never shifts a row not yet
            // visited.
            for (int i = model.getRowCount() - 1; i >= 0 ; i--)
            {
                SubscriberTableData d = (SubscriberTableData)model.getRowModel(i);
                if (d.getConnectId().equals(data.getConnectId()))
                {
                    model.deleteRow(i);
                }
            }

            ArrayList subs = null;
            String id = data.getConnectId();
            if (id != null)
            {
                subs = plugin.getSubscribers(id, data.getUser());
                // If the plugin returns nothing, the removed rows stay removed.
                if (subs == null) return;
                for (int i = 0; i < subs.size(); i++)
                {
                    ISubscriberData d = (ISubscriberData)subs.get(i);
                    model.addRow(new SubscriberTableData(data.getUser(), data.getConnectId(), d));
                }
            }
        }
    }


    /**
     * Re-fetches the full subtree of the selected tree node. A non-root node is grafted back onto
     * its parent; a root node replaces the whole tree.
     */
    public class RefreshConnectionDetails extends BasicPluginAction
    {
        public RefreshConnectionDetails(IPlugin plugin, String title)
        {
            super(plugin, title);
        }

        public void actionPerformed(ActionEvent ae)
        {
            ConnectionsRuntimePlugin plugin = (ConnectionsRuntimePlugin)getPlugin();
            List connectionTreeNodes = null;

            Object selected = connDetailsTree.getLastSelectedPathComponent();
            if (selected instanceof IConnectionTreeNode)
            {
                IConnectionTreeNode theTreeNode = (IConnectionTreeNode)selected;
                IConnectionTreeNode selParent = theTreeNode.getParent();
                ArrayList theRefs = new ArrayList();
                theRefs.add(theTreeNode.getInfo().getRef());

                connectionTreeNodes = plugin.getConnectionTree(theRefs, new Integer(Integer.MAX_VALUE /*all the way down*/));

                if (selParent != null)
                {
                    if (connectionTreeNodes.size() > 0)
                    {
                        IConnectionTreeNode newNode = (IConnectionTreeNode)connectionTreeNodes.get(0);
                        try
                        {
                            // Attaches the freshly fetched subtree under the old node's parent. A
                            // failed graft is printed and the tree stays as it was.
                            newNode.graftToParent(selParent);
                        }
                        catch (ConnectionTreeUpdateException ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                }
                else
                {
                    // The root case expects at least one node back from the plugin.
                    connDetailsTreeModel.setRoot((IConnectionTreeNode)connectionTreeNodes.get(0));
                    connDetailsTree.setModel(connDetailsTreeModel);
                }

                // Selection is cleared because the selected node may have been replaced by a new
                // object.
                connDetailsTree.clearSelection();
                connDetailsTree.updateUI();
            }
        }

        /**
         * Enabled only while a tree node is selected.
         */
        public boolean isEnabled()
        {
            Object selected = connDetailsTree.getLastSelectedPathComponent();
            if (selected != null)
            {
                return (true);
            }

            return (false);
        }
    }
}
