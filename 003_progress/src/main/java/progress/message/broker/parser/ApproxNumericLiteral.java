package progress.message.broker.parser;

import progress.message.msg.IMgram;

/**
 * Leaf node of an approximate literal (1.5, 7E3, .5f): always a Double, so comparisons and
 * arithmetic with it are done in double. The value is set by the parser.
 */
public class ApproxNumericLiteral extends SimpleNode {

    /**
     * Null until the parser sets it. Every eval returns this same object.
     */
    Double value = null;

    public ApproxNumericLiteral(int id) {
        super(id);
    }

    public ApproxNumericLiteral(Selector p, int id) {
        super(p, id);
    }

    public String toString() {
        return (SelectorTreeConstants.jjtNodeName[id] + " : " + value);
    }

    public Object eval(IMgram m) throws EvalException {
        return value;
    }
}
