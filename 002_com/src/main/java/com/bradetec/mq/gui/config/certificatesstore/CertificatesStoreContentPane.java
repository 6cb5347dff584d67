/*
 * Lists the entries of the CERTIFICATES attribute map held by the plugin's config bean as a
 * one-column table. Each row model is a Map.Entry whose value is the full prefixed path of a
 * certificate file. getRowModel collects the entries, LocalTableColumn hands each entry's value to
 * the cell, and CertificateTableCellRenderer turns that path into a name-plus-folder label with a
 * certificate icon. Popup menus offer deletion or viewing of the selected row. Deletion, and the
 * failure path of viewing, remove an entry from that same map and store the whole bean back
 * through its config server.
 */
package com.bradetec.mq.gui.config.certificatesstore;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.table.IModelTableModel;
import com.bradetec.ma.gui.table.ObjectColumn;
import com.bradetec.ma.gui.table.ObjectListContentPane;
import com.bradetec.ma.gui.util.BasicGuiAction;
import com.bradetec.ma.gui.util.ExtendedJTable;
import com.bradetec.ma.gui.util.JBasicMenuItem;
import com.bradetec.ma.gui.util.ResourceManager;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IConfigPlugin;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.util.SonicFSFileSystem;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableColumn;

/**
 * The table content pane for a certificates store
 */
public class CertificatesStoreContentPane extends ObjectListContentPane
{
    /**
     * ViewContentAction and getDisplayName drop exactly this many leading characters from each
     * value, which is 10 for this prefix.
     */
    static final String     SONICFS_PREFIX  = "sonicfs://";

    /**
     * Constructor
     * @param plugin
     */
    public CertificatesStoreContentPane(IPlugin plugin)
    {
        super(plugin);
    }

    /**
     * List items allowed in context sensitive popup menu when the MXPane heirarchy tree is right clicked
     */
    public JComponent[] getMenuItems(int menuType)
    {
        // Menu type 4 yields the delete item and type 3 the view item; any other type returns
        // null, not an empty array.
        JComponent [] menuItems = null;
        if (menuType == 4)
        {
            menuItems= new JComponent[1];
            menuItems[0] = new JBasicMenuItem(new DeleteAction());
        }
        else if (menuType == 3)
        {
            menuItems= new JComponent[1];
            menuItems[0] = new JBasicMenuItem(new ViewContentAction());
        }
        
        return menuItems;
    }

    
    /**
     * Action list items allowed in context sensitive popup menu.
     * Used for delete Table item
     */
    class DeleteAction extends BasicGuiAction {
        public DeleteAction()
        {
            super("edit.delete");
        }

        public void actionPerformed(ActionEvent actionEvent)
        {
            // Works on the single selected row; the entry's key is the attribute name removed from
            // the store map.
            int row = getTable().getSelectedRow();
            IModelTableModel model = (IModelTableModel)getTable().getModel();
            Object element  = (Object)(model.getRowModel(row));
            
            String key = (String) ( (Map.Entry)(element) ).getKey();

            ConfigBeanModel certificatesStorePluginModel  = (ConfigBeanModel)((IConfigPlugin)getPlugin()).getModel();
            IConfigBean certificatesStoreBean = (IConfigBean) certificatesStorePluginModel.getData();
            IAttributeMap certificates = (IAttributeMap)certificatesStoreBean.getAttribute(CertificatesStorePlugin.CERTIFICATES);
            try
            {
                // The entry is removed from the in-memory map first and the bean is then stored as
                // a whole; if storing fails the error is shown, but the local removal is not
                // undone.
                certificates.removeAttribute(key);
                IConfigServer configServer = certificatesStoreBean.getConfigServer();
                configServer.storeConfigElement(certificatesStoreBean);
            } catch (ConfigServiceException e1)
            {
                MgmtConsole.displayMessage(4, "Error in DeleteAction." , e1, true);
            }
        }
    }

    /**
     * Action to edit certificates store
     */
    class ViewContentAction extends BasicGuiAction {
        public ViewContentAction()
        {
            super("certificatesstore.viewcontent");
        }

        public void actionPerformed(ActionEvent actionEvent)
        {
            int row = getTable().getSelectedRow();
            IModelTableModel model = (IModelTableModel)getTable().getModel();
            Object element  = (Object)(model.getRowModel(row));
            String sonicfsPath = new String((String)( (Map.Entry)(element) ).getValue());
            // cut the sonicfs:// prefix to get the path in the file system
            String certificateStorePath = sonicfsPath.substring(SONICFS_PREFIX.length());

            IConfigPlugin plugin = (IConfigPlugin)getPlugin();
            try {
                // A fresh editor and file system are created for each view, connected as the
                // current user through the plugin's directory service; aeInit must precede
                // aeOpenFile.
                CertificateEditor r = new CertificateEditor();
                SonicFSFileSystem fs = new SonicFSFileSystem(plugin.getPluginContext().getConnectionInfo().getDirectoryService(),
                                                             plugin.getPluginContext().getConnectionInfo().getUserName());
                r.aeInit(fs, null);
                r.aeOpenFile(certificateStorePath );
            }
            catch (Exception e) {
                // Any failure to read or parse the file lands here, and the user is asked whether
                // to drop the entry from the store.
                int command = MgmtConsole.getMgmtConsole().showConfirmDialog("File can be deleted from DS, or corrupted.\n " +
                                                                                "Do you would like to remove it from Certificates Store?",
                                                                                "Can't open certificate file",
                                                                                JOptionPane.QUESTION_MESSAGE,
                                                                                JOptionPane.YES_NO_OPTION);
                if( command == JOptionPane.YES_OPTION ) {
                    // delete the resource
                    
                    ConfigBeanModel certificatesStorePluginModel  = (ConfigBeanModel)plugin.getModel();
                    IConfigBean certificatesStoreBean = (IConfigBean) certificatesStorePluginModel.getData();
                    IAttributeMap certificates = (IAttributeMap)certificatesStoreBean.getAttribute(CertificatesStorePlugin.CERTIFICATES);                            
                    try
                    {
                        // The removal name is rebuilt by putting the prefix back, giving the same
                        // string as the row's value.
                        certificates.removeAttribute(SONICFS_PREFIX+certificateStorePath);
                        IConfigServer configServer = certificatesStoreBean.getConfigServer();
                        configServer.storeConfigElement(certificatesStoreBean);
                    } catch (ConfigServiceException e1)
                    {
                        MgmtConsole.displayMessage(4, "Error in DeleteAction." , e1, true);
                    }
                                            
                }
            }
        }
    }

    /**
     * @see com.bradetec.ma.gui.table.ObjectListContentPane#getRowModel(com.bradetec.ma.plugin.IPlugin)
     */
    protected List getRowModel(IPlugin plugin)
    {
        // Entries are gathered into a new list for the table; the elements are the Map.Entry
        // objects returned by entrySet, not copies.
        List entries = new ArrayList();
        ConfigBeanModel certificatesStorePluginModel  = (ConfigBeanModel)((IConfigPlugin)plugin).getModel();
        try {
            IAttributeMap certificatesStoreBean = certificatesStorePluginModel.getData();
            IAttributeMap certificates = (IAttributeMap)certificatesStoreBean.getAttribute(CertificatesStorePlugin.CERTIFICATES);
            Set entrySet =  certificates.entrySet();
            Iterator it = entrySet.iterator();
            while ( it.hasNext() ) {
                Map.Entry entry = (Map.Entry)(it.next());
                entries.add(entry);
            }
            return entries;
        } catch (Exception exc)
        {
            // On any failure, such as a missing CERTIFICATES attribute, the error is shown and
            // null is returned instead of an empty list.
            MgmtConsole.displayMessage(4, "Could not get table model.", exc, false);
            return null;
        }
    }
    
    
    /**
     * @see com.bradetec.ma.gui.table.ObjectListContentPane#getColumns()
     */
    public TableColumn[] getColumns()
    {
        TableColumn[] columns = 
            new TableColumn[] 
                            {  
                new LocalTableColumn(0, "Certificate", LocalTableColumn.COLUMN_CERTIFICATE ,100),
                            };
        // Only column 0 exists, and its renderer turns the raw path value into the display label.
        columns[0].setCellRenderer(new CertificateTableCellRenderer(getPlugin()));
        return columns;
    }

    
    class LocalTableColumn extends ObjectColumn
    {
        public static final int COLUMN_CERTIFICATE =0;
        private int m_columnID;

        public LocalTableColumn(int modelIndex, String UILabel, int columnID, int initialWidth)
        {
            super(modelIndex, UILabel, initialWidth);
            m_columnID = columnID;
        }

        public Object getColumnValue(Object entry)
        {
            // A null row, or one that is not a Map.Entry, shows as an empty string.
            if ( entry == null )
            {
                return new String("") ;
            }
            else
            {
                Object o = new String("");
                if ( !(entry instanceof Map.Entry) )
                {
                    return new String("") ;
                }
                // COLUMN_CERTIFICATE is the only ID handled; any other ID leaves the empty string.
                switch (m_columnID)
                {
                    case COLUMN_CERTIFICATE:
                        o = ((Map.Entry)entry).getValue();
                        break;
                }
                return o;
            }
        }
    }
    
    class CertificateTableCellRenderer extends ExtendedJTable.ExtendedTableCellRenderer {
        
        private IPlugin m_plugin;
       
        public CertificateTableCellRenderer(IPlugin aPlugin) {
            
            setHorizontalAlignment(SwingConstants.LEFT);
            m_plugin = aPlugin;
            
        }
        
        /**
         * Returns the renderer for given table cell. It is called for every cell in the table,
         * userObj is the user "object"
         */
        public Component getTableCellRendererComponent(JTable table, Object userObj, boolean isSelected, boolean hasFocus, int row, int column) {
            // The superclass prepares the renderer for this cell first; icon, text and tooltip are
            // then set on this renderer.
            Component tableComp = super.getTableCellRendererComponent(table, userObj, isSelected,hasFocus, row, column);
            URL url = null;
            Icon icon = null;
            String displayName = "";

            // Non-string values render with an empty label but still get the certificate icon.
            if( userObj instanceof String ) {
                String certificatePath = (String) userObj;
                displayName = getDisplayName(certificatePath);
            }
            icon = ResourceManager.getIcon(this.getClass(), "Certificate");
            setIcon(icon);

            setText(displayName);
            setToolTipText(tableComp, table, displayName, column);

            return tableComp;
        }

        private String getDisplayName(String certificatePath) {
            String displayName;
            
            String certificateName = certificatePath.substring(certificatePath.lastIndexOf("/") + 1);
            String path = certificatePath.substring(SONICFS_PREFIX.length(),certificatePath.lastIndexOf("/"));
            displayName = certificateName + " (" + path + ")";
            
            return displayName;
        }

    }

}
