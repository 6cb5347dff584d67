/*
 * Event listener told of a routing connection config change with both the old and new settings.
 */
package progress.message.broker;

public interface IRoutingConfigListener extends java.util.EventListener
{
    public void IRoutingConfigChanged(RoutingConnectionInfo oldConfig,
                                      RoutingConnectionInfo newConfig);

    /**
     * Stores an int index assigned to the listener, read back by getRoutingConfigIndex.
     */
    public void setRoutingConfigIndex(int index);

    public int getRoutingConfigIndex();
}
