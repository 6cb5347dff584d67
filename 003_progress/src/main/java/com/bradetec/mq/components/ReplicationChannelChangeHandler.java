package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.NotModifiedAttException;

import progress.message.ft.ReplicationChannel;

/**
 *          Change handler for ReplicationChannel.  This object gets notified by the
 *          Config Manager API when a ReplicationChannel changes.
 *
 */

public class ReplicationChannelChangeHandler implements IAttributeChangeHandler
    {
    // our ReplicationChannel itself
    private ReplicationChannel m_rch = null;

    /**
     * Constructor
     * 
     * @param   rch  The ReplicationChannel to watch
     */
    public ReplicationChannelChangeHandler( ReplicationChannel rch )
        {
        m_rch = rch;
        }

    /**
     * This method is called when the ReplicationChannel is deleted.
     */
    public void itemDeleted()
        {
        // The channel is removed by name from the static channel registry.
        ReplicationChannel.removeChannel( m_rch.getName() );

        // Cleared, so any later itemModified call throws on the null channel.
        m_rch = null;
        }

    /**
     * This method is called when the ReplicationChannel or one of its
     * attributes changes.
     * 
     * @param   newValue  all the differences between old and new state
     */
    public void itemModified( Object newValue )
        {
        // A null delta means nothing changed.
        if ( newValue == null )
            return;
            
        // New and modified attributes go through the same setter; only deleted ones need a
        // default.
        IDeltaAttributeSet delta = (IDeltaAttributeSet)newValue;

        int len;
        String attributeName;
        
        // process any new attributes
        String[] newAttributes = delta.getNewAttributesNames();
        len =  newAttributes.length;
        attributeName = null;
        for(int i = 0; i < len; i++)
            { 
            attributeName = newAttributes[i];
            setAttribute(attributeName, delta);
            }

        // process any modified attributes
        String[] modifiedAttributes = delta.getModifiedAttributesNames();
        len =  modifiedAttributes.length;
        attributeName = null;
        for(int i = 0; i < len; i++)
            { 
            attributeName = modifiedAttributes[i];
            setAttribute(attributeName, delta);
            }

        // process any deleted attributes
        String[] deletedAttributes = delta.getDeletedAttributesNames();
        len =  deletedAttributes.length;
        attributeName = null;
        for(int i = 0; i < len; i++)
            { 
            attributeName = deletedAttributes[i];
            // Only a deleted weight is reset; deleted addresses keep their last value.
            if( attributeName.equals( "WEIGHT" ) )
                {
                // reset the weight to 1
                ReplicationChannel.setWeight( m_rch.getName(), 1 );
                }
            }
        }

    /**
     * set a particular channel attribute
     */    
    private void setAttribute( String attributeName, IDeltaAttributeSet delta )
        {
        // A weight of null or one not marked modified leaves the current weight.
        if( attributeName.equals( "WEIGHT" ) )
            {
            //    set the weight if one is given
            Integer weight;
            try
                {
                weight = (Integer)delta.getNewValue(attributeName);
                if( weight != null )
                    ReplicationChannel.setWeight( m_rch.getName(), weight.intValue() );
                }
            catch(NotModifiedAttException e)
                {
                }
            }
        else if( attributeName.equals( "PRIMARY_ADDR" ) )
            {
            //    set the host address if one is given
            String primaryAddr;
            try
                {
                primaryAddr = (String)delta.getNewValue(attributeName);
                // Blank addresses are ignored, so an address can't be cleared through a change.
                if( (primaryAddr != null) && (primaryAddr.trim().length() > 0) )
                    {
                    // True selects the primary acceptor address, false the backup one.
                    ReplicationChannel.setAcceptorAddress( m_rch.getName(), primaryAddr, true );
                    }
                }
            catch(NotModifiedAttException e)
                {
                }
            }
        else if( attributeName.equals( "BACKUP_ADDR" ) )
            {
            //    set the host address if one is given
            String backupAddr;
            try
                {
                backupAddr = (String)delta.getNewValue(attributeName);
                if( (backupAddr != null) && (backupAddr.trim().length() > 0) )
                    ReplicationChannel.setAcceptorAddress( m_rch.getName(), backupAddr, false );
                }
            catch(NotModifiedAttException e)
                {
                }
            }
        }
    }
