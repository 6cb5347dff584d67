/*
 * Edits one queue's configuration in a two-tab dialog: General holds the name, size limits and the
 * global and exclusive flags, and Message Groups holds the grouping settings. initForm binds each
 * widget to its config path and picks edit rules from whether the queue is new and how its stored
 * name reads. maInitialize and the listener on the grouping checkbox enable the dependent group
 * fields only while grouping is on. The clustered flag given to the constructor decides whether
 * the group tab and the exclusive flag are usable at all.
 */
package com.bradetec.mq.gui.config.queues;

import com.bradetec.ma.gui.config.propsheets.JConfigTabbedDialog;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.ma.gui.util.ValidNameFromTextFieldConverter;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IConfigPath;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import modelobjects.framework.EditRule;
import modelobjects.framework.IntToStringConverter;
import modelobjects.framework.ViewAspectAdapter;
import modelobjects.framework.model.ModelAspectId;
import modelobjects.framework.swing.JCheckBoxAdapter;
import modelobjects.framework.swing.JTextFieldAdapter;

public class QueuePropSheet extends JConfigTabbedDialog implements ChangeListener
{
			  /**
			   * Each path is turned into an adapter aspect name through toString and also serves
			   * as the key for its resource label.
			   */
			  public static final IConfigPath CP_QUEUE_NAME				             =  ConfigFactory.createConfigPath("QUEUE_NAME");
			  public static final IConfigPath CP_QUEUE_SAVE_THRESHOLD              =  ConfigFactory.createConfigPath("QUEUE_SAVE_THRESHOLD");
			  public static final IConfigPath CP_QUEUE_MAX_SIZE               	   =  ConfigFactory.createConfigPath("QUEUE_MAX_SIZE");
			  public static final IConfigPath CP_GLOBAL 			                 =  ConfigFactory.createConfigPath("GLOBAL");
			  public static final IConfigPath CP_READ_EXCLUSIVE                    =  ConfigFactory.createConfigPath("READ_EXCLUSIVE");
			  public static final IConfigPath CP_ENABLE_MESSAGE_GROUPING           =  ConfigFactory.createConfigPath("ENABLE_MESSAGE_GROUPING");
			  public static final IConfigPath CP_ALTERNATE_GROUP_NAME              =  ConfigFactory.createConfigPath("ALTERNATE_GROUP_NAME");
			  public static final IConfigPath CP_GROUP_IDLE_TIMEOUT                =  ConfigFactory.createConfigPath("GROUP_IDLE_TIMEOUT");
			  public static final IConfigPath CP_MAX_WAIT_TIME                     =  ConfigFactory.createConfigPath("MAX_WAIT_TIME");
			  public static final IConfigPath CP_MIN_CONSUMERS                     =  ConfigFactory.createConfigPath("MIN_CONSUMERS");
			  
	private JTextField  m_name       	        = new JTextField(14);
	
	private JTextField m_saveExtent 		= new JTextField();
	private JTextField m_maxSize	 = new JTextField();
	private JCheckBox  m_global 	= new JCheckBox();
	private JCheckBox  m_exclusive 	        = new JCheckBox();
	
	private JCheckBox m_enableMsgGrouping 	         = new JCheckBox();
	private JTextField m_altGrpName			 = new JTextField();
	private JTextField m_grpIdleTimeout		 = new JTextField();
	private JTextField m_maxWaitTime 		 = new JTextField();
	private JTextField m_minConsumers 		 = new JTextField();

	/**
	 * Set by the constructor and read only in maInitialize.
	 */
	private boolean m_clustered = false;

	public QueuePropSheet(JMAFrame frame, IAttributeDescription description, boolean clustered)
	{
		super(frame, "broker.queue", description);
		m_clustered = clustered;
	}

	public void initUI() throws Exception
	{
		addTabPanel("General", JPartitionPanel.wrap(makeGeneralPanel()));
		addTabPanel("Message Groups", makeMessageGroupsPanel());
	}

	public void initForm() throws Exception
	{
		// The name adapter always uses FOR_INIT with a validating converter; the rules computed
		// below never reach it.
		new JTextFieldAdapter( modelobjects.framework.model.ModelAspectId.forName(CP_QUEUE_NAME.toString()), m_name, EditRule.FOR_INIT, new ValidNameFromTextFieldConverter(8), getMediator());
		// Both rules start as ALWAYS, so a new queue, or one without the reserved prefix, gets
		// fully editable fields.
		EditRule nameRule = EditRule.ALWAYS;
		EditRule restOfFormRule = nameRule;

		if ( ! isNew() )
		{
			ConfigBeanModel cbModel = (ConfigBeanModel)getModel();
			String oldName = (String)cbModel.getData().getAttribute(CP_QUEUE_NAME);
			
			// An existing queue whose stored name has this prefix gets FOR_INIT for the global
			// flag. Its other rule-driven fields get FOR_INIT too, unless the name ends in
			// deadMessage. Example: such a queue ending in deadMessage keeps ALWAYS for exclusive
			// and the group fields but FOR_INIT for global.
			if (oldName.startsWith("SonicMQ"))
			{
				// dynamic queue -- all fields read-only
				nameRule = EditRule.FOR_INIT;
				if(oldName.endsWith("deadMessage"))
				{
					// allow the dead message queue to be modified
					restOfFormRule = EditRule.ALWAYS;
				}
				else 
				{
					restOfFormRule = nameRule;				
				}
					
			}
		}
		// These go through the superclass helper, which takes no rule, so the prefix checks above
		// leave them unaffected.
		createJTextFieldAdapter(CP_QUEUE_SAVE_THRESHOLD, m_saveExtent, new IntToStringConverter());
		createJTextFieldAdapter(CP_QUEUE_MAX_SIZE, m_maxSize, new IntToStringConverter());
		
		// Global follows nameRule rather than restOfFormRule, so it stays restricted even for the
		// dead-message case.
		new JCheckBoxAdapter( modelobjects.framework.model.ModelAspectId.forName(CP_GLOBAL.toString()), m_global, nameRule, null, getMediator() );
		new JCheckBoxAdapter( modelobjects.framework.model.ModelAspectId.forName(CP_READ_EXCLUSIVE.toString()), m_exclusive, restOfFormRule, null, getMediator());
		// This adapter is kept so the sheet can listen to it; toggling grouping then calls
		// stateChanged.
		ViewAspectAdapter m_enabled = new JCheckBoxAdapter( modelobjects.framework.model.ModelAspectId.forName(CP_ENABLE_MESSAGE_GROUPING.toString()), m_enableMsgGrouping, restOfFormRule, null, getMediator());
		new JTextFieldAdapter( modelobjects.framework.model.ModelAspectId.forName(CP_ALTERNATE_GROUP_NAME.toString()), m_altGrpName, restOfFormRule, null, getMediator());
		new JTextFieldAdapter( modelobjects.framework.model.ModelAspectId.forName(CP_MAX_WAIT_TIME.toString()), m_maxWaitTime, restOfFormRule, new IntToStringConverter(), getMediator());
		new JTextFieldAdapter( modelobjects.framework.model.ModelAspectId.forName(CP_MIN_CONSUMERS.toString()), m_minConsumers, restOfFormRule, new IntToStringConverter(), getMediator());
		new JTextFieldAdapter( modelobjects.framework.model.ModelAspectId.forName(CP_GROUP_IDLE_TIMEOUT.toString()), m_grpIdleTimeout, restOfFormRule, new IntToStringConverter(), getMediator());
		
		m_enabled.addChangeListener(this);
		
	}

	protected JPanel makeGeneralPanel()
	{
		JPartitionPanel panel = new JPartitionPanel(false, "p,r,p", "");

		// Save threshold and maximum size are both labelled in kilobytes.
		String kilobytes = getResourceUnit("kilobytes");

		panel.addRow(getResourceLabel(CP_QUEUE_NAME), m_name);
		panel.addRow(getResourceLabel(CP_QUEUE_SAVE_THRESHOLD), m_saveExtent, kilobytes);
		panel.addRow(getResourceLabel(CP_QUEUE_MAX_SIZE), m_maxSize, kilobytes);
		panel.addRow(getResourceLabel(CP_GLOBAL), m_global);
		panel.addRow(getResourceLabel(CP_READ_EXCLUSIVE), m_exclusive);
		
		return panel;
	}

	
	/***
	 * 
		 * Creates the Message Groups Panel for the  <code>Queue Propertie Sheet </code>.
		 * @return JPanel Message Groups Panel
		 */
		protected JPanel makeMessageGroupsPanel()
		{
			// Three titled sub-panels are stacked; the wait time is labelled in seconds and the
			// idle timeout in minutes.
			JPartitionPanel panel = new JPartitionPanel(true, "p,p,p,p", null);
			
			JPartitionPanel msgGroup = new JPartitionPanel("Message Group");
			msgGroup.addRow(getResourceLabel(CP_ENABLE_MESSAGE_GROUPING), m_enableMsgGrouping);
			msgGroup.addRow(getResourceLabel(CP_ALTERNATE_GROUP_NAME), m_altGrpName);
		
			
			JPartitionPanel msgDispatch = new JPartitionPanel("Initial Message Dispatch");
			msgDispatch.addRow(getResourceLabel(CP_MAX_WAIT_TIME), m_maxWaitTime, "seconds");
			msgDispatch.addRow(getResourceLabel(CP_MIN_CONSUMERS), m_minConsumers);
			
			
			JPartitionPanel msgReceivers = new JPartitionPanel("Message Group Receivers");
			msgReceivers.addRow(getResourceLabel(CP_GROUP_IDLE_TIMEOUT), m_grpIdleTimeout, "minutes");
			
			
			panel.add(msgGroup);
			panel.add(msgDispatch);
			panel.add(msgReceivers);

			return panel;
		}

		
		/****
		 * 
		 * Method to intialise the propsheet based on configuration for clustering
		 * 
		 */
		public void maInitialize()
		{
			// Superclass setup runs first. Without clustering, the group fields are then synced to
			// the checkbox; with clustering, the exclusive flag and tab index 1 are disabled.
			// Index 1 is Message Groups because initUI adds it second.
			super.maInitialize();
			if ( !m_clustered )
			{
				disableFields();
			}
			else
			{
				m_exclusive.setEnabled(false);
				this.getTabbedPane().setEnabledAt(1,false);
			}
				
		}
		
		
		/****
		 * 
		 * Invoked when the target of the listener has changed its state.
		 * 
		 */
		public void stateChanged(ChangeEvent e)
		{
			  // Triggered by the grouping checkbox adapter registered in initForm.
			  disableFields();
		}
		
		/**
		 * The alternate group name, idle timeout, wait time and minimum consumers fields are
		 * enabled and editable only while grouping is checked. Unchecking greys all four and
		 * blocks typing; checking restores them.
		 */
		private void disableFields()
		{
			m_altGrpName.setEnabled( m_enableMsgGrouping.isSelected());
			m_altGrpName.setEditable( m_enableMsgGrouping.isSelected());

			m_grpIdleTimeout.setEnabled( m_enableMsgGrouping.isSelected());
			m_grpIdleTimeout.setEditable( m_enableMsgGrouping.isSelected());
			
			
			m_maxWaitTime.setEnabled( m_enableMsgGrouping.isSelected());
			m_maxWaitTime.setEditable( m_enableMsgGrouping.isSelected());

			m_minConsumers.setEnabled( m_enableMsgGrouping.isSelected());
			m_minConsumers.setEditable( m_enableMsgGrouping.isSelected());
		}


}
