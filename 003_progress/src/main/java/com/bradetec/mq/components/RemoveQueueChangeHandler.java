package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;

import progress.message.broker.AgentQueueProcessor;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;

/**
 *          This class removes a queue from the Broker.
 *
 */
public class RemoveQueueChangeHandler implements IAttributeChangeHandler
    {

    /**
     * The broker.
     */     
    private Broker          m_broker                = null;
    
    /**
     * The name of the queue.
     */     
    private String          m_qname                 = null;
    
    /**
     * The attributes holder containing the queue.
     */     
    private AttributesHolder         m_attributesHolder         = null;
    

    /**
     * Constructor
     * 
     * @param   broker
     * @param   qname
     * @param   attributesHolder
     */
    public RemoveQueueChangeHandler(Broker broker,
                                    String qname,
                                    AttributesHolder attributesHolder)
        {

        m_broker                = broker;
        m_qname                 = qname;
        m_attributesHolder      = attributesHolder;

        }

    
    /**
     * This method is called when the queue itself is deleted.
     */
    public void itemDeleted( )
        {
            
        // only while the broker is running
        if(m_broker.getState() != 3)
            {
            // Outside state 3 the queue and its attribute set are both left in place.
            return;
            }
        AgentQueueProcessor aqp = AgentRegistrar.getAgentRegistrar().getQueueProc();
        // The queue is removed from the broker first, then its attribute set is dropped from the
        // holder.
        aqp.removeAdministrativelyCreatedQueue(m_qname);
        
        m_attributesHolder.removeQueueAttributeSet(m_qname);

        // Clearing these makes a second itemDeleted call fail instead of removing the queue twice.
        m_broker                = null;
        m_attributesHolder      = null;
            
        }

    /**
     * This method provides no change abilities, therefore it is empty.
     */
    public void itemModified( Object newValue )
        {

        //empty method

        }


    }
