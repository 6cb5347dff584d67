/*
 * Deletes the rule for one topic from the registrar's GSManager when the config item is deleted.
 * The topic is captured at construction and passed to deleteRule, and modifications are ignored.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.gs.GSManager;

/**
 *          This class deletes a GSRule.
 *
 */
public class RemoveGSRuleChangeHandler implements IAttributeChangeHandler
    {

    /**
     * The topic of the rule.
     */     
    private String          m_topic               = null;

    /**
     * Constructor.
     * 
     * @param   topic
     */
    public RemoveGSRuleChangeHandler(String topic)
        {

        m_topic               = topic;
        }
    
    public void itemDeleted( )
        {
        GSManager gm = AgentRegistrar.getAgentRegistrar().getGSManager();

        // The topic is not cleared afterwards, so a repeated deletion call passes the same topic
        // again.
        gm.deleteRule(m_topic);
        }

    /**
     * Changes to the rule are not applied here; only deletion has an effect.
     */
    public void itemModified( Object newValue )
        {
        //empty method
        }


    }
