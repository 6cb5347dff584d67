/*
 * Runtime plugin for a broker's durable-subscriptions node, gated on broker state and permission
 * in the same way as the connections plugin. Its data methods forward by name to the parent
 * broker's invokeAction, passing arguments together with their parameter class names. The
 * show-system filter flag lives on DurableSubscriptionsRuntimePluginContentPane, not on the
 * plugin, so the menu check state and ViewSystemAction both go through that pane. When the pane is
 * absent or of another type, getSystemFilter reports false and the action does nothing.
 */
package com.bradetec.mq.gui.runtime;

import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.gui.runtime.AbstractRuntimePlugin;
import com.bradetec.ma.gui.table.IContentPane;
import com.bradetec.ma.gui.table.MessageContentPane;
import com.bradetec.ma.gui.util.BasicPluginAction;
import com.bradetec.ma.gui.util.Helper;
import com.bradetec.ma.gui.util.JBasicCheckBoxMenuItem;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.mf.common.runtime.IState;
import com.bradetec.mf.common.security.ManagePermissionDeniedException;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JMenuItem;

public class DurableSubscriptionsRuntimePlugin extends AbstractRuntimePlugin {
	
    public static final String SYSTEM_FILTER        = "SonicMQ.mf";

	public DurableSubscriptionsRuntimePlugin(IPluginContext context, String type, Map model) {
		super(context, type, model);
	}

	public boolean expand() {
		return false;
	}

    public boolean getSystemFilter() {
    	IContentPane content =  getPluginContentPane();    	
        // Returns false when the content pane is null or is a message pane.
        return (content instanceof DurableSubscriptionsRuntimePluginContentPane ? ((DurableSubscriptionsRuntimePluginContentPane)content).getFilterValue() : false);
    }

	public JPropSheetDialog getPropSheetDialog() {
		return null;
	}

	public IContentPane createPluginContentPane() {
		BrokerRuntimePlugin broker = (BrokerRuntimePlugin)getParent();

		IState state = broker.getAttributes().getState();
		// A null state or a state code of 1 means no content pane is built at all.
		if( state == null || state.getState() == 1 ) { 
			return null;
		}
		try {
			// Shows an explanatory message pane instead of the table when the broker disallows
			// activity or the permission check throws.
			if( !broker.isActivityAllowed() ) {
				return new MessageContentPane( this, "Broker in 'Standby' or 'Waiting' state - Broker operations can be viewed on the peer broker");
			}
		} catch (ManagePermissionDeniedException e) {
			return new MessageContentPane( this, "You do not have permission to get this information");
		}
		
		return new DurableSubscriptionsRuntimePluginContentPane(this);
	}
	
	public List getUsersWithDurableSubscriptions(String pattern) {
		AbstractRuntimePlugin broker = (AbstractRuntimePlugin)getParent();
		
		// Passes the pattern as a single String argument, and the result is cast to List.
		return (List)broker.invokeAction( 
			"getUsersWithDurableSubscriptions", new Object[] { pattern }, new String[] { String.class.getName() }
		);
	}
	
	public List getDurableSubscriptions(String user) {
		AbstractRuntimePlugin broker = (AbstractRuntimePlugin)getParent();
		
		return (List)broker.invokeAction( 
			"getDurableSubscriptions", new Object[] { user }, new String[] { String.class.getName() }
		);
	}
	
	public void deleteDurableSubscriptions(String user, List subscriptionIds) {
		AbstractRuntimePlugin broker = (AbstractRuntimePlugin)getParent();
		
		// Unlike the other calls, this one uses the invokeAction overload that takes an extra int
		// argument.
		broker.invokeAction( 
			"deleteDurableSubscriptions", new Object[] { user, subscriptionIds }, new String[] { String.class.getName(), ArrayList.class.getName() }
		, 3);
	}
	
	public JComponent[] getMenuItems( int type ) {
		JComponent[] menuItems = null;

		switch( type ) {
			// Only type 5 adds the view-system item, and every other type returns null.
			case 5:
				JBasicCheckBoxMenuItem item = new JBasicCheckBoxMenuItem(new ViewSystemAction( this) );
				// The check mark reflects the flag stored on the content pane, not a field of this
				// plugin.
				item.setSelected(getSystemFilter());
				menuItems = Helper.combineMenu( new JMenuItem[] { item }, super.getMenuItems(type), true );
				break;
		}
		
        return menuItems;
    }

	class ViewSystemAction extends BasicPluginAction 
    {
		public ViewSystemAction(IPlugin plugin) {
			super(plugin, "runtime.ds.view-system");
		}
		       
		public boolean isEnabled() {
			// Enabled only while the parent broker allows activity.
			return ((BrokerRuntimePlugin)((AbstractRuntimePlugin) getPlugin()).getParent())
				.isActivityAllowed();
		}
	
		/**
		 * Reads the current filter and stores its inverse, then refilters the child data; does
		 * nothing unless the subscriptions content pane exists.
		 */
		public void actionPerformed(ActionEvent ae) {
		    boolean in = getSystemFilter();
		    IContentPane content = getPlugin().getPluginContentPane();
		    if (!(content instanceof DurableSubscriptionsRuntimePluginContentPane)) {
		        return;
		    }
		    
		    ((DurableSubscriptionsRuntimePluginContentPane)content).setFilterValue(!in);
		    ((DurableSubscriptionsRuntimePluginContentPane)content).filterChildData();	
		}
	}


}
