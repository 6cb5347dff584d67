/*
 * Defines the "ACLs" folder node under an authorization policy in the management console tree,
 * which has no repository element of its own and so returns no model and no property sheet. It is
 * identified by a pseudo name appended to the parent policy's path, and it stamps the ACL type and
 * the config and product versions onto folder meta attributes and newly added children. Its
 * content pane is a table of the child ACL plugins with six fixed columns. A preference under
 * "view"/"systemAuthorizationPolicyACLs", read by isViewSystemACLs and flipped by
 * SystemACLsAction, decides whether that table's filter is active. Reading is gated by the
 * parent's readability, which may replace the table with a message pane.
 */
package com.bradetec.mq.gui.config.policy;

import com.bradetec.ma.gui.PreferenceManager;
import com.bradetec.ma.gui.config.ConfigFolderContentPane;
import com.bradetec.ma.gui.config.ConfigFolderPlugin;
import com.bradetec.ma.gui.config.NewConfigurationAction;
import com.bradetec.ma.gui.perms.ManagementSecurityUtils;
import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.gui.table.AbstractTableContentPane;
import com.bradetec.ma.gui.table.ConfigPluginTableColumn;
import com.bradetec.ma.gui.table.IContentPane;
import com.bradetec.ma.gui.table.MessageContentPane;
import com.bradetec.ma.gui.util.BasicPluginAction;
import com.bradetec.ma.gui.util.Helper;
import com.bradetec.ma.gui.util.JBasicCheckBoxMenuItem;
import com.bradetec.ma.gui.util.JBasicMenuItem;
import com.bradetec.ma.gui.util.ResourceManager;
import com.bradetec.ma.plugin.AbstractGUIPlugin;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IConfigPlugin;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigServer;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.table.TableColumn;
import javax.swing.tree.TreeNode;

/**
 * Acls plugin
 */
public class AuthorizationPolicyACLsPlugin extends ConfigFolderPlugin
{

    /**
     * Pseudo plugin name; the leading underscore marks a name with no repository element behind
     * it, and _getPluginPath appends it to the parent policy's path.
     */
    public static final String NS_NAME = "_MQACLs";
    private static final Object[][] ATTRIBUTES = { 
        { "DISPLAY_TYPE", "ACL Folder" },
    };

    /**
     * Column order here is the table model index order 0 to 5. Each column reads one attribute
     * path of an AuthorizationPolicyACLPlugin model, and only the last uses ACLActionColumn, so
     * the ACL_TYPE value is shown in converted form.
     */
    private static final TableColumn[] COLUMNS = {
		new ConfigPluginTableColumn(0, 20,ResourceManager.getString(AuthorizationPolicyACLsPlugin.class,"config.policy.acl.table.column.heading.type"), AuthorizationPolicyACLPlugin.RESOURCE_TYPE),
		new ConfigPluginTableColumn(1, 20,ResourceManager.getString(AuthorizationPolicyACLsPlugin.class,"config.policy.acl.table.column.heading.name"), AuthorizationPolicyACLPlugin.RESOURCE_NAME),
		new ConfigPluginTableColumn(2, 20,ResourceManager.getString(AuthorizationPolicyACLsPlugin.class,"config.policy.acl.table.column.heading.principal"), AuthorizationPolicyACLPlugin.PRINCIPAL),
		new ConfigPluginTableColumn(3, 20,ResourceManager.getString(AuthorizationPolicyACLsPlugin.class,"config.policy.acl.table.column.heading.principal-type"), AuthorizationPolicyACLPlugin.PRINCIPAL_TYPE),
		new ConfigPluginTableColumn(4, 10,ResourceManager.getString(AuthorizationPolicyACLsPlugin.class,"config.policy.acl.table.column.heading.permission"), AuthorizationPolicyACLPlugin.PERMISSION),
		new ACLActionColumn(5, 10,ResourceManager.getString(AuthorizationPolicyACLsPlugin.class,"config.policy.acl.table.column.heading.action"), AuthorizationPolicyACLPlugin.ACL_TYPE),
    };

    /**
     * Constructor
     * @param context context
     * @param pluginName plugin name 
     * @param attr attributes
	 */
    AuthorizationPolicyACLsPlugin(IPluginContext context, String pluginName, Map attr)
    {
        super(context, pluginName, attr);

        // Merged after the superclass constructor has set up the attributes, so DISPLAY_TYPE here
        // overrides any value passed in attr.
        getAttributes().put(ATTRIBUTES);
        
        setSorted(false);
        setPreloadElements(true);
    }

    /* (non-Javadoc)
     * @see com.bradetec.ma.plugin.IPlugin#createModel(com.bradetec.mx.config.IConfigServer, boolean)
     */
    public Object createModel(IConfigServer configServer, boolean useTemplateElementIfAvailable)
    {
        //This plugin represents a logical grouping of ACLs. Since it represents no
        //concrete repository entity, we return no model from here.
        return null;
    }


    /**
     * _getPluginName - this element is not directly represented on the repository;
     *   this method returns a pseudo plugin name (starts with an underscore)
     *   to uniquely identify this element
     */
    public String _getPluginName()
    {
        return NS_NAME;
    }

    /**
     * _getPluginPath - this element is not directly represented on the repository;
     *   this method returns a pseudo plugin path (starts with an underscore)
     *   to uniquely identify this element
     */
    public String _getPluginPath()
    {
        // The parent must be an AbstractGUIPlugin, or the cast fails; for a parent at
        // "/Policies/P1" the result is "/Policies/P1/_MQACLs".
        return ((AbstractGUIPlugin)getParent()).getPluginPath() + "/" + _getPluginName();
    }

    /**
     * Overriden to return the folder meta attributes
     */
    protected Set metaAttributeSet() throws ConfigServiceException
    {
        // Starts from the superclass set and edits its maps in place, so the same set comes back
        // carrying the ACL type and this folder's versions.
        Set result = super.metaAttributeSet();
        Iterator iter = result.iterator();

        String configVersion = (String)getAttributes().getConfigVersion();
        String productVersion = (String)getAttributes().getProductVersion();
        
        while(iter.hasNext())
        {
            // Every element of the set must be a HashMap for this cast to succeed; keys already
            // present are overwritten.
            HashMap metaAttrMap = (HashMap)iter.next();

            metaAttrMap.put("TYPE", "MQ_AUTHORIZATION_ACL");
            metaAttrMap.put("CONFIG_VERSION", configVersion);
            metaAttrMap.put("PRODUCT_VERSION", productVersion);
        }

        return result;
    }
    
    /**
     * The folder has no editable attributes, so no property sheet is offered.
     */
    public JPropSheetDialog getPropSheetDialog()
    {
        return null;
    }

    public IContentPane createPluginContentPane() 
    {
        // change the behaviour according to the permission
        TreeNode parent = getParent();
        // Readability is judged on the parent policy; when the parent is not an AbstractGUIPlugin
        // the ACL table is shown without any check.
        if (parent instanceof AbstractGUIPlugin)
        {
            ManagementSecurityUtils.Readability readability = ManagementSecurityUtils.getReadability((IPlugin)parent);
            if (!readability.readable)
            {
                return new MessageContentPane(this, readability.message);
            }
        }
        return new ACLsContentPane(this);
    }

    public JComponent[] getMenuItems(int menuType)
    {
        // The menu type numbers are passed by the framework; each case here either replaces,
        // suppresses or extends the superclass items.
        switch (menuType)
        {
            case 1 :
                // Menu type 1 offers only the "new ACL" item, which creates a child through the
                // ACL plugin factory.
                return new JComponent[] { new JBasicMenuItem(new NewACLAction(this)) };

            case 3 :
            case 4 :
            case 6 :
                // Returning null gives no items for these menu types instead of the superclass
                // defaults.
                return null;
                
            case 5 :
                // toggle for showing the system ACLs
                JBasicCheckBoxMenuItem item = new JBasicCheckBoxMenuItem(
                        new SystemACLsAction(this, "authorization.policy.acl.view-system"));
                // The check mark mirrors the stored preference, so it reflects the state set by
                // the last SystemACLsAction.
                item.setSelected(isViewSystemACLs());
                // The toggle is placed before the superclass items for this menu type.
                return Helper.combineMenu(new JMenuItem[] {item}, super.getMenuItems(menuType), true);
                
            default :
                return super.getMenuItems(menuType);
        }
    }

    /**
     * Flips the system ACL view preference and reapplies the table filter from the new value.
     */
    class SystemACLsAction extends BasicPluginAction
    {
        public SystemACLsAction(IPlugin plugin, String name)
        {
            super(plugin, name);
        }

        /* (non-Javadoc)
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        public void actionPerformed(ActionEvent e)
        {
            // Writes the negation of the current value, so with the default true the preference
            // becomes false and the next line calls activateFilter(true); running it again
            // restores true and turns the filter off.
            PreferenceManager.getInstance().setBoolean("view", "systemAuthorizationPolicyACLs",
                !isViewSystemACLs(), false);
            
            // update content pane filter, refresh
            ((AbstractTableContentPane)getPlugin().getPluginContentPane()).activateFilter(!isViewSystemACLs());
            ((AbstractTableContentPane)getPlugin().getPluginContentPane()).refresh();
        }
    };
    
    /**
     * Defaults to true when the preference has never been stored, which leaves the table filter
     * off.
     */
    public boolean isViewSystemACLs()
    {
        return PreferenceManager.getInstance().getBoolean("view", "systemAuthorizationPolicyACLs", true);
    }

    public void onAdded(String name, Map metaAttributes)
    {
        // Gives a newly added ACL the same type and versions as the folder's meta attributes, so
        // children match what metaAttributeSet reports.
        metaAttributes.put("CONFIG_VERSION", getAttributes().getConfigVersion());
        metaAttributes.put("PRODUCT_VERSION", getAttributes().getProductVersion());
        metaAttributes.put("TYPE", "MQ_AUTHORIZATION_ACL");
        // The element identity is built from the child's name and the ACL type before the
        // superclass records the addition.
        metaAttributes.put("_ELEMENT_IDENTITY", createElementIdentity(name, "MQ_AUTHORIZATION_ACL"));
        super.onAdded(name, metaAttributes);
    }

    class NewACLAction extends NewConfigurationAction
    {
        public NewACLAction(IPlugin plugin)
        {
            // The factory for "MQ_AUTHORIZATION_ACL" is looked up with the plugin's own config and
            // product versions, so new ACLs are created for the same versions as the folder.
            super(plugin, ((plugin.getPluginContext()).getConfigContext()).getPluginFactory(
                                  "MQ_AUTHORIZATION_ACL",
                                  plugin.getAttributes().getConfigVersion(),
                                  plugin.getAttributes().getProductVersion()),
                  plugin.getAttributes().getProductVersion(),
                  "authorization.policy.acl.new");
        }
    }


    class ACLsContentPane extends ConfigFolderContentPane
    {
        public ACLsContentPane(IPlugin plugin)
        {
            super(plugin);
            // The filter starts in the state the preference holds, matching what SystemACLsAction
            // applies later.
            activateFilter(!isViewSystemACLs());
        }

        public TableColumn[] getColumns()
        {
            return AuthorizationPolicyACLsPlugin.COLUMNS;
        }

        protected List getRowModel(IPlugin parentPlugin)
        {
            ArrayList result = new ArrayList();

            // Children of other types are skipped, and ACL plugins whose isGuaranteed returns true
            // are left out of the rows.
            for (int i = 0; i < ((AbstractGUIPlugin)parentPlugin).getChildCount(); ++i) {	
                if (((AbstractGUIPlugin)parentPlugin).getChildAt(i) instanceof AuthorizationPolicyACLPlugin) {
                    AuthorizationPolicyACLPlugin plugin = (AuthorizationPolicyACLPlugin)((AbstractGUIPlugin)parentPlugin).getChildAt(i);
                    if (!plugin.isGuaranteed())
                            result.add(plugin);
                }
            }

            return result;
        }
    }
    /**
     * Column that renders the ACL_TYPE attribute through ACLActionConverter and falls back to the
     * raw attribute for any other path.
     */
    static class ACLActionColumn extends ConfigPluginTableColumn
    {

        public ACLActionColumn(int modelIndex, int width, String title, IConfigPath configPath)
        {
            super(modelIndex, width, title, configPath);
        }

        public Object getColumnValue(Object plugin)
        {
            Object value = null;
            // The row object must be an IConfigPlugin whose model is a ConfigBeanModel.
            ConfigBeanModel model = (ConfigBeanModel)((IConfigPlugin)plugin).getModel();
            if(m_configPath.equals(AuthorizationPolicyACLPlugin.ACL_TYPE))
            {
                String s = (String)model.getData().getAttribute(m_configPath);
                value = ACLActionConverter.convertValue(s);
            } else
            {
                value = model.getData().getAttribute(m_configPath);
            }
            // A missing value in a String column is shown as "-" instead of an empty cell; other
            // column classes keep null.
            if(value == null && getColumnClass() == String.class)
                value = "-";
            return value;
        }
    }

}
