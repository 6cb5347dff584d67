/*
 * Models one authorization ACL entry in the management console, with its principal, resource,
 * permission and ACL type held as attributes of a config bean that getBean takes from the model's
 * data. Every check reads that bean: a resource name starting with "$" marks a system ACL, and
 * that, plus the static immutability test, decides whether a delete menu item is offered and
 * whether a filter table shows the entry, together with the parent ACLs plugin's view-system
 * setting. The property sheet gets a flag derived from the resource type.
 */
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

public class AuthorizationPolicyACLPlugin extends AbstractConfigPlugin {
    
    /**
     * Attribute paths looked up on the ACL's config bean by the methods below.
     */
    public static final IConfigPath PRINCIPAL          = ConfigFactory.createConfigPath( "PRINCIPAL_NAME" );
    public static final IConfigPath PRINCIPAL_TYPE     = ConfigFactory.createConfigPath( "PRINCIPAL_TYPE" );
    public static final IConfigPath SECURITY_DOMAIN    = ConfigFactory.createConfigPath( "AUTHENTICATION_DOMAIN" );
    public static final IConfigPath RESOURCE_TYPE      = ConfigFactory.createConfigPath( "RESOURCE_TYPE" );
    public static final IConfigPath RESOURCE_NAME      = ConfigFactory.createConfigPath( "RESOURCE_NAME" );
    public static final IConfigPath PERMISSION  	   = ConfigFactory.createConfigPath( "PERMISSION" );
    public static final IConfigPath ACL_TYPE  	   = ConfigFactory.createConfigPath( "ACL_TYPE" );
	
	public static final String PLUGIN_LOCATION_SUFFIX = "/_MQACLs/";

    /**
     * Constructor for AuthorizationPolicyACLPlugin.
     * @param context
     * @param name
     * @param data
     */
    public AuthorizationPolicyACLPlugin( IPluginContext context, String name, Map data ){
        super( context, name, data );
        // Instances start non-displayable.
        setDisplayable( false );
    }
    
    public JPropSheetDialog getPropSheetDialog(){
        String res_type = (String)(((ConfigBeanModel)getModel()).getData().getAttribute(RESOURCE_TYPE));
        // True only when the bean's resource type equals the first entry of
        // AuthorizationPolicyPlugin.getResourceTypes(); a missing resource type gives false.
        boolean res_type_queue = AuthorizationPolicyPlugin.getResourceTypes()[0].equals(res_type) ? true
               :false;
        return new AuthorizationPolicyACLPropSheet( MgmtConsole.getMgmtConsole(), getModelMetaData(), res_type_queue );
    }

   	public boolean expand(){
   	   // don't allow an ACL plugin to be expanded
	      return false;
	   }
	    
	   /**
	    * Builds the path two levels above this plugin, followed by the ACLs folder and the plugin name.
	    */
	   public String _getPluginPath(){
		   String folder = getPluginPath();
		   // Each substring drops the last "/segment", so "/a/b/c/X" becomes "/a/b" and the result
		   // is "/a/b/_MQACLs/" plus the plugin name; a path with fewer than two '/' makes
		   // substring throw StringIndexOutOfBoundsException.
		   folder = folder.substring(0,folder.lastIndexOf('/'));
		   folder = folder.substring(0,folder.lastIndexOf('/'));
		   StringBuffer sb = new StringBuffer(folder);
		   sb.append('/');
		   sb.append("_MQACLs");
		   sb.append('/');
		   sb.append(getPluginName());
		   return (sb.toString());
	   }

    public boolean isSystem(){
        IConfigBean bean = getBean();
        String acl_name = (String)(bean.getAttribute(RESOURCE_NAME));
        // A null resource name counts as non-system.
        return acl_name != null && acl_name.startsWith("$");
    }
    
    static public boolean isSonicMqMfImmutable(String resource_name, String resource_type, String principal)
    {
    	// All three must match, so for example resource "SonicMQ.mf" of type "topic" held by
    	// "PUBLIC" is immutable, while the same resource for any other principal is not; null
    	// arguments give false.
    	return "SonicMQ.mf".equals( resource_name )
    	   && "topic".equals( resource_type )
    	   && isPublicOrAdmins( principal );
    }
    
    static public boolean isPublicOrAdmins(String principal)
    {
    	// Exact, case-sensitive match against the two principal names.
    	return "PUBLIC".equals( principal ) || "Administrators".equals( principal );
    }

    protected HashMap createModelMetaAttributes(boolean isReadOnly, boolean isBasic)
    {
     return null;
    }
    
    public JComponent[] getMenuItems(int context_type)
    {
        JComponent[] menu_items = null;
        switch (context_type) {
            // For context type 4 a delete item is offered only for ACLs that are neither system
            // nor immutable; otherwise no items are returned.
            case 4:
                boolean system = isSystem();
                String  name  = (String)(getBean().getAttribute(RESOURCE_NAME));
				String  resource_type = (String)getBean().getAttribute(RESOURCE_TYPE);
				String  principal_name = (String)getBean().getAttribute(PRINCIPAL);
				if(!system && !isSonicMqMfImmutable(name,resource_type,principal_name) )
                
                    menu_items = new JComponent [] { new JBasicMenuItem(new DeleteACLAction(this, name)) };
				else
					menu_items = null;
                break;
            case 5:
            // Types 5 and 6 defer to the superclass; any other context type leaves the result
            // null.
            case 6:
                   menu_items = super.getMenuItems( context_type );
                   break;
        }
        return menu_items;
    }
    
    private class DeleteACLAction extends DeletePluginAction{
        public DeleteACLAction(IPlugin plugin, String name){
            super(plugin, name);
        }
    }

    public boolean isGuaranteed()
    {
    	boolean result = false;
    	String aclType = (String)getBean().getAttribute(ACL_TYPE);
    	// Requires ACL_TYPE to be set, since a null value throws NullPointerException here; only
    	// the exact text "GUARANTEED_ACL" yields true.
    	if (aclType.equals("GUARANTEED_ACL"))
    		result = true;
    		
    	return result;
    }
    
    public IConfigBean getBean()
    {
    	// Assumes the model is a ConfigBeanModel whose data is an IConfigBean; any other type
    	// fails the cast with ClassCastException.
    	return (IConfigBean)((ConfigBeanModel)getModel()).getData();
    }
    
    /**
     * In a filter table, system ACLs are shown only when the parent ACLs plugin is set to view them.
     */
    public boolean canDisplay( Object model ){
    	// Outside a filter table, or when the parent is not an ACLs plugin, the superclass result
    	// is returned unchanged.
    	boolean canDisplay = super.canDisplay();
    	
    	if( model instanceof FilterTableModel ){
    	
	        TreeNode parent = getParent();
	        
	        if( parent instanceof AuthorizationPolicyACLsPlugin ){
	    	   AuthorizationPolicyACLsPlugin acls = (AuthorizationPolicyACLsPlugin)parent;
	    	   boolean viewSystemACLs = acls.isViewSystemACLs();
	    	   boolean isSystemACL = isSystem();
	    	   // Inside a filter table this replaces the superclass result: a non-system ACL is
	    	   // always shown, and a system ACL only when viewSystemACLs is true.
	    	   canDisplay = ( viewSystemACLs && isSystemACL ) || !isSystemACL;
	    	   Helper.logDebugMessage( getPluginName() + " SYSTEM = " + isSystemACL + " canDisplay= " + canDisplay );
	        }
    	}
    	return canDisplay;
    }
}
