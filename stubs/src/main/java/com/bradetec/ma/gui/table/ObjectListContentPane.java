// Stand-in for the management console's ObjectListContentPane (outside code we do not have).
package com.bradetec.ma.gui.table;

import java.util.List;

import javax.swing.JPanel;

import com.bradetec.ma.plugin.IPlugin;

/**
 * A table content pane whose rows are the objects getRowModel returns for the plugin; a
 * subclass places its filter panel (createFilterPanel) itself.
 */
public abstract class ObjectListContentPane extends AbstractTableContentPane
{
    protected ObjectListContentPane(IPlugin plugin)
    {
        super(plugin);
    }

    protected abstract List getRowModel(IPlugin plugin);

    protected List loadRows()
    {
        return getRowModel(getPlugin());
    }

    protected List loadRows(IPlugin plugin)
    {
        return getRowModel(plugin);
    }

    /** The filter panel, or null. */
    protected JPanel createFilterPanel()
    {
        return null;
    }
}
