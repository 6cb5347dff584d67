// Stand-in for the form framework's ViewAspectAdapter (outside code we do not have).
package modelobjects.framework;

import java.awt.Component;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.UndoableEdit;

import modelobjects.framework.model.ModelAspectId;
import modelobjects.framework.model.ModelObjectAdapter;

/**
 * Binds one view component to one aspect of the edited model, through an optional converter.
 * A subclass supplies the component and how its value is read and written.
 */
public abstract class ViewAspectAdapter
{
    private final ModelAspectId m_modelAspectId;
    private EditRule m_editRule;
    private final ViewValueConverter m_viewValueConverter;
    private final ModelEditMediator m_modelEditMediator;
    private Object m_oldModelAspectValue;
    private final List m_changeListeners = new ArrayList();
    private final List m_undoableEditListeners = new ArrayList();
    private final PropertyChangeSupport m_propertyChangeSupport = new PropertyChangeSupport(this);

    public ViewAspectAdapter(ModelAspectId modelAspectId, EditRule editRule, ViewValueConverter viewValueConverter,
                             ModelEditMediator modelEditMediator)
    {
        m_modelAspectId = modelAspectId;
        m_editRule = editRule;
        m_viewValueConverter = viewValueConverter;
        m_modelEditMediator = modelEditMediator;
        if (modelEditMediator != null)
        {
            modelEditMediator.addViewAspectAdapter(this);
        }
    }

    public ModelAspectId getModelAspectId()
    {
        return m_modelAspectId;
    }

    public EditRule getEditRule()
    {
        return m_editRule;
    }

    public void setEditRule(EditRule editRule)
    {
        m_editRule = editRule;
        if (m_modelEditMediator != null && m_modelEditMediator.getModel() != null)
        {
            m_modelEditMediator.updateEditability();
        }
    }

    public ViewValueConverter getViewValueConverter()
    {
        return m_viewValueConverter;
    }

    public ModelEditMediator getModelEditMediator()
    {
        return m_modelEditMediator;
    }

    public abstract Component getViewComponent();

    public abstract Object getViewAspectValue();

    protected abstract void setViewAspectValue(Object newValue) throws IllegalArgumentException;

    public abstract String getViewAspectStringValue();

    protected abstract void setViewAspectStringValue(String newValue) throws IllegalArgumentException;

    public abstract void setEditable(boolean editable);

    public abstract boolean isEditable();

    /**
     * The view's value converted to a model value.
     */
    public Object getModelAspectValue() throws ViewValueConversionException
    {
        Object viewValue = getViewAspectValue();
        if (m_viewValueConverter == null)
        {
            return viewValue;
        }
        try
        {
            return m_viewValueConverter.viewValueToModel(viewValue);
        }
        catch (ViewValueConversionException ex)
        {
            ex.setModelAspectId(m_modelAspectId);
            throw ex;
        }
    }

    /**
     * Shows a model value in the view; it is also kept as the value the edit started from.
     */
    public void setModelAspectValue(Object value) throws ViewValueConversionException
    {
        m_oldModelAspectValue = value;
        Object viewValue = value;
        if (m_viewValueConverter != null)
        {
            try
            {
                viewValue = m_viewValueConverter.modelValueToView(value);
            }
            catch (ViewValueConversionException ex)
            {
                ex.setModelAspectId(m_modelAspectId);
                throw ex;
            }
        }
        setViewAspectValue(viewValue);
    }

    public Object getOldModelAspectValue()
    {
        return m_oldModelAspectValue;
    }

    public UndoableModelAspectEdit makeUndoableModelAspectEdit(ModelObjectAdapter modelObjectAdapter)
        throws ViewValueConversionException
    {
        return new UndoableModelAspectEdit("changed " + getModelAspectId(), modelObjectAdapter,
                                           getModelAspectId(), getOldModelAspectValue(), getModelAspectValue());
    }

    public void addChangeListener(ChangeListener listener)
    {
        m_changeListeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener)
    {
        m_changeListeners.remove(listener);
    }

    /**
     * Tells the change listeners and the mediator that the view's value changed.
     */
    public void fireChangeEvent()
    {
        ChangeEvent event = new ChangeEvent(this);
        Object[] listeners = m_changeListeners.toArray();
        for (int i = 0; i < listeners.length; i++)
        {
            ((ChangeListener)listeners[i]).stateChanged(event);
        }
        if (m_modelEditMediator != null)
        {
            m_modelEditMediator.viewValueChanged(this);
        }
    }

    public void addUndoableEditListener(UndoableEditListener listener)
    {
        m_undoableEditListeners.add(listener);
    }

    public void removeUndoableEditListener(UndoableEditListener listener)
    {
        m_undoableEditListeners.remove(listener);
    }

    protected void fireUndoableEditEvent(UndoableEdit edit)
    {
        UndoableEditEvent event = new UndoableEditEvent(this, edit);
        Object[] listeners = m_undoableEditListeners.toArray();
        for (int i = 0; i < listeners.length; i++)
        {
            ((UndoableEditListener)listeners[i]).undoableEditHappened(event);
        }
    }

    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
        m_propertyChangeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener)
    {
        m_propertyChangeSupport.removePropertyChangeListener(listener);
    }

    protected void firePropertyChange(String name, Object oldValue, Object newValue)
    {
        m_propertyChangeSupport.firePropertyChange(name, oldValue, newValue);
    }
}
