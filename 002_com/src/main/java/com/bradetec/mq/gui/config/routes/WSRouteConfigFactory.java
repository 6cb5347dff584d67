/*
 * Supplies the route type key, menu label and setup dialog for a web service direct route, whose
 * dialog is a JDirectDialog in WEBSERVICE mode owned by the console.
 */
package com.bradetec.mq.gui.config.routes;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.config.propsheets.JConfigDialog;
import com.bradetec.mx.config.IConfigType;

public class WSRouteConfigFactory extends AbstractRouteConfigFactory
{
	@Override
	public String getName() 
	 { return "WebService Protocol"; }

	@Override
	public String getType() 
	 { return "MQ_ROUTE_DIRECT_WS"; }		
	
	@Override
	public JConfigDialog getDialog(IConfigType nextAvailableType) 
	 { return new JDirectDialog(MgmtConsole.getMgmtConsole(), nextAvailableType, JDirectDialog.WEBSERVICE); }
	
}
