package progress.message.broker;

/**
 ** Interface for validating an object, storing an object reference, or replacing
 ** it with another reference.  Typically returns the same object, though that
 ** is not required. Returning null means the object is not accepted, so the
 ** conversion result will be null.
 **/
public interface IValidator
{
	/**
	 * Validates the given object
	 *
	 * @param proposed - the object in need of validation
	 * @return Object - the validated (and possibly modified) object
	 */
	Object validate(Object proposed);
}
