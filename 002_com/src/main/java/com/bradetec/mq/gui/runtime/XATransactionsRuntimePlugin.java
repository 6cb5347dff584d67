/*
 * Runtime node that lists the prepared XA transaction branches of its parent broker. Every data
 * operation is forwarded to the parent through invokeAction by action name, so the parent must be
 * an AbstractRuntimePlugin. createPluginContentPane also requires the parent to be a
 * BrokerRuntimePlugin. The content pane it returns depends on the broker's state and on a
 * permission check. The branch list itself is read and changed by the pane's table and actions.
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

public class XATransactionsRuntimePlugin
    extends AbstractRuntimePlugin
{
    public XATransactionsRuntimePlugin(IPluginContext context, String instanceName, Map attributes)
    {
        super(context, instanceName, attributes);
    }

    public boolean expand()
    {
        return false;
    }

    public JPropSheetDialog getPropSheetDialog()
    {
        return null;
    }

    /**
     * Checks run in order: broker state first, then isActivityAllowed. A permission failure from
     * that call becomes a notice pane instead of propagating. Only when both checks pass is the
     * branch table built.
     */
    public IContentPane createPluginContentPane()
    {
        BrokerRuntimePlugin broker = (BrokerRuntimePlugin)getParent();
        IState state = broker.getAttributes().getState();
        // no content while the broker state is unknown or 1
        if ((state == null) || (state.getState() == 1))
        {
            return null;
        }
        try
        {
            if (!broker.isActivityAllowed())
            {
                String msg =
                    "Broker in 'Standby' or 'Waiting' state - "
                        + "Broker operations can be viewed on the peer broker";
                return new MessageContentPane(this, msg);
            }
        }
        catch (ManagePermissionDeniedException e)
        {
            String msg = "You do not have permission to get this information";
            return new MessageContentPane(this, msg);
        }
        return new XATransactionsRuntimePluginContentPane(this);
    }

    /**
     * The action takes no arguments, so both the argument array and the signature array are empty;
     * the result is cast to List.
     */
    public List getPreparedXABranches()
    {
        return (List)((AbstractRuntimePlugin)getParent()).invokeAction("getPreparedXABranches",
                                                                       new Object[] {},
                                                                       new String[] {});
    }
    
    /**
     * The signature array names the parameter type as Integer[].class.getName(), that is
     * "[Ljava.lang.Integer;", matching the single argument passed; rollback below uses the same
     * shape.
     */
    public void commitPreparedXABranches( Integer[] branchIDs )
	{
    	((AbstractRuntimePlugin)getParent()).invokeAction("commitPreparedXABranches", 
                                                      new Object[] {branchIDs}, new String[] {Integer[].class.getName()});
	}
    
    public void rollbackPreparedXABranches( Integer[] branchIDs )
	{
    	((AbstractRuntimePlugin)getParent()).invokeAction("rollbackPreparedXABranches", 
                                                      new Object[] {branchIDs}, new String[] {Integer[].class.getName()});
	}

	/**
	 * Only context flag 5 gets the inherited menu items; any other flag gets none.
	 */
	public JComponent[] getMenuItems(int flag)
    {
        if (flag == 5)
        {
            return super.getMenuItems(flag);
        }
        return null;
    }
}
