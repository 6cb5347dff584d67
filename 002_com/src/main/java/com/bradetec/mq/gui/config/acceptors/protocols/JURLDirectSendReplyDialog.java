package com.bradetec.mq.gui.config.acceptors.protocols;

import com.bradetec.ma.gui.config.propsheets.JConfigDialog;
import com.bradetec.mq.gui.config.acceptors.AcceptorsPlugin;
import com.bradetec.mx.config.IAttributeDescription;

import javax.swing.JTextField;

import modelobjects.framework.LongToStringConverter;

/**
 * Dialog used for editing the attributes of the URLDirectSendReply protocol.
 */
public class JURLDirectSendReplyDialog extends JURLDirectSendOneDialog {
	
	JTextField m_timeout = new JTextField();

    /**
     * Constructor
     * @param parent the parent dialog
     * @param data the configuration for this protocol
     */
    public JURLDirectSendReplyDialog(JConfigDialog parent, IAttributeDescription data)
    {
        super(parent, "broker.acceptor.protocol.direct.url.send.content-reply", data);
    }
	
    /* (non-Javadoc)
     * @see com.bradetec.mq.gui.config.acceptors.protocols.JURLDirectSendOneDialog#initUI()
     */
    public void initUI() throws Exception
    {
		super.initUI();
	
		String seconds = getResourceUnit("seconds");
		// The timeout row goes at the end of the General panel, after the rows the parent built.
		getMainPanel().addRow(getResourceLabel(AcceptorsPlugin.DIRECT_URL_TIMEOUT, "broker.acceptor.protocol.url.direct.timeout"), m_timeout, seconds);
	
		// Reselects General because the parent's tab insertion may have changed the selection.
		getTabbedPane().setSelectedIndex(0);
    }
	
    /* (non-Javadoc)
     * @see com.bradetec.mq.gui.config.acceptors.protocols.JURLDirectSendOneDialog#initForm()
     */
    public void initForm() throws Exception
    {
		super.initForm();
	
		// JTextField Adapter
		createJTextFieldAdapter(AcceptorsPlugin.DIRECT_URL_TIMEOUT, m_timeout, new LongToStringConverter());
    }
	
}
