package com.bradetec.mq.gui.config.acceptors.protocols;

import com.bradetec.ma.gui.config.propsheets.JConfigDialog;
import com.bradetec.mq.gui.config.acceptors.AcceptorsPlugin;
import com.bradetec.mx.config.IAttributeDescription;

import javax.swing.JTextField;

import modelobjects.framework.LongToStringConverter;

/**
 * Dialog used for editing the attributes of the URLJMSSendReply protocol.
 */
public class JURLJMSSendReplyDialog extends JURLJMSSendOneDialog {
	
    JTextField m_timeout = new JTextField();

    /**
     * Constructor.
     * @param parent the parent dialog
     * @param data the configuration for this protocol
     */
    public JURLJMSSendReplyDialog(JConfigDialog parent, IAttributeDescription data)
    {
        super(parent, "broker.acceptor.protocol.direct.url.send.content-reply", data);
    }
	
    /* (non-Javadoc)
     * @see com.bradetec.mq.gui.config.acceptors.protocols.JURLJMSSendOneDialog#initUI()
     */
    public void initUI() throws Exception
    {
		super.initUI();
	
		String seconds = getResourceUnit("seconds");
		// The timeout row goes at the end of the General panel built by the parent.
		getMainPanel().addRow(getResourceLabel(AcceptorsPlugin.DIRECT_URL_TIMEOUT, "broker.acceptors.protocol.url.timeout"), m_timeout, seconds);
    }
	
    /* (non-Javadoc)
     * @see com.bradetec.mq.gui.config.acceptors.protocols.JURLJMSSendOneDialog#initForm()
     */
    public void initForm() throws Exception
    {
		super.initForm();
	
		// JTextField Adapter
		createJTextFieldAdapter(AcceptorsPlugin.DIRECT_URL_TIMEOUT, m_timeout, new LongToStringConverter());
    }
}
