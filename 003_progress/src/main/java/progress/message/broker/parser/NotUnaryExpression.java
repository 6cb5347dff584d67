package progress.message.broker.parser;

import progress.message.msg.IMgram;

/**
 * NOT: negates a Boolean; NOT unknown stays unknown (null).
 */
public class NotUnaryExpression extends SimpleNode {

    public NotUnaryExpression(int id) {
        super(id);
    }

    public NotUnaryExpression(Selector p, int id) {
        super(p, id);
    }


    public Object eval(IMgram m) throws EvalException {

        // The parser always makes the child boolean-typed, so this cast holds.
        Boolean value = (Boolean)((SimpleNode)children[0]).eval(m);

        if (value == null) {
            return null;
        }
        return Boolean.valueOf(! value.booleanValue());
    }
}
