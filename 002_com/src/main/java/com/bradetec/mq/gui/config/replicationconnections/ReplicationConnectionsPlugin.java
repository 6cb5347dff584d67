/*
 * Acts as the tree node for a config element's replication connections. It has no model of its own
 * and returns its parent's model, so the content pane and the actions reach the config server
 * through the parent's bean. Its property sheet is the fault-tolerance dialog built on that bean's
 * config type. Its content pane is the connections table, or a message pane when the parent is not
 * readable. The static IConfigPath constants name the map that holds the connection entries and
 * each entry's fields, and the content pane's columns and actions use them too.
 */
package com.bradetec.mq.gui.config.replicationconnections;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.config.AbstractConfigPlugin;
import com.bradetec.ma.gui.perms.ManagementSecurityUtils;
import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.gui.table.IContentPane;
import com.bradetec.ma.gui.table.MessageContentPane;
import com.bradetec.ma.gui.util.BasicPluginAction;
import com.bradetec.ma.gui.util.JBasicMenuItem;
import com.bradetec.ma.plugin.AbstractGUIPlugin;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IConfigPlugin;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.IConfigType;
import com.bradetec.mx.util.URLUtil;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

import modelobjects.framework.model.ModelValidationException;

public class ReplicationConnectionsPlugin extends AbstractConfigPlugin {
    public static final String RES_NAME = "replicationconnections.name";

    public static final String RES_PROTOCOL = "replicationconnections.protocol";

    public static final String RES_PRIMARY_ADDR = "replicationconnections.primaryaddr";

    public static final String RES_PRIMARY_PORT = "replicationconnections.primaryport";

    public static final String RES_BACKUP_ADDR = "replicationconnections.backupaddr";

    public static final String RES_BACKUP_PORT = "replicationconnections.backupport";

    public static final String RES_WEIGHT = "replicationconnections.weight";

    /**
     * Names the map attribute that holds one entry per connection. New entries are keyed by their
     * NAME value.
     */
    public static final IConfigPath REPLICATION_CONNECTIONS = ConfigFactory.createConfigPath("REPLICATION_CONNECTIONS");

    public static final IConfigPath NAME = ConfigFactory.createConfigPath("NAME");

    public static final IConfigPath PROTOCOL = ConfigFactory.createConfigPath("PROTOCOL");

    public static final IConfigPath PRIMARY_ADDR = ConfigFactory.createConfigPath("PRIMARY_ADDR");

    public static final IConfigPath PRIMARY_PORT = ConfigFactory.createConfigPath("PRIMARY_PORT");

    public static final IConfigPath BACKUP_ADDR = ConfigFactory.createConfigPath("BACKUP_ADDR");

    public static final IConfigPath BACKUP_PORT = ConfigFactory.createConfigPath("BACKUP_PORT");

    public static final IConfigPath WEIGHT = ConfigFactory.createConfigPath("WEIGHT");

    

    public ReplicationConnectionsPlugin(IPluginContext context, String name, Map attributes) {
        super(context, name, attributes);
    }

    public boolean expand() {
        return false;
    }

    /**
     * If the parent's model is not a ConfigBeanModel over an IConfigBean, or building the sheet
     * fails, the error is reported and null is returned.
     */
    public JPropSheetDialog getPropSheetDialog() {
        FaultTolerancePropSheet sheet  = null;
        try {
	        MgmtConsole gui = MgmtConsole.getMgmtConsole();
	        ConfigBeanModel con  = (ConfigBeanModel)getModel();
	        IConfigBean config = (IConfigBean)con.getData();
            IConfigType type = config.getConfigType();
            sheet = new FaultTolerancePropSheet(gui, type);
        } catch (Exception ex) {
            MgmtConsole.getMgmtConsole().notifyMessage(4, "Cannot create Broker Replication Parameters  property sheet", ex, true);
        }
        return sheet;
    }

    /**
     * The parent must be an AbstractConfigPlugin, or the cast throws. Every config access in this
     * package starts from this model's bean.
     */
    public Object getModel() {
        return (ConfigBeanModel) ((AbstractConfigPlugin) getParent()).getModel();
    }

    /**
     * Readability is checked only when the parent is an AbstractGUIPlugin. For any other parent
     * the table is created with no check.
     */
    public IContentPane createPluginContentPane() {
        TreeNode p = getParent();
        if (p instanceof AbstractGUIPlugin) {
            AbstractGUIPlugin parent = (AbstractGUIPlugin) p;
            ManagementSecurityUtils.Readability r = ManagementSecurityUtils.getReadability((IPlugin) parent);
            if (!r.readable) {
                return new MessageContentPane(this, r.message);
            }
        }
        return new ReplicationConnectionsContentPane(this);
    }

    /**
     * Type 1 offers the new-connection action. Types 3 and 4 return null, which drops whatever the
     * superclass would give for them. All other types go to the superclass.
     */
    public JComponent[] getMenuItems(int menuType) {
        JComponent[] menuItems = null;
        switch (menuType) {
            case 1:
                menuItems = new JComponent[] { new JBasicMenuItem(new ConnectionsMenuNewAction(this)) };
                break;
            case 3:
            case 4:
                menuItems = null;
                break;
            default:
                menuItems = super.getMenuItems(menuType);
                break;
        }
        return menuItems;
    }

    /**
     * Left empty, so this node adds no annotation menu entries.
     */
    protected void addAnnotationMenu(List list) {
    }

 

      /**
       * Creates a connection through the property sheet and saves it only when the sheet is closed
       * with OK.
       */
      public class ConnectionsMenuNewAction extends BasicPluginAction {

        public ConnectionsMenuNewAction(IConfigPlugin plugin) {
            super(plugin, "ReplicationConnectionsPlugin.new");
        }

        public void actionPerformed(ActionEvent event) {
           
        	SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    try {
                        ConfigBeanModel model = (ConfigBeanModel) getPlugin().getModel();
                        IConfigServer server = ((IConfigBean) model.getData()).getConfigServer();
                        IConfigBean bean = (IConfigBean) server.loadConfigElement(getPlugin().getPluginPath());

                        // If no element exists at the plugin path yet, one is created from the
                        // plugin's type and config version, and it is flagged as a template
                        // prototype when the plugin is one.
                        if (bean == null) {
                            String type = getPlugin().getAttributes().getType();
                            String ver = getPlugin().getAttributes().getConfigVersion();
                            bean = server.createConfigBean(getPlugin().getPluginPath(), type, ver, ((IConfigPlugin) getPlugin()).isTemplatePrototype());
                        }
                        String connections = "REPLICATION_CONNECTIONS.entry";

                        IConfigType config = bean.getConfigType();
                        IAttributeDescription desc = config.getAttributeDescription(ConfigFactory.createConfigPath(connections));
                        JPropSheetDialog sheet = new ReplicationConnectionsPropSheet(MgmtConsole.getMgmtConsole(), desc);

                        IAttributeMap map = (IAttributeMap) bean.getAttribute(ReplicationConnectionsPlugin.REPLICATION_CONNECTIONS);

                        // The new entry map is filled by the sheet first. It is placed into the
                        // connections map under its NAME only after OK.
                        IAttributeMap attributes = map.createAttributeMap("entry");
                        ConfigBeanModel attModel = new ConfigBeanModel(attributes, desc, null);
                        sheet.editInstance(getPlugin(), attModel, true);

                        sheet.setVisible(true);

                        if (sheet.getCloseCommand() == JOptionPane.OK_OPTION) {
                            // The NAME typed in the sheet becomes the map key. For example, a NAME
                            // of "east" is stored as map.setAttribute("east", attributes), which
                            // is the key the delete and property actions look up.
                            String id = (String) attributes.getAttribute(ReplicationConnectionsPlugin.NAME);

                            String primaryUrl = (String) attributes.getAttribute(PRIMARY_ADDR);
                            // Both addresses pass through URLUtil.unwrapIPv6Address before the
                            // entry is stored.
                            attributes.setAttribute(PRIMARY_ADDR, URLUtil.unwrapIPv6Address(primaryUrl));

                            String backupUrl = (String) attributes.getAttribute(BACKUP_ADDR);
                            attributes.setAttribute(BACKUP_ADDR, URLUtil.unwrapIPv6Address(backupUrl));

                            map.setAttribute(id, attributes);

                            server.storeConfigElement(bean);
                            if (server.isTransacted()) {
                                server.commit();
                            }
                            getPlugin().refresh();
                        } else {
                            // On cancel, a transacted server is rolled back, which drops any
                            // pending changes in the transaction, including a bean that
                            // createConfigBean made above.
                            if (server.isTransacted()) {
                                server.rollback();
                            }
                        }
                    } catch (ModelValidationException e) {
                        MgmtConsole.getMgmtConsole().notifyMessage(4, e.getMessage(), e, true);
                    } catch (Exception ex) {
                        MgmtConsole.getMgmtConsole().notifyMessage(4, "Cannot add replication connection", ex, true);
                    }
                }
            });
        }
    }

}
