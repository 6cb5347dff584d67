package com.bradetec.mq.gui.config.acceptors.protocols;

import com.bradetec.ma.gui.config.propsheets.JConfigDialog;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.mq.gui.config.acceptors.AcceptorsPlugin;
import com.bradetec.mx.config.IAttributeDescription;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

/**
 * Dialog used for editing the attributes of the URLJMSSendOne protocol.
 */
public class JURLJMSSendOneDialog extends JURLDirectBaseDialog {
	
    JTextField m_url = new JTextField();
    JCheckBox m_duplicate = new JCheckBox();
	
    JPartitionPanel m_main = null;

    /**
     * Constructor
     * @param parent the parent dialog
     * @param data the configuration for this protocol
     */
	public JURLJMSSendOneDialog(JConfigDialog parent, IAttributeDescription data)
	{
		this(parent, "broker.acceptor.protocol.direct.url.send.one-way", data);
	}

    /**
     * Constructor used when inheriting.
     * @param parent the parent dialog
     * @param title the title for this dialog
     * @param data the configuration for this protocol
     */	
	public JURLJMSSendOneDialog(JConfigDialog parent, String title, IAttributeDescription data)
	{
		super(parent, title, data);
		// Marks the access settings as JMS mode; subclasses using the title constructor inherit
		// this.
		m_access.setJMS(true);
	}
	
	/* (non-Javadoc)
	 * @see com.bradetec.mq.gui.config.acceptors.protocols.JURLDirectBaseDialog#initUI()
	 */
	public void initUI() throws Exception
	{
		super.initUI();
		// The main panel is kept so subclasses can append rows to it through getMainPanel after
		// this initUI returns.
		m_main = makeMainPanel();

		insertTabPanel("General", JPartitionPanel.wrap(m_main), 0);
		getTabbedPane().setSelectedIndex(0);
	}

	/* (non-Javadoc)
	 * @see com.bradetec.mq.gui.config.acceptors.protocols.JURLDirectBaseDialog#initForm()
	 */
	public void initForm() throws Exception
	{
		super.initForm();

		// JTextField Adapter
		createJTextFieldAdapter(AcceptorsPlugin.DIRECT_URL_URL, m_url, new URLExtensionSlashConverter());
		// Duplicate detection is a JMS send option and has no counterpart in the direct send
		// dialog.
		createJCheckBoxAdapter(AcceptorsPlugin.URL_DUPLICATE_DETECT, m_duplicate, null);

		// JComboBox adapters
		createJComboBoxAdapter(AcceptorsPlugin.DIRECT_URL_USER, m_user, null);

		handleUserChanges(m_user);
	}
	
	private JPartitionPanel makeMainPanel()
	{
		JPartitionPanel  comp = new JPartitionPanel("");

		// Delivery options
		comp.addRow(getResourceLabel(AcceptorsPlugin.DIRECT_URL_URL, "broker.acceptor.protocol.url.direct.url_extension"), m_url);
		comp.addRow(getResourceLabel(AcceptorsPlugin.DIRECT_URL_USER, "broker.acceptors.protocol.url.user"), m_user);
		comp.addRow(getResourceLabel(AcceptorsPlugin.URL_DUPLICATE_DETECT, "broker.acceptors.protocol.url.duplicate_detection"), m_duplicate);

		return comp;
	}

	protected JPartitionPanel getMainPanel()
	{
		return m_main;
	}
}
