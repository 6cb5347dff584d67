/*
 * Builds and binds a two-tab editor for a one-way URL send protocol. initUI lays out a General tab
 * of delivery settings and an Undelivered tab, and initForm then fills the delivery choices and
 * passes each widget with its attribute key to the adapter helpers. A browse button beside the
 * destination name opens a topic helper dialog, and it is enabled only while the destination type
 * combo is at index 1. The destination-type listener added in initForm dereferences the browse
 * button that initUI creates, so initUI has to run before that listener can fire.
 */
package com.bradetec.mq.gui.config.acceptors.protocols;

import com.bradetec.ma.gui.config.propsheets.JConfigDialog;
import com.bradetec.ma.gui.util.JBrowseButton;
import com.bradetec.ma.gui.util.JMultiTopicHelperDialog;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.mq.gui.config.acceptors.AcceptorsPlugin;
import com.bradetec.mx.config.IAttributeDescription;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import modelobjects.framework.IntToStringConverter;
import modelobjects.framework.LongToStringConverter;
import modelobjects.framework.MultipleAspectDependentEditRule;
import modelobjects.framework.model.ModelAspectId;
import modelobjects.framework.swing.JComboBoxAdapter;
import modelobjects.framework.swing.JTextFieldAdapter;

import progress.message.jclient.DestinationFactory;

/**
 * Dialog used for editing the attributes of the URLDirectSendOne protocol.
 */
public class JURLDirectSendOneDialog extends JURLDirectBaseDialog {
	
    JTextField m_url = new JTextField();
    JTextField m_destName = new JTextField();
    JComboBox m_destType = new JComboBox();
    JCheckBox m_preserve = new JCheckBox();
    JCheckBox m_notify = new JCheckBox();
    JTextField m_undlDestName = new JTextField();
    JComboBox m_delivery = new JComboBox();
    JTextField m_priority = new JTextField();
    JComboBox m_undlDestType = new JComboBox();
    JTextField m_live = new JTextField();
    /**
     * Null until makeMainPanel creates it; enableTBButton dereferences it.
     */
    JButton m_btnDestName = null;
    /**
     * The General panel is kept unwrapped so getMainPanel can hand it to subclasses, which add
     * rows after initUI; it is null before initUI runs.
     */
    JPartitionPanel m_main = null;
	
    /**
     * Constructor.
     * @param parent the parent dialog
     * @param data the configuration for this protocol
     */
	public JURLDirectSendOneDialog(JConfigDialog parent, IAttributeDescription data)
	{
		// The title is passed as a resource key string; subclasses call the three-argument
		// constructor to supply their own key.
		this(parent, "broker.acceptor.protocol.direct.url.send.one-way", data);
	}

    /**
     * Constructor when inheriting.
     * @param parent the parent dialog
     * @param title the title for this dialog 
     * @param data the configuration for this protocol
     */
	public JURLDirectSendOneDialog(JConfigDialog parent, String title, IAttributeDescription data)
	{
		super(parent, title, data);
	}
	
	/* (non-Javadoc)
	 * @see com.bradetec.mq.gui.config.acceptors.protocols.JURLDirectBaseDialog#initUI()
	 */
	public void initUI() throws Exception
	{
		super.initUI();
		// The panel is stored in m_main before being wrapped, so getMainPanel returns this panel
		// rather than the wrapper.
		m_main = makeMainPanel();

		insertTabPanel("General", JPartitionPanel.wrap(m_main), 0);
		insertTabPanel("Undelivered", JPartitionPanel.wrap(makeUndeliveredPanel()), 1);
		getTabbedPane().setSelectedIndex(0);
	}

	/* (non-Javadoc)
	 * @see com.bradetec.mq.gui.config.acceptors.protocols.JURLDirectBaseDialog#initForm()
	 */
	public void initForm() throws Exception
	{
		super.initForm();
		// Re-evaluates the browse button on every change of destination type, keeping it in step
		// with the initial state set in makeMainPanel.
		m_destType.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				enableTBButton(m_destType.getSelectedIndex() == 1);
			}
		});

		// The delivery combo is filled from its attribute's string enumeration here, before its
		// adapter is created below.
		m_delivery.setModel(new DefaultComboBoxModel(getStringEnumeration(AcceptorsPlugin.DIRECT_URL_DELIVERY)));

		// Adapters
		createJComboBoxAdapter(AcceptorsPlugin.DIRECT_URL_DEST_TYPE, m_destType, null);
		createJTextFieldAdapter(AcceptorsPlugin.DIRECT_URL_DEST_NAME, m_destName, null);
		createJComboBoxAdapter(AcceptorsPlugin.DIRECT_URL_USER, m_user, null);
		// The URL extension goes through URLExtensionSlashConverter, so the field shows the
		// extension without the leading slash that the stored value keeps; priority and live use
		// int and long converters.
		createJTextFieldAdapter(AcceptorsPlugin.DIRECT_URL_URL, m_url, new URLExtensionSlashConverter());
		createJComboBoxAdapter(AcceptorsPlugin.DIRECT_URL_DELIVERY, m_delivery, null);
		createJTextFieldAdapter(AcceptorsPlugin.DIRECT_URL_PRIORITY, m_priority, new IntToStringConverter());
		createJTextFieldAdapter(AcceptorsPlugin.DIRECT_URL_LIVE, m_live, new LongToStringConverter());
		createJCheckBoxAdapter(AcceptorsPlugin.DIRECT_URL_NOTIFY, m_notify, null);
		createJCheckBoxAdapter(AcceptorsPlugin.DIRECT_URL_PRESERVE, m_preserve, null);

		// The rule watches only the preserve aspect and is given the values TRUE and null. The two
		// undelivered-destination adapters built next are created directly with the framework
		// constructors, which is the only place this rule is passed.
		MultipleAspectDependentEditRule editRule
			= new MultipleAspectDependentEditRule(getMediator(),
				new ModelAspectId[] { ModelAspectId.forName(AcceptorsPlugin.DIRECT_URL_PRESERVE.toString()) },
				new Object[] { Boolean.TRUE, null });

		new JComboBoxAdapter(getModelAspectId(AcceptorsPlugin.DIRECT_UNDELIVERED_URL_DEST_TYPE), m_undlDestType, editRule, null, getEditForm().getModelEditMediator());
		new JTextFieldAdapter(getModelAspectId(AcceptorsPlugin.DIRECT_UNDELIVERED_URL_DEST_NAME), m_undlDestName, editRule, null, getEditForm().getModelEditMediator());

		// Called only after the user combo's adapter exists.
		handleUserChanges(m_user);
	}
	
	private JPartitionPanel makeMainPanel()
	{
		JPartitionPanel  comp = new JPartitionPanel("");

		String milliSeconds = getResourceUnit("milli-seconds");
		// The same enumeration feeds this destination type combo and, with "URL" removed, the
		// undelivered type combo.
		String[] destTypes = getStringEnumeration(AcceptorsPlugin.DIRECT_URL_DEST_TYPE);

		// Delivery options
		m_destType.setModel(new DefaultComboBoxModel(destTypes));
		m_btnDestName = new JBrowseButton();
		m_btnDestName.addActionListener(new OnTB());
		
		comp.addRow(getResourceLabel(AcceptorsPlugin.DIRECT_URL_URL, "broker.acceptor.protocol.url.direct.url_extension"), m_url);
		comp.addRow(getResourceLabel(AcceptorsPlugin.DIRECT_URL_DEST_TYPE, "broker.acceptor.protocol.url.direct.dest-type"), m_destType);
		// The destination name row holds the text field and the browse button side by side.
		comp.addRow(getResourceLabel(AcceptorsPlugin.DIRECT_URL_DEST_NAME, "broker.acceptor.protocol.url.direct.dest-name"), new JComponent[]{m_destName, m_btnDestName});
		comp.addRow(getResourceLabel(AcceptorsPlugin.DIRECT_URL_USER, "broker.acceptor.protocol.url.direct.username"), m_user);
		comp.addRow(getResourceLabel(AcceptorsPlugin.DIRECT_URL_DELIVERY, "broker.acceptor.protocol.url.direct.delivery"), m_delivery);
		comp.addRow(getResourceLabel(AcceptorsPlugin.DIRECT_URL_PRIORITY, "broker.acceptor.protocol.url.direct.priority"), m_priority);
		comp.addRow(getResourceLabel(AcceptorsPlugin.DIRECT_URL_LIVE, "broker.acceptor.protocol.url.direct.time-to-live"), m_live, milliSeconds);

		// Sets the initial enable state from the selection at build time; the listener in initForm
		// keeps it current afterwards.
		enableTBButton(m_destType.getSelectedIndex() == 1); // Topic
		return comp;
	}

	private void enableTBButton(boolean flag)
	{
		m_btnDestName.setEnabled(flag);
	}

	private JPanel makeUndeliveredPanel()
	{
		JPartitionPanel  comp = new JPartitionPanel("");

		String[] destTypes = getStringEnumeration(AcceptorsPlugin.DIRECT_URL_DEST_TYPE);
		// The undelivered type combo offers every destination type except the exact string "URL".
		String[] urlTypes = filteredOut("URL", destTypes);

		// Undelivered options
		m_undlDestType.setModel(new DefaultComboBoxModel(urlTypes));
		comp.addRow(getResourceLabel(AcceptorsPlugin.DIRECT_URL_NOTIFY, "broker.acceptor.protocol.url.direct.undelivered.notify"), m_notify);
		comp.addRow(getResourceLabel(AcceptorsPlugin.DIRECT_URL_PRESERVE, "broker.acceptor.protocol.url.direct.undelivered.preserve"), m_preserve);
		comp.addRow(getResourceLabel(AcceptorsPlugin.DIRECT_UNDELIVERED_URL_DEST_NAME, "broker.acceptor.protocol.url.direct.dest-name"), m_undlDestName);
		comp.addRow(getResourceLabel(AcceptorsPlugin.DIRECT_UNDELIVERED_URL_DEST_TYPE, "broker.acceptor.protocol.url.direct.dest-type"), m_undlDestType);

		return comp;
	}

	// override
	public boolean isUserAuthenticated()
	{
		// True only when m_userChanged is set and the user combo's editor item is exactly
		// "AUTHENTICATED"; the comparison is case-sensitive.
		return m_userChanged && m_user.getEditor().getItem().equals("AUTHENTICATED");
	}

	protected JPartitionPanel getMainPanel()
	{
		// Returns null before initUI; JURLDirectSendReplyDialog calls this after super.initUI() to
		// append its timeout row.
		return m_main;
	}
	
	/**
	 * Returns a new array holding, in their original order, the entries not equal to name, so
	 * every match is dropped. For example, name "URL" with {"A","URL","B","URL"} gives {"A","B"},
	 * and an empty input gives an empty array.
	 */
	private String[] filteredOut(String name, String[] destTypes)
	{
		ArrayList array = new ArrayList();
		for (int i = 0; i < destTypes.length; i++) {
			if (!destTypes[i].equals(name)) {
				array.add(destTypes[i]);
			}
		}
		return (String[]) array.toArray(new String[0]);
	}

	/**
	 * Browse-button handler that seeds the topic helper with the current destination name and
	 * writes the chosen topic name back.
	 */
	final class OnTB implements ActionListener
	{
		public void actionPerformed(ActionEvent ae) 
		{ 
			// A JMSException from creating the topic or reading the result ends the action without
			// changing the field.
			try {
				Topic dest = null;
				// An empty field passes a null topic to the helper instead of creating one from
				// "".
				if (m_destName.getText().length() > 0) {
					dest = DestinationFactory.createTopic(m_destName.getText());
				}
				JMultiTopicHelperDialog tbDialog = new JMultiTopicHelperDialog(JURLDirectSendOneDialog.this, false, dest, 2);
			
				tbDialog.pack();
				tbDialog.setResizable(false);
				tbDialog.setVisible(true);
				// The result is read after setVisible returns; the field is updated only when
				// getCloseCommand() is 0 and is otherwise left unchanged.
				if (tbDialog.getCloseCommand() == 0) {
					m_destName.setText(tbDialog.getResult().getTopicName());
				}
			}
			catch (JMSException jmse) {
			}
		} 
	}
}
