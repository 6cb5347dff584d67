package progress.message.broker.parser;

/**
 * Leaf node of an exact literal written in octal (017); the value is a Long or a
 * BigInteger, as for ExactNumericLiteral.
 */
public class ExactOctNumericLiteral extends ExactNumericLiteral {

    /**
     * Adds no members; the value and eval come from ExactNumericLiteral.
     */
    public ExactOctNumericLiteral(int id) {
        super(id);
    }

    public ExactOctNumericLiteral(Selector p, int id) {
        super(p, id);
    }
}
