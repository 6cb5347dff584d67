// Stand-in for the form framework's ModelEditMediator (outside code we do not have).
package modelobjects.framework;

import java.util.ArrayList;
import java.util.List;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import modelobjects.framework.model.ModelAspectId;
import modelobjects.framework.model.ModelObjectAdapter;

/**
 * Stands between one model object and the view adapters of a form: loads the model's aspect
 * values into the views, keeps each view's editability in step with its edit rule, and applies
 * the changed view values back to the model. Its apply action (which applies the views) is
 * enabled while the views hold changes not yet applied. Change events of views (or of anything
 * told to it) reach its change listeners.
 */
public class ModelEditMediator implements ChangeListener
{
    private final List m_adapters = new ArrayList();
    private final List m_changeListeners = new ArrayList();
    private ModelObjectAdapter m_model;
    private boolean m_new;
    private boolean m_readOnly;
    private boolean m_loading;
    private final Action m_applyAction = new AbstractAction("Apply")
    {
        public void actionPerformed(ActionEvent e)
        {
            try
            {
                applyViews();
                setEnabled(false);
            }
            catch (ViewValueConversionException ex)
            {
                throw new IllegalArgumentException(ex.getMessage(), ex);
            }
        }
    };

    public ModelEditMediator()
    {
        m_applyAction.setEnabled(false);
    }

    /** The action that applies the views to the model. */
    public Action getApplyAction()
    {
        return m_applyAction;
    }

    /** A view (or another part of the form) changed: as viewValueChanged for a view. */
    public void stateChanged(ChangeEvent e)
    {
        if (e.getSource() instanceof ViewAspectAdapter)
        {
            viewValueChanged((ViewAspectAdapter)e.getSource());
            return;
        }
        if (m_loading)
        {
            return;
        }
        updateEditability();
        m_applyAction.setEnabled(true);
        for (int i = 0; i < m_changeListeners.size(); i++)
        {
            ((ChangeListener)m_changeListeners.get(i)).stateChanged(e);
        }
    }

    public void addViewAspectAdapter(ViewAspectAdapter adapter)
    {
        if (!m_adapters.contains(adapter))
        {
            m_adapters.add(adapter);
        }
    }

    public void removeViewAspectAdapter(ViewAspectAdapter adapter)
    {
        m_adapters.remove(adapter);
    }

    public ViewAspectAdapter getViewAspectAdapter(ModelAspectId id)
    {
        for (int i = 0; i < m_adapters.size(); i++)
        {
            ViewAspectAdapter adapter = (ViewAspectAdapter)m_adapters.get(i);
            if (adapter.getModelAspectId() == id)
            {
                return adapter;
            }
        }
        return null;
    }

    public ViewAspectAdapter[] getViewAspectAdapters()
    {
        return (ViewAspectAdapter[])m_adapters.toArray(new ViewAspectAdapter[m_adapters.size()]);
    }

    public ModelObjectAdapter getModel()
    {
        return m_model;
    }

    /**
     * Starts an edit of the given model; isNew tells whether the model is being created.
     */
    public void setModel(ModelObjectAdapter model, boolean isNew)
    {
        m_model = model;
        m_new = isNew;
    }

    public boolean isNew()
    {
        return m_new;
    }

    public boolean isReadOnly()
    {
        return m_readOnly;
    }

    public void setReadOnly(boolean readOnly)
    {
        m_readOnly = readOnly;
        updateEditability();
    }

    public boolean isLoading()
    {
        return m_loading;
    }

    public void addChangeListener(ChangeListener listener)
    {
        m_changeListeners.add(listener);
    }

    /**
     * The value an aspect has in the form right now: the view's value when a view shows the
     * aspect and converts cleanly, else the model's.
     */
    public Object getCurrentAspectValue(ModelAspectId id)
    {
        ViewAspectAdapter adapter = getViewAspectAdapter(id);
        if (adapter != null)
        {
            try
            {
                return adapter.getModelAspectValue();
            }
            catch (Exception ex)
            {
                // fall back on the model value
            }
        }
        if (m_model == null)
        {
            return null;
        }
        try
        {
            return m_model.getAspectValue(id);
        }
        catch (RuntimeException ex)
        {
            return null;
        }
    }

    /**
     * Shows the model's aspect values in every view.
     */
    public void loadViews() throws ViewValueConversionException
    {
        m_loading = true;
        try
        {
            for (int i = 0; i < m_adapters.size(); i++)
            {
                ViewAspectAdapter adapter = (ViewAspectAdapter)m_adapters.get(i);
                Object value = null;
                try
                {
                    value = m_model.getAspectValue(adapter.getModelAspectId());
                }
                catch (IllegalArgumentException ex)
                {
                    // the model has no such aspect: the view starts empty
                }
                adapter.setModelAspectValue(value);
            }
        }
        finally
        {
            m_loading = false;
        }
        updateEditability();
        m_applyAction.setEnabled(false);
    }

    /**
     * Writes the value of every view that differs from what was loaded into the model.
     */
    public void applyViews() throws ViewValueConversionException
    {
        for (int i = 0; i < m_adapters.size(); i++)
        {
            ViewAspectAdapter adapter = (ViewAspectAdapter)m_adapters.get(i);
            Object value = adapter.getModelAspectValue();
            if (!EditRule.valueMatches(value, adapter.getOldModelAspectValue()) || (m_new && value != null))
            {
                m_model.setAspectValue(adapter.getModelAspectId(), value);
            }
        }
    }

    /**
     * Sets each view editable or not by its edit rule (nothing is editable in a read-only edit).
     */
    public void updateEditability()
    {
        for (int i = 0; i < m_adapters.size(); i++)
        {
            ViewAspectAdapter adapter = (ViewAspectAdapter)m_adapters.get(i);
            EditRule rule = adapter.getEditRule();
            boolean editable = !m_readOnly && (rule == null || rule.isEditableInEditor(adapter, this));
            adapter.setEditable(editable);
        }
    }

    void viewValueChanged(ViewAspectAdapter adapter)
    {
        if (m_loading)
        {
            return;
        }
        updateEditability();
        m_applyAction.setEnabled(true);
        ChangeEvent event = new ChangeEvent(adapter);
        for (int i = 0; i < m_changeListeners.size(); i++)
        {
            ((ChangeListener)m_changeListeners.get(i)).stateChanged(event);
        }
    }
}
