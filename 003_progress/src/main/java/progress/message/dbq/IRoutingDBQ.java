/*
 * Declares the routing-table operations. These read routes, add routes, delete them by node,
 * global and broker names, and list, add, update and delete remote brokers by numeric id. Every
 * method reports failures as EDatabaseException.
 */
package progress.message.dbq;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import progress.message.db.EDatabaseException;
import progress.message.gr.RouteInfo;

public interface IRoutingDBQ extends IDBQBase
{
    /**
     * Arrays.asList returns a fixed-size list, so adding to or removing from these shared
     * constants throws UnsupportedOperationException. The seven entries follow the parameter types
     * of addRemoteBroker in order.
     */
    public static final List<Class> s_addRemoteBrokerParams = Arrays.asList(long.class, String.class, String.class, String.class, String.class, String.class, String.class);
    public static final List<Class> s_updateRemoteBrokerParams = Arrays.asList(long.class, String.class, String.class, String.class, String.class, String.class, String.class);
    /**
     * Named without the Params suffix, yet it holds the single long parameter type of
     * deleteRemoteBroker.
     */
    public static final List<Class> s_deleteRemoteBroker = Arrays.asList(long.class);

    public void init() throws EDatabaseException;
    public Vector getRoutes() throws EDatabaseException;
    public Vector getRoutesTx() throws EDatabaseException;
    public void addRouteTx(RouteInfo info) throws EDatabaseException;
    public void deleteRoutesByNodeGlobalTx(String node, String global) throws EDatabaseException;
    public void deleteRoutesByNodeGlobalBrokerTx(String node, String global, String broker) throws EDatabaseException;
    public Vector getRemoteBrokers() throws EDatabaseException;

    public void addRemoteBroker(long brokerId, String name, String hostname, String port, String encryptAlg, String keystorePath, String options) throws EDatabaseException;
    public void updateRemoteBroker(long brokerId, String name, String hostname, String port, String ecnryptAlg, String keystorePath, String options) throws EDatabaseException;
    public void deleteRemoteBroker(long brokerId) throws EDatabaseException;
}
