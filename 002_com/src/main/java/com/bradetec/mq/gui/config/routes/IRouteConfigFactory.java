/*
 * Contract for route factories: a config dialog for a given config type, plus a type key and a
 * display name.
 */
package com.bradetec.mq.gui.config.routes;

import com.bradetec.ma.gui.config.propsheets.JConfigDialog;
import com.bradetec.mx.config.IConfigType;

public interface IRouteConfigFactory
{
    public JConfigDialog getDialog(IConfigType configType);
    public String getType();
    public String getName();
}
