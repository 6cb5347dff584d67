/*
 * Installs GS rules for topics added to the configuration at run time. For each new attribute set
 * in the delta, it reads the topic name and the NODES values and sets them as a rule on the
 * broker's GSManager. It then binds update and remove handlers for that topic through the bind
 * helper. The helper is a static field, so every instance shares it.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.NotModifiedAttException;

import java.util.Iterator;
import java.util.Vector;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.gs.GSManager;

/**
 *
 *         A attribute change handler implementation to process a new
 * GS rule.
 *  
 */
public class AddNewGSRuleChangeHandler implements IAttributeChangeHandler {
    private static volatile ConfigurationChangeBindHelper s_bindHelper = null;
    private static final Object LOCK_OBJ = new Object();
        
    public AddNewGSRuleChangeHandler(ConfigurationChangeBindHelper bindHelper) {
        // Double-checked locking on the volatile field keeps the first non-null helper passed in,
        // and later constructor arguments are ignored.
        if (s_bindHelper == null) {
            synchronized (LOCK_OBJ) {
                if (s_bindHelper == null) {
                    s_bindHelper = bindHelper;
                }
            }
        }
    }

    public void itemDeleted() {}

    public void itemModified(Object newValue) {	
        if (newValue == null) {
            return;
        }

        IDeltaAttributeSet delta = (IDeltaAttributeSet)newValue;
		String [] newAttributes = delta.getNewAttributesNames();

		// An empty delta returns before the GSManager is looked up.
		int len = newAttributes.length;
		if (len==0) {
			return;
		}

		GSManager gm = AgentRegistrar.getAgentRegistrar().getGSManager();
		IAttributeSet gas = null;
		for (int i=0; i<len; i++) {
			// A NotModifiedAttException from any step skips only this entry, and the loop goes on
			// with the next name.
			try {
				gas = (IAttributeSet) delta.getNewValue(newAttributes[ i ]);
				// gs rule's topic name
				String topicName = (String) gas.getAttribute("TOPIC");
				
				//set the new rule
				IAttributeSet as = (IAttributeSet) gas.getAttribute("NODES");
				// A missing NODES set yields an empty vector, so the rule is still set with no
				// nodes. Otherwise the node values are copied in the order the attribute map's
				// iterator returns them.
				Vector nodes = new Vector();
				if (as != null) {
					Iterator iterator = as.getAttributes().values().iterator();
					while (iterator.hasNext()) {
						nodes.addElement(iterator.next());
					}
				}				
				// The rule is set before the handlers are bound, so an exception from setRule
				// leaves the loop before any handler is bound for this topic, and later entries
				// are not processed.
				gm.setRule(topicName, nodes);
				
				//hook-up config change handler
				 s_bindHelper.bindUpdateGSRuleChangeHandler(topicName, nodes, gas);
				 s_bindHelper.bindRemoveGSRuleChangeHandler(topicName, gas);
				
			} catch (NotModifiedAttException re) {
				//pass
			}
		}         
    }
}
