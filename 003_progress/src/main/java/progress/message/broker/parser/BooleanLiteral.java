package progress.message.broker.parser;

import progress.message.msg.IMgram;

/**
 * Leaf node of TRUE or FALSE; the value is set by the parser.
 */
public class BooleanLiteral extends SimpleNode {

    /**
     * Null until the parser sets it. Eval returns it unchanged.
     */
    Boolean value = null;

    public BooleanLiteral(int id) {
        super(id);
    }

    public BooleanLiteral(Selector p, int id) {
        super(p, id);
    }

    public String toString() {
        return (SelectorTreeConstants.jjtNodeName[id] + " : " + value);
    }

    public Object eval(IMgram m) throws EvalException {
        return value;
    }
}
