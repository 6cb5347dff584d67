package progress.message.broker.parser;

import java.math.BigDecimal;
import java.math.BigInteger;

import progress.message.msg.IMgram;

/**
 * Returns null when either side is null; the right side is skipped when the left is null.
 */
public class MultipyTerm extends SimpleNode {

    public MultipyTerm(int id) {
        super(id);
    }

    public MultipyTerm(Selector p, int id) {
        super(p, id);
    }


    public Object eval(IMgram m) throws EvalException {

        // The left side is evaluated first; when it is null, the right side is never evaluated.
        Object value = ((SimpleNode)children[0]).eval(m);

        if (value == null) {
            return null;
        }

        // The parser makes both sides numeric, so these casts hold for whatever the children
        // return.
        Number lhs = (Number) value;

        value = ((SimpleNode)children[1]).eval(m);

        if (value == null) {
            return null;
        }

        Number rhs = (Number) value;
        // Uses double when either side is Double, Float, BigDecimal or BigInteger, so Long 3 times Double 0.5 gives 1.5;
        // long otherwise, as SubtractTerm does.
        if ((lhs instanceof Double) || 
            (rhs instanceof Double) ||
            (lhs instanceof Float) ||
            (rhs instanceof Float) ||
            (lhs instanceof BigDecimal) ||
            (rhs instanceof BigDecimal) ||
            (lhs instanceof BigInteger) ||
            (rhs instanceof BigInteger)) {
            // BigInteger and BigDecimal values are converted to double here, so very large ones
            // lose exact digits.
            return Double.valueOf(lhs.doubleValue() * rhs.doubleValue());
        } else {
            // Long products wrap on overflow, as Java long arithmetic does.
            return Long.valueOf(lhs.longValue() * rhs.longValue()); 
        }

    }


}
