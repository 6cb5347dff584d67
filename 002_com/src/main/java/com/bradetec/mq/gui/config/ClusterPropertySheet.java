/*
 * Builds a one-tab configuration dialog for a cluster element. initUI lays out the General tab
 * from three titled sub-panels, and initForm binds each Swing field to a model aspect of the
 * ConfigBeanModel through adapters. While the element is new, the routing node name field copies
 * the cluster name, both from a document listener on the name field and once in maInitialize. The
 * two combo boxes are filled from config-server queries through DomainComboBoxAdapter. The fields
 * are created with the instance, so the layout methods and initForm work on the same component
 * objects.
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
import modelobjects.framework.IntToStringConverter;

public class ClusterPropertySheet extends JConfigTabbedDialog
{
    public ClusterPropertySheet(JMAFrame frame, IConfigType type)
    {
        super(frame, "broker.cluster", type);
    }

    public void initUI() throws Exception
    {
        addTabPanel( "General",      makeGeneralPanel() );
    }

    public void initForm() throws Exception
    {
        // The model's data is the config bean being edited. Its config server is needed below to
        // query the security domains and policies that can be chosen.
        ConfigBeanModel configModel = (ConfigBeanModel)getModel();
        IConfigBean configBean = (IConfigBean)configModel.getData();
        IConfigServer configServer = configBean.getConfigServer();

        // The name is editable only at initialisation (EditRule.FOR_INIT). The other fields either
        // set no rule or use ALWAYS.
        createJTextFieldAdapter(
            ConfigBeanModel.NAME , clusterName,
            new ValidNameFromTextFieldConverter(1)
        ).setEditRule(EditRule.FOR_INIT);

        // Each of the three callbacks copies the whole name text into the routing node field on
        // any edit, but only while isNew() is true. Renaming an existing cluster therefore leaves
        // its stored routing node name as it is.
        clusterName.getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) { 
                if (isNew()) {
                    routingNodeName.setText(clusterName.getText());
                }
            }
            public void insertUpdate(DocumentEvent e) { 
                if (isNew()) {
                    routingNodeName.setText(clusterName.getText());
            	}
            }
            public void removeUpdate(DocumentEvent e) { 
                if (isNew()) {
                    routingNodeName.setText(clusterName.getText());
            	}
            }
        });
        
        createJTextFieldAdapter(
            ClusterPlugin.ROUTING_NODE_NAME, routingNodeName,
            new ValidNameFromTextFieldConverter(1)
        );

        // Flow control notification is stored as an integer, and IntToStringConverter maps it to
        // and from the text field. makeFlowControlPanel labels its unit as seconds.
        createJTextFieldAdapter(
            ClusterPlugin.FLOW_CONTROL_NOTIFICATION, flowControlNotification,
            new IntToStringConverter()
        );

        // Each combo box is filled by a QueryConverter over the config server, built from a type
        // name and a descriptor name. Its selection is written to the matching element-reference
        // aspect through the form's edit mediator.
        new DomainComboBoxAdapter(
            getModelAspectId(ClusterPlugin.AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF ),
            security,
            EditRule.ALWAYS,
            new QueryConverter(configServer, "MF_AUTHENTICATION_DOMAIN", "_MFDomainDescriptor"),
            getEditForm().getModelEditMediator()
        );

        new DomainComboBoxAdapter(
            getModelAspectId(ClusterPlugin.AUTHORIZATION_POLICY_CONFIG_ELEMENT_REF),
            policy,
            EditRule.ALWAYS,
            new QueryConverter(configServer, "MQ_AUTHORIZATION_POLICY", "_MQPolicyDescriptor" ),
            getEditForm().getModelEditMediator()
        );
    }
    
    /**
     * initializes the properties that can be initialized based on others
     */
	protected void maInitialize() {
		// The superclass initialisation runs first. Then a new cluster gets its routing node name
		// from the name field, which also covers name text already in the field when no document
		// event follows.
		super.maInitialize();

		if (isNew()) {
			routingNodeName.setText(clusterName.getText());
		}
	}

    protected JPanel makeGeneralPanel()
    {
		// The three "p" entries match the three sub-panels added below, in this order.
		JPartitionPanel mainPanel = new JPartitionPanel(true, "p,p,p", null);
		mainPanel.add(makeGeneralInfoPanel());
		mainPanel.add(makeGeneralSecurityPanel());
		mainPanel.add(makeFlowControlPanel());

		return mainPanel;
    }
    

    protected JPanel makeGeneralInfoPanel()
    {
        JPartitionPanel panel = new JPartitionPanel("Cluster Information");

        panel.addRow(getResourceLabel(ConfigBeanModel.NAME), clusterName);
        panel.addRow(getResourceLabel(ClusterPlugin.ROUTING_NODE_NAME), routingNodeName);

        return panel;
    }

    protected JPanel makeGeneralSecurityPanel()
    {
        JPartitionPanel panel = new JPartitionPanel("Security");

        panel.addRow( getResourceLabel( ClusterPlugin.AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF ), security );
        panel.addRow( getResourceLabel( ClusterPlugin.AUTHORIZATION_POLICY_CONFIG_ELEMENT_REF ), policy );

        return panel;
    }
	
	protected JPanel makeFlowControlPanel()
	{
		JPartitionPanel panel = new JPartitionPanel("Flow Control Notifications");

		panel.addRow(getResourceLabel(ClusterPlugin.FLOW_CONTROL_NOTIFICATION), flowControlNotification, "seconds");

		return panel;
	}

    /**
     * The components exist from construction, so they are ready before initUI lays them out and
     * before initForm binds adapters to them.
     */
    protected JTextField    clusterName   = new JTextField();
    protected JTextField    routingNodeName = new JTextField();
	protected JTextField 	flowControlNotification = new JTextField();
    protected JComboBox     security      = new JComboBox();
    protected JComboBox     policy        = new JComboBox();
}
