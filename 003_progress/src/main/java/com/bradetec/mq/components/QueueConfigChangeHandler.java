/*
 * Applies runtime configuration changes to one broker queue. When the queue's configuration item
 * changes, itemModified takes an IDeltaAttributeSet and pushes its new, modified and deleted
 * attributes onto the live queue, which it finds through AgentRegistrar's queue processor. When
 * the item is deleted, itemDeleted removes the queue and its stored attribute set. New and
 * modified attributes both go through setAttribute, which reads each value from the delta and
 * applies it, while deleted attributes are reset to fixed values instead. Each handler instance is
 * bound to one queue name, but the AttributesHolder is a static shared by every instance.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.NotModifiedAttException;

import progress.message.broker.AgentQueueProcessor;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.Config;
import progress.message.broker.IAgentQueue;
import progress.message.broker.IMessageGroupHandle;
import progress.message.broker.ISavableAgentQueue;

public class QueueConfigChangeHandler implements IAttributeChangeHandler
{
	/**
	 * Name used to look up the queue on every call; itemDeleted sets it to null once the queue has
	 * been removed.
	 */
	private String m_queueName = null;
	/**
	 * Shared by all handlers; volatile so that the double-checked assignment in the constructor is
	 * seen by other threads without taking the lock.
	 */
	private static volatile AttributesHolder s_attributesHolder = null;
	private static final Object ATTRIBUTEHOLDER_LOCK_OBJ = new Object();
	
	
	/**
	 * Only the first non-null holder passed to any constructor is stored, because the field is
	 * checked for null both outside and inside the lock; holders passed by later instances are
	 * ignored.
	 */
	public QueueConfigChangeHandler( String queueName, AttributesHolder attributesHolder ) 
	{
		if( s_attributesHolder == null )
		{
			synchronized( ATTRIBUTEHOLDER_LOCK_OBJ )
			{
				if( s_attributesHolder == null )
				{
					s_attributesHolder = attributesHolder;
				}				
			}
		}
		
		m_queueName = queueName;
	}

    

	public void itemDeleted() 
	{
		
		AgentQueueProcessor aqp = AgentRegistrar.getAgentRegistrar().getQueueProc();
		IAgentQueue iaq = aqp.getAgentQueue( m_queueName );
		// only administratively created queues (type 0) are removed here
		if( (iaq == null) || (iaq.getQueueType() != 0) )
		{
			return;
		}
		
		// Reached only for an existing type-0 queue; any other queue type, or a name the processor
		// no longer knows, leaves both the broker and the holder untouched.
		aqp.removeAdministrativelyCreatedQueue( m_queueName );
		s_attributesHolder.removeQueueAttributeSet( m_queueName );
		m_queueName = null;
		
	}
	
    
	/**
	 * A null value is ignored; any other value must be an IDeltaAttributeSet, or the cast below
	 * throws ClassCastException. Attributes are handled in three passes in a fixed order: new,
	 * then modified, then deleted.
	 */
	public void itemModified( Object newValue ) 
	{

		if( newValue == null )
		{
			return;
		}

		
		IDeltaAttributeSet delta = (IDeltaAttributeSet)newValue;
		
		AgentQueueProcessor aqp = AgentRegistrar.getAgentRegistrar().getQueueProc();
		
		String[] newAttributes = delta.getNewAttributesNames();
		int len = newAttributes.length;
		String attributeName = null;

		// New attributes are applied exactly as modified ones are; the returned last attribute
		// name is overwritten before it is read.
		attributeName = populateAttribute(delta, len, newAttributes);
		
		String[] modifiedAttributes = delta.getModifiedAttributesNames();
		len = modifiedAttributes.length;
		attributeName = null;
		
		attributeName = populateModifiedAttributes(delta, len, modifiedAttributes);
				
		String[] deletedAttributes = delta.getDeletedAttributesNames();
		len = deletedAttributes.length;
		attributeName = null;
		
		// A deleted attribute is reset rather than left at its last value: deleting QUEUE_MAX_SIZE
		// sets the limit to 1000 KB, and deleting GLOBAL, READ_EXCLUSIVE or CLUSTERED turns that
		// flag off. Names not listed here are skipped.
		for( int i=0; i < len; i++ )
		{
			attributeName = deletedAttributes[i];
			
			if( attributeName.equals( "QUEUE_MAX_SIZE" ) )
			{
                IAgentQueue iaq =  aqp.getAgentQueue( m_queueName );
                iaq.setMaxQueueSizeInKiloBytes( 1000 );
			}
			else if( attributeName.equals( "QUEUE_SAVE_THRESHOLD" ) )
			{
                IAgentQueue iaq =  aqp.getAgentQueue( m_queueName );
                // reset to 1.5 MB.
                ((ISavableAgentQueue)iaq).setSaveThresholdInKiloBytes( 1536 );
			}
			else if( attributeName.equals( "GLOBAL" ) )
			{
                IAgentQueue iaq =  aqp.getAgentQueue( m_queueName );
                // Switching GLOBAL off here only clears the flag on the queue; unlike
                // setAttribute, it sends no notice to the route forwarder.
                iaq.setGlobal( false );
			}
			else if( attributeName.equals( "READ_EXCLUSIVE" ) )
			{
                IAgentQueue iaq =  aqp.getAgentQueue( m_queueName );
                iaq.setReadExclusiveMode( false );
			}
			else if( attributeName.equals( "CLUSTERED" ) )
			{
                IAgentQueue iaq =  aqp.getAgentQueue( m_queueName );
                iaq.setClustered( false );
			}
			else if( attributeName.equals( "MAX_WAIT_TIME" ) )
			{
				// Each of the three message-group resets takes effect only when the queue has a
				// message-group handle with grouping enabled.
				populateMessageGroupMaxWaitTimeInSeconds( aqp ); 
			}
			else if( attributeName.equals( "MIN_CONSUMERS" ) )
			{
				populateMessageGroupMinReceivers( aqp ); 
			}
			else if( attributeName.equals( "GROUP_IDLE_TIMEOUT" ) )
			{
				populateMessageGroupIdleTimeoutInSeconds( aqp ); 
			}			
		}

		
	}



	/**
	 * Delegates to populateModifiedAttributes, so new attributes get exactly the same per-name
	 * handling as modified ones.
	 */
	private String populateAttribute(IDeltaAttributeSet delta, int len, String[] newAttributes) 
	{
		
		return populateModifiedAttributes(delta, len, newAttributes);
	}



	/**
	 * Calls setAttribute for the first len names and returns the last name processed, or null when
	 * len is 0. len must not exceed the array length.
	 */
	private String populateModifiedAttributes(IDeltaAttributeSet delta, int len, String[] modifiedAttributes) 
	{
		
		String attributeName = null;
		
		for( int i=0; i < len; i++ )
		{
			attributeName = modifiedAttributes[i];
			setAttribute( attributeName, delta );
		}
		
		return attributeName;
	}

	

	/**
	 * Restores a max wait of 10 seconds. Does nothing if the queue has no message-group handle or
	 * grouping is disabled.
	 */
	private void populateMessageGroupMaxWaitTimeInSeconds(AgentQueueProcessor aqp) 
	{
        IAgentQueue iaq =  aqp.getAgentQueue( m_queueName );
        IMessageGroupHandle mh = iaq.getMessageGroupHandle();
        
        if( mh != null && mh.isMessageGroupEnabled() )
        {
        	// reset to default
            mh.setMessageGroupMaxWaitTimeInSeconds( 10 );        	
        }
	}




	/**
	 * Same guard as the max-wait reset; restores a minimum of 2 receivers.
	 */
	private void populateMessageGroupMinReceivers(AgentQueueProcessor aqp) 
	{
        IAgentQueue iaq =  aqp.getAgentQueue( m_queueName );
        IMessageGroupHandle mh = iaq.getMessageGroupHandle();
        
        if( mh != null && mh.isMessageGroupEnabled() )
        {
        	// reset to default
            mh.setMessageGroupMinReceivers( 2 );        	
        }
	}


	/**
	 * Same guard again; -1 is the value written back when the idle timeout attribute is deleted.
	 */
	private void populateMessageGroupIdleTimeoutInSeconds(AgentQueueProcessor aqp) 
	{
        IAgentQueue iaq =  aqp.getAgentQueue( m_queueName );
        IMessageGroupHandle mh = iaq.getMessageGroupHandle();
        
        if( mh != null && mh.isMessageGroupEnabled() )
        {
        	// reset to default
            mh.setMessageGroupIdleTimeoutInSeconds( -1 ); 
        }
	}




	/**
	 * Dispatches on the attribute name and ignores names it does not know. For the size, threshold
	 * and flag attributes, a null new value leaves the queue unchanged, and so does a
	 * NotModifiedAttException, which is swallowed.
	 */
	private void setAttribute(String attributeName, IDeltaAttributeSet delta) 
	{
		
		if( attributeName.equals( "QUEUE_MAX_SIZE" ) )
		{
			try
			{
				Integer maxSize = (Integer)delta.getNewValue( "QUEUE_MAX_SIZE" );
				if( maxSize != null )
				{
					IAgentQueue iaq =  AgentRegistrar.getAgentRegistrar().getQueueProc().getAgentQueue( m_queueName );
					iaq.setMaxQueueSizeInKiloBytes( maxSize.intValue() );
				}
			}
			catch( NotModifiedAttException e )
			{
				// should not happen
			}

		}
		else if( attributeName.equals( "QUEUE_SAVE_THRESHOLD" ) )
		{
			try
			{
				Integer saveSize = (Integer)delta.getNewValue( "QUEUE_SAVE_THRESHOLD" );
				if( saveSize != null )
				{
					// The cast requires the queue to also implement ISavableAgentQueue; otherwise
					// it throws ClassCastException.
					IAgentQueue iaq =  AgentRegistrar.getAgentRegistrar().getQueueProc().getAgentQueue( m_queueName );
				    ((ISavableAgentQueue)iaq).setSaveThresholdInKiloBytes( saveSize.intValue() );
				}
			}
			catch( NotModifiedAttException e )
			{
				// should not happen
			}

		}
		else if( attributeName.equals( "GLOBAL" ) )
		{
			try
			{
				Boolean global = (Boolean)delta.getNewValue( "GLOBAL" );
				if( global != null )
				{
					IAgentQueue iaq =  AgentRegistrar.getAgentRegistrar().getQueueProc().getAgentQueue( m_queueName );
					{
						boolean existingGlobalFlag = iaq.isGlobal();
						boolean newGlobalFlag = global.booleanValue();
						
						// Setting the flag to its current value does nothing, so route
						// notifications go out only on a real change.
						if( newGlobalFlag != existingGlobalFlag )
						{
							iaq.setGlobal( newGlobalFlag );
							// The three system queues named here are switched without notifying
							// the route forwarder. The name match ignores case.
							if (!m_queueName.equalsIgnoreCase("SonicMQ.deadMessage") 
								&& !m_queueName.equalsIgnoreCase("SonicMQ.routingQueue")
								&& !m_queueName.equalsIgnoreCase("SonicMQ.delayedDeliveryQueue")) 
							{
								// A queue that becomes global is announced to the route forwarder;
								// a queue that stops being global is withdrawn under this broker's
								// routing node name.
								if (newGlobalFlag) 
								{
									AgentRegistrar.getAgentRegistrar().getRouterManager().getRouteForwarder().onNewGlobal(m_queueName);
								}
								else 
								{
									AgentRegistrar.getAgentRegistrar().getRouterManager().getRouteForwarder().onRemoveGlobal(Config.ROUTING_NODE_NAME, m_queueName);
								}
							}
						}
					}
				}
			}
			catch( NotModifiedAttException e )
			{
				// should not happen
			}

		}
		else if( attributeName.equals( "READ_EXCLUSIVE" ) )
		{
			try
			{
				Boolean readExclusive = (Boolean)delta.getNewValue( "READ_EXCLUSIVE" );
				if( readExclusive != null )
				{
					IAgentQueue iaq =  AgentRegistrar.getAgentRegistrar().getQueueProc().getAgentQueue( m_queueName );
				    iaq.setReadExclusiveMode( readExclusive.booleanValue() );
				}
			}
			catch( NotModifiedAttException e )
			{
				// should not happen
			}			
		}
		else if( attributeName.equals( "CLUSTERED" ) )
		{
			try
			{
				Boolean clustered = (Boolean)delta.getNewValue( "CLUSTERED" );
				if( clustered != null )
				{
					IAgentQueue iaq =  AgentRegistrar.getAgentRegistrar().getQueueProc().getAgentQueue( m_queueName );
				    iaq.setClustered( clustered.booleanValue() );
				}				
			}
			catch( NotModifiedAttException e )
			{
				// should not happen
			}
		}
		
		else if( attributeName.equals( "MAX_WAIT_TIME" ) )
		{
	        IAgentQueue iaq =  AgentRegistrar.getAgentRegistrar().getQueueProc().getAgentQueue( m_queueName );
	        IMessageGroupHandle mh = iaq.getMessageGroupHandle();
	        
	        // The message-group attributes are read from the delta only when grouping is enabled;
	        // otherwise the new value is dropped and the handle is left as it is.
	        if( mh != null && mh.isMessageGroupEnabled() ) 
	        {
	        	Integer maxWaitTime = null;
	        	try
	        	{
	        		maxWaitTime = (Integer)delta.getNewValue( "MAX_WAIT_TIME" );
	        	}
	        	catch( NotModifiedAttException e )
	        	{
	        		// should not happen
	        	}
	        	
	        	// 0 is acceptable	        	
	            if( maxWaitTime != null && (maxWaitTime.intValue() >= 0) )
	            {
	                // For example, 0 is applied as a zero-second wait, while -1 or a missing value
	                // keeps the current wait.
	                mh.setMessageGroupMaxWaitTimeInSeconds( maxWaitTime.intValue() );
	            }            	
	        }
		}
		
		
		else if( attributeName.equals( "MIN_CONSUMERS" ) )
		{
	        IAgentQueue iaq =  AgentRegistrar.getAgentRegistrar().getQueueProc().getAgentQueue( m_queueName );
	        IMessageGroupHandle mh = iaq.getMessageGroupHandle();
	        
	        if( mh != null && mh.isMessageGroupEnabled() ) 
	        {
	        	Integer minConsumers = null;
	        	try
	        	{
	        		minConsumers = (Integer)delta.getNewValue( "MIN_CONSUMERS" );
	        	}
	        	catch( NotModifiedAttException e )
	        	{
	        		// should not happen
	        	}
	        	
	        	// 0 is not acceptable	        	
	            if( minConsumers != null && (minConsumers.intValue() > 0) )
	            {
	                // For example, 3 is applied, while 0, -1 or a missing value keeps the current
	                // minimum.
	                mh.setMessageGroupMinReceivers( minConsumers.intValue() );
	            }            	
	        }

		}
		
		
		else if( attributeName.equals( "GROUP_IDLE_TIMEOUT" ) )
		{
			
	        IAgentQueue iaq =  AgentRegistrar.getAgentRegistrar().getQueueProc().getAgentQueue( m_queueName );
	        IMessageGroupHandle mh = iaq.getMessageGroupHandle();
	        
	        if( mh != null && mh.isMessageGroupEnabled() ) 
	        {
	        	Integer idleTimeout = null;
	        	try
	        	{
	        		idleTimeout = (Integer)delta.getNewValue( "GROUP_IDLE_TIMEOUT" );
	        	}
	        	catch( NotModifiedAttException e )
	        	{
	        		// should not happen
	        	}
	        	
	            // Unlike the other two group settings, any value is accepted here, including
	            // negative ones. The delta holds minutes, so 5 becomes 300 seconds.
	            if( idleTimeout != null )
	            {
	            	// convert to seconds for setting.
	                mh.setMessageGroupIdleTimeoutInSeconds( idleTimeout.intValue() * 60 );
	            }            	
	        }
		}
	}
	
	
	
}
