package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;

import progress.message.broker.AgentRegistrar;
import progress.message.zclient.ProgressPasswordUser;
import progress.message.broker.Config;

/**
 * Applies a change of one user's PASSWORD attribute: the security bean gets the user again with
 * the new password. Removal of the user is handled by RemoveUserChangeHandler.
 */
public class UserPasswordChangeHandler implements IAttributeChangeHandler
{
    /**
     * Replaced only after the security bean accepts the new user, so a failed change leaves the
     * previous user in place.
     */
    private ProgressPasswordUser m_user;

    public UserPasswordChangeHandler(ProgressPasswordUser user, AttributesHolder attributesHolder)
    {
        m_user = user;
    }

    public void itemModified(Object newValue)
    {
        // With no new value or no user there is nothing to apply.
        if (newValue == null || m_user == null)
            return;

        // the password is stored in its encoded form, as read at start-up
        ProgressPasswordUser user = new ProgressPasswordUser(m_user.getName(), (byte[]) newValue);
        try
        {
            AgentRegistrar.getAgentRegistrar().getSecurityBean().setUser(user);
            m_user = user;
        }
        catch (Exception e)
        {
            BrokerComponent.getComponentContext().logMessage(
                "Failed to change the password of user " + m_user.getName(), e, Config.WARNING);
        }
    }

    public void itemDeleted()
    {
    }
}
