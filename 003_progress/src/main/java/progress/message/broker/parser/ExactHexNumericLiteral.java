package progress.message.broker.parser;

/**
 * Leaf node of an exact literal written in hexadecimal (0x1F); the value is a Long or a
 * BigInteger, as for ExactNumericLiteral.
 */
public class ExactHexNumericLiteral extends ExactNumericLiteral {

    /**
     * Adds no members; the value and eval come from ExactNumericLiteral.
     */
    public ExactHexNumericLiteral(int id) {
        super(id);
    }

    public ExactHexNumericLiteral(Selector p, int id) {
        super(p, id);
    }
}
