/*
 * Acts as the folder plugin that lists and creates authorization-policy QoP entries, with no model
 * of its own. It tags every element's attributes with the QoP type and its config and product
 * versions, both in metaAttributeSet and in onAdded. Its content pane is a three-column table
 * filtered by a stored preference that decides whether system QoPs are shown. ViewSystemQOPsAction
 * flips that preference and refilters the pane. If the parent plugin is not readable, a message
 * pane is shown instead of the table.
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
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IConfigServer;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.table.TableColumn;
import javax.swing.tree.TreeNode;

/**
 * AuthorizationPolicyQOPsPlugin is the folder holder for
 * authorization policy QoPs. 
 *
 */
public class AuthorizationPolicyQOPsPlugin extends ConfigFolderPlugin
{
	public static final String NS_NAME = "_MQQoPs";
	
	private static final Object[][] ATTRIBUTES = 
	{
		{"DISPLAY_TYPE", AuthorizationPolicyQOPsPluginFactory.DISPLAY_TYPE}
	};
	
	/**
	 * Each column is 33 wide and reads one attribute of a QoP entry: resource type, resource name,
	 * and QoP in that order.
	 */
	private static final TableColumn[] COLUMNS =
	new TableColumn[]
	{
	        new ConfigPluginTableColumn(0, 33, 
	        		ResourceManager.getString(AuthorizationPolicyQOPsPlugin.class, "config.MQ_AUTHORIZATION_QOP.RESOURCE_TYPE.label"), 
	        		AuthorizationPolicyQOPPlugin.RESOURCE_TYPE),
            new ConfigPluginTableColumn(1, 33, 
                    ResourceManager.getString(AuthorizationPolicyQOPsPlugin.class, "config.MQ_AUTHORIZATION_QOP.RESOURCE_NAME.label"), 
                    AuthorizationPolicyQOPPlugin.RESOURCE_NAME),
            new ConfigPluginTableColumn(2, 33, 
                    ResourceManager.getString(AuthorizationPolicyQOPsPlugin.class, "ap_QoPTab"), 
                    AuthorizationPolicyQOPPlugin.QOP)
            };
	
	AuthorizationPolicyQOPsPlugin(
		IPluginContext context,
		String name,
		Map a)
	{
		super(context, name, a);
		getAttributes().put(ATTRIBUTES);
		// The folder is left unsorted and its elements are preloaded when it opens.
		setSorted(false);
		setPreloadElements(true);
 	}
    
	/**
	 * This folder has no model of its own, so no object is returned.
	 */
	public Object createModel(IConfigServer cs, boolean b)
	{
		return null;
	}

	public String _getPluginName() 
	{
		return NS_NAME;
	}
	
	public String _getPluginPath()
	{
		AbstractGUIPlugin parentPlugin = (AbstractGUIPlugin)getParent();
		// The path is the parent's path plus "/_MQQoPs", so it depends on the parent already
		// having a path.
		return parentPlugin.getPluginPath()+ "/"+ _getPluginName();
	}	

	/** 
	 * Returns the inherited meta attribute set with every entry tagged with the
	 * QoP type and the config and product versions of this folder.
	 */
	protected Set metaAttributeSet() throws ConfigServiceException
	{
		Set as = super.metaAttributeSet();
		Iterator i = as.iterator();
		String cv = this.getAttributes().getConfigVersion();
		String pv = this.getAttributes().getProductVersion();
		while(i.hasNext())
		{
			// Each entry is mutated in place, so the set returned is the inherited one with these
			// keys overwritten.
			HashMap ha = (HashMap)i.next();
			ha.put("TYPE", 
					"MQ_AUTHORIZATION_QOP");
			ha.put("CONFIG_VERSION", cv);
			ha.put("PRODUCT_VERSION", pv);
		}
		return as;
	}

	public JPropSheetDialog getPropSheetDialog()
	{
		return null;
	}
	
	public IContentPane createPluginContentPane()
	{
		// MessageContentPane when the parent plugin is not readable.
		TreeNode parent = getParent();
		if(parent instanceof AbstractGUIPlugin)
		{
			// The readability check only runs when the parent is an AbstractGUIPlugin; any other
			// parent gets the table pane.
			ManagementSecurityUtils.Readability r = ManagementSecurityUtils.getReadability((IPlugin)parent);
			if(false == r.readable)
			{
				return new MessageContentPane(this,r.message);
			}
		} 
		return new QoPsContentPane(this);
	}

    public JComponent[] getMenuItems(int menuType)
    {
        switch (menuType)
        {
            // Menu type 1 offers only the new-QoP action, while types 3, 4 and 6 return no items
            // at all.
            case 1:
            {
                return new JComponent[]
                { new JBasicMenuItem(new NewQOPAction(this)) };
            }
            case 3:
            case 4:
            case 6:
                return null;
            
            case 5:
            {
                JBasicCheckBoxMenuItem viewMenuItem = new JBasicCheckBoxMenuItem(new ViewSystemQOPsAction(this));
                // The checkbox is ticked from the stored preference each time the menu is built,
                // so it matches the current filter state.
                viewMenuItem.setSelected(isViewSystemQOPs());

                return Helper.combineMenu(new JMenuItem[]{ viewMenuItem }, super.getMenuItems(menuType), true);
            }
            default:
                return super.getMenuItems(menuType);
        }
    }
    
    public boolean isViewSystemQOPs()
    {
        // When no preference is stored, system QoPs are shown by default.
        return PreferenceManager.getInstance().getBoolean(
        		"view",
                "systemAuthorizationPolicyQOPs",
                true);
    }
	
    public void onAdded(String elementName, Map attributesMap)
    {
        // The type, versions and element identity are filled in before the inherited onAdded runs,
        // so that code sees the complete map.
        attributesMap.put("CONFIG_VERSION", getAttributes().getConfigVersion());
        attributesMap.put("PRODUCT_VERSION", getAttributes().getProductVersion());
        attributesMap.put("TYPE", "MQ_AUTHORIZATION_QOP");
        attributesMap.put("_ELEMENT_IDENTITY", createElementIdentity(elementName, "MQ_AUTHORIZATION_QOP"));

        super.onAdded(elementName, attributesMap);
    }    
    
    public class ViewSystemQOPsAction extends BasicPluginAction
    {
        public ViewSystemQOPsAction(IPlugin plugin)
        {
            super(plugin, "authorization.policy.qop.view-system");
        }

        public void actionPerformed(ActionEvent event)
        {
            final boolean replace = false;

            // The pane is fetched before the preference changes; the cast assumes the table pane,
            // not the message pane.
            AbstractTableContentPane contentPane = (AbstractTableContentPane)getPlugin().getPluginContentPane();
            
            // Toggle the preference
            PreferenceManager.getInstance().setBoolean(
            		"view",
                    "systemAuthorizationPolicyQOPs",
                    !isViewSystemQOPs(),
                    replace);

            // Filter out system QoPs when they are hidden.
            contentPane.activateFilter(!isViewSystemQOPs());

            contentPane.refresh();
        }
    }

    public class NewQOPAction extends NewConfigurationAction
    {
        public NewQOPAction(IPlugin plugin)
        {
            // Looks up the QoP entry factory for this folder's own config and product versions, so
            // new entries match the folder's version.
            super(
            		plugin,
            		plugin.getPluginContext().getConfigContext().getPluginFactory(
            				"MQ_AUTHORIZATION_QOP", 
							plugin.getAttributes().getConfigVersion(), 
							plugin.getAttributes().getProductVersion()),
					plugin.getAttributes().getProductVersion(),
					"authorization.policy.qop.new");
        }
    }

    
    class QoPsContentPane extends ConfigFolderContentPane
    {
        public QoPsContentPane(IPlugin plugin)
        {
            super (plugin);
            // Applies the stored preference as soon as the pane is built, so hidden system QoPs
            // never show, even briefly.
            activateFilter(!isViewSystemQOPs());
        }

        public TableColumn[] getColumns()
        {
            return COLUMNS;
        }
    }

}
