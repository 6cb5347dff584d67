package progress.message.broker.parser;

import progress.message.msg.IMgram;

/**
 * e [NOT] BETWEEN low AND high, as e >= low AND e <= high in three-valued logic (and its
 * negation for NOT). Children: e, low, high.
 */
public class BetweenPredicate extends SimpleNode {

    boolean not = false;

    public BetweenPredicate(int id) {
        super(id);
    }

    public BetweenPredicate(Selector p, int id) {
        super(p, id);
    }

    public String toString() {
        return (not ? "NOT " : "") + SelectorTreeConstants.jjtNodeName[id];
    }

    public Object eval(IMgram m) throws EvalException {

        Number value = (Number)((SimpleNode)children[0]).eval(m);

        // Low and high are not evaluated when the tested value is null.
        if (value == null) {
            return null;
        }

        Number low = (Number)((SimpleNode)children[1]).eval(m);
        Number high = (Number)((SimpleNode)children[2]).eval(m);

        // Kind 24 is >= and 26 is <=, as listed in GenericComparison.compare. A null bound makes
        // its half unknown.
        Boolean aboveLow = (low == null) ? null : GenericComparison.compare(24, value, low);
        Boolean belowHigh = (high == null) ? null : GenericComparison.compare(26, value, high);

        Boolean between;
        if (Boolean.FALSE.equals(aboveLow) || Boolean.FALSE.equals(belowHigh)) {
            between = Boolean.FALSE;
        } else if ((aboveLow == null) || (belowHigh == null)) {
            // Null stays null even under NOT, because NOT of unknown is unknown.
            return null;
        } else {
            between = Boolean.TRUE;
        }
        // Flips the result under NOT: 5 NOT BETWEEN 1 AND 3 gives between = false and not = true,
        // so the result is true.
        return Boolean.valueOf(between.booleanValue() != not);
    }
}
