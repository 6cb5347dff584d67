/*
 * Runtime tree node that shows the global queue advertisements of its parent broker plugin and
 * lets them be listed and deleted. It never expands and has no property sheet. Whether it builds a
 * content pane depends on the parent's state and activity check, and that pane calls back into
 * getGlobalQueueAdvertisements and deleteGlobalQueueAdvertisements. Both methods forward to the
 * parent's invokeAction by operation name, with argument type names taken from lazily loaded Class
 * objects held in static fields.
 */
package com.bradetec.mq.gui.runtime;

import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.gui.runtime.AbstractRuntimePlugin;
import com.bradetec.ma.gui.table.IContentPane;
import com.bradetec.ma.gui.table.MessageContentPane;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.mf.common.runtime.IState;
import com.bradetec.mf.common.security.ManagePermissionDeniedException;

import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

public class GlobalQueueAdvertisementsRuntimePlugin 
	extends AbstractRuntimePlugin 
{
    public GlobalQueueAdvertisementsRuntimePlugin(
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
    
    public JPropSheetDialog getPropSheetDialog()
    {
        return null;
    }

    public IContentPane createPluginContentPane()
    {
        // The parent must be a BrokerRuntimePlugin; any other parent type fails this cast with a
        // ClassCastException.
        BrokerRuntimePlugin parent = (BrokerRuntimePlugin)getParent();
        IState parentState = parent.getAttributes().getState();
        // A content pane is only offered for a known state other than 1
        if (parentState == null || parentState.getState() == 1) 
        {
            return null;
        }
        try 
        {
            // The activity check runs only after the state test, so a null state returns null
            // before any permission check happens.
            if (!parent.isActivityAllowed())
            {
                return new MessageContentPane (this,
                   "Broker in 'Standby' or 'Waiting' state - Broker operations can be viewed on the peer broker");
            }
        } catch (ManagePermissionDeniedException mde) {
            return new MessageContentPane (this, "You do not have permission to get this information");

        }

        
        return new GlobalQueueAdvertisementsRuntimePluginContentPane(this);
    }
    
    public List getGlobalQueueAdvertisements(String queueFilter)
    {
    	// The filter may be null, and the String type name goes into the signature so the
    	// operation is matched by name and parameter type; the result is cast to List.
    	return (List) ((AbstractRuntimePlugin)getParent()).invokeAction ("getGlobalQueueAdvertisements",
    			new Object [] {queueFilter},
                new String [] 
                {
    			(stringClass == null ? (stringClass = classForName("java.lang.String"))
                        : stringClass).getName()
    			});
    }
    
    public void deleteGlobalQueueAdvertisements(List queueFilter)
    {
    	((AbstractRuntimePlugin)getParent()).invokeAction ("deleteGlobalQueueAdvertisements",
    			new Object [] {queueFilter},
                new String [] 
                {
    			(arrayListClass == null ? (arrayListClass = classForName("java.util.ArrayList"))
                        : arrayListClass).getName()
    			});
    }

    public JComponent[] getMenuItems(final int location)
    {
      JComponent menuItems[] = null;
      // Only location 5 gets the inherited menu items; every other location returns null.
      switch(location)
      {
        case 5:
            menuItems = super.getMenuItems(location);
            break;
      }
      return menuItems;
    }
    
	static Class stringClass;
	
	static Class arrayListClass;
	
	/**
	 * Loads a class by name and turns a ClassNotFoundException into a NoClassDefFoundError that
	 * keeps the original as its cause; the static fields call it once and then reuse the cached
	 * Class.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
	
}
