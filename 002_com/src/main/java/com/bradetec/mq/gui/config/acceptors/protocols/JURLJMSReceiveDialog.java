/*
 * Builds and binds an editor for a receive protocol with a single General tab holding the URL
 * extension and user fields. The constructor switches m_access to JMS once the base constructor
 * has run. initForm binds the extension through URLExtensionSlashConverter, so the field omits the
 * leading slash that the stored value carries, then binds the user combo and passes it to
 * handleUserChanges.
 */
package com.bradetec.mq.gui.config.acceptors.protocols;

import com.bradetec.ma.gui.config.propsheets.JConfigDialog;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.mq.gui.config.acceptors.AcceptorsPlugin;
import com.bradetec.mx.config.IAttributeDescription;

import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Dialog used for editing the attributes of the URLJMSReceive protocol.
 */
public class JURLJMSReceiveDialog extends JURLDirectBaseDialog {
	
    JTextField m_url = new JTextField();

    /**
     * Constructor.
     * @param parent the parent dialog
     * @param data the configuration for this protocol
     */
	public JURLJMSReceiveDialog(JConfigDialog parent, IAttributeDescription data)
	{
		super(parent, "broker.acceptor.protocol.direct.url.receive", data);
		// Set after super(...) returns, so any work the base constructor does happens before this
		// JMS flag is applied.
		m_access.setJMS(true);
	}
	
	/* (non-Javadoc)
	 * @see com.bradetec.mq.gui.config.acceptors.protocols.JURLDirectBaseDialog#initUI()
	 */
	public void initUI() throws Exception
	{
		super.initUI();

		insertTabPanel("General", JPartitionPanel.wrap(makeMainPanel()), 0);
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

		// JComboBox adapters
		createJComboBoxAdapter(AcceptorsPlugin.DIRECT_URL_USER, m_user, null);

		// Called only once the user combo's adapter exists.
		handleUserChanges(m_user);
	}
	
	private JPanel makeMainPanel()
	{
		JPartitionPanel  comp = new JPartitionPanel("");

		comp.addRow(getResourceLabel(AcceptorsPlugin.DIRECT_URL_URL, "broker.acceptor.protocol.url.direct.url_extension"), m_url);
		comp.addRow(getResourceLabel(AcceptorsPlugin.DIRECT_URL_USER, "broker.acceptors.protocol.url.user"), m_user);

		return comp;
	}
}
