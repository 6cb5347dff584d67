package progress.message.broker.parser;

import progress.message.msg.IMgram;

/**
 * Root of a parsed selector. Its one child is the selector's condition; a selector of only
 * blanks has no child and selects every message.
 */
public class MessageSelector extends SimpleNode {

    public MessageSelector(int id) {
        super(id);
    }

    public MessageSelector(Selector p, int id) {
        super(p, id);
    }

    public Object eval(IMgram m) throws EvalException {
        // No child means the selector was empty or only blanks, so every message matches.
        if (children == null) {
            return Boolean.TRUE;
        }
        // The parser gives the root at most one child, and that child is already boolean-typed.
        return ((SimpleNode)children[0]).eval(m);
    }

    /**
     * A message is selected only when the condition is true; false and unknown (null) both
     * reject it.
     */
    public boolean match(IMgram m) throws EvalException {
        return Boolean.TRUE.equals(eval(m));
    }
}
