/*
 * Subtracts the right child's number from the left child's number. A null from either side yields
 * null, and a null left side returns before the right child is evaluated. Each non-null child must
 * be a Number, or the cast fails. The result is a new Double or Long, chosen by the operand types
 * as described below.
 */
package progress.message.broker.parser;

import java.math.BigDecimal;
import java.math.BigInteger;

import progress.message.msg.IMgram;

public class SubtractTerm extends SimpleNode {

    public SubtractTerm(int id) {
        super(id);
    }

    public SubtractTerm(Selector p, int id) {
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
        // Uses double when either side is Double, Float, BigDecimal or BigInteger, so Long 3 minus
        // Double 0.5 gives 2.5. Otherwise long.
        if ((lhs instanceof Double) || 
            (rhs instanceof Double) ||
            (lhs instanceof Float) ||
            (rhs instanceof Float) ||
            (lhs instanceof BigDecimal) ||
            (rhs instanceof BigDecimal) ||
            (lhs instanceof BigInteger) ||
            (rhs instanceof BigInteger)) {
            return new Double(lhs.doubleValue() - rhs.doubleValue());
        } else {
            // Integer and Short operands also produce a Long, so Integer 7 minus Integer 2 gives
            // Long 5. Long subtraction wraps on overflow, as Java arithmetic does.
            return new Long(lhs.longValue() - rhs.longValue()); 
        }

    }


}
