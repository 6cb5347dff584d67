package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;

import java.io.IOException;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;

/**
 *          This class removes the security bean group.
 *
 */
public class RemoveGroupChangeHandler implements IAttributeChangeHandler
    {

    /**
     * The name of the group.
     */     
    private String          m_groupname               = null;
    /**
     * The broker is shared by every handler of this class and set only once through init.
     */
    private static volatile Broker s_broker = null;
    private static final Object BROKER_LOCK_OBJ = new Object();         

    /**
     * Sets the broker once for all handlers.
     * 
     * @param   broker
     */
    public static void init (Broker broker) {
        // Double-checked locking on a volatile field means only the first init call sets the
        // broker; later calls are ignored.
        if (s_broker == null) {
            synchronized (RemoveGroupChangeHandler.BROKER_LOCK_OBJ) {
                if (s_broker == null) {
                    s_broker = broker; 
                }
            }
        }
    }

    /**
     * Constructor
     * 
     * @param   groupname
     */
    public RemoveGroupChangeHandler(String groupname)
        {

        m_groupname               = groupname;

        }

    
    /**
     * This method is called when the group itself is deleted.
     */
    public void itemDeleted( )
        {
        // only while the broker is running
        if (s_broker.getState() != 3) {
            // Requires that init ran before any deletion; a null broker throws here. Outside state
            // 3 the deletion is dropped, not deferred.
            return;
        }

        try
            {
            // A failed group removal is ignored, and the name is cleared in any case.
            AgentRegistrar.getAgentRegistrar().getSecurityBean().delGroup( m_groupname );
            }
        catch (IOException ioe) {}
       
        m_groupname               = null;
            
        }

    /**
     * This method provides no change abilities, therefore it is empty.
     */
    public void itemModified( Object newValue )
        {

        //empty method

        }

    }
