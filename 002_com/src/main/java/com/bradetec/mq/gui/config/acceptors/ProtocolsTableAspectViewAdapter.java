package com.bradetec.mq.gui.config.acceptors;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.table.IModelTableModel;
import com.bradetec.ma.gui.table.JRowTableAspectAdapter;
import com.bradetec.ma.gui.util.JRowTable;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.util.ConfigHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import modelobjects.framework.EditRule;
import modelobjects.framework.ModelEditMediator;
import modelobjects.framework.UndoableModelAspectEdit;
import modelobjects.framework.ViewValueConversionException;
import modelobjects.framework.model.ModelAspectId;
import modelobjects.framework.model.ModelObjectAdapter;
import modelobjects.util.ObjectCopier;

/**
 *	A view aspect adapter specific for the <code>IAttributeMap</code> - <code>ConfigBeanModel</code> 
 *  transition and back, which can be also used in generating undoable model aspect edit objects.
 * 
 */
public class ProtocolsTableAspectViewAdapter extends JRowTableAspectAdapter  implements ObjectCopier
{
    /**
     * Constructor for ProtocolsTableAspectViewAdapter.
     * @param aspectId
     * @param table
     * @param rule
     * @param mediator
     */
    public ProtocolsTableAspectViewAdapter(ModelAspectId aspectId, JRowTable table, 
        EditRule rule, ModelEditMediator mediator)
    {
        // A null copier is passed up because the superclass would otherwise need one before this
        // object exists; it is set to this right after.
        super(aspectId, table, null, rule, mediator);
        
        // use this object as copier
        rowModelCopier = this;
    }

    /** 
     * @see modelobjects.framework.ViewAspectAdapter#setViewAspectValue(java.lang.Object)
     */
    protected void setViewAspectValue(Object newValue) throws IllegalArgumentException
    {
        // A null value leaves the table contents as they were.
        if (newValue == null)
            return;

        if (!(newValue instanceof IAttributeMap))
            throw new IllegalArgumentException("The value for view aspect '"+getModelAspectId()+
                "' must be of type IAttributeMap!");
        
    	// Any failure below is reported to the console rather than thrown, so the table may end up
    	// partly filled.
    	try
        {
            // clone the attribute map
            IAttributeMap attributes = (IAttributeMap) ((IAttributeMap) newValue).clone();
        
            // create the list of config bean models
            List beanModels = new ArrayList(attributes.size());
        
            // Entries whose value is not an IConfigBean are skipped and never appear as rows.
            for (Iterator it = attributes.keySet().iterator(); it.hasNext(); )
            {
                String name = (String) it.next();
            
                // A non-map attribute value would throw ClassCastException here and abort the
                // whole load.
                IAttributeMap value = (IAttributeMap) attributes.getAttribute(name);
                if (value != null && value instanceof IConfigBean)
                {
                    IConfigBean bean = (IConfigBean) value;
                
                    // this is to support displaying of the name of a WS protocol
                    String beanName = bean.getConfigType().getName().equals(
                            "MQ_WS_PROTOCOL") ?
                                ((String) bean.getAttribute("DIRECT_NAME"))
                                    :   name;
                            
                    // Each row keeps the bean itself, not a copy, so row edits change the cloned
                    // map's beans.
                    ConfigBeanModel beanModel = new ConfigBeanModel(value, value.getAttributeDescription(), beanName);
                    beanModels.add(beanModel);                                        
                }
            }                
            
            // set the config bean models as the table rows, once for all entries
            super.setViewAspectValue(beanModels);
        }
        catch (Exception ex)
        {
            MgmtConsole.getMgmtConsole().notifyMessage(4,
                    "setViewAspectValue failure for aspect: '"+getModelAspectId()+"'",
                    ex,
                    false);
        }        
    }

    /** 
     * @see modelobjects.framework.ViewAspectAdapter#getViewAspectValue()
     */
    public Object getViewAspectValue()
    {
        // Stays null if getParentModel fails, so callers must handle a null result.
        IAttributeMap value = null; 
        
    	try
        {
            // create the list of models
            List beanModels = ((IModelTableModel) table.getModel()).getContents();
            
            // first get the parent model
            value = getParentModel();
            
            // Rows are written back in table order; two rows with the same view name overwrite
            // each other, last one wins.
            for (Iterator it = beanModels.iterator(); it.hasNext(); )
            {
                ConfigBeanModel beanModel = (ConfigBeanModel) it.next();
                
                // get the bean in the model
                IConfigBean bean = (IConfigBean) beanModel.getData();
                
                // this is to get the name of a Protocol
                String beanName = bean.getConfigType().getName().equals(
                        "MQ_WS_PROTOCOL") ?
                                ConfigFactory.createGUID()
                                    :   beanModel.getViewName(); 
                
                // set the name,value in the parent
                value.setAttribute(beanName, beanModel.getData());                                
            }                
        }
        catch (Exception ex)
        {
            // Errors are reported but not thrown; a partially rebuilt map is still returned.
            MgmtConsole.getMgmtConsole().notifyMessage(4,
                    "getViewAspectValue failure for aspect: '"+getModelAspectId()+"'",
                    ex,
                    false);
        }        
        return value;
    }

    /** 
     * 	Implements a method for the ObjectCopier interface.
     *  Returns a clone of the attribute map provided.
     *  For all other objects, returns the object itself.   
     * 
     * @see modelobjects.util.ObjectCopier#copyObject(java.lang.Object)
     */
    public Object copyObject(Object source)
    {
    	// Only attribute maps are cloned, so undo snapshots of rows do not share state with the
    	// live table.
    	if (source instanceof IAttributeMap)
    		return (IAttributeMap)((IAttributeMap)source).clone();
    		
    		return source;
    }

	/** 
	 * @see modelobjects.framework.ViewAspectAdapter#makeUndoableModelAspectEdit(modelobjects.framework.model.ModelObjectAdapter)
	 */
	public UndoableModelAspectEdit makeUndoableModelAspectEdit(ModelObjectAdapter modelObjectAdapter)
		throws ViewValueConversionException
	{
	    // The edit records old and new aspect values so undo can restore the map as a whole.
	    UndoableModelAspectEdit edit = new UndoableModelAspectEdit("changed "+getModelAspectId(),
	        			modelObjectAdapter, getModelAspectId(),
	        			getOldModelAspectValue(),
	        			getModelAspectValue());
	    
	    return edit;
	}
	
	/*
	 * Retrieves the nested attribute map named by the model aspect Id for this editor,
	 * creating it if missing or clearing it otherwise.
	 */
	private IAttributeMap getParentModel()
	{	    
	    // get the config path from the model aspect Id
	    IConfigPath parentReducedConfigPath = ConfigFactory.createConfigPath(
	    		getModelAspectId().getName());
	    
	    // get the complete parent config bean
	    IAttributeMap parent = ((ConfigBeanModel) getModelEditMediator().getModel().getModelObject()).getData();
	    
	    // try to get the nested fragment java bean model object
	    IAttributeMap parentModel = (IAttributeMap) parent.getAttribute(parentReducedConfigPath);
	    // An existing map is cleared so rows deleted in the table do not survive the write-back.
	    if (parentModel == null)
	    {
	        //
	        // we have to create this attribute here
	        //
	    	parentModel = (IAttributeMap) ConfigHelper.createChild(parent, parentReducedConfigPath);
	    }
	    else
	        parentModel.clear();

	    return parentModel;
	}
}
