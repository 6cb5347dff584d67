/*
 * Checks the single child's value: null passes through as null, a non-Number raises EvalException,
 * and a Number is returned unchanged, so callers can cast any non-null result to Number.
 */
package progress.message.broker.parser;

import progress.message.msg.IMgram;

public class NumericIdentifier extends SimpleNode {

    public NumericIdentifier(int id) {
        super(id);
    }

    public NumericIdentifier(Selector p, int id) {
        super(p, id);
    }


    public Object eval(IMgram m) throws EvalException {

        Object value = ((SimpleNode)children[0]).eval(m);

        if (value == null) {
            return null;
        }

        if (! (value instanceof Number)) {
            throw new EvalException("Invalid Numeric Identifier");        
        }

        return value;

    }


}
