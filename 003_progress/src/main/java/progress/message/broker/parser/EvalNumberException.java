package progress.message.broker.parser;

/**
 * Evaluation failed in arithmetic or a numeric comparison (a number that could not be converted,
 * an integer division by zero).
 */
public class EvalNumberException extends EvalException {

    /**
     * Code that catches EvalException also catches this subclass.
     */
    public EvalNumberException(String message) {
        super(message);
    }
}
