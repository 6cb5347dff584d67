/*
 * Presents a broker's queues as a console tree node. It builds the queue table pane only when the
 * parent broker's state and permissions allow, and it forwards queue queries and message deletion
 * to the parent plugin's invokeAction. It also keeps two visibility flags, one for system queues
 * and one for temporary queues. The two check-box actions flip those flags and ask the content
 * pane to reload, and the pane's row builder reads the flags back through isSystemQueues and
 * isTemporaryQueues.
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

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JMenuItem;

public class QueuesRuntimePlugin extends AbstractRuntimePlugin
{
	public QueuesRuntimePlugin( IPluginContext context, String type, Map attributes )
	{
		super( context, type, attributes );
	}
	
 	/* (non-Javadoc)
	 * @see com.bradetec.ma.plugin.IPlugin#expand()
	 */
	public boolean expand() 
	{
		return false;
	}

 	/* (non-Javadoc)
	 * @see com.bradetec.ma.plugin.IPlugin#getPropSheetDialog()
	 */
	public JPropSheetDialog getPropSheetDialog() 
	{
		return null;
	}

	/* (non-Javadoc)
	 * @see com.bradetec.ma.plugin.IPlugin#createPluginContentPane()
	 */
	public IContentPane createPluginContentPane() 
	{
		IContentPane retVal = null;
		// The parent is cast to BrokerRuntimePlugin, so this node must sit directly under a broker
		// node. When the broker has no state, or its state code is 1, no permission check is made
		// and null is returned.
		BrokerRuntimePlugin broker = (BrokerRuntimePlugin)getParent();
		IState brokerState = broker.getAttributes().getState();
		if (brokerState != null && brokerState.getState() != 1)
		{
			boolean granted = false;
			try
			{

				// isActivityAllowed may throw ManagePermissionDeniedException, which gives a
				// permission message pane instead of the table; a plain false gives the
				// standby/waiting message instead.
				granted = broker.isActivityAllowed();
			}
			catch(ManagePermissionDeniedException me)
			{
				return new MessageContentPane(this, "You do not have permission to get this information");
			}
			if (granted)
			{
				retVal = new QueuesRuntimePluginContentPane(this);
			}
			else
			{
				retVal = new MessageContentPane(this,
						"Broker in 'Standby' or 'Waiting' state - Broker operations can be viewed on the peer broker");
			}
		}
		return retVal;
	}

	/**
	 * @param queuePattern
	 * @return List of IQueueData elements
	 */
	public List getQueues(String queuePattern)
	{
		// Forwarded to the parent under the action name getQueues, with the argument types given
		// by class name; the pattern is null when the content pane has no prefix field.
		return (List)((AbstractRuntimePlugin)getParent()).invokeAction("getQueues", 
																		 new Object[] { queuePattern },
																		 new String[] { String.class.getName() });
	}
	/**
	 * All names go in one request; the parameter type is declared by ArrayList's class name, which
	 * matches the ArrayList that DeleteMessagesAction builds.
	 */
	public void deleteQueueMessages(List queueLst)
	{
		((AbstractRuntimePlugin)getParent()).invokeAction("deleteQueueMessages", 
													new Object[] { queueLst },
													new String[] { ArrayList.class.getName() });
	}
	/**
	 * Visibility toggles read by the content pane's getRowModel on every reload: by default system
	 * queues are listed and temporary queues are hidden.
	 */
	protected boolean m_systemQueues = true;
	protected boolean m_temporaryQueues = false;

	/**
	 * Only menu type 5 yields items: the two check boxes, seeded from the current flags, are
	 * combined with the superclass's items for that type. Every other type returns null.
	 */
	public JComponent[] getMenuItems( int menuType) {
		JComponent[] retVal = null;
		switch (menuType )
		{
			case 5:
			{
				JBasicCheckBoxMenuItem retVal1 = new JBasicCheckBoxMenuItem(new SystemQueuesAction(this, 
						"QueuesRuntimePlugin.SystemQueues"));
				retVal1.setSelected( m_systemQueues);

				JBasicCheckBoxMenuItem retVal2 = new JBasicCheckBoxMenuItem(new TemporaryQueuesAction(this, 
						"QueuesRuntimePlugin.TemporaryQueues"));
				retVal2.setSelected( m_temporaryQueues);
			
				retVal = Helper.combineMenu(new JMenuItem[] {retVal1,retVal2}, super.getMenuItems( menuType ), true);
			}
			break;
		}
		return retVal;
	}
	public class SystemQueuesAction extends BasicPluginAction
    {
		public SystemQueuesAction(IPlugin plugin,  String str)
		{
			super(plugin, str);
		}
          
        /* (non-Javadoc)
         * @see com.bradetec.ma.gui.util.BasicPluginAction#isEnabled()
         */
        public boolean isEnabled() 
        {
            // Enabled only while the parent broker allows activity; the plugin's parent is cast to
            // BrokerRuntimePlugin here as well.
            return ((BrokerRuntimePlugin) ((AbstractRuntimePlugin)getPlugin()).getParent() ).isActivityAllowed();
        }

		/* (non-Javadoc)
		 * @see javax.swing.AbstractAction#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e)
		{
			// The flag is flipped before the reload because filterData refetches rows and
			// getRowModel reads this new value; when it becomes false, system queues drop out of
			// the table.
			m_systemQueues = !m_systemQueues;
			((AbstractTableContentPane)getPlugin().getPluginContentPane()).filterData(!m_systemQueues);
		}
    }
	public class TemporaryQueuesAction extends BasicPluginAction
    {
		public TemporaryQueuesAction(IPlugin plugin,  String str)
		{
			super(plugin, str);
		}
          
        /* (non-Javadoc)
         * @see com.bradetec.ma.gui.util.BasicPluginAction#isEnabled()
         */
        public boolean isEnabled() 
        {
            // Same enabling rule as SystemQueuesAction.
            return ((BrokerRuntimePlugin) ((AbstractRuntimePlugin)getPlugin()).getParent() ).isActivityAllowed();
        }

		/* (non-Javadoc)
		 * @see javax.swing.AbstractAction#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e)
		{
			// Flipped first for the same reason; when it becomes true, temporary queues reappear
			// on the reload.
			m_temporaryQueues = !m_temporaryQueues;
			((AbstractTableContentPane)getPlugin().getPluginContentPane()).filterData(!m_temporaryQueues);
		}
    }
	/**
	 * Read back by QueuesRuntimePluginContentPane.getRowModel each time rows are rebuilt.
	 */
	public boolean isSystemQueues()
	{
		return m_systemQueues;
	}
	public boolean isTemporaryQueues()
	{
		return m_temporaryQueues;
	}
}
