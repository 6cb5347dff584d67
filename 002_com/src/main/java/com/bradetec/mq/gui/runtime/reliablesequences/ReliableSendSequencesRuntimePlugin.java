/*
 * Runtime tree node for a broker's reliable send sequences, built like the receive node: a leaf
 * with only a Refresh view item and no property sheet. Its pane depends on the grandparent broker
 * plugin's state and permissions. Listing and cancelling are both forwarded to the parent plugin's
 * invokeAction.
 */
package com.bradetec.mq.gui.runtime.reliablesequences;

import com.bradetec.ma.gui.action.RefreshPluginAction;
import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.gui.runtime.AbstractRuntimePlugin;
import com.bradetec.ma.gui.table.IContentPane;
import com.bradetec.ma.gui.table.MessageContentPane;
import com.bradetec.ma.gui.util.JBasicMenuItem;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.mf.common.runtime.IState;
import com.bradetec.mf.common.security.ManagePermissionDeniedException;
import com.bradetec.mq.gui.runtime.BrokerRuntimePlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.tree.TreeNode;

public class ReliableSendSequencesRuntimePlugin extends AbstractRuntimePlugin implements IReliableSequencesRuntimePlugin{

	public ReliableSendSequencesRuntimePlugin(IPluginContext context, String name, Map plugins) {
		super(context, name, plugins);
	}

	protected JComponent [] getViewMenuItems() {
		return new JComponent[] {new JBasicMenuItem(new RefreshPluginAction(this))};
	}

	protected JComponent[] getPropertiesMenuItems() {
		return new JComponent[0];
	}

	public boolean expand() {
		return false;
	}

	public JPropSheetDialog getPropSheetDialog() {
		return null;
	}
	
	public IContentPane createPluginContentPane() {
        // Only a BrokerRuntimePlugin two levels up can supply the state checked below; otherwise
        // null is returned and no pane is shown.
        TreeNode parent = getParent().getParent();     
        if (!(parent instanceof BrokerRuntimePlugin)) {
            return null;
        }

        BrokerRuntimePlugin brokerRtPlugin = (BrokerRuntimePlugin)parent; 
        IState state = brokerRtPlugin.getAttributes().getState();
        // A null state and state 1 both fall to the else branch and return null.
        if (state != null && state.getState() != 1) {   
            try {                        
                // When activity is not allowed, a message pane replaces the table; a permission
                // failure from this call gets its own message.
                if (!brokerRtPlugin.isActivityAllowed()) {
                    return new MessageContentPane(this, "Broker in 'Standby' or 'Waiting' state - Broker operations can be viewed on the peer broker");                    
                }                           
            }
            catch (ManagePermissionDeniedException e) {
                return new MessageContentPane(this, "You do not have permission to get this information");              
            }    
            return new ReliableSendSequencesRuntimePluginContentPane(this);
        }
        else {
            return null;
        }
	}
	public List getReliableSendSequences() {
		// Supplies the rows for ReliableSendSequencesRuntimePluginContentPane by asking the parent
		// for getReliableSendSequences.
		return (List)((AbstractRuntimePlugin)getParent()).invokeAction("getReliableSendSequences", new Object[]{}, new String[]{});
	}

	/**
	 * The raw ArrayList parameter has the same erasure as the interface's ArrayList<String>, so it
	 * still implements the interface method; the node is refreshed once the action returns.
	 */
	public void cancelReliableSendSequences(ArrayList associationIdentifiers) {
		((AbstractRuntimePlugin)getParent()).invokeAction("cancelReliableSequences", new Object[]{associationIdentifiers}, new String[]{ArrayList.class.getName()});  
        refresh();
	}
	

}
