/*
 * Abstract base that redeclares the three IRouteConfigFactory methods as abstract, so each
 * concrete route factory supplies a dialog, a type key and a name.
 */
package com.bradetec.mq.gui.config.routes;

import com.bradetec.ma.gui.config.propsheets.JConfigDialog;
import com.bradetec.mx.config.IConfigType;

public abstract class AbstractRouteConfigFactory implements IRouteConfigFactory
{
    public abstract JConfigDialog getDialog(IConfigType configType);
    public abstract String getType();
    public abstract String getName();
}
