package progress.message.broker.parser;

/**
 * A selector string holding a character or literal that is no token of the selector language
 * (an unknown character, an unterminated string literal, a malformed number).
 */
public class TokenMgrError extends Error {

    /**
     * An Error, not a checked exception, so ParseException handlers do not catch it.
     */
    public TokenMgrError(String message) {
        super(message);
    }
}
