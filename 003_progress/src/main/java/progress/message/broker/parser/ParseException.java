package progress.message.broker.parser;

/**
 * A selector string that does not follow the selector grammar, or mixes types (a string compared
 * with a number, arithmetic on a string, ...).
 */
public class ParseException extends Exception {

    /**
     * A checked exception; lexical errors arrive as TokenMgrError instead.
     */
    public ParseException(String message) {
        super(message);
    }
}
