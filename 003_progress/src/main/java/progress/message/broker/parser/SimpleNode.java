package progress.message.broker.parser;

import progress.message.msg.IMgram;

/**
 * Base of every selector tree node: the node id (an index into SelectorTreeConstants.jjtNodeName),
 * the children, and eval, which gives the node's value for one message: a Boolean, a Number, a
 * String, or null for SQL unknown.
 */
public abstract class SimpleNode implements Node {

    /**
     * Null until the first child is added.
     */
    protected Node[] children;
    protected int id;

    public SimpleNode(int i) {
        id = i;
    }

    public SimpleNode(Selector p, int i) {
        // The parser argument is not kept.
        this(i);
    }

    public void jjtAddChild(Node n, int i) {
        if (children == null) {
            // The array grows to exactly i + 1, so adding children out of order leaves null gaps.
            children = new Node[i + 1];
        } else if (i >= children.length) {
            Node c[] = new Node[i + 1];
            System.arraycopy(children, 0, c, 0, children.length);
            children = c;
        }
        children[i] = n;
    }

    public int jjtGetNumChildren() {
        // Gaps count too: children added only at 0 and 2 give 3.
        return (children == null) ? 0 : children.length;
    }

    public abstract Object eval(IMgram m) throws EvalException;

    public String toString() {
        return SelectorTreeConstants.jjtNodeName[id];
    }

    public String toString(String prefix) {
        return prefix + toString();
    }

    /**
     * Prints this node and, one space further in, each of its children to System.out.
     */
    public void dump(String prefix) {
        System.out.println(toString(prefix));
        if (children != null) {
            for (int i = 0; i < children.length; ++i) {
                SimpleNode n = (SimpleNode)children[i];
                // Null gaps are skipped.
                if (n != null) {
                    n.dump(prefix + " ");
                }
            }
        }
    }
}
