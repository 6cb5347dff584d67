/*
 * Adds an SSL tab and additional parameter fields to the shared acceptor dialog for TCP/SSL
 * acceptors.
 */
package com.bradetec.mq.gui.config.acceptors;

import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.mx.config.IConfigType;

import javax.swing.JPanel;

public class JAcceptorsTCPSDialog extends JAcceptorsBaseDialog
{
	public JAcceptorsTCPSDialog( JMAFrame parent, IConfigType configType )
	{
		super(parent, "broker.acceptors.tcps", configType, new String[] {"tcp", "ssl"});		
		m_ssl = new SSLPanel(this);
	}
	
	public void initUI() throws Exception
	{
		super.initUI();
		m_ssl.initUI();
		addTabPanel("SSL", m_ssl);
	}
	
	protected JPanel makeParametersPanel()
	{
		JPanel pnl = super.makeParametersPanel();
		
		// Requires the base parameters panel to be a JPartitionPanel.
		addAdditionalParameters((JPartitionPanel)pnl);
		
		return pnl;
	}
	
	public void initForm() throws Exception 
	{
		super.initForm();
		// Fills the additional parameters after the base form and before the SSL panel.
		initAdditionalParameters();		
		m_ssl.initForm();
	}
	
	protected void maCleanup()
	{
		m_ssl.cleanup();
	}
	
	SSLPanel m_ssl;
}
