/*
 * Reacts to routing parameter changes by adjusting the broker's flow-control monitor interval.
 * itemModified reads each new and each modified value from the delta and passes it to
 * attributeModified, which acts only on FC_MONITOR_INTERVAL. A deleted FC_MONITOR_INTERVAL
 * restores the interval to 15. Both paths write Config.BROKER_FC_MONITOR_INTERVAL and push the
 * value to the monitor if one exists, but only while Config.ENABLE_INTERBROKER is false.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.NotModifiedAttException;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Config;
import progress.message.broker.fc.FlowControlMonitor;

public class RoutingParametersChangeHandler implements IAttributeChangeHandler{

    public static void init() {
    }
    
    @Override
    public void itemDeleted() {
    }
    
    @Override
    public void itemModified( Object newValue ) {
        // Assumes a non-null IDeltaAttributeSet; there is no null check here.
        IDeltaAttributeSet delta = (IDeltaAttributeSet) newValue;
       
        String[] newAttributes = delta.getNewAttributesNames();
        String[] modifiedAttributes = delta.getModifiedAttributesNames();
        String[] deletedAttributes = delta.getDeletedAttributesNames();
        
        for (int i = 0; i < newAttributes.length; i++) {
            try {
                // An attribute without a new value raises NotModifiedAttException and is skipped.
                attributeModified( newAttributes[i], delta.getNewValue(newAttributes[i]) );
            }
            catch( NotModifiedAttException ex) {
                continue;
            }
        }
        
        for (int i = 0; i < modifiedAttributes.length; i++) {
            try {
                attributeModified( modifiedAttributes[i], delta.getNewValue(modifiedAttributes[i]) );
            }
            catch( NotModifiedAttException ex) {
                continue;
            }
        }
        
        for (int i = 0; i < deletedAttributes.length; i++) {
            // Deleting FC_MONITOR_INTERVAL resets the monitor interval to the default.
            if( deletedAttributes[i].equals( "FC_MONITOR_INTERVAL" ) )
                attributeDeleted();
        }
    }
    
    private void attributeModified( String attribute, Object value ) {
        if( attribute.equals( "FC_MONITOR_INTERVAL" ) ) {
            // The value must be an Integer; it is unboxed before use.
            int newValue = ((Integer)value).intValue();
            // When ENABLE_INTERBROKER is true, the change is ignored completely: neither the
            // config field nor the monitor is updated.
            if( ! Config.ENABLE_INTERBROKER) {
                Config.BROKER_FC_MONITOR_INTERVAL = newValue;
                FlowControlMonitor fcm = AgentRegistrar.getAgentRegistrar().getFCMonitor();
                // The monitor may be absent, in which case only the config field is updated.
                if( fcm != null )
                    fcm.setMonitorInterval( newValue );
            }
        }
    }
    
    private void attributeDeleted() {
        if( ! Config.ENABLE_INTERBROKER) {
            // 15 is the interval written when the attribute is deleted, under the same
            // ENABLE_INTERBROKER condition as a change.
            int newValue = 15;
            Config.BROKER_FC_MONITOR_INTERVAL = newValue;
            FlowControlMonitor fcm = AgentRegistrar.getAgentRegistrar().getFCMonitor();
            if( fcm != null )
                fcm.setMonitorInterval( newValue );
        }
    }

}
