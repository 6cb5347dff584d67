/*
 * Builds the tree node and its Swing panel for creating, listing and closing message consumers
 * under a session. The subclass decides through isTopicSession whether these are queue receivers
 * or topic subscribers. The node owns a one-column table model that listens for tree model events
 * and adds or removes a row when a ConsumerNode child is inserted under or removed from this node.
 * The panel's Create, Close and Unsubscribe actions hand the work to m_parent. selectedRow and
 * theConsumer are set by the table's selection listener and read by the Close and Unsubscribe
 * handlers. The handlers expect this node's parent to be a SessionNode whose parent is a
 * BrokerNode.
 */
package com.bradetec.mq.gui.testclient;

import com.bradetec.ma.gui.util.JBrowseButton;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.gui.util.JMultiTopicHelperDialog;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;

import progress.message.jclient.DestinationFactory;

/**
 * Abstract superclass for either QueueReceiver or TopicSubscriber 
 * depending on destination type.
 */
abstract class ConsumersNode extends DefaultMutableTreeNode
{

	/**
	 * Internal panel I/O used to display table listing all QueueReceivers
	 * or TopicSubscribers
	 */ 
	static final class UI extends JPanel implements ItemListener
	{
		private JButton createConsumerButton = new JButton(prAccessor.getString("Create"));
		private JButton clearButton = new JButton(prAccessor.getString("Clear"));
		/**
		 * Holds the queue or topic name typed by the user; for topic sessions the browse dialog
		 * can also write the chosen topic here.
		 */
		JTextField consumerTextField = new JTextField();
		private JTextField msgSelectorTextField = new JTextField();
		private JTextField nameTextField = new JTextField();
		private JLabel nameLabel = new JLabel(prAccessor.getString("Name: "));
		/**
		 * Selecting this box enables the subscription name field through itemStateChanged, but
		 * OnNewConsumer reads the name field whatever the box state.
		 */
		private JCheckBox durableCheckBox = new JCheckBox(prAccessor.getString("Durable"));
		private JCheckBox noLocalCheckBox = new JCheckBox(prAccessor.getString("No Local Delivery"));
	
		/**
		 * The node whose table, buttons and selection state this panel shares, so the panel and
		 * the table model act on the same widgets.
		 */
		final ConsumersNode owner;
	
		/**
		 * Constructor
		 * Stores the owner of this node as reference
		 */
		UI(ConsumersNode owner)
		{
			this.owner = owner;
			// The name field and its label start disabled because the durable box starts
			// unchecked; itemStateChanged keeps the two in step.
			nameTextField.setEnabled(false);
			nameLabel.setEnabled(false);
			
			durableCheckBox.addItemListener(this);
			
			JPanel left_panel = new JPanel();
			JLabel labelMsg = new JLabel();
			// Topic sessions use five rows (destination, selector, durable, name, no local) and
			// queue sessions two; the left labels, right inputs and button column all use the same
			// row count so each label lines up with its input.
			if (owner.isTopicSession()) 
			{	
				left_panel.setLayout(new GridLayout(5,1));
				labelMsg.setText(prAccessor.getString("Topic: "));
			}	
			else	
			{	
				left_panel.setLayout(new GridLayout(2,1));
				labelMsg.setText(prAccessor.getString("Queue: "));
			}
			labelMsg.setHorizontalAlignment(SwingConstants.RIGHT);
			left_panel.add(labelMsg);

			JLabel labelNameMsg = new JLabel(prAccessor.getString("Message Selector: "));
			labelNameMsg.setHorizontalAlignment(SwingConstants.RIGHT);
			left_panel.add(labelNameMsg);
			if (owner.isTopicSession()) 
			{	
				// Glue fills the label cells beside the durable and no-local boxes, so nameLabel
				// sits level with nameTextField in the fourth row.
				left_panel.add(Box.createGlue());
				nameLabel.setHorizontalAlignment(SwingConstants.RIGHT);
				left_panel.add(nameLabel);
				left_panel.add(Box.createGlue());
			}
			JPanel right_panel = new JPanel();
			if (owner.isTopicSession()) 
				right_panel.setLayout(new GridLayout(5,1));
			else
				right_panel.setLayout(new GridLayout(2,1));
	
			if (owner.isTopicSession())
			{
				JPanel p = new JPanel();
				JButton newConsumerBrowseButton = new JBrowseButton();
				newConsumerBrowseButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent theEvent) {
						try {
							String destination = consumerTextField.getText();
							// An empty field opens the dialog with no preselected topic; otherwise
							// the text is turned into a Topic, and a JMSException here ends the
							// handler before the dialog opens.
							Topic topic = destination.length()>0?DestinationFactory.createTopic(destination):null;
							JMultiTopicHelperDialog dlg = 
							new JMultiTopicHelperDialog((JMAFrame)null, false, topic, 1);
							dlg.pack();
							dlg.setResizable(false);
							dlg.setVisible(true);
							// Only close command 0 copies the topic chosen in the dialog back into
							// the destination field; any other close leaves the field unchanged.
							if (dlg.getCloseCommand() == 0)
							{									
								consumerTextField.setText(dlg.getResult().getTopicName());
							}
						}
						catch (JMSException ex)
						{
							return;
						}
					};
				});
				p.setLayout(new BorderLayout());
				p.add(consumerTextField,BorderLayout.CENTER);
				p.add(newConsumerBrowseButton,BorderLayout.EAST);
				right_panel.add(p);
			}
			else
			{
				right_panel.add(consumerTextField);
			}	
			right_panel.add(msgSelectorTextField);
			if (owner.isTopicSession()) {
				right_panel.add(durableCheckBox);
				right_panel.add(nameTextField);
				right_panel.add(noLocalCheckBox);
			}	
			JPanel p = new JPanel(new BorderLayout());
			p.setBorder(new EmptyBorder(5,5,5,5));
			p.add(left_panel,BorderLayout.WEST);
			p.add(right_panel,BorderLayout.CENTER);
	
			JPanel p2 = new JPanel();
			p2.setBorder(new EmptyBorder(5,5,5,5));
			if (owner.isTopicSession())
				p2.setLayout(new GridLayout(5,1));
			else
				p2.setLayout(new GridLayout(2,1));
	
			if (StaticConstants.showMnemonics) {
				createConsumerButton.setMnemonic('c');
			}
	
			createConsumerButton.addActionListener(new OnNewConsumer());
			p2.add(createConsumerButton);
	
			// Three glue cells push Clear down to the fifth row, level with the no-local box; in
			// the two-row queue layout Create and Clear fill both rows.
			if (owner.isTopicSession()) {
				p2.add(Box.createGlue());
				p2.add(Box.createGlue());
				p2.add(Box.createGlue());
			}	
	
			if (StaticConstants.showMnemonics) {
				clearButton.setMnemonic('l');
			}
	
			clearButton.addActionListener(new OnReset());
			p2.add(clearButton);
	
			JPanel panelUpper = new JPanel(new BorderLayout());
			String consumerType = prAccessor.getString("Receiver");
			String consumerTypeCreate = prAccessor.getString("Receiver");
			if (owner.isTopicSession()) {
				consumerType = prAccessor.getString("Subscriber");
				consumerTypeCreate = prAccessor.getString("Subscriber");
			}	
			Object[] args = {consumerType};
			panelUpper.setBorder(new TitledBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED),
			prAccessor.getString("Create New "+ consumerTypeCreate)));
			panelUpper.add(p,BorderLayout.CENTER);
			panelUpper.add(p2,BorderLayout.EAST);
	
			JPanel panelTop = new JPanel(new BorderLayout());
			panelTop.add(panelUpper, BorderLayout.CENTER);

			// Single selection keeps selectedRow a single index, which is what the Close and
			// Unsubscribe handlers read.
			owner.consumerTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	
			owner.consumerTable.getSelectionModel().addListSelectionListener(
					new ListSelectionListener()
			{
				public void valueChanged(ListSelectionEvent e) {
					ListSelectionModel lsm = (ListSelectionModel)e.getSource();
					// When the selection is cleared, selectedRow is reset and the buttons are
					// disabled; theConsumer keeps its last value.
					if (!lsm.isSelectionEmpty()) {
						// With single selection the minimum index is the one selected row, and
						// column 0 holds the ConsumerNode placed there by treeNodesInserted.
						owner.selectedRow = lsm.getMinSelectionIndex();
						owner.theConsumer = (ConsumerNode)owner.consumerTableModel.getValueAt(owner.selectedRow, 0);
						if (owner.theConsumer != null) {
							owner.closeButton.setEnabled(true);
							if (owner.isTopicSession())
							{
								// The cast assumes every row of a topic session is a
								// SubscriberNode; Unsubscribe is enabled only for durable
								// subscribers, while Close is enabled for any selected consumer.
								boolean durable = ((SubscriberNode)owner.theConsumer).isDurable();
								owner.unsubscribeButton.setEnabled(durable);
							}
						}
					}	
					else
					{
						owner.selectedRow = -1;
						owner.closeButton.setEnabled(false);
						owner.unsubscribeButton.setEnabled(false);
					}
				}
	
			}
			);
			owner.consumerTable.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					// Tab is passed to the test client's tabSupport only when
					// StaticConstants.use11Workarounds is set; otherwise the table handles the key
					// itself.
					if (e.getKeyCode() == KeyEvent.VK_TAB && StaticConstants.use11Workarounds)
					{
						owner.m_parent.getTestClient().tabSupport(owner.consumerTable, e);
					}
				}
			});
	
			JScrollPane scrollList = new JScrollPane(owner.consumerTable);
			JPanel panelLower = new JPanel(new BorderLayout());
			panelLower.add(scrollList,BorderLayout.CENTER);
	
			if (StaticConstants.showMnemonics) {
				owner.closeButton.setMnemonic('s'); 
			}
	
			// Close stays disabled until a row is selected, so its handler never runs with
			// selectedRow at -1.
			owner.closeButton.setEnabled(false);
			owner.closeButton.addActionListener(new OnClose());
			JPanel p4 = new JPanel();
			// The unsubscribe button is only added to the panel for topic sessions; for queue
			// sessions it is still enabled and disabled by the handlers but never shown.
			if (owner.isTopicSession()) {
				if (StaticConstants.showMnemonics) {
					owner.unsubscribeButton.setMnemonic('u'); 
				}
	
				owner.unsubscribeButton.setEnabled(false);
				owner.unsubscribeButton.addActionListener(new OnUnsubscribe());
				p4.add(owner.unsubscribeButton);
			}	
			p4.add(owner.closeButton);
	
			JPanel p3 = new JPanel(new BorderLayout());
			p3.add(p4,BorderLayout.EAST);
	
			panelLower.add(p3,BorderLayout.SOUTH);
	
			JPanel panelBottom = new JPanel(new BorderLayout(10,10));
			panelBottom.add(new JSeparator(),BorderLayout.NORTH);
			panelBottom.add(panelLower,BorderLayout.CENTER);
	
			setLayout(new BorderLayout(10,10));
			setMinimumSize(StaticConstants.MIN_UI_DIMENSIONS);
			setBorder(new EmptyBorder(5,5,0,5));
	
			add(panelTop,BorderLayout.NORTH);
			add(panelBottom,BorderLayout.CENTER);
		}
	
		/**
		 * Handles checkbox item state changes for durable
		 * Enables the name text field for subscription name
		 * if the checkbox is selected.
		 */
		public void itemStateChanged(ItemEvent e) {
			// Only events from the durable box are handled; validate and repaint refresh the panel
			// after the name field and label change state.
			if (e.getItemSelectable() == durableCheckBox) {
				if (e.getStateChange() == ItemEvent.SELECTED)
				{
					nameTextField.setEnabled(true);
					nameLabel.setEnabled(true);
					validate();
					repaint();
				}
				else
				{
					nameTextField.setEnabled(false);
					nameLabel.setEnabled(false);
					validate();
					repaint();
				}
			}	
		}
	
		/*
		 * Method Event Handler for new Consumer creation 
		 * Gets the data from gui  
		 * Stops the brokers connection
		 * Sets the hourglass cursor to signal user
		 * creation of a new QueueReceiver or TopicSubscriber
		 * Creates the QueueReceiver or TopicSubscriber
		 * Catches JMSException
		 * Starts the broker connection (resume)
		 * Removes the hourglass cursor
		 */	
		final class OnNewConsumer implements ActionListener
		{
			public void actionPerformed(ActionEvent actionEvent)
			{
				String consumerName = consumerTextField.getText();
				// An empty destination stops creation with an error that names a topic or a queue
				// according to whether the owner is a SubscribersNode.
				if (consumerName.length() == 0) {
					if (owner instanceof SubscribersNode)
					{
						JOptionPane.showMessageDialog(owner.m_parent.getFrame(), 
						prAccessor.getString("Please enter a topic name."), 
						StaticConstants.ALERT,
						JOptionPane.ERROR_MESSAGE);
					}	
					else
					{
						JOptionPane.showMessageDialog(owner.m_parent.getFrame(), 
						prAccessor.getString("Please enter a queue name."), 
						StaticConstants.ALERT,
						JOptionPane.ERROR_MESSAGE);
					}	
					return;
				}	
	
				boolean isDurable = durableCheckBox.isSelected();
				String subscriptionName = nameTextField.getText();
	
				boolean isNoLocal = noLocalCheckBox.isSelected();
	
				// Only durable subscriptions are checked: a name containing *, #, $ or . is
				// rejected, so "orders.eu" fails while "orders_eu" passes; non-durable names are
				// not checked.
				if (owner instanceof SubscribersNode && isDurable && (subscriptionName.indexOf("*") != -1 || 
					subscriptionName.indexOf("#") != -1 || subscriptionName.indexOf("$") != -1 || subscriptionName.indexOf(".") != -1))			
				{			
					JOptionPane.showMessageDialog(owner.m_parent.getFrame(), 
					prAccessor.getString("Subscription Name contains invalid characters."), 
					StaticConstants.ALERT,
					JOptionPane.ERROR_MESSAGE);
					return;
				}	

				// Both casts rely on the tree shape of broker, then session, then this node.
				SessionNode sessionNode = (SessionNode)owner.getParent();
				BrokerNode brokerNode = (BrokerNode)sessionNode.getParent();
				// need to stop the connection
				if (brokerNode.isConnectionStarted())
				{	
					// The connection is stopped only if it is running.
					brokerNode.stopConnection();
				}

				owner.m_parent.getTestClient().displayHourGlass();
				String messageSelector = msgSelectorTextField.getText();
				// An empty selector becomes null, so the consumer is created with no message
				// selector.
				if (messageSelector.equals("")) messageSelector = null;
				try
				{
					// The durable, name and no-local values are passed for queue sessions too;
					// there the boxes are never shown, so they stay unchecked.
					owner.m_parent.createConsumer(sessionNode, consumerName, messageSelector, isDurable, subscriptionName, isNoLocal, owner.isTopicSession());
				}
				catch (JMSException jmse)
				{
					JOptionPane.showMessageDialog(owner.m_parent,
						"Error creating consumer: " + jmse.toString());
				}	

				// This runs after a successful creation and after a caught JMSException, and it
				// starts the connection even if it was not running before the handler.
				brokerNode.startConnection();
				owner.m_parent.getTestClient().cancelHourGlass();
			}
		}

		/*
		 * Method Event Handler for form Reset 
		 * Sets the contents of the input text fields
		 * to an empty String and clears the check boxes
		 */ 
		final class OnReset implements ActionListener
		{
			public void actionPerformed(ActionEvent actionEvent)
			{
				// Only the destination, subscription name and both check boxes are reset; clearing
				// durable also disables the name field through itemStateChanged.
				consumerTextField.setText("");
				nameTextField.setText("");
				durableCheckBox.setSelected(false);
				noLocalCheckBox.setSelected(false);
			}
		 }
		/*
		 * Method Event Handler to unsubscribe before close by
		 * destroying the subscription
		 */ 
		final class OnUnsubscribe implements ActionListener
		{
			public void actionPerformed(ActionEvent actionEvent)
			{
				// Reads the row from selectedRow rather than theConsumer; the button is only
				// enabled while a durable subscriber row is selected, so the index is valid here.
				SubscriberNode node = 
				(SubscriberNode)owner.consumerTableModel.getValueAt(owner.selectedRow, 0);
				if (node != null) {
					SessionNode sessionNode = (SessionNode)owner.getParent();
					// The table row is not removed here; it goes away when treeNodesRemoved sees
					// the node leave the tree.
					owner.m_parent.unsubscribeSubscriber(sessionNode, node);
					owner.closeButton.setEnabled(false);
					owner.unsubscribeButton.setEnabled(false);
				}	
			}	
		}				
		/*
		 * Method Event Handler for form Close 
		 * Closes the QueueReceiver or TopicSubscriber
		 */
		final class OnClose implements ActionListener
		{
			public void actionPerformed(ActionEvent actionEvent)
			{
				// Works for receivers and subscribers alike, since it only needs the ConsumerNode
				// in the selected row.
				ConsumerNode node = 
				(ConsumerNode)owner.consumerTableModel.getValueAt(owner.selectedRow, 0);
				if (node != null) {
					owner.m_parent.closeConsumer(node);
					owner.closeButton.setEnabled(false);
					owner.unsubscribeButton.setEnabled(false);
				}	
			}
		 }


	}
	
	/**
	 * Internal class for TableModel
	 *
	 */
	static final class ConsumerTableModel extends DefaultTableModel implements TreeModelListener
	{
		/**
		 * The node whose children this model mirrors; tree events are filtered against it and its
		 * session type picks the column title.
		 */
		final ConsumersNode owner;
	
		ConsumerTableModel(ConsumersNode owner)
		{
			this.owner = owner;	
		}	
		/**
		 * Gets the name of the column
		 */
		public String getColumnName(int column) 
		{	
			// The column index is ignored because the model has a single column.
			if (owner.isTopicSession())
				return prAccessor.getString("Established Subscribers");
			else
				return prAccessor.getString("Established Receivers");
		}	
		/**
		 * Gets the number of columns in the table model
		 * which is one for QueueReceivers or TopicSubscribers
		 */
		public int getColumnCount() {
			return 1;
		}
	
		public boolean isCellEditable(int row, int column)
		{
			// Rows are read-only; the table only lists consumers for selection.
			return false;
		}
	
		/**
		 * Ignored; the table is only updated on insertion and removal.
		 */
		public void treeNodesChanged(TreeModelEvent tme)
		{
			// A tree model listener receives events for every node in the tree, so each handler
			// acts only when the event's parent path ends at this owner.
			if (tme.getTreePath().getLastPathComponent() == owner)
			{	
			}	
		}
	
		/**
		 * Handles changes to table when it receives notification
		 * of insertion into the tree.
		 * Inserts new row
		 */
		public void treeNodesInserted(TreeModelEvent tme)
		{
			if (tme.getTreePath().getLastPathComponent() == owner)
			{	
				// Only the first child of the event is added; addRow copies the array into a new
				// row vector, so the one-element rowData buffer can be reused for the next
				// insertion.
				owner.rowData[0] = (ConsumerNode)tme.getChildren()[0];
				owner.consumerTableModel.addRow(owner.rowData);
			}	
		}
	
		/**
		 * Handles changes to table when it receives notification
		 * of removal from the tree.
		 * Removes row
		 */
		public void treeNodesRemoved(TreeModelEvent tme)
		{
			if (tme.getTreePath().getLastPathComponent() == owner)
			{	
				// The removed node is captured as final so the deferred Runnable can compare rows
				// against it by identity.
				final ConsumerNode node = (ConsumerNode)tme.getChildren()[0];
				// invokeLater runs the row removal on the event dispatch thread after the current
				// tree event has been handled.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						for (int i=0; i<owner.consumerTableModel.getRowCount(); i++)
						{
							if (node == (ConsumerNode)owner.consumerTableModel.getValueAt(i, 0))
							{
								owner.consumerTableModel.removeRow(i);
								// If the removed row was the selected one, the buttons are
								// disabled because selectedRow no longer points at that consumer.
								if (i == owner.selectedRow)
								{
									owner.closeButton.setEnabled(false);
									if (owner.isTopicSession())
									{	
										owner.unsubscribeButton.setEnabled(false);
									}
								}	
							}
						}	
					}
				});	
			}	
		}
	
	
		/**
		 * Ignored; the table is only updated on insertion and removal.
		 */
		public void treeStructureChanged(TreeModelEvent tme)
		{
			if (tme.getTreePath().getLastPathComponent() == owner)
			{	
			}	
		}
	}
	
	/**
	 * Constructor
	 */
	public ConsumersNode(TreePanel m_parent) 
	{
		super();
		this.m_parent = m_parent;
	}
	
    ///////////////////////// instance variables ///////////////////////////////
	protected TreePanel m_parent;
	/**
	 * The model is built in a field initializer with this as owner, so it exists before the
	 * constructor body runs and before any UI panel is created.
	 */
	protected ConsumerTableModel consumerTableModel = new ConsumerTableModel(this);

	JTable consumerTable = new JTable(consumerTableModel);
	/**
	 * -1 means no row is selected; the selection listener sets it and resets it when the selection
	 * is cleared.
	 */
	int selectedRow = -1;
	/**
	 * One-element buffer reused for each addRow call in treeNodesInserted.
	 */
	private Object[] rowData = new Object[1];
	/**
	 * Last consumer picked in the table; it is not cleared when the selection is emptied.
	 */
	ConsumerNode theConsumer = null;
	/**
	 * The buttons live on the node rather than the panel so the table model can disable them when
	 * the selected row is removed.
	 */
	JButton closeButton = new JButton(prAccessor.getString("Close"));
	JButton unsubscribeButton = new JButton(prAccessor.getString("Unsubscribe and Close"));

	/////////////////////////////////////////////////////////////////////////////////
	/**
	 * Returns boolean indicating type of session as topic or not
	 * @return boolean
	 */
	public abstract boolean isTopicSession();
	/////////////////////////////////////////////////////////////////////////////////
	/**
	 * Abstract method implemented by subclass to return
	 * the text representation of this node.
	 */
	public abstract String toString();

	/**
	 * Abstract method implemented by subclass used to determine
	 * if node is a leaf or a branch.
	 */
	public abstract boolean getAllowsChildren();

}
