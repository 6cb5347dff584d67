/*
 * Route factory for the basic HTTP direct route: it opens a JDirectDialog in DIRECT mode on the
 * management console frame and reports its fixed type key and display name.
 */
package com.bradetec.mq.gui.config.routes;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.config.propsheets.JConfigDialog;
import com.bradetec.mx.config.IConfigType;

public class DirectRouteConfigFactory extends AbstractRouteConfigFactory
{

    public DirectRouteConfigFactory()
    {
        super();
    }

    public JConfigDialog getDialog(IConfigType configType)
    {
        // Each call builds a new dialog; nothing is cached.
        return new JDirectDialog(MgmtConsole.getMgmtConsole(), configType, JDirectDialog.DIRECT);
    }

    public String getType()
    {
        return "MQ_ROUTE_DIRECT";
    }

    public String getName()
    {
        return "HTTP Direct Basic";
    }
}
