// Stand-in for the form framework's model propagator (outside code we do not have).
package modelobjects.framework.model;

/**
 * Carries an applied model into wherever it is kept.
 */
public interface ModelPropagator
{
    void propagateModelCreation(ModelObjectAdapter modelObject) throws ModelPropagationException;

    void propagateModelEdit(ModelObjectAdapter modelObject) throws ModelPropagationException;
}
