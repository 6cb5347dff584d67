package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;

import java.io.IOException;

import progress.message.broker.AgentRegistrar;

/**
 *          This class removes the security bean user.
 *
 */
public class RemoveUserChangeHandler implements IAttributeChangeHandler
    {


    /**
     * The name of the user.
     */     
    private String          m_username               = null;

    /**
     * Constructor
     * 
     * @param   username
     */
    public RemoveUserChangeHandler(String username)
        {

        m_username               = username;

        }

    
    /**
     * This method is called when the user itself is deleted.
     */
    public void itemDeleted( )
        {

        try
            {
            // A failed user removal is ignored, and the handler still forgets the name.
            AgentRegistrar.getAgentRegistrar().getSecurityBean().delUser( m_username );
            }
        catch (IOException ioe) {}
        
        // Cleared so that the handler acts on one deletion only.
        m_username               = null;
            
        }

    /**
     * This method provides no change abilities, therefore it is empty.
     */
    public void itemModified( Object newValue )
        {

        //empty method

        }

    }
