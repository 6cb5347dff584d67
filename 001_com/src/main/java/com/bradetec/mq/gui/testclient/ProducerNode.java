/*
 * Defines a tree node for one message producer and the Swing panel that composes and sends
 * messages through it. Subclasses supply the session, the topic-or-queue flag, the label and the
 * actual send. UI builds a message panel from that session, plus combo boxes for message type,
 * delivery mode and priority and a time-to-live field. Choosing a type swaps in a fresh message
 * panel, and delivery and priority choices are copied into that panel's field table. Send reads
 * the message, writes send and expiry times into the table, hands the message to sendMessage and
 * then shows its destination.
 */
package com.bradetec.mq.gui.testclient;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;
import javax.swing.tree.DefaultMutableTreeNode;

import progress.message.jimpl.Session;

abstract class ProducerNode
    extends DefaultMutableTreeNode {

	/**
	 * Owning tree panel; UI reaches the test client through it to show exceptions and to toggle
	 * the hour-glass cursor.
	 */
	protected TreePanel m_parent;
	
    public ProducerNode(TreePanel newParent) {
        super ();
        m_parent = newParent;
    }
    
    public abstract String toString  ();
    abstract boolean isTopicSession();
    abstract void close();
    abstract Session getSession();
    /**
     * Called by Send with the message's own delivery mode and priority and the time to live in
     * milliseconds computed by setTimeToLive; a JMSException thrown here is shown to the user by
     * the caller.
     */
    abstract void sendMessage(Message message, int deliveryMode, int priority, long timeToLive) throws JMSException;
    
    abstract UI getUI();

    /**
     * Keeps one live MessagePanel in m_messagePanel, which is replaced on each type change;
     * setDelivery, setPriority, Send and Clear all act on whichever panel is current.
     */
    static final class UI extends JPanel {
        private JComboBox msgTypeComboBox;
        private JComboBox priorityComboBox;
        private JComboBox deliveryModeComboBox;
        private JTextField timeToLive;
        private JButton sendButton;
        private JButton clearButton;
        private MessagePanel m_messagePanel;
        JPanel m_outerPanel;
        /**
         * Time to live in milliseconds for the next send; 24 * 60 * 60 * 1000 is 86,400,000, the
         * 24-hour value that a field entry of 0 also maps to.
         */
        private long ttl;
        private final ProducerNode producerNode;

        UI(final ProducerNode prodNode) {
            
            producerNode = prodNode;
            msgTypeComboBox = new JComboBox();
            priorityComboBox = new JComboBox();
            deliveryModeComboBox = new JComboBox();
            timeToLive = new JTextField("0"); // use 0 to represent 24 hours
            sendButton = new JButton(TestClient.prAccessor.getString("Send"));
            clearButton = new JButton(TestClient.prAccessor.getString("Clear"));
            m_messagePanel = null;
            m_outerPanel = null;
            ttl = 24 * 60 * 60 * 1000; // default to 24 hours

            try {
        		// The first panel holds a text message, matching the Text Message entry selected
        		// below; a JMSException here is reported and leaves m_messagePanel null.
        		MessageHelper mHelper = new MessageHelper(prodNode.getSession().createTextMessage());
        		m_messagePanel = new TypedMessagePanel(prodNode.m_parent, mHelper, true, prodNode.isTopicSession());
        		m_messagePanel.getUI(true);
        		m_messagePanel.clear();
            } catch (JMSException e) {
                prodNode.m_parent.getTestClient().displayException(e);
            }

            // Choose messages
            msgTypeComboBox.addItem(TestClient.prAccessor.getString("Message"));
            msgTypeComboBox.addItem(TestClient.prAccessor.getString("Text Message"));
            msgTypeComboBox.addItem(TestClient.prAccessor.getString("XML Message"));
            // The default is selected before the listener is attached, so OnMessageType does not
            // fire during construction and replace the panel built above.
            msgTypeComboBox.setSelectedIndex(1); // default to Text Message
            msgTypeComboBox.addActionListener(new OnMessageType());

            // These strings are copied unchanged into row 1 of the message field table by
            // setDelivery; index 0 is what Clear restores.
            deliveryModeComboBox.addItem("NON_PERSISTENT");
            deliveryModeComboBox.addItem("NON_PERSISTENT_REPLICATED");
            deliveryModeComboBox.addItem("PERSISTENT");
            deliveryModeComboBox.addItem("DISCARDABLE");
            deliveryModeComboBox.addActionListener(new OnDelivery());

            priorityComboBox.addItem("0");
            priorityComboBox.addItem("1");
            priorityComboBox.addItem("2");
            priorityComboBox.addItem("3");
            priorityComboBox.addItem("4");
            priorityComboBox.addItem("5");
            priorityComboBox.addItem("6");
            priorityComboBox.addItem("7");
            priorityComboBox.addItem("8");
            priorityComboBox.addItem("9");
            // As with the type box, the default is set before OnPriority is attached; index 4
            // holds "4", which Clear restores.
            priorityComboBox.setSelectedIndex(4); // default to medium 4
            priorityComboBox.addActionListener(new OnPriority());

            // Label panel
            JPanel comboBoxPanel = new JPanel(new GridLayout(4,0));
            comboBoxPanel.add(new JLabel(TestClient.prAccessor.getString("Message Type: ")));
            comboBoxPanel.add(new JLabel(TestClient.prAccessor.getString("Delivery Mode: ")));
            comboBoxPanel.add(new JLabel(TestClient.prAccessor.getString("Priority: ")));
            comboBoxPanel.add(new JLabel(TestClient.prAccessor.getString("Time To Live (ms): ")));

            // Choosers panel
            JPanel choosersPanel = new JPanel(new GridLayout(4,0));
            choosersPanel.add(msgTypeComboBox);
            choosersPanel.add(deliveryModeComboBox);
            choosersPanel.add(priorityComboBox);
            choosersPanel.add(timeToLive);

            // Chooser panel
            JPanel chooserPanel = new JPanel(new BorderLayout());
            chooserPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
            chooserPanel.add(comboBoxPanel, BorderLayout.WEST);
            chooserPanel.add(choosersPanel, BorderLayout.CENTER);

            // Summary panel
            JPanel summaryPanel = new JPanel(new BorderLayout());
            summaryPanel.setBorder(new TitledBorder(
                    new SoftBevelBorder(SoftBevelBorder.LOWERED), TestClient.prAccessor.getString("Summary")));
            summaryPanel.add(chooserPanel, BorderLayout.CENTER);

            // Button panel
            JPanel buttonPanel  = new JPanel();
            if (StaticConstants.showMnemonics)
                sendButton.setMnemonic('s');
            sendButton.addActionListener(new OnSend());
            buttonPanel.add(sendButton);
            if (StaticConstants.showMnemonics)
                clearButton.setMnemonic('l');
            clearButton.addActionListener(new OnClear());
            buttonPanel.add(clearButton);

            // Extended button panel
            JPanel extendedButtonPanel  = new JPanel(new BorderLayout());
            extendedButtonPanel.add(buttonPanel, BorderLayout.EAST);

            // Final summary panel
            JPanel bottomPanel  = new JPanel(new BorderLayout(4, 4));
            JSeparator separator = new JSeparator();
            bottomPanel.add(separator, BorderLayout.NORTH);
            bottomPanel.add(summaryPanel, BorderLayout.CENTER);

            // Final panel
            JPanel finalPanel = new JPanel(new BorderLayout());
            finalPanel.add(bottomPanel, BorderLayout.CENTER);
            finalPanel.add(extendedButtonPanel, BorderLayout.SOUTH);

            // message panel
			m_outerPanel = new JPanel(new BorderLayout());
			// The message panel's UI is made editable and placed in m_outerPanel, the one
			// container that OnMessageType empties and refills when the type changes.
			MessagePanel.UI ui = (MessagePanel.UI) m_messagePanel.getUI(true);
			ui.setReadOnly(false);
			m_outerPanel.add(ui, BorderLayout.CENTER);
			
			JPanel messageOuterPanel = new JPanel(new BorderLayout());
			
			messageOuterPanel.add(m_outerPanel, BorderLayout.CENTER);

            // Layout of this panel
            setLayout(new BorderLayout(8, 8));
            setMinimumSize(StaticConstants.MIN_UI_DIMENSIONS);
            setBorder(new EmptyBorder(0, 5, 0, 5));
            add(messageOuterPanel, BorderLayout.CENTER);
            add(finalPanel, BorderLayout.SOUTH);
        }

        /**
         * Rebuilds the message panel for the chosen type: index 0 creates a plain message, 1 a
         * text message and 2 an XML message from the producer's session. The old UI is removed
         * first, so if creation throws, the error is shown and m_outerPanel stays empty until
         * another type is chosen.
         */
        final class OnMessageType implements ActionListener {
            public void actionPerformed(ActionEvent event) {
	            
	            m_outerPanel.removeAll();
	
				// shouldn't hit default, but, just in case
				int comboIndex = msgTypeComboBox.getSelectedIndex();
			
				// must determine what type of message to create
				Message newMessage = null;
				try {
					switch (msgTypeComboBox.getSelectedIndex()) {
					case 0:
						newMessage = producerNode.getSession().createMessage();
						break;
					case 1:
						newMessage = producerNode.getSession().createTextMessage();
						break;
					case 2:
						newMessage = producerNode.getSession().createXMLMessage();
						break;
					default:
						return;
					}
				} catch (JMSException jmsobjE) {
					producerNode.m_parent.getTestClient().displayException(jmsobjE);
					return;
				}
	
				MessageHelper mHelper = new MessageHelper(newMessage);
				mHelper.setProducer(true);
					
            	// A plain message gets the base MessagePanel, while text and XML messages get the
            	// TypedMessagePanel; both are marked producer-side with the current topic flag.
            	if (mHelper.isBaseMessageType()) {
					m_messagePanel = new MessagePanel(producerNode.m_parent, mHelper, true, producerNode.isTopicSession());
            	} else {
					m_messagePanel = new TypedMessagePanel(producerNode.m_parent, mHelper, true, producerNode.isTopicSession());
            	}
				
				final MessagePanel.UI ui = (MessagePanel.UI) m_messagePanel.getUI(true);
				ui.setReadOnly(false);
				
				// The new UI is added on a later event-dispatch pass, then delivery mode and
				// priority are written again so the new panel's field table shows the current
				// combo box choices; time to live is written only at send time.
				SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							if (ui != null) {
								m_outerPanel.add(ui, BorderLayout.CENTER);
								m_outerPanel.validate();
								m_outerPanel.repaint();
								setDelivery();
								setPriority();
							}
						}
					});
            }
        }

        final class OnDelivery implements ActionListener {
            public void actionPerformed(ActionEvent event) {
                setDelivery();
            }
        }

        final class OnPriority implements ActionListener {
            public void actionPerformed(ActionEvent event) {
                setPriority();
            }
        }

        /**
         * Order matters: the message is fetched first, setTimeToLive then parses the field and
         * writes the timestamp and expiry rows, and the send uses the delivery mode and priority
         * held by the message itself rather than the combo boxes. Only after sending is the
         * message's destination read back into the table. The cursor is cancelled after the catch,
         * so a JMSException still restores it.
         */
        final class OnSend implements ActionListener {
            public void actionPerformed(ActionEvent event) {
                
                //set it to be the hour glass cursor while we are doing stuff.
                producerNode.m_parent.getTestClient().displayHourGlass();
                try {
                	Message msg = m_messagePanel.getMessage();
                    setTimeToLive();
                    
					// Called for its effect on the panel; its return value is not used here.
					m_messagePanel.getMessageProperties();
                    producerNode.sendMessage(msg, msg.getJMSDeliveryMode(), msg.getJMSPriority(), ttl);                    
                    setDestination();
                } catch (JMSException jmsobjE) {
                    producerNode.m_parent.getTestClient().displayException(jmsobjE);
                }
                //set it back to default cursor when we are done with critical section
                producerNode.m_parent.getTestClient().cancelHourGlass();
            }
        }

        /**
         * Resets the panel and the three send settings. Setting ttl to 0 here lasts only until the
         * next send, because setTimeToLive parses the text field again.
         */
        final class OnClear implements ActionListener {
            public void actionPerformed(ActionEvent event) {
				m_messagePanel.clear();
                priorityComboBox.setSelectedIndex(4);
                deliveryModeComboBox.setSelectedIndex(0);
                timeToLive.setText("0"); // use 0 to represent 24 hours
                ttl = 0;
            }
        }
            
        /**
         * Writes the message's JMS destination text into row 0, column 1 of the field table; it
         * runs after sendMessage, so it shows whatever destination the message holds once sent.
         */
        private void setDestination()
        {
			try
			{
				m_messagePanel.fieldsModel.setValueAt(m_messagePanel.getMessage().getJMSDestination().toString(), 0, 1);
				m_messagePanel.fieldsModel.fireTableCellUpdated(0, 1);
			}
			catch(JMSException e)
			{
				producerNode.m_parent.getTestClient().displayException(e);
			}
        }
            
        /**
         * Writes the selected delivery-mode string into row 1, column 1 and fires a cell update so
         * the table view redraws that cell; setPriority does the same for row 9.
         */
        final void setDelivery() {
            m_messagePanel.fieldsModel.setValueAt(deliveryModeComboBox.getSelectedItem(), 1, 1);
            m_messagePanel.fieldsModel.fireTableCellUpdated(1, 1);
        }

        final void setPriority() {
            m_messagePanel.fieldsModel.setValueAt(priorityComboBox.getSelectedItem(), 9, 1);
            m_messagePanel.fieldsModel.fireTableCellUpdated(9, 1);
        }

        /**
         * Example: "5000" gives a ttl of 5000 and an expiry 5 seconds after the timestamp in row
         * 3. "abc" fails to parse, so the field is reset to "0" and ttl becomes 86,400,000; "0"
         * also becomes 86,400,000. The same Date fills row 3 and is the base for row 8, so the two
         * values are exactly ttl apart.
         */
        private void setTimeToLive() {
            try {
                ttl = Long.parseLong(timeToLive.getText());
            } catch (NumberFormatException nfE) {
                timeToLive.setText("0");
                ttl = 24 * 60 * 60 * 1000; // default to 24 hours
            }

            Date currentDate = new Date();
            m_messagePanel.fieldsModel.setValueAt(currentDate, 3, 1);
            m_messagePanel.fieldsModel.fireTableCellUpdated(3, 1);

            if (ttl == 0)
                ttl = 24 * 60 * 60 * 1000; // default to 24 hours
            Date expirationDate = new Date(currentDate.getTime() + ttl);
            m_messagePanel.fieldsModel.setValueAt(expirationDate, 8, 1);
            m_messagePanel.fieldsModel.fireTableCellUpdated(8, 1);
        }
    }
}
