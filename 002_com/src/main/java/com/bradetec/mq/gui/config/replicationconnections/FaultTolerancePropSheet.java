/*
 * Builds the dialog for a broker's replication fault-tolerance settings: a retry interval, a ping
 * interval, a failure-detect timeout and a replicate-persistent flag. makeFTPanel lays the four
 * controls out in one "Replication" group, and initUI wraps that group and adds it to the dialog.
 * initForm binds each control to its BrokerPlugin attribute. The three text fields go through an
 * integer-to-string converter, and the checkbox is bound with no converter.
 */
package com.bradetec.mq.gui.config.replicationconnections;

import com.bradetec.ma.gui.config.propsheets.JConfigDialog;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.mq.gui.config.BrokerPlugin;
import com.bradetec.mx.config.IConfigType;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import modelobjects.framework.IntToStringConverter;

public class FaultTolerancePropSheet extends JConfigDialog {
	/**
	 * These controls are shared by makeFTPanel, which places them, and initForm, which binds them.
	 * The bound instances must be the same ones that are shown, so they are created once, as
	 * fields.
	 */
	JTextField m_retryInterval = new JTextField();
	JTextField m_pingInterval = new JTextField();
	JTextField m_timeOut = new JTextField();
    JCheckBox m_replicatePersistent = new JCheckBox();

	public FaultTolerancePropSheet(JMAFrame frame, IConfigType configType) {
		super(frame, "broker.faulttolerance.node", configType);
	}

	public void initUI() throws Exception {
		getContentPane().add(JPartitionPanel.wrap(makeFTPanel()));
	}

	public void initForm() throws Exception {
		// Each adapter pairs an attribute key with its control, so the key used here must match
		// the one that makeFTPanel passes to getResourceLabel for the same control.
		createJTextFieldAdapter(BrokerPlugin.RETRY_INTERVAL, m_retryInterval,
				new IntToStringConverter());

		createJTextFieldAdapter(BrokerPlugin.PING_INTERVAL, m_pingInterval,
				new IntToStringConverter());

		createJTextFieldAdapter(BrokerPlugin.FAILURE_DETECT_TIMEOUT, m_timeOut,
				new IntToStringConverter());
        
        createJCheckBoxAdapter(BrokerPlugin.REPLICATE_PERSISTENT, m_replicatePersistent, null);
	}

	private JPanel makeFTPanel() {
		JPartitionPanel ftPanel = new JPartitionPanel(true, "p,r", null, 0, 0, 0);

		JPartitionPanel basicPanel = new JPartitionPanel("Replication");

		basicPanel.addRow(getResourceLabel(BrokerPlugin.RETRY_INTERVAL), m_retryInterval);
		basicPanel.addRow(getResourceLabel(BrokerPlugin.PING_INTERVAL), m_pingInterval);
		basicPanel.addRow(getResourceLabel(BrokerPlugin.FAILURE_DETECT_TIMEOUT), m_timeOut);
        basicPanel.addRow(getResourceLabel(BrokerPlugin.REPLICATE_PERSISTENT), m_replicatePersistent);

		ftPanel.add(basicPanel);
		return ftPanel;
	}
}
