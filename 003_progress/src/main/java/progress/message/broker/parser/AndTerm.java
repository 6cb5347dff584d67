package progress.message.broker.parser;

import progress.message.msg.IMgram;

/**
 * SQL three-valued AND: false wins over null, so null AND false is false, while null AND true and
 * null AND null are null.
 */
public class AndTerm extends SimpleNode {

    public AndTerm(int id) {
        super(id);
    }

    public AndTerm(Selector p, int id) {
        super(p, id);
    }


    public Object eval(IMgram m) throws EvalException {

        // Both operands are always evaluated, as OrTerm does.
        Boolean lhs = (Boolean)((SimpleNode)children[0]).eval(m);
        Boolean rhs = (Boolean)((SimpleNode)children[1]).eval(m);

        // False is checked before null so that null AND false gives false rather than null.
        if (Boolean.FALSE.equals(lhs) || Boolean.FALSE.equals(rhs)) {
            return Boolean.FALSE;
        }
        if ((lhs == null) || (rhs == null)) {
            return null;
        }
        // Reached only when both sides are TRUE.
        return Boolean.TRUE;
    }
}
