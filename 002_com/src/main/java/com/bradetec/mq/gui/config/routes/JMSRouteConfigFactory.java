/*
 * Factory that creates JJMSDirectDialog on the management console frame for routes of type
 * "MQ_ROUTE_DIRECT_JMS".
 */
package com.bradetec.mq.gui.config.routes;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.config.propsheets.JConfigDialog;
import com.bradetec.mx.config.IConfigType;

public class JMSRouteConfigFactory extends AbstractRouteConfigFactory
{
	public JConfigDialog getDialog( IConfigType ct)
	{
		return new JJMSDirectDialog( 
			MgmtConsole.getMgmtConsole(),
			ct
			);
	}

	public String getName()
	{
		return "HTTP Direct for JMS";
	}

	public String getType()
	{
		// This type name identifies the route kind this factory creates dialogs for.
		return "MQ_ROUTE_DIRECT_JMS";
	}
}
