/*
 * Shows a table of the replication connections held in the plugin's config element, with property
 * and delete actions. getRowModel loads the element from the config server and wraps its
 * REPLICATION_CONNECTIONS map as the row source. getColumns shows each entry's name, its primary
 * and backup URLs built from protocol, address and port, and its weight. The property and delete
 * actions each load the element again, change the connection entries, store the element, commit
 * when the server is transacted and refresh the pane. Both actions defer that work with
 * SwingUtilities.invokeLater.
 */
package com.bradetec.mq.gui.config.replicationconnections;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.gui.table.ConfigBeanTableColumn;
import com.bradetec.ma.gui.table.ConfigBeanTableContentPane;
import com.bradetec.ma.gui.table.IModelTableModel;
import com.bradetec.ma.gui.util.BasicAction;
import com.bradetec.ma.gui.util.BasicPluginAction;
import com.bradetec.ma.gui.util.ExtendedJTable;
import com.bradetec.ma.gui.util.JBasicMenuItem;
import com.bradetec.ma.gui.util.JRowTable;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IConfigPlugin;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.IConfigType;
import com.bradetec.mx.util.URLUtil;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;

public class ReplicationConnectionsContentPane extends ConfigBeanTableContentPane {
    /**
     * Removes the selected connections after a yes/no confirmation. Each entry is removed from the
     * map by its NAME value, which is the key that ConnectionsMenuNewAction uses when it adds an
     * entry.
     */
    class ConnectionDeleteAction extends BasicPluginAction {

        public ConnectionDeleteAction(IPlugin plugin) {
            super(plugin, "edit.delete");
        }

        public void actionPerformed(ActionEvent event) {
            // invokeLater runs the confirmation, the store and the commit after the current event
            // has finished dispatching, rather than inside the menu callback.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    try {
                        MgmtConsole gui = MgmtConsole.getMgmtConsole();
                        if (gui.showConfirmDialog("Are you sure you want to delete the selected connection(s)?", "Delete Replication Connection", JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {

                            Object[] arr = getSelectedItems();
                            IPlugin plugin = getPlugin();
                            ConfigBeanModel con = (ConfigBeanModel) plugin.getModel();
                            IConfigBean config = (IConfigBean) con.getData();
                            IConfigServer server = config.getConfigServer();
                            // The element is loaded again from the server at the plugin path. The
                            // removals are made on this loaded bean, and this bean is the one
                            // stored back.
                            IConfigBean connections = (IConfigBean) server.loadConfigElement(plugin.getPluginPath());
                            IConfigPath pathToMap = ConfigFactory.createConfigPath(ReplicationConnectionsPlugin.REPLICATION_CONNECTIONS);

                            IAttributeMap map = (IAttributeMap) connections.getAttribute(pathToMap);
                            // If nothing is selected the loop does nothing, but the element is
                            // still stored, committed and refreshed.
                            for (int i = 0; i < arr.length; i++) {

                                // Each selected item must be a ConfigBeanModel whose NAME is a
                                // String. Any other item throws a cast exception, which stops the
                                // loop and goes to the catch.
                                map.removeAttribute((String) ((ConfigBeanModel) arr[i]).getData().getAttribute(ReplicationConnectionsPlugin.NAME));
                            }
                            server.storeConfigElement(connections);
                            if (server.isTransacted()) {
                                server.commit();
                            }
                            ReplicationConnectionsContentPane.this.refresh();
                        }
                    } catch (Exception ex) {
                        // A failure in loading, removing, storing or committing ends here and is
                        // reported through the console with the exception attached. The pane is
                        // then not refreshed.
                        MgmtConsole.getMgmtConsole().notifyMessage(4, "Unable to delete the replication connection(s).", ex, true);
                    }
                }
            });
        }

    }

    /**
     * Opens the property sheet for the one selected connection. The content pane also returns this
     * action as its default action.
     */
    class ConnectionPropertiesAction extends BasicPluginAction {
        public ConnectionPropertiesAction(IPlugin plugin) {
            super(plugin, "edit.properties");
        }

        public void actionPerformed(ActionEvent event) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    try {
                        JRowTable table = getTable();
                        IModelTableModel model = (IModelTableModel) table.getModel();
                        int rowID = table.getSelectedRow();
                        ConfigBeanModel row = (ConfigBeanModel) model.getRowModel(rowID);
                        // The NAME of the displayed row is used as the key to find the matching
                        // entry in the newly loaded element.
                        String name = (String) row.getData().getAttribute(ReplicationConnectionsPlugin.NAME);
                        IConfigServer server = ((IConfigBean) ((ConfigBeanModel) getPlugin().getModel()).getData()).getConfigServer();
                        IConfigBean bean = (IConfigBean) server.loadConfigElement(getPlugin().getPluginPath());
                        IConfigType connType = bean.getConfigType();
                        // The "REPLICATION_CONNECTIONS.entry" path gives the description of a
                        // single entry, which is the same description the new-connection action
                        // uses.
                        IAttributeDescription desc = connType.getAttributeDescription(ConfigFactory.createConfigPath("REPLICATION_CONNECTIONS.entry"));
                        IAttributeMap connMap = (IAttributeMap) bean.getAttribute(ReplicationConnectionsPlugin.REPLICATION_CONNECTIONS);
                        // The sheet edits the entry map found by name inside bean, and bean is the
                        // object stored after OK.
                        ConfigBeanModel editRow = new ConfigBeanModel((IAttributeMap) connMap.getAttribute(name), desc, null);
                        JPropSheetDialog sheet = new ReplicationConnectionsPropSheet(MgmtConsole.getMgmtConsole(), desc);
                        // false is passed here for an existing entry, where the new-connection
                        // action passes true.
                        sheet.editInstance(getPlugin(), editRow, false);
                        sheet.setVisible(true);

                        // The element is stored only when the sheet is closed with OK, and
                        // committed if the server is transacted.
                        if (sheet.getCloseCommand() == JOptionPane.OK_OPTION) {
                            server.storeConfigElement(bean);
                            if (server.isTransacted()) {
                                server.commit();
                            }
                            ReplicationConnectionsContentPane.this.refresh();
                        }
                    } catch (Exception ex) {
                        MgmtConsole.getMgmtConsole().notifyMessage(4, "Unable to initialize replication connection property sheet.", ex, true);
                    }
                }
            });
        }

        /**
         * Enabled only when exactly one row is selected. Zero rows or two or more rows disable it,
         * which keeps getSelectedRow from being read with no selection.
         */
        public boolean isEnabled() {
            return (getTable().getSelectedRowCount() == 1);
        }

    }

    /**
     * A column whose value is worked out from a connection entry by m_id: PRIMARY_URL (0) and
     * BACKUP_URL (1) build a URL, and WEIGHT (2) shows the raw value. Any other id gives a null
     * cell.
     */
    class URLTableColumn extends ConfigBeanTableColumn {
        public static final int PRIMARY_URL = 0;

        public static final int BACKUP_URL = 1;

        public static final int WEIGHT = 2;

        private int m_id;

        public URLTableColumn(int initialIndex, String headerName, int id, int initialWidth) {
            super(initialIndex, headerName, initialWidth);
            this.m_id = id;
        }

        /**
         * PROTOCOL is read for every id, including WEIGHT. For example, an id of PRIMARY_URL with
         * protocol "TCP" passes "tcp", PRIMARY_ADDR and PRIMARY_PORT to buildUrl. Any exception,
         * such as a null PROTOCOL failing in toLowerCase, is reported without interrupting, and
         * the cell shows "".
         */
        public Object getColumnValue(Object model) {
            Object result = null;
            try {

                IAttributeMap map = (IAttributeMap) ((ConfigBeanModel) model).getData();
                String protocol = (String) map.getAttribute(ReplicationConnectionsPlugin.PROTOCOL);
                if (m_id == WEIGHT) {
                    result = map.getAttribute(ReplicationConnectionsPlugin.WEIGHT);
                } else if (m_id == PRIMARY_URL) {
                    result = buildUrl(protocol, map.getAttribute(ReplicationConnectionsPlugin.PRIMARY_ADDR), map.getAttribute(ReplicationConnectionsPlugin.PRIMARY_PORT));
                } else if (m_id == BACKUP_URL) {
                    result = buildUrl(protocol, map.getAttribute(ReplicationConnectionsPlugin.BACKUP_ADDR), map.getAttribute(ReplicationConnectionsPlugin.BACKUP_PORT));
                }
            } catch (Exception e) {
                MgmtConsole gui = MgmtConsole.getMgmtConsole();
                gui.notifyMessage(4, "Failure in Replication Connections Table Cell Renderer", e, false);
                result = "";
            }
            return result;
        }

        /**
         * A null port stays null, and any other port object, such as an Integer, is passed on in
         * its toString form. The host must be a String or null, or the cast throws into the
         * caller's catch.
         */
        private String buildUrl(String protocol, Object host, Object port) {
            String sPort = null;
            if (port != null) {
                sPort = port.toString();
            }
            return URLUtil.buildUrlString(protocol.toLowerCase(), (String) host, sPort);
        }

    }

    /**
     * Draws the name column in bold italic when the plugin is a template prototype.
     */
    private class URLTemplateTableCellRenderer extends ExtendedJTable.ExtendedTableCellRenderer {

        private Font m_highlightFont = null;

        protected URLTemplateTableCellRenderer() {
            super(SwingConstants.LEFT);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            if (m_highlightFont == null) {
                // The font is derived from the table's font at the first paint and then reused for
                // every later cell.
                m_highlightFont = table.getFont().deriveFont(Font.ITALIC | Font.BOLD);
            }

            setFont(m_highlightFont);

            return this;
        }

    }

    public ReplicationConnectionsContentPane(IPlugin plugin) {
        super(plugin);
    }

    /**
     * Returns four columns with indices 0 to 3 and widths 30, 35, 35 and 20. The Name column is a
     * plain ConfigBeanTableColumn, and only that column gets the template renderer.
     */
    public TableColumn[] getColumns() {
        TableColumn[] columns = { new ConfigBeanTableColumn(0, "Name", 30), new URLTableColumn(1, "Primary URL", URLTableColumn.PRIMARY_URL, 35),
                new URLTableColumn(2, "Backup URL", URLTableColumn.BACKUP_URL, 35),
                new URLTableColumn(3, "Weight", URLTableColumn.WEIGHT, 20) };
        IConfigPlugin plugin = (IConfigPlugin) getPlugin();

        if (plugin.isTemplatePrototype()) {
            columns[0].setCellRenderer(new URLTemplateTableCellRenderer());
        }
        return columns;
    }

    /**
     * Loads the connections element and wraps its whole REPLICATION_CONNECTIONS map, with that
     * map's description, as the row source. Any exception, including a plugin that is not a
     * ReplicationConnectionsPlugin, is swallowed and null is returned.
     */
    protected ConfigBeanModel getRowModel(IPlugin plugin) {
        ConfigBeanModel rowModel = null;
        try {
            ReplicationConnectionsPlugin rcPlugin = (ReplicationConnectionsPlugin) plugin;
            ConfigBeanModel model = (ConfigBeanModel) rcPlugin.getModel();
            IConfigBean bean = (IConfigBean) model.getData();
            IConfigServer server = bean.getConfigServer();
            IConfigBean conns = (IConfigBean) server.loadConfigElement(rcPlugin.getPluginPath());

            IAttributeDescription desc = conns.getConfigType().getAttributeDescription(ReplicationConnectionsPlugin.REPLICATION_CONNECTIONS);
            IAttributeMap map = (IAttributeMap) conns.getAttribute(ReplicationConnectionsPlugin.REPLICATION_CONNECTIONS);
            rowModel = new ConfigBeanModel(map, desc, null);
        } catch (Exception ex) {

        }
        return rowModel;
    }

    /**
     * Menu type 6 gives the properties item (the default action), type 4 gives the delete item,
     * and every other type gives null.
     */
    public JComponent[] getMenuItems(int type) {
        JComponent[] items = null;
        if (type == 6) {
            items = new JComponent[] { new JBasicMenuItem(getDefaultAction()) };
        } else if (type == 4) {
            items = new JComponent[] { new JBasicMenuItem(new ConnectionDeleteAction(getPlugin())) };
        }
        return items;
    }

    /**
     * A new action instance is made on every call, bound to this pane's plugin.
     */
    public BasicAction getDefaultAction() {
        return new ConnectionPropertiesAction(getPlugin());
    }
}
