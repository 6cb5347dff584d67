package com.bradetec.mq.gui.config.acceptors;

import javax.swing.JTextField;

import modelobjects.framework.EditRule;
import modelobjects.framework.ModelEditMediator;
import modelobjects.framework.ViewAspectAdapter;

/**
 * Edit rule that allows editing only when the text of the provider field
 * matches one of the given values.
 * 
 */
public class ProviderEditRule extends EditRule 
{
    /**
     * The rule reads this field's current text on every check, so editability follows typing.
     */
    JTextField provider = null;

	//
	// the model edit mediator this rule belongs to
	//
	private ModelEditMediator editMediator;

	//
	// an array of objects - the values that enable editing
	//
	private Object dependsOnAspectValue;

	//
	// (still) it does not support single value editing
	//
	private boolean singleValue;
	
    /**
     * Constructor for ProviderEditRule.
     */
    public ProviderEditRule(ModelEditMediator editMediator, JTextField provider, 
            Object[] dependsOnAspectValue) 
    {
        this.editMediator = editMediator;
        this.dependsOnAspectValue = dependsOnAspectValue;
        this.provider = provider;
    }

    /** 
     * @see modelobjects.framework.EditRule#isEditableInEditor(modelobjects.framework.ViewAspectAdapter, modelobjects.framework.ModelEditMediator)
     */
    public boolean isEditableInEditor(ViewAspectAdapter viewAspectAdapter,
            ModelEditMediator modelEditMediator) 
    {
        // A rule is bound to one mediator; using it from another is a programming error.
        if (modelEditMediator != editMediator)
            throw new IllegalArgumentException("wrong ModelEditMediator");

        boolean result = false;
        
        String providerName = provider.getText();
        
        // The constructor only accepts Object[], so this cast holds.
        Object[] depAspectValueArray = (Object[]) dependsOnAspectValue;
        
        for (int i = 0; i < depAspectValueArray.length; i++)
        {   
            // get element object
            Object element = depAspectValueArray[i];
            
            // Null entries are ignored; an empty array makes nothing editable.
            if (element == null)
                continue;

            // only one is required to stop the enumeration of elements
            if (element.equals(providerName))
            {
                result = true;
                break;   
            }
        }

        return result;
    }
}
