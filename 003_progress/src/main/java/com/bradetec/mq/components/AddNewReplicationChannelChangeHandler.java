/*
 * Adds replication channels that appear in the configuration at run time. For each new name in the
 * delta, it builds a ReplicationConnDef from the attribute set through ConfigPropertiesPopulator
 * and registers a channel with ReplicationChannel.addChannel. It then binds a change handler for
 * that channel via the static bind helper. Names that already have a channel are skipped, so a
 * repeated add neither replaces the channel nor binds a second handler.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.NotModifiedAttException;

import progress.message.ft.ReplicationChannel;

/**
 * A attribute change handler implementation to process new
 * replication channels.
 */

public class AddNewReplicationChannelChangeHandler implements IAttributeChangeHandler {
    private static volatile IComponentContext s_context = null;
    private static volatile ConfigurationChangeBindHelper s_bindHelper = null;
    
    public static void init(IComponentContext context) {
        s_context = context;
    }
    
    /**
     * Each constructor call replaces the static helper shared by all instances, so the helper from
     * the most recently constructed handler is the one used.
     */
    public AddNewReplicationChannelChangeHandler(ConfigurationChangeBindHelper bindHelper) {
        s_bindHelper = bindHelper;
    }    
    
	public void itemDeleted() {
		// do nothing here
	}

    public void itemModified(Object newValue) {
        if (newValue == null) {
            return;
        }

        IDeltaAttributeSet delta = (IDeltaAttributeSet)newValue;
        String [] added = delta.getNewAttributesNames();
        for ( int i = 0; i < added.length; i++){
            String name = added[i];

            try{
                // getNewValue may throw NotModifiedAttException, which drops only this name and
                // moves on to the next.
                IAttributeSet rcas = (IAttributeSet)delta.getNewValue(name);
                
                // check to see if already added
                if(ReplicationChannel.getChannel(name) == null) {
                    
            		// The definition is built from the name and the attribute set, and its fields
            		// are passed positionally to addChannel. The returned channel goes, with the
            		// same attribute set, to the bind helper.
            		ReplicationConnDef rcdef = ConfigPropertiesPopulator.getReplicationConnDef(name, rcas);	
            		ReplicationChannel ch = ReplicationChannel.addChannel(rcdef.getName(), 
						            			 rcdef.getProtocol(),
						            			 rcdef.getPrimaryAddr(),
						            			 rcdef.getPrimaryPort(),
						            			 rcdef.getBackupAddr(),
						            			 rcdef.getBackupPort(),
                              			         rcdef.getPrivateDynamicHostName(),
                              			         rcdef.getPublicDynamicHostName(),
						            			 rcdef.getWeight(),
						            			 rcdef.getProperties());		
            		
            		//hook-up config change handler
            		 s_bindHelper.bindReplicationChannelChangeHandler(ch, rcas);
            		 
                }
            } catch ( NotModifiedAttException re) {
                // ignore
            }
        }
    }
}
