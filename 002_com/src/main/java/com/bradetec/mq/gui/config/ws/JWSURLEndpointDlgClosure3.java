/*
 * Runs the multi-topic builder for the endpoint dialog. It opens a helper dialog, seeded from the
 * destination name field when that field has text, and writes the built topic's name back into the
 * same field.
 */
package com.bradetec.mq.gui.config.ws;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.util.JMultiTopicHelperDialog;

import javax.jms.Topic;

import progress.message.jclient.DestinationFactory;
import progress.message.jclient.MultiTopic;

class JWSURLEndpointDlgClosure3 implements Runnable
{

    private final JWSURLEndpointDlg.MultiTopicBuilderAction action;

    JWSURLEndpointDlgClosure3(JWSURLEndpointDlg.MultiTopicBuilderAction action) {
        this.action = action;
    }

    public void run()
    {
        JMultiTopicHelperDialog dlg = null;
        String name = this.action.endpointDlg.m_destName.getText();
        // A null or empty name opens a blank helper. Otherwise the text is first turned into a
        // Topic that pre-fills the helper.
        if (name == null || name.length() == 0)
        {
            dlg = new JMultiTopicHelperDialog(this.action.endpointDlg, 2);
        }
        else
        {
            Topic mtopic = null;
            try
            {
                mtopic = DestinationFactory.createTopic(name);
                dlg = new JMultiTopicHelperDialog(this.action.endpointDlg, false, mtopic, 2);
            }
            catch (Exception ex)
            {
                // If topic creation fails, the error is reported and the helper is never shown.
                MgmtConsole.getMgmtConsole().notifyMessage(4, "Unable to construct Topic instance.", ex, true);
                return;
            }
        }
        dlg.setVisible(true);
        // Any non-zero close command leaves the destination field unchanged.
        if (dlg.getCloseCommand() != 0)
        {
            return;
        }
        MultiTopic topic = dlg.getResult();
        this.action.endpointDlg.m_destName.setText(topic.getTopicName());
    }
}
