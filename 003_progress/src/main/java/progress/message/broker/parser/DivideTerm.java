package progress.message.broker.parser;

import java.math.BigDecimal;
import java.math.BigInteger;

import progress.message.msg.IMgram;

/**
 * Returns null when either side is null; the right side is skipped when the left is null.
 */
public class DivideTerm extends SimpleNode {

    public DivideTerm(int id) {
        super(id);
    }

    public DivideTerm(Selector p, int id) {
        super(p, id);
    }


    public Object eval(IMgram m) throws EvalException {

        Object value = ((SimpleNode)children[0]).eval(m);

        if (value == null) {
            return null;
        }

        Number lhs = (Number) value;

        value = ((SimpleNode)children[1]).eval(m);

        if (value == null) {
            return null;
        }

        Number rhs = (Number) value;
        // Double when either side is Double, Float, BigDecimal or BigInteger (7 / 2.0 gives 3.5),
        // otherwise integer division in long (7 / 2 gives 3), as SubtractTerm chooses.
        if ((lhs instanceof Double) || 
            (rhs instanceof Double) ||
            (lhs instanceof Float) ||
            (rhs instanceof Float) ||
            (lhs instanceof BigDecimal) ||
            (rhs instanceof BigDecimal) ||
            (lhs instanceof BigInteger) ||
            (rhs instanceof BigInteger)) {
            return Double.valueOf(lhs.doubleValue() / rhs.doubleValue());
        } else {
            // Only the long path checks for zero. In double, 1 / 0.0 gives Infinity and 0 / 0.0
            // gives NaN, without an exception.
            if (rhs.longValue() == 0) {
                throw new EvalNumberException("Error in Divide Term: division by zero; lhs: " + lhs);
            }
            // Long division truncates toward zero, so -7 / 2 gives -3.
            return Long.valueOf(lhs.longValue() / rhs.longValue()); 
        }

    }


}
