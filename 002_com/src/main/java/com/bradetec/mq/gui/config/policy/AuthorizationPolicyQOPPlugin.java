package com.bradetec.mq.gui.config.policy;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.action.DeletePluginAction;
import com.bradetec.ma.gui.config.AbstractConfigPlugin;
import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.gui.util.FilterTableModel;
import com.bradetec.ma.gui.util.Helper;
import com.bradetec.ma.gui.util.JBasicMenuItem;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigPath;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.tree.TreeNode;

/**
 * Config plugin for a single QoP entry; it stays hidden in the tree and is shown only in its
 * parent's filtered table.
 */
public class AuthorizationPolicyQOPPlugin extends AbstractConfigPlugin
{
    public static final IConfigPath RESOURCE_TYPE = ConfigFactory.createConfigPath("RESOURCE_TYPE");
    public static final IConfigPath RESOURCE_NAME = ConfigFactory.createConfigPath("RESOURCE_NAME");
    public static final IConfigPath QOP = ConfigFactory.createConfigPath("QOP");
    public static final String	PLUGIN_LOCATION_SUFFIX = "/_MQQoPs/";
    
    /**
     * A new Plugin instance
     * @param pc the IPluginContext containing console-specific context attributes
     * @param name the name for this configurable object
     * @param attrs the configurable attributes that comprise this MXID.
     */
    public AuthorizationPolicyQOPPlugin(IPluginContext pc, String name, Map attrs)
    {
        super(pc, name, attrs);
        setDisplayable(false);
    }

    /** create a dialog for editing this element
     * 
     */
    public JPropSheetDialog getPropSheetDialog()
    {
        return new AuthorizationPolicyQOPPropSheet(MgmtConsole.getMgmtConsole(), getModelMetaData(), true);
    }
    
    protected HashMap createModelMetaAttributes(boolean isPrototype, boolean restricted)
    {
        return null;
    }
	

    /**
     * Drops the last two path segments of the plugin path, then appends "_MQQoPs" (the suffix with
     * its slashes stripped) and the plugin name.
     */
    public String _getPluginPath()
	{
		String name = getPluginPath() ;
		name = name.substring(0, name.lastIndexOf('/'));	//AuthorizationPolicies
		name = name.substring(0, name.lastIndexOf('/'));	//SELF
		StringBuffer path = new StringBuffer(name);
		path.append('/');
		path.append(AuthorizationPolicyQOPPlugin.PLUGIN_LOCATION_SUFFIX.substring(1, AuthorizationPolicyQOPPlugin.PLUGIN_LOCATION_SUFFIX.length()-1));
		path.append('/');
		path.append(getPluginName());
		return path.toString();
	}
	
	public JComponent[] getMenuItems(int menuID)
    {        
        DeleteQOPAction actionItem;
        JComponent[] menuItems = null;
        
        switch(menuID)
        {
        // Menu ID 4 offers delete only for non-system QoPs; IDs 5 and 6 defer to the superclass,
        // and any other ID returns null.
        case 4:
            IConfigBean data = (IConfigBean) ((ConfigBeanModel)getModel()).getData();
            String name = (String) data.getAttribute(RESOURCE_NAME);
			
			if (isSystem(data)) {
				// No operational actions for system QoPs
				menuItems = null;
			} else {
				actionItem = new DeleteQOPAction (this, name);
				menuItems = new JComponent[] { new JBasicMenuItem(actionItem) };
			}
			break;
        case 5:
        case 6:
            menuItems = super.getMenuItems(menuID);
            break;
        }
        
        return menuItems;
    }

	/**
	 * Any resource name starting with "$" or "SonicMQ.mf" counts as system. A missing
	 * RESOURCE_NAME throws NullPointerException.
	 */
	public boolean isSystem(IConfigBean bean) {
		String resocuerName = (String) bean.getAttribute(RESOURCE_NAME);
        boolean system = false;
        
        // QoP is system if it is on one of the system topics
        if (resocuerName.startsWith("$") || (resocuerName.startsWith("SonicMQ.mf"))) {
        	system = true;
        }
        
        return system;
	}
        
    private class DeleteQOPAction extends DeletePluginAction 
    {
        /**
         * @param plugin
         */
        public DeleteQOPAction(IPlugin plugin, String item)
        {
            super(plugin, item);
        }
    }

    /**
     * @return always false
     */
    public boolean canDisplay()
    {
        return false;
    }
    
	public boolean expand() {
		return false;
	}

	
	/**
	 * Use to filter out/in system QoPs.
	 * @return true if this Plugin can be displayed with the
	 *         specified controller; false otherwise.
	 */
	public boolean canDisplay(Object controller)
	{
	    // Filtering applies only for a FilterTableModel under an AuthorizationPolicyQOPsPlugin;
	    // any other controller gets the superclass answer.
	    boolean bDisplay = super.canDisplay();
	    
	    // Are we being asked to filter the table model?
	    if(controller instanceof FilterTableModel)
	    {
	        // Get our parent node which should be AuthorizationPolicyQOPsPlugin
	        TreeNode parent = getParent();
	        
	        // Make sure our parent is an AuthorizationPolicyQOPsPlugin
	        if(parent instanceof AuthorizationPolicyQOPsPlugin)
	        {
		        // Get the assoicated configuration bean 
		        IConfigBean bean = (IConfigBean) ((ConfigBeanModel)getModel()).getData();

		        boolean bShow = ((AuthorizationPolicyQOPsPlugin)parent).isViewSystemQOPs();
		        boolean bSystem = isSystem(bean);
	            // Filter system QoPs
	            if(bShow && bSystem || !bSystem)
	            {
	                // ok to show this object
	                bDisplay = true;      
	            }
	            else
	            {
	                // don't show this object
	                bDisplay = false;
	            }
	            
        		Helper.logDebugMessage(getPluginName() + " SYSTEM = " + bSystem + " canDisplay= " + bDisplay);
	        }
	    }
	    
	    return bDisplay;
	}	

}
