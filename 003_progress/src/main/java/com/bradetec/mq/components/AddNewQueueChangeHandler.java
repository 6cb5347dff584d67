/*
 * Creates queues added to the configuration at run time. For each new attribute set in the delta,
 * it reads the queue name and optional settings, falling back to fixed defaults when an attribute
 * is absent. For queues of type AdministrativelyCreated, it creates the queue on the broker's
 * AgentQueueProcessor, binds a change handler for it and records its attribute set in the
 * AttributesHolder. Both collaborators are handed to the constructor and held per instance.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.NotModifiedAttException;

import progress.message.broker.AgentQueueProcessor;
import progress.message.broker.AgentRegistrar;

/**
 *
 *         A attribute change handler implementation to process a new
 * administratively created queue.
 *  
 */
public class AddNewQueueChangeHandler implements IAttributeChangeHandler {
    private AttributesHolder s_attributesHolder = null;
    private ConfigurationChangeBindHelper s_bindHelper = null;
    public AddNewQueueChangeHandler(AttributesHolder attributesHolder, ConfigurationChangeBindHelper bindHelper) {
        s_attributesHolder = attributesHolder;
        s_bindHelper = bindHelper;
    }

    public void itemDeleted() {}

    public void itemModified(Object newValue) {	
        if (newValue == null) {
            return;
        }

        IDeltaAttributeSet delta = (IDeltaAttributeSet)newValue;
		String [] newAttributes = delta.getNewAttributesNames();

		int len = newAttributes.length;
		if (len==0) {
			return;
		}
		
		AgentQueueProcessor aqp = AgentRegistrar.getAgentRegistrar().getQueueProc();
		IAttributeSet qas = null;
		for (int i=0; i<len; i++) {
			// A NotModifiedAttException from any step drops only this entry, and the loop
			// continues with the next name.
			try {
				qas = (IAttributeSet) delta.getNewValue(newAttributes[ i ]);
				Object paramVal = null;
				
				String queueName = (String) qas.getAttribute( "QUEUE_NAME" );
				
				// QUEUE_TYPE defaults to AdministrativelyCreated, so an entry without a type is
				// created, while an entry with any other type is skipped by the check below.
				String queueType = "AdministrativelyCreated"; // default type is admin created
				paramVal = (String) qas.getAttribute( "QUEUE_TYPE" );
				if ( paramVal != null )
					queueType = (String) paramVal;					
				
				// Each optional setting follows the same pattern: the default stands unless the
				// attribute is present, and a present value is cast to Integer, Boolean or String,
				// so the configuration must supply that type.
				int queueMaxSize = 1000; //default
				paramVal = qas.getAttribute( "QUEUE_MAX_SIZE" );
				if ( paramVal != null ) {
					queueMaxSize = ((Integer) paramVal).intValue( );				
				}

				int queueSaveThreshold = 1536; //default				
				paramVal = qas.getAttribute( "QUEUE_SAVE_THRESHOLD" );	
				if ( paramVal != null ) {
					queueSaveThreshold = ((Integer) paramVal).intValue();
				}

				boolean isGlobal = false; //default
				paramVal = qas.getAttribute( "GLOBAL" );
				if ( paramVal != null ) {
					isGlobal = ((Boolean) paramVal).booleanValue();
				}

				boolean isReadExclusive = false; //default
				paramVal = qas.getAttribute( "READ_EXCLUSIVE" );
				if ( paramVal != null ) {
					isReadExclusive = ((Boolean) paramVal).booleanValue();
				}
				
				boolean isClustered = false; //default
				paramVal = qas.getAttribute( "CLUSTERED" );
				if ( paramVal != null ) {
					isClustered = ((Boolean) paramVal).booleanValue();
				}

				// Only administratively created queues are built here, with the type compared
				// ignoring case. For any other type nothing is created, bound or recorded.
				if ( queueType.equalsIgnoreCase( "AdministrativelyCreated")) {

					boolean isMessageGroupEnabled = false; // default
					paramVal = qas.getAttribute("ENABLE_MESSAGE_GROUPING");
					if (paramVal != null) {
						isMessageGroupEnabled = ((Boolean) paramVal).booleanValue();
					}

					String groupPropertyName = "JMSXGroupID"; // default
					paramVal = qas.getAttribute("ALTERNATE_GROUP_NAME");
					if (paramVal != null) {
						groupPropertyName = (String) paramVal;
					}

					// The idle timeout is configured in minutes and passed to createQueueDynamic
					// multiplied by 60. For example, 5 becomes 300 and the default -1 becomes -60.
					int idleTimeoutInMinutes = -1; // default
					paramVal = qas.getAttribute("GROUP_IDLE_TIMEOUT");
					if (paramVal != null) {
						idleTimeoutInMinutes = ((Integer) paramVal).intValue();
					}

					int maxWaitTimeInMiliSeconds = 10; // default
					paramVal = qas.getAttribute("MAX_WAIT_TIME");
					if (paramVal != null) {
						maxWaitTimeInMiliSeconds = ((Integer) paramVal).intValue();
					}

					// After this last setting, the queue is created first, then its change handler
					// is bound, then its attribute set is stored under the queue name. An
					// exception from creation other than NotModifiedAttException leaves the loop,
					// so later entries in the delta are not processed.
					int minConsumers = 2; // default
					paramVal = qas.getAttribute("MIN_CONSUMERS");
					if (paramVal != null) {
						minConsumers = ((Integer) paramVal).intValue();
					}

					// add queue dynamicaly
					aqp.createQueueDynamic(queueName, queueMaxSize, queueSaveThreshold, isReadExclusive, isGlobal,
							isClustered, isMessageGroupEnabled, groupPropertyName,
							idleTimeoutInMinutes * 60, maxWaitTimeInMiliSeconds / 1000,
							minConsumers);

					//hook-up config change handler
					 s_bindHelper.bindQueueChangeHandler(queueName, qas);
					//add to attributes holder
					s_attributesHolder.addQueueAttributeSet(queueName, qas);
				}
			} catch (NotModifiedAttException re) {
				//pass
			}
		}         
    }
}
