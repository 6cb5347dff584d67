/*
 * Shows the broker's queue definitions as a five-column table and offers edit-properties and
 * delete actions on the selected rows. Rows come from the QUEUES map of the plugin's configuration
 * element, loaded fresh from the config server. Rows whose view name starts with a fixed prefix
 * are protected: they are hidden unless the plugin shows system queues, and they disable deletion.
 * Both actions defer their work to the Swing event thread. They reload the element, change it,
 * store it, commit when the server is transacted, and then refresh the table.
 */
package com.bradetec.mq.gui.config.queues;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.gui.table.ConfigBeanTableColumn;
import com.bradetec.ma.gui.table.ConfigBeanTableContentPane;
import com.bradetec.ma.gui.table.IModelTableModel;
import com.bradetec.ma.gui.table.YesNoTableCellRenderer;
import com.bradetec.ma.gui.util.BasicAction;
import com.bradetec.ma.gui.util.BasicPluginAction;
import com.bradetec.ma.gui.util.ExtendedJTable;
import com.bradetec.ma.gui.util.JBasicMenuItem;
import com.bradetec.ma.gui.util.JRowTable;
import com.bradetec.ma.gui.util.ResourceManager;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IConfigPlugin;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.mq.gui.config.BrokerPlugin;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigServer;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;

public class QueuesContentPane extends ConfigBeanTableContentPane {

    /**
     * Config path built from the broker's queues reference with the QUEUES segment appended.
     */
    public final static IConfigPath QUEUES_REF = ConfigFactory.createConfigPath(BrokerPlugin.REF_QUEUES).append("QUEUES");
    private final static String MSG_DEL = "Are you sure you want to delete the " +
        "selected queue(s)?";
    /**
     * Used instead of MSG_DEL only when the plugin is a template prototype, so the confirm dialog
     * also warns about linked broker instances.
     */
    private final static String MSG_DEL_TEMPLATE = MSG_DEL + "\n\nWarning: Deleting " +
        "template queue(s) will impact all linked broker instances of this configuration.";


    public QueuesContentPane(IPlugin plugin) {
        super(plugin);
    }


    /**
     * Column order here fixes the model index of each attribute, 0 to 4, and every column starts
     * at width 20.
     */
    public TableColumn[] getColumns() {

        String col0 = getColumnLabel(QueuePropSheet.CP_QUEUE_NAME);
        String col1 = getColumnLabel(QueuePropSheet.CP_GLOBAL);
        String col2 = getColumnLabel(QueuePropSheet.CP_READ_EXCLUSIVE);
        String col3 = getColumnLabel(QueuePropSheet.CP_QUEUE_SAVE_THRESHOLD);
        String col4 = getColumnLabel(QueuePropSheet.CP_QUEUE_MAX_SIZE);

        TableColumn cols[] = {
            new ConfigBeanTableColumn(0, QueuePropSheet.CP_QUEUE_NAME, col0, 20),
            new ConfigBeanTableColumn(1, QueuePropSheet.CP_GLOBAL, col1, 20),
            new ConfigBeanTableColumn(2, QueuePropSheet.CP_READ_EXCLUSIVE, col2, 20),
            new ConfigBeanTableColumn(3, QueuePropSheet.CP_QUEUE_SAVE_THRESHOLD, col3, 20),
            new ConfigBeanTableColumn(4, QueuePropSheet.CP_QUEUE_MAX_SIZE, col4, 20)
        };

        // Only for template prototypes: the name column gets a renderer that draws every name in
        // bold italic, not just selected ones.
        if (((IConfigPlugin) getPlugin()).isTemplatePrototype()) {
            cols[0].setCellRenderer(new QueueTemplateTableCellRenderer());
        }

        // Global and read-exclusive are boolean attributes, so both share the single yes/no
        // renderer instance.
        cols[1].setCellRenderer(YesNoTableCellRenderer.getInstance());
        cols[2].setCellRenderer(YesNoTableCellRenderer.getInstance());

        return cols;
    }

    /**
     * The filter flag is ignored; every call reloads the whole table from the plugin.
     */
    public void filterData(boolean filter) {
        setTableData(getPlugin());
    }

    private String getColumnLabel(IConfigPath configPath) {
        // Resource key is "config." plus the path's string form plus ".label", looked up against
        // this class; a path whose string is X reads key config.X.label.
        return (ResourceManager.getString(this.getClass(), "config." + configPath.toString() + ".label"));
    }

    /**
     *
     * @param plugin IPlugin whose model is the parent of the rows being added
     * @return ConfigBeanModel collection object that represents the collection (in the table) of rows being created.
     */
    protected ConfigBeanModel getRowModel(IPlugin plugin) {
        // Stays null and is returned as null when any step below throws.
        ConfigBeanModel rows = null;
        try {
            // A plugin that is not a QueuesPlugin throws ClassCastException here, which the catch
            // turns into a null result.
            QueuesPlugin testPlugin = (QueuesPlugin) plugin;
            IConfigBean config = (IConfigBean) testPlugin.getPluginContext().getConfigContext().getConfigServer().loadConfigElement(testPlugin.getPluginPath());
            IAttributeDescription collectDesc = config.getConfigType().getAttributeDescription(QueuesPlugin.QUEUES);
            IAttributeMap collectionBean = (IAttributeMap) config.getAttribute(QueuesPlugin.QUEUES);
            // Wraps the live QUEUES map with its attribute description; the third argument is
            // passed as null.
            rows = new ConfigBeanModel(collectionBean, collectDesc, null);
        } catch (Exception e) {
            // on failure no row model is returned
        }
        return (rows);
    }

    /**
     * Returns whether the specified rowModel should be added to the TableModel for this plugin.
     * System queues are only added when the plugin is set to show them.
     */
    protected boolean canAddRowToModel(ConfigBeanModel rowModel) {
        // With system queues hidden, a row is added only if it is not protected; with them shown,
        // every row is added.
        if (!((QueuesPlugin) getPlugin()).isViewSystemQueues()) {
            return (!isProtected(rowModel));
        } else {
            return (true);
        }
    }

    private boolean isProtected(Object o) {
        boolean result = false;
        if (o instanceof ConfigBeanModel) {
            // Case-sensitive prefix test on the view name; objects that are not ConfigBeanModel
            // are never protected.
            result = ((ConfigBeanModel) o).getViewName().startsWith("SonicMQ.");
        }
        return result;
    }

    public BasicAction getDefaultAction() {
        // A new action object is built on each call, bound to the current plugin.
        return (new QueuesPropertiesAction((IConfigPlugin) getPlugin()));
    }

    /**
     * Returns a one-element array for menu ids 4 (delete) and 6 (properties); every other id
     * yields null, which callers must accept.
     */
    public JComponent[] getMenuItems(int menuId) {
        JComponent menuItems[] = null;
        switch (menuId) {
            case 4:
                menuItems = new JComponent[1];
                menuItems[0] = new JBasicMenuItem(new QueuesDeleteAction((IConfigPlugin) getPlugin()));
                break;
            case 6:
                menuItems = new JComponent[1];
                menuItems[0] = new JBasicMenuItem(getDefaultAction());
                break;
            default:
        }
        return menuItems;
    }

    // table cell renderer to highlight template queues
    private class QueueTemplateTableCellRenderer extends ExtendedJTable.ExtendedTableCellRenderer {

        /**
         * Derived once from the first table's font and then reused, so later font changes on the
         * table are not picked up.
         */
        private Font m_highlightFont = null;

        protected QueueTemplateTableCellRenderer() {
            super(SwingConstants.LEFT);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // The base renderer sets up text and colours first; only the font is replaced
            // afterwards.
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (m_highlightFont == null) {
                m_highlightFont = table.getFont().deriveFont(Font.BOLD | Font.ITALIC);
            }
            setFont(m_highlightFont);
            return this;
        }
    }

    /**
     * Opens the queue property sheet for the single selected row and saves or rolls back depending
     * on how the sheet closes.
     */
    class QueuesPropertiesAction extends BasicPluginAction {

        public QueuesPropertiesAction(IConfigPlugin plugin) {
            super(plugin, "edit.properties");
        }

        public void actionPerformed(ActionEvent e) {
            SwingUtilities.invokeLater(
                new Runnable() {
                    public void run() {
                        try {
                            JRowTable rowTable = getTable();
                            IModelTableModel tableModel = (IModelTableModel) rowTable.getModel();
                            // isEnabled allows only one selected row; if none is selected, the
                            // index is -1 and the lookup fails into the catch below.
                            int rowIndex = rowTable.getSelectedRow();
                            ConfigBeanModel rowModel = (ConfigBeanModel) tableModel.getRowModel(rowIndex);
                            IAttributeMap attrs = rowModel.getData();

                            // The config server is taken from the plugin's own model, and the
                            // element is then reloaded from it rather than reused.
                            IConfigServer configServer = ((IConfigBean) ((ConfigBeanModel) getPlugin().getModel()).
                                getData()).getConfigServer();
                            IConfigBean configBean = (IConfigBean) configServer.loadConfigElement(getPlugin().getPluginPath());
                            // Attribute description of one queue entry under QUEUES, which the
                            // property sheet uses to build its fields.
                            IAttributeDescription attrDesc = configBean.getConfigType().
                                getAttributeDescription(ConfigFactory.createConfigPath("QUEUES.queue"));

                            Boolean clusteredAttribute = (Boolean) attrs.getAttribute(QueuesPlugin.CLUSTERED);
                            // A missing clustered attribute is treated as false.
                            JPropSheetDialog dialog = new QueuePropSheet(MgmtConsole.getMgmtConsole(), attrDesc, clusteredAttribute == null ? false : clusteredAttribute.booleanValue());
                            dialog.editInstance(
                                getPlugin(),
                                (ConfigBeanModel) tableModel.getRowModel(rowIndex),
                                false
                            );

                            dialog.setVisible(true);

                            // The close command is read after setVisible returns. Zero stores the
                            // reloaded element, commits when transacted and refreshes the table;
                            // any other value rolls back when transacted, without a refresh.
                            if (dialog.getCloseCommand() == 0) {
                                configServer.storeConfigElement(configBean);
                                if (configServer.isTransacted()) {
                                    configServer.commit();
                                }
                                refresh();
                            } else {
                                if (configServer.isTransacted()) {
                                    configServer.rollback();
                                }
                            }
                        } catch (Exception ex) {
                            // Any failure while loading, editing or storing is reported through
                            // the console instead of being thrown out of the event thread.
                            MgmtConsole.getMgmtConsole().notifyMessage(
                                4,
                                "Unable to initialize queue property sheet.", ex, true
                            );
                        }
                    }
                }
            );
        }

        public boolean isEnabled() {
            return (getTable().getSelectedRowCount() == 1);
        }
    }


    /**
     * Deletes every selected queue after a yes/no confirmation, with the wording chosen by whether
     * this is a template prototype.
     */
    class QueuesDeleteAction extends BasicPluginAction {
        public QueuesDeleteAction(IConfigPlugin plugin) {
            super(plugin, "edit.delete");
        }

        public void actionPerformed(ActionEvent e) {
            SwingUtilities.invokeLater(
                new Runnable() {
                    public void run() {
                        ConfigBeanModel rowModel = null;
                        try {
                            String msg = MSG_DEL;
                            if (((IConfigPlugin) getPlugin()).isTemplatePrototype()) {
                                msg = MSG_DEL_TEMPLATE;
                            }
                            int result = MgmtConsole.getMgmtConsole().showConfirmDialog(msg, "Delete Queues", JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION);
                            // Any answer other than yes, including closing the dialog, leaves the
                            // configuration untouched.
                            if (result == JOptionPane.YES_OPTION) {
                                Object rowObjArray[] = getSelectedItems();
                                IConfigServer configServer = ((IConfigBean) ((ConfigBeanModel) getPlugin().getModel()).
                                    getData()).getConfigServer();
                                IConfigBean configBean = (IConfigBean) configServer.loadConfigElement(getPlugin().getPluginPath());
                                IAttributeMap rowsAttrMap = (IAttributeMap) configBean.getAttribute(ConfigFactory.createConfigPath("QUEUES"));
                                // Each selected row is removed from the QUEUES map by its
                                // QUEUE_NAME, so entries are keyed by queue name.
                                for (int i = 0; i < rowObjArray.length; i++) {
                                    rowModel = (ConfigBeanModel) rowObjArray[i];
                                    String rowName = (String) rowModel.getData().getAttribute("QUEUE_NAME");
                                    rowsAttrMap.removeAttribute(rowName);
                                }
                                // Stored once after all removals, then committed only on a
                                // transacted server.
                                configServer.storeConfigElement(configBean);
                                if (configServer.isTransacted()) {
                                    configServer.commit();
                                }
                                refresh();
                            }
                        } catch (Exception ex) {
                            MgmtConsole.getMgmtConsole().notifyMessage(4,
                                "Unable to delete the queue(s).", ex, true);
                        }
                    }
                }
            );
        }

        public boolean isEnabled() {
            // Starts true, so an empty selection counts as enabled; the first protected item found
            // disables the action.
            boolean result = true;
            Object selectedItems[] = getSelectedItems();
            for (int i = 0; i < selectedItems.length; i++) {
                if (isProtected(selectedItems[i])) {
                    result = false;
                    break;
                }
            }
            return result;
        }
    }
}
