/*
 * Runtime plugin for a broker's connections node. It never expands, has no property-sheet dialog,
 * and builds a content pane only when the parent broker is in a usable state. Each data method
 * forwards to the parent broker's invokeAction, passing the operation name, an argument array and
 * a matching array of parameter class names, and casts the result. createPluginContentPane and
 * SystemConnectionsAction.isEnabled require the parent to be a BrokerRuntimePlugin, while the
 * forwarding methods only need an AbstractRuntimePlugin. The m_systemConnections flag is shared by
 * the menu item and SystemConnectionsAction, which flips it and refilters the table.
 */
package com.bradetec.mq.gui.runtime;

import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.gui.runtime.AbstractRuntimePlugin;
import com.bradetec.ma.gui.table.AbstractTableContentPane;
import com.bradetec.ma.gui.table.IContentPane;
import com.bradetec.ma.gui.table.MessageContentPane;
import com.bradetec.ma.gui.util.BasicPluginAction;
import com.bradetec.ma.gui.util.Helper;
import com.bradetec.ma.gui.util.JBasicCheckBoxMenuItem;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.mf.common.runtime.IState;
import com.bradetec.mf.common.security.ManagePermissionDeniedException;
import com.bradetec.mq.common.runtime.IConnectionMemberDetails;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JMenuItem;

public class ConnectionsRuntimePlugin extends AbstractRuntimePlugin {

	/**
	 * Starts false, so system connections are hidden until the menu action flips this flag.
	 */
	protected boolean m_systemConnections = false;
		
	public ConnectionsRuntimePlugin(IPluginContext context, String type, Map model) {
		super(context, type, model);
	}
	
	public boolean expand() {
		return false;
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

		return new ConnectionsRuntimePluginContentPane(this);
	}
	
	public List getConnections(String pattern) {
		AbstractRuntimePlugin broker = (AbstractRuntimePlugin)getParent();
		
		// The class-name array must list parameter types in the same order as the argument array.
		return (List)broker.invokeAction( 
			"getConnections", new Object[] { pattern }, new String[] { String.class.getName() }
		);
	}
	
	/*
	 * Used by the connection tree.
	 */
	public ArrayList getSubscribers(String pattern,String destination) {
		AbstractRuntimePlugin broker = (AbstractRuntimePlugin)getParent();
		
		return (ArrayList)broker.invokeAction( 
			"getSubscribers", new Object[] { pattern,destination }, new String[] { String.class.getName(),String.class.getName() }
		);
	}
	
	
	/*
	 * method for connection tree
	 */
	public List getConnectionTree(ArrayList connIds,Integer connTreeLevel) {
		AbstractRuntimePlugin broker = (AbstractRuntimePlugin)getParent();
		
		return (List)broker.invokeAction( 
			"getConnectionTree", new Object[] { connIds, connTreeLevel }, new String[] { ArrayList.class.getName(),Integer.class.getName() }
		);
	}
	
	public IConnectionMemberDetails getConnectionMemberDetails(
			Long connId) {
		AbstractRuntimePlugin broker = (AbstractRuntimePlugin)getParent();
		
		return (IConnectionMemberDetails)broker.invokeAction( 
			"getConnectionMemberDetails", new Object[] { connId }, new String[] { Long.class.getName() }
		);
	}

	public void dropConnections(List connectionInfo) {
		AbstractRuntimePlugin broker = (AbstractRuntimePlugin)getParent();
		
		 broker.invokeAction( 
			"dropConnections", new Object[] { connectionInfo }, new String[] { ArrayList.class.getName() }
		);
	}

	public JComponent[] getMenuItems( int type ) {
		JComponent[] menuItems = null;

		// Only type 5 adds the system-connections item, and every other type returns null.
		switch( type ) {
			case 5:
				JBasicCheckBoxMenuItem item = new JBasicCheckBoxMenuItem(new SystemConnectionsAction(this, "ConnectionsRuntimePluginContentPane.SystemConnections"));
				// The check mark mirrors the current flag each time the menu is built.
				item.setSelected(m_systemConnections);
				menuItems = Helper.combineMenu( new JMenuItem[] { item }, super.getMenuItems(type), true );
				break;
		}
		
        return menuItems;
    }

	public boolean isSystemConnections() {
		return m_systemConnections;
	}

	public class SystemConnectionsAction extends BasicPluginAction {
		public SystemConnectionsAction(IPlugin plugin, String resId) {
			super(plugin, resId);
		}
		
		public boolean isEnabled() {
			// Enabled only while the parent broker allows activity.
			return ((BrokerRuntimePlugin)((AbstractRuntimePlugin) getPlugin()).getParent()).isActivityAllowed();
		}
	
		public void actionPerformed(ActionEvent event) {
			// The flag is flipped first and its inverse is passed on, so turning system
			// connections on (false to true) calls filterData(false).
			m_systemConnections = !m_systemConnections;
					
  			((AbstractTableContentPane)getPlugin().getPluginContentPane()).filterData(!m_systemConnections);
		}
	}

}
