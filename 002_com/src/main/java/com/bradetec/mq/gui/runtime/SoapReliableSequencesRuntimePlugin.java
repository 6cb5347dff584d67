/*
 * Groups the reliable-messaging sequence views under a broker. expand creates one child node for
 * each entry in CHILD_FACTORY, looking up each factory by type in the runtime context with this
 * node's config and product versions. Both invokeAction overloads pass calls straight to the
 * parent, so children that call invokeAction on this node reach the parent's implementation. The
 * content pane is a generic PluginContentPane, gated on broker state and permission as in the
 * queue plugins, and the node offers no properties or view menu items.
 */
package com.bradetec.mq.gui.runtime;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.gui.runtime.AbstractRuntimePlugin;
import com.bradetec.ma.gui.table.IContentPane;
import com.bradetec.ma.gui.table.MessageContentPane;
import com.bradetec.ma.gui.table.PluginContentPane;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.ma.plugin.IPluginFactory;
import com.bradetec.ma.plugin.IRuntimeContext;
import com.bradetec.mf.common.runtime.IState;
import com.bradetec.mf.common.security.ManagePermissionDeniedException;

import java.util.Map;

import javax.swing.JComponent;

public class SoapReliableSequencesRuntimePlugin extends AbstractRuntimePlugin
{           
	/**
	 * Factory type keys for the child nodes, created in this order by expand.
	 */
	private static final String[] CHILD_FACTORY = new String[] 
	{
					"RELIABLE_RECEIVE_SEQUENCES", 
					"RELIABLE_SEND_SEQUENCES"
	};
	public SoapReliableSequencesRuntimePlugin(IPluginContext context, String type, Map attributes) 
	{
		super(context, type, attributes);
	}
	/* (non-Javadoc)
	 * @see com.bradetec.ma.gui.runtime.AbstractRuntimePlugin#getPropertiesMenuItems()
	 */
	protected JComponent[] getPropertiesMenuItems() 
	{
		return new JComponent[0];
	}
	/* (non-Javadoc)
	 * @see com.bradetec.ma.gui.runtime.AbstractRuntimePlugin#getViewMenuItems()
	 */
	protected JComponent[] getViewMenuItems() {
		return new JComponent[0];
	}
    /**
     * Forwarded unchanged to the parent; the timeout overload below does the same and also passes
     * the timeout on.
     */
    public Object invokeAction(String sMethod, Object[] oArgs, String[] sParams)
    {
        return ((AbstractRuntimePlugin)getParent()).invokeAction(sMethod, oArgs, sParams);
    }
 
    public Object invokeAction(String sMethod, Object[] oArgs, String[] sParams, int timeout)
    {
        return ((AbstractRuntimePlugin)getParent()).invokeAction(sMethod, oArgs, sParams, timeout);
    }
    /* (non-Javadoc)
	 * @see com.bradetec.ma.plugin.IPlugin#expand()
	 */
	public boolean expand() 
	{
		try
		{
			String strConfigVer = getAttributes().getConfigVersion();
			String strProductVer = getAttributes().getProductVersion();
			IPluginFactory factory;
			IRuntimeContext ctx = getPluginContext().getRuntimeContext();
			// A missing factory throws, which stops the loop: children already inserted stay, and
			// later ones are not created. The failure is reported through the console at level 4,
			// and expand returns true either way.
			for (int ii = 0; ii < CHILD_FACTORY.length; ii++)
			{
				factory = ctx.getPluginFactory( CHILD_FACTORY[ii], strConfigVer, strProductVer);
				if (factory != null)
				{
					// Each child is named with its factory's display type, and the product version
					// is passed on with null as the last argument.
					insert(factory.createPlugin(
									getPluginContext(), 
									factory.getAttributes().getDisplayType(), 
									strProductVer, 
									null) );
				}   
				else
				{
					throw new Exception("Failed to find factory for "+
									CHILD_FACTORY[ii]+" "+strConfigVer);
				}
			}
		}
		catch(Exception e)
		{
			MgmtConsole.getMgmtConsole().notifyMessage(4, 
					"SoapReliableSequencesRuntimePlugin::expand failed", e, true);
		}
		return true;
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
		// The parent must be a BrokerRuntimePlugin; no state, or state code 1, gives null.
		BrokerRuntimePlugin broker = (BrokerRuntimePlugin)getParent();
		IState brokerState = broker.getAttributes().getState();
		if (brokerState != null && brokerState.getState() != 1)
		{
			boolean granted = false;
			try
			{

				granted = broker.isActivityAllowed();
			}
			catch(ManagePermissionDeniedException me)
			{
				return new MessageContentPane(this, "You do not have permission to get this information");
			}
			if (granted)
			{
				// Permission granted gives a generic PluginContentPane rather than a table.
				retVal = new PluginContentPane(this);
			}
			else
			{
				retVal = new MessageContentPane(this,
						"Broker in 'Standby' or 'Waiting' state - Broker operations can be viewed on the peer broker");
			}
		}
		return retVal;
	}
}
