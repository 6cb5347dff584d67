/*
 * Provides a table content pane for runtime child plugins, with a filter panel made of a label, a
 * prefix text field and an action button. The row model, the columns and filterChildData are empty
 * defaults in this class. A boolean filter flag is kept through getFilterValue and setFilterValue,
 * but this class never reads it.
 */
package com.bradetec.mq.gui.runtime;

import com.bradetec.ma.gui.action.RefreshPluginAction;
import com.bradetec.ma.gui.table.ObjectListContentPane;
import com.bradetec.ma.gui.util.BasicAction;
import com.bradetec.ma.gui.util.JBasicButton;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.ma.gui.util.ResourceManager;
import com.bradetec.ma.plugin.IPlugin;

import java.util.List;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.table.TableColumn;

public class ChildRuntimePluginContentPane extends ObjectListContentPane {
	
    protected JTextField m_prefixTextField;
    
    /**
     * DurableSubscriptionsRuntimePlugin reads and flips this flag to decide whether system entries
     * are shown.
     */
    protected boolean m_bFilter = false;
    
    public boolean getFilterValue() {
        return m_bFilter;
    }

    public void setFilterValue(boolean filter) {
        m_bFilter = filter;
    }

	
	public ChildRuntimePluginContentPane(IPlugin plugin) {
		super(plugin);
	}
    
    protected List getRowModel(IPlugin plugin) {
        return null;
    }

    public TableColumn[] getColumns() {
        return null;
    }

    public void filterChildData() {
    }

    protected JPanel createFilterPanel() {
    	// By default the filter button refreshes the owning plugin.
    	return createFilterPanel(new RefreshPluginAction(this.getPlugin()));       
    }

    protected JPanel createFilterPanel(BasicAction ba) {
        // The resource key is fixed text, while the lookup class is the runtime class, so a
        // subclass is looked up with this same key.
        String label = ResourceManager.getString(getClass(),"ChildRuntimePluginContentPane" + ".PrefixTextFieldLabel");
        // A new field is made on every call, and m_prefixTextField holds the most recent one.
        m_prefixTextField = new JTextField();
        return createFilterPanel(label, m_prefixTextField, ba);
    }
	
	/**
	 * Builds a filter panel holding a label, the given text field and a button for the given action.
	 * 
	 * @return the filter panel
	 */
	protected JPanel createFilterPanel( final String label, final JTextField field, final Action action ) {
		
		final JPartitionPanel panel = new JPartitionPanel( false, "p,r,p", null, 5, 2, 5 );
		
		final JBasicButton refreshButton = new JBasicButton(action);
		
        // The label, field and button are added in the same order as the three entries of the
        // layout spec, and a colon is appended to the label.
        panel.add(new JLabel(label + ":"));
		panel.add(field);
        panel.add(refreshButton);

		return panel;
	}
	
}
