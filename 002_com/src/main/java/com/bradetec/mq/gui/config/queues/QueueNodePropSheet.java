/*
 * Property sheet with one General tab for four queue-node defaults: initForm binds the text fields
 * and checkbox to their config paths with string converters, and makeGeneralPanel lays them out as
 * labelled rows with units.
 */
package com.bradetec.mq.gui.config.queues;

import com.bradetec.ma.gui.config.propsheets.JConfigDialog;
import com.bradetec.ma.gui.config.propsheets.JConfigTabbedDialog;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.mq.gui.config.BrokerPlugin;
import com.bradetec.mx.config.IConfigType;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import modelobjects.framework.IntToStringConverter;
import modelobjects.framework.LongToStringConverter;

public class QueueNodePropSheet extends JConfigTabbedDialog
{
	/**
	 * Cleanup interval, shown in seconds.
	 */
	private JTextField m_cleanupInternal = new JTextField();
	private JTextField m_numberOfThreads = new JTextField();
	private JCheckBox m_dynamicCleanup = new JCheckBox();
	private JTextField m_maxsize = new JTextField();

	public QueueNodePropSheet(JMAFrame frame, IConfigType description)
	{
		super(frame, "broker.queue.node", description);
	}

	public QueueNodePropSheet(JConfigDialog dialog, IConfigType description)
	{
		super(dialog, "broker.queue.node", description);
	}

	public void initUI() throws Exception
	{
		addTabPanel("General", makeGeneralPanel());
	}

	public void initForm() throws Exception
	{
		// The interval is converted as a long, thread count and maximum temporary size as ints,
		// and the checkbox needs no converter.
		createJTextFieldAdapter(BrokerPlugin.QUEUE_CLEANUP_INTERVAL, m_cleanupInternal, new LongToStringConverter());
		createJTextFieldAdapter(BrokerPlugin.QUEUE_DELIVERY_THREADS, m_numberOfThreads, new IntToStringConverter());
		createJCheckBoxAdapter(BrokerPlugin.QUEUE_ENABLE_CLEANUP, m_dynamicCleanup, null);
		createJTextFieldAdapter(BrokerPlugin.QUEUE_MAX_TMP_SIZE, m_maxsize, new IntToStringConverter());
	}

	
	protected JPanel makeGeneralPanel()
	{
		JPartitionPanel panel = new JPartitionPanel("Default Properties");
		// Only the kilobytes unit is looked up from resources; seconds is a literal, and the
		// thread count row has no unit.
		String kilobytes =  getResourceUnit("kilobytes");
		panel.addRow(getResourceLabel(BrokerPlugin.QUEUE_CLEANUP_INTERVAL), m_cleanupInternal, "seconds");
		panel.addRow(getResourceLabel(BrokerPlugin.QUEUE_DELIVERY_THREADS), m_numberOfThreads, null);
		panel.addRow(getResourceLabel(BrokerPlugin.QUEUE_ENABLE_CLEANUP), m_dynamicCleanup);
		panel.addRow(getResourceLabel(BrokerPlugin.QUEUE_MAX_TMP_SIZE), m_maxsize, kilobytes);
		return JPartitionPanel.wrap(panel);
	}
	
}
