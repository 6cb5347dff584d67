// Stand-in for the form framework's model validator (outside code we do not have).
package modelobjects.framework.model;

/**
 * Checks a model before an edit form applies a new or edited model.
 */
public interface ModelValidator
{
    void validateModelCreation(ModelObjectAdapter modelObject) throws ModelValidationException;

    void validateModelEdit(ModelObjectAdapter modelObject) throws ModelValidationException;
}
