package com.bradetec.mq.gui.config.policy;

import com.bradetec.ma.gui.config.propsheets.JConfigDialog;
import com.bradetec.ma.gui.config.propsheets.JConfigTabbedDialog;
import com.bradetec.ma.gui.util.DomainComboBoxAdapter;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.ma.gui.util.QueryConverter;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigServer;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import modelobjects.framework.EditRule;

/**
 * Property sheet for an authorization policy: a General tab holding the policy name and its
 * default authentication domain.
 */
public class AuthorizationPolicyPropSheet extends JConfigTabbedDialog
{
    protected JTextField m_policyName = new JTextField();
    protected JComboBox m_defaultDomain = new JComboBox();

    /**
     * constructor for console windows
     * @param frame The frame in which this configuration dialog is embedded
     * @param iAD The Attribute Description for this configurable attribute
     */
    public AuthorizationPolicyPropSheet(JMAFrame frame, IAttributeDescription iAD)
    {
        super(frame, "authorization.policy", iAD);
    }
    
    /**
     * constructor for dialog windows
     * @param dialog The dialog in which this configuration dialog is embedded
     * @param iAD The Attribute Description for this configurable attribute
     */
    public AuthorizationPolicyPropSheet(JConfigDialog dialog, IAttributeDescription iAD)
    {
        super(dialog, "authorization.policy", iAD);
    }

    /**
     * Fill in the active edit form with the specified model object being edited.
     * @param editedModel the model object that is beeing edited, must be of type ConfigBeanModel
     * @param newInstance true if inserting a new model object
     */
    public void editInstance(IPlugin plugin, Object editedModel, boolean newInstance)
        throws Exception
    {
        super.editInstance(plugin, editedModel, newInstance);
        try
        {
            // For an existing policy, the validator and propagator both get the domain name as
            // loaded, so a later save can tell whether the user changed it.
            if (isNew()==false)
            {
                // A data object that is not an IConfigBean throws ClassCastException here, which
                // is swallowed, leaving both initial names as they were.
                IConfigBean domainNameBean =  (IConfigBean)  ((IConfigBean) ((ConfigBeanModel)editedModel).getData()).getAttribute(AuthorizationPolicyPlugin.DEFAULT_DOMAIN);
                String domainName = domainNameBean.getName();
                ((AuthorizationPolicyValidator)getValidator()).setInitialDomainName(domainName);
                ((AuthorizationPolicyPropagator)getPropagator()).setInitialDomainName(domainName);
            }
        }
        catch (ClassCastException e)
        {
            // ignore
        }
    }

    /**
     * <p>Concrete form edit panels should use this method to perform a minimal initialization of 
     * subclass tabs and attributes etc if needed.</p>
     */
    protected void maInitialize()
    {
        // initalize the subset of tabs and attributes based on the model
        super.maInitialize();
    }

    public void initUI() throws Exception
    {
        // set up the panel structure
        addTabPanel("General", JPartitionPanel.wrap(makePanel()));
    }

    public void initForm() throws Exception
    {
        // initialize the form
        IConfigServer server = ((IConfigBean) ((ConfigBeanModel)getModel()).getData()).getConfigServer();

        createJTextFieldAdapter(ConfigBeanModel.NAME, m_policyName, null);

        // The combo is filled by querying the config server for MF_AUTHENTICATION_DOMAIN elements,
        // and it is always editable.
        new DomainComboBoxAdapter(getModelAspectId(AuthorizationPolicyPlugin.DEFAULT_DOMAIN),
            m_defaultDomain,
            EditRule.ALWAYS,
            new QueryConverter(server,
                    "MF_AUTHENTICATION_DOMAIN", "_MFDomainDescriptor"),
            getEditForm().getModelEditMediator());
    }
    
    /**
     * Row order in the panel is the order the fields appear on the General tab.
     */
    protected JPanel makePanel()
    {
        JPartitionPanel panel = new JPartitionPanel("");
        
        panel.addRow(getResourceLabel(AuthorizationPolicyPlugin.POLICY_NAME), m_policyName);
        panel.addRow(getResourceLabel(AuthorizationPolicyPlugin.DEFAULT_DOMAIN), m_defaultDomain);
        return panel;
    }
}
