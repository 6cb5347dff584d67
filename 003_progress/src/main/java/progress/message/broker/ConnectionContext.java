/*
 * Holds the details of one client connection for load balancing: client data, host and port,
 * acceptor name, JMS client id, connect id, local client host, and the broker URL a client should
 * use when its connection is ended. The setters store values as given. The JMS client id, connect
 * id and local host getters return the stored value only under an enterprise-edition license and
 * return null otherwise. The new broker URL can be read back only through a package-private
 * getter.
 */
package progress.message.broker;

import progress.message.broker.loadbalancing.IConnectionContext;

public class ConnectionContext implements IConnectionContext {

    private String clientData     = null;
    private String clientHost     = null;
    /**
     * The port stays 0 until a value is set.
     */
    private int    clientPort     = 0;
    private String newBrokerURL   = null;
    private String acceptorName   = null;
    private String jmsClientID    = null;
    private String connectID      = null;
    private String localClientHost = null;

    public String getClientData()
    {
        return (clientData);
    }

    public String getClientHost()
    {
        return (clientHost);
    }

    public int getClientPort()
    {
        return (clientPort);
    }

    public String getAcceptorName()
    {
        return (acceptorName);
    }

    public void setNewBrokerURL(String brokerURL)
    {
        this.newBrokerURL = brokerURL;
    }

    public String getJMSClientID()
    {
        // The stored value is kept under any license; only reading it depends on the enterprise
        // edition check.
        if(BrokerLicenseMgr.getLicenseMgr().isEnterpriseEdition())
        {
            return (jmsClientID);
        }
        return (null);
    }

    public String getConnectID()
    {
        // Without an enterprise-edition license callers see null even when a connect id was set.
        if(BrokerLicenseMgr.getLicenseMgr().isEnterpriseEdition())
        {
            return (connectID);
        }
        return (null);
    }

    public String getLocalClientHost() {
        // Follows the same license rule as the JMS client id and connect id getters.
        if(BrokerLicenseMgr.getLicenseMgr().isEnterpriseEdition()) {
            return (localClientHost);
        }
        return null;
    }

    // -----------------------------------------------------
    // setters
    // -----------------------------------------------------

    /**
     * sets acceptor name.
     */
    public void setAcceptorName(String acceptor)
    {
        acceptorName = acceptor;
    }

    /**
     * sets client payload.
     */
    public void setClientData(String cd)
    {
        clientData = cd;
    }

    /**
     * sets client host.
     */
    public void setClientHost(String h)
    {
        clientHost = h;
    }

    /**
     * sets client port.
     */
    public void setClientPort(int p)
    {
        clientPort = p;
    }

    /**
     * sets jms client id.
     */
    public void setJMSClientID(String cid)
    {
        jmsClientID = cid;
    }

    public void setConnectID(String connectID) {
        this.connectID = connectID;
    }

    public void setLocalClientHost(String localClientHost) {
        this.localClientHost = localClientHost;
    }

    // -----------------------------------------------------
    // package access methods
    // -----------------------------------------------------

    /**
     * returns string representation of the new broker URL that a client should use when the current connection is
     * being terminated.
     *
     * @return String
     */
    String getNewBrokerURL()
    {
        // Returns null until setNewBrokerURL has been called.
        return(newBrokerURL);
    }


}
