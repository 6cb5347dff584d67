// Stand-in for the management console's main window, MgmtConsole (outside code we do not have).
package com.bradetec.ma.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import com.bradetec.ma.gui.domain.AgentManagerConnection;
import com.bradetec.ma.gui.domain.DomainConnectionModel;
import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.gui.table.IContentPane;
import com.bradetec.ma.gui.util.JMADesktopPane;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.plugin.AbstractGUIPlugin;
import com.bradetec.ma.plugin.IConfigPlugin;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginFactory;
import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mf.common.config.query.FromElementType;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.runtime.IState;
import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.mx.config.ConfigServerFactory;
import com.bradetec.mx.config.ConfigServerUtility;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.util.SonicFSFileSystem;

/**
 * The console's one window. On the left a tree: "Configure" lists the configurations of each
 * config type the plugin factories know (as plugins, opened through their own code), "Manage"
 * the running brokers (runtime plugins); "Tools" opens the admin-objects tool, the certificate
 * manager and the properties editor in the desktop on the right. The selected plugin's content
 * pane is shown above the desktop; a right click gives its menu, with Properties and New.
 *
 * Run: MgmtConsole [domain [url [user [password [config file]]]]]; the domain's configuration
 * is read from the config file (see the container's ConfigFile; default conf/broker.conf), the
 * running brokers are reached at the url their container serves (its "connector" setting).
 */
public class MgmtConsole extends JMAFrame
{
    /** Severity of a notified message: 4 error, 3 warning, 2 information. */
    public static final int ERROR = 4;
    public static final int WARNING = 3;
    public static final int INFO = 2;

    /** Developer mode shows details meant for plugin developers (-Dma.developer=true). */
    public static final boolean DEVELOPER_MODE = Boolean.getBoolean("ma.developer");

    /** The root factories: the MQ config and runtime plugin factories. */
    static final String CONFIG_ROOT_FACTORY = "com.bradetec.mq.gui.config.MQPluginFactory";
    static final String RUNTIME_ROOT_FACTORY = "com.bradetec.mq.gui.runtime.MQPluginFactory";

    /** The tools of the Tools menu: title and the class of its window. */
    static final String[][] TOOLS = {
        { "JMS Administered Objects", "com.bradetec.mq.gui.adminobjs.ExplorerClient" },
        { "Certificate Manager", "com.bradetec.mq.gui.certificate.ExplorerClient" },
        { "Properties Editor", "com.bradetec.mq.gui.propertyeditor.PropertyEditor" },
    };

    private static MgmtConsole s_console;

    private ConsolePluginContext m_context;
    private final JMADesktopPane m_desktop = new JMADesktopPane();
    private final JTree m_tree;
    private final DefaultMutableTreeNode m_root = new DefaultMutableTreeNode("Domain");
    private final JSplitPane m_rightSplit;

    public MgmtConsole(String title)
    {
        super(title);
        s_console = this;
        m_tree = new JTree(new DefaultTreeModel(m_root));
        m_tree.setRootVisible(false);
        m_tree.setShowsRootHandles(true);
        m_tree.addTreeWillExpandListener(new TreeWillExpandListener()
        {
            public void treeWillExpand(TreeExpansionEvent event)
            {
                Object node = event.getPath().getLastPathComponent();
                if (node instanceof AbstractGUIPlugin && !((AbstractGUIPlugin)node).isExpanded())
                {
                    ((AbstractGUIPlugin)node).ensureExpanded();
                    ((DefaultTreeModel)m_tree.getModel()).nodeStructureChanged((AbstractGUIPlugin)node);
                }
            }

            public void treeWillCollapse(TreeExpansionEvent event)
            {
            }
        });
        m_tree.addTreeSelectionListener(e -> showContentOf(getSelectedPlugin()));
        m_tree.addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                popup(e);
            }

            public void mouseReleased(MouseEvent e)
            {
                popup(e);
            }
        });
        m_rightSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JLabel(""), m_desktop);
        m_rightSplit.setResizeWeight(0.6);
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(m_tree), m_rightSplit);
        split.setDividerLocation(260);
        getContentPane().add(split, BorderLayout.CENTER);
        setJMenuBar(makeMenuBar());
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setSize(new Dimension(1100, 750));
    }

    public static MgmtConsole getMgmtConsole()
    {
        return s_console;
    }

    public JMADesktopPane getDesktopPane()
    {
        return m_desktop;
    }

    public ConsolePluginContext getPluginContext()
    {
        return m_context;
    }

    /** Connects to the domain and fills the tree. */
    public void connect(DomainConnectionModel connection, MBeanServerConnection mbeanServer) throws Exception
    {
        m_context = new ConsolePluginContext(this, connection, mbeanServer,
                                             rootFactories(CONFIG_ROOT_FACTORY), rootFactories(RUNTIME_ROOT_FACTORY));
        setTitle("Management Console - " + connection.getDomainName());
        m_root.removeAllChildren();
        m_root.add(new TypeNode("Configure", false));
        m_root.add(new TypeNode("Manage", true));
        ((DefaultTreeModel)m_tree.getModel()).nodeStructureChanged(m_root);
    }

    private static IPluginFactory[] rootFactories(String className)
    {
        try
        {
            return new IPluginFactory[] { (IPluginFactory)Class.forName(className).getDeclaredConstructor().newInstance() };
        }
        catch (Exception ex)
        {
            notifyStatic(WARNING, "No plugin factory " + className, ex);
            return new IPluginFactory[0];
        }
    }

    /**
     * A branch of the tree: "Configure" holds one node per config type with stored elements
     * and the plugins of those elements; "Manage" holds the runtime plugins of the brokers.
     */
    class TypeNode extends DefaultMutableTreeNode
    {
        private final boolean m_runtime;
        private boolean m_loaded;

        TypeNode(String title, boolean runtime)
        {
            super(title);
            m_runtime = runtime;
        }

        public boolean isLeaf()
        {
            return false;
        }

        public int getChildCount()
        {
            load();
            return super.getChildCount();
        }

        private void load()
        {
            if (m_loaded)
            {
                return;
            }
            m_loaded = true;
            try
            {
                if (m_runtime)
                {
                    loadRuntime();
                }
                else
                {
                    loadConfig();
                }
            }
            catch (Exception ex)
            {
                notifyMessage(ERROR, "Failed to list " + getUserObject(), ex, false);
            }
        }

        private void loadConfig() throws Exception
        {
            Map byType = new TreeMap(m_context.getConfigFactories());
            IConfigServer server = m_context.getConnectionInfo().getConfigServer();
            // An element inside the folder of another configuration (a broker's queues) is shown
            // under that configuration's plugin, not on its own.
            List all = new ArrayList(server.listConfigElements(new Query()));
            for (Iterator it = byType.entrySet().iterator(); it.hasNext();)
            {
                Map.Entry entry = (Map.Entry)it.next();
                IPluginFactory factory = (IPluginFactory)entry.getValue();
                List names = new ArrayList(server.listConfigElements(new Query().setFrom(new FromElementType((String)entry.getKey()))));
                for (Iterator n = names.iterator(); n.hasNext();)
                {
                    String path = folderOf((String)n.next());
                    for (Iterator o = all.iterator(); o.hasNext();)
                    {
                        if (path.startsWith(folderOf((String)o.next()) + "/"))
                        {
                            n.remove();
                            break;
                        }
                    }
                }
                if (names.isEmpty() && !Boolean.TRUE.equals(factory.getAttributes().get("CREATABLE")))
                {
                    continue;
                }
                ConfigTypeNode typeNode = new ConfigTypeNode(factory);
                java.util.Collections.sort(names);
                for (Iterator n = names.iterator(); n.hasNext();)
                {
                    IPlugin plugin = createConfigPlugin(factory, (String)n.next());
                    if (plugin != null)
                    {
                        typeNode.add(plugin);
                    }
                }
                add(typeNode);
            }
        }

        private void loadRuntime() throws Exception
        {
            IPluginFactory broker = (IPluginFactory)m_context.getRuntimeFactories().get("MQ_BROKER");
            if (broker == null)
            {
                return;
            }
            IConfigServer server = m_context.getConnectionInfo().getConfigServer();
            List names = new ArrayList(server.listConfigElements(new Query().setFrom(new FromElementType("MQ_BROKER"))));
            java.util.Collections.sort(names);
            String container = System.getProperty("ma.container", "Container1");
            for (Iterator n = names.iterator(); n.hasNext();)
            {
                String path = folderOf((String)n.next());
                String name = path.substring(path.lastIndexOf('/') + 1);
                Map attributes = new HashMap();
                attributes.put(AbstractGUIPlugin.PLUGIN_PATH, path);
                String id = m_context.getConnectionInfo().getDomainName() + "." + container + ":ID=" + name;
                attributes.put("RUNTIME_ID", id);
                IPlugin plugin = broker.createPlugin(m_context, name, broker.getAttributes().getProductVersion(), attributes);
                plugin.getAttributes().setState(componentState(id));
                add(plugin);
            }
        }
    }

    /** The state of a running component (its State attribute), or null when it is not reached. */
    private IState componentState(String runtimeID)
    {
        try
        {
            final short state = ((Short)m_context.getRuntimeContext().getMBeanServerConnection().getAttribute(new ObjectName(runtimeID), "State")).shortValue();
            return () -> state;
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /** The configurations of one config type; New makes another one. */
    class ConfigTypeNode extends DefaultMutableTreeNode
    {
        final IPluginFactory m_factory;

        ConfigTypeNode(IPluginFactory factory)
        {
            super(factory.getAttributes().getDisplayType());
            m_factory = factory;
        }

        public boolean isLeaf()
        {
            return false;
        }
    }

    /** The path a configuration is shown under: its folder when it is the folder's "_Default". */
    static String folderOf(String elementName)
    {
        return elementName.endsWith("/_Default") ? elementName.substring(0, elementName.length() - "/_Default".length()) : elementName;
    }

    IPlugin createConfigPlugin(IPluginFactory factory, String elementName)
    {
        String path = folderOf(elementName);
        Map attributes = new HashMap();
        attributes.put(AbstractGUIPlugin.PLUGIN_PATH, path);
        try
        {
            return factory.createPlugin(m_context, path.substring(path.lastIndexOf('/') + 1),
                                        factory.getAttributes().getProductVersion(), attributes);
        }
        catch (Exception ex)
        {
            notifyMessage(ERROR, "Failed to open " + path, ex, false);
            return null;
        }
    }

    private IPlugin getSelectedPlugin()
    {
        TreePath path = m_tree.getSelectionPath();
        Object node = path == null ? null : path.getLastPathComponent();
        return node instanceof IPlugin ? (IPlugin)node : null;
    }

    /** Shows a refreshed plugin again: its branch of the tree, and its content when it is selected. */
    public void pluginRefreshed(IPlugin plugin)
    {
        if (((DefaultMutableTreeNode)plugin).getRoot() != m_root)
        {
            return;
        }
        ((DefaultTreeModel)m_tree.getModel()).nodeStructureChanged(plugin);
        if (plugin == getSelectedPlugin())
        {
            showContentOf(plugin);
        }
    }

    private void showContentOf(IPlugin plugin)
    {
        Component content = new JLabel("");
        if (plugin != null)
        {
            try
            {
                IContentPane pane = plugin.getPluginContentPane();
                if (pane instanceof Component)
                {
                    content = (Component)pane;
                }
            }
            catch (Exception ex)
            {
                notifyMessage(ERROR, "Failed to show " + plugin.getPluginName(), ex, false);
            }
        }
        int divider = m_rightSplit.getDividerLocation();
        m_rightSplit.setTopComponent(content);
        m_rightSplit.setDividerLocation(divider);
    }

    private void popup(MouseEvent e)
    {
        if (!e.isPopupTrigger())
        {
            return;
        }
        TreePath path = m_tree.getPathForLocation(e.getX(), e.getY());
        if (path == null)
        {
            return;
        }
        m_tree.setSelectionPath(path);
        Object node = path.getLastPathComponent();
        JPopupMenu menu = new JPopupMenu();
        if (node instanceof ConfigTypeNode)
        {
            final ConfigTypeNode typeNode = (ConfigTypeNode)node;
            menu.add(new AbstractAction("New " + typeNode.getUserObject() + "...")
            {
                public void actionPerformed(ActionEvent ev)
                {
                    newConfiguration(typeNode);
                }
            });
        }
        else if (node instanceof IPlugin)
        {
            final IPlugin plugin = (IPlugin)node;
            menu.add(new AbstractAction("Properties...")
            {
                public void actionPerformed(ActionEvent ev)
                {
                    openProperties(plugin);
                }
            });
            addItems(menu, "New", plugin, IPlugin.MENU_NEW);
            addItems(menu, "Actions", plugin, IPlugin.MENU_ACTIONS);
            addItems(menu, "View", plugin, IPlugin.MENU_VIEW);
        }
        menu.show(m_tree, e.getX(), e.getY());
    }

    private void addItems(JPopupMenu menu, String title, IPlugin plugin, int type)
    {
        try
        {
            JComponent[] items = plugin.getMenuItems(type);
            if (items != null && items.length > 0)
            {
                JMenu sub = new JMenu(title);
                for (int i = 0; i < items.length; i++)
                {
                    sub.add(items[i]);
                }
                menu.add(sub);
            }
        }
        catch (Exception ex)
        {
            notifyMessage(ERROR, "Failed to build the " + title + " menu", ex, false);
        }
    }

    /**
     * Opens the plugin's property sheet on its model; OK stores it through the plugin's code,
     * Cancel leaves the configuration as it was.
     */
    public void openProperties(IPlugin plugin)
    {
        try
        {
            JPropSheetDialog sheet = plugin.getPropSheetDialog();
            if (sheet == null)
            {
                notifyMessage(INFO, plugin.getPluginName() + " has no properties", null, true);
                return;
            }
            Object model = plugin.getModel();
            sheet.editInstance(plugin, model, false);
            sheet.setVisible(true);
            if (sheet.getCloseCommand() != 0)
            {
                // what the sheet applied before it was cancelled is dropped
                m_context.getConnectionInfo().getConfigServer().rollback();
            }
            plugin.refresh();
        }
        catch (Exception ex)
        {
            notifyMessage(ERROR, "Failed to open the properties of " + plugin.getPluginName(), ex, true);
        }
    }

    private void newConfiguration(ConfigTypeNode typeNode)
    {
        String path = JOptionPane.showInputDialog(this, "Path of the new " + typeNode.getUserObject() + ":", "/");
        if (path == null || path.trim().length() <= 1)
        {
            return;
        }
        path = path.trim();
        try
        {
            IPluginFactory factory = typeNode.m_factory;
            Map attributes = new HashMap();
            attributes.put(AbstractGUIPlugin.PLUGIN_PATH, path);
            IPlugin plugin = factory.createPlugin(m_context, path.substring(path.lastIndexOf('/') + 1),
                                                  factory.getAttributes().getProductVersion(), attributes);
            Object model = plugin instanceof IConfigPlugin
                ? ((IConfigPlugin)plugin).createModel(m_context.getConnectionInfo().getConfigServer(), false)
                : plugin.getModel();
            JPropSheetDialog sheet = plugin.getPropSheetDialog();
            if (sheet == null || model == null)
            {
                return;
            }
            sheet.editInstance(plugin, model, true);
            sheet.setVisible(true);
            if (sheet.getCloseCommand() == 0)
            {
                typeNode.add(plugin);
                ((DefaultTreeModel)m_tree.getModel()).nodeStructureChanged(typeNode);
            }
        }
        catch (Exception ex)
        {
            notifyMessage(ERROR, "Failed to create " + path, ex, true);
        }
    }

    private JMenuBar makeMenuBar()
    {
        JMenuBar bar = new JMenuBar();
        JMenu file = new JMenu("File");
        file.add(new AbstractAction("Exit")
        {
            public void actionPerformed(ActionEvent e)
            {
                dispose();
                System.exit(0);
            }
        });
        bar.add(file);
        JMenu tools = new JMenu("Tools");
        for (int i = 0; i < TOOLS.length; i++)
        {
            final String title = TOOLS[i][0];
            final String className = TOOLS[i][1];
            tools.add(new AbstractAction(title)
            {
                public void actionPerformed(ActionEvent e)
                {
                    openTool(title, className);
                }
            });
        }
        bar.add(tools);
        return bar;
    }

    /**
     * Opens a tool's window in the desktop; an editor of files is given the domain's files and
     * opens the file the user names (it shows its own window).
     */
    public void openTool(String title, String className)
    {
        try
        {
            Object tool = Class.forName(className).getDeclaredConstructor().newInstance();
            if (tool instanceof IAssociationEditor)
            {
                DomainConnectionModel connection = m_context.getConnectionInfo();
                ((IAssociationEditor)tool).aeInit(new SonicFSFileSystem(connection.getDirectoryService(), connection.getUserName()), new String[0]);
                String path = JOptionPane.showInputDialog(this, "File of the domain to open:", "/");
                if (path != null && path.trim().length() > 1)
                {
                    ((IAssociationEditor)tool).aeOpenFile(path.trim());
                }
                return;
            }
            if (tool instanceof JInternalFrame)
            {
                showInternalFrame((JInternalFrame)tool);
            }
        }
        catch (Exception ex)
        {
            notifyMessage(ERROR, "Failed to open " + title, ex, true);
        }
    }

    public void showInternalFrame(JInternalFrame frame)
    {
        showInternalFrame(frame, false);
    }

    /** Shows a frame in the desktop, in the middle of it when asked. */
    public void showInternalFrame(JInternalFrame frame, boolean center)
    {
        if (frame.getParent() == null)
        {
            m_desktop.add(frame);
            if (frame.getWidth() == 0 || frame.getHeight() == 0)
            {
                frame.pack();
            }
            if (center)
            {
                frame.setLocation(Math.max(0, (m_desktop.getWidth() - frame.getWidth()) / 2),
                                  Math.max(0, (m_desktop.getHeight() - frame.getHeight()) / 2));
            }
        }
        frame.setVisible(true);
        try
        {
            frame.setSelected(true);
        }
        catch (java.beans.PropertyVetoException ex)
        {
            // stays unselected
        }
    }

    /** Shows the configuration at a path: selects its plugin in the tree. */
    public void goToConfiguration(String path, boolean select)
    {
        if (goToConfiguration(path, select, false) == null)
        {
            notifyMessage(WARNING, "No configuration " + path + " in the tree", null, true);
        }
    }

    /**
     * Finds the plugin of the configuration at a path (loading the branches of the tree first),
     * shows it, selects it and expands it when asked; null when there is none.
     */
    public IPlugin goToConfiguration(String path, boolean select, boolean expand)
    {
        for (int i = 0; i < m_root.getChildCount(); i++)
        {
            m_root.getChildAt(i).getChildCount();
        }
        for (Enumeration e = m_root.depthFirstEnumeration(); e.hasMoreElements();)
        {
            Object node = e.nextElement();
            if (node instanceof IPlugin && path.equals(((IPlugin)node).getPluginPath()))
            {
                TreePath treePath = new TreePath(((DefaultMutableTreeNode)node).getPath());
                m_tree.scrollPathToVisible(treePath);
                if (select)
                {
                    m_tree.setSelectionPath(treePath);
                }
                if (expand)
                {
                    m_tree.expandPath(treePath);
                }
                return (IPlugin)node;
            }
        }
        return null;
    }

    /** The window the user works in: the console has one, itself. */
    public MgmtConsole getSelectedWorkspaceWindow()
    {
        return this;
    }

    public int showConfirmDialog(String message, String title, int messageType, int optionType)
    {
        return JOptionPane.showConfirmDialog(this, message, title, optionType, messageType);
    }

    /** Asks a question over the given window. */
    public int showConfirmDialog(Component parent, String message, String title, int messageType, int optionType)
    {
        return JOptionPane.showConfirmDialog(parent, message, title, optionType, messageType);
    }

    public void notifyMessage(int severity, String message, boolean show)
    {
        notifyMessage(this, severity, message, null, show);
    }

    public void notifyMessage(int severity, String message, Throwable ex, boolean show)
    {
        notifyMessage(this, severity, message, ex, show);
    }

    /**
     * Reports a message: always on the console's output, and in a dialog over the given window
     * when asked.
     */
    public void notifyMessage(Component parent, int severity, String message, Throwable ex, boolean show)
    {
        String text = message + (ex != null && ex.getMessage() != null && !ex.getMessage().equals(message) ? "\n" + ex.getMessage() : "");
        (severity >= ERROR ? System.err : System.out).println("[console] " + text);
        if (ex != null && (DEVELOPER_MODE || severity >= ERROR))
        {
            ex.printStackTrace();
        }
        if (show)
        {
            int type = severity >= ERROR ? JOptionPane.ERROR_MESSAGE
                     : severity == WARNING ? JOptionPane.WARNING_MESSAGE : JOptionPane.INFORMATION_MESSAGE;
            JOptionPane.showMessageDialog(parent, text, "Management Console", type);
        }
    }

    /** Reports a message through the console, or on the output when there is none. */
    public static void displayMessage(int severity, String message, Throwable ex, boolean show)
    {
        if (s_console != null)
        {
            s_console.notifyMessage(severity, message, ex, show);
        }
        else
        {
            notifyStatic(severity, message, ex);
        }
    }

    private static void notifyStatic(int severity, String message, Throwable ex)
    {
        System.err.println("[console] " + message + (ex == null ? "" : ": " + ex));
    }

    /**
     * Starts the console: connects to the domain (its directory service through the config
     * server utility; the runtime through a connector to the container serving at the url, see
     * JMSConnectorClient) and opens the window.
     */
    public static void main(String[] args) throws Exception
    {
        final String domain = args.length > 0 ? args[0] : "Domain1";
        final String url = args.length > 1 ? args[1] : "rmi://localhost:2516";
        final String user = args.length > 2 ? args[2] : "Administrator";
        final String password = args.length > 3 ? args[3] : "Administrator";
        final String configFile = args.length > 4 ? args[4] : "conf/broker.conf";

        ConfigServerUtility csu = new ConfigServerUtility();
        csu.connect(url, configFile, user, password, true);
        IDirectoryFileSystemService ds = csu.getDirectoryService();
        IConfigServer server = ConfigServerFactory.connectTransactedConfigServer(ds);
        MBeanServerConnection mbeanServer;
        try
        {
            mbeanServer = ((JMSConnectorClient)csu.createMBeanServerConnection(url, user, password)).getMBeanServerConnection();
        }
        catch (IllegalStateException ex)
        {
            notifyStatic(WARNING, "The Manage side reaches no running broker", ex);
            mbeanServer = ManagementFactory.getPlatformMBeanServer();
        }
        final DomainConnectionModel connection = new DomainConnectionModel(domain, url, user, password, csu, ds, server,
                                                                           new AgentManagerConnection(mbeanServer));
        final MBeanServerConnection mbs = mbeanServer;
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                MgmtConsole console = new MgmtConsole("Management Console");
                try
                {
                    console.connect(connection, mbs);
                }
                catch (Exception ex)
                {
                    console.notifyMessage(ERROR, "Failed to connect to " + domain, ex, true);
                }
                console.setLocationRelativeTo(null);
                console.setVisible(true);
            }
        });
    }
}
