package progress.message.broker;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * 
 * The class to hold information from connecting peers
 * 
 */
public class PeerInfoHolder
{

  private String m_brokerName = null;

  private String m_primaryAcceptorURL; // url in connect request

  private ArrayList m_ibAcceptorUrls; // information for secondary
  // acceptor(s), each connection url
  // in connect request has a separate
  // configured acceptor

  private boolean m_loadBalancingEnabled = false;

  /**
   * Stays 0 when not supplied. Only meaningful together with m_loadBalancingEnabled.
   */
  private int m_loadBalanceWeight = 0;

  private Hashtable m_peerURLsTable = null;

  private Hashtable m_peerProtocolsTable = null;

  /**
   * The list and tables are stored as passed, not copied. Later changes by the caller show through
   * the getters.
   */
  public PeerInfoHolder(String brokerName, String primaryAcceptorURL, boolean loadBalancingEnabled,
      int loadBalanceWeight, ArrayList ibAcceptorUrls, Hashtable peerTable, Hashtable peerProtocols)
  {
    m_brokerName = brokerName;

    m_primaryAcceptorURL = primaryAcceptorURL;

    m_loadBalancingEnabled = loadBalancingEnabled;

    m_loadBalanceWeight = loadBalanceWeight;

    m_peerURLsTable = peerTable;

    m_peerProtocolsTable = peerProtocols;

    m_ibAcceptorUrls = ibAcceptorUrls;

  }

  /**
   * @return Returns the brokerName.
   */
  public String getBrokerName()
  {
    return m_brokerName;
  }

  /**
   * @return Returns the acceptorUrls.
   */
  public ArrayList getIBAcceptorUrls()
  {
    // Returns the stored list itself. It is null if the constructor got null.
    return m_ibAcceptorUrls;
  }

  /**
   * @return Returns the primaryUrl.
   */
  public String getPrimaryAcceptorURL()
  {
    return m_primaryAcceptorURL;
  }

  /**
   * @return Returns the loadBalancingEnabled.
   */
  public boolean getLoadBalancingEnabled()
  {
    return m_loadBalancingEnabled;
  }

  /**
   * @return Returns the loadBalanceWeight.
   */
  public int getLoadBalanceWeight()
  {
    return m_loadBalanceWeight;
  }

  /**
   * @return Returns the peerTable.
   */
  public Hashtable getPeerTable()
  {
    // Returns the peer URL table passed to the constructor, not a copy.
    return m_peerURLsTable;
  }

  /**
   * @return Returns the protocol table.
   */
  public Hashtable getPeerProtocolsTable()
  {
    return m_peerProtocolsTable;
  }
}
