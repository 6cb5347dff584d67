package com.bradetec.mq.gui.config.acceptors;

import com.bradetec.ma.gui.config.propsheets.JConfigDialog;
import com.bradetec.ma.gui.util.BasicGuiAction;
import com.bradetec.ma.gui.util.JMADialog;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.ma.gui.util.JPasswordDialog;
import com.bradetec.ma.gui.util.ResourceManager;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**  Dialog showing the private key and letting the user set the password
  *  used to encrypt it. The key field is only editable when useKey is set.
  */
class JPrivateKeyDialog extends JMADialog
{
	public JPrivateKeyDialog( JConfigDialog parent, String privateKey, boolean useKey )
	{
		super( parent, "broker.acceptors.ssl.private_key" );
		m_useKey = useKey;
		m_privateKey = privateKey;
	}


	protected void maInitialize()
	{
		getContentPane().add( createDialogPanel() );
		// Must follow createDialogPanel, which creates m_key; when useKey is false the field stays
		// empty, so getKey then returns its empty text.
		if (m_useKey)
			m_key.setText(m_privateKey);
	}


	protected void maCleanup()
	{
	}


	protected JPanel createDialogPanel()
	{
		m_key = new JTextField (32);
		m_keyPassword = new JButton (new PasswordAction());
		
		JPartitionPanel mainPanel = new JPartitionPanel(true, "p,p,p,r", "");

		JPartitionPanel fieldsPanel = new JPartitionPanel(false, "p,r,p", null);
		// The blank panel fills the first column so the password button sits in the second.
		JPartitionPanel inlineButtonsPanel = JPartitionPanel.merge("r,p", false, 0, 0, 0,
				new JComponent[] { new JPanel(), m_keyPassword });

		String info = "To set or clear the password used to encrypt the private key, click Set Password.";
		JTextArea infoArea = new JTextArea(info);
		infoArea.setWrapStyleWord(true);
		infoArea.setLineWrap(true);
		infoArea.setBackground(getBackground());
		infoArea.setEditable(false);
		
		JLabel nameL = new JLabel(ResourceManager.getString (getClass(), new Object[] { "config", "acceptor.ssl.private_key", "label" }) + ':'); 
		// Without useKey the key is shown read-only and greyed out, with its label dimmed to
		// match.
		if (!m_useKey)
		{
			m_key.setEditable (false);
			m_key.setEnabled (false);
			nameL.setEnabled (false);
		}
		fieldsPanel.addRow(nameL, m_key);
		mainPanel.add(fieldsPanel);
		mainPanel.add(infoArea);
		mainPanel.add(inlineButtonsPanel);
		mainPanel.add(new JPanel());
		
		return mainPanel;
	}
	
	public String getKey ()
	{
		// Reads the field at call time, so it reflects any edit the user made while the key was
		// editable.
		return m_key.getText();
	}
	public String getPassword ()
	{
		// Stays null until a password dialog is closed with command 0, and keeps the last
		// confirmed value after that.
		return m_privatePassword;
	}
	protected JButton okButton;
	protected JButton cancelButton;
	private JTextField m_key;
	private JButton m_keyPassword;

	protected boolean m_useKey;
	protected String m_privateKey;
	protected String m_privatePassword;
	


	class PasswordAction extends BasicGuiAction 
	{

		public PasswordAction() 
		{
			super("password.default");
		}
		
		public void actionPerformed(final ActionEvent e) 
		{
			// Defers opening the password dialog until the current button event has finished
			// processing.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					final JPasswordDialog dialog = new JPasswordDialog(JPrivateKeyDialog.this);
					dialog.setVisible(true);
					// close command 0 means the dialog was confirmed
					if (dialog.getCloseCommand() == 0)
						m_privatePassword = dialog.getPassword();
					dialog.dispose();
				}
			});
		}
	}
}
