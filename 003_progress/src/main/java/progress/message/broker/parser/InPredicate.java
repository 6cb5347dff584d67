package progress.message.broker.parser;

import progress.message.msg.IMgram;

/**
 * s [NOT] IN ('a', 'b', ...): the first child is the tested string, the others the string
 * literals. Null when the tested value is null.
 */
public class InPredicate extends SimpleNode {

    boolean not = false;

    public InPredicate(int id) {
        super(id);
    }

    public InPredicate(Selector p, int id) {
        super(p, id);
    }

    public String toString() {
        return (not ? "NOT " : "") + SelectorTreeConstants.jjtNodeName[id];
    }

    public Object eval(IMgram m) throws EvalException {

        Object value = ((SimpleNode)children[0]).eval(m);

        if (value == null) {
            return null;
        }

        boolean found = false;
        // Stops at the first literal that matches.
        for (int i = 1; (i < children.length) && !found; i++) {
            // A non-String value, such as Long 1, equals no string literal. IN then gives false
            // and NOT IN gives true.
            found = value.equals(((SimpleNode)children[i]).eval(m));
        }
        return Boolean.valueOf(found != not);
    }
}
