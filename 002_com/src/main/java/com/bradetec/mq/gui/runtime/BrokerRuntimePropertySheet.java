/*
 * Shows a broker's runtime properties in a tabbed sheet: initUI builds the widgets, and initForm
 * then binds them to model aspects through adapters. The broker labels and checkbox are only
 * created inside createBrokerPanel, which initUI calls, so initBrokerAdapters depends on initUI
 * having run first. The replication field is bound through ReplicationStateToStringConverter,
 * which turns integer states into display text and back. LocalLabelAdapter shows "n/a" in a label
 * whenever the model supplies null.
 */
package com.bradetec.mq.gui.runtime;

import com.bradetec.ma.gui.runtime.ComponentPropSheet;
import com.bradetec.ma.gui.runtime.JMetricsPanel;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.ma.gui.util.ResourceManager;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import modelobjects.framework.ModelEditMediator;
import modelobjects.framework.ViewValueConversionException;
import modelobjects.framework.ViewValueConverter;
import modelobjects.framework.model.ModelAspectId;
import modelobjects.framework.swing.JLabelAdapter;

import progress.message.ft.ReplicationState;

public class BrokerRuntimePropertySheet extends ComponentPropSheet {
	
	/**
	 * Created in the constructor rather than in initUI, because both addFieldsToGeneralPanel and
	 * initForm use it.
	 */
	protected JTextField m_replicationState;
	
	/**
	 * These three labels stay null until createBrokerPanel runs.
	 */
	protected JLabel m_brokerName;
	protected JLabel m_routingNodeName;
	protected JLabel m_clusterName;

	/**
	 * Disabled in createBrokerPanel, so it only reflects the SecurityEnabled aspect and cannot be
	 * toggled.
	 */
	protected JCheckBox m_securityEnabled;
	
	protected JMetricsPanel m_metrics;

		
	/**
	 * The metrics panel is created here so that initUI and initForm can both pass this sheet to
	 * it.
	 */
	public BrokerRuntimePropertySheet(JMAFrame frame) {
		super( frame, "runtime.broker" );
		m_replicationState = new JTextField();
		m_metrics = new JMetricsPanel();
	}
	
	
	@Override
	public void initUI() throws Exception {
		super.initUI();
		
		// The metrics panel is initialised against this sheet before it is wrapped into its own
		// tab.
		m_metrics.initUI(this);
		
		addFieldsToGeneralPanel();
		
		// Tab titles come from resources keyed by this class, with each panel wrapped in a
		// partition panel.
		addTabPanel(
			ResourceManager.getString(getClass(), "BrokerRuntimePropertySheet.BrokerTabTitle"),
			JPartitionPanel.wrap(createBrokerPanel())
		);
		
		addTabPanel(
			ResourceManager.getString(getClass(), "BrokerRuntimePropertySheet.MetricsTabTitle"),
			JPartitionPanel.wrap(m_metrics)
		);
	}
	
	
	@Override
	public void initForm() throws Exception {
		super.initForm();

		m_metrics.initForm(this);
		
		// The model holds the state as an Integer, so the converter is needed to show text in the
		// field.
		createJTextFieldAdapter("ReplicationState", m_replicationState, new ReplicationStateToStringConverter());
		
		// Relies on the labels created by createBrokerPanel during initUI.
		initBrokerAdapters();
	}
	
	
	private void addFieldsToGeneralPanel() {
		// Adds a single labelled replication-state row to the general panel inherited from the
		// superclass.
		JPartitionPanel testPartition = new JPartitionPanel("Replication State");
		testPartition.addRow("Replication State", m_replicationState);
		getGeneralPanel().add(testPartition);
	}
	
	
	protected JPanel createBrokerPanel() {
		JPartitionPanel partition = new JPartitionPanel( false, "p,r", "");

		m_brokerName = new JLabel();
		partition.addRow(ResourceManager.getString(getClass(), "BrokerRuntimePropertySheet.BrokerName"), m_brokerName);
		
		m_routingNodeName = new JLabel();
		partition.addRow(ResourceManager.getString(getClass(), "BrokerRuntimePropertySheet.RoutingNodeName"), m_routingNodeName);
		
		m_clusterName = new JLabel();
		partition.addRow(ResourceManager.getString(getClass(), "BrokerRuntimePropertySheet.ClusterName"), m_clusterName);
		
		m_securityEnabled = new JCheckBox();
		// Disabled before it is added, so the adapter bound in initBrokerAdapters is the only
		// thing that changes it.
		m_securityEnabled.setEnabled(false);
		partition.addRow(ResourceManager.getString(getClass(), "BrokerRuntimePropertySheet.SecurityEnabled"), m_securityEnabled);

		return partition;
	}
	
	public void initBrokerAdapters() {
		// LocalLabelAdapter is used instead of the plain label adapter so that a null aspect value
		// shows "n/a", and no converter is given.
		new LocalLabelAdapter(ModelAspectId.forName("BrokerName"), m_brokerName, null, getEditForm().getModelEditMediator());
		new LocalLabelAdapter(ModelAspectId.forName("RoutingNodeName"), m_routingNodeName, null, getEditForm().getModelEditMediator());
		new LocalLabelAdapter(ModelAspectId.forName("ClusterName"), m_clusterName, null, getEditForm().getModelEditMediator());
		createJCheckBoxAdapter("SecurityEnabled", m_securityEnabled, null);
	}
	
	
	@Override
	protected void maInitialize() {
		super.maInitialize();
	}
	
	
	/**
	 * Converts between ReplicationState integer constants and display strings, with positions in
	 * STATE_STRING_TEXT linking the two directions.
	 */
	class ReplicationStateToStringConverter implements ViewValueConverter
	{
		/**
		 * The order of this array must match the indexes used by the switch in modelValueToView.
		 */
		private String[] STATE_STRING_TEXT = {
			"Starting",
			"Waiting",
			"Standalone (No Replication)",
			"Active (Replicating)",
			"Standby (Replicating)",
			"Synchronizing with Standby",
			"Synchronizing with Active"
		};
		
		public ReplicationStateToStringConverter() {
		}
		
		/**
		 * Returns the array index of the matching text, not the ReplicationState constant; for
		 * example "Active (Replicating)" gives 3. If the text is not in the array, the loop ends
		 * and the "expected a string" exception is thrown, and the same happens for any value that
		 * is not a String.
		 */
		public Object viewValueToModel(Object value) throws ViewValueConversionException 
		{
			if (value instanceof String)
			{
				try
				{	
					for (int idx = 0; idx < STATE_STRING_TEXT.length; idx++) {
						if(STATE_STRING_TEXT[idx].equals(value)) {
							return new Integer(idx);
						}
					}
				} 
				catch (Exception e)
				{
					throw new ViewValueConversionException(e.getMessage());
				}
			}
			
			throw new ViewValueConversionException("expected a string");
		}

		/**
		 * Any Integer that matches no case stays "Unknown", and any value that is not an Integer
		 * is rejected.
		 */
		public Object modelValueToView(Object value) throws ViewValueConversionException 
		{
			if (value instanceof Integer)
			{
				try
				{
					int enumValue = ((Integer) value).intValue();
					
					String retValue = "Unknown";
					
					switch(enumValue) {
						case ReplicationState.STARTUP:
							retValue = STATE_STRING_TEXT[0];
							break;
						case ReplicationState.WAITING:
							retValue = STATE_STRING_TEXT[1];
							break;
						case ReplicationState.STANDALONE:
							retValue = STATE_STRING_TEXT[2];
							break;
						case ReplicationState.ACTIVE:
							retValue = STATE_STRING_TEXT[3];
							break;
						case ReplicationState.STANDBY:
							retValue = STATE_STRING_TEXT[4];
							break;
						case ReplicationState.ACTIVE_SYNC:
							retValue = STATE_STRING_TEXT[5];
							break;
						case ReplicationState.STANDBY_SYNC:
							retValue = STATE_STRING_TEXT[6];
							break;
					}
					
					return retValue;
				} 
				catch (Exception e)
				{
					throw new ViewValueConversionException(e.getMessage());
				}
			}
			else
			{
				throw new ViewValueConversionException("expected an integer");
			}
		}

		public String[] getViewStringValues() {
			return null;
		}

		public boolean isViewValueToModelSupported() {
			return true;
		}

		public Class getModelClass() {
			return Integer.class;
		}

		public Class getViewClass() {
			return String.class;
		}		
	}
	
	/**
	 * Replaces null with "n/a" on both the object and the string update paths before calling the
	 * superclass.
	 */
	public class LocalLabelAdapter extends JLabelAdapter {
		
		private	String NOT_AVAILABLE = "n/a";

		
		public LocalLabelAdapter(ModelAspectId id, JLabel field, ViewValueConverter converter, ModelEditMediator med) {
			super(id, field, converter, med);
		}

		
		@Override
		protected void setViewAspectValue(Object newSwingValueArg) throws IllegalArgumentException {
			Object newSwingValue = newSwingValueArg;
			// A null model value becomes the literal "n/a" instead of being passed through.
			if(newSwingValue == null) {
				newSwingValue = NOT_AVAILABLE;
			}
			super.setViewAspectValue(newSwingValue);
		}
		
		
		@Override
		protected void setViewAspectStringValue(String s) throws IllegalArgumentException {
			String labelValue = s;
			// Same null substitution for the string path, so both paths render alike.
			if(labelValue == null) {
				labelValue = NOT_AVAILABLE;
			}
			super.setViewAspectStringValue(labelValue);
		}
		
	}
	
}
