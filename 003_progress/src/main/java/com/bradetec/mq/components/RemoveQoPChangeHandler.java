package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;

import java.io.IOException;

import progress.message.broker.AgentRegistrar;

/**
 *          This class removes the security bean QOP.
 *
 */
public class RemoveQoPChangeHandler implements IAttributeChangeHandler
    {

    /**
     * The name of the topic/destination for the QoP.
     */     
    private String          m_resourceName               = null;

    /**
     * Constructor
     * 
     * @param   resourceName
     */
    public RemoveQoPChangeHandler(String resourceName)
        {

        m_resourceName               = resourceName;

        }

    
    /**
     * This method is called when the QoP itself is deleted.
     */
    public void itemDeleted( )
        {

        try
            {
            // A failed removal is ignored, and the handler forgets the resource anyway.
            AgentRegistrar.getAgentRegistrar().getSecurityBean().delQOP(m_resourceName);
            }
        catch (IOException ioe) {}
        
        // Cleared so a handler is used for one deletion only.
        m_resourceName               = null;
            
        }

    /**
     * This method provides no change abilities, therefore it is empty.
     */
    public void itemModified( Object newValue )
        {

        //empty method

        }

    }
