/*
 * Edits the JMS protocol settings of a direct acceptor and adds a URL list whose rows are
 * URL-template config beans of three types: receive, one-way send and content-reply send. The
 * table m_url is built in makeUrlPanel and bound to the DIRECT_URL_MAP aspect. Its add, edit and
 * remove buttons go through the inner actions. Adding pops up a menu filtered by m_urlMask,
 * creates a bean under a fresh GUID path, and opens a type-specific dialog with a duplicate
 * validator. Editing reuses the selected row's model, and removing asks first when a selected
 * prototype has linked instances. makeUrlPanel must run before any of these actions touch m_url.
 */
package com.bradetec.mq.gui.config.acceptors.protocols;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.config.propsheets.EmptyPropagator;
import com.bradetec.ma.gui.config.propsheets.JConfigDialog;
import com.bradetec.ma.gui.table.ConfigElementTableCellRenderer;
import com.bradetec.ma.gui.table.IModelTableModel;
import com.bradetec.ma.gui.table.RowTableColumn;
import com.bradetec.ma.gui.table.TableAttributeMapColumn;
import com.bradetec.ma.gui.util.ArrowIcon;
import com.bradetec.ma.gui.util.BasicPluginAction;
import com.bradetec.ma.gui.util.ExtendedJScrollPane;
import com.bradetec.ma.gui.util.Helper;
import com.bradetec.ma.gui.util.JBasicMenuItem;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.ma.gui.util.JRowTable;
import com.bradetec.ma.gui.util.JRowTableButtonPanel;
import com.bradetec.ma.gui.util.JTableAttributeMapAspectAdapter;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.mq.gui.config.acceptors.AcceptorsPlugin;
import com.bradetec.mq.gui.config.acceptors.JAcceptorsDirectDialog;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigPrototype;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.IConfigType;
import com.bradetec.mx.config.util.ConfigHelper;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import modelobjects.framework.EditRule;

/**
 * Both the constructor and the URL actions cast the parent dialog to JAcceptorsDirectDialog, so it
 * must be one: the constructor uses it for the SSL flag, and the actions use it for the protocol
 * list that guards against duplicates.
 */
public class JProtocolsJMSDialog extends JProtocolsBaseDialog {

    /**
     * Stores a list of selected direct url translation.
     */
    JRowTable m_url;
    
    /**
     * Bit mask read only by NewURLAction: a URL type appears in the add menu when every bit of its
     * constant is set here.
     */
    int m_urlMask;
    
    public JProtocolsJMSDialog(JConfigDialog parent, IAttributeDescription attributeDescription) {

        super(parent, "broker.acceptors.protocols.jms", attributeDescription);
        
        // HACK: disable some config types.
        m_contentMap.setFilter(
            new String[] {
                "XML/Multipart Message"
            });
        
        // init member variables from plug-in.
        m_sslEnabled = ((JAcceptorsDirectDialog)parent).isSSLEnabled();
        // The initial mask, tested against the RECEIVE, ONEWAY and REPLY constants each time the
        // add menu is built.
        m_urlMask = 7;
        
        // HACK: need to set the JConfigTabbedDialog propagator to empty to avoid
        // getting to JConfigPanel getPlugin() calls that blow up while interacting
        // with the url template beans.
        setPropagator(EmptyPropagator.getInstance());
    }
        
    /**
     * Cleanup resources.
     */
    protected void maCleanup() {
        // The base resources are released first. m_url is null if makeUrlPanel never ran, hence
        // the check.
        super.maCleanup();
        
        if (m_url != null) {
            m_url.cleanup();
        }
    }
        
    // -----------------------------------------------------
    // Section: url list panel.
    // -----------------------------------------------------

    protected JPanel makeUrlPanel() {
        // The first column shows the DIRECT_URL_URL attribute of each row bean; the second derives
        // a read-only label from the bean's config type.
        TableColumn[] cols = new TableColumn[] {
            new UrlExtTableColumn(0, "URL Extension", 100),
            new ModeTableColumn(1, "Mode", 20),   
        };
        
        // m_url is assigned only here, so the actions and maCleanup depend on this method having
        // been called.
        m_url = new JRowTable(cols, getClass().getName());
        ExtendedJScrollPane scrollPaneUrl = new ExtendedJScrollPane(m_url);
        // The viewport is sized to the table's preferred width and exactly five rows of height.
        scrollPaneUrl.setPreferredSize(new Dimension(m_url.getPreferredSize().width, m_url.getRowHeight() * 5));

        JRowTableButtonPanel buttons = new JRowTableButtonPanel(m_url);
        
        buttons.setAddAction(new NewURLAction(getPlugin()));
        buttons.setEditAction(new EditURLAction(getPlugin()));
        // The panel's default remove action is wrapped, so the prototype-instance check in
        // RemoveURLAction runs before it.
        buttons.setRemoveAction(new RemoveURLAction(getPlugin(), buttons.getRemoveAction()));
        
        // LEADING puts the button text before its south-arrow icon (set in NewURLAction), so the
        // arrow reads as a drop-down marker.
        JButton btn = buttons.getButton("broker.acceptors.protocol.url.add");
        if (btn != null) {
            btn.setHorizontalTextPosition(SwingConstants.LEADING);
        }
            
        JPartitionPanel panel = new JPartitionPanel(false, "r,p", "URL List");
        panel.add(scrollPaneUrl);
        panel.add(buttons);
        
        // create the adapter...
        new JTableAttributeMapAspectAdapter(
            getModelAspectId(AcceptorsPlugin.DIRECT_URL_MAP),
            m_url,
            EditRule.ALWAYS,
            getEditForm().getModelEditMediator());
        
        // The adapter built above is not kept in a field; it links the rows of m_url to the
        // DIRECT_URL_MAP aspect through the edit form's mediator, with EditRule.ALWAYS.
        return panel;
    }
    
    // -----------------------------------------------------
    // Section: override some aspects of the base dialog.
    // -----------------------------------------------------
    
    protected final String mapType(int type) {
        // Maps a URL type to the resource-key suffix used for its menu item; e.g. ONEWAY gives
        // ".send.oneway", so the item key becomes "acceptor.protocol.url.item.send.oneway". Any
        // other value gives "unknown", with no leading dot.
        String typeKey = "unknown";
        switch(type) {
            case JProtocolsInternalDialog.RECEIVE:
                typeKey = ".receive";
                break;
            case JProtocolsInternalDialog.ONEWAY:
                typeKey = ".send.oneway";
                break;
            case JProtocolsInternalDialog.REPLY:
                typeKey = ".send.content-reply";
                break;
        }
        return typeKey;
    }
    
    // -----------------------------------------------------
    // Section: jurl table
    // -----------------------------------------------------
    
    /**
     * Makes the Table Column for displaying the url extension.
     */
    class UrlExtTableColumn extends TableAttributeMapColumn {
        /**
         * Reads the DIRECT_URL_URL attribute from the row and draws it with a config element
         * renderer labelled by the header.
         */
        public UrlExtTableColumn(int columnId, String header, int prefWidth) {
            super(
                columnId,
                AcceptorsPlugin.DIRECT_URL_URL,
                header,
                prefWidth);
            setCellRenderer(new ConfigElementTableCellRenderer(header, AcceptorsPlugin.DIRECT_URL_URL));
        }
        
        /**
         * Delegates unchanged to the attribute-map lookup.
         */
        protected Object getColumnValue(Object rowObj, IConfigPath propertyPath) {
            return super.getColumnValue(rowObj, propertyPath);
        }
    }
    
    /**
     * Static because it uses only the constants and the row object, not the dialog's state.
     */
    static class ModeTableColumn extends RowTableColumn {
        
        public ModeTableColumn(int columnId, String header, int prefWidth) {
            super(columnId, header, prefWidth);
        }
        
        /**
         * The row must be a ConfigBeanModel wrapping an IConfigBean. The bean's type name is
         * compared with the three CT constants; e.g. a bean of type CT_SEND_REPLY shows "Content
         * Reply", and any other name shows "Unknown".
         */
        public Object getColumnValue(Object rowObj) {
            String mode = null;
            
            ConfigBeanModel model = (ConfigBeanModel) rowObj;
            IConfigBean bean = (IConfigBean) model.getData();
            IConfigType type = bean.getConfigType();
            String typeName = type.getName();
            if (typeName.equals(CT_RECEIVE)) {
                mode = "Receive";
            }
            if (typeName.equals(CT_SEND_ONE)) {
                mode = "Oneway";
            }
            if (typeName.equals(CT_SEND_REPLY)) {
                mode = "Content Reply";
            }
            
            if (mode == null) {
                mode = "Unknown";
            }
            
            return mode;
        }
        
        /**
         * Edits are ignored because the mode is fixed by the bean's config type.
         */
        public void setColumnValue(Object rowObj, Object newValue) {
            // do nothing.
        }
    }
    
    // -----------------------------------------------------
    // Section: jurl Actions
    // -----------------------------------------------------

    /**
     * The action to add new url translations.
     */
    class NewURLAction extends BasicPluginAction {

        public NewURLAction(IPlugin plugin) {
            super(plugin, "broker.acceptors.protocol.url.add");

            // The south arrow marks that this button opens a menu rather than adding a row
            // directly.
            putValue(Action.SMALL_ICON, ArrowIcon.ARROW_SOUTH);
        }

        /**
         * The menu is rebuilt on every click, so it reflects m_urlMask at that moment.
         */
        public void actionPerformed(ActionEvent e) {
            
            JPopupMenu menu = new JPopupMenu("-");
            
            if (((m_urlMask & JProtocolsInternalDialog.RECEIVE) == JProtocolsInternalDialog.RECEIVE)) {
                menu.add(new JBasicMenuItem(new NewURLItemAction(
                    getPlugin(),
                    JProtocolsInternalDialog.RECEIVE)));
            }
            
            if (((m_urlMask & JProtocolsInternalDialog.ONEWAY) == JProtocolsInternalDialog.ONEWAY)) {
                // A separator follows the receive item only while that item is the menu's sole
                // component, so at most one is added. With all three types enabled the menu is
                // Receive, separator, Oneway, Reply: once Oneway is added the count is 3, and
                // Reply gets none.
                if (((m_urlMask & JProtocolsInternalDialog.RECEIVE) == JProtocolsInternalDialog.RECEIVE) && menu.getComponentCount() == 1) {
                    menu.add(new JSeparator());
                }
                
                menu.add(new JBasicMenuItem(new NewURLItemAction(
                    getPlugin(),
                    JProtocolsInternalDialog.ONEWAY)));
            }
            
            if (((m_urlMask & JProtocolsInternalDialog.REPLY) == JProtocolsInternalDialog.REPLY)) {
                if (((m_urlMask & JProtocolsInternalDialog.RECEIVE) == JProtocolsInternalDialog.RECEIVE) && menu.getComponentCount() == 1) {
                    menu.add(new JSeparator());
                }
                
                menu.add(new JBasicMenuItem(new NewURLItemAction(
                    getPlugin(),
                    JProtocolsInternalDialog.REPLY)));
            }
            
            // The event source must be the JButton; the popup is placed relative to it via Helper.
            JButton btn = (JButton)e.getSource();
            Point p = Helper.getPopupMenuOrigin(btn, menu);

            menu.show(btn, p.x, p.y);
        }
    }
    
    class NewURLItemAction extends BasicPluginAction {

        private int m_type;
        
        public NewURLItemAction(IPlugin plugin, int type) {
            // Each item gets its resource key from mapType; the same int later picks the config
            // type name and the dialog class.
            super(plugin, "acceptor.protocol.url.item" + JProtocolsJMSDialog.this.mapType(type));
            
            m_type = type;
        }
        
        public void actionPerformed(ActionEvent e) {

            try {
                // The bean this dialog edits supplies the config server and decides whether the
                // new bean is a prototype.
                IConfigBean parent = (IConfigBean)((ConfigBeanModel)JProtocolsJMSDialog.this.getModel()).getData();

                IConfigServer server = parent.getConfigServer();

                String typeName = getConfigTypeName(m_type);
                String version = getPlugin().getAttributes().getConfigVersion();
                // The type is loaded with the plugin's config version, which is also passed to
                // createBean below.
                IConfigType type = server.loadConfigType(typeName, version);

                // The new bean's path is the plugin path plus "/" plus a new GUID, so repeated
                // adds never share a path.
                String path = new StringBuffer()
                    .append(getPlugin().getPluginPath())
                    .append("/")
                    .append(ConfigFactory.createGUID())
                    .toString();

                // A new URL bean is created as a prototype when its parent is one, so templates
                // produce template URLs.
                boolean prototype = (parent instanceof IConfigPrototype);

                IConfigBean bean = ConfigHelper.createBean(
                    server,
                    path,
                    typeName,
                    version,
                    getPlugin().getAttributes().getProductVersion(),
                    prototype);
                
                // create dialog for known url types otherwise use generic dialog.
                JConfigDialog dialog = createDialog(JProtocolsJMSDialog.this, type);
                // createDialog returns null for a type other than the three, and the generic
                // dialog is used instead.
                if (dialog == null) {
                    dialog = new JProtocolsDefaultDialog(JProtocolsJMSDialog.this, type);
                }

                // prevent duplicates
                List protocolList = ((JAcceptorsDirectDialog)JProtocolsJMSDialog.this.getParent()).getProtocolList();
                // The validator gets the parent dialog's protocol list so that a duplicate URL can
                // be rejected.
                dialog.setValidator(new ProtocolValidator(protocolList));

                // true is passed here for the freshly created bean, and false for existing rows in
                // EditURLAction.
                dialog.editInstance(
                    getPlugin(),
                    new ConfigBeanModel(bean),
                    true);
                
                dialog.setVisible(true);
                // The row is added to the table only when the dialog closes with command 0; any
                // other close leaves the table unchanged.
                if (dialog.getCloseCommand() == 0) {
                    IModelTableModel model = (IModelTableModel) m_url.getModel();
                    model.addRow(dialog.getModel());
                }
            }
            catch (Exception exc) {
                // Any failure while loading the type, creating the bean or opening the dialog is
                // reported at level 4, and no row is added.
                MgmtConsole.getMgmtConsole().notifyMessage(
                    4,
                    "Unable to add new URL.",
                    exc,
                    true);
            }
        }
        
        /**
         * Returns null for a type other than RECEIVE, ONEWAY or REPLY.
         */
        private String getConfigTypeName(int urlType) {
            String typeName = null; 
            switch (urlType) {
                case JProtocolsInternalDialog.RECEIVE:
                    typeName = CT_RECEIVE;
                    break;
                case JProtocolsInternalDialog.ONEWAY:
                    typeName = CT_SEND_ONE;
                    break;
                case JProtocolsInternalDialog.REPLY:
                    typeName = CT_SEND_REPLY;
                    break;
            }
            return typeName;
        }
        
        /**
         * The choice is made by this item's m_type; the type argument is only passed on to the
         * dialog.
         */
        private JConfigDialog createDialog(JConfigDialog parent, IConfigType type) {
            JURLDirectBaseDialog propsheet = null;
            switch (m_type) {
                case JProtocolsInternalDialog.RECEIVE:
                    propsheet = new JURLJMSReceiveDialog(parent, type);
                    break;
                case JProtocolsInternalDialog.ONEWAY:
                    propsheet = new JURLJMSSendOneDialog(parent, type);
                    break;
                case JProtocolsInternalDialog.REPLY:
                    propsheet = new JURLJMSSendReplyDialog(parent, type);
                    break;
            }
            return propsheet;
        }
    }

    /**
     * The action to edit url translations.
     */
    class EditURLAction extends BasicPluginAction {

        EditURLAction(IPlugin plugin) {
            super(plugin, "broker.acceptors.protocol.url.edit");
        }

        /**
         * The work is queued with invokeLater, so it runs on the event thread after the current
         * button event has finished.
         */
        public void actionPerformed(ActionEvent e) {

            Runnable runnable = new Runnable() {
                public void run() {
                    try {
                        int row = m_url.getSelectedRow();
                        IModelTableModel lt = (IModelTableModel) m_url.getModel();
                        // The row model is the ConfigBeanModel held by the table, so the dialog
                        // below edits it in place.
                        ConfigBeanModel m = (ConfigBeanModel) lt.getRowModel(row);
                        
                        // get the type specific dialog.
                        JConfigDialog dialog = createDialog(JProtocolsJMSDialog.this, (IConfigType) m.getType());
                        
                        // prevent duplicates
                        List protocolList = ((JAcceptorsDirectDialog)JProtocolsJMSDialog.this.getParent()).getProtocolList();
                        // If the row's type name matches none of the three constants, createDialog
                        // returns null, and the failure here is reported as "Unable to edit URL."
                        dialog.setValidator(new ProtocolValidator(protocolList));
                        
                        dialog.editInstance(JProtocolsJMSDialog.this.getPlugin(), m, false);
                        dialog.setVisible(true);
                        // Because the model was edited in place, only that row's update event is
                        // fired so the table repaints it; no row is replaced.
                        if (dialog.getCloseCommand() == 0) {
                            ((AbstractTableModel) m_url.getModel()).fireTableRowsUpdated(row, row);
                        }
                    }
                    catch (Exception exc) {
                        MgmtConsole.getMgmtConsole().notifyMessage(
                            4,
                            "Unable to edit URL.",
                            exc,
                            true);
                    }
                }
            };
            
            SwingUtilities.invokeLater(runnable);
        }
        
        /**
         * Picks the dialog by the bean's type name, because an existing row carries no int mode,
         * unlike NewURLItemAction.
         */
        private JConfigDialog createDialog(JConfigDialog parent, IConfigType type) {
            JURLDirectBaseDialog propsheet = null;
            String typeName = type.getName();
            if (typeName.equals(CT_RECEIVE)) {
                propsheet = new JURLJMSReceiveDialog(parent, type);
            }
            else if (typeName.equals(CT_SEND_ONE)) {
                propsheet = new JURLJMSSendOneDialog(parent, type);
            }
            else if (typeName.equals(CT_SEND_REPLY)) {
                propsheet = new JURLJMSSendReplyDialog(parent, type);
            }
            return propsheet;
        }
        
    }

    /**
     * The action to remove a url translation.
     */
    class RemoveURLAction extends BasicPluginAction {

        public RemoveURLAction(IPlugin plugin, Action action) {
            super(plugin, "broker.acceptors.protocol.url.remove");
            
            // The panel's original remove action becomes the target; this class only adds the
            // check before calling super.actionPerformed.
            setTargetAction(action);
        }

        public void actionPerformed(ActionEvent e) {

            try {
                boolean hasInstances = false;
                
                int[] rows = m_url.getSelectedRows();
                
                // Warn the user if deleting a prototype with instances
                for (int i = 0; i < rows.length; i++) {
                    // Each selected row is unwrapped to its bean. The loop stops at the first
                    // prototype that still has instances, since one is enough to ask.
                    IConfigBean bean = (IConfigBean)((ConfigBeanModel)((IModelTableModel)m_url.getModel()).getRowModel(rows[i])).getData();
                    if (bean != null) {
                        if (bean instanceof IConfigPrototype) {
                            if (((IConfigPrototype)bean).getPrototypeInstances().size() > 0) {
                                hasInstances = true;
                                break;
                            }
                        }
                    }
                }
                
                if (hasInstances) {
                    // Any return value other than 0 (Yes), including closing the dialog, means the
                    // user declined, so nothing is removed.
                    if (MgmtConsole.getMgmtConsole().showConfirmDialog(
                        "Deleting a URL template will remove all linked instances.\nAre you sure you want to delete?",
                        "Delete URL Template",
                        JOptionPane.QUESTION_MESSAGE,
                        JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
                    {
                        return;
                    }
                }
            }
            catch (Exception exc) {
                // If a check throws, a level-3 message is shown and nothing is removed.
                MgmtConsole.getMgmtConsole().notifyMessage(
                    3,
                    "Failed to delete selected URL(s) - failed template checks.",
                    false);
                return;
            }
            
            // Reached when no selected prototype has instances or the user answered Yes.
            super.actionPerformed(e);
        }
    }
    
    // -----------------------------------------------------
    // Section: constants
    // -----------------------------------------------------
    
    private static final String CT_RECEIVE =
        "MQ_ACCEPTOR_DIRECT_PROTOCOL_JMS_URL_RECEIVE";
    
    /**
     * These three type names decide which dialog is created, which config type a new bean gets and
     * which label the Mode column shows.
     */
    private static final String CT_SEND_ONE =
        "MQ_ACCEPTOR_DIRECT_PROTOCOL_JMS_URL_SEND_ONEWAY";
    
    private static final String CT_SEND_REPLY =
        "MQ_ACCEPTOR_DIRECT_PROTOCOL_JMS_URL_SEND_REPLY";
}
