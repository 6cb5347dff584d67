// Stand-in for the management console's DomainComboBoxAdapter (outside code we do not have).
package com.bradetec.ma.gui.util;

import javax.swing.JComboBox;

import modelobjects.framework.EditRule;
import modelobjects.framework.ModelEditMediator;
import modelobjects.framework.ViewValueConverter;
import modelobjects.framework.model.ModelAspectId;
import modelobjects.framework.swing.JComboBoxAdapter;

/**
 * A combo box bound to a reference to another configuration of the domain; the converter (a
 * QueryConverter, or another) turns the chosen entry into the reference and back.
 */
public class DomainComboBoxAdapter extends JComboBoxAdapter
{
    public DomainComboBoxAdapter(ModelAspectId modelAspectId, JComboBox comboBox, EditRule editRule,
                                 ViewValueConverter converter, ModelEditMediator mediator)
    {
        super(modelAspectId, comboBox, editRule, converter, mediator);
    }
}
