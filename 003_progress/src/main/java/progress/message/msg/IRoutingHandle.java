package progress.message.msg;

import java.util.Vector;

/**
 * The routing of a message between nodes: the next routing and the nodes it passed.
 */
public interface IRoutingHandle
{
    void addNodeToPath(String node);
    Vector getAllRouting();
    String getAllRoutingString();
    String getRouting();
    boolean isGSAPublication();
    boolean isMultiHopRouting();
    /**
     * Compares against the nodes recorded by addNodeToPath.
     */
    boolean isNodeInPath(String targetNode);
    void removeNextRouting(String targetNode);
    void setGSAPublication(boolean b);
    void setRouting(String routing);
}
