/*
 * Evaluates a numeric comparison in a selector tree against a message. It evaluates the left and
 * right child nodes in turn, and a null from either makes the whole result null instead of a
 * Boolean. It then compares the two numbers using the kind of the operator token. If either side
 * is Double or BigInteger the comparison runs in double, otherwise in long, with Float and
 * BigDecimal first widened to Double. A NumberFormatException raised while comparing becomes an
 * EvalNumberException, and its message names the type and value of each operand.
 */
package progress.message.broker.parser;

import java.math.BigDecimal;
import java.math.BigInteger;

import progress.message.msg.IMgram;

public class NumericComparison extends SimpleNode {

    /**
     * eval reads this token's kind, so it must be set before eval is called. Kinds EQ, NE, GT, GE
     * and LT are matched explicitly, and any other kind falls to the final branch.
     */
    Token operator;

    public NumericComparison(int id) {
        super(id);
    }

    public NumericComparison(Selector p, int id) {
        super(p, id);
    }


    public Object eval(IMgram m) throws EvalException {

        // Each child must yield a Number or null. Any other object fails the cast with a
        // ClassCastException, not an EvalException.
        Object value = ((SimpleNode)children[0]).eval(m);

        // A null left operand returns at once, so the right child is never evaluated.
        if (value == null) {
            return null;
        }

        Number lhs = (Number)value;

        value = ((SimpleNode)children[1]).eval(m);

        if (value == null) {
            return null;
        }

        Number rhs = (Number)value;

        // Widening goes through doubleValue, so two BigDecimal values that differ only beyond
        // double precision compare as equal.
        if ((lhs instanceof Float) || (lhs instanceof BigDecimal)) {
            lhs = new Double(lhs.doubleValue());
        }
        if ((rhs instanceof Float) || (rhs instanceof BigDecimal)) {
            rhs = new Double(rhs.doubleValue());
        }

        try {

            // Each branch compares in double when either side is Double or BigInteger, and in long
            // otherwise. Float and BigDecimal operands are widened to Double above, so they take
            // the double path.
            if (operator.kind == SelectorConstants.EQ) {
                // Example: Integer 3 against Long 3 takes the long path and yields true. Integer 3
                // against Double 3.0 takes the double path and also yields true. A BigInteger
                // larger than Long.MAX_VALUE is compared through its double value.
                if ((lhs instanceof Double) || 
                    (rhs instanceof Double) ||
                    (lhs instanceof BigInteger) ||
                    (rhs instanceof BigInteger)) {
                    return new Boolean(lhs.doubleValue() == rhs.doubleValue());
                } else {
                    return new Boolean(lhs.longValue() == rhs.longValue());                
                }
            } else if (operator.kind == SelectorConstants.NE) {
                if ((lhs instanceof Double) || 
                    (rhs instanceof Double) ||
                    (lhs instanceof BigInteger) ||
                    (rhs instanceof BigInteger)) {
                    return new Boolean(lhs.doubleValue() != rhs.doubleValue());
                } else {
                    return new Boolean(lhs.longValue() != rhs.longValue());                
                }
            } else if (operator.kind == SelectorConstants.GT) {
                if ((lhs instanceof Double) || 
                    (rhs instanceof Double) ||
                    (lhs instanceof BigInteger) ||
                    (rhs instanceof BigInteger)) {
                    return new Boolean(lhs.doubleValue() > rhs.doubleValue());
                } else {
                    return new Boolean(lhs.longValue() > rhs.longValue());                
                }
            } else if (operator.kind == SelectorConstants.GE) {
                if ((lhs instanceof Double) || 
                    (rhs instanceof Double) ||
                    (lhs instanceof BigInteger) ||
                    (rhs instanceof BigInteger)) {
                    return new Boolean(lhs.doubleValue() >= rhs.doubleValue());
                } else {
                    return new Boolean(lhs.longValue() >= rhs.longValue());                
                }
            } else if (operator.kind == SelectorConstants.LT) {
                if ((lhs instanceof Double) || 
                    (rhs instanceof Double) ||
                    (lhs instanceof BigInteger) ||
                    (rhs instanceof BigInteger)) {
                    return new Boolean(lhs.doubleValue() < rhs.doubleValue());
                } else {
                    return new Boolean(lhs.longValue() < rhs.longValue());                
                }
            } else { // less than or equal
                // Besides LE, any operator kind not matched above lands here, so it is evaluated
                // as less-than-or-equal.
                if ((lhs instanceof Double) || 
                    (rhs instanceof Double) ||
                    (lhs instanceof BigInteger) ||
                    (rhs instanceof BigInteger)) {
                    return new Boolean(lhs.doubleValue() <= rhs.doubleValue());
                } else {
                    return new Boolean(lhs.longValue() <= rhs.longValue());                
                }
            }

        } catch (NumberFormatException ne) {
            // lhs and rhs here hold the widened values, so a Float or BigDecimal operand is
            // reported as Double.
            throw new EvalNumberException(makeErrorMessage(lhs, rhs));
        }


    }

    /**
     * Example: Long 5 and Double 2.5 give "Error in Numeric Comparison. lhs: Long 5; rhs: Double
     * 2.5".
     */
    private String makeErrorMessage(Number l, Number r) {

        StringBuffer sb = new StringBuffer("Error in Numeric Comparison. lhs: ");
        sb.append(getType(l)).append(getValueString(l)); 
        sb.append("; rhs: ").append(getType(r)).append(getValueString(r)); 

        return (sb.toString());

    }

    /**
     * Each label ends in a space so that it separates from the value appended after it. A Number
     * subclass not listed is reported as "unknown type ".
     */
    private String getType(Number n) {
        
        if (n instanceof Byte) {
            return "Byte ";
        } else if (n instanceof Double) {
            return "Double ";
        } else if (n instanceof Float) {
            return "Float ";
        } else if (n instanceof Integer)  {
            return "Integer ";
        } else if (n instanceof Long) {
            return "Long ";
        } else if (n instanceof Short) {
            return "Short ";
        } else if (n instanceof BigInteger) {
            return "BigInteger ";
        } else if (n instanceof BigDecimal) {
            return "BigDecimal ";
        } else {
            return "unknown type ";
        }
    }

    /**
     * Any exception from toString is turned into text, so building the error message cannot itself
     * throw.
     */
    private String getValueString(Number n) {
        try {
            if (n instanceof Byte) {
                return ((Byte)n).toString();
            } else if (n instanceof Double) {
                return ((Double)n).toString();
            } else if (n instanceof Float) {
                return ((Float)n).toString();
            } else if (n instanceof Integer)  {
                return ((Integer)n).toString();
            } else if (n instanceof Long) {
                return ((Long)n).toString();
            } else if (n instanceof Short) {
                return ((Short)n).toString();
            } else if (n instanceof BigInteger) {
                return ((BigInteger)n).toString();
            } else if (n instanceof BigDecimal) {
                return ((BigDecimal)n).toString();
            } else {
                return "unknown value ";
            }
        } catch (Exception ex) {
            return "Exception in getting number string " + ex.getMessage();
        }

    }

}
