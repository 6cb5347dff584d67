// Stand-in for the management console's EmptyPropagator (outside code we do not have).
package com.bradetec.ma.gui.config.propsheets;

import modelobjects.framework.model.ModelObjectAdapter;
import modelobjects.framework.model.ModelPropagationException;
import modelobjects.framework.model.ModelPropagator;

/**
 * A propagator that stores nothing: for sheets that edit part of a model whose owner stores it.
 */
public class EmptyPropagator implements ModelPropagator
{
    private static final EmptyPropagator s_instance = new EmptyPropagator();

    public static EmptyPropagator getInstance()
    {
        return s_instance;
    }

    public void propagateModelCreation(ModelObjectAdapter modelObject) throws ModelPropagationException
    {
    }

    public void propagateModelEdit(ModelObjectAdapter modelObject) throws ModelPropagationException
    {
    }
}
