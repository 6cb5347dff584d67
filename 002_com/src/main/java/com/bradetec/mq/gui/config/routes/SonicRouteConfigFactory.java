/*
 * Supplies the route type key, menu label and setup dialog for the MQ_ROUTE_SONIC route, whose
 * dialog is a JSonicBaseDialog owned by the management console.
 */
package com.bradetec.mq.gui.config.routes;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.config.propsheets.JConfigDialog;
import com.bradetec.mx.config.IConfigType;

public class SonicRouteConfigFactory extends AbstractRouteConfigFactory
{
	@Override
	public JConfigDialog getDialog(IConfigType nextAvailableType) 
	 { return new JSonicBaseDialog(MgmtConsole.getMgmtConsole(), nextAvailableType); }
	
	@Override
	public String getType() 
	 { return "MQ_ROUTE_SONIC"; }

	@Override
	public String getName() 
	 { return "Dynamic Routing"; }
	
}
