/*
 * Compares two String operands from the child nodes and yields a Boolean. A null from either child
 * yields null. EQ yields String.equals, which is exact and case-sensitive, and any other operator
 * kind yields the negation of that test.
 */
package progress.message.broker.parser;

import progress.message.msg.IMgram;

public class StringComparison extends SimpleNode {

    /**
     * Only EQ is tested, so every other kind means "not equal".
     */
    Token operator;
    /**
     * These hold the operands of the most recent eval and are overwritten on every call. They are
     * not locals.
     */
    String rhs = null;
    String lhs = null;

    public StringComparison(int id) {
        super(id);
    }

    public StringComparison(Selector p, int id) {
        super(p, id);
    }

    public Object eval(IMgram m) throws EvalException {

        Object value = ((SimpleNode)children[0]).eval(m);

        if (value == null) {
            return null;
        }

        lhs = (String)value;

        value = ((SimpleNode)children[1]).eval(m);

        if (value == null) {
            return null;
        }

        rhs = (String)value;

        if (operator.kind == SelectorConstants.EQ) {
            return new Boolean(rhs.equals(lhs));
        } else {
            return new Boolean(! rhs.equals(lhs));
        }
    }


}
