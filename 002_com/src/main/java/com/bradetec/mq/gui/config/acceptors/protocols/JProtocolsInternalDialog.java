/*
 * Adds a URL list to the base protocol dialog: a table of config-bean rows with extension, mode,
 * destination and type columns, plus add, edit and remove buttons. The mask given at construction
 * decides which URL kinds (receive, one-way send, content-reply send) the add button's popup
 * offers. Adding builds a new bean of the matching config type under the plugin path and opens a
 * type-specific editor; the row is appended only if that editor closes with command 0. Editing
 * reopens the selected row in an editor chosen by its config type name, and removal asks for
 * confirmation when a selected prototype still has instances. The actions and cleanup all work on
 * the table that makeUrlPanel creates.
 */
package com.bradetec.mq.gui.config.acceptors.protocols;

import com.bradetec.ma.gui.MgmtConsole;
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

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import modelobjects.framework.EditRule;

public class JProtocolsInternalDialog extends JProtocolsBaseDialog
{
    /**
     * Single-bit flags that the urlMask ORs together. mapType and getConfigTypeName accept only
     * one flag at a time, so a combined value such as 3 falls through to their defaults.
     */
    public static final int RECEIVE = 0x01;
    public static final int ONEWAY  = 0x02;
    public static final int REPLY   = 0x04;

    /**
     * Prefix of the resource key for each popup item; NewURLItemAction appends the mapType suffix,
     * so RECEIVE gives "acceptor.protocol.url.item.receive".
     */
    public static final String RES_NEW_URL_ITEM = "acceptor.protocol.url.item";

    /**
     * Config type names serve two purposes: they are used to create new URL beans, and they
     * identify the kind of an existing row in the Mode column and in the edit action.
     */
    private static final String CT_RECEIVE      = "MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_RECEIVE";
    private static final String CT_SEND_ONE     = "MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_SEND_ONEWAY";
    private static final String CT_SEND_REPLY   = "MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_SEND_REPLY";

    /**
     * Stays null until makeUrlPanel runs.
     */
    JRowTable   m_url;
    /**
     * OR of RECEIVE, ONEWAY and REPLY; only the kinds whose bits are set appear in the add popup.
     */
    int         m_urlMask;


    public JProtocolsInternalDialog(JConfigDialog parent, String title, IAttributeDescription type, int urlMask)
    {
        super(parent, title, type);
        m_urlMask = urlMask;
    }

    protected void maCleanup()
    {
         super.maCleanup();

         // The null check covers a dialog that is cleaned up before its URL panel was ever built.
         if (m_url != null)
         {
             m_url.cleanup();
         }
    }

    /**
     * Any value that is not exactly one flag, such as 0 or 6, yields "unknown" rather than a
     * dotted suffix.
     */
    protected final String mapType(int type)
    {
        String rc = "unknown";
        switch(type)
        {
          case RECEIVE:
             rc = ".receive";
             break;
          case ONEWAY:
             rc = ".send.oneway";
             break;
          case REPLY:
             rc = ".send.content-reply";
             break;
        }
        return rc;
    }

    protected JPanel makeUrlPanel()
    {
        // The column indexes 0 to 3 must match the array order; the last two columns read their
        // values from attribute paths of each row bean.
        TableColumn[]    columnList =
        {
            new UrlExtTableColumn(0,"URL Extension",70),
            new ModeTableColumn(1,"Mode",30),
            new TableAttributeMapColumn(2,AcceptorsPlugin.DIRECT_URL_DEST_NAME,"Destination",50),
            new TableAttributeMapColumn(3,AcceptorsPlugin.DIRECT_URL_DEST_TYPE,"Type",50),
        };
        m_url = new JRowTable(columnList,getClass().getName());
        JScrollPane                 pane = new ExtendedJScrollPane(m_url);


        // Height is sized to show five rows before the pane starts scrolling.
        pane.setPreferredSize(new Dimension(m_url.getPreferredSize().width,m_url.getRowHeight()*5));

        JRowTableButtonPanel        buts = new JRowTableButtonPanel(m_url);

        buts.setAddAction(new NewURLAction(getPlugin()));
        buts.setEditAction(new EditURLAction(getPlugin()));
        // The button panel's existing remove action is passed in as the target of the checking
        // remove action.
        buts.setRemoveAction(new RemoveURLAction(getPlugin(),buts.getRemoveAction()));

        JButton b = buts.getButton("broker.acceptors.protocol.url.add");
        if (b != null)
        {
            // LEADING puts the button's text before its icon, so the south arrow set by
            // NewURLAction appears after the label, hinting at the popup.
            b.setHorizontalTextPosition(AbstractButton.LEADING);
        }

        JPartitionPanel rc = new JPartitionPanel(false,"r,p","URL List");

        rc.add(pane);
        rc.add(buts);

        // Binds the table to the DIRECT_URL_MAP aspect of the edit form's model through its
        // mediator, with editing always allowed.
        JTableAttributeMapAspectAdapter map = new JTableAttributeMapAspectAdapter( getModelAspectId(AcceptorsPlugin.DIRECT_URL_MAP), m_url, EditRule.ALWAYS, getEditForm().getModelEditMediator());

        return rc;
    }

    class RemoveURLAction extends BasicPluginAction
    {
        public RemoveURLAction(IPlugin plugin, Action target)
        {
            super(plugin,"broker.acceptors.protocol.url.remove");
            setTargetAction(target);
        }
        public void actionPerformed(ActionEvent event)
        {
           // Starts true and is cleared only by a declined confirmation or by a failure during the
           // checks.
           boolean isSafe = true;

           try
           {
               int[]	        rows = m_url.getSelectedRows();
	           IConfigBean      bean;
	           boolean          fail = false;

               // The scan stops at the first selected prototype that still has instances; null
               // beans and non-prototype beans never set fail.
               for(int i=0;i < rows.length;i++)
               {
                   // Each selected view row is resolved through the table model to its
                   // ConfigBeanModel, and from there to the underlying bean.
                   bean = (IConfigBean) ((ConfigBeanModel)((IModelTableModel)m_url.getModel()).getRowModel(rows[i])).getData();
                   if (bean != null)
                   {
                       if (bean instanceof IConfigPrototype)
                       {
                           java.util.Set instances = ((IConfigPrototype)bean).getPrototypeInstances();

                           if (instances.size() > 0)
                           {
                               fail = true;
                               break;
                           }
                       }
                   }
               }
               if (fail)
               {
                   // Confirmation is asked once for the whole selection; only Yes lets the removal
                   // go ahead, and any other answer, including closing the dialog, cancels it.
                   if (MgmtConsole.getMgmtConsole().showConfirmDialog("Deleting a URL template will remove all linked instances.\nAre you sure you want to delete?", "Delete URL Template", JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
                   {
                       isSafe = false;
                   }
               }
           }
           catch (Exception e)
           {
               // Any exception during the template checks cancels the whole removal and reports at
               // level 3, rather than deleting without the check.
               MgmtConsole.getMgmtConsole().notifyMessage(3,"Failed to delete selected URL(s) - failed template checks.",false);
               isSafe = false;
           }
           if (isSafe)
           {
               // Reached only when no selected template has instances, or when the user answered
               // Yes to the confirmation.
               super.actionPerformed(event);
           }

        }
    }

    class EditURLAction extends BasicPluginAction
    {
        EditURLAction(IPlugin plugin)
        {
            super(plugin,"broker.acceptors.protocol.url.edit");
        }
        public void actionPerformed(ActionEvent evt)
        {
            // The edit work is deferred to a later pass of the event thread, after the current
            // event has finished.
            SwingUtilities.invokeLater(new Runnable(){
                public void run()
                {
                    try
                    {
                        int                 index = m_url.getSelectedRow();
                        ConfigBeanModel     rowModel = (ConfigBeanModel)((IModelTableModel)m_url.getModel()).getRowModel(index);
                        IConfigType         type = (IConfigType)rowModel.getType();
                        JConfigDialog dlg = createDialog(JProtocolsInternalDialog.this,type);

                        // Assumes the owner is a JAcceptorsDirectDialog; its protocol list feeds
                        // the validator of the editor, and the add action uses the same list the
                        // same way.
                        List protocols = ((JAcceptorsDirectDialog)JProtocolsInternalDialog.this.getParent()).getProtocolList();
                        
                        dlg.setValidator( new ProtocolValidator(protocols) );
                 	  
                        // The third argument is false here and true in the add action, where the
                        // model wraps a newly created bean.
                        dlg.editInstance(JProtocolsInternalDialog.this.getPlugin(),rowModel,false);
                        dlg.setVisible(true);

                        // Close command 0 is the only outcome that refreshes the row; any other
                        // close leaves the table as it was.
                        if(dlg.getCloseCommand() == 0) {
                            AbstractTableModel atm =
                                    (AbstractTableModel) m_url.getModel();

                            // Repaints just the edited row, since its attributes may have changed
                            // in place.
                            atm.fireTableRowsUpdated(index, index);
                        }
                    }
                    catch(Exception ex)
                    {
                        MgmtConsole.getMgmtConsole().notifyMessage(4,"Unable to edit URL.",ex,true);
                    }
                }
            });
        } // end-of-actionPerformed

        /**
         * Picks the editor by the row's config type name; a name other than the three CT_
         * constants gives null.
         */
        private JConfigDialog createDialog(JConfigDialog parent, IConfigType type)
        {
            JURLDirectBaseDialog     dlg = null;
            String                   ct = type.getName();

            if (ct.equals(CT_RECEIVE))
            {
                dlg = new JURLDirectReceiveDialog(parent, type);
            }
            else if (ct.equals(CT_SEND_ONE))
            {
                dlg = new JURLDirectSendOneDialog(parent, type);
            }
            else if (ct.equals(CT_SEND_REPLY))
            {
                dlg = new JURLDirectSendReplyDialog(parent, type);
            }
            return dlg;

        }
    } // end-of-EditURLAction

    /**
     * One instance is created per URL kind offered in the popup; m_type holds a single flag.
     */
    class NewURLItemAction extends BasicPluginAction
    {
        private int     m_type;

        public NewURLItemAction(IPlugin plugin, int type)
        {
            // The menu label key is built from the prefix and mapType, e.g. ONEWAY gives
            // "acceptor.protocol.url.item.send.oneway".
            super(plugin,new StringBuffer().append(RES_NEW_URL_ITEM).append(mapType(type)).toString());
            m_type = type;
        }

        public void actionPerformed(ActionEvent event)
        {

            try
            {
                // The dialog's own bean supplies the config server used to load the type and
                // create the new bean.
                IConfigBean     bean = (IConfigBean)((ConfigBeanModel)JProtocolsInternalDialog.this.getModel()).getData();
                IConfigServer   server = bean.getConfigServer();
                String          ct = getConfigTypeName(m_type);
                String          version = getPlugin().getAttributes().getConfigVersion();
                IConfigType     contentType = server.loadConfigType(ct, version);
                // Plugin path, slash, then a fresh GUID, so every added URL gets its own instance
                // path.
                String          instancePath = new StringBuffer().append(getPlugin().getPluginPath()).append("/").append(ConfigFactory.createGUID()).toString();
                // The new URL bean is made a prototype exactly when the bean being edited is a
                // prototype.
                boolean         isPrototype = (bean instanceof IConfigPrototype);
                IConfigBean     newInstance = ConfigHelper.createBean(server, instancePath, ct, version,
                                                                     getPlugin().getAttributes().getProductVersion(), isPrototype);
                JConfigDialog   dlg = createDialog(JProtocolsInternalDialog.this,contentType);

                // createDialog returns null when m_type is not a single known flag; the default
                // protocol dialog is used then.
                if (dlg == null) {
                    dlg = new JProtocolsDefaultDialog(JProtocolsInternalDialog.this, contentType);
                }

                List protocols = ((JAcceptorsDirectDialog)JProtocolsInternalDialog.this.getParent()).getProtocolList();
               
                dlg.setValidator( new ProtocolValidator(protocols) );

                dlg.editInstance(getPlugin(),new ConfigBeanModel(newInstance),true);
                dlg.setVisible(true);

                // Only close command 0 adds the edited model as a table row; on any other close
                // the new bean is not added to the table.
                if (dlg.getCloseCommand() == 0) {
                    ((IModelTableModel)m_url.getModel()).addRow(dlg.getModel());
                }
            }
            catch(Exception e) {
                MgmtConsole.getMgmtConsole().notifyMessage(4,"Unable to add URL",e,true);
            }
        } // end-of-actionPerformed

        /**
         * Maps a single flag to its config type name, or null for any other value.
         */
        private String getConfigTypeName(int type)
        {
            String     rcbuf = null;
     
            switch(type)
            {
                case RECEIVE:
                    rcbuf = CT_RECEIVE;
                    break;
                case ONEWAY:
                    rcbuf = CT_SEND_ONE;
                    break;
                case REPLY:
                    rcbuf = CT_SEND_REPLY;
                    break;
            }
            return rcbuf;
        }
     
        /**
         * Unlike the edit action's version, this chooses the editor from m_type rather than from
         * the config type name.
         */
        private JConfigDialog createDialog(JConfigDialog parent, IConfigType type)
        {
            JURLDirectBaseDialog     dlg = null;
     
            switch(m_type)
            {
                case RECEIVE:
                    dlg = new JURLDirectReceiveDialog(parent,type);
                    break;
                case ONEWAY:
                    dlg = new JURLDirectSendOneDialog(parent,type);
                    break;
                case REPLY:
                    dlg = new JURLDirectSendReplyDialog(parent,type);
                    break;
            }
            return dlg;
        }
    } //end-of-NewURLItemAction

    class NewURLAction extends BasicPluginAction
    {
        public NewURLAction(IPlugin plugin)
        {
            super(plugin, "broker.acceptors.protocol.url.add");
            putValue(Action.SMALL_ICON, ArrowIcon.ARROW_SOUTH);
        }

        public void actionPerformed(ActionEvent event)
        {
            // The popup is rebuilt on every click, so it always reflects m_urlMask.
            JPopupMenu          menu = new JPopupMenu("-");

            if ((m_urlMask & RECEIVE) == RECEIVE)
            {
                menu.add(new JBasicMenuItem(new NewURLItemAction(getPlugin(),RECEIVE)));
            }
            if ((m_urlMask & ONEWAY) == ONEWAY)
            {
                // A separator goes in only when the receive item is the sole entry so far. With
                // mask 7 the menu is receive, separator, one-way, reply: by the time reply is
                // added there are three entries, so no second separator appears.
                if ((m_urlMask & RECEIVE) == RECEIVE)
                {
                    if (menu.getComponentCount() == 1)
                    {
                        menu.add(new JSeparator());
                    }
                }
                menu.add(new JBasicMenuItem(new NewURLItemAction(getPlugin(),ONEWAY)));
            }
            if ((m_urlMask & REPLY) == REPLY)
            {
                if ((m_urlMask & RECEIVE) == RECEIVE)
                {
                    if (menu.getComponentCount() == 1)
                    {
                        menu.add(new JSeparator());
                    }
                }
                menu.add(new JBasicMenuItem(new NewURLItemAction(getPlugin(),REPLY)));
            }
            

            // The source is expected to be the add button; Helper places the popup relative to it.
            JButton             src = (JButton)event.getSource();
            Point               pnt = Helper.getPopupMenuOrigin(src, menu);

            menu.show(src, pnt.x, pnt.y);
        }
    }

    /**
     * A read-only column that derives a label from the row bean's config type name.
     */
    static class ModeTableColumn extends RowTableColumn
    {
        public ModeTableColumn(int index, String name, int width)
        {
            super(index,name,width);
        }

        public Object getColumnValue(Object row)
        {
            String       rc = null;
            String       ct = ((IConfigBean)((ConfigBeanModel)row).getData()).getConfigType().getName();


            // The checks are independent; a name that matches none of them leaves rc null, which
            // then becomes "Unknown".
            if (ct.equals(CT_RECEIVE))
            {
                rc = "Receive";
            }
            if (ct.equals(CT_SEND_ONE))
            {
                rc = "Oneway";
            }
            if (ct.equals(CT_SEND_REPLY))
            {
                rc = "Content Reply";
            }
            if (rc == null)
            {
                rc = "Unknown";
            }

            return rc;
        }

        /**
         * Edits to this column are ignored, since the mode is fixed by the config type.
         */
        public void setColumnValue(Object row, Object value)
        {
        }
    }

    class UrlExtTableColumn extends TableAttributeMapColumn
    {
        public UrlExtTableColumn(int index, String name, int width)
        {
            // The String class is resolved once, on first construction, and then reused through
            // the static stringClass field.
            super(index,AcceptorsPlugin.DIRECT_URL_URL,name,stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass,width);
            setCellRenderer(new ConfigElementTableCellRenderer(name,AcceptorsPlugin.DIRECT_URL_URL));
        }

        protected Object getColumnValue(Object row, IConfigPath path)
        {
            // Returns the attribute value unchanged; the renderer set in the constructor controls
            // how it is displayed.
            Object          rc = super.getColumnValue(row,path);

            return rc;
        }
    }
    // Lazily resolved class of java.lang.String
    static Class stringClass;
    /**
     * Turns a ClassNotFoundException into a NoClassDefFoundError that keeps the original as its
     * cause, so callers need no checked-exception handling.
     */
    static Class classForName(String name)
    {
        Class found=null;
        try
        {
            found = Class.forName(name);
        }
        catch ( ClassNotFoundException x )
        {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(x);
        }
        return found;
    }

}
