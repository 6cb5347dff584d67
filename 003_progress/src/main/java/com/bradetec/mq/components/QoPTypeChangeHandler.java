package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;

import java.io.IOException;

import progress.message.broker.AgentRegistrar;
import progress.message.zclient.QOP;
import progress.message.zclient.SecurityLogic;
import progress.message.broker.Config;

/**
 * Applies a change of the QOP attribute of one quality-of-protection setting: the security bean
 * gets the new quality (NONE, INTEGRITY or PRIVACY) for the setting's subject.
 */
public class QoPTypeChangeHandler implements IAttributeChangeHandler
{
    /**
     * The security subject the QoP applies to.
     */
    private String m_subjectName = null;

    public QoPTypeChangeHandler(String subjectName)
    {
        m_subjectName = subjectName;
    }

    public void itemModified(Object newValue)
    {
        // A null value, such as a deleted QOP attribute, leaves the current quality in place.
        if (newValue == null || m_subjectName == null)
            return;

        String qopName = (String) newValue;
        int qopType;
        // Names are compared ignoring case, so "privacy" counts as PRIVACY.
        if (qopName.equalsIgnoreCase("NONE"))
            qopType = SecurityLogic.QOP_NONE;
        else if (qopName.equalsIgnoreCase("INTEGRITY"))
            qopType = SecurityLogic.QOP_INTEGRITY;
        else if (qopName.equalsIgnoreCase("PRIVACY"))
            qopType = SecurityLogic.QOP_PRIVACY;
        else
            return; // not a quality the broker knows

        try
        {
            AgentRegistrar.getAgentRegistrar().getSecurityBean().setQOP(m_subjectName, new QOP(qopType));
        }
        catch (IOException ioe)
        {
            // The failure is only logged, not rethrown to the caller.
            BrokerComponent.getComponentContext().logMessage(
                "Failed to change the quality of protection of " + m_subjectName, ioe, Config.WARNING);
        }
    }

    /**
     * Removal of the QoP setting is handled by RemoveQoPChangeHandler.
     */
    public void itemDeleted()
    {
    }
}
