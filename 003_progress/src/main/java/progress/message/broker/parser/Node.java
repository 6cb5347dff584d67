package progress.message.broker.parser;

/**
 * A node of the selector tree as the parser builds it; SimpleNode is the one implementation.
 */
public interface Node {

    /** Puts n at position i among this node's children, growing the list as needed. */
    public void jjtAddChild(Node n, int i);

    /**
     * In SimpleNode this is the highest index added plus one, gaps included.
     */
    public int jjtGetNumChildren();
}
