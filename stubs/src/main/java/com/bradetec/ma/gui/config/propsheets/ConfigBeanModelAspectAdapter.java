// Stand-in for the management console's ConfigBeanModelAspectAdapter (outside code we do not have).
package com.bradetec.ma.gui.config.propsheets;

public class ConfigBeanModelAspectAdapter extends modelobjects.framework.model.ModelAspectAdapter
{
}
