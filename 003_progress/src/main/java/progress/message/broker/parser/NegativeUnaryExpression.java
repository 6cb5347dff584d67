package progress.message.broker.parser;

import java.math.BigDecimal;
import java.math.BigInteger;

import progress.message.msg.IMgram;

/**
 * Unary minus: Double and BigInteger keep their type, Float and BigDecimal give a Double, every
 * other number is negated as a long. Null stays null.
 */
public class NegativeUnaryExpression extends SimpleNode {

    public NegativeUnaryExpression(int id) {
        super(id);
    }

    public NegativeUnaryExpression(Selector p, int id) {
        super(p, id);
    }


    public Object eval(IMgram m) throws EvalException {

        Number value = (Number)((SimpleNode)children[0]).eval(m);

        if (value == null) {
            return null;
        }
        if ((value instanceof Double) || (value instanceof Float) || (value instanceof BigDecimal)) {
            return Double.valueOf(- value.doubleValue());
        }
        if (value instanceof BigInteger) {
            // A literal too big for a long arrives as BigInteger, so -9223372036854775808 keeps
            // its exact value here.
            return ((BigInteger)value).negate();
        }
        // Long.MIN_VALUE negated stays Long.MIN_VALUE under Java long arithmetic.
        return Long.valueOf(- value.longValue());
    }
}
