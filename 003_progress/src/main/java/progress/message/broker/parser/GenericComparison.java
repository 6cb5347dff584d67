package progress.message.broker.parser;

import java.math.BigDecimal;
import java.math.BigInteger;

import progress.message.msg.IMgram;

/**
 * = or <> between two identifiers whose types are known only from the message: two numbers are
 * compared as NumericComparison does, two strings or two booleans by equality, and values of
 * different types are never equal. Null when either side is null.
 */
public class GenericComparison extends SimpleNode {

    Token operator;

    public GenericComparison(int id) {
        super(id);
    }

    public GenericComparison(Selector p, int id) {
        super(p, id);
    }


    public Object eval(IMgram m) throws EvalException {

        Object lhs = ((SimpleNode)children[0]).eval(m);

        if (lhs == null) {
            return null;
        }

        Object rhs = ((SimpleNode)children[1]).eval(m);

        if (rhs == null) {
            return null;
        }

        // Mixed number types are compared by value, so JMSPriority (an Integer 4) = 4 (a Long) is
        // true.
        if ((lhs instanceof Number) && (rhs instanceof Number)) {
            return compare(operator.kind, (Number)lhs, (Number)rhs);
        }

        // Values of different classes are never equal. The string 'true' compared with TRUE gives
        // false for = and true for <>.
        boolean equal = lhs.getClass().equals(rhs.getClass()) && lhs.equals(rhs);
        return Boolean.valueOf(equal == (operator.kind == SelectorConstants.EQ));
    }

    /**
     * Compares two numbers under an operator of kind 21..26 (= <> > >= < <=): in double when
     * either side is Double, Float, BigDecimal or BigInteger, in long otherwise, as
     * NumericComparison does.
     */
    static Boolean compare(int kind, Number lhs, Number rhs) {
        // Long values are compared exactly only when neither side forces double. 9007199254740993
        // (a Long) compared with 9007199254740992.0 counts as equal.
        boolean asDouble = (lhs instanceof Double) || (rhs instanceof Double) ||
                           (lhs instanceof Float) || (rhs instanceof Float) ||
                           (lhs instanceof BigDecimal) || (rhs instanceof BigDecimal) ||
                           (lhs instanceof BigInteger) || (rhs instanceof BigInteger);
        // Only one pair of l/r and ll/rl is used. The other pair stays 0.
        double l = asDouble ? lhs.doubleValue() : 0;
        double r = asDouble ? rhs.doubleValue() : 0;
        long ll = asDouble ? 0 : lhs.longValue();
        long rl = asDouble ? 0 : rhs.longValue();

        switch (kind) {
            case SelectorConstants.EQ: return Boolean.valueOf(asDouble ? l == r : ll == rl);
            case SelectorConstants.NE: return Boolean.valueOf(asDouble ? l != r : ll != rl);
            case SelectorConstants.GT: return Boolean.valueOf(asDouble ? l > r : ll > rl);
            case SelectorConstants.GE: return Boolean.valueOf(asDouble ? l >= r : ll >= rl);
            case SelectorConstants.LT: return Boolean.valueOf(asDouble ? l < r : ll < rl);
            // Kind 26 (<=) and any other kind land in this branch.
            default: return Boolean.valueOf(asDouble ? l <= r : ll <= rl);
        }
    }
}
