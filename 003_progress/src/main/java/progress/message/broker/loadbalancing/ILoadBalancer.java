package progress.message.broker.loadbalancing;

/**
 * A connection load balancer. Balancers form a chain (setNext/getNext); each new client
 * connection is offered to them in chain order until one returns true from onConnect. A balancer
 * redirects the connection by setting a new broker URL on the connection context.
 */
public interface ILoadBalancer
{
    /** Gives the balancer the local broker's context; called before any onConnect. */
    void initialize(IBrokerContext brokerContext);

    /** @return true when this balancer handled the connection (redirected or kept it) */
    boolean onConnect(IConnectionContext connectionContext);

    /**
     * Ends the balancer after its last onConnect.
     */
    void shutdown();

    /**
     * A connection this balancer does not handle, by returning false, is offered to the next one.
     */
    void setNext(ILoadBalancer next);

    ILoadBalancer getNext();

    /**
     * Identifies the balancer in the chain.
     */
    String getName();
}
