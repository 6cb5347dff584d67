/*
 * Passes through the child's value when it is a String. Null is returned as null, and any other
 * type raises EvalException, so callers can cast a non-null result to String.
 */
package progress.message.broker.parser;

import progress.message.msg.IMgram;

public class StringIdentifier extends SimpleNode {

    public StringIdentifier(int id) {
        super(id);
    }

    public StringIdentifier(Selector p, int id) {
        super(p, id);
    }


    public Object eval(IMgram m) throws EvalException {
        Object value = ((SimpleNode)children[0]).eval(m);

        if (value == null) {
            return null;
        }


        if (! (value instanceof String)) {
            throw new EvalException("Invalid String Identifier");
        }

        return value;

    }
}
