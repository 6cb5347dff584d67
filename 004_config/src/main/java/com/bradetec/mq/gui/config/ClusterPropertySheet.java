/*
 * Builds the property dialog for a cluster configuration bean, with one "General" tab holding the
 * cluster name, routing node name and two combo boxes for authentication domain and authorization
 * policy. initUI lays out the panels, initForm binds the same field widgets to model aspects
 * through adapters and converters, and maInitialize seeds the routing node name. The field objects
 * are shared between layout and binding, so both must keep using these instances. While the bean
 * is new, the routing node name follows the cluster name.
 */
package com.bradetec.mq.gui.config;

import com.bradetec.ma.gui.config.propsheets.JConfigTabbedDialog;
import com.bradetec.ma.gui.util.DomainComboBoxAdapter;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.ma.gui.util.QueryConverter;
import com.bradetec.ma.gui.util.ValidNameFromTextFieldConverter;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.IConfigType;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import modelobjects.framework.EditRule;

public class ClusterPropertySheet extends JConfigTabbedDialog
{
	// fields for the form
	protected JTextField clusterName 			= new JTextField();
	/**
	 * Editable by the user, but overwritten from clusterName whenever the name changes while the
	 * bean is new.
	 */
	protected JTextField routingNodeName 		= new JTextField();
	protected JComboBox  security				= new JComboBox();
	protected JComboBox  policy				= new JComboBox();
	
    public ClusterPropertySheet(JMAFrame appFrame, IConfigType configType)
    {
        super(appFrame, "broker.cluster", configType);
        
    }
    
    /* (non-Javadoc)
     * @see com.bradetec.ma.gui.config.propsheets.JConfigTabbedDialog#initUI()
     */
    public void initUI() throws Exception
    {
        addTabPanel("General", makeGeneralPanel());       
    }
    
    public void initForm() throws Exception
    {        
        //get access to the ConfigServer
        IConfigServer configServer = ((IConfigBean)((ConfigBeanModel)getModel()).getData()).getConfigServer();
        
        // The name is bound with EditRule.FOR_INIT, unlike the routing node field below, which
        // keeps the adapter's default rule.
        createJTextFieldAdapter(ConfigBeanModel.NAME, clusterName,
			new ValidNameFromTextFieldConverter(1))
			.setEditRule(EditRule.FOR_INIT);
		
        // while the cluster is new, keep the routing node name in step
        // with the cluster name
        clusterName.getDocument().addDocumentListener(new DocumentListener()
		{
			// All three callbacks do the same copy, so any edit to the name while isNew() is true
			// replaces the routing node text. For example, typing "east" leaves the routing node
			// as "east" after each keystroke. Once the bean is no longer new, the two fields are
			// independent.
			public void changedUpdate(DocumentEvent e)
			{
				if(isNew())
				{
					routingNodeName.setText(clusterName.getText());
				}
			}

			public void insertUpdate(DocumentEvent e)
			{
				if(isNew())
				{
					routingNodeName.setText(clusterName.getText());
				}
			}

			public void removeUpdate(DocumentEvent e)
			{
				if(isNew())
				{
					routingNodeName.setText(clusterName.getText());
				}
			}
        });
        // The routing node name is stored under its own model aspect, separate from the cluster
        // name.
        createJTextFieldAdapter(ClusterPlugin.ROUTING_NODE_NAME, routingNodeName,
				new ValidNameFromTextFieldConverter(1));


		// The choices come from a QueryConverter over the config server, and EditRule.ALWAYS
		// leaves the choice editable for existing beans as well as new ones.
		new DomainComboBoxAdapter(
            	getModelAspectId(ClusterPlugin.AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF), 
				security, 
				EditRule.ALWAYS,
				new QueryConverter(configServer, "MF_AUTHENTICATION_DOMAIN", "_MFDomainDescriptor"),
				getEditForm().getModelEditMediator());
		
		// Built the same way as the security combo, with its own query strings for authorization
		// policies.
		new DomainComboBoxAdapter(
            	getModelAspectId(ClusterPlugin.AUTHORIZATION_POLICY_CONFIG_ELEMENT_REF), 
				policy, 
				EditRule.ALWAYS,
				new QueryConverter(configServer, "MQ_AUTHORIZATION_POLICY", "_MQPolicyDescriptor"),
				getEditForm().getModelEditMediator());
    }

	/**
	 * 
	 * @see com.bradetec.ma.gui.config.propsheets.JConfigTabbedDialog#maInitialize()
	 */
    protected void maInitialize()
	{
		super.maInitialize();
        
		// A one-time copy for new beans, since the document listener only reacts to later changes
		// in the name field.
		if(isNew())
		{
			routingNodeName.setText(clusterName.getText());
		}
	}
    
	/**
	 *
	 * creates general panel for the tabbed pane
	 */
	protected JPanel makeGeneralPanel()
	{
		// The info partition is added first and the security partition second, and they appear in
		// that order on the General tab.
		JPartitionPanel generalPanel = new JPartitionPanel(true, "p,p", null, 0,0,0 );
		generalPanel.add(makeGeneralInfoPanel());
		generalPanel.add(makeGeneralSecurityPanel());
		return generalPanel;
	}

    protected JPanel makeGeneralInfoPanel()
	{
		JPartitionPanel bpanel = new JPartitionPanel("Cluster Information");
		
        bpanel.addRow(getResourceLabel(ConfigBeanModel.NAME), clusterName);
		bpanel.addRow(getResourceLabel(ClusterPlugin.ROUTING_NODE_NAME), routingNodeName);
		
		return bpanel;
	}

	/**
	 * Security Panel. Contains the authentication domain and access control policy settings.
	 */
	protected JPanel makeGeneralSecurityPanel()
	{
		JPartitionPanel bpanel = new JPartitionPanel("Security");

		
		// Each label is looked up by the same aspect key the adapter in initForm binds to.
		bpanel.addRow(getResourceLabel(ClusterPlugin.AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF),
					  security);

		bpanel.addRow(getResourceLabel(ClusterPlugin.AUTHORIZATION_POLICY_CONFIG_ELEMENT_REF),
					  policy);

		
		return bpanel;
	}
}
