/*
 * Configures HTTP direct routes for JMS. It passes false for content reply, so the base dialog
 * builds no content-reply checkbox or tab toggling, and it adds only Oneway and Advanced tabs
 * after General. It enables proxy override validation and binds the two oneway fields as integers.
 */
package com.bradetec.mq.gui.config.routes;

import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.mx.config.IAttributeDescription;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import modelobjects.framework.IntToStringConverter;

public class JJMSDirectDialog extends JDirectBaseDialog
{
	JTextField m_replytimeout = new JTextField();
	JTextField m_replyretries = new JTextField();	

	public JJMSDirectDialog(JMAFrame parent, IAttributeDescription md)
	{
		// With content reply off, isContentReplySupported returns false, so the validator never
		// reads the content-reply aspect.
		super( parent, md, false );
        m_hasProxyOverride = true;

	}

    public void initUI() throws Exception
	{
		setTitle( super.getTitle() + " - HTTP Direct for JMS" );
		super.initUI();
		// makeOnewayPanel's result is wrapped again here before it becomes a tab.
		addTabPanel("Oneway",JPartitionPanel.wrap(makeOnewayPanel()));
		addTabPanel("Advanced",makeAdvancedPanel());
	}


	public void initForm() throws Exception
	{
		super.initForm();
		initJMSDirectPanelAdapters();
	}


	private JPanel makeOnewayPanel() 
	{
		JPartitionPanel p = new JPartitionPanel(true, 
				"p",
				null, 0, 0, 0 );
		// The same resource key as the base UNIT_SECS constant.
		String secs = getResourceUnit("seconds");
		
		JLabel lTime = getResourceLabel( DefinitionsPlugin.ONEWAY_REPLY_TIMEOUT ,"definition.oneway.timeout" );
		JLabel lRetr = getResourceLabel( DefinitionsPlugin.ONEWAY_REPLY_RETRIES, "definition.oneway.retries" );
		
		JPartitionPanel outbPanel = new JPartitionPanel( "Parameters");
		outbPanel.addRow( 
			lTime,
			m_replytimeout,
			secs
			);
		outbPanel.addRow( 
			lRetr,
			m_replyretries
			);
		
		p.add( outbPanel);
		return p;
	}
	private JPanel makeAdvancedPanel()	throws Exception
	{
		return JPartitionPanel.wrap(m_panelProxyOverrides);
	}


	private void initJMSDirectPanelAdapters() 
	{
		createJTextFieldAdapter(DefinitionsPlugin.ONEWAY_REPLY_TIMEOUT,m_replytimeout,new IntToStringConverter() );
		createJTextFieldAdapter(DefinitionsPlugin.ONEWAY_REPLY_RETRIES,m_replyretries,new IntToStringConverter() );
		// The proxy override panel was created in the base initUI and is set up here during
		// initForm.
		m_panelProxyOverrides.initGui();
	}

		
}
