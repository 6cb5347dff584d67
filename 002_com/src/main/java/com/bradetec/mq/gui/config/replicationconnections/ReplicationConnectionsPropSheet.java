/*
 * Builds the property dialog for one replication connection: seven Swing fields are bound to the
 * plugin's attribute keys in initForm and placed in one titled panel in initUI. These fields are
 * the name, a protocol combo, the primary and backup address and port, and a weight. Ports and
 * weight pass through an integer-to-string converter. Every binding except weight is given
 * EditRule.FOR_INIT. Both methods use the same field instances, so a new field has to be both
 * bound in initForm and given a row in makeRCPanel.
 */
package com.bradetec.mq.gui.config.replicationconnections;

import com.bradetec.ma.gui.config.propsheets.JConfigDialog;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.mx.config.IAttributeDescription;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import modelobjects.framework.EditRule;
import modelobjects.framework.IntToStringConverter;

public class ReplicationConnectionsPropSheet extends JConfigDialog
{
	JTextField m_name = new JTextField();
	/**
	 * The protocol choices are fixed when the combo is built and are not read from the attribute
	 * description.
	 */
	JComboBox m_protocol = new JComboBox(new String[] {"TCP", "SSL"});
	JTextField m_primaryAddr = new JTextField();
	JTextField m_primaryPort = new JTextField();
	JTextField m_backupAddr = new JTextField();
	JTextField m_backupPort = new JTextField();
	JTextField m_weight = new JTextField();
	
	public ReplicationConnectionsPropSheet(JMAFrame parent, IAttributeDescription attributeDescription)
	{
		// The base dialog receives the key "broker.replicationconnections" along with the
		// attribute description.
		super(parent, "broker.replicationconnections", attributeDescription);
	}
	
	public void initUI() throws Exception
	{
		// The panel built by makeRCPanel goes through JPartitionPanel.wrap before it is added to
		// the content pane.
		getContentPane().add (JPartitionPanel.wrap (makeRCPanel()));
	}


	public void initForm() throws Exception
	{
        // Text-valued attributes get a null converter, unlike the port and weight fields below,
        // which get an IntToStringConverter.
        createJTextFieldAdapter(ReplicationConnectionsPlugin.NAME, m_name, null).setEditRule(EditRule.FOR_INIT);
        createJComboBoxAdapter(ReplicationConnectionsPlugin.PROTOCOL, m_protocol, null).setEditRule(EditRule.FOR_INIT);
        
        createJTextFieldAdapter(ReplicationConnectionsPlugin.PRIMARY_ADDR, m_primaryAddr, null).setEditRule(EditRule.FOR_INIT);
        // The converter maps the integer port to and from the field text, so a model value of 8080
        // shows as "8080".
        createJTextFieldAdapter(ReplicationConnectionsPlugin.PRIMARY_PORT, m_primaryPort, new IntToStringConverter()).setEditRule(EditRule.FOR_INIT);
        
        createJTextFieldAdapter(ReplicationConnectionsPlugin.BACKUP_ADDR, m_backupAddr, null).setEditRule(EditRule.FOR_INIT);
        createJTextFieldAdapter(ReplicationConnectionsPlugin.BACKUP_PORT, m_backupPort, new IntToStringConverter()).setEditRule(EditRule.FOR_INIT);
        
        // Weight is the only binding with no setEditRule call, so it keeps whatever rule the
        // adapter starts with.
        createJTextFieldAdapter(ReplicationConnectionsPlugin.WEIGHT, m_weight, new IntToStringConverter());
	}
	

    private JPanel makeRCPanel()
    {
        JPartitionPanel panel = new JPartitionPanel(true, "p,r", null, 0, 0, 0);

        //add the replication connection settings
        JPartitionPanel brokerInfoPanel = new JPartitionPanel("Replication Connection");

        // Each row pairs a label, looked up by attribute key and resource key, with its field; the
        // order of these calls is the order shown on screen.
        brokerInfoPanel.addRow(
            getResourceLabel(ReplicationConnectionsPlugin.NAME, "replicationconnections.name"), m_name);
        brokerInfoPanel.addRow(
        	getResourceLabel(ReplicationConnectionsPlugin.PROTOCOL, "replicationconnections.protocol"), m_protocol);
        brokerInfoPanel.addRow(
        	getResourceLabel(ReplicationConnectionsPlugin.PRIMARY_ADDR, "replicationconnections.primaryaddr"), m_primaryAddr);
        brokerInfoPanel.addRow(
        	getResourceLabel(ReplicationConnectionsPlugin.PRIMARY_PORT, "replicationconnections.primaryport"), m_primaryPort);
        brokerInfoPanel.addRow(
        	getResourceLabel(ReplicationConnectionsPlugin.BACKUP_ADDR, "replicationconnections.backupaddr"), m_backupAddr);
        brokerInfoPanel.addRow(
        	getResourceLabel(ReplicationConnectionsPlugin.BACKUP_PORT, "replicationconnections.backupport"), m_backupPort);
        brokerInfoPanel.addRow(
        	getResourceLabel(ReplicationConnectionsPlugin.WEIGHT, "replicationconnections.weight"), m_weight);
        
        panel.add(brokerInfoPanel);
        return panel;
    }
}
