/*
 * Runtime tree node for remote subscriptions held by its parent broker plugin. Its summary, topic,
 * delete and reconcile operations all go to the parent's invokeAction by name, with type-name
 * signatures. A show-remote flag, true at start, is shared by the summary request, the location 5
 * check box and its action, which flips the flag and asks the content pane to filter its data. A
 * content pane is only built for a known state other than 1 when the parent allows activity;
 * otherwise the method returns null or a message pane.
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
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JMenuItem;

public class GlobalSubscriptionsRuntimePlugin extends AbstractRuntimePlugin 
{
    /**
     * Sent as the Boolean argument of each summary request; when it is toggled, filterData
     * receives its inverse.
     */
    protected boolean m_showRemote = true;
    
    public GlobalSubscriptionsRuntimePlugin(
        final IPluginContext context,
        final String name,
        final Map attributes)
    {
        super(context, name, attributes);
    }
    
    public boolean expand()
    { 
        return false; 
    }
    
    public boolean isShowRemote()
    {
        return m_showRemote;
    }
    
    public JPropSheetDialog getPropSheetDialog()
    {
        return null;
    }

    public IContentPane createPluginContentPane()
    {
        // The parent must be a BrokerRuntimePlugin, or this cast throws ClassCastException.
        BrokerRuntimePlugin parent = (BrokerRuntimePlugin)getParent();
        IState parentState = parent.getAttributes().getState();
        // A content pane is only offered for a known state other than 1
        if (parentState == null || parentState.getState() == 1) 
        {
            return null;
        }
        try 
        {
            if (!parent.isActivityAllowed())
            {
                return new MessageContentPane (this,
                   "Broker in 'Standby' or 'Waiting' state - Broker operations can be viewed on the peer broker");
            }
        } catch (ManagePermissionDeniedException mde) {
            return new MessageContentPane (this, "You do not have permission to get this information");

        }

        return new GlobalSubscriptionsRuntimePluginContentPane(this);
    }
    
    public List getSubscriptionSummary(String filter)
    {
    	// The signature lists String then Boolean, matching the two arguments; the Boolean wraps
    	// the show-remote flag as it stands when the call is made.
    	return (List) ((AbstractRuntimePlugin)getParent()).invokeAction ("getRemoteSubscriptionSummary",
                    new Object [] { filter, new Boolean(m_showRemote) },
                    new String [] 
                    {
                        (stringClass == null ? (stringClass = classForName("java.lang.String"))
                                : stringClass).getName(),
                        (booleanClass == null ? (booleanClass = classForName("java.lang.Boolean"))
                                        : booleanClass).getName()
                    });
    }
    
    public List getSubscriptionTopics(
            String rnodeName,
            String subscriberID)
    {
        // Both parameters share the cached String class, so the signature holds two String names.
        return (List) ((AbstractRuntimePlugin)getParent()).invokeAction ("getRemoteSubscriptionTopics",
                new Object [] { rnodeName, subscriberID },
                new String [] 
                {
                    (stringClass == null ? (stringClass = classForName("java.lang.String"))
                            : stringClass).getName(),
                    (stringClass == null ? (stringClass = classForName("java.lang.String"))
                            : stringClass).getName()
                });    
    }
    
    /**
     * The list is passed whole and declared as java.util.ArrayList in the signature, whatever List
     * implementation the caller supplies.
     */
    public void deleteSubscription(List subscription) {
        ((AbstractRuntimePlugin)getParent()).invokeAction ("deleteRemoteSubscriptions",
                new Object[] { subscription},
                new String [] 
                {
                    (arrayListClass == null ? (arrayListClass = classForName("java.util.ArrayList"))
                            : arrayListClass).getName()
                }); 
    }
    
    /**
     * Same single-list form as deleteSubscription, but it invokes the reconcile operation.
     */
    public void reconcileSubscription(List subscription)
    {
        ((AbstractRuntimePlugin)getParent()).invokeAction ("reconcileRemoteSubscriptions",
                new Object[] { subscription},
                new String [] 
                {
                    (arrayListClass == null ? (arrayListClass = classForName("java.util.ArrayList"))
                            : arrayListClass).getName()
                }); 
    }
    
    public JComponent[] getMenuItems(final int location)
    {
      JComponent menuItems[] = null;
      switch(location)
      {
        case 5:
            // A new check box is built on every call; its selection is set from the flag only when
            // the parent allows activity, and it goes first to combineMenu, ahead of the inherited
            // location 5 items.
            JMenuItem showRemote = new JBasicCheckBoxMenuItem(
                    new ShowRemoteAction(this, "runtime.gs.show_remote"));
            if (((BrokerRuntimePlugin)getParent()).isActivityAllowed())
            {
                showRemote.setSelected(m_showRemote);
            }
            menuItems = Helper.combineMenu(new JMenuItem[] {showRemote}, super.getMenuItems(location), true);
            break;
      }
      return menuItems;
    }

    public class ShowRemoteAction extends BasicPluginAction
    {
        public ShowRemoteAction(
                final IPlugin plugin,
                final String key)
        {
            super(plugin, key);
        }

        /**
         * The enabled state follows the broker parent's activity check each time it is queried.
         */
        public boolean isEnabled()
        {
            return ((BrokerRuntimePlugin)((AbstractRuntimePlugin)getPlugin()).getParent()).isActivityAllowed();
        }
        
        public void actionPerformed(final ActionEvent ae)
        {
            // The flag is flipped before filterData runs, so the pane gets the new value inverted;
            // the cast requires the content pane to be an AbstractTableContentPane.
            m_showRemote = !m_showRemote;
            ((AbstractTableContentPane)getPlugin().getPluginContentPane()).filterData(!m_showRemote);
        }
    }
    
	static Class stringClass;
	
	static Class booleanClass;
	
	static Class arrayListClass;
	
	/**
	 * Loads a class by name and rethrows ClassNotFoundException as NoClassDefFoundError with the
	 * cause attached; the static Class fields cache each result after first use.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
	
}
