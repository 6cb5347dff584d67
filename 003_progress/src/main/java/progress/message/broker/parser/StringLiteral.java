/*
 * Holds a constant string that eval returns unchanged, ignoring the message. eval returns null if
 * the value was never set.
 */
package progress.message.broker.parser;

import progress.message.msg.IMgram;

public class StringLiteral extends SimpleNode {

    String value = null;

    public StringLiteral(int id) {
        super(id);
    }

    public StringLiteral(Selector p, int id) {
        super(p, id);
    }

    /**
     * Example: with id 22 and value abc this gives "StringLiteral : 'abc'".
     */
    public String toString() {
        return (SelectorTreeConstants.jjtNodeName[id] + " : '" + value + "'");
    }

    public Object eval(IMgram m) throws EvalException {
        return value;    
    }
}
