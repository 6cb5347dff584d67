package progress.message.broker.parser;

/**
 * A selector could not be evaluated for a message, e.g. a property had another type than the
 * selector needs. Callers count the message as not selected.
 */
public class EvalException extends Exception {

    /**
     * This is a checked exception, so every eval must declare it or handle it.
     */
    public EvalException(String message) {
        super(message);
    }
}
