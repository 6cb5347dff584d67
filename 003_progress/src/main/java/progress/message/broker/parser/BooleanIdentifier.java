package progress.message.broker.parser;

import progress.message.msg.IMgram;

/**
 * Passes a child value through only when it is a Boolean; null stays null for three-valued logic.
 */
public class BooleanIdentifier extends SimpleNode {

    public BooleanIdentifier(int id) {
        super(id);
    }

    public BooleanIdentifier(Selector p, int id) {
        super(p, id);
    }


    public Object eval(IMgram m) throws EvalException {

        Object value = ((SimpleNode)children[0]).eval(m);

        if (value == null) {
            return null;
        }

        // A property of another type, such as the string 'true', raises EvalException. The caller
        // then counts the message as not selected.
        if (! (value instanceof Boolean)) {
            throw new EvalException("Invalid Boolean Identifier");
        }

        return value;
    }
}
