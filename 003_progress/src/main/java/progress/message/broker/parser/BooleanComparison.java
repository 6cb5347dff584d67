package progress.message.broker.parser;

import progress.message.msg.IMgram;

/**
 * Equality (kind 21) or inequality of two booleans; null when either side is null.
 */
public class BooleanComparison extends SimpleNode {

    Token operator;

    public BooleanComparison(int id) {
        super(id);
    }

    public BooleanComparison(Selector p, int id) {
        super(p, id);
    }


    public Object eval(IMgram m) throws EvalException {

        Object lhs = ((SimpleNode)children[0]).eval(m);

        if (lhs == null) {
            return null;
        }

        // Not evaluated when the left side is null.
        Object rhs = ((SimpleNode)children[1]).eval(m);

        if (rhs == null) {
            return null;
        }

        // Compares the equality test with whether the operator is =. For TRUE <> FALSE this is
        // false == false, which gives true.
        return Boolean.valueOf(lhs.equals(rhs) == (operator.kind == SelectorConstants.EQ));
    }
}
