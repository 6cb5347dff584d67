/*
 * Applies three-valued OR to two Boolean children, where null means unknown. Examples: null OR
 * true gives true, null OR false gives null, null OR null gives null, and false OR false gives
 * false. A non-null child that is not a Boolean fails the cast.
 */
package progress.message.broker.parser;

import progress.message.msg.IMgram;

public class OrTerm extends SimpleNode {

    public OrTerm(int id) {
        super(id);
    }

    public OrTerm(Selector p, int id) {
        super(p, id);
    }


    public Object eval(IMgram m) throws EvalException {

        Object tmpLhs = ((SimpleNode)children[0]).eval(m);
        // Both children are evaluated before any test, so the right side runs even when the left
        // is already true.
        Object tmpRhs = ((SimpleNode)children[1]).eval(m);

        if ((tmpLhs == null) && (tmpRhs == null)) {
            return null;
        } else if (tmpLhs == null) {
            return ((Boolean)tmpRhs).booleanValue()? new Boolean(true) : null;
        } else if (tmpRhs == null) {
            return ((Boolean)tmpLhs).booleanValue()? new Boolean(true) : null;
        } else {
            Boolean lhs = (Boolean)tmpLhs;
            Boolean rhs = (Boolean)tmpRhs;
            
            return new Boolean(lhs.booleanValue() || rhs.booleanValue());

        }
    }
}
