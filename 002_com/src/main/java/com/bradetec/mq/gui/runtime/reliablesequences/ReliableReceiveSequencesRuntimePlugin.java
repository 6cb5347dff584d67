/*
 * Runtime tree node for a broker's reliable receive sequences. It is a leaf with no property sheet
 * and no property menu items, and only a Refresh view item. createPluginContentPane uses the
 * grandparent broker plugin's state and permissions to choose between the sequence table, a
 * message, or no pane. Listing and cancelling both go by operation name through the parent
 * plugin's invokeAction, and cancelling then calls refresh().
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

public class ReliableReceiveSequencesRuntimePlugin extends AbstractRuntimePlugin implements IReliableSequencesRuntimePlugin {

	public ReliableReceiveSequencesRuntimePlugin(IPluginContext context, String name, Map plugins) {
		super(context, name, plugins);
	}

	protected JComponent[] getPropertiesMenuItems() {
        return new JComponent[0];
    }

    protected JComponent[] getViewMenuItems() {
        return new JComponent[] { new JBasicMenuItem(new RefreshPluginAction(this)) };
    }

	public boolean expand() {
		return false;
	}

	public JPropSheetDialog getPropSheetDialog() {
		return null;
	}

    
	public IContentPane createPluginContentPane() {
        // The grandparent, not the parent, must be the BrokerRuntimePlugin; with any other
        // ancestor there is no pane at all.
        TreeNode parent = getParent().getParent();     
        if (!(parent instanceof BrokerRuntimePlugin)) {
            return null;
        }

        BrokerRuntimePlugin brokerRtPlugin = (BrokerRuntimePlugin)parent; 
        IState state = brokerRtPlugin.getAttributes().getState();
        // A null state or state 1 gives no pane; any other state goes on to the activity check.
        if (state != null && state.getState() != 1) {   
            try {                        
                // isActivityAllowed can throw ManagePermissionDeniedException, which becomes a
                // permission message instead of being propagated.
                if (!brokerRtPlugin.isActivityAllowed()) {
                    return new MessageContentPane(this, "Broker in 'Standby' or 'Waiting' state - Broker operations can be viewed on the peer broker");                    
                }                           
            }
            catch (ManagePermissionDeniedException e) {
                return new MessageContentPane(this, "You do not have permission to get this information");              
            }    
            
            return new ReliableReceiveSequencesRuntimePluginContentPane(this);
        }
        else {
            return null;
        }
	}

    public List getReliableReceiveSequences() {
        // Takes no arguments and an empty signature; a result that is not a List fails the cast
        // with ClassCastException.
        return (List)((AbstractRuntimePlugin)getParent()).invokeAction("getReliableReceiveSequences", new Object[]{}, new String[]{});
    }


	/**
	 * Uses the same cancelReliableSequences operation as the send plugin, passing the whole list
	 * as one argument typed by the ArrayList class name.
	 */
	public void cancelReliableSendSequences(ArrayList<String> associationIdentifiers) {
		((AbstractRuntimePlugin)getParent()).invokeAction("cancelReliableSequences", new Object[]{associationIdentifiers}, new String[]{ArrayList.class.getName()});  
        refresh();
	}
}
