/*
 * Represents an authorization policy as a folder node whose children, an ACLs folder and a QoPs
 * folder, are created lazily on expand from factories looked up by type and by the policy's config
 * and product versions. Policy attributes live in a descriptor element stored under the folder
 * path, which rename updates before moving the folder. Property editing combines a dedicated sheet
 * with a validator and a propagator, and that propagator also performs the model deletion for the
 * delete action. Static helpers return fixed choice lists for resource types, principal types,
 * actions, QoPs and permission values.
 */
package com.bradetec.mq.gui.config.policy;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.action.DeletePluginAction;
import com.bradetec.ma.gui.action.FolderPluginExpandAction;
import com.bradetec.ma.gui.action.RenamePluginAction;
import com.bradetec.ma.gui.action.UpgradePluginAction;
import com.bradetec.ma.gui.config.AbstractConfigPlugin;
import com.bradetec.ma.gui.config.ConfigFolderContentPane;
import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.gui.table.IContentPane;
import com.bradetec.ma.gui.util.BasicAction;
import com.bradetec.ma.gui.util.JBasicMenuItem;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IConfigContext;
import com.bradetec.ma.plugin.IConfigPlugin;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.ma.plugin.IPluginFactory;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Authorization policy plugin; a folder holding the ACLs and QoPs of a policy.
 */
public class AuthorizationPolicyPlugin extends AbstractConfigPlugin
{
    /**
     * Attribute paths in the policy descriptor; POLICY_NAME is rewritten by renamePlugin.
     */
    public static final IConfigPath POLICY_NAME = ConfigFactory.createConfigPath("POLICY_NAME");
    public static final IConfigPath DEFAULT_DOMAIN = ConfigFactory.createConfigPath("DEFAULT_DOMAIN");

	public static final String DEAD_MESSAGE_QUEUE = "SonicMQ.deadMessage";

	/**
     * Constructor
     * @param context context
     * @param pluginName plugin name 
     * @param attr attributes
     */
    public AuthorizationPolicyPlugin(IPluginContext context, String pluginName, Map attr)
    {
        super(context, pluginName, attr);

        // add dummy node so it shows a +
        add(new DefaultMutableTreeNode(Boolean.TRUE));
    }

    protected IContentPane createReadablePluginContentPane() 
    {
        return new ConfigFolderContentPane(this);
    }
        
    
    /**
     * Activating the node expands it, which triggers expand to build the child folders.
     */
    public BasicAction getDefaultAction()
    {
        return new FolderPluginExpandAction(this);
    }

    public JPropSheetDialog getPropSheetDialog()
    {
        // The sheet is edited against the model meta data, checked by the validator, and its
        // changes are applied through the propagator tied to this plugin.
        JPropSheetDialog dlg = new AuthorizationPolicyPropSheet(MgmtConsole.getMgmtConsole(), getModelMetaData());
        dlg.setValidator(new AuthorizationPolicyValidator());
        dlg.setPropagator(new AuthorizationPolicyPropagator(this));
        return dlg;
    }

    public void deletePlugin(IConfigServer configServer) throws Exception
    {
        // The whole folder is removed, taking the descriptor and child elements stored beneath it.
        configServer.deleteFolder(getPluginPath());
    }

    public void renamePlugin(IConfigServer configServer, String newName) throws Exception
    {
        String oldPath = getPluginPath();
        // Both sides are trimmed, so names that differ only in outer whitespace are rejected as
        // the same path.
        if (oldPath.trim().equals(newName.trim()))
        {
            throw new Exception("Can't rename - new path is same as old path");
        }

        // first update the policy name in the descriptor
        String newPolicyName = newName.substring(newName.lastIndexOf('/') + 1);
        // The policy name is the last path segment, for "/Policies/Sales" it is "Sales", or the
        // whole string when there is no slash. The descriptor is found through the current plugin
        // path, so it is loaded before the folder is renamed.
        IConfigBean configBean = (IConfigBean) configServer.loadConfigElement(_getPluginPath());
        configBean.setAttribute(POLICY_NAME, newPolicyName);

        // now rename the plugin
        configServer.rename(getPluginPath(),newName);
    }

    public String _getPluginName()
    {
        // The descriptor element name; _getPluginPath places it directly under this policy's
        // folder.
        return "_MQPolicyDescriptor";
    }

    public String _getPluginPath()
    {
        // For a policy at "/Policies/Sales" this gives "/Policies/Sales/_MQPolicyDescriptor".
        return getPluginPath() + "/" + _getPluginName();
    }

    public Object createModel(IConfigServer configServer, boolean useTemplateElementIfAvailable)
    {
        return super.createModel(configServer, useTemplateElementIfAvailable);
    }

    /**
     * Null here means the model is built without meta attributes.
     */
    protected HashMap createModelMetaAttributes(boolean isNew, boolean useTemplateElementIfAvailable)
    {
    	// we don't need the metaconfig in this case
        return null;
    }
    
    /**
     * A hack to access the protected method in AbstractConfigPlugin
     */
    protected HashMap _createModelMetaAttributes(boolean isNew, boolean useTemplateIfPossible)
    {
    	// Lets code in this package reach the superclass meta attributes that the override above
    	// suppresses.
    	return super.createModelMetaAttributes(isNew, useTemplateIfPossible);
    }

    public boolean expand()
    {
        try
        {
            // Both child folder factories are looked up with the same versions as the policy, so
            // its folders match its version.
            String configVersion = getAttributes().getConfigVersion();
            String productVersion = getAttributes().getProductVersion();
            IConfigContext configContext = getPluginContext().getConfigContext();

            // the ACL and QoP folders are created as child plugins
            insert(((IPluginFactory)configContext.getPluginFactory("MQ_AUTHORIZATION_ACL_FOLDER",
                                                                  configVersion, productVersion))
                   .createPlugin(getPluginContext(), "ACLs", productVersion, null));
            // Created after the ACLs folder, so it appears second under the policy.
            insert(((IPluginFactory)configContext.getPluginFactory("MQ_AUTHORIZATION_QOP_FOLDER",
                                                                  configVersion, productVersion))
                   .createPlugin(getPluginContext(), "QoPs", productVersion, null));
        }
        catch (Exception e)
        {
            // Any failure, including one from the QoPs insert after the ACLs folder was added, is
            // reported to the console as a level 4 message.
            MgmtConsole.getMgmtConsole().notifyMessage(4, "Failed to expand the Authorization Policy", e, true);
        }
        // The result is true whether or not the child folders were created.
        return true;
    }

    class DeletePolicyAction extends DeletePluginAction
    {
        public DeletePolicyAction(IPlugin plugin)
        {
            super(plugin);
        }
        
        protected void doModelDeletion(IConfigPlugin plugin) throws Exception
        {
            ConfigBeanModel model = (ConfigBeanModel)plugin.getModel();
            
            // Deletion is routed through the policy propagator, the same class the property sheet
            // uses to apply changes.
            new AuthorizationPolicyPropagator(plugin).performModelDeletion(model);
        }
    }

    public static String[] getQOPResourceTypes()
    {
    	// Each helper builds a new array per call, so a caller can change the returned array
    	// without affecting later calls.
    	String result[] = {"queue", "topic"};
    	return result;
    }

    public static String[] getResourceTypes()
    {
    	String result[] = {"queue", "topic", "node", "URL"};
    	return result;
    }
    
    public static String[] getPrincipalTypes()
    {
    	String result[] = {"user", "group"};
    	return result;
    }
    
    public static Object[] getTopics(IConfigServer configServer)
    {
    	// the actual topics are not looked up; a single empty entry is returned
    	String[] temp = {""};
    	return temp;
    }
    
    public static String[] getQueueActions()
    {
    	String[] result = { "Send", "Receive" };
    	return result;
    }
    
    public static String[] getTopicActions()
    {
    	String[] result = { "Subscribe", "Publish" };
    	return result;
    }
    
    public static String[] getRoutingActions()
    {
    	String[] result = { "Route" };
    	return result;
    }

    public static String[] getURLActions()
    {
    	String[] result = { "Send" };
    	return result;
    }
    
    public static String[] getQoPs()
    {
    	String[] result = { "none", "integrity", "privacy" };
    	return result;
    }
    
    public static String[] getValues()
    {
	    String[] result = { "GRANT", "DENY" };
        return result;
    }

    public JComponent[] getEditMenuItems()
    {
        ArrayList result = new ArrayList();
        
        JComponent temp;
        
        // Only cut and paste items are offered, each added when its getter returns non-null.
        if ((temp = getEditCutMenuItem()) != null)
       	{
            result.add(temp);
       	}
        if ((temp = getEditPasteMenuItem()) != null)
       	{
            result.add(temp);
       	}

    	return (JComponent[])result.toArray(new JComponent[result.size()]);
	}

    public JComponent[] getSystemMenuItems()
	{
        // Delete uses DeletePolicyAction so the propagator handles the model removal; rename and
        // upgrade use the generic actions.
        return new JComponent[] 
		{
            new JBasicMenuItem(new DeletePolicyAction(this)),
            new JBasicMenuItem(new RenamePluginAction(this)),
            new JBasicMenuItem(new UpgradePluginAction(this)),
        };
	}
}
