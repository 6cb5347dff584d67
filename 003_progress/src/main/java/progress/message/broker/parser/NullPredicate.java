package progress.message.broker.parser;

import progress.message.msg.IMgram;

/**
 * e IS [NOT] NULL; always true or false, never unknown.
 */
public class NullPredicate extends SimpleNode {

    /**
     * Set by the parser when NOT follows IS.
     */
    boolean not = false;

    public NullPredicate(int id) {
        super(id);
    }

    public NullPredicate(Selector p, int id) {
        super(p, id);
    }

    public String toString() {
        return SelectorTreeConstants.jjtNodeName[id] + (not ? " : IS NOT NULL" : " : IS NULL");
    }

    public Object eval(IMgram m) throws EvalException {
        Object value = ((SimpleNode)children[0]).eval(m);
        // For a null value, IS NULL gives true != false, which is true; IS NOT NULL gives true !=
        // true, which is false.
        return Boolean.valueOf((value == null) != not);
    }
}
