package progress.message.broker.durable;

/**
 * A checked exception with no extra fields or constructors, so callers get only the type and must
 * declare or catch it.
 */
public class EDurableFrozenException extends Exception
{
	// Signals that the durable store is in a suspended state.
}
