package progress.message.broker.parser;

import progress.message.msg.IMgram;

/**
 * Leaf node of an exact (integer) literal: a Long, or a BigInteger when it does not fit in a long.
 * The value is set by the parser.
 */
public class ExactNumericLiteral extends SimpleNode {

    /**
     * A BigInteger here sends any arithmetic or comparison that uses it through double.
     */
    Number value = null;

    public ExactNumericLiteral(int id) {
        super(id);
    }

    public ExactNumericLiteral(Selector p, int id) {
        super(p, id);
    }

    public String toString() {
        return (SelectorTreeConstants.jjtNodeName[id] + " : " + value);
    }

    public Object eval(IMgram m) throws EvalException {
        return value;
    }
}
