// Stand-in for the management console's TableAttributeMapColumn (outside code we do not have).
package com.bradetec.ma.gui.table;

import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigPath;

/**
 * A column showing one attribute (by config path) of a row that is an attribute map (or a
 * ConfigBeanModel over one).
 */
public class TableAttributeMapColumn extends RowTableColumn
{
    protected IConfigPath m_configPath;

    public TableAttributeMapColumn(int modelIndex, String heading, int preferredWidth)
    {
        super(modelIndex, heading, preferredWidth);
    }

    public TableAttributeMapColumn(int modelIndex, IConfigPath configPath, String heading, int preferredWidth)
    {
        super(modelIndex, heading, preferredWidth);
        m_configPath = configPath;
    }

    /** A column whose cells are of the given class. */
    public TableAttributeMapColumn(int modelIndex, IConfigPath configPath, String heading, Class columnClass, int preferredWidth)
    {
        this(modelIndex, configPath, heading, preferredWidth);
        setColumnClass(columnClass);
    }

    public Object getColumnValue(Object rowModel)
    {
        return getColumnValue(rowModel, m_configPath);
    }

    /** The attribute at the path of the row's map (the row itself when there is no path). */
    protected Object getColumnValue(Object rowModel, IConfigPath configPath)
    {
        IAttributeMap map = rowModel instanceof ConfigBeanModel ? ((ConfigBeanModel)rowModel).getData()
                          : rowModel instanceof IAttributeMap ? (IAttributeMap)rowModel : null;
        if (configPath == null || map == null)
        {
            return rowModel;
        }
        return map.getAttribute(configPath);
    }
}
